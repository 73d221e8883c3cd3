// Stand-in for Minecraft's ClientLevel: the client's view of a server level, sharing its blocks and game time.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Level mirrored;

    public ClientLevel(Level mirrored) {
        super(true, mirrored.m_46472_(), mirrored.blocks());
        this.mirrored = mirrored;
    }

    // getGameTime: the server level's, as synced in singleplayer
    @Override
    public long m_46467_() {
        return mirrored.m_46467_();
    }
}
