// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): the client: its screen, player, level and main-thread task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The GUI is 720x450 (a 1440x900 window at GUI scale 2). The thread that creates the client is the main thread. */
public class Minecraft implements Executor {
    private static final Logger LOGGER = LogManager.getLogger();
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public final Font font = new Font();

    private final User user;
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    /** Stand-in constructor (the game's takes its launch configuration, which holds the user). */
    public Minecraft(User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    /** Null with no level loaded shows the title screen, as the game does. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && screen != old) {
            old.removed();
        }
        if (screen == null && level == null) {
            screen = new TitleScreen();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, 720, 450);
        }
    }

    /** Runs at once on the main thread; from any other thread the task waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            pendingRunnables.add(task);
        }
    }

    /** Runs the queued tasks (the host does this every tick). */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("Error executing task on Client", t);
            }
        }
    }
}
