package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import com.calvaria.craftflow.client.gui.CraftQuantityScreen;
import com.calvaria.craftflow.client.gui.CraftingPlanScreen;
import com.calvaria.craftflow.crafting.CraftingPlan;
import com.calvaria.craftflow.crafting.CraftingStep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Shared test setup: starts the mod the way Forge does (once per test JVM: each test class runs in its own fork),
 * builds a server with an overworld and a player joined by the in-process client, and acts as that player.
 */
public final class TestGame {
    /**
     * Gives each player in a JVM a distinct name.
     */
    private static final AtomicInteger PLAYERS = new AtomicInteger();
    /**
     * Read and written only inside the synchronized start.
     */
    private static boolean modStarted;

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.m_129783_();
    public final ServerPlayer player;
    public final Minecraft mc = Minecraft.m_91087_();

    private TestGame() {
        player = new ServerPlayer(server, level, "Steve" + PLAYERS.incrementAndGet());
        player.m_6034_(0.5, 64, 0.5);
        // The server login comes before the client connects as that player.
        server.hostLogin(player);
        mc.hostConnect(player);
        mc.m_91152_(null);
    }

    /** Names the loaded mods (the first call in a JVM fixes them), constructs the mod, and joins a fresh world. */
    public static synchronized TestGame start(String... loadedMods) {
        // Later calls skip this block, so their loadedMods are ignored.
        if (!modStarted) {
            ModList.hostSetLoaded(Dist.CLIENT, loadedMods);
            new CraftFlow();
            ModList.hostRegisterSubscribers(CraftFlow.class);
            modStarted = true;
        }
        return new TestGame();
    }

    public static Item item(String id) {
        Item existing = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // Returns the existing item, so static fields and per-test constructors can ask for the
        // same id more than once.
        return existing != null ? existing : ForgeRegistries.ITEMS.register(id, new Item(new Item.Properties()));
    }

    /**
     * Registers unconditionally, with no check for an existing id.
     */
    public static <T extends Item> T item(String id, T item) { return ForgeRegistries.ITEMS.register(id, item); }

    /** An unstackable item that carries the given slots as its item handler, as a backpack mod's item does. */
    public static Item backpack(String id, ItemStackHandler slots) {
        return item(id, new Item(new Item.Properties().m_41487_(1)) {
            @Override public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
                return new ICapabilityProvider() {
                    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
                        // Hands out the same slots object every time, so the test sees what the
                        // mod took from or put into it; every other capability is empty.
                        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> slots).cast() : LazyOptional.empty();
                    }
                };
            }
        });
    }

    public static <T extends Block> T block(String id, T block) { return ForgeRegistries.BLOCKS.register(id, block); }

    public <T extends Recipe<?>> T recipe(T recipe) {
        server.m_129894_().hostAdd(recipe);
        return recipe;
    }

    /** A shapeless crafting recipe from the given items (an Item or an Ingredient each). */
    public ShapelessRecipe shapeless(String id, ItemStack result, Object... inputs) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        // Anything that is not an Ingredient is cast to Item; other types throw
        // ClassCastException.
        for (Object input : inputs) ingredients.add(input instanceof Ingredient i ? i : Ingredient.m_43929_((Item) input));
        return recipe(new ShapelessRecipe(new ResourceLocation(id), result, ingredients));
    }

    /** A shaped w x h crafting recipe; null cells are blank. */
    public ShapedRecipe shaped(String id, ItemStack result, int width, int height, Item... cells) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
        // Cells are passed in order; the chest in RecursiveCraftTest passes 9 for a 3x3 with the
        // centre null.
        for (Item cell : cells) ingredients.add(cell == null ? Ingredient.f_43901_ : Ingredient.m_43929_(cell));
        return recipe(new ShapedRecipe(new ResourceLocation(id), width, height, ingredients, result));
    }

    public void give(Item item, int count) {
        player.m_150109_().m_36054_(new ItemStack(item, count));
    }

    public int count(Item item) { return player.m_150109_().m_18947_(item); }

    public void place(BlockPos pos, Block block) { level.m_46597_(pos, block.m_49966_()); }

    /** A block that makes the given block entity when placed. */
    public static final class Machine extends Block implements EntityBlock {
        private final BiFunction<BlockPos, BlockState, ? extends BlockEntity> make;
        public Machine(BiFunction<BlockPos, BlockState, ? extends BlockEntity> make) { this.make = make; }
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return make.apply(pos, state); }
    }

    /** Places a machine whose block entity the factory makes, and returns that block entity. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T machine(BlockPos pos, BiFunction<BlockPos, BlockState, T> make) {
        place(pos, new Machine(make));
        // Unchecked: the result is whatever the factory built at that position.
        return (T) level.m_7702_(pos);
    }

    /** One game tick: the server, then the client. */
    public void tick() {
        server.hostTick();
        mc.hostTick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Ticks (sleeping a little between ticks, as planning runs on worker threads) until the condition holds. */
    public void tickUntil(BooleanSupplier condition) {
        // 20 seconds of wall time, not a tick count, because the waits depend on worker threads.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            // The failure message carries the open screen and the chat, which usually show why the
            // wait never ended.
            assertTrue(System.currentTimeMillis() < deadline, () -> "timed out waiting for the game; screen " + mc.f_91080_ + ", chat " + messages());
            tick();
            // An interrupt ends the wait with an exception rather than continuing to tick.
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Draws the open screen as one frame and returns what it drew. */
    public GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics();
        mc.f_91080_.m_88315_(graphics, -1, -1, 0.0F);
        return graphics;
    }

    /** Clicks the middle of the first drawn text equal to the label on the open screen. */
    public void click(String label) {
        // With duplicate labels, the first drawn one is clicked.
        GuiGraphics.HostText text = render().hostTextAt.stream().filter(t -> t.text().equals(label)).findFirst().orElse(null);
        assertNotNull(text, () -> "no '" + label + "' on " + mc.f_91080_);
        // Clicks horizontally at the centre of the text, four pixels below its top.
        mc.f_91080_.m_6375_(text.x() + text.width() / 2.0, text.y() + 4, 0);
    }

    /** Clicks the label given by its translation key. */
    public void clickKey(String key) { click(Component.m_237115_(key).getString()); }

    /** Types into the focused box of the open screen, replacing what it held. */
    public void type(String text) {
        Screen screen = mc.f_91080_;
        // Clears the box only when an EditBox has focus; otherwise the characters go to the screen
        // as typed.
        if (screen.m_7222_() instanceof net.minecraft.client.gui.components.EditBox box) box.m_94144_("");
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
    }

    /**
     * 257 is GLFW's Enter key code.
     */
    public void pressEnter() { mc.f_91080_.m_7933_(257, 0, 0); }

    /** What the JEI "+" button's handler does for a recipe: opens the quantity screen over the recipe viewer. */
    public CraftQuantityScreen openQuantityScreen(String recipeId, boolean rsCraft) {
        // The current screen becomes the parent of the quantity screen.
        CraftQuantityScreen.open(new ResourceLocation(recipeId), mc.f_91080_, rsCraft, false);
        return (CraftQuantityScreen) mc.f_91080_;
    }

    /** Quantity screen → Generate → waits for the plan screen. */
    public CraftingPlanScreen plan(String recipeId, int count) {
        // Only messages after this point end the wait, so earlier chat cannot end it early.
        int before = messages().size();
        openQuantityScreen(recipeId, false);
        type(Integer.toString(count));
        clickKey("gui.craftflow.quantity.generate");
        tickUntil(() -> mc.f_91080_ instanceof CraftingPlanScreen || messages().size() > before);
        // null when a chat message arrived instead of a plan screen.
        return mc.f_91080_ instanceof CraftingPlanScreen screen ? screen : null;
    }

    /** Presses Execute on the plan screen and ticks until the craft has finished (its completion or an error message). */
    public void execute() {
        int before = messages().size();
        clickKey("gui.craftflow.plan.execute");
        tickUntil(() -> messages().size() > before);
        // A few more ticks, so work that finishes after the message has landed before the
        // assertions.
        tick(5);
    }

    /** The steps of the open plan screen's plan (what its cards show). */
    public List<CraftingStep> planSteps() {
        try {
            // Reads the private field "plan" by reflection; renaming that field breaks every test
            // using planSteps.
            java.lang.reflect.Field field = CraftingPlanScreen.class.getDeclaredField("plan");
            field.setAccessible(true);
            // If the open screen is not a plan screen, field.get throws IllegalArgumentException,
            // which is not caught here.
            return ((CraftingPlan) field.get(mc.f_91080_)).getSteps();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> messages() {
        // Converted to plain strings in the order the player received them.
        return player.hostMessages().stream().map(Component::getString).toList();
    }
}
