// Stand-in for Minecraft's RecipeManager: recipes by id and by type.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

/**
 * Lacks Minecraft's getRecipeFor, so finding a matching recipe means looping over m_44013_ or
 * m_44051_.
 */
public class RecipeManager {
    private final Map<ResourceLocation, Recipe<?>> byId = new LinkedHashMap<>();


    /** (host) adds one recipe, as a data pack would. */
    public void hostAdd(Recipe<?> recipe) { byId.put(recipe.m_6423_(), recipe); }

    public Optional<? extends Recipe<?>> m_44043_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public Collection<Recipe<?>> m_44051_() { return byId.values(); }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> recipe : byId.values()) if (recipe.m_6671_() == type) out.add((T) recipe);
        return out;
    }

}
