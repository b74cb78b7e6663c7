/*
 * Drives CraftFlow's hooks for JEI's RecipesGui, EMI's RecipeScreen and the recipe popup of its
 * own plan screen. Each Woven class overrides a hooked method and calls inject() at HEAD or TAIL.
 * inject fills the mixin's @Shadow fields from the screen, runs the matching handlers and returns
 * the callback; a cancelled HEAD callback's value replaces the superclass call. Button rectangles
 * are read from BlueButtonPositions after game.render(), so each test renders before checking
 * positions or clicking. Layout, JeiRecipes, EmiStub and CountingWidget implement viewer
 * interfaces just far enough to count what gets drawn.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvaria.craftflow.client.BlueButtonPositions;
import com.calvaria.craftflow.client.gui.CraftQuantityScreen;
import com.calvaria.craftflow.client.gui.CraftingPlanScreen;
import com.calvaria.craftflow.mixin.EmiRecipeScreenMixin;
import com.calvaria.craftflow.mixin.GuiIconToggleButtonAccessor;
import com.calvaria.craftflow.mixin.RecipeGuiLayoutsMixin;
import com.calvaria.craftflow.mixin.RecipeTransferButtonMixin;
import com.calvaria.craftflow.mixin.RecipesGuiMixin;
import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;
import dev.emi.emi.jemi.JemiRecipe;
import dev.emi.emi.screen.RecipeScreen;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.common.Internal;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.elements.GuiIconButton;
import mezz.jei.gui.recipes.RecipeGuiLayouts;
import mezz.jei.gui.recipes.RecipeLayoutWithButtons;
import mezz.jei.gui.recipes.RecipeTransferButton;
import mezz.jei.gui.recipes.RecipesGui;
import mod.maxbogomol.wizards_reborn.common.recipe.ArcaneWorkbenchRecipe;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The JEI and EMI recipe screens with CraftFlow's mixins woven in by hand (no mixin loader here): each stand-in
 * target below calls the mixin handlers its @Inject annotations name, with the mixin's @Shadow fields read from the
 * target, so the handlers' own code runs as it would in the game.
 */
class RecipeViewerTest {
    /**
     * Registered under the real vanilla and mod ids, so recipes and lookups see those ids.
     */
    static final Item LOG = TestGame.item("minecraft:oak_log"), PLANKS = TestGame.item("minecraft:oak_planks"),
            TABLE = TestGame.item("minecraft:crafting_table"), STONE = TestGame.item("minecraft:stone"),
            SLAB = TestGame.item("minecraft:stone_slab"), WAND = TestGame.item("wizards_reborn:arcane_wand");

    final TestGame game = TestGame.start("jei", "emi", "wizards_reborn");
    /**
     * Four PLANKS in a 2x2 shape make one TABLE; with the shapeless log-to-planks recipe added in
     * the constructor, a plan for a table has two steps.
     */
    final ShapedRecipe table = game.shaped("minecraft:crafting_table", new ItemStack(TABLE), 2, 2, PLANKS, PLANKS, PLANKS, PLANKS);

    RecipeViewerTest() {
        game.shapeless("minecraft:oak_planks", new ItemStack(PLANKS, 4), LOG);
    }

    @Test
    void jeiPlusButtonUnderTheTransferButtonOpensTheQuantityScreenForItsCraftingRecipe() {
        Layout<ShapedRecipe> layout = new Layout<>(table);
        // The layout covers 150 x 60 at (100, 30); the transfer button is 13 x 13 at (240, 70),
        // inside its right part.
        WovenTransferButton transfer = new WovenTransferButton(layout, 240, 70);
        WovenRecipesGui jei = jei(new RecipeLayoutWithButtons<>(layout, transfer));

        GuiGraphics frame = game.render();
        assertEquals(1, BlueButtonPositions.getAll().size());
        // The blue button sits right under the transfer button: same x and size, y = 70 + 13 = 83.
        assertArrayEquals(new int[] {240, 83, 13, 13}, BlueButtonPositions.getAll().get(0));
        assertTrue(frame.hostText.contains("+"));
        // Rendering with the mouse at (245, 88), inside that 13 x 13 square, must show the hover
        // tooltip.
        jei.m_88315_(frame = new GuiGraphics(), 245, 88, 0);
        assertTrue(frame.hostText.contains("Recursive crafting"), "hovering it shows the tooltip");

        // The press is consumed (true) and opens the quantity screen for the table recipe, with
        // the JEI screen as its parent.
        assertTrue(jei.m_6375_(245, 88, 0));
        assertQuantityScreen("minecraft:crafting_table", jei);
        assertTrue(jei.m_6348_(245, 88, 0), "the release of that click is kept from JEI too");
    }

    @Test
    void jeiSpecialButtonsGoToTheQuantityScreenOrStraightToAPreviewAsTheRecipeKindDecides() {
        StonecutterRecipe cut = game.recipe(new StonecutterRecipe(new ResourceLocation("minecraft:stone_slab"),
                Ingredient.m_43929_(STONE), new ItemStack(SLAB, 2)));
        ArcaneWorkbenchRecipe arcane = game.recipe(new ArcaneWorkbenchRecipe(new ResourceLocation("wizards_reborn:arcane_wand"),
                new ItemStack(WAND), 10, Ingredient.m_43929_(PLANKS)));
        Layout<ArcaneWorkbenchRecipe> arcaneLayout = new Layout<>(arcane);
        // All three layouts report the same rectangle, since Layout ignores setPosition; only the
        // arcane one has a transfer button, at (240, 140).
        WovenRecipesGui jei = jei(new RecipeLayoutWithButtons<>(new Layout<>(cut), null),
                new RecipeLayoutWithButtons<>(new Layout<>(table), null),
                new RecipeLayoutWithButtons<>(arcaneLayout, new WovenTransferButton(arcaneLayout, 240, 140)));

        game.render();
        // Stone cutting: inside the right edge of the layout; crafting: none here; arcane workbench: under its transfer button.
        assertEquals(2, BlueButtonPositions.getAll().size());
        // With no transfer button the button goes 2 pixels inside the layout's bottom-right
        // corner: 100 + 150 − 13 − 2 = 235 and 30 + 60 − 13 − 2 = 75.
        assertArrayEquals(new int[] {235, 75, 13, 13}, BlueButtonPositions.getAll().get(0));
        // Under the arcane transfer button: 140 + 13 = 153.
        assertArrayEquals(new int[] {240, 153, 13, 13}, BlueButtonPositions.getAll().get(1));

        // (240, 80) lies in the stone-cutting button, which spans 235 to 248 across and 75 to 88
        // down.
        jei.m_6375_(240, 80, 0);
        assertQuantityScreen("minecraft:stone_slab", jei);

        // Gives the arcane recipe its ingredient, then shows the JEI screen again and re-renders
        // so the button positions are registered anew before the click.
        game.give(PLANKS, 1);
        game.mc.m_91152_(jei);
        game.render();
        // (245, 158) lies in the arcane button, 240 to 253 across and 153 to 166 down.
        jei.m_6375_(245, 158, 0);
        assertSame(jei, game.mc.f_91080_, "a preview-only recipe asks the server for the plan at once");
        // Stops once the plan screen opens or any chat message arrives; the messages then explain
        // a failure in the assertion below.
        game.tickUntil(() -> game.mc.f_91080_ instanceof CraftingPlanScreen || !game.messages().isEmpty());
        assertInstanceOf(CraftingPlanScreen.class, game.mc.f_91080_, game.messages().toString());
        assertTrue(game.render().hostItems.stream().anyMatch(i -> i.stack().m_41720_() == WAND), "the plan makes the wand");
    }

    @Test
    void emiPlusButtonResolvesTheRecipeBehindAJeiRecipeShownInEmi() {
        // JemiRecipe wraps the vanilla table recipe and its id in a 118 x 54 EMI display; the
        // emi:nothing recipe has no recipe behind it, so it gets no button.
        JemiRecipe<ShapedRecipe> jemi = new JemiRecipe<>(table, table.m_6423_(), 118, 54);
        EmiRecipe unknown = new EmiStub(new ResourceLocation("emi:nothing"), 100, 40);
        WovenRecipeScreen emi = new WovenRecipeScreen(List.of(unknown, jemi));
        game.mc.m_91152_(emi);

        game.render();
        assertEquals(1, BlueButtonPositions.getAll().size(), "only the recipe with a craftable target gets a button");
        int[] button = BlueButtonPositions.getAll().get(0);
        // Clicks 6 pixels into the button from its top-left corner, well inside its 13 x 13 area.
        assertTrue(emi.m_6375_(button[0] + 6, button[1] + 6, 0));
        assertQuantityScreen("minecraft:crafting_table", emi);
    }

    @Test
    void planScreenRecipePopupUsesJeiThenEmiThenItsOwnPreview() throws InterruptedException {
        game.give(LOG, 1);
        CraftingPlanScreen plan = game.plan("minecraft:crafting_table", 1);
        assertNotNull(plan, game.messages().toString());
        Thread.sleep(400); // the cards slide in for a moment after opening
        // Collects the recipe icons drawn by the plan screen in drawing order: the planks step
        // first, then the table.
        List<GuiGraphics.HostItem> icons = game.render().hostItems.stream().filter(i -> i.stack().m_41720_() == Items.f_42750_).toList();
        assertEquals(2, icons.size(), "one recipe icon per step: planks, then the table");

        // JEI gets a runtime whose one category takes ShapedRecipe, and EMI a manager that knows
        // only the planks id, so each step is known to just one viewer.
        JeiRecipes jei = new JeiRecipes(ShapedRecipe.class);
        Internal.setRuntime(() -> jei);
        EmiStub emiPlanks = new EmiStub(new ResourceLocation("minecraft:oak_planks"), 80, 20);
        EmiApi.setRecipeManager(id -> id.equals(emiPlanks.getId()) ? emiPlanks : null);

        // Hovering the table step's icon makes JEI build one layout for the shaped recipe and draw
        // it once.
        hover(plan, icons.get(1));
        assertEquals(1, jei.made.size());
        assertSame(table, jei.made.get(0).recipe);
        assertEquals(1, jei.made.get(0).drawn, "the shaped table recipe is drawn by JEI's layout");
        hover(plan, icons.get(0));
        assertEquals(1, jei.made.size(), "JEI has no category for the shapeless planks recipe");
        assertEquals(1, emiPlanks.widget.renders, "so EMI draws it");

        // JEI now knows only stone cutting and EMI knows nothing, so hovering the table step must
        // fall back to CraftFlow's own popup.
        Internal.setRuntime(() -> new JeiRecipes(StonecutterRecipe.class));
        EmiApi.setRecipeManager(id -> null);
        GuiGraphics frame = hover(plan, icons.get(1));
        assertTrue(frame.hostItems.stream().filter(i -> i.stack().m_41720_() == PLANKS).count() >= 4 + 4,
                "with neither viewer knowing it, the built-in popup shows the 2x2 planks grid");
        assertTrue(frame.hostItems.stream().anyMatch(i -> i.stack().m_41720_() == TABLE));
    }

    /**
     * Draws one frame into a fresh GuiGraphics with the mouse at the icon's centre, 8 pixels into
     * a 16-pixel item icon, and returns it so callers inspect only that frame's output.
     */
    GuiGraphics hover(CraftingPlanScreen plan, GuiGraphics.HostItem icon) {
        GuiGraphics frame = new GuiGraphics();
        plan.m_88315_(frame, icon.x() + 8, icon.y() + 8, 0);
        return frame;
    }

    /**
     * Puts the layouts on one page in the given order, wraps it in the woven JEI screen and makes
     * that the current screen, so game.render() and the clicks reach it.
     */
    WovenRecipesGui jei(RecipeLayoutWithButtons<?>... layouts) {
        WovenLayouts page = new WovenLayouts();
        for (RecipeLayoutWithButtons<?> layout : layouts) page.add(layout);
        WovenRecipesGui gui = new WovenRecipesGui(page);
        game.mc.m_91152_(gui);
        return gui;
    }

    /**
     * Reads the quantity screen's private fields: the recipe it was opened for and the very screen
     * passed as its parent.
     */
    void assertQuantityScreen(String recipeId, Object parent) {
        CraftQuantityScreen screen = assertInstanceOf(CraftQuantityScreen.class, game.mc.f_91080_);
        assertEquals(new ResourceLocation(recipeId), field(screen, "recipeId"));
        assertSame(parent, field(screen, "parent"));
        assertEquals(false, field(screen, "rsCraft"), "no storage terminal, wireless terminal or Beyond Dimensions here");
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with that name, so a subclass field hides a same-named one above it; when no class
     * declares it, the result is null rather than an error.
     */
    static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Runs the mixin's handlers injected at (method, at) of the target, after filling its @Shadow fields from the target. */
    static CallbackInfoReturnable<Object> inject(Object mixin, Object target, String method, String at, Object... args) {
        CallbackInfoReturnable<Object> callback = null;
        // Per class from the mixin's runtime class up to Object, @Shadow fields are filled before
        // its handlers run, so an empty anonymous subclass still reaches the fields and handlers
        // declared above it.
        for (Class<?> type = mixin.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field shadow : type.getDeclaredFields()) {
                if (!shadow.isAnnotationPresent(Shadow.class)) continue;
                try {
                    shadow.setAccessible(true);
                    shadow.set(mixin, field(target, shadow.getName()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Method handler : type.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // A handler runs only if its method list contains the name and its first @At value
                // equals at; any further @At entries are ignored.
                if (inject == null || !Arrays.asList(inject.method()).contains(method) || !inject.at()[0].value().equals(at)) continue;
                // Each matching handler gets a fresh callback, cancellable as its annotation says,
                // appended after the hooked method's own arguments; the one returned belongs to
                // the last handler run.
                callback = new CallbackInfoReturnable<>(method, inject.cancellable());
                Object[] full = Arrays.copyOf(args, args.length + 1);
                full[args.length] = callback;
                try {
                    handler.setAccessible(true);
                    // A handler that throws surfaces as an IllegalStateException whose cause is
                    // the reflective wrapper around the handler's own exception.
                    handler.invoke(mixin, full);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // A woven hook that no handler targets fails the test here.
        assertNotNull(callback, "no handler injected at " + at + " of " + method + " in " + mixin.getClass());
        return callback;
    }

    /** JEI's RecipesGui with RecipesGuiMixin woven in. */
    static final class WovenRecipesGui extends RecipesGui {
        final RecipesGuiMixin mixin = new RecipesGuiMixin();

        WovenRecipesGui(RecipeGuiLayouts layouts) { super(layouts); }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            // HEAD handlers run before JEI's own render and TAIL handlers after it, matching where
            // each annotation injects.
            inject(mixin, this, "m_88315_", "HEAD", g, mouseX, mouseY, partialTicks);
            super.m_88315_(g, mouseX, mouseY, partialTicks);
            inject(mixin, this, "m_88315_", "TAIL", g, mouseX, mouseY, partialTicks);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            CallbackInfoReturnable<Object> ci = inject(mixin, this, "m_6375_", "HEAD", mouseX, mouseY, button);
            // When the handler cancels, its Boolean is returned and JEI never sees the press;
            // otherwise JEI handles it as usual.
            return ci.isCancelled() ? (Boolean) ci.getReturnValue() : super.m_6375_(mouseX, mouseY, button);
        }

        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            CallbackInfoReturnable<Object> ci = inject(mixin, this, "m_6348_", "HEAD", mouseX, mouseY, button);
            // Releases take the same path, so the release of a press the mixin took can be kept
            // from JEI as well.
            return ci.isCancelled() ? (Boolean) ci.getReturnValue() : super.m_6348_(mouseX, mouseY, button);
        }

        @Override
        public void m_7379_() {
            // This hook has only a HEAD handler, which runs before the superclass method.
            inject(mixin, this, "m_7379_", "HEAD");
            super.m_7379_();
        }
    }

    /** JEI's RecipeGuiLayouts with RecipeGuiLayoutsMixin woven in. */
    static final class WovenLayouts extends RecipeGuiLayouts {
        final RecipeGuiLayoutsMixin mixin = new RecipeGuiLayoutsMixin();

        @Override
        public Optional<IRecipeLayoutDrawable<?>> draw(GuiGraphics g, int mouseX, int mouseY) {
            // The superclass's hovered result is kept and returned unchanged; the TAIL handler
            // runs after the page is drawn.
            Optional<IRecipeLayoutDrawable<?>> hovered = super.draw(g, mouseX, mouseY);
            inject(mixin, this, "draw", "TAIL", g, mouseX, mouseY);
            return hovered;
        }
    }

    /** JEI's RecipeTransferButton with GuiIconToggleButtonAccessor and RecipeTransferButtonMixin woven in, placed and checked. */
    static final class WovenTransferButton extends RecipeTransferButton implements GuiIconToggleButtonAccessor {
        final TransferMixin mixin = new TransferMixin(this);

        WovenTransferButton(IRecipeLayoutDrawable<?> layout, int x, int y) {
            super(layout);
            // Fixes the button at (x, y) with the 13 x 13 size the position assertions rely on,
            // then calls update(null) once before any draw.
            updateBounds(new ImmutableRect2i(x, y, 13, 13));
            update(null);
        }

        @Override
        public GuiIconButton craftflow$getButton() { return button; }

        @Override
        public void draw(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
            super.draw(g, mouseX, mouseY, partialTicks);
            inject(mixin, this, "draw", "TAIL", g, mouseX, mouseY, partialTicks);
        }
    }

    /** The woven button seen as the mixin class (its `this` is cast to the accessor). */
    static final class TransferMixin extends RecipeTransferButtonMixin implements GuiIconToggleButtonAccessor {
        final WovenTransferButton target;

        TransferMixin(WovenTransferButton target) { this.target = target; }

        @Override
        public GuiIconButton craftflow$getButton() { return target.craftflow$getButton(); }
    }

    /** EMI's RecipeScreen with EmiRecipeScreenMixin woven in. */
    static final class WovenRecipeScreen extends RecipeScreen {
        /**
         * An empty anonymous subclass of the mixin; inject climbs past it to the mixin's own
         * fields and handlers.
         */
        final EmiRecipeScreenMixin mixin = new EmiRecipeScreenMixin() {};

        WovenRecipeScreen(List<EmiRecipe> page) { super(page); }

        @Override
        public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) {
            // EMI draws the page first; the TAIL handler then runs over the finished frame.
            super.m_88315_(g, mouseX, mouseY, delta);
            inject(mixin, this, "m_88315_", "TAIL", g, mouseX, mouseY, delta);
        }

        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            CallbackInfoReturnable<Object> ci = inject(mixin, this, "m_6375_", "HEAD", mouseX, mouseY, button);
            // A cancelled press returns the handler's value and EMI never receives it.
            return ci.isCancelled() ? (Boolean) ci.getReturnValue() : super.m_6375_(mouseX, mouseY, button);
        }
    }

    /** A recipe's layout on a JEI page, 150 x 60 at (100, 30); counts how often it was drawn. */
    static final class Layout<R> implements IRecipeLayoutDrawable<R> {
        final R recipe;
        int drawn;

        Layout(R recipe) { this.recipe = recipe; }

        @Override public R getRecipe() { return recipe; }
        /**
         * Every Layout reports this same rectangle and setPosition changes nothing, so all layouts
         * on a page overlap.
         */
        @Override public Rect2i getRectWithBorder() { return new Rect2i(100, 30, 150, 60); }
        @Override public void setPosition(int x, int y) {}
        @Override public void tick() {}
        /**
         * Only drawRecipe counts, so drawn tells how often the recipe body was drawn.
         */
        @Override public void drawRecipe(GuiGraphics g, int mouseX, int mouseY) { drawn++; }
        @Override public void drawOverlays(GuiGraphics g, int mouseX, int mouseY) {}
    }

    /** JEI's recipe manager with one category, for recipes of the given class; keeps the layouts it made. */
    static final class JeiRecipes implements IRecipeManager, IRecipeCategoriesLookup {
        final List<Layout<?>> made = new ArrayList<>();
        final IRecipeCategory<Object> category;

        JeiRecipes(Class<?> recipeClass) {
            // The category's recipe type carries the given class; in the popup test only recipes
            // of that class are drawn through JEI, and the rest fall through to EMI.
            category = new IRecipeCategory<>() {
                @SuppressWarnings("unchecked")
                @Override public RecipeType<Object> getRecipeType() {
                    return new RecipeType<>(new ResourceLocation("jei:test"), (Class<Object>) recipeClass);
                }
                @Override public int getWidth() { return 116; }
                @Override public int getHeight() { return 54; }
                // Casts to the vanilla Recipe type, so anything that is not a Recipe throws
                // ClassCastException.
                @Override public ResourceLocation getRegistryName(Object recipe) {
                    return ((net.minecraft.world.item.crafting.Recipe<?>) recipe).m_6423_();
                }
            };
        }

        /**
         * Both lookup methods return this, so any chain of them ends at get(), which streams the
         * single category.
         */
        @Override public IRecipeCategoriesLookup createRecipeCategoryLookup() { return this; }
        @Override public IRecipeCategoriesLookup includeHidden() { return this; }
        @Override public Stream<IRecipeCategory<?>> get() { return Stream.of(category); }

        @Override
        public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> c, T recipe, IFocusGroup focus) {
            // Every request succeeds and is recorded, so made counts the layouts the screen asked
            // JEI for.
            Layout<T> layout = new Layout<>(recipe);
            made.add(layout);
            return Optional.of(layout);
        }
    }

    /** An EMI recipe with one widget that counts its renders. */
    static final class EmiStub implements EmiRecipe {
        final ResourceLocation id;
        final int width, height;
        final CountingWidget widget = new CountingWidget();

        EmiStub(ResourceLocation id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
        }

        @Override public ResourceLocation getId() { return id; }
        @Override public int getDisplayWidth() { return width; }
        @Override public int getDisplayHeight() { return height; }
        /**
         * The same widget object is added each time widgets are built, so renders adds up over
         * every build.
         */
        @Override public void addWidgets(WidgetHolder widgets) { widgets.add(widget); }
    }

    static final class CountingWidget extends Widget {
        int renders;

        @Override public Bounds getBounds() { return new Bounds(0, 0, 18, 18); }
        @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float delta) { renders++; }
    }
}
