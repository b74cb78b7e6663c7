// Stand-in for Forge's PacketDistributor: to the server, or to one player's client.
package net.minecraftforge.network;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) { this.direction = direction; }

    public PacketTarget noArg() { return new PacketTarget(direction, null); }
    public PacketTarget with(Supplier<T> target) { return new PacketTarget(direction, (ServerPlayer) target.get()); }

    public record PacketTarget(NetworkDirection direction, @Nullable ServerPlayer player) {}
}
