// Stand-in for Forbidden Arcanus's forge RitualManager: only what CraftFlow calls.
// A ritual is valid when the forge's main slot, its enhancer slots, the pedestals around it, its tier and
// its essences fit; once started it runs 40 ticks, takes its essences, empties the pedestals and leaves
// its result in the main slot.
package com.stal111.forbidden_arcanus.common.block.entity.forge.ritual;

import com.stal111.forbidden_arcanus.common.block.entity.PedestalBlockEntity;
import com.stal111.forbidden_arcanus.common.block.entity.forge.HephaestusForgeBlockEntity;
import com.stal111.forbidden_arcanus.common.block.entity.forge.enhancer.EnhancerDefinition;
import com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssencesDefinition;
import com.stal111.forbidden_arcanus.core.registry.FARegistries;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class RitualManager {
    private final HephaestusForgeBlockEntity forge;
    private Ritual validRitual;
    private Ritual activeRitual;
    private int counter;

    public RitualManager(HephaestusForgeBlockEntity forge) { this.forge = forge; }

    public boolean isRitualActive() { return activeRitual != null; }

    public void updateValidRitual(EssencesDefinition essences) {
        validRitual = null;
        for (Ritual ritual : forge.m_58904_().m_9598_().m_175515_(FARegistries.RITUAL)) {
            if (fits(ritual) && essences.hasMoreThan(ritual.essences)) { validRitual = ritual; return; }
        }
    }

    /** The callback hears true when the ritual starts, false when it cannot. */
    public void tryStartRitual(EssencesDefinition storage, Consumer<Boolean> callback) {
        if (activeRitual == null && validRitual != null && fits(validRitual) && storage.hasMoreThan(validRitual.essences)) {
            activeRitual = validRitual;
            counter = 0;
            callback.accept(true);
        } else {
            callback.accept(false);
        }
    }

    public void tick() {
        if (activeRitual == null || ++counter < 40) return;
        forge.getEssenceManager().getStorage().reduce(activeRitual.essences);
        for (PedestalBlockEntity pedestal : forge.getPedestals()) pedestal.clearStack(forge.m_58904_(), false);
        forge.setStack(4, activeRitual.result.getResult().m_41777_());
        activeRitual = null;
        validRitual = null;
    }

    private boolean fits(Ritual ritual) {
        if (forge.getTier() < ritual.requirements.tier) return false;
        ItemStack main = forge.getStack(4);
        if (ritual.mainIngredient.m_43947_() ? !main.m_41619_() : !ritual.mainIngredient.test(main)) return false;
        for (Holder<EnhancerDefinition> enhancer : ritual.requirements.enhancers) {
            boolean found = false;
            for (int i = 0; i < 4; i++) found |= forge.getStack(i).m_41720_() == enhancer.value().getItem();
            if (!found) return false;
        }
        List<ItemStack> left = new ArrayList<>();
        for (PedestalBlockEntity pedestal : forge.getPedestals()) if (!pedestal.getStack().m_41619_()) left.add(pedestal.getStack());
        for (RitualInput input : ritual.inputs) {
            for (int n = 0; n < input.amount; n++) {
                ItemStack hit = null;
                for (ItemStack s : left) if (input.ingredient.test(s)) { hit = s; break; }
                if (hit == null) return false;
                left.remove(hit);
            }
        }
        return left.isEmpty();
    }
}
