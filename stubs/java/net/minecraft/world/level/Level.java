// Stand-in for Minecraft's Level: entities, blocks and game time in plain maps, answering box queries.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks;
    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final DamageSources damageSources = new DamageSources(registryAccess);
    protected long gameTime;
    /** Sounds played here, in order. */
    public final List<SoundEvent> playedSounds = new ArrayList<>();

    public Level(boolean clientSide, ResourceKey<Level> dimension) {
        this(clientSide, dimension, new HashMap<>());
    }

    /** A level that shares its block map with another (the client's copy of the server's blocks). */
    public Level(boolean clientSide, ResourceKey<Level> dimension, Map<BlockPos, BlockState> blocks) {
        this.clientSide = clientSide;
        this.dimension = dimension;
        this.blocks = blocks;
    }

    public Map<BlockPos, BlockState> blocks() {
        return blocks;
    }

    @Override
    public boolean m_5776_() {
        return clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    @Override
    public long m_46467_() {
        return gameTime;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos.m_7949_(), BlockState.AIR);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /**
     * Ignores the flags and always returns true; Minecraft's returns false for an unchanged state
     * or a position outside build height, and uses the flags for neighbour and client updates.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (state.m_60795_()) {
            blocks.remove(pos.m_7949_());
        } else {
            blocks.put(pos.m_7949_(), state);
        }
        return true;
    }

    /**
     * Only records the sound; Minecraft plays it at the position with the given volume and pitch.
     */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }

    /** Adds the entity, unless Forge's EntityJoinLevelEvent is cancelled. */
    public boolean m_7967_(Entity entity) {
        return addEntity(entity, false);
    }

    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        entity.setLevel(this);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, loadedFromDisk))) {
            return false;
        }
        // A UUID already present replaces the old entry; Minecraft refuses such an entity and
        // returns false.
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.m_20148_(), entity);
    }

    public Iterable<Entity> m_8583_() {
        return List.copyOf(entities.values());
    }

    public Entity m_8791_(UUID id) {
        return entities.get(id);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities.values())) {
            if (type.isInstance(entity) && !entity.m_213877_() && entity.m_20191_().m_82381_(box) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<? extends Player> m_6907_() {
        return m_6443_(Player.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7), player -> true);
    }
}
