// Stand-in for Wizards Reborn's ArcaneWorkbenchBlockEntity: only what CraftFlow calls.
// Ingredient i of a recipe goes in slot i of the 13 input slots. The wand starts a fitting recipe;
// each tick up to 10 wissen flows from the bench into the craft, and when the recipe's wissen is in,
// one item leaves each input slot and the result lands in the output slot (the item-handler capability).
package mod.maxbogomol.wizards_reborn.common.block.arcane_workbench;

import javax.annotation.Nullable;
import mod.maxbogomol.wizards_reborn.common.recipe.ArcaneWorkbenchRecipe;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public class ArcaneWorkbenchBlockEntity extends BlockEntity {
    public final ItemStackHandler itemHandler = new ItemStackHandler(13);
    public final ItemStackHandler itemOutputHandler = new ItemStackHandler(1);
    public boolean startCraft;
    public int wissenInCraft;
    public int wissenIsCraft;
    /** Wissen stored in the bench (host: set by the world builder). */
    public int wissen;

    public ArcaneWorkbenchBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public int getWissen() { return wissen; }

    @Nullable private ArcaneWorkbenchRecipe findRecipe() {
        if (m_58904_() == null) return null;
        for (ArcaneWorkbenchRecipe r : m_58904_().m_7465_().m_44013_(ArcaneWorkbenchRecipe.TYPE)) {
            boolean fits = r.m_7527_().size() <= itemHandler.getSlots();
            for (int i = 0; fits && i < itemHandler.getSlots(); i++) {
                Ingredient ing = i < r.m_7527_().size() ? r.m_7527_().get(i) : Ingredient.f_43901_;
                ItemStack s = itemHandler.getStackInSlot(i);
                fits = ing.m_43947_() ? s.m_41619_() : ing.test(s);
            }
            if (fits) return r;
        }
        return null;
    }

    public void wissenWandFunction() {
        ArcaneWorkbenchRecipe r = findRecipe();
        if (startCraft || r == null) return;
        ItemStack result = r.m_8043_(m_58904_().m_9598_()).m_41777_();
        if (!itemOutputHandler.insertItem(0, result, true).m_41619_()) return;
        startCraft = true;
        wissenIsCraft = r.getWissen();
        wissenInCraft = 0;
    }

    @Override public void hostTick() {
        if (!startCraft) return;
        ArcaneWorkbenchRecipe r = findRecipe();
        if (r == null) { startCraft = false; wissen += wissenInCraft; wissenInCraft = 0; wissenIsCraft = 0; return; }
        int flow = Math.min(Math.min(10, wissen), wissenIsCraft - wissenInCraft);
        wissen -= flow;
        wissenInCraft += flow;
        if (wissenInCraft < wissenIsCraft) return;
        for (int i = 0; i < itemHandler.getSlots(); i++) itemHandler.extractItem(i, 1, false);
        itemOutputHandler.insertItem(0, r.m_8043_(m_58904_().m_9598_()).m_41777_(), false);
        startCraft = false;
        wissenInCraft = 0;
        wissenIsCraft = 0;
        m_6596_();
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> itemOutputHandler).cast() : super.getCapability(cap, side);
    }
}
