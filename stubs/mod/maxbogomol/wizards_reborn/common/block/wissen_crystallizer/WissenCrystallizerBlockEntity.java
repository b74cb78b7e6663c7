// Stand-in for Wizards Reborn's WissenCrystallizerBlockEntity: only what CraftFlow calls.
// Ten one-item slots. The wand starts a fitting recipe; each tick up to 10 of the crystallizer's wissen
// goes into the craft, and when the recipe's wissen is in, the inputs turn into the result, one item per slot.
package mod.maxbogomol.wizards_reborn.common.block.wissen_crystallizer;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import mod.maxbogomol.wizards_reborn.common.recipe.WissenCrystallizerRecipe;
import mod.maxbogomol.wizards_reborn.common.recipe.WizardsRebornRecipes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

public class WissenCrystallizerBlockEntity extends BlockEntity {
    private final SimpleContainer itemHandler = new SimpleContainer(10);
    private final InvWrapper wrapper = new InvWrapper(itemHandler);
    public boolean startCraft;
    public int wissenIsCraft;
    /** Wissen stored in the crystallizer (host: set by the world builder). */
    public int wissen;

    public WissenCrystallizerBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public Container getItemHandler() { return itemHandler; }

    @Nullable private WissenCrystallizerRecipe findRecipe() {
        if (m_58904_() == null) return null;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < itemHandler.m_6643_(); i++) items.add(itemHandler.m_8020_(i));
        return m_58904_().m_7465_().m_44013_(WissenCrystallizerRecipe.TYPE).stream()
            .filter(r -> WizardsRebornRecipes.matches(r.m_7527_(), items)).findFirst().orElse(null);
    }

    public List<ItemStack> getItemsResult() {
        WissenCrystallizerRecipe r = findRecipe();
        List<ItemStack> out = new ArrayList<>();
        if (r != null) out.add(r.m_8043_(m_58904_().m_9598_()).m_41777_());
        return out;
    }

    public void wissenWandFunction() {
        if (!startCraft && findRecipe() != null) startCraft = true;
    }

    @Override public void hostTick() {
        if (!startCraft) return;
        WissenCrystallizerRecipe r = findRecipe();
        if (r == null) { startCraft = false; wissen += wissenIsCraft; wissenIsCraft = 0; return; }
        int flow = Math.min(Math.min(10, wissen), r.getWissen() - wissenIsCraft);
        wissen -= flow;
        wissenIsCraft += flow;
        if (wissenIsCraft < r.getWissen()) return;
        ItemStack result = r.m_8043_(m_58904_().m_9598_());
        itemHandler.m_6211_();
        for (int i = 0; i < Math.min(result.m_41613_(), itemHandler.m_6643_()); i++) itemHandler.m_6836_(i, result.m_255036_(1));
        startCraft = false;
        wissenIsCraft = 0;
        m_6596_();
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> wrapper).cast() : super.getCapability(cap, side);
    }
}
