// Stand-in for Touhou Little Maid's BlockAltar: only what CraftFlow calls. It implements CraftFlow's invoker
// interface the way the mixin (TouhouMaidBlockAltarInvoker) weaves it into the real block.
package com.github.tartaricacid.touhoulittlemaid.block;

import com.calvaria.craftflow.mixin.TouhouMaidBlockAltarInvoker;
import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapability;
import com.github.tartaricacid.touhoulittlemaid.capability.PowerCapabilityProvider;
import com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe;
import com.github.tartaricacid.touhoulittlemaid.init.InitRecipes;
import com.github.tartaricacid.touhoulittlemaid.inventory.AltarRecipeInventory;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityAltar;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockAltar extends Block implements EntityBlock, TouhouMaidBlockAltarInvoker {
    public BlockAltar() { super(); }

    @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new TileEntityAltar(pos, state); }

    @Override public void craftflow$takeInOrCraft(Level level, TileEntityAltar altar, Player player) { takeInOrCraft(level, altar, player); }

    // One held item goes onto an empty pedestal; then the altar tries to craft.
    private void takeInOrCraft(Level level, TileEntityAltar altar, Player player) {
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!altar.isCanPlaceItem() || held.m_41619_() || !altar.handler.getStackInSlot(0).m_41619_()) return;
        altar.handler.setStackInSlot(0, held.m_255036_(1));
        held.m_41774_(1);
        altar.refresh();
        altarCraft(level, altar, player);
    }

    private void altarCraft(Level level, TileEntityAltar altar, Player player) {
        List<TileEntityAltar> pedestals = new ArrayList<>();
        AltarRecipeInventory inv = new AltarRecipeInventory();
        for (BlockPos pos : altar.getCanPlaceItemPosList().getData()) {
            if (level.m_7702_(pos) instanceof TileEntityAltar pedestal) {
                inv.m_6836_(pedestals.size(), pedestal.handler.getStackInSlot(0).m_41777_());
                pedestals.add(pedestal);
            }
        }
        AltarRecipe recipe = level.m_7465_().m_44013_(InitRecipes.ALTAR_CRAFTING).stream()
            .filter(r -> r.matches(inv, level)).findFirst().orElse(null);
        PowerCapability power = player.getCapability(PowerCapabilityProvider.POWER_CAP).resolve().orElse(null);
        if (recipe == null || power == null || power.get() < recipe.getPowerCost()) return;
        power.min(recipe.getPowerCost());
        for (TileEntityAltar pedestal : pedestals) {
            pedestal.handler.setStackInSlot(0, ItemStack.f_41583_);
            pedestal.refresh();
        }
        // Entity crafts spawn nothing here: the stand-in's EntityType makes no entities.
        BlockPos centre = centre(altar);
        if (recipe.isItemCraft()) {
            level.m_7967_(new ItemEntity(level, centre.m_123341_() + .5, centre.m_123342_() + 1, centre.m_123343_() + .5, recipe.m_8043_(level.m_9598_()).m_41777_()));
        }
    }

    // The middle of the pedestals, where the real altar shows its result.
    private static BlockPos centre(TileEntityAltar altar) {
        List<BlockPos> positions = altar.getCanPlaceItemPosList().getData();
        if (positions.isEmpty()) return altar.m_58899_();
        int x = 0, y = 0, z = 0;
        for (BlockPos pos : positions) { x += pos.m_123341_(); y += pos.m_123342_(); z += pos.m_123343_(); }
        return new BlockPos(x / positions.size(), y / positions.size(), z / positions.size());
    }
}
