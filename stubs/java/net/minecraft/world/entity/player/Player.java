// Stand-in for Minecraft's Player: a living entity whose ticks post Forge's PlayerTickEvent.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>("minecraft:player", (type, level) -> null, 0.6F, 1.8F);
    private final String name;

    public Player(Level level, String name) {
        super(TYPE, level);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    protected void die(net.minecraft.world.damagesource.DamageSource source) {
        // A dead player stays in the world until it respawns.
    }
}
