// Stand-in for Minecraft's MinecraftServer: levels, players, commands, a task queue and the server tick.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<UUID, Integer> permissions = new HashMap<>();
    private final Consumer<Component> console;
    private int tickCount;

    /** console: where the server's own command output goes. */
    public MinecraftServer(Consumer<Component> console) {
        this.console = console;
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public Iterable<ServerLevel> m_129785_() {
        return new ArrayList<>(levels.values());
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands m_129892_() {
        return commands;
    }

    public CommandSourceStack m_129893_() {
        // The source sits at the origin here, whereas the game places the server's source at the
        // overworld spawn point.
        return new CommandSourceStack(console, Vec3.f_82478_, new Vec2(0, 0), m_129783_(), 4, "Server", null, this);
    }

    /** A player's operator level: 0 unless set. */
    public int getProfilePermissions(ServerPlayer player) {
        return permissions.getOrDefault(player.m_20148_(), 0);
    }

    public void setPermissionLevel(ServerPlayer player, int level) {
        permissions.put(player.m_20148_(), level);
    }

    /** Queues work for the server thread; it runs at the next tick. */
    public void execute(Runnable task) {
        // Always queued, even when called from server work, whereas the game runs a task at once
        // when already on the server thread.
        tasks.add(task);
    }

    /** One server tick: queued work, the tick events around every level's tick. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null;) {
            task.run();
        }
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : m_129785_()) {
            level.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
