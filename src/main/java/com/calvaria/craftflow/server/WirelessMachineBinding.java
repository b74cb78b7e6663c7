/*
 * Lets a player bind wireless terminal items to processing machines in the world and later reach
 * those machines remotely. A right-click handler toggles a binding stored in the terminal's NBT,
 * mapping multi-block machines to one canonical position first. Lookups merge the bindings from
 * all of the player's terminals, keep the bound chunk loaded with a per-player ticket, and check
 * that the block found there is still what was bound. Per-player state lives in three concurrent
 * maps keyed by UUID: the chunk lease, the last resolved binding, and a one-shot suppression tick.
 * A server tick handler expires leases, and release clears both the lease and the active binding.
 */
package com.calvaria.craftflow.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only holder: every piece of state sits in the static maps below, keyed by player UUID, so
 * it lives as long as the loaded class rather than any one world save.
 */
public final class WirelessMachineBinding {
    /**
     * ROOT holds a list of binding compounds; LEGACY_ROOT holds at most one binding as a single
     * compound, is read only when the list yields nothing, and is deleted on every write.
     */
    private static final String ROOT = "CraftFlowMachineBindings";
    private static final String LEGACY_ROOT = "CraftFlowMachineBinding";
    /**
     * The same radius is passed when adding and when removing the ticket, so the removal matches
     * the ticket that was added.
     */
    private static final int TICKET_RADIUS = 2;
    /**
     * 2 * 60 * 20 = 2400 ticks; a lease expires at the current tick plus 2400 and is pushed
     * forward on every call to loadBoundChunk.
     */
    private static final int TICKET_LIFETIME_TICKS = 2 * 60 * 20;
    /**
     * Tickets are ordered by the player UUID key, and the type is given a timeout of 2400 + 200 =
     * 2600 ticks, so the lease checked in onServerTick runs out 200 ticks before the ticket's own
     * timeout.
     */
    private static final TicketType<UUID> BOUND_MACHINE_TICKET = TicketType.m_9465_("craftflow_bound_machine", UUID::compareTo, TICKET_LIFETIME_TICKS + 200);
    /**
     * At most one lease per player: loadBoundChunk replaces it, and onServerTick or release
     * removes it and drops its ticket.
     */
    private static final Map<UUID, TicketLease> ACTIVE_TICKETS = new ConcurrentHashMap<>();
    /**
     * The binding most recently resolved for each player; getBinding prefers it over the stored
     * order, and release clears it.
     */
    private static final Map<UUID, Binding> ACTIVE_BINDINGS = new ConcurrentHashMap<>();
    /**
     * Player UUID to the tick at which a binding click on a terminal matched by isBeyondTerminal
     * was handled; consumeSuppressedBeyondUse reads and removes it.
     */
    private static final Map<UUID, Integer> SUPPRESSED_BEYOND_USES = new ConcurrentHashMap<>();

    /**
     * Fully qualified class names; isSupported matches them against the entity class and each of
     * its superclasses, so subclasses count too.
     */
    private static final Set<String> SUPPORTED_BLOCK_ENTITY_TYPES = Set.of(
            "com.sammy.malum.common.block.curiosities.spirit_altar.SpiritAltarBlockEntity",
            "com.sammy.malum.common.block.curiosities.spirit_crucible.SpiritCrucibleCoreBlockEntity",
            "com.sammy.malum.common.block.curiosities.runic_workbench.RunicWorkbenchBlockEntity",
            "com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlockEntity",
            "com.stal111.forbidden_arcanus.common.block.entity.forge.HephaestusForgeBlockEntity",
            "com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity",
            "com.Polarice3.Goety.common.blocks.entities.NecroBrazierBlockEntity",
            "com.Polarice3.Goety.common.blocks.entities.CursedInfuserBlockEntity",
            "mod.maxbogomol.wizards_reborn.common.block.arcane_iterator.ArcaneIteratorBlockEntity",
            "mod.maxbogomol.wizards_reborn.common.block.arcane_workbench.ArcaneWorkbenchBlockEntity",
            "mod.maxbogomol.wizards_reborn.common.block.wissen_crystallizer.WissenCrystallizerBlockEntity",
            "mod.maxbogomol.wizards_reborn.common.block.crystal.CrystalBlockEntity",
            "elucent.eidolon.common.tile.CrucibleTileEntity",
            "net.blay09.mods.farmingforblockheads.block.entity.MarketBlockEntity",
            "com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityAltar",
            "com.tacz.guns.block.entity.GunSmithTableBlockEntity",
            "vectorwing.farmersdelight.common.block.entity.CuttingBoardBlockEntity",
            "io.github.poisonsheep.wishingfountain.tileentity.WFEntity",
            "com.renyigesai.immortalers_delight.block.enchantal_cooler.EnchantalCoolerBlockEntity",
            "com.hollingsworth.arsnouveau.common.block.tile.EnchantingApparatusTile",
            "com.hollingsworth.arsnouveau.common.block.tile.ImbuementTile",
            "com.hollingsworth.arsnouveau.common.block.tile.ScribesTile",
            "com.sihenzhang.crockpot.block.entity.CrockPotBlockEntity",
            "dev.xkmc.youkaishomecoming.content.pot.ferment.FermentationTankBlockEntity",
            "com.aetherteam.aether.blockentity.FreezerBlockEntity",
            "com.aetherteam.aether.blockentity.AltarBlockEntity",
            "com.wintercogs.beyonddimensions.common.block.entity.NetTerminalBlockEntity"
    );

    /**
     * Block registry ids compared by their string form; a block listed here can be bound even when
     * it has no block entity or its entity is not supported.
     */
    private static final Set<String> SUPPORTED_PLAIN_BLOCKS = Set.of(
            "apotheosis:gem_cutting_table",
            "eidolon:worktable",
            "confluence:workshop",
            "terra_curio:workshop",
            "immortalers_delight:enchantal_cooler",
            "ars_nouveau:enchanting_apparatus",
            "ars_nouveau:imbuement_chamber",
            "ars_nouveau:scribes_table",
            "crockpot:crock_pot",
            "crockpot:portable_crock_pot",
            "aether:freezer",
            "aether:altar",
            "farmersdelight:cooking_pot",
            "youkaishomecoming:moka_pot",
            "youkaishomecoming:kettle",
            "youkaishomecoming:drying_rack",
            "youkaishomecoming:fermentation_tank",
            "youkaishomecoming:wood_basin",
            "youkaishomecoming:simple_basin",
            "youkaishomecoming:steamer_pot",
            "youkaishomecoming:steamer_rack",
            "youkaishomecoming:cuisine_board",
            "youkaishomecoming:cooking_small_iron_pot",
            "youkaishomecoming:cooking_short_iron_pot",
            "youkaishomecoming:cooking_stockpot",
            "malum:void_conduit",
            "minecraft:furnace",
            "minecraft:smoker",
            "minecraft:blast_furnace",
            "minecraft:campfire",
            "minecraft:soul_campfire"
    );

    /**
     * Never instantiated; only the static handlers and helpers are used.
     */
    private WirelessMachineBinding() {
    }

    /**
     * HIGHEST priority puts the cancellation on the event before lower-priority listeners receive
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only a ServerPlayer on the side that fails the f_46443_ check continues; the ServerLevel
        // cast below relies on this.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack stack = event.getItemStack();
        // Without the m_6144_ state on the player and a wireless terminal in hand, the click is
        // left alone.
        if (!player.m_6144_() || !WirelessTerminalHelper.isWirelessTerminal(stack)) {
            return;
        }

        BlockPos pos = event.getPos();
        ServerLevel level = (ServerLevel) event.getLevel();
        // Clicking the storage terminal block that matches the held item returns without
        // cancelling, so that click keeps its normal handling.
        if (isBeyondTerminal(stack) && isBeyondNetworkTerminal(level, pos)) {
            return;
        }
        if (isTomTerminal(stack) && isTomNetworkTerminal(level, pos)) {
            return;
        }
        BindingTarget target = normalizeBindingTarget(level, pos);
        BlockPos targetPos = target.pos();

        boolean beyondTerminal = isBeyondTerminal(stack);
        boolean shouldCancelOriginal = beyondTerminal || isTomTerminal(stack);
        // Snapshot of the whole tag taken before any binding edit, only for items matched by
        // isBeyondTerminal that have a tag; restoreBeyondNetworkTag does nothing when this stays
        // null.
        CompoundTag originalTag = beyondTerminal && stack.m_41782_()
                ? stack.m_41783_().m_6426_() : null;

        // Toggle: any stored binding in this dimension that resolves to the same canonical target
        // is removed instead of binding again. Example: a binding stored at conduit cluster centre
        // (4,64,5); clicking the neighbouring conduit (3,64,5) normalizes to (4,64,5) and removes
        // it.
        List<Binding> removedBindings = findStructureBindings(stack, level, targetPos);
        if (!removedBindings.isEmpty()) {
            removeBindings(stack, removedBindings);
            // As with the unbind command, the active binding and its chunk ticket are dropped.
            release(player);
            if (beyondTerminal) {
                // Records the tick so consumeSuppressedBeyondUse can swallow the item's own use in
                // this tick or the next one.
                SUPPRESSED_BEYOND_USES.put(player.m_20148_(), player.f_8924_.m_129921_());
                restoreBeyondNetworkTag(level, stack, originalTag);
            }
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.binding.removed", formatPos(targetPos));
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        BlockEntity blockEntity = target.entity();
        ResourceLocation blockId = target.blockId();
        // A block id counts as supported either through the fixed set or through the compat check;
        // a null id is never supported.
        boolean plainBlockSupported = blockId != null && (SUPPORTED_PLAIN_BLOCKS.contains(blockId.toString())
                || OptionalProcessingCompat.isSupportedBlockId(level, blockId));
        // A supported entity or a supported block id is enough; with neither, the method returns
        // without cancelling and the click proceeds normally.
        if (blockEntity == null || !isSupported(blockEntity)) {
            if (!plainBlockSupported) {
                return;
            }
        }

        if (shouldCancelOriginal) {
            event.setCanceled(true);
        }
        // Plain-block bindings store an empty class name; bind returns the total number of
        // bindings on the stack after the write.
        int bindingCount = bind(stack, level, targetPos, blockId,
                blockEntity == null ? "" : blockEntity.getClass().getName());
        if (beyondTerminal) {
            SUPPRESSED_BEYOND_USES.put(player.m_20148_(), player.f_8924_.m_129921_());
        }
        // Restoring after bind lets the scheduled task carry the new list into the restored tag.
        if (beyondTerminal) {
            restoreBeyondNetworkTag(level, stack, originalTag);
        }
        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.binding.added",
                level.m_8055_(targetPos).m_60734_().m_49954_(), formatPos(targetPos), bindingCount);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * One-shot: the entry is removed whether or not it still counts. Example: stored at tick 500,
     * a check at 501 returns true, while a check at 502 returns false and leaves nothing behind.
     * Non-server players get false without touching the map.
     */
    public static boolean consumeSuppressedBeyondUse(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        Integer tick = SUPPRESSED_BEYOND_USES.remove(player.m_20148_());
        return tick != null && serverPlayer.f_8924_.m_129921_() - tick <= 1;
    }

    /**
     * Puts the pre-click tag back onto the stack while keeping the binding list written during the
     * click.
     */
    private static void restoreBeyondNetworkTag(ServerLevel level, ItemStack stack, @Nullable CompoundTag originalTag) {
        if (originalTag == null) {
            return;
        }
        // The list is copied now, so the bindings edited during this click are what gets restored,
        // whatever happens to the stack before the task runs.
        ListTag existingBindings = stack.m_41783_() != null && stack.m_41783_().m_128425_(ROOT, Tag.TAG_LIST)
                ? stack.m_41783_().m_128437_(ROOT, Tag.TAG_COMPOUND).m_6426_() : null;
        // Restore the original tag later on the server thread, keeping the current bindings.
        level.m_7654_().execute(() -> {
            // A fresh copy, so the snapshot taken in onRightClickBlock is never modified.
            CompoundTag restoredTag = originalTag.m_6426_();
            if (existingBindings != null) {
                restoredTag.m_128365_(ROOT, existingBindings.m_6426_());
                // The edit converted the item to the list form, so the legacy key stays dropped.
                restoredTag.m_128473_(LEGACY_ROOT);
            }
            // The whole tag is replaced, so any other change made to the stack's tag between
            // scheduling and running this task is discarded.
            stack.m_41751_(restoredTag);
        });
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /craftflow unbind "<dimension>" <x> <y> <z>, the same command text that
        // promptUnbind builds for its clickable action.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("craftflow");
        root.then(Commands.m_82127_("unbind")
                .then(Commands.m_82129_("dimension", StringArgumentType.string())
                        .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("y", IntegerArgumentType.integer())
                                        .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                                .executes(context -> {
                                                    ServerPlayer player = context.getSource().m_81375_();
                                                    // An id that does not parse returns 0 with no
                                                    // message to the player.
                                                    ResourceLocation dimension = ResourceLocation.m_135820_(
                                                            StringArgumentType.getString(context, "dimension"));
                                                    if (dimension == null) {
                                                        return 0;
                                                    }
                                                    BlockPos pos = new BlockPos(
                                                            IntegerArgumentType.getInteger(context, "x"),
                                                            IntegerArgumentType.getInteger(context, "y"),
                                                            IntegerArgumentType.getInteger(context, "z"));
                                                    // Returns 1 if any terminal lost a binding at that
                                                    // position, otherwise 0; removeBinding sends the
                                                    // messages.
                                                    return removeBinding(player, dimension, pos) ? 1 : 0;
                                                }))))));
        event.getDispatcher().register(root);
    }

    private static boolean isSupported(BlockEntity blockEntity) {
        // Only the rendering block of a maid altar counts as the machine.
        if (blockEntity.getClass().getName().equals("com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityAltar")) {
            // invokeNoArgs yields null when the method is missing or fails, and
            // Boolean.TRUE.equals treats that as false; this class never reaches the checks below.
            return Boolean.TRUE.equals(invokeNoArgs(blockEntity, "isRender"));
        }
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(blockEntity.m_58900_().m_60734_());
        // The compat check needs the entity's level, so an entity without one skips straight to
        // the class-name walk.
        if (blockId != null && blockEntity.m_58904_() != null
                && OptionalProcessingCompat.isSupportedBlockId(blockEntity.m_58904_(), blockId)) {
            return true;
        }
        // Walks up the hierarchy until getSuperclass returns null, that is, past Object.
        Class<?> current = blockEntity.getClass();
        while (current != null) {
            if (SUPPORTED_BLOCK_ENTITY_TYPES.contains(current.getName())) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Maps a clicked position to the single position that stands for the whole machine, so every
     * block of one structure yields the same binding.
     */
    private static BindingTarget normalizeBindingTarget(ServerLevel level, BlockPos clickedPos) {
        BlockEntity blockEntity = level.m_7702_(clickedPos);
        ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(clickedPos).m_60734_());
        String className = blockEntity == null ? "" : blockEntity.getClass().getName();
        if (className.equals("com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityAltar")) {
            // When no anchor is found the class is not the conduit class either, so the clicked
            // position is returned unchanged.
            BlockPos render = findMaidAltarAnchor(level, blockEntity);
            if (render != null) {
                return targetAt(level, render);
            }
        }

        BlockPos conduit = null;
        if (className.equals("com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlockEntity")) {
            conduit = clickedPos;
        } else if (blockId != null && blockId.toString().equals("malum:primordial_soup")) {
            conduit = findNearestVoidConduit(level, clickedPos);
        }
        if (conduit != null) {
            return targetAt(level, centerOfConnectedConduits(level, conduit));
        }
        // m_7949_ gives the immutable form, so the stored position cannot change if the caller's
        // position was mutable.
        return new BindingTarget(clickedPos.m_7949_(), blockEntity, blockId);
    }

    /**
     * Re-reads both the entity and the block id at the new position, since they can differ from
     * those at the clicked one.
     */
    private static BindingTarget targetAt(ServerLevel level, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        return new BindingTarget(immutable, level.m_7702_(immutable),
                ForgeRegistries.BLOCKS.getKey(level.m_8055_(immutable).m_60734_()));
    }

    private static @Nullable BlockPos findMaidAltarAnchor(ServerLevel level, BlockEntity clicked) {
        // The clicked block may itself be the rendering anchor.
        if (Boolean.TRUE.equals(invokeNoArgs(clicked, "isRender"))) {
            return clicked.m_58899_();
        }

        // Otherwise search the altar's block list for the rendering anchor.
        Object positions = invokeNoArgs(clicked, "getBlockPosList");
        Object iterable = invokeNoArgs(positions, "getData");
        if (iterable instanceof Iterable<?> blocks) {
            for (Object block : blocks) {
                if (block instanceof BlockPos pos) {
                    BlockEntity candidate = level.m_7702_(pos);
                    // A candidate counts only if it has exactly the clicked entity's class and
                    // reports isRender as true; the first one found in list order wins.
                    if (candidate != null
                            && candidate.getClass().getName().equals(clicked.getClass().getName())
                            && Boolean.TRUE.equals(invokeNoArgs(candidate, "isRender"))) {
                        return pos;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Scans offsets of plus or minus 4 on x and z and plus or minus 6 on y, 9 * 13 * 9 = 1053
     * positions. The strict less-than keeps the first position in scan order (x, then y, then z
     * ascending) when two are equally near.
     */
    private static @Nullable BlockPos findNearestVoidConduit(ServerLevel level, BlockPos center) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int x = -4; x <= 4; x++) {
            for (int y = -6; y <= 6; y++) {
                for (int z = -4; z <= 4; z++) {
                    BlockPos candidate = center.m_7918_(x, y, z);
                    if (isVoidConduit(level.m_7702_(candidate))) {
                        double distance = candidate.m_123331_(center);
                        if (distance < nearestDistance) {
                            nearest = candidate.m_7949_();
                            nearestDistance = distance;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Breadth-first search over face-adjacent conduits from the seed, then picks the conduit
     * nearest the cluster's average position, so every conduit in one cluster maps to the same
     * block.
     */
    private static BlockPos centerOfConnectedConduits(ServerLevel level, BlockPos seed) {
        ArrayDeque<BlockPos> toVisit = new ArrayDeque<>();
        HashSet<BlockPos> connected = new HashSet<>();
        toVisit.add(seed.m_7949_());
        // The cap of 64 counts every visited position, including a seed that is not a conduit.
        while (!toVisit.isEmpty() && connected.size() < 64) {
            BlockPos pos = toVisit.removeFirst();
            // add returns false for a position already visited, so a neighbour queued twice from
            // two sides is expanded only once.
            if (!connected.add(pos) || !isVoidConduit(level.m_7702_(pos))) {
                continue;
            }
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pos.m_121945_(direction).m_7949_();
                if (!connected.contains(neighbor) && isVoidConduit(level.m_7702_(neighbor))) {
                    toVisit.addLast(neighbor);
                }
            }
        }
        // Drops the seed if it is not a conduit, so only conduits take part in the average.
        connected.removeIf(pos -> !isVoidConduit(level.m_7702_(pos)));
        if (connected.isEmpty()) {
            return seed.m_7949_();
        }
        // The orElse fallbacks are not reached, because an empty set already returned the seed
        // above.
        double averageX = connected.stream().mapToInt(Vec3i::m_123341_).average().orElse(seed.m_123341_());
        double averageY = connected.stream().mapToInt(Vec3i::m_123342_).average().orElse(seed.m_123342_());
        double averageZ = connected.stream().mapToInt(Vec3i::m_123343_).average().orElse(seed.m_123343_());
        // Nearest to the average wins; ties go to the lowest y, then x, then z. Example: conduits
        // at x = 0 and x = 1 on one row average to x = 0.5, both lie 0.25 away, y ties, and x = 0
        // wins.
        return connected.stream().min((left, right) -> {
            int result = Double.compare(centerDistance(left, averageX, averageY, averageZ),
                    centerDistance(right, averageX, averageY, averageZ));
            if (result != 0) {
                return result;
            }
            result = Integer.compare(left.m_123342_(), right.m_123342_());
            if (result != 0) {
                return result;
            }
            result = Integer.compare(left.m_123341_(), right.m_123341_());
            return result != 0 ? result : Integer.compare(left.m_123343_(), right.m_123343_());
        }).orElse(seed).m_7949_();
    }

    /**
     * Squared distance; comparisons only need the ordering, so no square root is taken.
     */
    private static double centerDistance(BlockPos pos, double x, double y, double z) {
        double deltaX = pos.m_123341_() - x;
        double deltaY = pos.m_123342_() - y;
        double deltaZ = pos.m_123343_() - z;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    /**
     * Exact class-name match only; unlike isSupported, subclasses do not count.
     */
    private static boolean isVoidConduit(@Nullable BlockEntity blockEntity) {
        return blockEntity != null && blockEntity.getClass()
                .getName().equals("com.sammy.malum.common.block.curiosities.weeping_well.VoidConduitBlockEntity");
    }

    /**
     * getMethod finds only public methods; a missing method, access failure or exception thrown by
     * the method yields null, because InvocationTargetException is a ReflectiveOperationException.
     */
    private static @Nullable Object invokeNoArgs(@Nullable Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            return target.getClass().getMethod(name).invoke(target);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Identified by the item class's package prefix plus NetTerminal in its name, with no class
     * reference needed at compile time.
     */
    private static boolean isBeyondTerminal(ItemStack stack) {
        String className = stack.m_41720_().getClass().getName();
        return className.startsWith("com.wintercogs.beyonddimensions.common.item.") && className.contains("NetTerminal");
    }

    /**
     * Matches that terminal block entity class or any subclass of it.
     */
    private static boolean isBeyondNetworkTerminal(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return false;
        }
        Class<?> current = blockEntity.getClass();
        while (current != null) {
            if (current.getName().equals(
                    "com.wintercogs.beyonddimensions.common.block.entity.NetTerminalBlockEntity")) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Any item class under that package whose name contains Terminal qualifies.
     */
    private static boolean isTomTerminal(ItemStack stack) {
        String className = stack.m_41720_().getClass().getName();
        return className.startsWith("com.tom.storagemod.item.")
                && (className.contains("WirelessTerminal") || className.contains("Terminal"));
    }

    /**
     * Matches either of the two terminal entity classes named here, or any subclass.
     */
    private static boolean isTomNetworkTerminal(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity == null) {
            return false;
        }
        Class<?> current = blockEntity.getClass();
        while (current != null) {
            String className = current.getName();
            if (className.equals("com.tom.storagemod.tile.StorageTerminalBlockEntity")
                    || className.equals("com.tom.storagemod.tile.CraftingTerminalBlockEntity")) {
                return true;
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Runs once per tick at END, and only when at least one lease exists.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_TICKETS.isEmpty()) {
            return;
        }
        int currentTick = event.getServer().m_129921_();
        // Iterates a copy of the entries; remove(key, value) succeeds only if the lease was not
        // renewed since the copy was taken, so a fresh ticket is never dropped by this sweep.
        for (Map.Entry<UUID, TicketLease> entry : new ArrayList<>(ACTIVE_TICKETS.entrySet())) {
            // Drop leases that have expired or whose player is no longer online.
            if (currentTick >= entry.getValue().expiresAtTick()
                    || event.getServer().m_6846_().m_11259_(entry.getKey()) == null) {
                if (ACTIVE_TICKETS.remove(entry.getKey(), entry.getValue())) {
                    releaseLease(event.getServer(), entry.getValue());
                }
            }
        }
    }

    /**
     * A null block id writes nothing and returns the current count. A binding at the same
     * dimension and position is replaced and moved to the end. Example: [A, B] rebinding A gives
     * [B, A'], count 2.
     */
    private static int bind(ItemStack stack, ServerLevel level, BlockPos pos,
            @Nullable ResourceLocation blockId, String blockEntityClass) {
        if (blockId == null) {
            return readBindings(stack).size();
        }
        Binding entry = new Binding(level.m_46472_(), pos, blockId, blockEntityClass);
        List<Binding> bindings = new ArrayList<>(readBindings(stack));
        bindings.removeIf(existing -> existing.samePosition(entry));
        bindings.add(entry);
        writeBindings(stack, bindings);
        return bindings.size();
    }

    /**
     * Merges bindings from every terminal the player carries, keyed by dimension@pos; the first
     * terminal's entry wins on duplicates, insertion order is kept, and the returned list is
     * unmodifiable.
     */
    public static List<Binding> getBindings(ServerPlayer player) {
        LinkedHashMap<String, Binding> bindings = new LinkedHashMap<>();
        for (ItemStack stack : WirelessTerminalHelper.findTerminals(player)) {
            for (Binding binding : readBindings(stack)) {
                bindings.putIfAbsent(binding.dimension().m_135782_() + "@" + binding.pos(), binding);
            }
        }
        return List.copyOf(bindings.values());
    }

    /**
     * Prefers the binding last resolved for this player, otherwise the first merged one, or null
     * when none exist.
     */
    public static @Nullable Binding getBinding(ServerPlayer player) {
        Binding active = ACTIVE_BINDINGS.get(player.m_20148_());
        if (active != null) {
            return active;
        }
        List<Binding> bindings = getBindings(player);
        return bindings.isEmpty() ? null : bindings.get(0);
    }

    /**
     * Reads the list form, skipping entries that fail to parse; the single legacy compound is used
     * only if the list gave nothing. The result is unmodifiable, and a stack without a tag gives
     * an empty list.
     */
    public static List<Binding> readBindings(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return List.of();
        }
        List<Binding> result = new ArrayList<>();
        if (tag.m_128425_(ROOT, Tag.TAG_LIST)) {
            ListTag entries = tag.m_128437_(ROOT, Tag.TAG_COMPOUND);
            for (int index = 0; index < entries.size(); index++) {
                Binding binding = readEntry(entries.m_128728_(index));
                if (binding != null) {
                    result.add(binding);
                }
            }
        }
        if (result.isEmpty() && tag.m_128425_(LEGACY_ROOT, Tag.TAG_COMPOUND)) {
            Binding binding = readEntry(tag.m_128469_(LEGACY_ROOT));
            if (binding != null) {
                result.add(binding);
            }
        }
        return List.copyOf(result);
    }

    public static @Nullable Binding readBinding(ItemStack stack) {
        List<Binding> bindings = readBindings(stack);
        return bindings.isEmpty() ? null : bindings.get(0);
    }

    /**
     * Always writes the list, even when it is empty, and removes the legacy key, so an older item
     * is converted on its first write.
     */
    private static void writeBindings(ItemStack stack, List<Binding> bindings) {
        ListTag entries = new ListTag();
        for (Binding binding : bindings) {
            entries.add(writeEntry(binding));
        }
        CompoundTag tag = stack.m_41784_();
        tag.m_128365_(ROOT, entries);
        tag.m_128473_(LEGACY_ROOT);
    }

    /**
     * The key names here must match those read in readEntry.
     */
    private static CompoundTag writeEntry(Binding binding) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", binding.dimension().m_135782_().toString());
        tag.m_128405_("X", binding.pos().m_123341_());
        tag.m_128405_("Y", binding.pos().m_123342_());
        tag.m_128405_("Z", binding.pos().m_123343_());
        tag.m_128359_("Block", binding.blockId().toString());
        tag.m_128359_("BlockEntityClass", binding.blockEntityClass());
        return tag;
    }

    /**
     * Returns null when the dimension or block id does not parse, and that entry is then skipped;
     * the class name is kept exactly as read.
     */
    private static @Nullable Binding readEntry(CompoundTag tag) {
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        ResourceLocation block = ResourceLocation.m_135820_(tag.m_128461_("Block"));
        String blockEntityClass = tag.m_128461_("BlockEntityClass");
        if (dimension == null || block == null) {
            return null;
        }
        return new Binding(ResourceKey.m_135785_(Registries.f_256858_, dimension),
                new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z")),
                block, blockEntityClass);
    }

    /**
     * clickedPos is the already-normalized target. A binding matches by exact position, or, when
     * the m_46805_ check on its stored position passes, by normalizing that position again and
     * comparing.
     */
    private static List<Binding> findStructureBindings(ItemStack stack, ServerLevel level,
            BlockPos clickedPos) {
        List<Binding> matches = new ArrayList<>();
        for (Binding binding : readBindings(stack)) {
            if (!binding.dimension().equals(level.m_46472_())) {
                continue;
            }
            if (binding.pos().equals(clickedPos)) {
                matches.add(binding);
                continue;
            }
            if (level.m_46805_(binding.pos())
                    && normalizeBindingTarget(level, binding.pos()).pos().equals(clickedPos)) {
                matches.add(binding);
            }
        }
        return matches;
    }

    /**
     * Matches by dimension and position only, ignoring block id and class, then rewrites the list.
     */
    private static void removeBindings(ItemStack stack, List<Binding> removed) {
        List<Binding> bindings = new ArrayList<>(readBindings(stack));
        bindings.removeIf(binding -> removed.stream().anyMatch(binding::samePosition));
        writeBindings(stack, bindings);
    }

    /**
     * Removes matching bindings from every terminal the player carries; release runs once if
     * anything was removed, and a single success or error message is sent.
     */
    private static boolean removeBinding(ServerPlayer player, ResourceLocation dimension, BlockPos pos) {
        boolean removed = false;
        for (ItemStack stack : WirelessTerminalHelper.findTerminals(player)) {
            List<Binding> bindings = new ArrayList<>(readBindings(stack));
            if (bindings.removeIf(binding -> binding.dimension().m_135782_().equals(dimension)
                    && binding.pos().equals(pos))) {
                writeBindings(stack, bindings);
                removed = true;
            }
        }
        if (removed) {
            release(player);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.binding.removed_invalid", formatPos(pos));
        } else {
            SpecialRecipeHelper.sendError(player, "message.craftflow.binding.not_found");
        }
        return removed;
    }

    /**
     * The dimension is quoted because Brigadier's unquoted strings cannot contain the colon in a
     * namespaced id.
     */
    private static void promptUnbind(ServerPlayer player, Binding binding, Component reason) {
        String command = "/craftflow unbind "
                + "\"" + binding.dimension().m_135782_() + "\" "
                + binding.pos().m_123341_() + " "
                + binding.pos().m_123342_() + " "
                + binding.pos().m_123343_();
        Component action = Component.m_237115_("message.craftflow.binding.unbind_action")
                .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_("message.craftflow.binding.unbind_hover"))));
        SpecialRecipeHelper.sendInfo(player, Component
                .m_237110_("message.craftflow.binding.invalid", reason)
                .m_130946_(" ").m_7220_(action));
    }

    /**
     * Same as the three-argument form with a predicate that accepts every entity.
     */
    public static <T extends BlockEntity> Lookup<T> lookup(ServerPlayer player, Class<T> type) {
        return lookup(player, type, value -> true);
    }

    /**
     * Tries each binding whose class matches the type, in getBindings order, and returns the first
     * resolved entity that the predicate accepts. Each resolve moves the player's single lease to
     * that binding's chunk.
     */
    public static <T extends BlockEntity> Lookup<T> lookup(ServerPlayer player, Class<T> type,
            Predicate<T> accepted) {
        List<Binding> matching = getBindings(player).stream()
                .filter(binding -> binding.matches(type)).toList();
        if (matching.isEmpty()) {
            return new Lookup<>(false, null, null);
        }
        Component firstError = null;
        boolean sawTypeValue = false;
        for (Binding binding : matching) {
            Lookup<T> result = resolve(player, binding, type);
            if (result.value() != null) {
                if (accepted.test(result.value())) {
                    return result;
                }
                sawTypeValue = true;
            } else if (firstError == null) {
                firstError = result.error();
            }
        }
        // On failure release clears the lease and active binding left behind by the resolve
        // attempts.
        release(player);
        // A resolved but rejected entity reports busy ahead of any resolve error; with neither,
        // none_available is used.
        Component error = sawTypeValue
                ? Component.m_237115_("message.craftflow.binding.busy")
                : (firstError != null ? firstError
                : Component.m_237115_("message.craftflow.binding.none_available"));
        return new Lookup<>(true, null, error);
    }

    /**
     * Filters by block id instead of class, then checks the id again against the resolved entity's
     * block state before returning it.
     */
    public static Lookup<BlockEntity> lookupBlock(ServerPlayer player, ResourceLocation blockId) {
        List<Binding> matching = getBindings(player).stream()
                .filter(binding -> binding.blockId().equals(blockId)).toList();
        if (matching.isEmpty()) {
            return new Lookup<>(false, null, null);
        }
        Component firstError = null;
        for (Binding binding : matching) {
            Lookup<BlockEntity> result = resolve(player, binding, BlockEntity.class);
            if (result.value() != null
                    && blockId.equals(ForgeRegistries.BLOCKS.getKey(result.value().m_58900_().m_60734_()))) {
                return result;
            }
            if (firstError == null) {
                firstError = result.error();
            }
        }
        return new Lookup<>(true, null, firstError != null ? firstError
                : Component.m_237115_("message.craftflow.binding.none_available"));
    }

    /**
     * Resolves only a level and position, for bound blocks that are used without a block entity.
     */
    public static BlockLookup lookupBlockPosition(ServerPlayer player, ResourceLocation blockId) {
        List<Binding> matching = getBindings(player).stream()
                .filter(binding -> binding.blockId().equals(blockId)).toList();
        if (matching.isEmpty()) {
            return new BlockLookup(false, null, null, null);
        }
        Component firstError = null;
        for (Binding binding : matching) {
            BlockLookup result = resolvePosition(player, binding);
            if (result.pos() != null) {
                return result;
            }
            if (firstError == null) {
                firstError = result.error();
            }
        }
        // No binding resolved, so drop the active binding and its chunk ticket.
        release(player);
        return new BlockLookup(true, null, null, firstError != null ? firstError
                : Component.m_237115_("message.craftflow.binding.none_available"));
    }

    /**
     * Adds an entity type check on top of resolvePosition.
     */
    private static <T extends BlockEntity> Lookup<T> resolve(ServerPlayer player, Binding binding,
            Class<T> type) {
        BlockLookup position = resolvePosition(player, binding);
        if (position.pos() == null || position.level() == null) {
            return new Lookup<>(true, null, position.error());
        }

        BlockEntity blockEntity = position.level().m_7702_(position.pos());
        // isInstance is false for a null entity too, so a missing entity also reports type_changed
        // and prompts an unbind.
        if (!type.isInstance(blockEntity)) {
            Component error = Component.m_237110_(
                    "message.craftflow.binding.type_changed", formatPos(binding.pos()));
            promptUnbind(player, binding, error);
            return new Lookup<>(true, null, error);
        }
        return new Lookup<>(true, type.cast(blockEntity), null);
    }

    /**
     * Checks in order: the dimension exists, the chunk loads, the block id is unchanged. Each
     * failure prompts an unbind and returns an error; success records the binding as the player's
     * active one.
     */
    private static BlockLookup resolvePosition(ServerPlayer player, Binding binding) {
        MinecraftServer server = player.f_8924_;
        ServerLevel level = server.m_129880_(binding.dimension());
        if (level == null) {
            Component error = Component.m_237110_(
                    "message.craftflow.binding.dimension_unavailable", binding.dimension().m_135782_());
            promptUnbind(player, binding, error);
            return new BlockLookup(true, null, null, error);
        }

        if (!loadBoundChunk(player, level, binding)) {
            Component error = Component.m_237110_("message.craftflow.binding.chunk_load_failed",
                    formatPos(binding.pos()));
            promptUnbind(player, binding, error);
            return new BlockLookup(true, null, null, error);
        }

        BlockState state = level.m_8055_(binding.pos());
        if (!binding.blockId().equals(ForgeRegistries.BLOCKS.getKey(state.m_60734_()))) {
            Component error = Component.m_237110_(
                    "message.craftflow.binding.block_changed", formatPos(binding.pos()));
            promptUnbind(player, binding, error);
            return new BlockLookup(true, null, null, error);
        }
        ACTIVE_BINDINGS.put(player.m_20148_(), binding);
        return new BlockLookup(true, level, binding.pos(), null);
    }

    /**
     * Keeps one lease per player. Moving to a different chunk or dimension releases the old ticket
     * first; the same chunk just adds the ticket again and extends the expiry.
     */
    private static boolean loadBoundChunk(ServerPlayer player, ServerLevel level, Binding binding) {
        ChunkPos chunk = new ChunkPos(binding.pos());
        UUID key = player.m_20148_();
        TicketLease current = ACTIVE_TICKETS.get(key);
        if (current != null && (!current.dimension().equals(binding.dimension())
                || !current.chunk().equals(chunk))
                && ACTIVE_TICKETS.remove(key, current)) {
            releaseLease(player.f_8924_, current);
        }
        // Keep the chunk loaded for this player and renew the lease.
        level.m_7726_().m_8387_(BOUND_MACHINE_TICKET, chunk, TICKET_RADIUS, key);
        ACTIVE_TICKETS.put(key, new TicketLease(binding.dimension(), chunk, key,
                player.f_8924_.m_129921_() + TICKET_LIFETIME_TICKS));
        try {
            // A non-null chunk from the m_6522_ call with the load flag set counts as loaded; an
            // exception drops the ticket and active binding through release.
            return level.m_6522_(chunk.f_45578_, chunk.f_45579_, ChunkStatus.f_62326_, true) != null;
        } catch (RuntimeException exception) {
            release(player);
            return false;
        }
    }

    /**
     * Public so callers can drop a player's active binding and chunk ticket once they are done
     * with the machine.
     */
    public static void release(ServerPlayer player) {
        ACTIVE_BINDINGS.remove(player.m_20148_());
        TicketLease lease = ACTIVE_TICKETS.remove(player.m_20148_());
        if (lease != null) {
            releaseLease(player.f_8924_, lease);
        }
    }

    /**
     * If the dimension is no longer available there is no level to remove the ticket from, and
     * nothing happens.
     */
    private static void releaseLease(MinecraftServer server, TicketLease lease) {
        ServerLevel ticketLevel = server.m_129880_(lease.dimension());
        if (ticketLevel != null) {
            ticketLevel.m_7726_().m_8438_(BOUND_MACHINE_TICKET, lease.chunk(), TICKET_RADIUS, lease.key());
        }
    }

    /**
     * Formats as "[x, y, z]", for example "[4, 64, -5]".
     */
    private static String formatPos(BlockPos pos) {
        return "[" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + "]";
    }

    /**
     * One stored binding; blockEntityClass is empty for plain blocks bound without a supported
     * entity.
     */
    public record Binding(ResourceKey<Level> dimension, BlockPos pos, ResourceLocation blockId,
            String blockEntityClass) {
        /**
         * Exact class-name match first, then loads the stored class by name and tests
         * assignability; any Throwable while loading, including a missing class, counts as no
         * match.
         */
        boolean matches(Class<? extends BlockEntity> type) {
            if (type.getName().equals(blockEntityClass)) {
                return true;
            }
            try {
                return type.isAssignableFrom(Class.forName(blockEntityClass));
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Identity for a binding is dimension plus position only, so rebinding a block whose id or
         * class changed replaces the old entry.
         */
        boolean samePosition(Binding other) {
            return other != null && dimension.equals(other.dimension) && pos.equals(other.pos);
        }
    }

    /**
     * applicable is false when the player has no binding of the requested kind; when true, exactly
     * one of value and error is set.
     */
    public record Lookup<T extends BlockEntity>(boolean applicable, @Nullable T value,
            @Nullable Component error) {
    }

    /**
     * Same meaning as Lookup, with the resolved level and position in place of an entity.
     */
    public record BlockLookup(boolean applicable, @Nullable ServerLevel level,
            @Nullable BlockPos pos, @Nullable Component error) {
    }

    /**
     * key is the player UUID used as the ticket key; expiresAtTick is an absolute server tick.
     */
    private record TicketLease(ResourceKey<Level> dimension, ChunkPos chunk, UUID key,
            int expiresAtTick) {
    }

    /**
     * Canonical target of a click; entity and block id can be null when nothing is found at the
     * position.
     */
    private record BindingTarget(BlockPos pos, @Nullable BlockEntity entity,
            @Nullable ResourceLocation blockId) {
    }
}
