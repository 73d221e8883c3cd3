package com.evtenor.chosoadditions.runtime;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.mixin.ArmorStandAccessor;

import cursedfate.CursedfateMod;
import cursedfate.init.CursedfateModEntities;
import cursedfate.init.CursedfateModMobEffects;
import cursedfate.procedures.AbilityCooldownSetProcedure;
import cursedfate.procedures.SetupAnimationsProcedure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Has only static members and a private constructor. Apart from SNAPSHOT it holds no state of its
 * own. Each player's state sits in that player's persistent-data tag. The visual entities it
 * spawns carry owner and role tags in their own persistent data, so later scans can find them
 * again.
 */
public final class ChosoBloodManipulationController {
    /**
     * Field names passed to the CursedFateBridge getters and setters. The strings are used exactly
     * as written, so changing one changes which player variable is read or written.
     */
    private static final String CE_FIELD = "CursedEnegry";
    private static final String MAXIMUM_OUTPUT_FIELD = "MaximumOutput";

    /**
     * Player keys for a Convergence drain. ACTIVE marks a running drain, SPENT is the CE drained
     * so far, NEXT_ORB is the SPENT value at which the next orb is added, and SPAWNED counts the
     * orbs added in this drain.
     */
    private static final String CONVERGENCE_ACTIVE = "ChosoConvergenceOrbActive";
    private static final String CONVERGENCE_SPENT = "ChosoConvergenceOrbSpent";
    private static final String CONVERGENCE_NEXT_ORB = "ChosoConvergenceOrbNext";
    private static final String CONVERGENCE_SPAWNED = "ChosoConvergenceOrbSpawned";
    /**
     * Progress copied here when a hit cancels a drain, so startConvergenceDrain can resume from it
     * instead of starting from zero. INTERRUPTED_UNTIL is the last tick of the short restart lock
     * that follows the hit.
     */
    private static final String CONVERGENCE_INTERRUPTED_SPENT = "ChosoConvergenceInterruptedSpent";
    private static final String CONVERGENCE_INTERRUPTED_NEXT_ORB = "ChosoConvergenceInterruptedNext";
    private static final String CONVERGENCE_INTERRUPTED_SPAWNED = "ChosoConvergenceInterruptedSpawned";
    private static final String CONVERGENCE_INTERRUPTED_UNTIL = "ChosoConvergenceInterruptedUntil";
    /**
     * Tick of the latest held-ability report for Convergence. The drain and the finished-drain
     * lock both treat a gap of more than 2 ticks since this value as a released hold.
     */
    private static final String CONVERGENCE_HELD_TICK = "ChosoConvergenceHeldTick";
    /**
     * COOLDOWN_UNTIL mirrors the committed cast cooldown as an absolute tick. COOLDOWN_COMMITTED
     * makes sure one drain commits that cooldown only once.
     */
    private static final String CONVERGENCE_COOLDOWN_UNTIL = "ChosoConvergenceCooldownUntil";
    private static final String CONVERGENCE_COOLDOWN_COMMITTED = "ChosoConvergenceCooldownCommitted";
    /**
     * Set when a drain finishes, so that keeping the key held does not start a new drain at once.
     * It clears only after the hold lapses.
     */
    private static final String CONVERGENCE_FINISHED_HELD_LOCK = "ChosoConvergenceFinishedHeldLock";
    /**
     * Tick before which the Death Painting requirement message is not shown again. This limits the
     * message to once per 20 ticks.
     */
    private static final String CONVERGENCE_REQUIREMENT_MESSAGE_UNTIL = "ChosoConvergenceRequirementMessageUntil";
    private static final String SLICING_SPENT_BONUS_ORBS = "ChosoSlicingSpentBonusOrbs";
    private static final String SLICING_SPENT_BONUS_UNTIL = "ChosoSlicingSpentBonusUntil";
    /**
     * PB_READY_CUE stops the ready burst and sound from replaying on every tick of one charge.
     * PB_INTERRUPTED_UNTIL is the last tick on which a new Piercing Blood start or release is
     * refused.
     */
    private static final String PB_READY_CUE = "ChosoPbReadyCue";
    private static final String PB_INTERRUPTED_UNTIL = "ChosoPbInterruptedUntil";
    /**
     * FRS_TRACKED_EFFECTS holds a comma-separated list of the effect registry ids last applied, so
     * they can still be removed after the frs.effects setting changes. FRS_EFFECTS_ACTIVE records
     * whether that list was non-empty.
     */
    private static final String FRS_EFFECTS_ACTIVE = "ChosoFrsEffectsActive";
    private static final String FRS_TRACKED_EFFECTS = "ChosoFrsTrackedEffects";
    /**
     * Secret slash keys. FEINT_UNTIL is the last tick a feint can be turned into charges, CHARGES
     * is the remaining count, TOTAL_CHARGES is the count granted (used to split damage), and HELD
     * with LAST_START_TICK stop one held press from firing more than one slash.
     */
    private static final String SECRET_SLASH_FEINT_UNTIL = "ChosoSecretSlashFeintUntil";
    private static final String SECRET_SLASH_CHARGES = "ChosoSecretSlashCharges";
    private static final String SECRET_SLASH_TOTAL_CHARGES = "ChosoSecretSlashTotalCharges";
    private static final String SECRET_SLASH_HELD = "ChosoSecretSlashHeld";
    private static final String SECRET_SLASH_LAST_START_TICK = "ChosoSecretSlashLastStartTick";
    /**
     * Suffix of the particle effect id used in the photon fx commands, for both slash projectiles
     * and charge indicators.
     */
    private static final String SECRET_SLASH_VFX = "choso_secret_blood_saw";
    /**
     * Boolean and owner tags written onto spawned visual entities. The owner string is compared
     * with the player's UUID string when scanning for entities to move or discard.
     */
    private static final String SECRET_SLASH_VISUAL = "ChosoSecretBloodSawVisual";
    private static final String SECRET_SLASH_VISUAL_OWNER = "ChosoSecretBloodSawVisualOwner";
    private static final String SECRET_SLASH_INDICATOR = "ChosoSecretBloodSawIndicator";
    private static final String SECRET_SLASH_INDICATOR_OWNER = "ChosoSecretBloodSawIndicatorOwner";
    private static final String SECRET_SLASH_INDICATOR_INDEX = "ChosoSecretBloodSawIndicatorIndex";
    private static final String SECRET_SLASH_INDICATOR_COOLDOWN = "ChosoSecretBloodSawIndicatorCooldown";
    /**
     * Tags written on the Blood Rain visual entity: owner, expiry tick, spawn tick, windup length
     * and starting scale. The expiry and scale helpers read them back.
     */
    private static final String BLOOD_RAIN_VISUAL = "ChosoBloodRainVisual";
    private static final String BLOOD_RAIN_VISUAL_OWNER = "ChosoBloodRainVisualOwner";
    private static final String BLOOD_RAIN_VISUAL_EXPIRES = "ChosoBloodRainVisualExpires";
    private static final String BLOOD_RAIN_VISUAL_START = "ChosoBloodRainVisualStart";
    private static final String BLOOD_RAIN_VISUAL_WINDUP = "ChosoBloodRainVisualWindup";
    private static final String BLOOD_RAIN_VISUAL_INITIAL_SCALE = "ChosoBloodRainVisualInitialScale";
    private static final String BLOOD_RAIN_CLOUD_FX = "photon:choso_bloodrain_cloud";
    /**
     * Cast-lock keys: the tick the lock ends, the position the caster is pinned to, and whether
     * this lock applied the ABILITY_DISABLE effect and may therefore remove it on release.
     */
    private static final String BLOOD_RAIN_CAST_LOCK_UNTIL = "ChosoBloodRainCastLockUntil";
    private static final String BLOOD_RAIN_CAST_LOCK_X = "ChosoBloodRainCastLockX";
    private static final String BLOOD_RAIN_CAST_LOCK_Y = "ChosoBloodRainCastLockY";
    private static final String BLOOD_RAIN_CAST_LOCK_Z = "ChosoBloodRainCastLockZ";
    private static final String BLOOD_RAIN_CAST_DISABLE_OWNED = "ChosoBloodRainCastDisableOwned";
    /**
     * Marks that orbs were already cleared during the current stay underwater, so clearOrbs is not
     * repeated every tick while storage stays empty.
     */
    private static final String WATER_ORBS_CLEARED = "ChosoWaterOrbsCleared";
    /**
     * Record the technique and orb eligibility seen on the previous tick, so tick can tell when
     * either was lost and run the cleanup once.
     */
    private static final String LIFECYCLE_TECHNIQUE_ACTIVE = "ChosoLifecycleTechniqueActive";
    private static final String LIFECYCLE_ORB_ELIGIBLE = "ChosoLifecycleOrbEligible";
    /**
     * Stored schema version. When a player's stored value differs from CURRENT_STATE_SCHEMA, tick
     * clears every visual that player owns and then writes the current version.
     */
    private static final String STATE_SCHEMA = "ChosoStateSchema";
    private static final int CURRENT_STATE_SCHEMA = 1;
    /**
     * Flowing Red Scale effects are applied for 300 ticks and reapplied once the remaining
     * duration falls to 40 ticks or less, so they stay on for as long as tick keeps refreshing
     * them.
     */
    private static final int FRS_EFFECT_REFRESH_THRESHOLD_TICKS = 40;
    private static final int FRS_EFFECT_DURATION_TICKS = 300;
    /**
     * startBloodRainCastLock skips the lock entirely if this value is zero or less.
     */
    private static final int BLOOD_RAIN_CAST_LOCK_TICKS = 30;
    /**
     * Keys cleared when orb eligibility is lost. The Flowing Red Scale and lifecycle keys are kept
     * out of this list because they follow the technique, not orb eligibility. The Death Painting
     * message limit is kept out too: it is only written while the player is not eligible.
     */
    private static final String[] ORB_STATE_KEYS = {
            CONVERGENCE_ACTIVE,
            CONVERGENCE_SPENT,
            CONVERGENCE_NEXT_ORB,
            CONVERGENCE_SPAWNED,
            CONVERGENCE_INTERRUPTED_SPENT,
            CONVERGENCE_INTERRUPTED_NEXT_ORB,
            CONVERGENCE_INTERRUPTED_SPAWNED,
            CONVERGENCE_INTERRUPTED_UNTIL,
            CONVERGENCE_HELD_TICK,
            CONVERGENCE_COOLDOWN_UNTIL,
            CONVERGENCE_COOLDOWN_COMMITTED,
            CONVERGENCE_FINISHED_HELD_LOCK,
            SLICING_SPENT_BONUS_ORBS,
            SLICING_SPENT_BONUS_UNTIL,
            PB_READY_CUE,
            PB_INTERRUPTED_UNTIL,
            SECRET_SLASH_FEINT_UNTIL,
            SECRET_SLASH_CHARGES,
            SECRET_SLASH_TOTAL_CHARGES,
            SECRET_SLASH_HELD,
            SECRET_SLASH_LAST_START_TICK,
            SECRET_SLASH_INDICATOR_COOLDOWN,
            BLOOD_RAIN_CAST_LOCK_UNTIL,
            BLOOD_RAIN_CAST_LOCK_X,
            BLOOD_RAIN_CAST_LOCK_Y,
            BLOOD_RAIN_CAST_LOCK_Z,
            BLOOD_RAIN_CAST_DISABLE_OWNED,
            WATER_ORBS_CLEARED
    };

    /**
     * Values of the AbilityToCast player variable that get special handling here. 87 and 88 are
     * compared as literals further down, and isBloodAbility accepts 87 to 91 inclusive.
     */
    private static final int SUPERNOVA_ABILITY = 90;
    private static final int CONVERGENCE_ABILITY = 89;
    private static final int FLOWING_RED_SCALE_ABILITY = 91;
    /**
     * Tolerance used when comparing double CE, health and cooldown values, so rounding noise is
     * not taken as a real change.
     */
    private static final double EPSILON = 0.0001D;
    /**
     * Number of ticks after a hit during which Convergence cannot restart.
     */
    private static final int CONVERGENCE_HIT_CANCEL_LOCK_TICKS = 20;
    /**
     * Size by which the boxes sampled along the look direction are grown for Chant targeting. It
     * also sets the step between samples, since the step is max(1, hitbox).
     */
    private static final double CHANT_TARGET_HITBOX = 2.0D;
    /**
     * Radius around the detonated slicing orb in which the owner's slicing entities are cleared
     * after a Chant detonation.
     */
    private static final double SLICING_CHANT_CLEAR_RADIUS = 6.0D;
    /**
     * Delays, in ticks, before the empty animation is resent after a cancel, a feint and a
     * release. A buffed release deals its first damage pulse 2 ticks after the release.
     */
    private static final int PB_CANCEL_ANIMATION_RESET_TICKS = 2;
    private static final int PB_FEINT_ANIMATION_RESET_TICKS = 12;
    private static final int PB_RELEASE_ANIMATION_RESET_TICKS = 30;
    private static final int PB_RELEASE_DAMAGE_DELAY_TICKS = 2;
    /**
     * SECRET_SLASH_TRAVEL_TICKS is both the number of movement steps and the tick on which the
     * slash lands. The projectile starts 0.9 blocks above the owner's position.
     */
    private static final double SECRET_SLASH_TARGET_HITBOX = 2.0D;
    private static final int SECRET_SLASH_TRAVEL_TICKS = 8;
    private static final double SECRET_SLASH_LAUNCH_HEIGHT = 0.9D;
    /**
     * Charge indicators: at most 20 are kept, their effect is replayed every 10 sync calls, and
     * they orbit 1.35 blocks out and 1.35 blocks up, advancing 0.12 radians per tick.
     */
    private static final int ORB_VISUAL_MAX_ENTITIES = 20;
    private static final int ORB_VISUAL_INTERVAL_TICKS = 10;
    private static final double ORB_VISUAL_ORBIT_RADIUS = 1.35D;
    private static final double ORB_VISUAL_ORBIT_HEIGHT = 1.35D;
    private static final double ORB_VISUAL_ORBIT_SPEED = 0.12D;
    /**
     * The Blood Rain cloud effect is scaled to 2.0. During the windup it starts at 0.15 of that
     * (0.3) and grows to the full 2.0.
     */
    private static final double BLOOD_RAIN_BASE_VFX_SCALE = 2.0D;
    private static final double BLOOD_RAIN_WINDUP_INITIAL_SCALE = 0.15D;
    /**
     * Key for the cursedfate:innate damage type. Each DamageSource built here resolves it from the
     * level's registry at the time of the hit.
     */
    private static final ResourceKey<DamageType> CURSEDFATE_INNATE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("cursedfate", "innate")
    );

    /**
     * Carries the values read in beforeBloodAbility to afterBloodAbility on the same thread. Both
     * methods remove it, and afterBloodAbility checks the entity, so a stale value is not applied
     * to another player.
     */
    private static final ThreadLocal<AbilitySnapshot> SNAPSHOT = new ThreadLocal<>();

    private ChosoBloodManipulationController() {
    }

    /**
     * Runs before a blood ability cast. It first clears any old snapshot, then stores a new one
     * when the cast is 87 to 91, and routes the cast. The cast lock, the underwater lock and the
     * Death Painting gate for Convergence return true. Blood Rain, Chant binding, Flow heal and
     * the orb Supernova are done here and return true. Convergence also returns true, because its
     * drain runs from the held-ability path. Casts 87 and 91 only prepare state and return false.
     */
    public static boolean beforeBloodAbility(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Cleared before any check so that an early return cannot leave the previous cast's
        // snapshot for afterBloodAbility.
        SNAPSHOT.remove();
        if (world == null || world.m_5776_() || !(entity instanceof ServerPlayer player)) {
            return false;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            return false;
        }
        // While the Blood Rain cast lock is running, any cast passed here returns true before its
        // variables are read, and no snapshot is stored.
        if (isBloodRainCastLocked(player)) {
            return true;
        }

        Object vars = variables.get();
        // AbilityToCast is stored as a double; rounding turns 89.0 into 89.
        int ability = (int) Math.round(CursedFateBridge.getDoubleField(vars, "AbilityToCast"));
        boolean maximumOutput = CursedFateBridge.getBooleanField(vars, MAXIMUM_OUTPUT_FIELD);
        double startCe = CursedFateBridge.getDoubleField(vars, CE_FIELD);
        if (!isBloodAbility(ability)) {
            return false;
        }

        // Stored before the water and eligibility checks, so afterBloodAbility receives it even
        // when the cast is blocked below. startEffectiveOrbs is 0 for a player who is not
        // orb-eligible.
        SNAPSHOT.set(new AbilitySnapshot(
                player,
                ability,
                maximumOutput,
                startCe,
                BloodOrbManager.isEligible(player) ? BloodOrbManager.effectiveOrbs(player) : 0
        ));

        // Blood Rain in maximum output is the only cast that may skip the underwater lock, and
        // only when water.blood_rain_usable_underwater is on.
        boolean underwaterBloodRain = ability == SUPERNOVA_ABILITY
                && maximumOutput
                && ChosoAdditionsBalance.getBoolean("water.blood_rain_usable_underwater");
        // Underwater, a held Piercing Blood charge is cancelled, with its animation reset, along
        // with the blocked cast.
        if (isWaterLocked(player) && !underwaterBloodRain) {
            cancelPiercingBlood(player, true);
            return true;
        }

        // Players without orb eligibility fall through to return false. The exception is
        // Convergence, which returns true and shows a rate-limited message when Death Painting is
        // required and missing.
        if (!BloodOrbManager.isEligible(player)) {
            if (ability == CONVERGENCE_ABILITY && convergenceRequiresDeathPainting(player)) {
                showConvergenceRequirement(player);
                return true;
            }
            return false;
        }

        // A Flowing Red Scale cast outside maximum output can turn a recent Piercing Blood feint
        // into secret slash charges. The method then still reaches the final return false.
        if (ability == FLOWING_RED_SCALE_ABILITY && !maximumOutput) {
            tryActivateSecretBloodSlashes(player, vars);
        }

        // Ability 87 may spend orbs to lower BloodMeteoriteNum, then falls through to return
        // false.
        if (ability == 87) {
            prepareBloodMeteorOrbCharge(player, vars);
        }

        // Supernova variants are checked in a fixed order: maximum output casts Blood Rain, then
        // Chant binds orbs to a target, then Flow heals. Only if none of these applies are the
        // orbs exploded.
        if (ability == SUPERNOVA_ABILITY && maximumOutput) {
            castBloodRain(world, x, y, z, player, vars);
            return true;
        }

        if (ability == SUPERNOVA_ABILITY && CursedFateBridge.getBooleanField(vars, "Chant")) {
            handleChantOrbBinding(world, player, vars);
            return true;
        }

        if (ability == SUPERNOVA_ABILITY && CursedFateBridge.getBooleanField(vars, "Flow")) {
            handleFlowThreeHeal(world, player);
            return true;
        }

        // With no effective orbs, nothing is paid or exploded, yet true is still returned. CE is
        // paid before explodeAll, so a failed payment leaves the orbs in place. The cooldown is
        // set only after a successful explosion.
        if (ability == SUPERNOVA_ABILITY) {
            if (BloodOrbManager.effectiveOrbs(player) <= 0) {
                return true;
            }
            if (!paySupernovaCost(world, player, vars)) {
                return true;
            }
            BloodOrbManager.explodeAll(player);
            AbilityCooldownSetProcedure.execute(world, player,
                    ChosoAdditionsBalance.get("orbs.supernova_explode_cooldown"));
            return true;
        }

        // Convergence is driven by tickHeldBloodAbility; the plain cast returns true without doing
        // anything else here.
        if (ability == CONVERGENCE_ABILITY) {
            return true;
        }

        return false;
    }

    /**
     * Runs after a blood ability cast and pairs with the snapshot left by beforeBloodAbility. It
     * compares values from before and after the cast to react to what the cast changed. A CE drop
     * on ability 88 shortens its cooldown. A Flowing Red Scale cast that ends without maximum
     * output clears effects or secret slash charges.
     */
    public static void afterBloodAbility(LevelAccessor world, double x, double y, double z, Entity entity) {
        AbilitySnapshot snapshot = SNAPSHOT.get();
        // Removed at once so the snapshot is used at most once. A missing snapshot, or a different
        // entity, ends the call.
        SNAPSHOT.remove();
        if (snapshot == null || entity != snapshot.player || world == null || world.m_5776_()) {
            return;
        }

        ServerPlayer player = snapshot.player;
        if (!BloodOrbManager.isEligible(player)) {
            return;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            return;
        }
        boolean maximumOutputAfter = CursedFateBridge.getBooleanField(variables.get(), MAXIMUM_OUTPUT_FIELD);
        double currentCe = CursedFateBridge.getDoubleField(variables.get(), CE_FIELD);
        // Ability 88 counts as cast only if CE fell by more than EPSILON, for example from 100 to
        // 70. The cooldown cut uses the orb count captured before the cast, not the current count.
        if (snapshot.ability == 88 && currentCe < snapshot.startCe - EPSILON) {
            reduceSlicingCooldown(player, variables.get(), snapshot.startEffectiveOrbs);
        }
        // Leaving maximum output through Flowing Red Scale removes the tracked effects and any
        // secret slash charges.
        if (snapshot.ability == FLOWING_RED_SCALE_ABILITY && snapshot.maximumOutput && !maximumOutputAfter) {
            clearFlowingRedScaleEffects(player);
            clearSecretBloodSlashes(player);
        }
        // A Flowing Red Scale cast that neither started nor ended in maximum output drops secret
        // slash state. As a result, charges granted by beforeBloodAbility in the same cast survive
        // only when that cast switched maximum output on.
        if (snapshot.ability == FLOWING_RED_SCALE_ABILITY && !snapshot.maximumOutput && !maximumOutputAfter) {
            clearSecretBloodSlashes(player);
        }
    }

    /**
     * Per-tick upkeep for one player, in a fixed order. Losing the technique triggers full cleanup
     * and stops. Otherwise the schema and lifecycle flags are updated, lost orb eligibility clears
     * orb state, and the cast lock is advanced. Underwater, every active mechanic is cleared and
     * the method returns. Then timed windows expire and Flowing Red Scale is refreshed. Only
     * orb-eligible players go on to secret slashes, the Convergence drain, the Piercing Blood cue
     * and orb visuals.
     */
    public static void tick(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        boolean hasTechnique = CursedFateBridge.hasBloodManipulation(player);
        boolean orbEligible = BloodOrbManager.isEligible(player);
        // Values from the previous tick, read before they are rewritten below.
        boolean hadTechnique = tag.m_128471_(LIFECYCLE_TECHNIQUE_ACTIVE);
        boolean hadOrbEligibility = tag.m_128471_(LIFECYCLE_ORB_ELIGIBLE);

        // Cleanup runs only when some trace of managed state is left, so a player who never had
        // the technique costs only these checks each tick.
        if (!hasTechnique) {
            if (hadTechnique || hadOrbEligibility || hasManagedPlayerState(player)) {
                cleanupPlayerState(player);
            }
            return;
        }

        // A missing or older schema number clears the player's visuals in every level once. The
        // number is written right after, so this does not repeat.
        if (tag.m_128451_(STATE_SCHEMA) != CURRENT_STATE_SCHEMA) {
            clearOwnedVisualsEverywhere(player);
        }
        tag.m_128379_(LIFECYCLE_TECHNIQUE_ACTIVE, true);
        tag.m_128405_(STATE_SCHEMA, CURRENT_STATE_SCHEMA);
        // Orb state is cleared when eligibility was held on the previous tick or when leftover orb
        // keys are found, and the eligibility flag is removed.
        if (!orbEligible) {
            if (hadOrbEligibility || hasManagedOrbState(player)) {
                cleanupOrbState(player);
            }
            tag.m_128473_(LIFECYCLE_ORB_ELIGIBLE);
        } else {
            tag.m_128379_(LIFECYCLE_ORB_ELIGIBLE, true);
        }

        // Advanced before the water check so the lock is still held, and still released on time,
        // while the player is underwater.
        tickBloodRainCastLock(player);

        // Underwater, every active mechanic is stopped on each tick. Orbs are cleared once per
        // stay, or again if orbs appear while still underwater, and WATER_ORBS_CLEARED records
        // that the clear happened.
        if (isWaterLocked(player)) {
            stopConvergenceDrain(player);
            cancelPiercingBlood(player, true);
            clearFlowingRedScaleEffects(player);
            clearSecretBloodSlashes(player);
            if (!player.getPersistentData().m_128471_(WATER_ORBS_CLEARED) || BloodOrbManager.storedOrbs(player) > 0) {
                BloodOrbManager.clearOrbs(player);
                player.getPersistentData().m_128379_(WATER_ORBS_CLEARED, true);
            }
            return;
        }
        // Leaving the water resets the marker, so the next stay underwater clears orbs again.
        player.getPersistentData().m_128473_(WATER_ORBS_CLEARED);

        // These expiries and the Flowing Red Scale refresh run even without orb eligibility,
        // because a feint window and Flowing Red Scale effects do not depend on orbs.
        expirePiercingBloodInterrupt(player);
        expireConvergenceInterrupt(player);
        expireConvergenceFinishedLock(player);
        expireSecretBloodSlashFeint(player);
        expireSecretBloodSlashHeld(player);
        refreshFlowingRedScaleEffects(player);
        if (!orbEligible) {
            return;
        }

        // Orb-dependent upkeep. BloodOrbManager.tickVisuals runs last, after the drain may have
        // added orbs this tick.
        tickSecretBloodSlashes(player);
        tickConvergenceDrain(player);
        tickPiercingBloodCue(player);
        BloodOrbManager.tickVisuals(player);
    }

    /**
     * Removes every piece of managed state for the player: orb state, Flowing Red Scale effects, a
     * live Piercing Blood charge, and the lifecycle and schema keys. The next tick then treats the
     * player as new.
     */
    public static void cleanupPlayerState(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        // Read before cleanupOrbState, which removes PB_READY_CUE as one of the ORB_STATE_KEYS.
        // Reading it afterwards would miss a charge that only the cue flagged.
        boolean hadPiercingBloodState = player.getPersistentData().m_128471_("PiercingBlood")
                || player.getPersistentData().m_128459_("PiercingBloodNum") > 0.0D
                || player.getPersistentData().m_128471_(PB_READY_CUE);
        cleanupOrbState(player);
        clearFlowingRedScaleEffects(player);
        // Cancelling only when a charge existed avoids writing the PiercingBlood keys onto a
        // player who never had them.
        if (hadPiercingBloodState) {
            cancelPiercingBlood(player, true);
        }
        CompoundTag tag = player.getPersistentData();
        // Lifecycle and schema keys go last. Without them, the next tick sees no earlier
        // technique; if the technique is present, it also clears old visuals because the schema is
        // missing.
        tag.m_128473_(LIFECYCLE_TECHNIQUE_ACTIVE);
        tag.m_128473_(LIFECYCLE_ORB_ELIGIBLE);
        tag.m_128473_(STATE_SCHEMA);
    }

    /**
     * After login, a player caught mid-charge, mid-drain or mid-slash, or carrying any managed
     * key, gets the full cleanup. Otherwise only the visuals that player owns are removed from
     * every level.
     */
    public static void recoverAfterLogin(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        CompoundTag tag = player.getPersistentData();
        boolean interruptedCast = tag.m_128471_("PiercingBlood")
                || tag.m_128459_("PiercingBloodNum") > 0.0D
                || tag.m_128471_(CONVERGENCE_ACTIVE)
                || tag.m_128471_(SECRET_SLASH_HELD);
        if (hasManagedPlayerState(player) || interruptedCast) {
            cleanupPlayerState(player);
        } else {
            clearOwnedVisualsEverywhere(player);
        }
    }

    /**
     * Discards the orb visuals, slash indicators, slash projectiles and Blood Rain clouds owned by
     * the player in every level of the server. The player's own state keys are left alone.
     */
    public static void clearOwnedVisualsEverywhere(ServerPlayer player) {
        BloodOrbManager.clearOrbVisualsEverywhere(player);
        clearSecretBloodSlashIndicatorsEverywhere(player);
        clearSecretBloodSlashProjectilesEverywhere(player);
        clearBloodRainVisualsEverywhere(player);
    }

    /**
     * True for any entity spawned as a visual by this class or by BloodOrbManager, judged only by
     * tags in the entity's persistent data.
     */
    public static boolean isManagedVisual(Entity entity) {
        return entity != null && (BloodOrbManager.isOrbVisual(entity)
                || entity.getPersistentData().m_128471_(SECRET_SLASH_VISUAL)
                || entity.getPersistentData().m_128471_(SECRET_SLASH_INDICATOR)
                || isManagedBloodRainVisual(entity));
    }

    public static boolean isManagedBloodRainVisual(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(BLOOD_RAIN_VISUAL);
    }

    /**
     * True once the level's tick has reached the expiry tick stored at spawn. Entities without the
     * Blood Rain tag are never counted as expired here.
     */
    public static boolean isBloodRainVisualExpired(Entity entity) {
        return isManagedBloodRainVisual(entity)
                && entity.m_9236_().m_46467_() >= entity.getPersistentData().m_128454_(BLOOD_RAIN_VISUAL_EXPIRES);
    }

    /**
     * Returns the current size factor of a Blood Rain visual. It is 1.0 for untagged entities,
     * when there is no windup, and after the windup ends. Example: initial scale 0.15 and a
     * 20-tick windup; 10 ticks after spawn, progress is 0.5, eased 0.5, so the scale is 0.15 +
     * 0.85 × 0.5 = 0.575.
     */
    public static double bloodRainVisualScale(Entity entity) {
        if (!isManagedBloodRainVisual(entity)) {
            return 1.0D;
        }

        CompoundTag tag = entity.getPersistentData();
        int windup = Math.max(0, tag.m_128451_(BLOOD_RAIN_VISUAL_WINDUP));
        // A missing initial scale counts as 1.0, which makes the result 1.0 throughout. Stored
        // values are clamped to 0.01..1.
        double initial = Math.max(0.01D, Math.min(1.0D, tag.m_128441_(BLOOD_RAIN_VISUAL_INITIAL_SCALE)
                ? tag.m_128459_(BLOOD_RAIN_VISUAL_INITIAL_SCALE)
                : 1.0D));
        if (windup <= 0) {
            return 1.0D;
        }

        // Smoothstep from the initial scale up to full size over the windup.
        double progress = Math.max(0.0D, Math.min(1.0D,
                (double) (entity.m_9236_().m_46467_() - tag.m_128454_(BLOOD_RAIN_VISUAL_START)) / windup));
        double eased = progress * progress * (3.0D - 2.0D * progress);
        return initial + (1.0D - initial) * eased;
    }

    /**
     * Both cloud emitters are removed with commands run as the entity before it is discarded. An
     * entity that is already removed is skipped.
     */
    public static void discardBloodRainVisual(Entity entity) {
        if (entity == null || entity.m_213877_()) {
            return;
        }
        runCommand(entity, "/photon fx remove entity @s true photon:bloodrain");
        runCommand(entity, "/photon fx remove entity @s true " + BLOOD_RAIN_CLOUD_FX);
        entity.m_146870_();
    }

    /**
     * Resets everything tied to orb eligibility. releaseBloodRainCastLock runs first because it
     * needs BLOOD_RAIN_CAST_LOCK_UNTIL and BLOOD_RAIN_CAST_DISABLE_OWNED to decide whether to lift
     * ABILITY_DISABLE, and the key loop below deletes both.
     */
    private static void cleanupOrbState(ServerPlayer player) {
        releaseBloodRainCastLock(player);
        BloodOrbManager.purgePlayerState(player);
        clearSecretBloodSlashes(player);
        clearPiercingBloodInterrupt(player);
        for (String key : ORB_STATE_KEYS) {
            player.getPersistentData().m_128473_(key);
        }
        player.getPersistentData().m_128473_(LIFECYCLE_ORB_ELIGIBLE);
    }

    /**
     * True if any orb key, or any Flowing Red Scale, lifecycle or schema key, is present. It
     * decides whether cleanup is needed at all.
     */
    private static boolean hasManagedPlayerState(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        return hasManagedOrbState(player)
                || tag.m_128441_(FRS_EFFECTS_ACTIVE)
                || tag.m_128441_(FRS_TRACKED_EFFECTS)
                || tag.m_128441_(LIFECYCLE_TECHNIQUE_ACTIVE)
                || tag.m_128441_(STATE_SCHEMA);
    }

    /**
     * Checks BloodOrbManager's own state first, then each ORB_STATE_KEYS entry, stopping at the
     * first one found.
     */
    private static boolean hasManagedOrbState(ServerPlayer player) {
        if (BloodOrbManager.hasPlayerState(player)) {
            return true;
        }
        CompoundTag tag = player.getPersistentData();
        for (String key : ORB_STATE_KEYS) {
            if (tag.m_128441_(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called on each held tick of an ability. For Convergence, when the player is orb-eligible and
     * not water-locked, it refreshes CONVERGENCE_HELD_TICK, which keeps a running drain alive. It
     * then starts a drain unless the finished lock, the hit lock or the cooldown applies. Any
     * other ability, missing variables or the cast lock stops the drain.
     */
    public static void tickHeldBloodAbility(LevelAccessor world, Entity entity) {
        if (world == null || world.m_5776_() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (isBloodRainCastLocked(player)) {
            stopConvergenceDrain(player);
            return;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            stopConvergenceDrain(player);
            return;
        }

        int ability = (int) Math.round(CursedFateBridge.getDoubleField(variables.get(), "AbilityToCast"));
        if (ability == CONVERGENCE_ABILITY && !isWaterLocked(player) && BloodOrbManager.isEligible(player)) {
            // Refreshed even when a start is blocked, so the finished lock and a running drain
            // both see the hold as continuous.
            player.getPersistentData().m_128356_(CONVERGENCE_HELD_TICK, player.m_9236_().m_46467_());
            if (player.getPersistentData().m_128471_(CONVERGENCE_FINISHED_HELD_LOCK)) {
                return;
            }
            if (!isConvergenceInterrupted(player) && !isConvergenceCoolingDown(player, variables.get())) {
                startConvergenceDrain(player);
            }
            return;
        }

        stopConvergenceDrain(player);
    }

    /**
     * Gate run before a held ability. During the cast lock, or for Convergence when a required
     * Death Painting is missing, it stops the drain and returns true; otherwise it returns false.
     */
    public static boolean beforeHeldBloodAbility(LevelAccessor world, Entity entity) {
        if (world == null || world.m_5776_() || !(entity instanceof ServerPlayer player)) {
            return false;
        }
        if (isBloodRainCastLocked(player)) {
            stopConvergenceDrain(player);
            return true;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            return false;
        }

        int ability = (int) Math.round(CursedFateBridge.getDoubleField(variables.get(), "AbilityToCast"));
        if (ability == CONVERGENCE_ABILITY && convergenceRequiresDeathPainting(player)) {
            stopConvergenceDrain(player);
            showConvergenceRequirement(player);
            return true;
        }
        return false;
    }

    /**
     * True only when orbs are enabled, the Death Painting requirement is on, and the player lacks
     * it.
     */
    private static boolean convergenceRequiresDeathPainting(ServerPlayer player) {
        return ChosoAdditionsBalance.getBoolean("orbs.enabled")
                && ChosoAdditionsBalance.getBoolean("orbs.require_death_painting")
                && !CursedFateBridge.hasDeathPainting(player);
    }

    /**
     * Sends the requirement message at most once per 20 ticks; holding the key would otherwise
     * resend it on every call.
     */
    private static void showConvergenceRequirement(ServerPlayer player) {
        long now = player.m_9236_().m_46467_();
        if (now < player.getPersistentData().m_128454_(CONVERGENCE_REQUIREMENT_MESSAGE_UNTIL)) {
            return;
        }
        player.getPersistentData().m_128356_(CONVERGENCE_REQUIREMENT_MESSAGE_UNTIL, now + 20L);
        player.m_5661_(Component.m_237113_("\u00A75Death Painting\u00A7r is required to use \u00A7cConvergence\u00A7r."), true);
    }

    /**
     * Keeps Flowing Red Scale effects on a player who is in maximum output. Everything tracked is
     * removed instead if the feature is off, the technique is missing, the variables are
     * unavailable, maximum output is off, or frs.effects yields no valid effect. Otherwise stale
     * tracked effects are dropped first, and each configured effect is then topped up.
     */
    private static void refreshFlowingRedScaleEffects(ServerPlayer player) {
        if (!ChosoAdditionsBalance.getBoolean("frs.refresh_effects_enabled")
                || !CursedFateBridge.hasBloodManipulation(player)) {
            clearFlowingRedScaleEffects(player);
            return;
        }
        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty() || !CursedFateBridge.getBooleanField(variables.get(), MAXIMUM_OUTPUT_FIELD)) {
            clearFlowingRedScaleEffects(player);
            return;
        }

        List<EffectSpec> effects = flowingRedScaleEffects();
        if (effects.isEmpty()) {
            clearFlowingRedScaleEffects(player);
            return;
        }
        syncFlowingRedScaleEffects(player, effects);

        for (EffectSpec spec : effects) {
            refreshFlowingRedScaleEffect(player, spec.effect, FRS_EFFECT_DURATION_TICKS, FRS_EFFECT_REFRESH_THRESHOLD_TICKS, spec.amplifier);
        }
    }

    /**
     * Removes tracked effects that are no longer in the configured set, then rewrites the tracked
     * list from the current configuration. Effects whose registry key cannot be found are left out
     * of the list.
     */
    private static void syncFlowingRedScaleEffects(ServerPlayer player, List<EffectSpec> effects) {
        Set<String> active = new HashSet<>();
        for (EffectSpec spec : effects) {
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(spec.effect);
            if (key != null) {
                active.add(key.toString());
            }
        }
        for (String tracked : trackedFlowingRedScaleEffectIds(player)) {
            if (!active.contains(tracked)) {
                removeTrackedFlowingRedScaleEffect(player, tracked);
            }
        }
        player.getPersistentData().m_128379_(FRS_EFFECTS_ACTIVE, !active.isEmpty());
        player.getPersistentData().m_128359_(FRS_TRACKED_EFFECTS, String.join(",", active));
    }

    /**
     * Removes the tracked effects and both keys, returning early when neither key holds anything.
     * If the flag says effects are active but the list is empty, the current configuration is used
     * as the list of effects to remove.
     */
    private static void clearFlowingRedScaleEffects(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        if (!player.getPersistentData().m_128471_(FRS_EFFECTS_ACTIVE)
                && player.getPersistentData().m_128461_(FRS_TRACKED_EFFECTS).isBlank()) {
            return;
        }
        Set<String> trackedEffects = trackedFlowingRedScaleEffectIds(player);
        if (trackedEffects.isEmpty() && player.getPersistentData().m_128471_(FRS_EFFECTS_ACTIVE)) {
            for (EffectSpec spec : flowingRedScaleEffects()) {
                ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(spec.effect);
                if (key != null) {
                    trackedEffects.add(key.toString());
                }
            }
        }
        for (String tracked : trackedEffects) {
            removeTrackedFlowingRedScaleEffect(player, tracked);
        }
        player.getPersistentData().m_128473_(FRS_EFFECTS_ACTIVE);
        player.getPersistentData().m_128473_(FRS_TRACKED_EFFECTS);
    }

    /**
     * Parses the stored comma-separated list, trimming entries and skipping empty ones. The
     * returned set is a new mutable set that callers may add to.
     */
    private static Set<String> trackedFlowingRedScaleEffectIds(ServerPlayer player) {
        Set<String> tracked = new HashSet<>();
        String raw = player.getPersistentData().m_128461_(FRS_TRACKED_EFFECTS);
        if (raw.isBlank()) {
            return tracked;
        }
        for (String part : raw.split(",")) {
            String id = part.trim();
            if (!id.isEmpty()) {
                tracked.add(id);
            }
        }
        return tracked;
    }

    /**
     * An unparsable id or an unknown effect is ignored. When the effect is no longer configured,
     * its configured amplifier reads as -1, so it is removed whatever its level.
     */
    private static void removeTrackedFlowingRedScaleEffect(ServerPlayer player, String idText) {
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        if (id == null) {
            return;
        }
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
        MobEffectInstance current = effect == null ? null : player.m_21124_(effect);
        int configuredAmplifier = configuredFlowingRedScaleAmplifier(effect);
        // Only remove effects at or below the configured level so stronger effects from other sources survive.
        if (current != null && (configuredAmplifier < 0 || current.m_19564_() <= configuredAmplifier)) {
            player.m_21195_(effect);
        }
    }

    /**
     * Returns the highest amplifier configured for this effect, or -1 when the effect is null or
     * not configured.
     */
    private static int configuredFlowingRedScaleAmplifier(MobEffect effect) {
        if (effect == null) {
            return -1;
        }
        return flowingRedScaleEffects().stream()
                .filter(spec -> spec.effect == effect)
                .mapToInt(spec -> spec.amplifier)
                .max()
                .orElse(-1);
    }

    /**
     * Applies the effect unless a stronger one is present. Example with configured amplifier 1 and
     * threshold 40: no effect, or one at amplifier 0, is replaced by a 300-tick instance at
     * amplifier 1. An equal one with 200 ticks left is left alone; once it reaches 40 ticks, it is
     * renewed for 300.
     */
    private static void refreshFlowingRedScaleEffect(ServerPlayer player, MobEffect effect, int duration, int threshold, int amplifier) {
        MobEffectInstance existing = player.m_21124_(effect);
        if (existing != null && existing.m_19564_() > amplifier) {
            return;
        }
        if (existing == null
                || existing.m_19564_() < amplifier
                || existing.m_19557_() <= threshold) {
            player.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false));
        }
    }

    /**
     * Reads frs.effects as entries split on commas or semicolons, for example 'minecraft:speed 2;
     * minecraft:resistance'. Invalid entries are dropped silently, and the list is rebuilt on
     * every call.
     */
    private static List<EffectSpec> flowingRedScaleEffects() {
        String configured = ChosoAdditionsBalance.getString("frs.effects");
        if (configured.isBlank()) {
            return List.of();
        }
        return List.of(configured.split("[,;]")).stream()
                .map(ChosoBloodManipulationController::parseEffectSpec)
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * Parses 'id level', where the level is 1-based. 'minecraft:speed 2' gives amplifier 1, and a
     * missing or non-numeric level counts as 1 (amplifier 0). The result is clamped to 0..255, so
     * a level of 0 or less also gives amplifier 0.
     */
    private static Optional<EffectSpec> parseEffectSpec(String raw) {
        String spec = raw == null ? "" : raw.trim();
        if (spec.isEmpty()) {
            return Optional.empty();
        }
        String[] parts = spec.split("\\s+");
        String idText = parts[0].trim();
        int level = 1;
        if (parts.length > 1) {
            try {
                level = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException ignored) {
                level = 1;
            }
        }
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        if (id == null) {
            return Optional.empty();
        }
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id);
        if (effect == null) {
            return Optional.empty();
        }
        return Optional.of(new EffectSpec(effect, Math.max(0, Math.min(255, level - 1))));
    }

    /**
     * A parsed Flowing Red Scale entry: the resolved effect and its 0-based amplifier.
     */
    private record EffectSpec(MobEffect effect, int amplifier) {
    }

    /**
     * Runs before Piercing Blood starts charging. Underwater with the technique, it cancels the
     * charge, the interrupt lock and secret slashes, then returns true. During the interrupt lock
     * it returns true. A secret slash press takes over the start. Otherwise it closes the feint
     * window and returns false.
     */
    public static boolean beforePiercingBlood(LevelAccessor world, Entity entity) {
        if (world == null || world.m_5776_() || !(entity instanceof ServerPlayer player)) {
            return false;
        }
        if (isWaterLocked(player) && CursedFateBridge.hasBloodManipulation(player)) {
            cancelPiercingBlood(player, true);
            clearPiercingBloodInterrupt(player);
            clearSecretBloodSlashes(player);
            return true;
        }
        if (isPiercingBloodInterrupted(player) && CursedFateBridge.hasBloodManipulation(player)) {
            return true;
        }
        // When secret slash charges exist, the press fires a slash, or returns true without firing
        // when no target is found.
        if (handleSecretBloodSlashStart(world, player)) {
            return true;
        }
        // Starting a normal charge closes the window in which a feint could be turned into secret
        // slash charges.
        clearSecretBloodSlashFeint(player);
        return false;
    }

    /**
     * Runs when Piercing Blood is released. Checks run in order: water lock, an open secret slash
     * press, the interrupt lock, a short-charge feint, and finally the buffed orb release. The
     * buffed release needs orb eligibility, maximum output, enough effective orbs, at least
     * pb.buffed_min_charge_ticks of charge, and the extra CE. Any unmet buffed condition returns
     * false.
     */
    public static boolean beforePiercingBloodStop(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (world == null || world.m_5776_() || !(entity instanceof ServerPlayer player)) {
            return false;
        }
        if (isWaterLocked(player) && CursedFateBridge.hasBloodManipulation(player)) {
            cancelPiercingBlood(player, true);
            clearPiercingBloodInterrupt(player);
            clearSecretBloodSlashes(player);
            return true;
        }
        // While a slash is held or charges remain, releasing only ends the press; it never becomes
        // a normal or buffed release.
        if (finishSecretBloodSlashPress(player)) {
            return true;
        }
        if (isPiercingBloodInterrupted(player) && CursedFateBridge.hasBloodManipulation(player)) {
            cancelPiercingBlood(player, true);
            clearPiercingBloodInterrupt(player);
            return true;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            return false;
        }

        // PiercingBloodNum is compared below with tick thresholds as the charge length.
        double chargeTicks = player.getPersistentData().m_128459_("PiercingBloodNum");
        // The feint needs only the technique, not orb eligibility, so it is checked before the
        // eligibility gate.
        if (CursedFateBridge.hasBloodManipulation(player)
                && handlePiercingBloodFeint(world, player, variables.get(), chargeTicks)) {
            return true;
        }
        if (!BloodOrbManager.isEligible(player)) {
            return false;
        }
        if (!CursedFateBridge.getBooleanField(variables.get(), MAXIMUM_OUTPUT_FIELD)) {
            return false;
        }

        // A pb.orb_cost of 0 or less turns the buffed release off entirely.
        int orbCost = Math.max(0, ChosoAdditionsBalance.getInt("pb.orb_cost"));
        if (orbCost <= 0 || BloodOrbManager.effectiveOrbs(player) < orbCost
                || chargeTicks < Math.max(0, ChosoAdditionsBalance.getInt("pb.buffed_min_charge_ticks"))) {
            return false;
        }
        // CE is paid before the orbs are taken; both must succeed for the buffed release to
        // happen.
        if (!payBuffedPiercingBloodExtraCost(player, variables.get(), chargeTicks)) {
            return false;
        }
        if (!BloodOrbManager.consumeEffectiveOrbs(player, orbCost)) {
            return false;
        }

        // After payment, the steps are: stop the hold effect, deal the pulses, play the release
        // animation with its delayed resets, clear the charge keys without an immediate reset, and
        // set the buffed cooldown.
        stopPiercingBloodHoldVfx(player);
        releaseBuffedPiercingBlood(world, player, variables.get());
        sendAnimation(player, "piercingbloodrelease");
        schedulePiercingBloodAnimationReset(player, PB_RELEASE_ANIMATION_RESET_TICKS);
        cancelPiercingBlood(player, false);
        AbilityCooldownSetProcedure.execute(world, player,
                ChosoAdditionsBalance.get("pb.buffed_cooldown"));
        return true;
    }

    /**
     * Turns a short charge into a feint. Example: feint enabled, a 10-tick maximum and a refund of
     * 0.5 per tick; releasing at 6 ticks refunds 3 CE, capped at CursedEnegryMax when that is
     * above 0. The charge is cancelled and Piercing Blood is locked for 14 ticks (12 + 2). With
     * secret slashes enabled, a window of at least 1 tick opens for a Flowing Red Scale cast to
     * claim charges.
     */
    private static boolean handlePiercingBloodFeint(LevelAccessor world, ServerPlayer player, Object variables,
            double chargeTicks) {
        if (!ChosoAdditionsBalance.getBoolean("pb.feint_enabled")
                || chargeTicks <= 0.0D
                || chargeTicks > Math.max(0, ChosoAdditionsBalance.getInt("pb.feint_max_charge_ticks"))) {
            return false;
        }
        double refund = chargeTicks * Math.max(0.0D, ChosoAdditionsBalance.get("pb.feint_refund_ce_per_tick"));
        if (refund > 0.0D) {
            double currentCe = CursedFateBridge.getDoubleField(variables, CE_FIELD);
            double maxCe = CursedFateBridge.getDoubleField(variables, "CursedEnegryMax");
            // A maximum of 0 or less is treated as no cap.
            double refundedCe = maxCe > 0.0D ? Math.min(maxCe, currentCe + refund) : currentCe + refund;
            if (CursedFateBridge.setDoubleField(variables, CE_FIELD, refundedCe)) {
                CursedFateBridge.syncPlayerVariables(variables, player);
            }
        }
        cancelPiercingBlood(player, false);
        stopPiercingBloodHoldVfx(player);
        schedulePiercingBloodAnimationReset(player, PB_FEINT_ANIMATION_RESET_TICKS);
        clearPiercingBloodInterrupt(player);
        // Written after clearPiercingBloodInterrupt, so the feint's own lock replaces any earlier
        // one.
        player.getPersistentData().m_128356_(PB_INTERRUPTED_UNTIL,
                player.m_9236_().m_46467_() + PB_FEINT_ANIMATION_RESET_TICKS + PB_CANCEL_ANIMATION_RESET_TICKS);
        if (ChosoAdditionsBalance.getBoolean("secret_slash.enabled")) {
            player.getPersistentData().m_128356_(SECRET_SLASH_FEINT_UNTIL,
                    player.m_9236_().m_46467_()
                            + Math.max(1, ChosoAdditionsBalance.getInt("secret_slash.feint_window_ticks")));
        }
        AbilityCooldownSetProcedure.execute(world, player,
                ChosoAdditionsBalance.get("pb.feint_cooldown"));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_184214_,
                SoundSource.PLAYERS, 0.6F, 1.5F);
        return true;
    }

    /**
     * Consumes the feint window whether or not charges are granted. It needs an open window,
     * secret slashes enabled, Chant on, and at least secret_slash.required_orbs stored orbs. Those
     * orbs are consumed, and the granted count is stored both as the remaining count and as the
     * total.
     */
    private static void tryActivateSecretBloodSlashes(ServerPlayer player, Object variables) {
        long now = player.m_9236_().m_46467_();
        long feintUntil = player.getPersistentData().m_128454_(SECRET_SLASH_FEINT_UNTIL);
        if (feintUntil <= 0L || now > feintUntil) {
            clearSecretBloodSlashFeint(player);
            return;
        }
        clearSecretBloodSlashFeint(player);
        if (!ChosoAdditionsBalance.getBoolean("secret_slash.enabled")
                || !CursedFateBridge.getBooleanField(variables, "Chant")) {
            return;
        }
        int requiredOrbs = Math.max(1, ChosoAdditionsBalance.getInt("secret_slash.required_orbs"));
        // Stored orbs are checked here, while the buffed release counts effective orbs.
        if (BloodOrbManager.storedOrbs(player) < requiredOrbs
                || !BloodOrbManager.consumeOrbs(player, requiredOrbs)) {
            return;
        }
        int charges = Math.max(1, ChosoAdditionsBalance.getInt("secret_slash.granted_charges"));
        player.getPersistentData().m_128405_(SECRET_SLASH_CHARGES, charges);
        player.getPersistentData().m_128405_(SECRET_SLASH_TOTAL_CHARGES, charges);
        // A new grant starts unheld, so the next press can fire at once.
        player.getPersistentData().m_128473_(SECRET_SLASH_HELD);
        syncSecretBloodSlashIndicators(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.9F, 0.55F);
    }

    /**
     * Handles a Piercing Blood press while slash charges exist. A press already marked held only
     * refreshes its heartbeat. With charges but no target, the press is swallowed without spending
     * a charge. Otherwise one charge is spent and the slash is launched; the cooldown is the final
     * one when this was the last charge. Returns false only when there are no charges or the
     * charges are dropped as invalid.
     */
    private static boolean handleSecretBloodSlashStart(LevelAccessor world, ServerPlayer player) {
        if (player.getPersistentData().m_128471_(SECRET_SLASH_HELD)) {
            player.getPersistentData().m_128356_(SECRET_SLASH_LAST_START_TICK, player.m_9236_().m_46467_());
            return true;
        }

        // Charges are read clamped to 0, so a negative value acts like none.
        int charges = Math.max(0, player.getPersistentData().m_128451_(SECRET_SLASH_CHARGES));
        if (charges <= 0) {
            return false;
        }
        if (!ChosoAdditionsBalance.getBoolean("secret_slash.enabled")) {
            clearSecretBloodSlashes(player);
            return false;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty() || !CursedFateBridge.getBooleanField(variables.get(), MAXIMUM_OUTPUT_FIELD)) {
            clearSecretBloodSlashes(player);
            return false;
        }

        Entity target = findSecretBloodSlashTarget(player);
        if (target == null) {
            player.getPersistentData().m_128356_(SECRET_SLASH_LAST_START_TICK, player.m_9236_().m_46467_());
            return true;
        }
        // HELD is set before the charge is spent, so repeated start calls during this press hit
        // the first branch until the release or until the heartbeat lapses.
        player.getPersistentData().m_128379_(SECRET_SLASH_HELD, true);
        player.getPersistentData().m_128356_(SECRET_SLASH_LAST_START_TICK, player.m_9236_().m_46467_());
        if (charges <= 1) {
            player.getPersistentData().m_128473_(SECRET_SLASH_CHARGES);
        } else {
            player.getPersistentData().m_128405_(SECRET_SLASH_CHARGES, charges - 1);
        }
        syncSecretBloodSlashIndicators(player);
        cancelPiercingBlood(player, false);
        stopPiercingBloodHoldVfx(player);
        launchSecretBloodSlash(player, target);
        sendAnimation(player, "piercingbloodrelease");
        schedulePiercingBloodAnimationReset(player, PB_RELEASE_ANIMATION_RESET_TICKS);
        // charges is the count before spending, so 1 means this slash used the last charge.
        double cooldown = charges <= 1
                ? ChosoAdditionsBalance.get("secret_slash.final_pb_cooldown")
                : ChosoAdditionsBalance.get("secret_slash.cooldown");
        AbilityCooldownSetProcedure.execute(world, player, cooldown);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.9F, 0.7F);
        return true;
    }

    /**
     * On release, if a slash is held or charges remain, clears the held flag and its heartbeat,
     * cancels the charge keys and returns true. This keeps the release away from the normal
     * Piercing Blood path.
     */
    private static boolean finishSecretBloodSlashPress(ServerPlayer player) {
        boolean held = player.getPersistentData().m_128471_(SECRET_SLASH_HELD);
        boolean hasCharges = player.getPersistentData().m_128451_(SECRET_SLASH_CHARGES) > 0;
        if (!held && !hasCharges) {
            return false;
        }
        player.getPersistentData().m_128473_(SECRET_SLASH_HELD);
        player.getPersistentData().m_128473_(SECRET_SLASH_LAST_START_TICK);
        cancelPiercingBlood(player, false);
        stopPiercingBloodHoldVfx(player);
        return true;
    }

    /**
     * Finds the living entity nearest the eyes along the look line, excluding the player, orb
     * visuals and ability mobs. With range 9 and hitbox 2, boxes grown by 2 are centred 1, 3, 5, 7
     * and 9 blocks out. Overlapping boxes can return an entity twice, which only repeats the
     * distance check.
     */
    private static Entity findSecretBloodSlashTarget(ServerPlayer player) {
        double range = Math.max(1.0D, ChosoAdditionsBalance.get("secret_slash.target_range"));
        double hitbox = SECRET_SLASH_TARGET_HITBOX;
        Vec3 origin = player.m_146892_();
        Vec3 direction = player.m_20154_().m_82541_();
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        // Sample boxes along the look direction and keep the closest living hit.
        for (double distance = 1.0D; distance <= range; distance += Math.max(1.0D, hitbox)) {
            Vec3 center = origin.m_82549_(direction.m_82490_(distance));
            for (Entity candidate : player.m_9236_().m_6443_(
                    Entity.class,
                    new AABB(center, center).m_82400_(hitbox),
                    entity -> entity != player
                            && !BloodOrbManager.isOrbVisual(entity)
                            && !BloodOrbManager.isAbilityMob(entity)
                            && entity instanceof LivingEntity living
                            && living.m_6084_()
            )) {
                double distanceSqr = candidate.m_20238_(origin);
                if (distanceSqr < bestDistance) {
                    bestDistance = distanceSqr;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Launches one slash at the target. Without the effect, or if the visual cannot be created,
     * the impact is simply queued 8 ticks ahead. Otherwise a tagged visual is spawned in front of
     * the owner and moved by 8 queued steps, and the last step applies the impact.
     */
    private static void launchSecretBloodSlash(ServerPlayer owner, Entity target) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || !(target instanceof LivingEntity livingTarget)
                || !livingTarget.m_6084_()) {
            return;
        }

        int travelTicks = SECRET_SLASH_TRAVEL_TICKS;
        UUID targetId = target.m_20148_();
        if (!ChosoAdditionsBalance.getBoolean("secret_slash.vfx_enabled")) {
            CursedfateMod.queueServerWork(travelTicks, () -> applySecretBloodSlashImpact(owner, level, targetId));
            return;
        }
        Entity visual = CursedfateModEntities.VFX_BLOODSLASH.get().m_20615_(level);
        if (visual == null) {
            CursedfateMod.queueServerWork(travelTicks, () -> applySecretBloodSlashImpact(owner, level, targetId));
            return;
        }

        Vec3 look = owner.m_20154_();
        // Pitch is dropped so the start point is level with the owner. Looking straight up or down
        // leaves no horizontal part, so a direction is rebuilt from the yaw.
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontalLook.m_82556_() <= EPSILON) {
            horizontalLook = Vec3.m_82498_(0.0F, owner.m_146908_());
        }
        Vec3 start = owner.m_20182_().m_82520_(0.0D, SECRET_SLASH_LAUNCH_HEIGHT, 0.0D)
                .m_82549_(horizontalLook.m_82541_().m_82490_(1.0D));
        // Aims at 55% of the target's height.
        Vec3 initialDestination = livingTarget.m_20182_().m_82520_(0.0D, livingTarget.m_20206_() * 0.55D, 0.0D);
        visual.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, owner.m_146908_(), owner.m_146909_());
        visual.m_7618_(EntityAnchorArgument.Anchor.EYES, initialDestination);
        visual.m_20331_(true);
        visual.m_20242_(true);
        visual.m_20225_(true);
        visual.m_20256_(Vec3.f_82478_);
        visual.f_19794_ = true;
        if (visual instanceof Mob mob) {
            mob.m_21557_(true);
        }
        // The tags let clearSecretBloodSlashProjectilesEverywhere and
        // replaceSecretBloodSlashVfxCommand recognise the visual. markTargetIgnoredVisual is
        // applied before the visual is added to the level.
        visual.getPersistentData().m_128379_(SECRET_SLASH_VISUAL, true);
        visual.getPersistentData().m_128359_(SECRET_SLASH_VISUAL_OWNER, owner.m_20149_());
        BloodOrbManager.markTargetIgnoredVisual(visual);
        level.m_7967_(visual);

        // Each tick moves the visual a fraction of the remaining distance toward the target; the last step hits.
        for (int step = 1; step <= travelTicks; step++) {
            int currentStep = step;
            CursedfateMod.queueServerWork(currentStep, () -> {
                // Losing orb eligibility, or a target that is gone or dead, discards the visual
                // and cancels the hit for that step.
                if (!BloodOrbManager.isEligible(owner)) {
                    discardSecretBloodSlashVisual(visual);
                    return;
                }
                Entity currentTarget = level.m_8791_(targetId);
                if (!(currentTarget instanceof LivingEntity living) || !living.m_6084_()) {
                    discardSecretBloodSlashVisual(visual);
                    return;
                }
                Vec3 destination = living.m_20182_().m_82520_(0.0D, living.m_20206_() * 0.55D, 0.0D);
                if (!visual.m_213877_()) {
                    // remaining counts down from 8 to 1. Step 1 covers 1/8 of the gap, step 7
                    // covers half of it, and step 8 covers the whole rest, ending on the target
                    // even if it moved.
                    int remaining = Math.max(1, travelTicks - currentStep + 1);
                    Vec3 next = visual.m_20182_().m_82549_(destination.m_82546_(visual.m_20182_()).m_82490_(1.0D / remaining));
                    visual.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_, visual.m_146908_(), visual.m_146909_());
                    visual.m_7618_(EntityAnchorArgument.Anchor.EYES, destination);
                    visual.m_20256_(Vec3.f_82478_);
                }
                // The impact and discard happen on the last step even when the visual was already
                // removed.
                if (currentStep >= travelTicks) {
                    applySecretBloodSlashImpact(owner, level, targetId);
                    discardSecretBloodSlashVisual(visual);
                }
            });
        }
    }

    /**
     * Returns the secret saw command for a tagged slash visual and the given command unchanged for
     * any other entity.
     */
    public static String replaceSecretBloodSlashVfxCommand(Entity entity, String originalCommand) {
        if (entity == null || !entity.getPersistentData().m_128471_(SECRET_SLASH_VISUAL)) {
            return originalCommand;
        }
        return secretBloodSlashVfxCommand(ChosoAdditionsBalance.get("secret_slash.vfx_scale"));
    }

    /**
     * Clamps the scale to 0.1..3 and rounds it to 3 decimals: 1.23456 becomes 1.235, and 5 becomes
     * 3.0.
     */
    private static String secretBloodSlashVfxCommand(double requestedScale) {
        double scale = Math.max(0.1D, Math.min(3.0D, requestedScale));
        String value = Double.toString(Math.round(scale * 1000.0D) / 1000.0D);
        return "/photon fx photon:" + SECRET_SLASH_VFX + " entity @s 0 0 0 0 0 0 "
                + value + " " + value + " " + value + " 0 false false look";
    }

    /**
     * Keeps the charge indicators in step with SECRET_SLASH_CHARGES. With no charges, or any
     * visual option off, indicators are removed only if SECRET_SLASH_INDICATOR_COOLDOWN exists;
     * that key is written whenever a full sync has run. Otherwise, indicators beyond the wanted
     * count (at most 20) are discarded from the high-index end, and missing ones are spawned. All
     * are then reindexed and placed, and their effect is replayed once every 10 calls.
     */
    private static void syncSecretBloodSlashIndicators(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        int desired = Math.max(0, player.getPersistentData().m_128451_(SECRET_SLASH_CHARGES));
        if (desired <= 0 || !ChosoAdditionsBalance.getBoolean("secret_slash.vfx_enabled")
                || !ChosoAdditionsBalance.getBoolean("secret_slash.charge_indicators_enabled")
                || !ChosoAdditionsBalance.getBoolean("orbs.visual_enabled")) {
            if (player.getPersistentData().m_128441_(SECRET_SLASH_INDICATOR_COOLDOWN)) {
                clearSecretBloodSlashIndicators(player);
            }
            return;
        }

        desired = Math.min(desired, ORB_VISUAL_MAX_ENTITIES);
        List<Entity> visuals = findSecretBloodSlashIndicators(player);
        if (visuals.size() > desired) {
            for (int i = desired; i < visuals.size(); i++) {
                discardSecretBloodSlashVisual(visuals.get(i));
            }
        } else if (visuals.size() < desired) {
            spawnSecretBloodSlashIndicators(player, level, visuals.size(), desired - visuals.size());
        }

        // Queried again so the list includes newly spawned indicators and leaves out discarded
        // ones.
        visuals = findSecretBloodSlashIndicators(player);
        // Kept at least 1 so the angle calculation never divides by zero.
        int total = Math.max(1, visuals.size());
        for (int i = 0; i < visuals.size(); i++) {
            Entity visual = visuals.get(i);
            visual.getPersistentData().m_128405_(SECRET_SLASH_INDICATOR_INDEX, i);
            positionSecretBloodSlashIndicator(player, visual, total, i);
        }

        // A positive value only counts down; the effects below play when it has reached 0.
        int cooldown = player.getPersistentData().m_128451_(SECRET_SLASH_INDICATOR_COOLDOWN);
        if (cooldown > 0) {
            player.getPersistentData().m_128405_(SECRET_SLASH_INDICATOR_COOLDOWN, cooldown - 1);
            return;
        }

        // Re-run the effect every 10 ticks.
        player.getPersistentData().m_128405_(SECRET_SLASH_INDICATOR_COOLDOWN, ORB_VISUAL_INTERVAL_TICKS - 1);
        for (Entity visual : visuals) {
            runSecretBloodSlashVfx(visual);
        }
    }

    /**
     * Spawns amount armor stands, starting at index existing. Each is tagged with owner and index,
     * set up through ArmorStandAccessor as a small marker, marked as an ignored target, and placed
     * on the orbit before being added. Spawning stops at the first stand that cannot be created.
     */
    private static void spawnSecretBloodSlashIndicators(ServerPlayer player, ServerLevel level, int existing, int amount) {
        int total = existing + amount;
        for (int i = 0; i < amount; i++) {
            ArmorStand visual = EntityType.f_20529_.m_20615_(level);
            if (visual == null) {
                return;
            }
            int index = existing + i;
            visual.getPersistentData().m_128379_(SECRET_SLASH_INDICATOR, true);
            visual.getPersistentData().m_128359_(SECRET_SLASH_INDICATOR_OWNER, player.m_20149_());
            visual.getPersistentData().m_128405_(SECRET_SLASH_INDICATOR_INDEX, index);
            visual.m_6842_(true);
            visual.m_20331_(true);
            visual.m_20242_(true);
            visual.m_20225_(true);
            ((ArmorStandAccessor) visual).chosoAdditions$setMarker(true);
            ((ArmorStandAccessor) visual).chosoAdditions$setSmall(true);
            visual.m_31678_(true);
            visual.f_19794_ = true;
            visual.m_20256_(Vec3.f_82478_);
            visual.f_19812_ = false;
            BloodOrbManager.markTargetIgnoredVisual(visual);
            positionSecretBloodSlashIndicator(player, visual, Math.max(1, total), index);
            level.m_7967_(visual);
            // The effect command is queued one tick ahead, after the stand has been added to the
            // level.
            CursedfateMod.queueServerWork(1, () -> runSecretBloodSlashVfx(visual));
        }
    }

    /**
     * Places indicator index of total on a circle around the player. Example with 3 indicators:
     * they sit 120 degrees apart, the ring turns 0.12 radians per tick (about 52 ticks per full
     * turn), and each one bobs up to 0.15 blocks at twice the angle.
     */
    private static void positionSecretBloodSlashIndicator(ServerPlayer player, Entity visual, int total, int index) {
        double radius = ORB_VISUAL_ORBIT_RADIUS;
        double angle = (Math.PI * 2.0D * index / Math.max(1, total))
                + player.m_9236_().m_46467_() * ORB_VISUAL_ORBIT_SPEED;
        double x = player.m_20185_() + Math.cos(angle) * radius;
        double y = player.m_20186_() + ORB_VISUAL_ORBIT_HEIGHT + Math.sin(angle * 2.0D) * 0.15D;
        double z = player.m_20189_() + Math.sin(angle) * radius;
        visual.m_7678_(x, y, z, player.m_146908_(), 0.0F);
        visual.m_20256_(Vec3.f_82478_);
        visual.f_19789_ = 0.0F;
        visual.f_19794_ = true;
        visual.f_19812_ = false;
    }

    /**
     * Looks only within 32 blocks of the player's box, and sorts by stored index so trimming
     * removes the highest indices first.
     */
    private static List<Entity> findSecretBloodSlashIndicators(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return List.of();
        }
        String owner = player.m_20149_();
        return level.m_6443_(Entity.class, player.m_20191_().m_82400_(32.0D), entity ->
                entity.getPersistentData().m_128471_(SECRET_SLASH_INDICATOR)
                        && owner.equals(entity.getPersistentData().m_128461_(SECRET_SLASH_INDICATOR_OWNER))
        ).stream()
                .sorted(Comparator.comparingInt(entity -> Math.max(0, entity.getPersistentData().m_128451_(SECRET_SLASH_INDICATOR_INDEX))))
                .toList();
    }

    private static void runSecretBloodSlashVfx(Entity visual) {
        if (visual == null || visual.m_213877_()) {
            return;
        }
        runCommand(visual, secretBloodSlashVfxCommand(ChosoAdditionsBalance.get("secret_slash.vfx_scale")));
    }

    /**
     * Removes indicators in every level, along with the cooldown key that marks them as present.
     */
    public static void clearSecretBloodSlashIndicators(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearSecretBloodSlashIndicatorsEverywhere(player);
        player.getPersistentData().m_128473_(SECRET_SLASH_INDICATOR_COOLDOWN);
    }

    /**
     * Scans every server level. Entities are copied into a list first, so discarding does not run
     * while iterating the level's own collection.
     */
    private static void clearSecretBloodSlashIndicatorsEverywhere(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        String owner = player.m_20149_();
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            List<Entity> entities = new ArrayList<>();
            level.m_8583_().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity.getPersistentData().m_128471_(SECRET_SLASH_INDICATOR)
                        && owner.equals(entity.getPersistentData().m_128461_(SECRET_SLASH_INDICATOR_OWNER))) {
                    discardSecretBloodSlashVisual(entity);
                }
            }
        }
    }

    /**
     * Same scan as for indicators, but matching slash projectiles by their owner tag.
     */
    private static void clearSecretBloodSlashProjectilesEverywhere(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        String owner = player.m_20149_();
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            List<Entity> entities = new ArrayList<>();
            level.m_8583_().forEach(entities::add);
            for (Entity entity : entities) {
                if (entity.getPersistentData().m_128471_(SECRET_SLASH_VISUAL)
                        && owner.equals(entity.getPersistentData().m_128461_(SECRET_SLASH_VISUAL_OWNER))) {
                    discardSecretBloodSlashVisual(entity);
                }
            }
        }
    }

    /**
     * Clears a player's Blood Rain clouds across all levels; each match has its emitters removed
     * before it is discarded.
     */
    public static void clearBloodRainVisualsEverywhere(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        String owner = player.m_20149_();
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            List<Entity> entities = new ArrayList<>();
            level.m_8583_().forEach(entities::add);
            for (Entity entity : entities) {
                if (isManagedBloodRainVisual(entity)
                        && owner.equals(entity.getPersistentData().m_128461_(BLOOD_RAIN_VISUAL_OWNER))) {
                    discardBloodRainVisual(entity);
                }
            }
        }
    }

    /**
     * Removes the saw effect from the entity before discarding it. Entities already removed are
     * skipped.
     */
    private static void discardSecretBloodSlashVisual(Entity visual) {
        if (visual == null || visual.m_213877_()) {
            return;
        }
        runCommand(visual, "/photon fx remove entity @s true photon:" + SECRET_SLASH_VFX);
        visual.m_146870_();
    }

    /**
     * Deals one slash. It is skipped if the owner left, changed level or lost eligibility, or if
     * the target is gone, dead, an orb visual or an ability mob. Damage is half of
     * (InnateDamageBoost + 20), times the total multiplier, split over the granted charges.
     * Example: boost 10, multiplier 1.5 and 3 charges give 15 × 1.5 / 3 = 7.5 per slash, with
     * secret_slash.minimum_damage as a floor.
     */
    private static void applySecretBloodSlashImpact(ServerPlayer owner, ServerLevel level, UUID targetId) {
        if (owner == null || owner.m_213877_() || owner.m_9236_() != level || !BloodOrbManager.isEligible(owner)) {
            return;
        }
        Entity target = level.m_8791_(targetId);
        if (!(target instanceof LivingEntity living) || !living.m_6084_()
                || BloodOrbManager.isOrbVisual(target) || BloodOrbManager.isAbilityMob(target)) {
            return;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(owner);
        double innateBoost = variables.map(value -> CursedFateBridge.getDoubleField(value, "InnateDamageBoost"))
                .orElse(0.0D);
        double piercingBloodDamage = Math.max(0.0D, (innateBoost + 20.0D) / 2.0D);
        int totalCharges = Math.max(1, owner.getPersistentData().m_128451_(SECRET_SLASH_TOTAL_CHARGES));
        double damage = piercingBloodDamage
                * Math.max(0.0D, ChosoAdditionsBalance.get("secret_slash.total_pb_damage_multiplier"))
                / totalCharges;
        double minimumDamage = Math.max(0.0D, ChosoAdditionsBalance.get("secret_slash.minimum_damage"));
        DamageSource source = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(CURSEDFATE_INNATE),
                owner
        );
        // Neutralise the chant damage boost for this hit and restore it afterwards.
        Object ownerVariables = variables.orElse(null);
        // The restore is skipped when setting 1.0 failed; finally restores the original value even
        // if hurtWithFloor throws.
        double originalChantDamageBoost = ownerVariables == null
                ? 1.0D
                : CursedFateBridge.getDoubleField(ownerVariables, "ChantDamageBoost");
        boolean restoreChantDamageBoost = ownerVariables != null
                && CursedFateBridge.setDoubleField(ownerVariables, "ChantDamageBoost", 1.0D);
        try {
            hurtWithFloor(living, source, damage, minimumDamage,
                    ChosoAdditionsBalance.getBoolean("secret_slash.reset_hurt_invulnerability"),
                    ChosoAdditionsBalance.getBoolean("secret_slash.minimum_damage_can_kill"));
        } finally {
            if (restoreChantDamageBoost) {
                CursedFateBridge.setDoubleField(ownerVariables, "ChantDamageBoost", originalChantDamageBoost);
            }
        }
        // Stun ticks come straight from the setting; 0 skips the effect.
        int stunTicks = Math.max(0, ChosoAdditionsBalance.getInt("secret_slash.stun_ticks"));
        if (stunTicks > 0) {
            living.m_7292_(new MobEffectInstance(CursedfateModMobEffects.MOVEMENT_STUN.get(), stunTicks, 0, false, false));
        }
        if (ChosoAdditionsBalance.getBoolean("secret_slash.vfx_enabled")) {
            runCommand(target, "/photon fx photon:bloodspill entity @s 0 1 0 0 0 0 0 false true");
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12313_,
                SoundSource.PLAYERS, 1.0F, 0.75F);
    }

    /**
     * Without charges, indicators are cleared once, since the cooldown key marks that they exist.
     * With charges, losing any condition (feature off, technique gone, variables missing, maximum
     * output off) drops all secret slash state; otherwise the indicators are synced.
     */
    private static void tickSecretBloodSlashes(ServerPlayer player) {
        if (player.getPersistentData().m_128451_(SECRET_SLASH_CHARGES) <= 0) {
            if (player.getPersistentData().m_128441_(SECRET_SLASH_INDICATOR_COOLDOWN)) {
                clearSecretBloodSlashIndicators(player);
            }
            return;
        }
        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (!ChosoAdditionsBalance.getBoolean("secret_slash.enabled")
                || !CursedFateBridge.hasBloodManipulation(player)
                || variables.isEmpty()
                || !CursedFateBridge.getBooleanField(variables.get(), MAXIMUM_OUTPUT_FIELD)) {
            clearSecretBloodSlashes(player);
            return;
        }
        syncSecretBloodSlashIndicators(player);
    }

    /**
     * The window stays usable through its last tick and is removed on the tick after.
     */
    private static void expireSecretBloodSlashFeint(ServerPlayer player) {
        long until = player.getPersistentData().m_128454_(SECRET_SLASH_FEINT_UNTIL);
        if (until > 0L && player.m_9236_().m_46467_() > until) {
            clearSecretBloodSlashFeint(player);
        }
    }

    /**
     * HELD lapses when no press start has refreshed LAST_START_TICK for more than 2 ticks; for
     * example, a last start at 100 is dropped once the tick counter reaches 103.
     */
    private static void expireSecretBloodSlashHeld(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(SECRET_SLASH_HELD)) {
            return;
        }
        long lastStart = player.getPersistentData().m_128454_(SECRET_SLASH_LAST_START_TICK);
        if (lastStart <= 0L || player.m_9236_().m_46467_() - lastStart > 2L) {
            player.getPersistentData().m_128473_(SECRET_SLASH_HELD);
            player.getPersistentData().m_128473_(SECRET_SLASH_LAST_START_TICK);
        }
    }

    private static void clearSecretBloodSlashFeint(ServerPlayer player) {
        player.getPersistentData().m_128473_(SECRET_SLASH_FEINT_UNTIL);
    }

    /**
     * Removes every secret slash key, plus all of the player's indicators and in-flight slash
     * projectiles in every level.
     */
    private static void clearSecretBloodSlashes(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(SECRET_SLASH_FEINT_UNTIL);
        player.getPersistentData().m_128473_(SECRET_SLASH_CHARGES);
        player.getPersistentData().m_128473_(SECRET_SLASH_TOTAL_CHARGES);
        player.getPersistentData().m_128473_(SECRET_SLASH_HELD);
        player.getPersistentData().m_128473_(SECRET_SLASH_LAST_START_TICK);
        clearSecretBloodSlashIndicators(player);
        clearSecretBloodSlashProjectilesEverywhere(player);
    }

    /**
     * A Blood Manipulation player hurt while charging Piercing Blood loses the charge and cannot
     * start Piercing Blood again for pb.interrupt_lock_ticks.
     */
    public static void cancelOverchargeOnHit(ServerPlayer player) {
        // Runs only while the PiercingBlood flag is set. The lock ends at now plus the setting
        // clamped to 0. With a setting of 0, a start on the same tick is still refused, because
        // the interrupt check uses <=.
        if (player == null || !CursedFateBridge.hasBloodManipulation(player)
                || !player.getPersistentData().m_128471_("PiercingBlood")) {
            return;
        }
        cancelPiercingBlood(player, true);
        stopPiercingBloodHoldVfx(player);
        player.getPersistentData().m_128356_(PB_INTERRUPTED_UNTIL, player.m_9236_().m_46467_()
                + Math.max(0, ChosoAdditionsBalance.getInt("pb.interrupt_lock_ticks")));
    }

    /**
     * Only hits from an attacker entity other than the player cancel a drain, so self-damage built
     * with the player as source does not. Progress is saved before stopping, restarts are locked
     * for 20 ticks, and a positive hit-cancel cooldown is applied.
     */
    public static void cancelConvergenceOnHit(ServerPlayer player, DamageSource source) {
        if (player == null || !ChosoAdditionsBalance.getBoolean("orbs.convergence_cancel_on_hit")
                || !player.getPersistentData().m_128471_(CONVERGENCE_ACTIVE)) {
            return;
        }
        Entity attacker = source == null ? null : source.m_7639_();
        if (attacker == null || attacker == player) {
            return;
        }

        rememberInterruptedConvergenceProgress(player);
        stopConvergenceDrain(player);
        int lockTicks = CONVERGENCE_HIT_CANCEL_LOCK_TICKS;
        if (lockTicks > 0) {
            player.getPersistentData().m_128356_(CONVERGENCE_INTERRUPTED_UNTIL, player.m_9236_().m_46467_() + lockTicks);
        }
        double cooldown = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.convergence_hit_cancel_cooldown"));
        if (cooldown > 0.0D) {
            AbilityCooldownSetProcedure.execute(player.m_9236_(), player, cooldown);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    public static void afterSlicingExorcismHit(LevelAccessor world, Entity target, Entity sourceEntity) {
    }

    /**
     * Cuts the held slot's cooldown by a per-orb amount. Example: at most 3 counted orbs, 0.5 per
     * orb and 5 orbs at cast time give a cut of 1.5; a cooldown of 4 becomes 2.5, and a cooldown
     * of 1 becomes 0. Slots outside 1..22 are ignored. Variables are synced only if the value
     * really dropped and the write succeeded.
     */
    private static void reduceSlicingCooldown(ServerPlayer player, Object variables, int availableOrbs) {
        if (player == null || variables == null || availableOrbs <= 0) {
            return;
        }

        int countedOrbs = Math.min(Math.max(0, ChosoAdditionsBalance.getInt("slicing.cooldown_reduction_max_orbs")),
                Math.max(0, availableOrbs));
        double reduction = countedOrbs
                * Math.max(0.0D, ChosoAdditionsBalance.get("slicing.cooldown_reduction_per_orb"));
        if (reduction <= 0.0D) {
            return;
        }

        int slot = (int) Math.round(CursedFateBridge.getDoubleField(variables, "AbilityNumHeld"));
        if (slot < 1 || slot > 22) {
            return;
        }

        String cooldownField = "abilitycooldown" + slot;
        double cooldown = CursedFateBridge.getDoubleField(variables, cooldownField);
        double nextCooldown = Math.max(0.0D, cooldown - reduction);
        if (nextCooldown + EPSILON < cooldown
                && CursedFateBridge.setDoubleField(variables, cooldownField, nextCooldown)) {
            CursedFateBridge.syncPlayerVariables(variables, player);
        }
    }

    /**
     * Refunds CE per call while the player is in maximum output. The refund is min(max_orb_bonus,
     * effective orbs) × the per-orb discount, capped at 25 and at CursedEnegryMax when that is
     * positive. Example: 4 orbs at 2.0 each refund 8.
     */
    public static void afterSlicingMaxOutputTick(Entity entity) {
        if (!(entity instanceof ServerPlayer player) || player.m_9236_().m_5776_()
                || !BloodOrbManager.isEligible(player)) {
            return;
        }
        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty() || !CursedFateBridge.getBooleanField(variables.get(), MAXIMUM_OUTPUT_FIELD)) {
            return;
        }

        int orbCount = Math.min(Math.max(0, ChosoAdditionsBalance.getInt("slicing.max_orb_bonus")),
                BloodOrbManager.effectiveOrbs(player));
        double refund = Math.min(25.0D, orbCount * Math.max(0.0D,
                ChosoAdditionsBalance.get("slicing.flow_ce_discount_per_orb")));
        if (refund <= 0.0D) {
            return;
        }

        Object vars = variables.get();
        double currentCe = CursedFateBridge.getDoubleField(vars, CE_FIELD);
        double maxCe = CursedFateBridge.getDoubleField(vars, "CursedEnegryMax");
        double nextCe = maxCe > 0.0D ? Math.min(maxCe, currentCe + refund) : currentCe + refund;
        if (CursedFateBridge.setDoubleField(vars, CE_FIELD, nextCe)) {
            CursedFateBridge.syncPlayerVariables(vars, player);
        }
    }

    /**
     * Extra CE for a buffed release: the charge ticks short of the full-cost point, times the
     * per-tick price, plus a flat release cost. Example: full cost at 40 ticks, charged 30, 0.5
     * per tick and a flat 10 give 10 × 0.5 + 10 = 15. If only 14 CE is held, it fails without
     * charging anything.
     */
    private static boolean payBuffedPiercingBloodExtraCost(ServerPlayer player, Object variables, double chargeTicks) {
        double fullCostTicks = Math.max(0.0D, ChosoAdditionsBalance.get("pb.full_ce_cost_charge_ticks"));
        double missingTicks = Math.max(0.0D, fullCostTicks - chargeTicks);
        double extraCost = missingTicks * Math.max(0.0D, ChosoAdditionsBalance.get("pb.ce_per_charge_tick"));
        extraCost += Math.max(0.0D, ChosoAdditionsBalance.get("pb.buffed_release_ce_cost"));

        if (extraCost <= 0.0D) {
            return true;
        }
        double ce = CursedFateBridge.getDoubleField(variables, CE_FIELD);
        if (ce < extraCost) {
            return false;
        }
        if (!CursedFateBridge.setDoubleField(variables, CE_FIELD, ce - extraCost)) {
            return false;
        }
        CursedFateBridge.syncPlayerVariables(variables, player);
        return true;
    }

    /**
     * Clears orbs and secret slashes for players caught by a water splash. With rain protection
     * on, players standing in active rain are skipped. A player is cleared when within the radius
     * and holding orbs, near active rain, or holding slash charges. A player is also cleared when
     * the splash is outside rain and one of the player's rain sources is within the radius of it.
     * A negative radius counts as 0.
     */
    public static void clearOrbsAroundWaterSplash(Entity projectile, double radius) {
        if (projectile == null || projectile.m_9236_().m_5776_()) {
            return;
        }
        if (!(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        double clampedRadius = Math.max(0.0D, radius);
        double radiusSqr = clampedRadius * clampedRadius;
        Vec3 splash = projectile.m_20182_();
        boolean rainProtection = ChosoAdditionsBalance.getBoolean("water.rain_suppresses_water_counter");
        boolean splashInsideRain = rainProtection && BloodOrbManager.isInsideActiveRain(level, splash);
        for (ServerPlayer player : level.m_6907_()) {
            if (rainProtection && BloodOrbManager.isInsideActiveRain(player)) {
                continue;
            }
            boolean playerNearSplash = player.m_20238_(splash) <= radiusSqr;
            if ((playerNearSplash && (BloodOrbManager.storedOrbs(player) > 0
                    || BloodOrbManager.isNearActiveRain(player)
                    || player.getPersistentData().m_128451_(SECRET_SLASH_CHARGES) > 0))
                    || (!splashInsideRain && BloodOrbManager.isRainSourceNear(player, splash, clampedRadius))) {
                BloodOrbManager.clearOrbs(player);
                clearSecretBloodSlashes(player);
            }
        }
    }

    /**
     * Handles a Chant Supernova. If an owned slicing orb exists, it is detonated instead.
     * Otherwise a living target is needed before anything is paid. CE is then paid, all effective
     * orbs are consumed, and the binding lands after orbs.chant_delay_ticks, or at once when that
     * is 0. The cooldown is set once the binding is scheduled.
     */
    private static void handleChantOrbBinding(LevelAccessor world, ServerPlayer player, Object variables) {
        int availableOrbs = BloodOrbManager.effectiveOrbs(player);
        if (availableOrbs <= 0) {
            return;
        }
        if (handleChantSlicingDetonation(world, player, variables, availableOrbs)) {
            return;
        }

        Entity target = findChantOrbTarget(player);
        if (!(target instanceof LivingEntity livingTarget) || !livingTarget.m_6084_()) {
            return;
        }
        if (!payChantOrbCost(world, player, variables)) {
            return;
        }
        if (!BloodOrbManager.consumeEffectiveOrbs(player, availableOrbs)) {
            return;
        }

        // All available orbs are consumed, but at most chant_max_orbs_counted (at least 1) add
        // damage and stun. With 8 orbs and a cap of 5, all 8 are spent and 5 count.
        int countedOrbs = Math.min(availableOrbs,
                Math.max(1, ChosoAdditionsBalance.getInt("orbs.chant_max_orbs_counted")));
        // Position and id are captured now, so the delayed burst can find the target again or fall
        // back to where it stood.
        Vec3 fallbackPosition = target.m_20182_();
        UUID targetId = target.m_20148_();
        ServerLevel castLevel = (ServerLevel) player.m_9236_();
        BloodOrbManager.spawnVisualBurst(player, Math.min(availableOrbs, 5));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.9F, 0.65F);
        if (ChosoAdditionsBalance.getBoolean("orbs.chant_vfx_enabled")) {
            runCommand(target, "/photon fx photon:crimsonbinding entity @s 0 1.2 0 0 0 0 0.5 0.5 0.5 0 true true");
        }

        int delay = Math.max(0, ChosoAdditionsBalance.getInt("orbs.chant_delay_ticks"));
        Runnable burst = () -> applyChantOrbBinding(player, castLevel, targetId, fallbackPosition, countedOrbs);
        if (delay <= 0) {
            burst.run();
        } else {
            CursedfateMod.queueServerWork(delay, burst);
        }
        AbilityCooldownSetProcedure.execute(world, player,
                ChosoAdditionsBalance.get("orbs.chant_cooldown"));
    }

    /**
     * Same sampling as the slash targeting, but starting 2 blocks out with steps of 2, so a range
     * under 2 samples nothing. The living entity nearest the eyes wins.
     */
    private static Entity findChantOrbTarget(ServerPlayer player) {
        double range = Math.max(1.0D, ChosoAdditionsBalance.get("orbs.chant_target_range"));
        double hitbox = CHANT_TARGET_HITBOX;
        Vec3 origin = player.m_146892_();
        Vec3 direction = player.m_20154_().m_82541_();
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (double distance = 2.0D; distance <= range; distance += Math.max(1.0D, hitbox)) {
            Vec3 center = origin.m_82549_(direction.m_82490_(distance));
            for (Entity candidate : player.m_9236_().m_6443_(
                    Entity.class,
                    new AABB(center, center).m_82400_(hitbox),
                    entity -> entity != player && !BloodOrbManager.isOrbVisual(entity)
                            && entity instanceof LivingEntity living && living.m_6084_()
                            && !(entity instanceof ExperienceOrb)
                            && !(entity instanceof ItemEntity)
            )) {
                double distanceSqr = candidate.m_20238_(origin);
                if (distanceSqr < bestDistance) {
                    bestDistance = distanceSqr;
                    best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Lands the binding. Effects and sound play at the target, or at the captured position if the
     * target is gone; damage and stun need a living target. Example: base 4, 1.5 per orb and 5
     * counted orbs deal 11.5. The hit always resets hurt invulnerability and uses a floor that
     * cannot kill. Stun is the per-orb ticks × 5, at amplifier 1.
     */
    private static void applyChantOrbBinding(ServerPlayer owner, ServerLevel level, UUID targetId, Vec3 fallbackPosition,
            int orbCount) {
        if (owner == null || owner.m_213877_() || owner.m_9236_() != level || !BloodOrbManager.isEligible(owner)) {
            return;
        }
        Entity target = targetId == null ? null : level.m_8791_(targetId);
        Vec3 center = target == null ? fallbackPosition : target.m_20182_();
        if (center == null) {
            return;
        }

        if (ChosoAdditionsBalance.getBoolean("orbs.chant_vfx_enabled")) {
            if (target != null) {
                runCommand(target, "/photon fx photon:crimsonbinding entity @s 0 1.2 0 0 0 0 0.8 0.8 0.8 0 false true");
            }
            BloodOrbManager.spawnExplosionBurst(level, center);
        }
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12389_,
                SoundSource.PLAYERS, 1.1F, 0.65F);

        if (!(target instanceof LivingEntity living) || !living.m_6084_()) {
            return;
        }
        int countedOrbs = Math.max(1, orbCount);
        double damage = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.chant_base_damage"))
                + Math.max(0.0D, ChosoAdditionsBalance.get("orbs.chant_damage_per_orb")) * countedOrbs;
        double minDamage = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.chant_min_damage"));
        DamageSource source = new DamageSource(
                level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(CURSEDFATE_INNATE),
                owner
        );
        hurtWithFloor(living, source, damage, minDamage, true, false);
        int stunTicks = Math.max(0, ChosoAdditionsBalance.getInt("orbs.chant_stun_ticks_per_orb")) * countedOrbs;
        if (stunTicks > 0) {
            living.m_7292_(new MobEffectInstance(CursedfateModMobEffects.MOVEMENT_STUN.get(), stunTicks, 1, false, false));
        }
    }

    /**
     * A Chant cast with an owned slicing orb present detonates at the orb's mid-height instead of
     * binding. Once such an orb is found, it returns true even if the CE or orbs cannot be paid,
     * so Chant does not fall back to target binding in that case.
     */
    private static boolean handleChantSlicingDetonation(LevelAccessor world, ServerPlayer player, Object variables,
            int availableOrbs) {
        if (!ChosoAdditionsBalance.getBoolean("slicing.chant_interaction_enabled")) {
            return false;
        }
        Entity slicingOrb = BloodOrbManager.findOwnedSlicingOrb(player);
        if (slicingOrb == null) {
            return false;
        }

        Vec3 center = slicingOrb.m_20182_().m_82520_(0.0D, slicingOrb.m_20206_() * 0.5D, 0.0D);
        if (!payChantOrbCost(world, player, variables)) {
            return true;
        }
        if (!BloodOrbManager.consumeEffectiveOrbs(player, availableOrbs)) {
            return true;
        }

        BloodOrbManager.spawnVisualBurst(player, Math.min(availableOrbs, 5));
        BloodOrbManager.explodeAt(player, center, availableOrbs,
                ChosoAdditionsBalance.get("slicing.chant_explosion_damage_multiplier"),
                ChosoAdditionsBalance.get("slicing.chant_explosion_radius_multiplier"),
                ChosoAdditionsBalance.get("slicing.chant_explosion_push_multiplier"),
                ChosoAdditionsBalance.getInt("slicing.chant_explosion_bonus_stun_ticks"));
        BloodOrbManager.clearOwnedSlicingEntities(player, center, SLICING_CHANT_CLEAR_RADIUS, -1);
        AbilityCooldownSetProcedure.execute(world, player,
                ChosoAdditionsBalance.get("orbs.chant_cooldown"));
        return true;
    }

    /**
     * Optional Blood Rain explosion. It consumes orbs.rain_explosion_orb_cost effective orbs and
     * queues pulses after the windup. Example: a 20-tick windup and 3 pulses every 10 ticks give
     * pulses at 20, 30 and 40, each with a third of the push. A pulse is skipped if the player
     * left, changed level or lost eligibility, or if the rain at that spot is no longer active.
     * Returns whether the explosion was set up.
     */
    private static boolean handleBloodRainExplosion(ServerPlayer player, Vec3 position, int windupTicks) {
        if (player == null || position == null
                || !ChosoAdditionsBalance.getBoolean("orbs.rain_explosion_enabled")) {
            return false;
        }
        int cost = Math.max(1, ChosoAdditionsBalance.getInt("orbs.rain_explosion_orb_cost"));
        if (BloodOrbManager.effectiveOrbs(player) < cost || !BloodOrbManager.consumeEffectiveOrbs(player, cost)) {
            return false;
        }

        BloodOrbManager.spawnVisualBurst(player, Math.min(cost, 5));
        int pulses = Math.max(1, ChosoAdditionsBalance.getInt("orbs.rain_explosion_pulses"));
        int interval = Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_explosion_pulse_interval_ticks"));
        ServerLevel castLevel = (ServerLevel) player.m_9236_();
        double perPulsePushMultiplier = ChosoAdditionsBalance.get("orbs.rain_explosion_push_multiplier") / pulses;
        for (int i = 0; i < pulses; i++) {
            int delay = Math.max(0, windupTicks) + i * interval;
            CursedfateMod.queueServerWork(delay, () -> {
                if (player.m_213877_() || player.m_9236_() != castLevel
                        || !BloodOrbManager.isEligible(player)
                        || !BloodOrbManager.isRainActiveAt(player, position)) {
                    return;
                }
                BloodOrbManager.explodeAtWithoutChantBoost(player, position, cost,
                        ChosoAdditionsBalance.get("orbs.rain_explosion_damage_multiplier"),
                        ChosoAdditionsBalance.get("orbs.rain_explosion_radius_multiplier"),
                        perPulsePushMultiplier,
                        0);
                player.m_9236_().m_5594_(null, BlockPos.m_274446_(position),
                        SoundEvents.f_144050_, SoundSource.PLAYERS, 1.0F, 0.75F);
            });
        }
        return true;
    }

    /**
     * Casts Supernova in maximum output. CE is paid first, and nothing happens if that fails; then
     * the cooldown is set. The explosion is tried next, because its result picks the rain length
     * and the last flag passed to addRainSource. The cloud, shake, sounds and cast lock follow.
     */
    private static void castBloodRain(LevelAccessor world, double x, double y, double z, ServerPlayer player, Object variables) {
        if (!payBaseBloodMoveCost(world, player, variables, 3, 7,
                ChosoAdditionsBalance.get("orbs.blood_rain_ce_cost_multiplier"))) {
            return;
        }

        AbilityCooldownSetProcedure.execute(world, player,
                ChosoAdditionsBalance.get("orbs.blood_rain_cooldown"));
        int windupTicks = Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_windup_ticks"));
        boolean exploded = handleBloodRainExplosion(player, new Vec3(x, y, z), windupTicks);
        int duration = bloodRainDuration(exploded);
        spawnBloodRainVfx(player, x, y, z, duration);
        BloodOrbManager.addRainSource(player, x, y, z, duration, !exploded);
        player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.SHAKE.get(), 2, 1, false, false));
        playBloodRainSounds(player);
        startBloodRainCastLock(player);
    }

    /**
     * True while the stored lock end is later than the level's current tick.
     */
    public static boolean isBloodRainCastLocked(Entity entity) {
        return entity instanceof ServerPlayer player
                && player.getPersistentData().m_128441_(BLOOD_RAIN_CAST_LOCK_UNTIL)
                && player.m_9236_().m_46467_() < player.getPersistentData().m_128454_(BLOOD_RAIN_CAST_LOCK_UNTIL);
    }

    /**
     * Starts the lock at the player's current position; holdBloodRainCaster replays that position
     * on each tick.
     */
    private static void startBloodRainCastLock(ServerPlayer player) {
        int duration = BLOOD_RAIN_CAST_LOCK_TICKS;
        if (duration <= 0) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128356_(BLOOD_RAIN_CAST_LOCK_UNTIL, player.m_9236_().m_46467_() + duration);
        tag.m_128347_(BLOOD_RAIN_CAST_LOCK_X, player.m_20185_());
        tag.m_128347_(BLOOD_RAIN_CAST_LOCK_Y, player.m_20186_());
        tag.m_128347_(BLOOD_RAIN_CAST_LOCK_Z, player.m_20189_());
        refreshBloodRainAbilityDisable(player);
        holdBloodRainCaster(player);
        sendAnimation(player, "reversalredarmflowanim");
    }

    /**
     * Releases the lock once its end tick is reached; otherwise it refreshes the short disable
     * effect and pins the player again.
     */
    private static void tickBloodRainCastLock(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(BLOOD_RAIN_CAST_LOCK_UNTIL)) {
            return;
        }
        if (player.m_9236_().m_46467_() >= tag.m_128454_(BLOOD_RAIN_CAST_LOCK_UNTIL)) {
            releaseBloodRainCastLock(player);
            return;
        }
        refreshBloodRainAbilityDisable(player);
        holdBloodRainCaster(player);
    }

    /**
     * Sends the player back to the recorded spot whenever they have drifted from it and f_8906_ is
     * set, and zeroes their motion on each tick of the lock.
     */
    private static void holdBloodRainCaster(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        double x = tag.m_128459_(BLOOD_RAIN_CAST_LOCK_X);
        double y = tag.m_128459_(BLOOD_RAIN_CAST_LOCK_Y);
        double z = tag.m_128459_(BLOOD_RAIN_CAST_LOCK_Z);
        if (player.m_20275_(x, y, z) > 1.0E-6D && player.f_8906_ != null) {
            player.f_8906_.m_9774_(x, y, z, player.m_146908_(), player.m_146909_());
        }
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        player.f_19789_ = 0.0F;
    }

    /**
     * ABILITY_DISABLE is reapplied for 3 ticks on each lock tick, so it ends soon after the lock
     * ends. The owned flag is set when no disable exists, or when only a weak, short one does.
     */
    private static void refreshBloodRainAbilityDisable(ServerPlayer player) {
        MobEffectInstance current = player.m_21124_(CursedfateModMobEffects.ABILITY_DISABLE.get());
        // Only claim ownership when no stronger or longer disable from elsewhere is active.
        if (current == null || current.m_19564_() == 0 && current.m_19557_() <= 3) {
            player.getPersistentData().m_128379_(BLOOD_RAIN_CAST_DISABLE_OWNED, true);
        }
        player.m_7292_(new MobEffectInstance(CursedfateModMobEffects.ABILITY_DISABLE.get(), 3, 0, false, false, false));
    }

    /**
     * Keys are read and then removed first. The effect is removed only if this lock claimed it and
     * it is still the weak, short form, so a stronger or longer disable from elsewhere is kept.
     * Without an active lock, nothing else happens.
     */
    private static void releaseBloodRainCastLock(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        boolean active = tag.m_128441_(BLOOD_RAIN_CAST_LOCK_UNTIL);
        boolean ownsDisable = tag.m_128471_(BLOOD_RAIN_CAST_DISABLE_OWNED);
        tag.m_128473_(BLOOD_RAIN_CAST_LOCK_UNTIL);
        tag.m_128473_(BLOOD_RAIN_CAST_LOCK_X);
        tag.m_128473_(BLOOD_RAIN_CAST_LOCK_Y);
        tag.m_128473_(BLOOD_RAIN_CAST_LOCK_Z);
        tag.m_128473_(BLOOD_RAIN_CAST_DISABLE_OWNED);
        if (!active) {
            return;
        }
        MobEffectInstance current = player.m_21124_(CursedfateModMobEffects.ABILITY_DISABLE.get());
        if (ownsDisable && current != null && current.m_19564_() == 0 && current.m_19557_() <= 3) {
            player.m_21195_(CursedfateModMobEffects.ABILITY_DISABLE.get());
        }
        sendAnimation(player, "emptyanimation");
    }

    /**
     * Spawns the Blood Rain cloud entity at the cast spot, facing a random yaw. It is tagged with
     * owner, spawn tick, windup, starting scale and an expiry at least 1 tick after spawn. The
     * cloud starts at 0.3 and grows in steps through the windup.
     */
    private static void spawnBloodRainVfx(ServerPlayer player, double x, double y, double z, int duration) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity visual = CursedfateModEntities.VFX_BLOOD_RAIN.get().m_20615_(level);
        if (visual == null) {
            return;
        }
        visual.m_7678_(x, y, z, player.m_217043_().m_188501_() * 360.0F, 0.0F);
        visual.m_20242_(true);
        visual.m_20256_(Vec3.f_82478_);
        if (visual instanceof Mob mob) {
            mob.m_21557_(true);
        }
        if (visual instanceof TamableAnimal tamable) {
            tamable.m_21828_(player);
        }
        visual.getPersistentData().m_128379_(BLOOD_RAIN_VISUAL, true);
        visual.getPersistentData().m_128359_(BLOOD_RAIN_VISUAL_OWNER, player.m_20149_());
        visual.getPersistentData().m_128356_(BLOOD_RAIN_VISUAL_START, level.m_46467_());
        int windupTicks = Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_windup_ticks"));
        double initialScale = BLOOD_RAIN_WINDUP_INITIAL_SCALE;
        visual.getPersistentData().m_128405_(BLOOD_RAIN_VISUAL_WINDUP, windupTicks);
        visual.getPersistentData().m_128347_(BLOOD_RAIN_VISUAL_INITIAL_SCALE, initialScale);
        visual.getPersistentData().m_128356_(BLOOD_RAIN_VISUAL_EXPIRES,
                level.m_46467_() + Math.max(1, duration));
        visual.getPersistentData().m_128347_("domainnum2", 1.0D);
        level.m_7967_(visual);

        double scale = BLOOD_RAIN_BASE_VFX_SCALE;
        startBloodRainPhoton(visual, scale * initialScale, false);
        if (windupTicks <= 0) {
            return;
        }
        // Grow the cloud in up to ten steps across the windup.
        int steps = Math.min(10, windupTicks);
        for (int step = 1; step <= steps; step++) {
            int currentStep = step;
            // Example: a windup of 25 with 10 steps queues steps at ticks 3, 5, 8 and so on up to
            // 25, since 2.5 rounds up. A windup of 4 gives 4 steps, at 1, 2, 3 and 4. Each step
            // replays the cloud at the smoothstepped scale.
            int delay = Math.max(1, (int) Math.round((double) windupTicks * currentStep / steps));
            CursedfateMod.queueServerWork(delay, () -> {
                // Steps stop once the cloud is gone, has moved to another level, or has expired.
                if (visual.m_213877_() || visual.m_9236_() != level || isBloodRainVisualExpired(visual)) {
                    return;
                }
                double progress = (double) currentStep / steps;
                double eased = progress * progress * (3.0D - 2.0D * progress);
                double windupScale = initialScale + (1.0D - initialScale) * eased;
                startBloodRainPhoton(visual, scale * windupScale, true);
            });
        }
    }

    /**
     * Replaces the cloud effect at a new scale (minimum 0.01, rounded to 3 decimals). The old
     * cloud emitter is removed only when replacing, while the rain emitter is removed on every
     * call.
     */
    private static void startBloodRainPhoton(Entity visual, double scale, boolean replaceEmitter) {
        if (replaceEmitter) {
            runCommand(visual, "/photon fx remove entity @s false " + BLOOD_RAIN_CLOUD_FX);
        }
        runCommand(visual, "/photon fx remove entity @s false photon:bloodrain");
        String scaleValue = Double.toString(Math.round(Math.max(0.01D, scale) * 1000.0D) / 1000.0D);
        runCommand(visual, "/photon fx " + BLOOD_RAIN_CLOUD_FX + " entity @s 0 0 0 0 0 0 "
                + scaleValue + " " + scaleValue + " " + scaleValue + " 0 false true");
    }

    /**
     * Rain length in ticks, plus the windup. Normally this is orbs.rain_duration_ticks (at least
     * 1). After an explosion it instead covers the pulses plus 20 ticks: 3 pulses every 10 ticks
     * give 40, or 60 with a 20-tick windup.
     */
    private static int bloodRainDuration(boolean exploded) {
        int duration = Math.max(1, ChosoAdditionsBalance.getInt("orbs.rain_duration_ticks"));
        if (exploded) {
            int pulses = Math.max(1, ChosoAdditionsBalance.getInt("orbs.rain_explosion_pulses"));
            int interval = Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_explosion_pulse_interval_ticks"));
            duration = Math.max(20, (pulses - 1) * interval + 20);
        }
        return duration + Math.max(0, ChosoAdditionsBalance.getInt("orbs.rain_windup_ticks"));
    }

    private static void playBloodRainSounds(ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_12388_, SoundSource.PLAYERS, 2.0F, 0.5F);
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_11773_, SoundSource.PLAYERS, 2.0F, 0.5F);
        player.m_9236_().m_5594_(null, pos, SoundEvents.f_12090_, SoundSource.PLAYERS, 2.0F, 1.0F);
    }

    /**
     * Flow Supernova heals using one stored orb. It is skipped when the setting is off, the amount
     * is 0, or the player is at full health, so no orb is spent for nothing. Once the orb is
     * consumed, it heals, refunds CE, plays a burst and sets the cooldown.
     */
    private static void handleFlowThreeHeal(LevelAccessor world, ServerPlayer player) {
        if (!ChosoAdditionsBalance.getBoolean("flow_three.heal_enabled")) {
            return;
        }
        double amount = Math.max(0.0D, ChosoAdditionsBalance.get("flow_three.heal_amount"));
        if (amount <= 0.0D || player.m_21223_() >= player.m_21233_() - EPSILON) {
            return;
        }
        if (!BloodOrbManager.consumeOrbs(player, 1)) {
            return;
        }
        player.m_5634_((float) amount);
        refundCursedEnergy(player, Math.max(0.0D, ChosoAdditionsBalance.get("flow_three.ce_refund")));
        BloodOrbManager.spawnVisualBurst(player, 1);
        AbilityCooldownSetProcedure.execute(world, player,
                ChosoAdditionsBalance.get("flow_three.cooldown"));
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11970_,
                SoundSource.PLAYERS, 0.75F, 1.25F);
    }

    /**
     * Before ability 87, outside Flow and Chant, trades stored orbs for lowering BloodMeteoriteNum
     * from 2 or more to 1. It requires that CE minus (Output/2 + 10) would still be at least 1;
     * for example, Output 40 needs at least 31 CE. No CE is taken here.
     */
    private static void prepareBloodMeteorOrbCharge(ServerPlayer player, Object variables) {
        if (!ChosoAdditionsBalance.getBoolean("meteor.orb_charges_enabled")
                || CursedFateBridge.getBooleanField(variables, "Flow")
                || CursedFateBridge.getBooleanField(variables, "Chant")) {
            return;
        }
        double ce = CursedFateBridge.getDoubleField(variables, CE_FIELD);
        double output = CursedFateBridge.getDoubleField(variables, "Output");
        if (ce - (output / 2.0D + 10.0D) < 1.0D) {
            return;
        }
        if (player.getPersistentData().m_128459_("BloodMeteoriteNum") < 2.0D) {
            return;
        }
        int cost = Math.max(1, ChosoAdditionsBalance.getInt("meteor.orb_charge_cost"));
        if (BloodOrbManager.storedOrbs(player) < cost || !BloodOrbManager.consumeOrbs(player, cost)) {
            return;
        }
        player.getPersistentData().m_128347_("BloodMeteoriteNum", 1.0D);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_184216_,
                SoundSource.PLAYERS, 0.55F, 1.35F);
    }

    /**
     * Starts a drain unless one is already running, reloading any saved progress. Example with 50
     * CE per orb, 2 orbs saved and 80 spent: SPENT resumes at 100 (at least 2 × 50), and the next
     * orb comes at the saved value or at (2 + 1) × 50 = 150. If the maximum orb count is 0 or
     * already reached, saved progress is dropped and nothing starts.
     */
    private static boolean startConvergenceDrain(ServerPlayer player) {
        if (player.getPersistentData().m_128471_(CONVERGENCE_ACTIVE)) {
            return false;
        }

        int maxOrbs = Math.max(0, ChosoAdditionsBalance.getInt("orbs.convergence_max_orbs"));
        int carriedSpawned = Math.min(maxOrbs,
                Math.max(0, player.getPersistentData().m_128451_(CONVERGENCE_INTERRUPTED_SPAWNED)));
        if (maxOrbs <= 0 || carriedSpawned >= maxOrbs) {
            clearInterruptedConvergenceProgress(player);
            return false;
        }

        // Resume from progress saved when a previous drain was interrupted by a hit.
        double cePerOrb = Math.max(1.0D, ChosoAdditionsBalance.get("orbs.convergence_ce_per_orb"));
        double cap = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.convergence_ce_cap"));
        double carriedSpent = Math.max(0.0D, player.getPersistentData().m_128459_(CONVERGENCE_INTERRUPTED_SPENT));
        if (carriedSpawned > 0) {
            carriedSpent = Math.max(carriedSpent, carriedSpawned * cePerOrb);
        }
        if (cap > 0.0D) {
            carriedSpent = Math.min(carriedSpent, cap);
        }
        double carriedNextOrb = player.getPersistentData().m_128459_(CONVERGENCE_INTERRUPTED_NEXT_ORB);
        if (carriedNextOrb <= 0.0D) {
            carriedNextOrb = (carriedSpawned + 1) * cePerOrb;
        }
        carriedNextOrb = Math.max(cePerOrb, carriedNextOrb);

        // HELD_TICK is set so the first drain tick does not see a stale hold. The committed flag
        // is cleared so this drain can commit its own cooldown.
        player.getPersistentData().m_128356_(CONVERGENCE_HELD_TICK, player.m_9236_().m_46467_());
        player.getPersistentData().m_128379_(CONVERGENCE_ACTIVE, true);
        player.getPersistentData().m_128347_(CONVERGENCE_SPENT, carriedSpent);
        player.getPersistentData().m_128347_(CONVERGENCE_NEXT_ORB, carriedNextOrb);
        player.getPersistentData().m_128405_(CONVERGENCE_SPAWNED, carriedSpawned);
        player.getPersistentData().m_128473_(CONVERGENCE_COOLDOWN_COMMITTED);
        player.getPersistentData().m_128379_(CONVERGENCE_FINISHED_HELD_LOCK, false);
        return true;
    }

    /**
     * ACTIVE is written as false rather than removed. COMMITTED is removed so the next drain may
     * commit a cooldown again.
     */
    private static void stopConvergenceDrain(ServerPlayer player) {
        player.getPersistentData().m_128379_(CONVERGENCE_ACTIVE, false);
        player.getPersistentData().m_128473_(CONVERGENCE_COOLDOWN_COMMITTED);
    }

    /**
     * A finished drain drops its saved progress and sets the held lock, so the same hold cannot
     * start another drain.
     */
    private static void finishConvergenceDrain(ServerPlayer player) {
        stopConvergenceDrain(player);
        clearInterruptedConvergenceProgress(player);
        player.getPersistentData().m_128379_(CONVERGENCE_FINISHED_HELD_LOCK, true);
    }

    /**
     * Runs one tick of a drain. It stops when the hold heartbeat is more than 2 ticks old, or when
     * the drain rate, cap, orb limit or CE leaves nothing to do. Example: 5 CE per tick, 50 per
     * orb, cap 200 and a maximum of 4 add an orb every 10 ticks and finish after 40 ticks with 4
     * orbs. If storage refuses an orb, the drain finishes early.
     */
    private static void tickConvergenceDrain(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(CONVERGENCE_ACTIVE)) {
            return;
        }
        long lastHeldTick = player.getPersistentData().m_128454_(CONVERGENCE_HELD_TICK);
        if (lastHeldTick <= 0L || player.m_9236_().m_46467_() - lastHeldTick > 2L) {
            stopConvergenceDrain(player);
            return;
        }

        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            stopConvergenceDrain(player);
            return;
        }

        Object vars = variables.get();
        double ce = CursedFateBridge.getDoubleField(vars, CE_FIELD);
        double drain = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.convergence_ce_per_tick"));
        double cap = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.convergence_ce_cap"));
        double spent = player.getPersistentData().m_128459_(CONVERGENCE_SPENT);
        int maxOrbs = Math.max(0, ChosoAdditionsBalance.getInt("orbs.convergence_max_orbs"));
        int spawned = Math.max(0, player.getPersistentData().m_128451_(CONVERGENCE_SPAWNED));
        if (drain <= 0.0D || cap <= 0.0D || spawned >= maxOrbs || spent >= cap || ce <= 0.0D) {
            stopConvergenceDrain(player);
            return;
        }

        // Never drains more than the rate, the CE left, or the room left under the cap: at 198
        // spent with a cap of 200, only 2 CE are taken.
        double actualDrain = Math.min(drain, Math.min(ce, cap - spent));
        if (!CursedFateBridge.setDoubleField(vars, CE_FIELD, ce - actualDrain)) {
            stopConvergenceDrain(player);
            return;
        }
        CursedFateBridge.syncPlayerVariables(vars, player);

        spent += actualDrain;
        player.getPersistentData().m_128347_(CONVERGENCE_SPENT, spent);
        double nextOrbAt = player.getPersistentData().m_128459_(CONVERGENCE_NEXT_ORB);
        double cePerOrb = Math.max(1.0D, ChosoAdditionsBalance.get("orbs.convergence_ce_per_orb"));
        int spawnedBeforeDrain = spawned;
        while (spent >= nextOrbAt && spawned < maxOrbs) {
            int before = BloodOrbManager.storedOrbs(player);
            int after = BloodOrbManager.addOrbs(player, 1);
            // No orb was added (storage full), so the drain is done.
            if (after <= before) {
                finishConvergenceDrain(player);
                break;
            }
            spawned++;
            nextOrbAt += cePerOrb;
        }
        // The cast cooldown is committed on the first tick that adds an orb, not when the drain
        // starts.
        if (spawned > spawnedBeforeDrain) {
            commitConvergenceCooldown(player, vars);
        }
        player.getPersistentData().m_128347_(CONVERGENCE_NEXT_ORB, nextOrbAt);
        player.getPersistentData().m_128405_(CONVERGENCE_SPAWNED, spawned);
        if (spawned >= maxOrbs || spent >= cap) {
            finishConvergenceDrain(player);
        }
    }

    /**
     * Commits the Convergence cooldown once per drain. It converts seconds to ticks for the local
     * mirror (2.5 s becomes 50 ticks, at least 1) and passes the seconds to
     * AbilityCooldownSetProcedure. The mirror is dropped right away if the base slot shows no
     * cooldown.
     */
    private static void commitConvergenceCooldown(ServerPlayer player, Object variables) {
        if (player == null || variables == null || player.getPersistentData().m_128471_(CONVERGENCE_COOLDOWN_COMMITTED)) {
            return;
        }
        player.getPersistentData().m_128379_(CONVERGENCE_COOLDOWN_COMMITTED, true);

        double cooldownSeconds = Math.max(0.0D, ChosoAdditionsBalance.get("orbs.convergence_cast_cooldown"));
        if (cooldownSeconds <= 0.0D) {
            return;
        }

        long cooldownTicks = Math.max(1L, Math.round(cooldownSeconds * 20.0D));
        player.getPersistentData().m_128356_(CONVERGENCE_COOLDOWN_UNTIL,
                player.m_9236_().m_46467_() + cooldownTicks);
        AbilityCooldownSetProcedure.execute(player.m_9236_(), player, cooldownSeconds);
        syncConvergenceCooldownWithBase(player, variables);
    }

    /**
     * Saves the drain's counters for a later resume. A drain that spent nothing and added no orbs
     * clears any saved progress instead.
     */
    private static void rememberInterruptedConvergenceProgress(ServerPlayer player) {
        int maxOrbs = Math.max(0, ChosoAdditionsBalance.getInt("orbs.convergence_max_orbs"));
        int spawned = Math.min(maxOrbs, Math.max(0, player.getPersistentData().m_128451_(CONVERGENCE_SPAWNED)));
        double spent = Math.max(0.0D, player.getPersistentData().m_128459_(CONVERGENCE_SPENT));
        double nextOrbAt = Math.max(0.0D, player.getPersistentData().m_128459_(CONVERGENCE_NEXT_ORB));
        if (spawned <= 0 && spent <= EPSILON) {
            clearInterruptedConvergenceProgress(player);
            return;
        }
        player.getPersistentData().m_128405_(CONVERGENCE_INTERRUPTED_SPAWNED, spawned);
        player.getPersistentData().m_128347_(CONVERGENCE_INTERRUPTED_SPENT, spent);
        player.getPersistentData().m_128347_(CONVERGENCE_INTERRUPTED_NEXT_ORB, nextOrbAt);
    }

    private static void clearInterruptedConvergenceProgress(ServerPlayer player) {
        player.getPersistentData().m_128473_(CONVERGENCE_INTERRUPTED_SPAWNED);
        player.getPersistentData().m_128473_(CONVERGENCE_INTERRUPTED_SPENT);
        player.getPersistentData().m_128473_(CONVERGENCE_INTERRUPTED_NEXT_ORB);
    }

    private static boolean isBloodAbility(int ability) {
        return ability >= 87 && ability <= 91;
    }

    /**
     * Blood moves are water-locked only when the setting is on and m_5842_ is true, unless rain
     * suppression is on and the player stands in active rain.
     */
    private static boolean isWaterLocked(ServerPlayer player) {
        return ChosoAdditionsBalance.getBoolean("water.cancel_blood_moves_underwater")
                && player.m_5842_()
                && !(ChosoAdditionsBalance.getBoolean("water.rain_suppresses_water_counter")
                && BloodOrbManager.isInsideActiveRain(player));
    }

    /**
     * Resets the PiercingBlood keys and the ready cue. The animation reset runs only when
     * requested and a charge was in progress, so releases that play their own animation pass
     * false.
     */
    private static void cancelPiercingBlood(ServerPlayer player, boolean stopAnimation) {
        boolean wasCharging = player.getPersistentData().m_128471_("PiercingBlood")
                || player.getPersistentData().m_128459_("PiercingBloodNum") > 0.0D;
        player.getPersistentData().m_128379_("PiercingBlood", false);
        player.getPersistentData().m_128347_("PiercingBloodNum", 0.0D);
        player.getPersistentData().m_128347_("PiercingBloodNum2", 0.0D);
        player.getPersistentData().m_128347_("PiercingBloodNumLocation", 0.0D);
        player.getPersistentData().m_128379_("PiercingBloodNumStop", false);
        player.getPersistentData().m_128379_(PB_READY_CUE, false);
        if (stopAnimation && wasCharging) {
            resetPiercingBloodAnimationNow(player);
        }
    }

    /**
     * Plays the ready burst and sound once per charge, when a buffed release becomes possible.
     * That needs charging, maximum output, enough effective orbs, and pb.buffed_min_charge_ticks
     * reached. Losing any condition clears the cue so it can play again.
     */
    private static void tickPiercingBloodCue(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_("PiercingBlood")) {
            player.getPersistentData().m_128379_(PB_READY_CUE, false);
            return;
        }
        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        int orbCost = Math.max(0, ChosoAdditionsBalance.getInt("pb.orb_cost"));
        if (orbCost <= 0 || variables.isEmpty()
                || !CursedFateBridge.getBooleanField(variables.get(), MAXIMUM_OUTPUT_FIELD)
                || BloodOrbManager.effectiveOrbs(player) < orbCost) {
            player.getPersistentData().m_128379_(PB_READY_CUE, false);
            return;
        }
        double chargeTicks = player.getPersistentData().m_128459_("PiercingBloodNum");
        if (player.getPersistentData().m_128471_(PB_READY_CUE)
                || chargeTicks < Math.max(0, ChosoAdditionsBalance.getInt("pb.buffed_min_charge_ticks"))) {
            return;
        }
        player.getPersistentData().m_128379_(PB_READY_CUE, true);
        BloodOrbManager.spawnVisualBurst(player, 2);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.8F, 0.8F);
    }

    /**
     * Fires the buffed release as damage pulses along the look line. Example: with splitting on,
     * 30 damage over 3 pulses every 4 ticks hits for 10 at 2, 6 and 10 ticks after release. Each
     * queued pulse first checks that the player is present, alive, in the same level and still
     * eligible. Stun is fixed at 0.
     */
    private static void releaseBuffedPiercingBlood(LevelAccessor world, ServerPlayer player, Object variables) {
        double totalDamage = Math.max(0.0D, ChosoAdditionsBalance.get("pb.buffed_damage"));
        double range = Math.max(1.0D, ChosoAdditionsBalance.get("pb.buffed_range"));
        double hitbox = Math.max(0.1D, ChosoAdditionsBalance.get("pb.buffed_hitbox"));
        int stunTicks = 0;
        int pulses = Math.max(1, ChosoAdditionsBalance.getInt("pb.buffed_hit_pulses"));
        int interval = Math.max(1, ChosoAdditionsBalance.getInt("pb.hit_pulse_interval_ticks"));
        double pulseDamage = ChosoAdditionsBalance.getBoolean("pb.split_damage_across_pulses")
                ? totalDamage / pulses
                : totalDamage;
        double minimumDamage = Math.max(0.0D, ChosoAdditionsBalance.get("pb.minimum_damage_per_pulse"));

        runCommand(player, "/photon fx photon:piercingbloodshootflow entity @s 0 1.2 0 0 0 0 1 1 1 0 true true look");
        player.m_9236_().m_5594_(null, BlockPos.m_274446_(player.m_20182_()),
                SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2F, 1.0F);

        for (int pulse = 0; pulse < pulses; pulse++) {
            int delay = PB_RELEASE_DAMAGE_DELAY_TICKS + pulse * interval;
            if (delay <= 0) {
                damagePiercingBloodLine(world, player, pulseDamage, minimumDamage, range, hitbox, stunTicks);
            } else {
                CursedfateMod.queueServerWork(delay, () -> {
                    if (!player.m_213877_() && player.m_6084_() && player.m_9236_() == world
                            && BloodOrbManager.isEligible(player)) {
                        damagePiercingBloodLine(world, player, pulseDamage, minimumDamage, range, hitbox,
                                stunTicks);
                    }
                });
            }
        }
    }

    /**
     * Damages each entity found in boxes sampled from 2 blocks out along the current look line.
     * The UUID set limits each entity to one hit per pulse. Non-living entities are included and
     * take a plain hurt call.
     */
    private static void damagePiercingBloodLine(LevelAccessor world, ServerPlayer player, double damage,
            double minimumDamage, double range, double hitbox, int stunTicks) {
        DamageSource source = new DamageSource(
                world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(CURSEDFATE_INNATE),
                player
        );
        Vec3 origin = player.m_146892_();
        Vec3 direction = player.m_20154_().m_82541_();
        Set<UUID> hit = new HashSet<>();
        for (double distance = 2.0D; distance <= range; distance += Math.max(1.0D, hitbox)) {
            Vec3 center = origin.m_82549_(direction.m_82490_(distance));
            List<Entity> targets = player.m_9236_().m_6443_(
                    Entity.class,
                    new AABB(center, center).m_82400_(hitbox),
                    candidate -> candidate != player
                            && !BloodOrbManager.isOrbVisual(candidate)
                            && !(candidate instanceof ExperienceOrb)
                            && !(candidate instanceof ItemEntity)
            );
            for (Entity target : targets) {
                if (!hit.add(target.m_20148_())) {
                    continue;
                }
                hurtWithFloor(target, source, damage, minimumDamage,
                        ChosoAdditionsBalance.getBoolean("pb.reset_hurt_invulnerability"),
                        ChosoAdditionsBalance.getBoolean("pb.minimum_damage_can_kill"));
                if (stunTicks > 0 && target instanceof LivingEntity living) {
                    living.m_7292_(new MobEffectInstance(CursedfateModMobEffects.MOVEMENT_STUN.get(),
                            stunTicks, 0, false, false));
                }
            }
        }
    }

    // Deals the damage, then lowers health further if less than minimumDamage was actually dealt.
    private static void hurtWithFloor(Entity target, DamageSource source, double damage, double minimumDamage,
            boolean resetHurtInvulnerability, boolean floorCanKill) {
        // Non-living targets take the plain damage. Example with health 20, 10 damage of which
        // only 4 lands, and a floor of 6: health is set to 14. With floorCanKill off, health 5, a
        // floor of 6 and 2 damage dealt, the floor becomes 5; the target health of 0 is raised to
        // 1, so health 3 is lowered to 1. A refused hit or an already dead target is left alone.
        if (!(target instanceof LivingEntity living)) {
            target.m_6469_(source, (float) damage);
            return;
        }
        float before = living.m_21223_();
        if (before <= 0.0F) {
            return;
        }
        if (resetHurtInvulnerability) {
            living.f_19802_ = 0;
        }
        boolean hurt = living.m_6469_(source, (float) damage);
        if (!hurt || minimumDamage <= 0.0D) {
            return;
        }
        float dealt = before - living.m_21223_();
        if (dealt + EPSILON >= minimumDamage) {
            return;
        }
        // Health is only ever lowered here, never raised.
        float floor = (float) Math.min(minimumDamage, before);
        float targetHealth = before - floor;
        if (!floorCanKill) {
            targetHealth = Math.max(1.0F, targetHealth);
        }
        if (living.m_21223_() > targetHealth) {
            living.m_21153_(targetHealth);
        }
    }

    private static void runCommand(Entity entity, String command) {
        ServerEntityCommandRunner.run(entity, command);
    }

    private static void stopPiercingBloodHoldVfx(ServerPlayer player) {
        runCommand(player, "/photon fx remove entity @s true photon:piercingbloodhold");
    }

    /**
     * Sends an immediate reset, followed by the short delayed resends.
     */
    private static void resetPiercingBloodAnimationNow(ServerPlayer player) {
        stopPiercingBloodHoldVfx(player);
        sendAnimation(player, "emptyanimation");
        schedulePiercingBloodAnimationReset(player, PB_CANCEL_ANIMATION_RESET_TICKS);
    }

    // Sends the reset several times so a late animation packet cannot leave the player stuck in a pose.
    private static void schedulePiercingBloodAnimationReset(ServerPlayer player, int delay) {
        // A delay of 0 or less sends one reset now. Otherwise resets go out at delay, +4, +10 and
        // +20 ticks, for example 30, 34, 40 and 50 after a release.
        if (delay <= 0) {
            sendAnimation(player, "emptyanimation");
            return;
        }
        queuePiercingBloodAnimationReset(player, delay);
        queuePiercingBloodAnimationReset(player, delay + 4);
        queuePiercingBloodAnimationReset(player, delay + 10);
        queuePiercingBloodAnimationReset(player, delay + 20);
    }

    /**
     * Each queued reset is skipped if the player has been removed by then.
     */
    private static void queuePiercingBloodAnimationReset(ServerPlayer player, int delay) {
        CursedfateMod.queueServerWork(delay, () -> {
            if (player == null || player.m_213877_()) {
                return;
            }
            sendAnimation(player, "emptyanimation");
        });
    }

    /**
     * Builds one animation message for the player and sends it to every player in the same level
     * whose connection passes the check, including that player.
     */
    private static void sendAnimation(ServerPlayer player, String animation) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)
                || player.m_20194_() == null) {
            return;
        }
        SetupAnimationsProcedure.CursedfateModAnimationMessage message =
                new SetupAnimationsProcedure.CursedfateModAnimationMessage(
                        Component.m_237113_(animation),
                        player.m_19879_(),
                        true
                );
        for (ServerPlayer viewer : level.m_6907_()) {
            if (viewer.f_8906_ != null && viewer.f_8906_.f_9742_.m_129536_()) {
                CursedfateMod.PACKET_HANDLER.sendTo(message, viewer.f_8906_.f_9742_,
                        NetworkDirection.PLAY_TO_CLIENT);
            }
        }
    }

    /**
     * Supernova and Chant share payOrbMoveCost and differ only in the CE cost key.
     */
    private static boolean paySupernovaCost(LevelAccessor world, ServerPlayer player, Object variables) {
        return payOrbMoveCost(world, player, variables, "orbs.supernova_ce_base_cost");
    }

    private static boolean payChantOrbCost(LevelAccessor world, ServerPlayer player, Object variables) {
        return payOrbMoveCost(world, player, variables, "orbs.chant_ce_cost");
    }

    /**
     * Pays (Output/2 + 25) × multiplier CE, refusing if less than 1 CE would remain; Output 50
     * with multiplier 1.2 costs 60, so 61 CE is needed. Success also adds InnateMasteryXp and
     * syncs. Without Death Painting, it also hurts the player by a random amount built from the
     * given self-damage range.
     */
    private static boolean payBaseBloodMoveCost(LevelAccessor world, ServerPlayer player, Object variables,
            int selfDamageMin, int selfDamageMax, double costMultiplier) {
        double ce = CursedFateBridge.getDoubleField(variables, CE_FIELD);
        double output = CursedFateBridge.getDoubleField(variables, "Output");
        double cost = (output / 2.0D + 25.0D) * Math.max(0.0D, costMultiplier);
        if (ce - cost < 1.0D || !CursedFateBridge.setDoubleField(variables, CE_FIELD, ce - cost)) {
            return false;
        }
        double mastery = CursedFateBridge.getDoubleField(variables, "InnateMasteryXp");
        CursedFateBridge.setDoubleField(variables, "InnateMasteryXp",
                mastery + 1.0D + player.m_217043_().m_188503_(2));
        CursedFateBridge.syncPlayerVariables(variables, player);
        if (!CursedFateBridge.hasDeathPainting(player)) {
            int min = Math.max(0, selfDamageMin);
            int max = Math.max(min, selfDamageMax);
            if (max > 0) {
                int amount = min + player.m_217043_().m_188503_(max - min + 1);
                player.m_6469_(new DamageSource(
                        world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(CURSEDFATE_INNATE),
                        player
                ), amount);
            }
        }
        return true;
    }

    /**
     * Adds CE, capped at CursedEnegryMax when that is positive, and syncs only if the write
     * succeeded.
     */
    private static void refundCursedEnergy(ServerPlayer player, double amount) {
        if (player == null || amount <= 0.0D) {
            return;
        }
        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            return;
        }
        Object vars = variables.get();
        double currentCe = CursedFateBridge.getDoubleField(vars, CE_FIELD);
        double maxCe = CursedFateBridge.getDoubleField(vars, "CursedEnegryMax");
        double nextCe = maxCe > 0.0D ? Math.min(maxCe, currentCe + amount) : currentCe + amount;
        if (CursedFateBridge.setDoubleField(vars, CE_FIELD, nextCe)) {
            CursedFateBridge.syncPlayerVariables(vars, player);
        }
    }

    /**
     * Works like payBaseBloodMoveCost, but with a flat CE cost read from costKey. The self-damage
     * range always comes from the supernova_self_damage keys, whichever key set the cost.
     */
    private static boolean payOrbMoveCost(LevelAccessor world, ServerPlayer player, Object variables, String costKey) {
        double cost = Math.max(0.0D, ChosoAdditionsBalance.get(costKey));
        double ce = CursedFateBridge.getDoubleField(variables, CE_FIELD);
        if (ce - cost < 1.0D || !CursedFateBridge.setDoubleField(variables, CE_FIELD, ce - cost)) {
            return false;
        }
        double mastery = CursedFateBridge.getDoubleField(variables, "InnateMasteryXp");
        CursedFateBridge.setDoubleField(variables, "InnateMasteryXp",
                mastery + 1.0D + player.m_217043_().m_188503_(2));
        CursedFateBridge.syncPlayerVariables(variables, player);
        if (!CursedFateBridge.hasDeathPainting(player)) {
            int min = Math.max(0, ChosoAdditionsBalance.getInt("orbs.supernova_self_damage_min"));
            int max = Math.max(min, ChosoAdditionsBalance.getInt("orbs.supernova_self_damage_max"));
            if (max > 0) {
                int amount = min + player.m_217043_().m_188503_(max - min + 1);
                player.m_6469_(new DamageSource(
                        world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(CURSEDFATE_INNATE),
                        player
                ), amount);
            }
        }
        return true;
    }

    /**
     * Active from the lock start through its end tick inclusive; expirePiercingBloodInterrupt
     * removes it on the tick after.
     */
    private static boolean isPiercingBloodInterrupted(ServerPlayer player) {
        long until = player.getPersistentData().m_128454_(PB_INTERRUPTED_UNTIL);
        return until > 0L && player.m_9236_().m_46467_() <= until;
    }

    private static void expirePiercingBloodInterrupt(ServerPlayer player) {
        long until = player.getPersistentData().m_128454_(PB_INTERRUPTED_UNTIL);
        if (until > 0L && player.m_9236_().m_46467_() > until) {
            clearPiercingBloodInterrupt(player);
        }
    }

    private static void clearPiercingBloodInterrupt(ServerPlayer player) {
        player.getPersistentData().m_128473_(PB_INTERRUPTED_UNTIL);
    }

    private static boolean isConvergenceInterrupted(ServerPlayer player) {
        long until = player.getPersistentData().m_128454_(CONVERGENCE_INTERRUPTED_UNTIL);
        return until > 0L && player.m_9236_().m_46467_() <= until;
    }

    /**
     * True while the mirrored cooldown tick is still ahead and the base held slot still shows a
     * cooldown. If either has lapsed, the mirror is cleared.
     */
    private static boolean isConvergenceCoolingDown(ServerPlayer player, Object variables) {
        long until = player.getPersistentData().m_128454_(CONVERGENCE_COOLDOWN_UNTIL);
        if (until <= 0L) {
            return false;
        }
        if (player.m_9236_().m_46467_() > until) {
            player.getPersistentData().m_128473_(CONVERGENCE_COOLDOWN_UNTIL);
            return false;
        }

        if (baseHeldSlotCooldown(variables) <= EPSILON) {
            player.getPersistentData().m_128473_(CONVERGENCE_COOLDOWN_UNTIL);
            return false;
        }
        return true;
    }

    private static void syncConvergenceCooldownWithBase(ServerPlayer player, Object variables) {
        if (player != null && baseHeldSlotCooldown(variables) <= EPSILON) {
            player.getPersistentData().m_128473_(CONVERGENCE_COOLDOWN_UNTIL);
        }
    }

    /**
     * Reads abilitycooldownN for the held slot N. Slots outside 1..22 read as 0.
     */
    private static double baseHeldSlotCooldown(Object variables) {
        int slot = (int) Math.round(CursedFateBridge.getDoubleField(variables, "AbilityNumHeld"));
        if (slot < 1 || slot > 22) {
            return 0.0D;
        }
        return CursedFateBridge.getDoubleField(variables, "abilitycooldown" + slot);
    }

    private static void expireConvergenceInterrupt(ServerPlayer player) {
        long until = player.getPersistentData().m_128454_(CONVERGENCE_INTERRUPTED_UNTIL);
        if (until > 0L && player.m_9236_().m_46467_() > until) {
            player.getPersistentData().m_128473_(CONVERGENCE_INTERRUPTED_UNTIL);
        }
    }

    /**
     * Lifts the finished lock once the hold has lapsed for more than 2 ticks.
     */
    private static void expireConvergenceFinishedLock(ServerPlayer player) {
        if (player == null || !player.getPersistentData().m_128471_(CONVERGENCE_FINISHED_HELD_LOCK)) {
            return;
        }
        long lastHeldTick = player.getPersistentData().m_128454_(CONVERGENCE_HELD_TICK);
        if (lastHeldTick <= 0L || player.m_9236_().m_46467_() - lastHeldTick > 2L) {
            player.getPersistentData().m_128379_(CONVERGENCE_FINISHED_HELD_LOCK, false);
        }
    }

    /**
     * Values read in beforeBloodAbility: the caster, the ability id, the maximum output state, and
     * the CE and effective orbs at the start.
     */
    private record AbilitySnapshot(ServerPlayer player, int ability, boolean maximumOutput, double startCe, int startEffectiveOrbs) {
    }
}
