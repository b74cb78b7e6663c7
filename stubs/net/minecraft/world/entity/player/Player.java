// Stand-in for Minecraft's Player: inventory, menus, hands, food, chat messages (kept for the host to read).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected Inventory inventory = new Inventory(this);
    public InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    protected SimpleContainer enderChest = new SimpleContainer(27);
    protected FoodData foodData = new FoodData();
    protected Abilities abilities = new Abilities();
    protected GameProfile profile;
    protected List<Component> messages = new CopyOnWriteArrayList<>();
    private boolean shiftKeyDown;
    private int experienceLevel;

    protected Player(Level level, String name) {
        super(EntityType.f_20532_, level);
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.profile = new GameProfile(uuid, name);
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return inventory; }
    public SimpleContainer m_36327_() { return enderChest; }
    public FoodData m_36324_() { return foodData; }
    public Abilities m_150110_() { return abilities; }
    public GameProfile m_36316_() { return profile; }
    public boolean m_7500_() { return abilities.f_35937_; }
    public int hostExperienceLevel() { return experienceLevel; }
    /**
     * Tracks the level alone; Minecraft also clears progress and total points when the level would
     * drop below zero.
     */
    public void m_6756_(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }

    @Override public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : inventory.f_35976_.get(0);
    }
    @Override public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.f_35977_, stack);
        else inventory.f_35976_.set(0, stack);
    }

    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { shiftKeyDown = down; }

    /** Drops a stack at the player's feet as an item entity (which joins the level through its event). */
    @Nullable public ItemEntity m_36176_(ItemStack stack, boolean randomly) {
        if (stack.m_41619_()) return null;
        // The entity gets a copy and the given stack is then set to zero, whereas Minecraft's drop
        // passes the stack itself to the entity; no pickup delay or throw motion is set, and the
        // randomly flag is ignored.
        ItemEntity entity = new ItemEntity(level, m_20185_(), m_20186_() + 1.3, m_20189_(), stack.m_41777_());
        stack.m_41764_(0);
        return level.m_7967_(entity) ? entity : null;
    }

    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }
    public void m_213846_(Component message) { messages.add(message); }
    /** (host) every chat or action-bar message this player has been shown, oldest first. */
    public List<Component> hostMessages() { return messages; }
}
