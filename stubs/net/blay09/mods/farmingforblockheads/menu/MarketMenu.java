// Stand-in for Farming for Blockheads' MarketMenu: slot 0 takes the payment, slot 1 offers the selected entry once paid.
package net.blay09.mods.farmingforblockheads.menu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.blay09.mods.farmingforblockheads.api.IMarketEntry;
import net.blay09.mods.farmingforblockheads.registry.MarketRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MarketMenu extends AbstractContainerMenu {
    private final SimpleContainer payment = new SimpleContainer(1);
    @Nullable private IMarketEntry selected;

    public MarketMenu(int windowId, Inventory inventory, BlockPos pos) {
        super(null, windowId);
        m_38897_(new Slot(payment, 0, 0, 0));
        m_38897_(new BuySlot());
    }

    public void selectMarketEntry(UUID entryId, boolean sendToServer) { selected = MarketRegistry.getEntryById(entryId); }

    /** Paid when slot 0 holds at least the selected entry's cost of its cost item. */
    public boolean isReadyToBuy() {
        if (selected == null) return false;
        ItemStack paid = payment.m_8020_(0);
        ItemStack cost = selected.getCostItem();
        return ItemStack.m_41656_(paid, cost) && paid.m_41613_() >= cost.m_41613_();
    }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }

    @Override public boolean m_6875_(Player player) { return true; }

    private final class BuySlot extends Slot {
        BuySlot() { super(new SimpleContainer(1), 0, 0, 0); }

        @Override public ItemStack m_7993_() { return isReadyToBuy() ? selected.getOutputItem().m_41777_() : ItemStack.f_41583_; }

        @Override public boolean m_8010_(Player player) { return isReadyToBuy(); }

        @Override public ItemStack m_6201_(int amount) {
            ItemStack offer = m_7993_();
            return offer.m_41619_() ? offer : offer.m_41620_(Math.min(amount, offer.m_41613_()));
        }

        /** Taking the bought item consumes the payment. */
        @Override public void m_142406_(Player player, ItemStack stack) {
            if (selected != null) payment.m_7407_(0, selected.getCostItem().m_41613_());
        }
    }
}
