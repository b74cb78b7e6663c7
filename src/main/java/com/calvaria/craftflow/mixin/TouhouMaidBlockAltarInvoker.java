/*
 * Exposes BlockAltar's takeInOrCraft so other code can call it by casting a BlockAltar to this
 * interface and calling craftflow$takeInOrCraft with a level, an altar entity and a player.
 */
package com.calvaria.craftflow.mixin;

import com.github.tartaricacid.touhoulittlemaid.block.BlockAltar;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityAltar;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = BlockAltar.class, remap = false)
public interface TouhouMaidBlockAltarInvoker {
    @Invoker(value = "takeInOrCraft", remap = false)
    void craftflow$takeInOrCraft(Level level, TileEntityAltar altar, Player player);
}
