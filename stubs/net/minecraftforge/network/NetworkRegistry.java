// Stand-in for Forge's NetworkRegistry: makes the mod's channel; the in-process client and server agree on its protocol.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        String protocol = version.get();
        // Forge tests these predicates on connection; here a mismatch throws at creation.
        if (!clientAccepts.test(protocol) || !serverAccepts.test(protocol)) throw new IllegalStateException("protocol mismatch on " + name);
        return new SimpleChannel(name, protocol);
    }
}
