/*
 * Gives typed access to two optional processing integrations in the same package, which are loaded
 * by class name and called by method name. invoke asks the first integration and turns to the
 * second only when the first gives no useful answer. Each public method maps the untyped result to
 * a default: false, an empty stack, null or an empty list.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

/**
 * Reflective bridge to the optional processing integrations. A missing or failing
 * integration only makes the call fall back to its default result.
 */
public final class OptionalProcessingCompat {
    private OptionalProcessingCompat() { }

    public static boolean isSupportedBlockId(Level level, ResourceLocation id) {
        return invoke("isSupportedBlockId", level, id) instanceof Boolean yes && yes;
    }

    public static boolean isSupported(Recipe<?> recipe) {
        return invoke("isSupported", recipe) instanceof Boolean yes && yes;
    }

    public static ItemStack getOutput(Recipe<?> recipe, Level level) {
        Object value = invoke("getOutput", recipe, level);
        return value instanceof ItemStack stack ? stack : ItemStack.f_41583_;
    }

    public static Recipe<?> findRecipe(Level level, ResourceLocation id) {
        // The arguments here are id then level, which is the reverse of this method's own
        // parameters, so the target's findRecipe must take them in that order.
        Object value = invoke("findRecipe", id, level);
        return value instanceof Recipe<?> recipe ? recipe : null;
    }

    public static List<IngredientRequirement> requirements(Recipe<?> recipe) {
        Object value = invoke("requirements", recipe);
        if (!(value instanceof Iterable<?> values)) return List.of();
        List<IngredientRequirement> result = new ArrayList<>();
        // Entries that are not IngredientRequirement are dropped without notice.
        for (Object entry : values) if (entry instanceof IngredientRequirement req) result.add(req);
        return result;
    }

    public static boolean hasRequiredBlock(Recipe<?> recipe, ServerPlayer player) {
        return invoke("hasRequiredBlock", recipe, player) instanceof Boolean yes && yes;
    }

    private static Object invoke(String method, Object... arguments) {
        Object first = invokeType("BasicProcessingIntegration", method, arguments);
        // The first integration's result is kept only when it is useful: true, a non-empty stack,
        // a recipe or a non-empty iterable. Otherwise the second is asked, and its answer wins
        // even if it is false or empty. For example, false from the first and true from the second
        // gives true. The first result is used again only when the second gives null.
        if (first instanceof Boolean yes && yes) return yes;
        if (first instanceof ItemStack stack && !stack.m_41619_()) return stack;
        if (first instanceof Recipe<?>) return first;
        if (first instanceof Iterable<?> iterable && iterable.iterator().hasNext()) return first;

        Object second = invokeType("ProcessingRecipeIntegration", method, arguments);
        return second != null ? second : first;
    }

    private static Object invokeType(String type, String method, Object... arguments) {
        try {
            // Loading without initialisation defers static setup until a method is invoked. A
            // missing class throws here and ends in null.
            Class<?> owner = Class.forName("com.calvaria.craftflow.server." + type, false,
                    OptionalProcessingCompat.class.getClassLoader());
            // Methods are matched by name, argument count and argument types, and the first match
            // is invoked, so of two same-count overloads the one that fits the arguments runs.
            for (Method candidate : owner.getMethods()) {
                if (!candidate.getName().equals(method)
                        || candidate.getParameterCount() != arguments.length) continue;
                Class<?>[] types = candidate.getParameterTypes();
                boolean fits = true;
                // A null argument fits any parameter type, so with nulls the first overload with
                // the right count may be chosen.
                for (int i = 0; i < types.length; i++) fits &= arguments[i] == null || types[i].isInstance(arguments[i]);
                if (!fits) continue;
                // The receiver is null, so only static methods can run. An instance method throws,
                // and that ends in null too.
                return candidate.invoke(null, arguments);
            }
        } catch (Throwable ignored) {
            // Optional integration missing or incompatible; fall back to null.
        }
        return null;
    }
}
