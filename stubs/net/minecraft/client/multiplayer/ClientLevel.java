// Stand-in for Minecraft's ClientLevel: the in-process client's view of a server level (same blocks and recipes).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads blocks, block entities, recipes and registries straight from the server level instead of
 * from synced chunk data.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.m_46472_(), true);
        this.source = source;
    }

    @Override public RecipeManager m_7465_() { return source.m_7465_(); }
    @Override public RegistryAccess m_9598_() { return source.m_9598_(); }
    @Override public MinecraftServer m_7654_() { return null; }
    @Override public BlockState m_8055_(BlockPos pos) { return source.m_8055_(pos); }
    @Override public BlockEntity m_7702_(BlockPos pos) { return source.m_7702_(pos); }
}
