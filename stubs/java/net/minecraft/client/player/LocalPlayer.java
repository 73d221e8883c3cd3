// Stand-in for Minecraft's LocalPlayer: the client's own player, its connection and permission level.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    // connection
    public final ClientPacketListener f_108617_;
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, String name, ClientPacketListener connection) {
        super(level, name);
        this.f_108617_ = connection;
    }

    // setPermissionLevel: the level the server sent
    public void m_108648_(int level) {
        permissionLevel = level;
    }

    // hasPermissions
    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    // displayClientMessage: to the action bar or the chat
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.m_91087_().f_91065_.m_93063_(message, false);
        } else {
            Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(message);
        }
    }
}
