// Stand-in for Forge's SimpleChannel: every message is encoded into a FriendlyByteBuf, decoded and handled on the other side.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Registration<M>(int id, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final String protocol;
    private final Map<Class<?>, Registration<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, Class<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, String protocol) {
        this.name = name;
        this.protocol = protocol;
    }

    public ResourceLocation hostName() { return name; }
    public String hostProtocol() { return protocol; }
    /** (host) the message type registered under the id, or null. */
    public Class<?> hostMessageType(int id) { return byId.get(id); }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(id, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byId.containsKey(id)) throw new IllegalArgumentException("Duplicate message id " + id + " on " + name);
        byType.put(type, new Registration<>(id, encoder, decoder, handler, direction));
        byId.put(id, type);
    }

    public <M> void sendToServer(M message) { send(PacketDistributor.SERVER.noArg(), message); }

    /** Server-bound: handled for the in-process client's player. Client-bound: handled when the target is that player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer sender = null;
        if (target.direction() == NetworkDirection.PLAY_TO_SERVER) {
            LocalPlayer client = Minecraft.m_91087_().f_91074_;
            if (client == null) return;
            sender = client.hostServerPlayer();
        } else {
            LocalPlayer client = Minecraft.m_91087_().f_91074_;
            // Forge would send to that player's connection; here a client-bound message is handled
            // only when the target is the in-process client's player and is silently dropped
            // otherwise.
            if (client == null || client.hostServerPlayer() != target.player()) return;
        }
        deliver(target.direction(), sender, message);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(NetworkDirection direction, ServerPlayer sender, M message) {
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        if (registration.direction.isPresent() && registration.direction.get() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " may not be sent " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(registration.id);
        registration.encoder.accept(message, buf);
        Registration<M> received = (Registration<M>) byType.get(byId.get(buf.m_130242_()));
        M decoded = received.decoder.apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        // The handler runs at once on the sending thread, while in Forge it runs later on the
        // receiving side's network thread, which is why handlers use enqueueWork to reach the main
        // thread.
        received.handler.accept(decoded, () -> context);
    }
}
