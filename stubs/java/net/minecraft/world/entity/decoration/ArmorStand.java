// Stand-in for Minecraft's ArmorStand: marker and small flags (set through private setters).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;
    private boolean small;
    private boolean noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    private void setMarker(boolean marker) {
        this.marker = marker;
    }

    private void setSmall(boolean small) {
        this.small = small;
    }

    public boolean m_31677_() {
        return marker;
    }

    public boolean m_31666_() {
        return small;
    }

    public void m_31678_(boolean noBasePlate) {
        this.noBasePlate = noBasePlate;
    }
}
