// Stand-in for Minecraft's Entity: position, rotation, motion, persistent data, level, UUID, id, capabilities.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private final int id = nextId++;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    private final RandomSource random = RandomSource.m_216327_();
    private boolean removed;
    private boolean silent;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    public float f_19789_;
    public boolean f_19794_;
    public boolean f_19812_;
    public int f_19802_;
    public boolean f_19864_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** One game tick: moves by the motion, which then slows down. */
    public void m_8119_() {
        // Unlike Minecraft, motion here carries the entity straight through blocks, with no
        // gravity (noGravity is never read), and shrinks to 0.6 of itself on every axis each tick.
        if (deltaMovement.m_82556_() > 1.0E-7) {
            m_6034_(x + deltaMovement.f_82479_, y + deltaMovement.f_82480_, z + deltaMovement.f_82481_);
            deltaMovement = deltaMovement.m_82490_(0.6);
        }
        if (f_19802_ > 0) {
            f_19802_--;
        }
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public String m_20149_() {
        return uuid.toString();
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public int m_19879_() {
        return id;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public Vec2 m_20155_() {
        return new Vec2(xRot, yRot);
    }

    /** The unit vector the entity looks along, from its rotation in degrees. */
    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    /** Turns the entity so that it looks at the target from its eyes or feet. */
    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Neither angle is wrapped, unlike Minecraft's lookAt: yRot lies in (-270, 90], so a
        // target at dx -1 and dz just below 0 gives about -270 where Minecraft gives about 90.
        this.xRot = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
        this.yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }

    public float m_20206_() {
        return type.height();
    }

    public float m_20205_() {
        return type.width();
    }

    public float m_20192_() {
        // Always 0.85 of the height here, while Minecraft lets entity classes such as Player
        // override the standing eye height.
        return m_20206_() * 0.85F;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + m_20192_(), z);
    }

    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_5997_(double dx, double dy, double dz) {
        this.deltaMovement = deltaMovement.m_82520_(dx, dy, dz);
        this.f_19812_ = true;
    }

    public double m_20238_(Vec3 position) {
        return m_20182_().m_82557_(position);
    }

    public double m_20275_(double x, double y, double z) {
        return m_20182_().m_82531_(x, y, z);
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    public RandomSource m_217043_() {
        return random;
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    /** Removes the entity from its level. */
    public void m_146870_() {
        if (!removed) {
            removed = true;
            if (level != null) {
                level.removeEntity(this);
            }
        }
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /** In water: the block at the feet holds water. */
    public boolean m_20072_() {
        // Checks only the block at the feet, unlike Minecraft, which tracks fluid contact over the
        // whole bounding box during the tick.
        return level != null && level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_);
    }

    /** Under water: the block at the eyes holds water. */
    public boolean m_5842_() {
        // Ignores how high the water stands in that block, which Minecraft compares with the eye
        // height.
        return level != null && level.m_6425_(BlockPos.m_274446_(m_146892_())).m_205070_(FluidTags.f_13131_);
    }

    public boolean m_20310_(int level) {
        return false;
    }

    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
    }

    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        Object value = capabilities.get(capability);
        // The side argument is ignored here.
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> capability.cast(value));
    }

    /** Attaches a capability instance, as Forge's AttachCapabilitiesEvent does. */
    public <T> void attachCapability(Capability<T> capability, T instance) {
        capabilities.put(capability, instance);
    }
}
