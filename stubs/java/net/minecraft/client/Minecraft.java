// Stand-in for Minecraft's Minecraft: the client singleton (player, level, renderers, font, HUD, open screen, task queue).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

public class Minecraft implements Executor {
    private static Minecraft instance;

    // player
    public LocalPlayer f_91074_;
    // level
    public ClientLevel f_91073_;
    // levelRenderer
    public final LevelRenderer f_91060_ = new LevelRenderer();
    // font
    public final Font f_91062_ = new Font();
    // gameRenderer
    public final GameRenderer f_91063_ = new GameRenderer();
    // gui
    public final Gui f_91065_ = new Gui();
    // screen
    public Screen f_91080_;
    // 854x480 at GUI scale 2: 427x240 scaled
    private final Window window = new Window(854, 480);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() {
        window.m_85378_(2.0);
    }

    // getInstance
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    // getConnection: the player's connection, null without a player
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    // setScreen: the old screen is told it was removed, the new one is initialised at the scaled
    // window size; null closes the screen
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    // Queues the task for the client thread; runAllTasks runs it.
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // The host calls this on the client thread: runs every queued task, including those queued
    // while running.
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    // The host's client tick: runs the queued tasks, then ticks the open screen.
    public void tick() {
        runAllTasks();
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
    }

    // Renders the open screen (pointer off screen) and returns its text in draw order; empty when
    // no screen is open.
    public List<String> screenText() {
        if (f_91080_ == null) {
            return List.of();
        }
        GuiGraphics graphics = new GuiGraphics();
        f_91080_.m_88315_(graphics, -1, -1, 0.0F);
        return graphics.textLines();
    }
}
