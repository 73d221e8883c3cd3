// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection and permission level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    /** What this player was told (chat and action bar), in order. */
    public final List<Component> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    @Override
    public boolean m_20310_(int level) {
        return server.getProfilePermissions(this) >= level;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (!actionBar) {
            m_213846_(message);
            return;
        }
        // Every message is also kept in messages, a list the game's player does not have.
        messages.add(message);
        if (f_8906_ != null) {
            f_8906_.f_9742_.tellActionBar(message);
        }
    }

    public void m_213846_(Component message) {
        messages.add(message);
        if (f_8906_ != null) {
            f_8906_.f_9742_.tell(message);
        }
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this::m_213846_, m_20182_(), m_20155_(), m_284548_(),
                server.getProfilePermissions(this), getScoreboardName(), this, server);
    }
}
