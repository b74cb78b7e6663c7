// Stand-in for Wizards Reborn's ArcaneIteratorBlockEntity: only what CraftFlow calls.
// The main pedestal sits right below the iterator; the other arcane pedestals stand within 5 blocks
// around and up to 2 below it. Started by the wand, a craft takes 20 ticks and the iterator's wissen,
// then the pedestals are emptied and the result lies on the main pedestal.
package mod.maxbogomol.wizards_reborn.common.block.arcane_iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal.ArcanePedestalBlockEntity;
import mod.maxbogomol.wizards_reborn.common.recipe.ArcaneIteratorRecipe;
import mod.maxbogomol.wizards_reborn.common.recipe.WizardsRebornRecipes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ArcaneIteratorBlockEntity extends BlockEntity {
    public boolean startCraft;
    /** Wissen stored in the iterator (host: set by the world builder). */
    public int wissen;
    private int ticks;

    public ArcaneIteratorBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public ArcanePedestalBlockEntity getMainPedestal() {
        return m_58904_() != null && m_58904_().m_7702_(m_58899_().m_7495_()) instanceof ArcanePedestalBlockEntity p ? p : null;
    }

    public boolean isWorks() { return getMainPedestal() != null; }

    public List<ArcanePedestalBlockEntity> getPedestals() {
        List<ArcanePedestalBlockEntity> list = new ArrayList<>();
        if (m_58904_() == null) return list;
        for (int dx = -5; dx <= 5; dx++) for (int dy = -2; dy <= 0; dy++) for (int dz = -5; dz <= 5; dz++)
            if (m_58904_().m_7702_(m_58899_().m_7918_(dx, dy, dz)) instanceof ArcanePedestalBlockEntity p) list.add(p);
        return list;
    }

    /** The result of the given (or else the first fitting) recipe for what lies on the pedestals; empty if none fits. */
    public List<ItemStack> getItemsResult(Optional<ArcaneIteratorRecipe> recipe) {
        ArcaneIteratorRecipe r = recipe.filter(this::fits).orElse(null);
        if (r == null && recipe.isEmpty() && m_58904_() != null)
            r = m_58904_().m_7465_().m_44013_(ArcaneIteratorRecipe.TYPE).stream().filter(this::fits).findFirst().orElse(null);
        if (r == null) return new ArrayList<>();
        ItemStack out = r.m_8043_(m_58904_().m_9598_()).m_41777_();
        if (out.m_41619_()) {
            out = getMainPedestal().getItemHandler().m_8020_(0).m_41777_();
            if (r.hasEnchantment() && out.m_41720_() == Items.f_42517_) {
                out = new ItemStack(Items.f_42690_);
                EnchantedBookItem.m_41153_(out, new EnchantmentInstance(r.getEnchantment(), 1));
            }
        }
        return new ArrayList<>(List.of(out));
    }

    private boolean fits(ArcaneIteratorRecipe r) {
        ArcanePedestalBlockEntity main = getMainPedestal();
        if (main == null || main.getItemHandler().m_8020_(0).m_41619_()) return false;
        boolean enchant = r.m_8043_(m_58904_().m_9598_()).m_41619_();
        List<ItemStack> items = new ArrayList<>();
        for (ArcanePedestalBlockEntity p : getPedestals())
            if (!enchant || p != main) items.add(p.getItemHandler().m_8020_(0));
        return WizardsRebornRecipes.matches(r.m_7527_(), items);
    }

    /** The wand starts a craft when a recipe fits. */
    public void wissenWandFunction() {
        if (!startCraft && !getItemsResult(Optional.empty()).isEmpty()) { startCraft = true; ticks = 0; }
    }

    @Override public void hostTick() {
        if (!startCraft) return;
        ArcaneIteratorRecipe r = m_58904_().m_7465_().m_44013_(ArcaneIteratorRecipe.TYPE).stream().filter(this::fits).findFirst().orElse(null);
        if (r == null) { startCraft = false; return; }
        if (++ticks < 20 || wissen < r.getWissen()) return;
        ItemStack result = getItemsResult(Optional.of(r)).get(0);
        wissen -= r.getWissen();
        for (ArcanePedestalBlockEntity p : getPedestals()) p.getItemHandler().m_6836_(0, ItemStack.f_41583_);
        getMainPedestal().getItemHandler().m_6836_(0, result);
        startCraft = false;
        m_6596_();
    }
}
