package com.evtenor.chosoadditions.runtime;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.mixin.ArmorStandAccessor;
import com.evtenor.chosoadditions.network.BloodRainStateMessage;
import com.evtenor.chosoadditions.network.ChosoAdditionsNetwork;

import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModMobEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * All state lives in NBT on players and on visual entities, so this holder has only static members
 * and keeps no fields of its own.
 */
public final class BloodOrbManager {
    /**
     * Keys from here to ORB_EXPIRES are written into player persistent data; purgePlayerState and
     * hasPlayerState must name the same set of keys so that a purge makes hasPlayerState return
     * false.
     */
    private static final String ORB_COUNT = "ChosoBloodOrbs";
    private static final String SUPERNOVA_PRIMED = "ChosoSupernovaPrimed";
    private static final String RAIN_UNTIL = "ChosoBloodRainUntil";
    private static final String RAIN_START = "ChosoBloodRainStart";
    private static final String RAIN_FADE_UNTIL = "ChosoBloodRainFadeUntil";
    private static final String RAIN_SEED = "ChosoBloodRainSeed";
    private static final String RAIN_ORB_SOURCE = "ChosoBloodRainOrbSource";
    private static final String RAIN_X = "ChosoBloodRainX";
    private static final String RAIN_Y = "ChosoBloodRainY";
    private static final String RAIN_Z = "ChosoBloodRainZ";
    /**
     * Counts down once per tickVisuals call and sets the pace of orb particle pulses.
     */
    private static final String VISUAL_COOLDOWN = "ChosoOrbVisualCooldown";
    /**
     * The keys from here to ORB_VISUAL_INDEX are written onto visual entities, not players: a
     * visual flag, a flag for entities that explosions should skip, the owner UUID string, and the
     * slot on the orbit.
     */
    private static final String ORB_VISUAL = "ChosoBloodOrbVisual";
    private static final String TARGET_IGNORED_VISUAL = "ChosoTargetIgnoredVisual";
    private static final String ORB_OWNER = "ChosoBloodOrbOwner";
    private static final String ORB_VISUAL_INDEX = "ChosoBloodOrbVisualIndex";
    /**
     * Absolute game tick after which stored orbs lapse; refreshOrbExpiry sets it on each add.
     */
    private static final String ORB_EXPIRES = "ChosoBloodOrbExpires";
    /**
     * Tolerance for float comparisons: it keeps falloff from dividing by a near-zero radius, marks
     * near-zero offsets and push, and absorbs rounding in the damage-floor check.
     */
    private static final double EPSILON = 0.0001D;
    // Grounded rain residue keeps fading for this long after the sky rain has ended.
    private static final int RAIN_GROUND_FADE_TICKS = 40;
    /**
     * Fixed client rain-rendering parameters, copied into every rain state and defaults message
     * next to the values read from config.
     */
    private static final float RAIN_VISUAL_HEIGHT = 12.0F;
    private static final float RAIN_STREAK_WIDTH = 0.008F;
    private static final float RAIN_STREAK_LENGTH = 0.36F;
    private static final float RAIN_FALL_SPEED = 2.4F;
    private static final float RAIN_SPLASH_SIZE = 0.18F;
    private static final int RAIN_SPLASH_LIFETIME_TICKS = 8;
    private static final float RAIN_WINDUP_INITIAL_SCALE = 0.15F;
    private static final float RAIN_GROUND_FINAL_FADE_START = 0.9F;
    private static final float RAIN_GROUND_FINAL_FULL_AT = 0.95F;
    private static final int RAIN_GROUND_DELAY_TICKS = 20;
    /**
     * Each works out to a fixed tick count (280 and 380) that is passed to clients unchanged.
     */
    private static final int RAIN_GROUND_FADE_IN_TICKS = (7 * 20) + 140;
    private static final int RAIN_GROUND_SPREAD_TICKS = (9 * 20) + 200;
    /**
     * Upper bound on orbiting marker entities per player, however many orbs are stored.
     */
    private static final int ORB_VISUAL_MAX_ENTITIES = 20;
    private static final int ORB_VISUAL_INTERVAL_TICKS = 10;
    private static final double ORB_VISUAL_ORBIT_RADIUS = 1.35D;
    private static final double ORB_VISUAL_ORBIT_HEIGHT = 1.35D;
    private static final double ORB_VISUAL_ORBIT_SPEED = 0.12D;
    /**
     * Search ranges for owned slicing orbs: the wider one is used for counting and spending, the
     * narrower one when looking up a single orb.
     */
    private static final double SLICING_GROUND_SEARCH_RANGE = 40.0D;
    private static final double SLICING_CHANT_SEARCH_RANGE = 32.0D;
    /**
     * Seed value that marks a message built by rainDefaultsMessage and not from a player's rain
     * record.
     */
    private static final long SERVER_DEFAULTS_SEED = Long.MIN_VALUE;
    /**
     * Registry key for the damage type that every explosion uses unless a caller passes another
     * one.
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> CURSEDFATE_INNATE = net.minecraft.resources.ResourceKey.m_135785_(
            net.minecraft.core.registries.Registries.f_268580_,
            new net.minecraft.resources.ResourceLocation("cursedfate", "innate"));
    /**
     * Entity-type tag; entities of these types are never hit by orb explosions and are reported by
     * isAbilityMob.
     */
    private static final net.minecraft.tags.TagKey<EntityType<?>> ABILITY_MOB = net.minecraft.tags.TagKey.m_203882_(
            net.minecraft.core.registries.Registries.f_256939_,
            new net.minecraft.resources.ResourceLocation("cursedfate", "abilitymob"));

    private BloodOrbManager() {
    }

    /**
     * The master orb switch must be on, the entity must be a server player with blood
     * manipulation, and the death-painting check applies only when the config requires it.
     */
    public static boolean isEligible(Entity entity) {
        if (!ChosoAdditionsBalance.getBoolean("orbs.enabled") || !(entity instanceof ServerPlayer)) {
            return false;
        }
        if (!CursedFateBridge.hasBloodManipulation(entity)) {
            return false;
        }
        return !ChosoAdditionsBalance.getBoolean("orbs.require_death_painting") || CursedFateBridge.hasDeathPainting(entity);
    }

    /**
     * A missing tag reads as zero and a negative stored value is clamped to zero, so callers
     * always get a count of zero or more.
     */
    public static int storedOrbs(Entity entity) {
        return entity == null ? 0 : Math.max(0, entity.getPersistentData().m_128451_(ORB_COUNT));
    }

    /**
     * Expiry runs first so a lapsed stack is not counted. The rain value is added only while the
     * player is inside their own orb-granting rain, and slicing orbs come on top; for example, 2
     * stored, a rain value of 3 and 1 slicing orb give 6.
     */
    public static int effectiveOrbs(ServerPlayer player) {
        expireStoredOrbs(player);
        int amount = storedOrbs(player);
        if (isNearActiveRain(player)) {
            amount += Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_value"));
        }
        amount += activeSlicingOrbValue(player);
        return amount;
    }

    /**
     * Same total as effectiveOrbs without the slicing orbs; it goes with consumeStoredAndRainOrbs.
     */
    public static int storedAndRainOrbs(ServerPlayer player) {
        expireStoredOrbs(player);
        int amount = storedOrbs(player);
        if (isNearActiveRain(player)) {
            amount += Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_value"));
        }
        return amount;
    }

    /**
     * A null player or non-positive amount changes nothing and only reports the current count.
     */
    public static int addOrbs(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return storedOrbs(player);
        }
        CompoundTag data = player.getPersistentData();
        // The stored count is capped at orbs.max_count; with a cap of 10, 8 stored and 5 added,
        // the result is 10 and only 2 new visuals are requested.
        int maxOrbs = Math.max(0, ChosoAdditionsBalance.getInt("orbs.max_count"));
        int before = storedOrbs(player);
        int newValue = Math.max(0, Math.min(maxOrbs, before + amount));
        data.m_128405_(ORB_COUNT, newValue);
        // The count can only end up at zero here when the configured cap is zero; in that case the
        // primed flag, expiry and visuals are cleared.
        if (newValue <= 0) {
            data.m_128379_(SUPERNOVA_PRIMED, false);
            data.m_128473_(ORB_EXPIRES);
            clearVisuals(player);
        } else {
            // Each successful add restarts the lifetime of the whole stack, not only of the new
            // orbs.
            refreshOrbExpiry(player);
        }
        // Only the real increase gets visuals, so adding at the cap spawns none.
        spawnVisuals(player, Math.max(0, newValue - before));
        return newValue;
    }

    /**
     * Unlike consumeOrbs, this also ends the player's rain and removes owned visuals and slicing
     * entities in every loaded level, not only those close by.
     */
    public static void clearOrbs(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128405_(ORB_COUNT, 0);
        data.m_128379_(SUPERNOVA_PRIMED, false);
        data.m_128473_(ORB_EXPIRES);
        // Rain is not deleted at once: it is cut short and then fades out.
        clearRainSource(player);
        clearOwnedEntitiesEverywhere(player);
    }

    /**
     * clearOrbs runs first, while the rain tags still exist, so that clearing the rain source and
     * removeRainFieldImmediately can still see the field and tell clients to stop drawing it
     * before the keys are removed.
     */
    public static void purgePlayerState(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearOrbs(player);
        removeRainFieldImmediately(player);
        CompoundTag data = player.getPersistentData();
        // clearOrbs leaves ORB_COUNT at zero, so the keys are removed outright to leave no trace
        // that hasPlayerState could find.
        data.m_128473_(ORB_COUNT);
        data.m_128473_(SUPERNOVA_PRIMED);
        data.m_128473_(RAIN_UNTIL);
        data.m_128473_(RAIN_START);
        data.m_128473_(RAIN_FADE_UNTIL);
        data.m_128473_(RAIN_SEED);
        data.m_128473_(RAIN_ORB_SOURCE);
        data.m_128473_(RAIN_X);
        data.m_128473_(RAIN_Y);
        data.m_128473_(RAIN_Z);
        data.m_128473_(VISUAL_COOLDOWN);
        data.m_128473_(ORB_EXPIRES);
    }

    /**
     * True if any key that purgePlayerState removes is still present, even when its value is zero
     * or false.
     */
    public static boolean hasPlayerState(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        return data.m_128441_(ORB_COUNT)
                || data.m_128441_(SUPERNOVA_PRIMED)
                || data.m_128441_(RAIN_UNTIL)
                || data.m_128441_(RAIN_START)
                || data.m_128441_(RAIN_FADE_UNTIL)
                || data.m_128441_(RAIN_SEED)
                || data.m_128441_(RAIN_ORB_SOURCE)
                || data.m_128441_(RAIN_X)
                || data.m_128441_(RAIN_Y)
                || data.m_128441_(RAIN_Z)
                || data.m_128441_(VISUAL_COOLDOWN)
                || data.m_128441_(ORB_EXPIRES);
    }

    /**
     * Spends stored orbs only, all or nothing; a null player or non-positive amount counts as
     * success and changes nothing.
     */
    public static boolean consumeOrbs(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return true;
        }
        int before = storedOrbs(player);
        if (before < amount) {
            return false;
        }
        player.getPersistentData().m_128405_(ORB_COUNT, before - amount);
        // Once the stack is empty, the primed flag, expiry and orbiting visuals go with it.
        if (before - amount <= 0) {
            player.getPersistentData().m_128379_(SUPERNOVA_PRIMED, false);
            player.getPersistentData().m_128473_(ORB_EXPIRES);
            clearVisuals(player);
        }
        return true;
    }

    /**
     * Draws from stored orbs first, then the whole rain value, then single slicing orbs. For 2
     * stored, rain worth 3, 2 slicing orbs and a cost of 6, stored is zeroed (4 left), the rain is
     * ended (1 left), and one slicing orb is removed.
     */
    public static boolean consumeEffectiveOrbs(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return true;
        }
        int stored = storedOrbs(player);
        // When stored orbs cover the cost, rain and slicing orbs are not touched.
        if (stored >= amount) {
            return consumeOrbs(player, amount);
        }

        // These amounts must match what effectiveOrbs counted, or the availability check could
        // disagree with what the player was shown.
        int rain = isNearActiveRain(player) ? Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_value")) : 0;
        int slicing = activeSlicingOrbValue(player);
        int available = stored + rain + slicing;
        if (available < amount) {
            return false;
        }

        int remaining = amount;
        // Every stored orb is spent here even when rain alone would have covered the rest.
        if (stored > 0) {
            player.getPersistentData().m_128405_(ORB_COUNT, 0);
            player.getPersistentData().m_128379_(SUPERNOVA_PRIMED, false);
            player.getPersistentData().m_128473_(ORB_EXPIRES);
            clearVisuals(player);
            remaining -= stored;
        }

        // Rain cannot be spent in part: any remainder ends the whole field, so a cost of 3 with 2
        // stored still uses up a rain worth 3.
        if (remaining > 0 && rain > 0) {
            clearRainSource(player);
            remaining -= rain;
        }

        // Whatever remains after stored orbs and rain is taken as one slicing orb per point.
        if (remaining > 0) {
            clearOwnedSlicingOrbVisuals(player, remaining);
        }
        return true;
    }

    /**
     * Same order as consumeEffectiveOrbs without slicing orbs; stored orbs are spent through
     * consumeOrbs, so emptying the stack also clears its visuals.
     */
    public static boolean consumeStoredAndRainOrbs(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return true;
        }
        int stored = storedOrbs(player);
        if (stored >= amount) {
            return consumeOrbs(player, amount);
        }

        int rain = isNearActiveRain(player) ? Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_value")) : 0;
        // Nothing is spent unless stored orbs plus rain cover the full cost.
        if (stored + rain < amount) {
            return false;
        }

        int remaining = amount;
        if (stored > 0) {
            consumeOrbs(player, stored);
            remaining -= stored;
        }
        // Any remainder ends the rain field as a whole, however small the remainder is.
        if (remaining > 0) {
            clearRainSource(player);
        }
        return true;
    }

    /**
     * Ends a rain field early. The sky rain ends now, the ground residue fades for
     * RAIN_GROUND_FADE_TICKS, the orb value is switched off at once, and clients get the new end
     * ticks.
     */
    private static void clearRainSource(ServerPlayer player) {
        normalizeRainTags(player);
        CompoundTag data = player.getPersistentData();
        ChosoBloodManipulationController.clearBloodRainVisualsEverywhere(player);
        // Without a rain record, or outside a server level, the leftover tags are simply removed.
        if (!data.m_128441_(RAIN_UNTIL) || !(player.m_9236_() instanceof ServerLevel level)) {
            removeRainTags(data);
            return;
        }

        long currentTick = level.m_46467_();
        // A non-positive delay would skip the fade and remove the field with a stop message.
        int fadeDelayTicks = RAIN_GROUND_FADE_TICKS;
        if (fadeDelayTicks <= 0) {
            removeRainFieldImmediately(player);
            return;
        }
        // Setting the end to the current tick makes the active-rain checks fail from the next tick
        // on, because they accept the end tick itself; for example, at tick 1000 the end becomes
        // 1000 and the fade end 1040.
        data.m_128356_(RAIN_UNTIL, currentTick);
        data.m_128356_(RAIN_FADE_UNTIL, currentTick + fadeDelayTicks);
        data.m_128379_(RAIN_ORB_SOURCE, false);
        sendRainState(player);
    }

    /**
     * Uses the configured duration, at least one tick, and marks the rain as worth orbs.
     */
    public static void addRainSource(ServerPlayer player, double x, double y, double z) {
        addRainSource(player, x, y, z, Math.max(1, ChosoAdditionsBalance.getInt("orbs.rain_duration_ticks")), true);
    }

    /**
     * Replaces any earlier rain record of this player: a player owns at most one field at a time.
     */
    public static void addRainSource(ServerPlayer player, double x, double y, double z, int durationTicks, boolean grantsOrbValue) {
        if (player == null) {
            return;
        }
        long currentTick = player.m_9236_().m_46467_();
        // The duration is clamped to at least one tick; at tick 500 with 200 ticks, rain falls
        // until 700 and the ground fades until 740.
        long until = currentTick + Math.max(1, durationTicks);
        CompoundTag data = player.getPersistentData();
        data.m_128356_(RAIN_START, currentTick);
        data.m_128356_(RAIN_UNTIL, until);
        // The fade end always lies RAIN_GROUND_FADE_TICKS past the rain end, the same offset that
        // normalizeRainTags and clearRainSource use.
        data.m_128356_(RAIN_FADE_UNTIL, until + RAIN_GROUND_FADE_TICKS);
        // A fresh random seed per field is passed to clients with the rain state.
        data.m_128356_(RAIN_SEED, player.m_217043_().m_188505_());
        data.m_128379_(RAIN_ORB_SOURCE, grantsOrbValue);
        data.m_128347_(RAIN_X, x);
        data.m_128347_(RAIN_Y, y);
        data.m_128347_(RAIN_Z, z);
        sendRainState(player);
    }

    /**
     * Requires an orb-granting field, a current tick no later than the rain end, and a player
     * within the wind-up scaled radius of the rain centre.
     */
    public static boolean isNearActiveRain(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Normalizing first means a record without RAIN_ORB_SOURCE counts as granting orbs.
        normalizeRainTags(player);
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(RAIN_ORB_SOURCE) || !data.m_128441_(RAIN_UNTIL) || player.m_9236_().m_46467_() > data.m_128454_(RAIN_UNTIL)) {
            return false;
        }
        // The radius grows during the wind-up, so a player near the edge only counts once the
        // field has spread out to them.
        double radius = activeRainRadius(data, player.m_9236_().m_46467_());
        return player.m_20275_(data.m_128459_(RAIN_X), data.m_128459_(RAIN_Y), data.m_128459_(RAIN_Z)) <= radius * radius;
    }

    /**
     * Like isNearActiveRain, but tests a given position against the rain centre with the caller's
     * radius and no wind-up scaling.
     */
    public static boolean isRainSourceNear(ServerPlayer player, Vec3 position, double radius) {
        if (player == null || position == null) {
            return false;
        }
        normalizeRainTags(player);
        CompoundTag data = player.getPersistentData();
        if (!data.m_128471_(RAIN_ORB_SOURCE) || !data.m_128441_(RAIN_UNTIL) || player.m_9236_().m_46467_() > data.m_128454_(RAIN_UNTIL)) {
            return false;
        }
        // A negative radius is treated as zero, so only the exact centre matches.
        double clampedRadius = Math.max(0.0D, radius);
        return position.m_82531_(data.m_128459_(RAIN_X), data.m_128459_(RAIN_Y), data.m_128459_(RAIN_Z)) <= clampedRadius * clampedRadius;
    }

    /**
     * Returns true only while this player's rain field centred at the given position is still falling.
     */
    public static boolean isRainActiveAt(ServerPlayer player, Vec3 position) {
        if (player == null || position == null) {
            return false;
        }
        normalizeRainTags(player);
        CompoundTag data = player.getPersistentData();
        // Here the rain must end strictly after the current tick, the orb-source flag is not
        // required, and the position must lie within 0.1 blocks of the stored centre (0.01 is the
        // squared distance).
        return data.m_128441_(RAIN_UNTIL)
                && player.m_9236_().m_46467_() < data.m_128454_(RAIN_UNTIL)
                && position.m_82531_(data.m_128459_(RAIN_X), data.m_128459_(RAIN_Y), data.m_128459_(RAIN_Z)) <= 0.01D;
    }

    /**
     * Collects the rain fields of players in this level that are still falling or fading, and
     * deletes the records of those past their fade end.
     */
    public static List<RainField> activeRainFields(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        List<RainField> fields = new ArrayList<>();
        long currentTick = level.m_46467_();
        for (ServerPlayer owner : level.m_6907_()) {
            normalizeRainTags(owner);
            CompoundTag data = owner.getPersistentData();
            // Players without a rain record are skipped; normalization has already filled in the
            // fade end for any record that has an end tick.
            if (!data.m_128441_(RAIN_FADE_UNTIL)) {
                continue;
            }
            // Expired records are removed while the list is built, so callers of this method also
            // do the cleanup.
            if (currentTick > data.m_128454_(RAIN_FADE_UNTIL)) {
                removeRainTags(data);
                continue;
            }
            // Fields carry the full configured radius; callers apply the wind-up themselves
            // through activeRainRadius.
            fields.add(new RainField(
                    new Vec3(data.m_128459_(RAIN_X), data.m_128459_(RAIN_Y), data.m_128459_(RAIN_Z)),
                    Math.max(0.0D, ChosoAdditionsBalance.get("orbs.rain_radius")),
                    data.m_128454_(RAIN_START),
                    data.m_128454_(RAIN_UNTIL),
                    data.m_128454_(RAIN_FADE_UNTIL)));
        }
        return fields;
    }

    /**
     * Tests the entity's own position against every falling field in its level, whoever owns the
     * field.
     */
    public static boolean isInsideActiveRain(Entity entity) {
        return entity != null
                && entity.m_9236_() instanceof ServerLevel level
                && isInsideActiveRain(level, entity.m_20182_());
    }

    /**
     * Fields that are only fading after their rain end do not count. The radius is scaled by the
     * wind-up from each field's start tick.
     */
    public static boolean isInsideActiveRain(ServerLevel level, Vec3 position) {
        if (level == null || position == null) {
            return false;
        }
        long currentTick = level.m_46467_();
        for (RainField field : activeRainFields(level)) {
            double radius = activeRainRadius(field.radius(), field.startTick(), currentTick);
            // The rain end tick counts as still raining, the same as in isNearActiveRain.
            if (currentTick <= field.rainEndTick() && position.m_82557_(field.center()) <= radius * radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the owner's current field to every player in the owner's level, and only while client
     * rain visuals are enabled in config.
     */
    private static void sendRainState(ServerPlayer owner) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!ChosoAdditionsBalance.getBoolean("orbs.rain_clientside_vfx_enabled")) {
            return;
        }
        BloodRainStateMessage message = rainStateMessage(owner);
        // Only viewers in the same level are reached; sendRainVisualStop, by contrast, sends to
        // the whole server.
        for (ServerPlayer viewer : level.m_6907_()) {
            ChosoAdditionsNetwork.sendToPlayer(viewer, message);
        }
    }

    /**
     * Brings a single viewer up to date, for example one that has just joined or changed level.
     */
    public static void syncRainFieldsTo(ServerPlayer viewer) {
        if (!(viewer.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long currentTick = level.m_46467_();
        // The defaults message is sent even when rain visuals are disabled, so the client still
        // gets the current config values.
        ChosoAdditionsNetwork.sendToPlayer(viewer, rainDefaultsMessage(new UUID(0L, 0L), currentTick));
        if (!ChosoAdditionsBalance.getBoolean("orbs.rain_clientside_vfx_enabled")) {
            return;
        }
        // Only fields in the viewer's own level that have not yet passed their fade end are sent.
        for (ServerPlayer owner : level.m_6907_()) {
            normalizeRainTags(owner);
            CompoundTag data = owner.getPersistentData();
            if (data.m_128441_(RAIN_FADE_UNTIL) && currentTick <= data.m_128454_(RAIN_FADE_UNTIL)) {
                ChosoAdditionsNetwork.sendToPlayer(viewer, rainStateMessage(owner));
            }
        }
    }

    /**
     * Resends the rain defaults to every player, then the state of every active rain field,
     * or a stop message for it when client-side rain visuals are disabled.
     */
    public static void resyncAllRainFields(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Every viewer gets the same defaults tick, taken from the overworld's game time.
        long defaultsTick = server.m_129783_().m_46467_();
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            ChosoAdditionsNetwork.sendToPlayer(viewer, rainDefaultsMessage(new UUID(0L, 0L), defaultsTick));
        }
        // With visuals disabled, live fields get a stop message, so clients remove fields they are
        // already drawing.
        boolean visualsEnabled = ChosoAdditionsBalance.getBoolean("orbs.rain_clientside_vfx_enabled");
        for (ServerLevel level : server.m_129785_()) {
            long currentTick = level.m_46467_();
            for (ServerPlayer owner : level.m_6907_()) {
                normalizeRainTags(owner);
                CompoundTag data = owner.getPersistentData();
                if (data.m_128441_(RAIN_FADE_UNTIL) && currentTick <= data.m_128454_(RAIN_FADE_UNTIL)) {
                    if (visualsEnabled) {
                        sendRainState(owner);
                    } else {
                        sendRainVisualStop(owner);
                    }
                }
            }
        }
    }

    /**
     * Packs the owner's rain record with the current config into one message. Counts are clamped
     * to zero or more and opacities to 0–1, and the arguments must stay in the order the
     * BloodRainStateMessage constructor expects.
     */
    private static BloodRainStateMessage rainStateMessage(ServerPlayer owner) {
        CompoundTag data = owner.getPersistentData();
        return new BloodRainStateMessage(
                owner.m_20148_(),
                data.m_128459_(RAIN_X),
                data.m_128459_(RAIN_Y),
                data.m_128459_(RAIN_Z),
                Math.max(0.0D, ChosoAdditionsBalance.get("orbs.rain_radius")),
                data.m_128454_(RAIN_START),
                data.m_128454_(RAIN_UNTIL),
                data.m_128454_(RAIN_FADE_UNTIL),
                data.m_128454_(RAIN_SEED),
                Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_visual_streaks")),
                RAIN_VISUAL_HEIGHT,
                RAIN_STREAK_WIDTH,
                RAIN_STREAK_LENGTH,
                RAIN_FALL_SPEED,
                Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_visual_splashes")),
                RAIN_SPLASH_SIZE,
                RAIN_SPLASH_LIFETIME_TICKS,
                Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_windup_ticks")),
                RAIN_WINDUP_INITIAL_SCALE,
                ChosoAdditionsBalance.getBoolean("orbs.rain_ground_tint_enabled"),
                (float) Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("orbs.rain_ground_alpha"))),
                (float) Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("orbs.rain_ground_final_alpha"))),
                RAIN_GROUND_FINAL_FADE_START,
                RAIN_GROUND_FINAL_FULL_AT,
                RAIN_GROUND_DELAY_TICKS,
                RAIN_GROUND_FADE_IN_TICKS,
                (float) Math.max(0.0D, ChosoAdditionsBalance.get("orbs.rain_ground_spread_blocks")),
                RAIN_GROUND_SPREAD_TICKS,
                ChosoAdditionsBalance.getBoolean("orbs.rain_water_tint_enabled"),
                (float) Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("orbs.rain_water_tint_opacity"))));
    }

    /**
     * Has the same layout as rainStateMessage, but with a zero centre and radius and start, end
     * and fade end all set to the current tick, so it describes a field that has already ended
     * while carrying the current config values; given an owner's UUID it serves as that owner's
     * stop message.
     */
    private static BloodRainStateMessage rainDefaultsMessage(UUID owner, long currentTick) {
        return new BloodRainStateMessage(
                owner,
                0.0D,
                0.0D,
                0.0D,
                0.0D,
                currentTick,
                currentTick,
                currentTick,
                SERVER_DEFAULTS_SEED,
                Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_visual_streaks")),
                RAIN_VISUAL_HEIGHT,
                RAIN_STREAK_WIDTH,
                RAIN_STREAK_LENGTH,
                RAIN_FALL_SPEED,
                Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_visual_splashes")),
                RAIN_SPLASH_SIZE,
                RAIN_SPLASH_LIFETIME_TICKS,
                Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_windup_ticks")),
                RAIN_WINDUP_INITIAL_SCALE,
                ChosoAdditionsBalance.getBoolean("orbs.rain_ground_tint_enabled"),
                (float) Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("orbs.rain_ground_alpha"))),
                (float) Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("orbs.rain_ground_final_alpha"))),
                RAIN_GROUND_FINAL_FADE_START,
                RAIN_GROUND_FINAL_FULL_AT,
                RAIN_GROUND_DELAY_TICKS,
                RAIN_GROUND_FADE_IN_TICKS,
                (float) Math.max(0.0D, ChosoAdditionsBalance.get("orbs.rain_ground_spread_blocks")),
                RAIN_GROUND_SPREAD_TICKS,
                ChosoAdditionsBalance.getBoolean("orbs.rain_water_tint_enabled"),
                (float) Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("orbs.rain_water_tint_opacity"))));
    }

    /**
     * Deletes the rain record at once with no ground fade, sending the stop message only if a
     * record existed.
     */
    public static void removeRainFieldImmediately(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(RAIN_UNTIL)) {
            sendRainVisualStop(player);
        }
        removeRainTags(data);
    }

    /**
     * Goes to every player on the server, not only those in the owner's level.
     */
    private static void sendRainVisualStop(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long currentTick = level.m_46467_();
        BloodRainStateMessage stop = rainDefaultsMessage(player.m_20148_(), currentTick);
        for (ServerPlayer viewer : level.m_7654_().m_6846_().m_11314_()) {
            ChosoAdditionsNetwork.sendToPlayer(viewer, stop);
        }
    }

    /**
     * Removes every rain key; the orb count and visual keys are not touched.
     */
    private static void removeRainTags(CompoundTag data) {
        data.m_128473_(RAIN_UNTIL);
        data.m_128473_(RAIN_START);
        data.m_128473_(RAIN_FADE_UNTIL);
        data.m_128473_(RAIN_SEED);
        data.m_128473_(RAIN_ORB_SOURCE);
        data.m_128473_(RAIN_X);
        data.m_128473_(RAIN_Y);
        data.m_128473_(RAIN_Z);
    }

    /**
     * Fills in any missing start, fade end, seed or orb-source tag of an existing rain record, so
     * the code that reads it always sees a complete record.
     */
    private static void normalizeRainTags(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(RAIN_UNTIL)) {
            return;
        }
        long currentTick = player.m_9236_().m_46467_();
        long rainEndTick = data.m_128454_(RAIN_UNTIL);
        // A missing start is set to the current tick or the rain end, whichever is earlier, so the
        // start never lies after the end.
        if (!data.m_128441_(RAIN_START)) {
            data.m_128356_(RAIN_START, Math.min(currentTick, rainEndTick));
        }
        // A missing fade end is placed at the usual fade offset past the rain end.
        if (!data.m_128441_(RAIN_FADE_UNTIL)) {
            data.m_128356_(RAIN_FADE_UNTIL, rainEndTick + RAIN_GROUND_FADE_TICKS);
        }
        if (!data.m_128441_(RAIN_SEED)) {
            data.m_128356_(RAIN_SEED, player.m_217043_().m_188505_());
        }
        if (!data.m_128441_(RAIN_ORB_SOURCE)) {
            data.m_128379_(RAIN_ORB_SOURCE, true);
        }
    }

    /**
     * Deletes the rain record only once the current tick is strictly past the fade end.
     */
    private static void cleanupExpiredRainField(ServerPlayer player) {
        normalizeRainTags(player);
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_(RAIN_FADE_UNTIL) && player.m_9236_().m_46467_() > data.m_128454_(RAIN_FADE_UNTIL)) {
            removeRainTags(data);
        }
    }

    /**
     * Reads the field's start tick from the player's data and the full radius from config.
     */
    private static double activeRainRadius(CompoundTag data, long currentTick) {
        return activeRainRadius(
                Math.max(0.0D, ChosoAdditionsBalance.get("orbs.rain_radius")),
                data.m_128454_(RAIN_START),
                currentTick);
    }

    /**
     * Grows the radius from RAIN_WINDUP_INITIAL_SCALE of full to full size over the wind-up ticks;
     * with no wind-up it returns the full radius.
     */
    private static double activeRainRadius(double fullRadius, long rainStart, long currentTick) {
        int rampTicks = Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_windup_ticks"));
        if (rampTicks <= 0) {
            return fullRadius;
        }
        double initialScale = RAIN_WINDUP_INITIAL_SCALE;
        // Progress is clamped to 0–1, so before the start the radius is the initial scale and
        // after the wind-up it stays at full.
        double progress = Math.max(0.0D, Math.min(1.0D, (currentTick - rainStart) / (double) rampTicks));
        // A smoothstep curve: with 20 wind-up ticks and 10 elapsed, progress 0.5 eases to 0.5, the
        // scale is 0.15 + 0.85 × 0.5 = 0.575, and an 8-block radius gives 4.6.
        double eased = progress * progress * (3.0D - (2.0D * progress));
        return fullRadius * (initialScale + ((1.0D - initialScale) * eased));
    }

    /**
     * Snapshot of one field as activeRainFields builds it: its centre, the full radius before
     * wind-up scaling, and the start, rain-end and fade-end ticks.
     */
    public record RainField(Vec3 center, double radius, long startTick, long rainEndTick, long fadeEndTick) {
    }

    /**
     * Either flag is enough, so target-ignored entities are skipped by explosions and removed by
     * hideVisualsNear just like orb markers.
     */
    public static boolean isOrbVisual(Entity entity) {
        return entity != null && (entity.getPersistentData().m_128471_(ORB_VISUAL)
                || entity.getPersistentData().m_128471_(TARGET_IGNORED_VISUAL));
    }

    /**
     * Marks an entity so it is treated as an orb visual, e.g. skipped by blood-orb explosions.
     */
    public static void markTargetIgnoredVisual(Entity entity) {
        if (entity != null) {
            entity.getPersistentData().m_128379_(TARGET_IGNORED_VISUAL, true);
        }
    }

    /**
     * True when the entity's type carries the ability-mob tag, the same tag that makes explosions
     * skip an entity.
     */
    public static boolean isAbilityMob(Entity entity) {
        return entity != null && entity.m_6095_().m_204039_(ABILITY_MOB);
    }

    /**
     * For a visual, returns the stored owner UUID string as written by spawnVisuals.
     */
    public static String orbVisualOwnerId(Entity entity) {
        if (!isOrbVisual(entity)) {
            return "";
        }
        return entity.getPersistentData().m_128461_(ORB_OWNER);
    }

    /**
     * Detonates everything the player holds: stored orbs at the player, the rain field at its
     * centre while the player stands in it, and each owned slicing orb where it is. After that,
     * all orbs and owned entities are cleared.
     */
    public static void explodeAll(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // All stored orbs go into one explosion, so damage and push grow with the count.
        int totalOrbs = storedOrbs(player);
        if (totalOrbs > 0) {
            explodeAt(level, player, player.m_20182_(), totalOrbs);
        }
        CompoundTag data = player.getPersistentData();
        // Rain detonates at its own centre with at least one orb's worth, even if the rain value
        // is set to zero.
        if (isNearActiveRain(player)) {
            explodeAt(level, player, new Vec3(data.m_128459_(RAIN_X), data.m_128459_(RAIN_Y), data.m_128459_(RAIN_Z)), Math.max(1, ChosoAdditionsBalance.getInt("orbs.rain_value")));
        }

        // Each slicing orb's centre is its position raised by half its height, taken before any
        // explosion runs.
        List<Vec3> slicingDetonations = findOwnedSlicingOrbVisuals(player).stream()
                .map(slicingOrb -> slicingOrb.m_20182_().m_82520_(0.0D, slicingOrb.m_20206_() * 0.5D, 0.0D))
                .toList();
        // Each slicing orb explodes as one orb with the slicing damage multiplier, default radius
        // and push, and no extra stun.
        for (Vec3 slicingCenter : slicingDetonations) {
            explodeAt(level, player, slicingCenter, 1, ChosoAdditionsBalance.get("slicing.ground_explosion_damage_multiplier"), 1.0D, 1.0D, 0);
        }
        // Clearing last removes the detonated slicing orbs and visuals and puts the rain into its
        // fade.
        clearOrbs(player);
    }

    /** Counts only ground orbs owned by this player and still present. */
    public static int activeSlicingOrbValue(ServerPlayer player) {
        // Returns zero when slicing orb value is disabled in config.
        if (!ChosoAdditionsBalance.getBoolean("slicing.ground_orb_value_enabled")) {
            return 0;
        }
        // The search is already limited to the cap, so a cap of zero gives no slicing value.
        int max = Math.max(0, ChosoAdditionsBalance.getInt("slicing.ground_orb_max_value"));
        return Math.min(max, findOwnedSlicingOrbVisuals(player).size());
    }

    /**
     * Returns the nearest owned slicing orb within the narrower range, or null if none; the cap is
     * raised to at least one, so a single lookup works even when the value cap is zero.
     */
    public static Entity findOwnedSlicingOrb(ServerPlayer player) {
        return findOwnedSlicingOrbVisuals(player, SLICING_CHANT_SEARCH_RANGE, Math.max(1, ChosoAdditionsBalance.getInt("slicing.ground_orb_max_value"))).stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Removes the player's slicing orbs and slicing projectiles inside a box around the centre.
     * Only orb-type entities count against maxOrbs; a negative maxOrbs means no limit.
     */
    public static void clearOwnedSlicingEntities(ServerPlayer player, Vec3 center, double radius, int maxOrbs) {
        if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int orbsRemoved = 0;
        // The inflated box is a cube, so entities in its corners lie beyond the radius yet are
        // still removed.
        AABB box = new AABB(center, center).m_82400_(Math.max(0.0D, radius));
        List<Entity> candidates = level.m_6443_(Entity.class, box, entity -> isOwnedSlicingEntity(entity, player));
        for (Entity candidate : candidates) {
            if (candidate.m_6095_() == CursedfateModEntities.VFX_SLICING_EXPORSISM.get()) {
                // Orbs past the limit are left alone, while projectiles found in the same query
                // are still removed.
                if (maxOrbs >= 0 && orbsRemoved >= maxOrbs) {
                    continue;
                }
                orbsRemoved++;
            }
            removeSlicingPhoton(candidate);
            candidate.m_146870_();
        }
    }

    /**
     * Public entry that applies the default damage type, the base stun, the player as damage
     * source and the player's chant damage boost.
     */
    public static void explodeAt(ServerPlayer player, Vec3 center, int orbs, double damageMultiplier, double radiusMultiplier, double pushMultiplier, int stunTicks) {
        if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        explodeAt(level, player, center, orbs, damageMultiplier, radiusMultiplier, pushMultiplier, stunTicks);
    }

    /**
     * Variant without the base stun (only stunTicks apply), with a damage source that carries no
     * causing entity, and with the player's chant damage boost held at 1 while damage is dealt.
     */
    public static void explodeAtWithoutChantBoost(ServerPlayer player, Vec3 center, int orbs, double damageMultiplier, double radiusMultiplier, double pushMultiplier, int stunTicks) {
        if (player == null || center == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        explodeAt(level, player, center, orbs, damageMultiplier, radiusMultiplier, pushMultiplier, stunTicks, CURSEDFATE_INNATE, false, true, true);
    }

    /**
     * Rain and orb expiry are brought up to date before the orb count is checked, so lapsed orbs
     * lose their visuals on the same call.
     */
    public static void tickVisuals(ServerPlayer player) {
        if (player == null) {
            return;
        }
        cleanupExpiredRainField(player);
        expireStoredOrbs(player);
        // Visuals are cleared when there are no orbs or visuals are off. The water check hides
        // them too, unless config lets active rain override it and the player stands in any
        // falling rain.
        if (storedOrbs(player) <= 0 || !ChosoAdditionsBalance.getBoolean("orbs.visual_enabled")
                || (player.m_20072_() && !(ChosoAdditionsBalance.getBoolean("water.rain_suppresses_water_counter") && isInsideActiveRain(player)))) {
            clearVisuals(player);
            return;
        }
        // Player-attached particle effects are removed first, because the orbiting markers carry
        // the effects instead.
        removePlayerPhoton(player, "supernovaproj");
        removePlayerPhoton(player, "supernovatrail");
        // The marker count is brought to min(stored, 20) before the markers are positioned.
        List<Entity> visuals = syncVisualCount(player, findVisuals(player, 32.0D));
        positionVisuals(player, visuals);
        CompoundTag data = player.getPersistentData();
        // After a pulse the cooldown is set to 9 and counts down one per call, so the pulse runs
        // on every 10th call.
        int cooldown = data.m_128451_(VISUAL_COOLDOWN);
        if (cooldown > 0) {
            data.m_128405_(VISUAL_COOLDOWN, cooldown - 1);
            return;
        }
        data.m_128405_(VISUAL_COOLDOWN, ORB_VISUAL_INTERVAL_TICKS - 1);
        pulseVisuals(visuals);
    }

    /**
     * Plays the orb particle effect on the player once, without spawning markers.
     */
    public static void spawnVisualBurst(ServerPlayer player, int orbs) {
        emitPlayerOrbBurst(player, orbs);
    }

    /**
     * Plays only the explosion and impact effects, with no damage, push or sound.
     */
    public static void spawnExplosionBurst(ServerLevel level, Vec3 center) {
        if (level == null || center == null) {
            return;
        }
        spawnExplosionVfx(level, center);
        spawnMeteorImpactVfx(level, center);
    }

    /**
     * Removes only markers within 32 blocks and the player's particle effects; the stored count
     * stays as it is.
     */
    public static void hideVisuals(ServerPlayer player) {
        clearVisuals(player);
    }

    /**
     * Scans every entity in every loaded level, because markers left behind in other places are
     * out of reach of the 32-block search.
     */
    public static void clearOrbVisualsEverywhere(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        UUID ownerUuid = player.m_20148_();
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            List<Entity> all = new ArrayList<>();
            // Entities are copied to a list first, so discarding them does not change the
            // collection being iterated.
            level.m_8583_().forEach(all::add);
            for (Entity candidate : all) {
                if (isOwnedOrbVisual(candidate, ownerUuid)) {
                    removeEntityPhoton(candidate, "supernovaproj");
                    removeEntityPhoton(candidate, "supernovatrail");
                    candidate.m_146870_();
                }
            }
        }
        removePlayerPhoton(player, "supernovaproj");
        removePlayerPhoton(player, "supernovatrail");
    }

    /**
     * Same full scan as clearOrbVisualsEverywhere, but also removes owned slicing orbs and
     * projectiles.
     */
    public static void clearOwnedEntitiesEverywhere(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        UUID ownerUuid = player.m_20148_();
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            List<Entity> all = new ArrayList<>();
            level.m_8583_().forEach(all::add);
            for (Entity candidate : all) {
                if (isOwnedOrbVisual(candidate, ownerUuid)) {
                    removeEntityPhoton(candidate, "supernovaproj");
                    removeEntityPhoton(candidate, "supernovatrail");
                    candidate.m_146870_();
                    continue;
                }
                // The earlier continue makes an orb marker that also matches the slicing check be
                // handled only once.
                if (isOwnedSlicingEntity(candidate, ownerUuid)) {
                    removeSlicingPhoton(candidate);
                    candidate.m_146870_();
                }
            }
        }
        removePlayerPhoton(player, "supernovaproj");
        removePlayerPhoton(player, "supernovatrail");
    }

    /**
     * Matches only entities flagged as orb visuals (not target-ignored ones) whose owner tag or
     * BlackFlashUUID tag equals the player's UUID string.
     */
    private static boolean isOwnedOrbVisual(Entity entity, UUID ownerUuid) {
        if (entity == null || ownerUuid == null || !entity.getPersistentData().m_128471_(ORB_VISUAL)) {
            return false;
        }
        String owner = ownerUuid.toString();
        return owner.equals(entity.getPersistentData().m_128461_(ORB_OWNER))
                || owner.equals(entity.getPersistentData().m_128461_("BlackFlashUUID"));
    }

    /**
     * Removes every orb visual or target-ignored entity in the cube, whoever owns it; outside a
     * server level nothing happens.
     */
    public static void hideVisualsNear(LevelAccessor world, double x, double y, double z, double radius) {
        if (!(world instanceof ServerLevel level)) {
            return;
        }
        double clampedRadius = Math.max(0.0D, radius);
        Vec3 center = new Vec3(x, y, z);
        List<Entity> nearby = level.m_6443_(Entity.class, new AABB(center, center).m_82400_(clampedRadius), BloodOrbManager::isOrbVisual);
        for (Entity entity : nearby) {
            removeEntityPhoton(entity, "supernovaproj");
            removeEntityPhoton(entity, "supernovatrail");
            entity.m_146870_();
        }
    }

    /**
     * Defaults: multipliers of 1 and no extra stun.
     */
    private static void explodeAt(ServerLevel level, ServerPlayer player, Vec3 center, int orbs) {
        explodeAt(level, player, center, orbs, 1.0, 1.0, 1.0, 0);
    }

    /**
     * Adds the default damage type.
     */
    private static void explodeAt(ServerLevel level, ServerPlayer player, Vec3 center, int orbs, double damageMultiplier, double radiusMultiplier, double pushMultiplier, int extraStunTicks) {
        explodeAt(level, player, center, orbs, damageMultiplier, radiusMultiplier, pushMultiplier, extraStunTicks, CURSEDFATE_INNATE);
    }

    /**
     * Adds the defaults of base stun on, player as source, and chant boost left as it is.
     */
    private static void explodeAt(ServerLevel level, ServerPlayer player, Vec3 center, int orbs, double damageMultiplier, double radiusMultiplier, double pushMultiplier, int extraStunTicks, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> damageType) {
        explodeAt(level, player, center, orbs, damageMultiplier, radiusMultiplier, pushMultiplier, extraStunTicks, damageType, true, true, false);
    }

    /**
     * Computes one set of explosion numbers, applies them to every non-ignored entity in range
     * nearest first, then plays the effects and sound at the centre whether or not anything was
     * hit.
     */
    private static void explodeAt(ServerLevel level, ServerPlayer player, Vec3 center, int orbs, double damageMultiplier, double radiusMultiplier, double pushMultiplier, int extraStunTicks, net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> damageType, boolean applyBaseStun, boolean sourceIsPlayer, boolean ignoreChantDamageBoost) {
        // Config values and multipliers are clamped to zero or more, so a negative multiplier
        // turns the explosion off, not around.
        double radius = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.explosion_radius")) * Math.max(0.0D, radiusMultiplier);
        // Push grows with the orb count measured against three orbs: with push 1.5 and 6 orbs it
        // is 1.5 × 6 / 3 = 3.0. An orb count below 1 is treated as 1.
        double push = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.explosion_push")) * Math.max(0.0D, pushMultiplier) * Math.max(1, orbs) / 3.0D;
        // extraStunTicks is always added to the stun. The configured base stun is added only when
        // applyBaseStun is true.
        int stunTicks = (applyBaseStun ? Math.max(0, ChosoAdditionsBalance.getInt("orbs.explosion_stun_ticks")) : 0) + Math.max(0, extraStunTicks);
        // Damage is base plus per-orb damage times at least one orb; for example base 4, 2 per orb
        // and 3 orbs give 10, and a multiplier of 0.5 gives 5.
        double damage = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.explosion_base_damage"))
                + (Math.max(0.0D, ChosoAdditionsBalance.get("orbs.explosion_damage_per_orb")) * Math.max(1, orbs));
        damage *= Math.max(0.0D, damageMultiplier);
        double minimumDamage = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.explosion_min_damage"));
        // Falloff is turned off for a near-zero radius, because it divides by the radius.
        boolean damageFalloff = ChosoAdditionsBalance.getBoolean("orbs.explosion_damage_falloff") && radius > EPSILON;
        double minimumFalloff = Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("orbs.explosion_min_falloff_multiplier")));
        // With sourceIsPlayer the player is recorded as the attacker; otherwise the source has no
        // causing entity.
        DamageSource explosionDamage = sourceIsPlayer
                ? new DamageSource(level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_).m_246971_(damageType), player)
                : new DamageSource(level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_).m_246971_(damageType));
        Object playerVars = null;
        double previousChantDamageBoost = 1.0D;
        boolean restoreChantDamageBoost = false;
        // The boost field is set to 1 only if the bridge returns the player's variables; restoring
        // happens only if that write succeeded.
        if (ignoreChantDamageBoost) {
            Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
            if (variables.isPresent()) {
                playerVars = variables.get();
                previousChantDamageBoost = CursedFateBridge.getDoubleField(playerVars, "ChantDamageBoost");
                restoreChantDamageBoost = CursedFateBridge.setDoubleField(playerVars, "ChantDamageBoost", 1.0D);
            }
        }
        // The finally block restores the player's chant boost even if damaging an entity throws.
        try {
            // The exploding player is never a target; orb visuals, experience orbs, item entities
            // and ability mobs are skipped as well.
            List<Entity> affected = level.m_6443_(Entity.class, new AABB(center, center).m_82400_(radius),
                    entity -> entity != player && !isExplosionIgnored(entity));
            // Nearest entities are processed first.
            for (Entity entity : affected.stream().sorted(Comparator.comparingDouble(candidate -> candidate.m_20238_(center))).toList()) {
                Vec3 offset = entity.m_20182_().m_82546_(center);
                // An entity at the exact centre has no direction to be pushed in, so the player's
                // look direction is used instead.
                if (offset.m_82556_() < EPSILON) {
                    offset = player.m_20154_();
                }
                double entityDamage = damage;
                if (damageFalloff) {
                    // Distance is capped at the radius, since the cube query reaches past it; with
                    // a minimum of 0.25 at half the radius the multiplier is 1 − 0.75 × 0.5 =
                    // 0.625, and corner entities get exactly the minimum.
                    double distance = Math.min(radius, Math.sqrt(entity.m_20238_(center)));
                    double progress = distance / radius;
                    double falloffMultiplier = 1.0D - ((1.0D - minimumFalloff) * progress);
                    entityDamage *= Math.max(minimumFalloff, falloffMultiplier);
                }
                // The per-entity damage goes through the floor logic with two config switches:
                // resetting hurt invulnerability and letting the floor kill.
                hurtWithFloor(entity, explosionDamage, entityDamage, minimumDamage,
                        ChosoAdditionsBalance.getBoolean("orbs.explosion_reset_hurt_invulnerability"),
                        ChosoAdditionsBalance.getBoolean("orbs.explosion_floor_can_kill"));
                if (push > EPSILON) {
                    // Lift is push × 0.225 capped at 0.45; a push of 3.0 gives 0.675, which is
                    // capped to 0.45.
                    double upward = Math.min(0.45D, push * 0.225D);
                    Vec3 impulse = offset.m_82541_().m_82490_(push).m_82520_(0.0D, upward, 0.0D);
                    entity.m_5997_(impulse.f_82479_, impulse.f_82480_, impulse.f_82481_);
                    // Marking the entity hurt flags the motion change for syncing, and players
                    // also get a motion packet so their client applies the knockback.
                    entity.f_19812_ = true;
                    if (entity instanceof ServerPlayer targetPlayer) {
                        targetPlayer.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(targetPlayer));
                    }
                }
                // Only living entities are stunned; the effect is created with its ambient and
                // particle flags off.
                if (stunTicks > 0 && entity instanceof LivingEntity living) {
                    living.m_7292_(new MobEffectInstance(CursedfateModMobEffects.MOVEMENT_STUN.get(), stunTicks, 0, false, false));
                }
            }
        } finally {
            if (restoreChantDamageBoost) {
                CursedFateBridge.setDoubleField(playerVars, "ChantDamageBoost", previousChantDamageBoost);
            }
        }
        // The effects and sound play even if no entity was in range.
        spawnExplosionVfx(level, center);
        spawnMeteorImpactVfx(level, center);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12389_, SoundSource.PLAYERS, 1.4F, 0.7F);
    }

    /**
     * A null entity counts as ignored.
     */
    private static boolean isExplosionIgnored(Entity entity) {
        return entity == null
                || isOrbVisual(entity)
                || entity instanceof ExperienceOrb
                || entity instanceof ItemEntity
                || entity.m_6095_().m_204039_(ABILITY_MOB);
    }

    /**
     * Deals damage, then makes sure that a hit which lands removes at least minimumDamage health.
     * With 20 health, a floor of 6 and armour letting only 2 through, health is lowered from 18 to
     * 14.
     */
    private static void hurtWithFloor(Entity entity, DamageSource source, double damage, double minimumDamage, boolean resetInvulnerability, boolean allowKill) {
        if (entity == null || damage <= 0.0D) {
            return;
        }
        // Non-living entities take plain damage with no floor.
        if (!(entity instanceof LivingEntity living)) {
            entity.m_6469_(source, (float) damage);
            return;
        }
        float healthBefore = living.m_21223_();
        if (healthBefore <= 0.0F) {
            return;
        }
        // Clearing hurt invulnerability lets this hit land even if the entity was just hurt.
        if (resetInvulnerability) {
            living.f_19802_ = 0;
        }
        boolean hurt = living.m_6469_(source, (float) damage);
        // No floor applies if the hit was blocked or no minimum is set.
        if (!hurt || minimumDamage <= 0.0D) {
            return;
        }
        // The damage dealt is measured as lost health, after armour and other reductions.
        float dealt = healthBefore - living.m_21223_();
        if (dealt + EPSILON >= minimumDamage) {
            return;
        }

        // The floor never takes more than the health there was before the hit.
        float floorDamage = (float) Math.min(minimumDamage, healthBefore);
        float floorHealth = healthBefore - floorDamage;
        // Without allowKill the floor leaves at least 1 health: at 4 health with a floor of 6 the
        // result is 1, not 0.
        if (!allowKill) {
            floorHealth = Math.max(1.0F, floorHealth);
        }
        // Health is only ever lowered here, never raised back up.
        if (living.m_21223_() > floorHealth) {
            living.m_21153_(floorHealth);
        }
    }

    /**
     * Spawns a one-off explosion effect entity at the centre, made invulnerable, weightless,
     * silent and free of collision; a config switch turns it off.
     */
    private static void spawnExplosionVfx(ServerLevel level, Vec3 center) {
        if (!ChosoAdditionsBalance.getBoolean("orbs.explosion_vfx_enabled")) {
            return;
        }
        // If the entity type cannot be created, no effect is spawned.
        Entity effect = CursedfateModEntities.VFX_SUPERNOVEEXPLOSION.get().m_20615_(level);
        if (effect == null) {
            return;
        }
        effect.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        effect.m_20331_(true);
        effect.m_20242_(true);
        effect.m_20225_(true);
        effect.f_19794_ = true;
        level.m_7967_(effect);
    }

    /**
     * Same setup as spawnExplosionVfx, for the blood impact effect entity.
     */
    private static void spawnMeteorImpactVfx(ServerLevel level, Vec3 center) {
        if (!ChosoAdditionsBalance.getBoolean("orbs.explosion_vfx_enabled")) {
            return;
        }
        Entity impact = CursedfateModEntities.VFX_BLOOD_METEIORITE_IMPACT.get().m_20615_(level);
        if (impact == null) {
            return;
        }
        impact.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        impact.m_20331_(true);
        impact.m_20242_(true);
        impact.m_20225_(true);
        impact.f_19794_ = true;
        level.m_7967_(impact);
    }

    /**
     * The expiry is now plus the configured lifetime, at least one tick.
     */
    private static void refreshOrbExpiry(ServerPlayer player) {
        player.getPersistentData().m_128356_(ORB_EXPIRES, player.m_9236_().m_46467_() + Math.max(1, ChosoAdditionsBalance.getInt("orbs.lifetime_ticks")));
    }

    /**
     * Empties the stack once the game time passes its expiry, and plays impact effects where the
     * markers were.
     */
    private static void expireStoredOrbs(ServerPlayer player) {
        if (player == null || storedOrbs(player) <= 0) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        long expiresAt = data.m_128454_(ORB_EXPIRES);
        // A missing expiry tag reads as zero; that starts a new lifetime and does not expire the
        // orbs.
        if (expiresAt <= 0L) {
            refreshOrbExpiry(player);
            return;
        }
        // The expiry tick itself still counts as alive.
        if (player.m_9236_().m_46467_() <= expiresAt) {
            return;
        }
        // Effects play at up to five markers, or one above the player's position when there are
        // none.
        if (player.m_9236_() instanceof ServerLevel level) {
            List<Entity> visuals = findVisuals(player, 32.0D);
            if (visuals.isEmpty()) {
                spawnMeteorImpactVfx(level, player.m_20182_().m_82520_(0.0D, 1.0D, 0.0D));
            } else {
                for (Entity visual : visuals.stream().limit(5).toList()) {
                    spawnMeteorImpactVfx(level, visual.m_20182_());
                }
            }
        }
        // Expiry resets the same state that emptying the stack through consumeOrbs does.
        data.m_128405_(ORB_COUNT, 0);
        data.m_128379_(SUPERNOVA_PRIMED, false);
        data.m_128473_(ORB_EXPIRES);
        clearVisuals(player);
    }

    /**
     * Spawns up to the requested number of markers without letting the player's total within 32
     * blocks pass ORB_VISUAL_MAX_ENTITIES.
     */
    private static void spawnVisuals(ServerPlayer player, int desired) {
        if (player == null || desired <= 0 || !ChosoAdditionsBalance.getBoolean("orbs.visual_enabled")) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        int existing = findVisuals(player, 32.0D).size();
        // With 18 existing markers and 5 requested, only 2 are spawned.
        int toSpawn = Math.min(desired, Math.max(0, ORB_VISUAL_MAX_ENTITIES - existing));
        for (int i = 0; i < toSpawn; i++) {
            ArmorStand marker = EntityType.f_20529_.m_20615_(level);
            if (marker == null) {
                return;
            }
            // New markers take the slots after the existing ones, so the sort by index keeps them
            // in order.
            int index = existing + i;
            marker.getPersistentData().m_128379_(ORB_VISUAL, true);
            marker.getPersistentData().m_128359_(ORB_OWNER, player.m_20148_().toString());
            marker.getPersistentData().m_128405_(ORB_VISUAL_INDEX, index);
            configureOrbVisual(marker);
            // New markers are placed on an orbit sized for the final count so they appear in
            // place; tickVisuals later spaces all of them evenly.
            positionVisual(player, marker, Math.max(1, existing + toSpawn), index);
            level.m_7967_(marker);
            runOrbVfx(marker);
        }
    }

    /**
     * Discards the markers past the target, which are the highest slots because findVisuals sorts
     * by index, or spawns the shortfall. It then searches again so that callers work with the
     * current set.
     */
    private static List<Entity> syncVisualCount(ServerPlayer player, List<Entity> visuals) {
        int target = Math.min(storedOrbs(player), ORB_VISUAL_MAX_ENTITIES);
        if (visuals.size() > target) {
            for (int i = target; i < visuals.size(); i++) {
                removeEntityPhoton(visuals.get(i), "supernovaproj");
                removeEntityPhoton(visuals.get(i), "supernovatrail");
                visuals.get(i).m_146870_();
            }
        } else if (visuals.size() < target) {
            spawnVisuals(player, target - visuals.size());
        }
        return findVisuals(player, 32.0D);
    }

    /**
     * Gives markers the slots 0..n−1 in sorted order, closing any gaps left by removed markers,
     * and places each one on the orbit.
     */
    private static void positionVisuals(ServerPlayer player, List<Entity> visuals) {
        int total = Math.max(1, visuals.size());
        for (int i = 0; i < visuals.size(); i++) {
            Entity visual = visuals.get(i);
            if (visual.m_213877_()) {
                continue;
            }
            visual.getPersistentData().m_128405_(ORB_VISUAL_INDEX, i);
            positionVisual(player, visual, total, i);
        }
    }

    /**
     * Places one marker on a circle around the player that turns with game time; for example, with
     * 4 markers, slot 1 sits a quarter turn ahead of slot 0.
     */
    private static void positionVisual(ServerPlayer player, Entity visual, int total, int index) {
        double radius = ORB_VISUAL_ORBIT_RADIUS;
        // Turns 0.12 radians per game tick, so the whole ring rotates while the spacing between
        // slots stays fixed.
        double angle = (Math.PI * 2.0D * index / Math.max(1, total)) + (player.m_9236_().m_46467_() * ORB_VISUAL_ORBIT_SPEED);
        double x = player.m_20185_() + (Math.cos(angle) * radius);
        // Height bobs by ±0.15 at twice the orbit frequency.
        double targetY = player.m_20186_() + ORB_VISUAL_ORBIT_HEIGHT + (Math.sin(angle * 2.0D) * 0.15D);
        double z = player.m_20189_() + (Math.sin(angle) * radius);
        visual.m_7678_(x, targetY, z, 0.0F, 0.0F);
        // Velocity and fall distance are reset and collision is turned off, so the marker stays
        // where it was placed and is not flagged for a motion sync.
        visual.m_20256_(Vec3.f_82478_);
        visual.f_19789_ = 0.0F;
        visual.f_19794_ = true;
        visual.f_19812_ = false;
    }

    /**
     * Removes the trail effect and restarts the main effect on each marker that is still alive.
     */
    private static void pulseVisuals(List<Entity> visuals) {
        for (Entity visual : visuals) {
            if (!visual.m_213877_()) {
                removeEntityPhoton(visual, "supernovatrail");
                runOrbVfx(visual);
            }
        }
    }

    /**
     * Runs the photon particle command with the marker as its executor.
     */
    private static void runOrbVfx(Entity visual) {
        ServerEntityCommandRunner.run(visual, "/photon fx photon:supernovaproj entity @s 0 0 0 0 0 0 0 true true");
    }

    /**
     * Uses the wider search range and the configured cap, which is clamped to zero or more.
     */
    private static List<Entity> findOwnedSlicingOrbVisuals(ServerPlayer player) {
        return findOwnedSlicingOrbVisuals(player, SLICING_GROUND_SEARCH_RANGE, Math.max(0, ChosoAdditionsBalance.getInt("slicing.ground_orb_max_value")));
    }

    /**
     * Finds slicing orb entities whose PlayerUUID tag matches the player, nearest first, capped at
     * max; a cap of zero or less returns an empty list.
     */
    private static List<Entity> findOwnedSlicingOrbVisuals(ServerPlayer player, double radius, int max) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level) || max <= 0) {
            return List.of();
        }
        String ownerUuid = player.m_20148_().toString();
        // The search box is the player's bounding box grown by the radius, so it reaches a little
        // further than a box around their feet.
        return level.m_6443_(Entity.class, player.m_20191_().m_82400_(radius),
                entity -> entity.m_6095_() == CursedfateModEntities.VFX_SLICING_EXPORSISM.get()
                        && ownerUuid.equals(entity.getPersistentData().m_128461_("PlayerUUID")))
                .stream()
                .sorted(Comparator.comparingDouble(entity -> entity.m_20280_(player)))
                .limit(max)
                .toList();
    }

    /**
     * For each owned orb, removes every owned slicing entity within 10 blocks with no orb limit.
     */
    private static void clearOwnedSlicingEntities(ServerPlayer player) {
        if (player == null) {
            return;
        }
        for (Entity slicingOrb : findOwnedSlicingOrbVisuals(player)) {
            clearOwnedSlicingEntities(player, slicingOrb.m_20182_(), 10.0D, -1);
        }
    }

    /**
     * Spends slicing orbs one by one, nearest first; each step removes one orb within 4 blocks of
     * a found orb, along with any owned slicing projectiles there.
     */
    private static void clearOwnedSlicingOrbVisuals(ServerPlayer player, int limit) {
        if (player == null || limit <= 0) {
            return;
        }
        for (Entity slicingOrb : findOwnedSlicingOrbVisuals(player).stream().limit(limit).toList()) {
            clearOwnedSlicingEntities(player, slicingOrb.m_20182_(), 4.0D, 1);
        }
    }

    /**
     * A null player owns nothing.
     */
    private static boolean isOwnedSlicingEntity(Entity entity, ServerPlayer player) {
        return player != null && isOwnedSlicingEntity(entity, player.m_20148_());
    }

    /**
     * Removed entities never count. Orb entities match on their PlayerUUID tag and projectiles on
     * their owner's UUID.
     */
    private static boolean isOwnedSlicingEntity(Entity entity, UUID ownerUuid) {
        if (entity == null || entity.m_213877_() || ownerUuid == null) {
            return false;
        }
        if (entity.m_6095_() == CursedfateModEntities.VFX_SLICING_EXPORSISM.get()) {
            return ownerUuid.toString().equals(entity.getPersistentData().m_128461_("PlayerUUID"));
        }
        // Only projectiles of the slicing type that have an owner can match.
        return entity.m_6095_() == CursedfateModEntities.SLICING_EXPORISIM.get()
                && entity instanceof Projectile projectile
                && projectile.m_19749_() != null
                && ownerUuid.equals(projectile.m_19749_().m_20148_());
    }

    /**
     * Removes all three slicing particle effects from an entity before it is discarded.
     */
    private static void removeSlicingPhoton(Entity entity) {
        removeEntityPhoton(entity, "slicingexporcism");
        removeEntityPhoton(entity, "slicingexporcismproj");
        removeEntityPhoton(entity, "slicingexporsismtrail");
    }

    /**
     * Turns a fresh armor stand into an invisible, invulnerable, silent marker without gravity,
     * physics or motion, so it only carries particle effects.
     */
    private static void configureOrbVisual(ArmorStand marker) {
        marker.m_6842_(true);
        marker.m_20331_(true);
        marker.m_20242_(true);
        marker.m_20225_(true);
        ((ArmorStandAccessor) marker).chosoAdditions$setMarker(true);
        ((ArmorStandAccessor) marker).chosoAdditions$setSmall(true);
        marker.m_31678_(true);
        marker.f_19794_ = true;
        marker.m_20256_(Vec3.f_82478_);
        marker.f_19812_ = false;
    }

    /**
     * Plays the orb effect on the player at the orbit height, after removing any trail.
     */
    private static void emitPlayerOrbBurst(ServerPlayer player, int desired) {
        if (player == null || desired <= 0 || player.m_20194_() == null || !ChosoAdditionsBalance.getBoolean("orbs.visual_enabled")) {
            return;
        }
        removePlayerPhoton(player, "supernovatrail");
        // The 1.35 offset matches ORB_VISUAL_ORBIT_HEIGHT.
        ServerEntityCommandRunner.run(player, "/photon fx photon:supernovaproj entity @s 0 1.35 0 0 0 0 0 true true");
    }

    /**
     * Removes the named photon effect from the player; it runs the same command as
     * removeEntityPhoton.
     */
    private static void removePlayerPhoton(ServerPlayer player, String effect) {
        ServerEntityCommandRunner.run(player, "/photon fx remove entity @s true photon:" + effect);
    }

    /**
     * Removes the named photon effect from any entity, which serves as the command's executor.
     */
    private static void removeEntityPhoton(Entity entity, String effect) {
        ServerEntityCommandRunner.run(entity, "/photon fx remove entity @s true photon:" + effect);
    }

    /**
     * Returns the player's orb markers within the radius, matched by owner or BlackFlashUUID tag
     * and sorted by slot, with entity id as tie-breaker.
     */
    private static List<Entity> findVisuals(ServerPlayer player, double radius) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return List.of();
        }
        String ownerUuid = player.m_20148_().toString();
        // Removed entities are not filtered out here; positionVisuals and pulseVisuals skip them.
        return level.m_6443_(Entity.class, player.m_20191_().m_82400_(radius),
                entity -> entity.getPersistentData().m_128471_(ORB_VISUAL)
                        && (ownerUuid.equals(entity.getPersistentData().m_128461_(ORB_OWNER))
                        || ownerUuid.equals(entity.getPersistentData().m_128461_("BlackFlashUUID"))))
                .stream()
                .sorted(Comparator.comparingInt(BloodOrbManager::visualIndex)
                        .thenComparingInt(Entity::m_19879_))
                .toList();
    }

    /**
     * A missing slot tag reads as zero and a negative slot is clamped to zero.
     */
    private static int visualIndex(Entity entity) {
        return entity == null ? 0 : Math.max(0, entity.getPersistentData().m_128451_(ORB_VISUAL_INDEX));
    }

    /**
     * Removes nearby markers and the player's own particle effects; markers further than 32 blocks
     * away are left for the Everywhere variants.
     */
    private static void clearVisuals(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearLegacyVisualEntities(player);
        removePlayerPhoton(player, "supernovaproj");
        removePlayerPhoton(player, "supernovatrail");
    }

    /**
     * Discards every owned marker within 32 blocks, after removing its particle effects.
     */
    private static void clearLegacyVisualEntities(ServerPlayer player) {
        for (Entity visual : findVisuals(player, 32.0D)) {
            removeEntityPhoton(visual, "supernovaproj");
            removeEntityPhoton(visual, "supernovatrail");
            visual.m_146870_();
        }
    }

}
