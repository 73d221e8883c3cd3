// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission, and where its output goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * An immutable command source whose with-methods copy every field but the one they change.
 */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permission;
    private final String name;
    private final Entity entity;
    private final MinecraftServer server;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, Vec2 rotation, ServerLevel level, int permission,
            String name, Entity entity, MinecraftServer server) {
        this.output = output;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permission = permission;
        this.name = name;
        this.entity = entity;
        this.server = server;
    }

    public boolean m_6761_(int level) {
        return permission >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void m_81352_(Component message) {
        // Minecraft sends a red-styled message only when the source accepts failures and is not
        // silent; this stub always sends it, flattened to plain text behind a red formatting code.
        output.accept(Component.m_237113_("\u00a7c" + message.getString()));
    }

    public CommandSourceStack m_81327_(ServerLevel level) {
        return new CommandSourceStack(output, position, rotation, level, permission, name, entity, server);
    }

    public CommandSourceStack m_81348_(Vec3 position) {
        return new CommandSourceStack(output, position, rotation, level, permission, name, entity, server);
    }

    public CommandSourceStack m_81346_(Vec2 rotation) {
        return new CommandSourceStack(output, position, rotation, level, permission, name, entity, server);
    }

    public CommandSourceStack m_81325_(int permission) {
        return new CommandSourceStack(output, position, rotation, level, permission, name, entity, server);
    }

    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(message -> {
        }, position, rotation, level, permission, name, entity, server);
    }
}
