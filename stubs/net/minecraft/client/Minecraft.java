// Stand-in for Minecraft's client: the player, level, open screen and a task queue run by the host.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public static final int WIDTH = 427, HEIGHT = 240;

    @Nullable public LocalPlayer f_91074_;
    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel f_91073_;
    @Nullable public Screen f_91080_;
    @Nullable public Screen screen;
    public final Font f_91062_ = new Font();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft m_91087_() { return INSTANCE; }
    public static Minecraft getInstance() { return INSTANCE; }

    public void m_91152_(@Nullable Screen next) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = next;
        screen = next;
        if (next != null) next.m_6575_(this, WIDTH, HEIGHT);
    }
    public void setScreen(@Nullable Screen next) { m_91152_(next); }

    /**
     * Always 0 here; the real client returns the partial tick of the current frame, or the frozen
     * one while paused.
     */
    public float m_91296_() { return 0.0F; }

    /** Runs the task on the client thread: queued until the host's next client tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** (host) the client joins as this server player. */
    public void hostConnect(ServerPlayer player) {
        f_91073_ = new ClientLevel(player.m_284548_());
        f_91074_ = new LocalPlayer(player, f_91073_);
        this.player = f_91074_;
    }

    /** (host) one client tick: take what the server sent, then run queued tasks. */
    public void hostTick() {
        if (f_91074_ != null) f_91074_.hostSync();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
