/*
 * Connects Forge server events to the blood-manipulation systems. Each player tick recomputes
 * toxin eligibility and drives ChosoBloodManipulationController. Each hurt event blocks damage to
 * and from orb visuals, may grant the attacker a melee orb, and then may apply the stacking
 * BLOOD_TOXIN effect. Toxin ownership is stored on each victim under LAST_STACK_TAG, mapping each
 * attacker's UUID string to the tick of that attacker's last stack, and clearToxinOwnedBy walks
 * all loaded living entities to undo one attacker. Login, logout, dimension change, clone and
 * server stop each tear down a different mix of rain movement, toxin, controller state and the two
 * per-player flags.
 */
package com.evtenor.chosoadditions.runtime;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;
import com.evtenor.chosoadditions.init.ChosoAdditionsMobEffects;

import cursedfate.init.CursedfateModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "choso_additions")
public final class ChosoAdditionsHandler {
    /**
     * Damage type keys from the cursedfate mod. innate is what trigger.innate_damage_only accepts
     * for the toxin, and normal_damage is one of the two types that count as a melee hit for orb
     * generation.
     */
    private static final ResourceKey<DamageType> CURSEDFATE_INNATE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("cursedfate", "innate"));
    private static final ResourceKey<DamageType> CURSEDFATE_NORMAL_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("cursedfate", "normal_damage"));
    /**
     * Persistent-data key on a victim holding a compound that maps attacker UUID strings to the
     * game tick of that attacker's last stack increase.
     */
    private static final String LAST_STACK_TAG = "ChosoAdditionsLastStack";
    /**
     * Game tick before which the player cannot gain another melee orb. A missing key reads as 0,
     * so it never blocks.
     */
    private static final String MELEE_ORB_COOLDOWN_UNTIL = "ChosoMeleeOrbCooldownUntil";
    /**
     * Set while the player met the toxin conditions on the previous tick, so onPlayerTick can spot
     * the tick where eligibility is lost.
     */
    private static final String TOXIN_ELIGIBLE = "ChosoLifecycleToxinEligible";

    private ChosoAdditionsHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Eligibility needs three things: the passive switched on in balance config, no disable
        // from the legacy poisonous-blood compatibility, and the death painting technique on this
        // player.
        boolean eligible = ChosoAdditionsBalance.getBoolean("passive.enabled") && !LegacyPoisonousBloodCompat.shouldDisableToxinPassive() && CursedFateBridge.hasBloodManipulationDeathPainting(player);
        // Losing eligibility removes every toxin this player applied
        if (!eligible && player.getPersistentData().m_128471_(TOXIN_ELIGIBLE)) {
            clearToxinOwnedBy(player);
        }
        // Because the flag is kept only while eligible, the clearing above fires once on the
        // transition rather than on every ineligible tick.
        if (eligible) {
            player.getPersistentData().m_128379_(TOXIN_ELIGIBLE, true);
        } else {
            player.getPersistentData().m_128473_(TOXIN_ELIGIBLE);
        }
        ChosoBloodManipulationController.tick(player);
        // A player who can no longer use orbs loses any pending melee orb cooldown, so it cannot
        // carry over when access returns.
        if (!CursedFateBridge.hasBloodManipulation(player) || !BloodOrbManager.isEligible(player)) {
            player.getPersistentData().m_128473_(MELEE_ORB_COOLDOWN_UNTIL);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Every living entity, not only players, is passed to BloodRainMovementController, behind
        // the same level-side check used in onEntityJoinLevel and onLivingHurt.
        if (!event.getEntity().m_9236_().m_5776_()) {
            BloodRainMovementController.tick(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // State left from an earlier session is wiped before recoverAfterLogin runs. Rain
            // fields are sent to the player last, after recovery and flag resets.
            BloodRainMovementController.remove(player);
            clearToxinOwnedBy(player);
            ChosoBloodManipulationController.recoverAfterLogin(player);
            player.getPersistentData().m_128473_(MELEE_ORB_COOLDOWN_UNTIL);
            player.getPersistentData().m_128473_(TOXIN_ELIGIBLE);
            BloodOrbManager.syncRainFieldsTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Mirrors the login cleanup, but uses cleanupPlayerState instead of recovery and sends
            // no rain field sync.
            BloodRainMovementController.remove(player);
            clearToxinOwnedBy(player);
            ChosoBloodManipulationController.cleanupPlayerState(player);
            player.getPersistentData().m_128473_(MELEE_ORB_COOLDOWN_UNTIL);
            player.getPersistentData().m_128473_(TOXIN_ELIGIBLE);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change drops this player's rain field and every visual they own across
            // all levels, then resyncs rain fields. Toxins and both persistent flags are kept.
            BloodRainMovementController.remove(player);
            BloodOrbManager.removeRainFieldImmediately(player);
            ChosoBloodManipulationController.clearOwnedVisualsEverywhere(player);
            BloodOrbManager.syncRainFieldsTo(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // The original entity releases its owned toxins and controller state. The new entity only
        // resets its own controller state and flags.
        if (event.getOriginal() instanceof ServerPlayer original) {
            BloodRainMovementController.remove(original);
            clearToxinOwnedBy(original);
            ChosoBloodManipulationController.cleanupPlayerState(original);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            BloodRainMovementController.remove(player);
            ChosoBloodManipulationController.cleanupPlayerState(player);
            player.getPersistentData().m_128473_(MELEE_ORB_COOLDOWN_UNTIL);
            player.getPersistentData().m_128473_(TOXIN_ELIGIBLE);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The player list is copied first, so cleanup calls cannot change the list being walked.
        for (ServerPlayer player : List.copyOf(event.getServer().m_6846_().m_11314_())) {
            BloodRainMovementController.remove(player);
            clearToxinOwnedBy(player);
            ChosoBloodManipulationController.cleanupPlayerState(player);
            player.getPersistentData().m_128473_(MELEE_ORB_COOLDOWN_UNTIL);
            player.getPersistentData().m_128473_(TOXIN_ELIGIBLE);
        }
        // Every entity in every level is then swept. Managed visuals are discarded, and each
        // living entity loses rain movement, the toxin effect and its stack record, so none of
        // this state outlasts the stop.
        for (ServerLevel level : event.getServer().m_129785_()) {
            List<Entity> entities = new ArrayList<>();
            // Entities are gathered into a list first, so discarding visuals does not alter the
            // collection during iteration.
            level.m_8583_().forEach(entities::add);
            for (Entity entity : entities) {
                if (ChosoBloodManipulationController.isManagedVisual(entity)) {
                    entity.m_146870_();
                }
                if (entity instanceof LivingEntity living) {
                    BloodRainMovementController.remove(living);
                    living.m_21195_(ChosoAdditionsMobEffects.BLOOD_TOXIN.get());
                    living.getPersistentData().m_128473_(LAST_STACK_TAG);
                }
            }
        }
        // The movement cache is cleared only after every entity has been removed one by one.
        BloodRainMovementController.clearCache();
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Managed visuals loaded from disk are cancelled, so saved copies never come back after a
        // reload.
        if (!event.getLevel().m_5776_() && event.loadedFromDisk() && ChosoBloodManipulationController.isManagedVisual(event.getEntity())) {
            event.setCanceled(true);
            return;
        }
        // Only black flash VFX entities in a server level continue to the redirect below.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getEntity().m_6095_() != CursedfateModEntities.VFX_BLACK_FLASH.get()) {
            return;
        }
        // Redirect black flash effects aimed at an orb visual to the orb's owner
        CompoundTag data = event.getEntity().getPersistentData();
        String stored = data.m_128461_("BlackFlashUUID");
        if (stored.isBlank()) {
            return;
        }
        // findEntity yields null for a string that is not a UUID. When orbVisualOwnerId returns a
        // non-blank id, that id replaces the stored one; otherwise the data is left unchanged.
        Entity target = findEntity(level, stored);
        String ownerId = BloodOrbManager.orbVisualOwnerId(target);
        if (!ownerId.isBlank()) {
            data.m_128359_("BlackFlashUUID", ownerId);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only a thrown water potion counts, and only while water.splash_clears_orbs is on. The
        // clearing radius comes from water.splash_clear_radius.
        boolean waterPotion = ChosoAdditionsBalance.getBoolean("water.splash_clears_orbs") && event.getProjectile() instanceof ThrownPotion potion && PotionUtils.m_43579_(potion.m_7846_()) == Potions.f_43599_;
        if (waterPotion) {
            ChosoBloodManipulationController.clearOrbsAroundWaterSplash(event.getProjectile(), ChosoAdditionsBalance.get("water.splash_clear_radius"));
        }
        // Any impact where the projectile or the entity it hit is an orb visual is cancelled. The
        // water splash clearing above has already run before this check.
        if (!BloodOrbManager.isOrbVisual(event.getProjectile()) && !(event.getRayTraceResult() instanceof EntityHitResult hit && BloodOrbManager.isOrbVisual(hit.m_82443_()))) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) {
            return;
        }
        // Orb visuals take no damage, and damage whose direct or causing entity is an orb visual
        // is cancelled too.
        if (BloodOrbManager.isOrbVisual(target)) {
            event.setCanceled(true);
            return;
        }
        Entity direct = event.getSource().m_7640_();
        if (BloodOrbManager.isOrbVisual(direct) || BloodOrbManager.isOrbVisual(event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }
        // Any hit that reaches a player past the orb checks cancels that player's overcharge and
        // convergence.
        if (target instanceof ServerPlayer damagedPlayer) {
            ChosoBloodManipulationController.cancelOverchargeOnHit(damagedPlayer);
            ChosoBloodManipulationController.cancelConvergenceOnHit(damagedPlayer, event.getSource());
        }
        DamageSource source = event.getSource();
        Entity attackerSource = source.m_7639_();
        // Melee orb generation runs before the toxin filters below, so it does not depend on
        // passive.enabled or on the target switches.
        if (attackerSource instanceof ServerPlayer attacker && attackerSource != target) {
            tryGenerateMeleeOrb(attacker, target, source, event.getAmount());
        }
        if (!ChosoAdditionsBalance.getBoolean("passive.enabled")) {
            return;
        }
        // Players and non-players are gated by separate switches, target.affect_players and
        // target.affect_mobs.
        if (target instanceof Player && !ChosoAdditionsBalance.getBoolean("target.affect_players")) {
            return;
        }
        if (!(target instanceof Player) && !ChosoAdditionsBalance.getBoolean("target.affect_mobs")) {
            return;
        }
        if (event.getAmount() < ChosoAdditionsBalance.get("trigger.minimum_hit_damage")) {
            return;
        }
        // Self-damage never applies toxin, and the attacker must be a living entity.
        if (!(attackerSource instanceof LivingEntity attacker) || attacker == target) {
            return;
        }
        if (ChosoAdditionsBalance.getBoolean("trigger.innate_damage_only") && !isCursedFateInnate(source)) {
            return;
        }
        if (!CursedFateBridge.hasBloodManipulationDeathPainting(attacker)) {
            return;
        }
        if (LegacyPoisonousBloodCompat.shouldDisableToxinPassive()) {
            return;
        }
        applyToxin(attacker, target);
    }

    // Stacks are raised at most once per interval per attacker; otherwise the effect is just refreshed
    private static void applyToxin(LivingEntity attacker, LivingEntity target) {
        // Worked example with max 3, initial 0 and interval 20. A first hit on an untoxined target
        // gives amplifier 0 and records tick t. The same attacker at t+10 only refreshes at 0. At
        // t+25 the stack rises to 1, and further raises stop at 3.
        long now = target.m_9236_().m_46467_();
        CompoundTag lastStacks = target.getPersistentData().m_128469_(LAST_STACK_TAG);
        String attackerKey = attacker.m_20149_();
        // An attacker with no entry reads 0, so their first hit on an already toxined target
        // normally raises the stack at once.
        long last = lastStacks.m_128454_(attackerKey);
        MobEffectInstance existing = target.m_21124_(ChosoAdditionsMobEffects.BLOOD_TOXIN.get());
        int max = Math.max(0, ChosoAdditionsBalance.getInt("stacking.max_amplifier"));
        // -1 means the target has no toxin. An existing amplifier above the configured max is
        // clamped down to max.
        int current = existing == null ? -1 : Math.min(existing.m_19564_(), max);
        int interval = Math.max(0, ChosoAdditionsBalance.getInt("stacking.stack_interval_ticks"));
        // Config values are clamped here: interval and max to at least 0, duration to at least 1
        // tick, and initial to between 0 and max.
        int duration = Math.max(1, ChosoAdditionsBalance.getInt("stacking.duration_ticks"));
        int initial = Math.min(max, Math.max(0, ChosoAdditionsBalance.getInt("stacking.initial_amplifier")));
        boolean stacked = current < 0 || now - last >= interval;
        int amplifier = stacked ? current < 0 ? initial : Math.min(max, current + 1) : Math.max(0, current);
        if (stacked) {
            // A target without toxin starts a fresh record, so entries left by attackers whose
            // toxin has run out cannot keep this attacker's toxin in place at cleanup.
            if (current < 0) {
                lastStacks = new CompoundTag();
            }
            lastStacks.m_128356_(attackerKey, now);
            target.getPersistentData().m_128365_(LAST_STACK_TAG, lastStacks);
        }
        // The effect is applied for the full configured duration each time, with the attacker
        // passed as its source entity and with particle and icon visibility taken from display
        // config.
        target.m_147207_(new MobEffectInstance(ChosoAdditionsMobEffects.BLOOD_TOXIN.get(), duration, amplifier, false, ChosoAdditionsBalance.getBoolean("display.show_particles"), ChosoAdditionsBalance.getBoolean("display.show_icon")), attacker);
    }

    private static void tryGenerateMeleeOrb(ServerPlayer attacker, LivingEntity target, DamageSource source, float amount) {
        // Three gates come first: the feature is on, the attacker is orb-eligible, and
        // isMeleeOrbHit accepts the hit.
        if (!ChosoAdditionsBalance.getBoolean("melee_orbs.enabled") || !BloodOrbManager.isEligible(attacker) || !isMeleeOrbHit(attacker, target, source)) {
            return;
        }
        Optional<Object> playerVariables = CursedFateBridge.getPlayerVariables(attacker);
        double innateMastery = playerVariables.map(variables -> CursedFateBridge.getDoubleField(variables, "InnateMastery")).orElse(0.0D);
        // Needs InnateMastery of at least 35, read from the cursedfate player variables as 0 when
        // they are missing, and a hit of at least melee_orbs.minimum_hit_damage.
        if (innateMastery < 35.0D || amount < ChosoAdditionsBalance.get("melee_orbs.minimum_hit_damage")) {
            return;
        }
        // No orb is rolled while storage already holds orbs.max_count or more.
        if (BloodOrbManager.storedOrbs(attacker) >= Math.max(0, ChosoAdditionsBalance.getInt("orbs.max_count"))) {
            return;
        }
        long now = attacker.m_9236_().m_46467_();
        if (now < attacker.getPersistentData().m_128454_(MELEE_ORB_COOLDOWN_UNTIL)) {
            return;
        }
        // Chance is clamped to 0..1. For example, 0.25 passes when the random draw falls below
        // 0.25, and 0 never passes.
        double chance = Math.max(0.0D, Math.min(1.0D, ChosoAdditionsBalance.get("melee_orbs.chance")));
        if (chance <= 0.0D || attacker.m_217043_().m_188500_() >= chance) {
            return;
        }
        // The cooldown starts only when addOrbs actually raised the count, so a capped or refused
        // add costs no cooldown.
        int before = BloodOrbManager.storedOrbs(attacker);
        int after = BloodOrbManager.addOrbs(attacker, 1);
        if (after <= before) {
            return;
        }
        int cooldown = Math.max(0, ChosoAdditionsBalance.getInt("melee_orbs.cooldown_ticks"));
        // A zero cooldown leaves the key untouched, so only the random chance limits orb gain.
        if (cooldown > 0) {
            attacker.getPersistentData().m_128356_(MELEE_ORB_COOLDOWN_UNTIL, now + cooldown);
        }
    }

    /**
     * A melee hit must meet four conditions: it is caused by the attacker; it is delivered by the
     * attacker or with no direct entity; it does not come through a projectile or orb visual; and
     * it carries either the vanilla DamageTypes key checked below or cursedfate normal_damage.
     */
    private static boolean isMeleeOrbHit(ServerPlayer attacker, LivingEntity target, DamageSource source) {
        if (source == null || source.m_7639_() != attacker || target == null || BloodOrbManager.isOrbVisual(target)) {
            return false;
        }
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile || BloodOrbManager.isOrbVisual(direct)) {
            return false;
        }
        if (direct != null && direct != attacker) {
            return false;
        }
        return source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(CURSEDFATE_NORMAL_DAMAGE);
    }

    private static boolean isCursedFateInnate(DamageSource source) {
        if (source == null) {
            return false;
        }
        if (source.m_276093_(CURSEDFATE_INNATE)) {
            return true;
        }
        // For sources not registered under the innate key, the message id is compared
        // case-insensitively against three spellings of the innate id.
        String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase(Locale.ROOT);
        return "innate".equals(id) || "cursedfate:innate".equals(id) || "cursedfate.innate".equals(id);
    }

    /**
     * Returns null for a string that is not a valid UUID instead of throwing.
     */
    private static Entity findEntity(ServerLevel level, String value) {
        try {
            return level.m_8791_(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Removes this attacker's entry from the stack record of every loaded living entity in every
     * server level. The record is read, edited and written back.
     */
    private static void clearToxinOwnedBy(ServerPlayer attacker) {
        // Without a server there are no levels to search, so nothing is cleared.
        if (attacker == null || attacker.m_20194_() == null) {
            return;
        }
        String key = attacker.m_20149_();
        for (ServerLevel level : attacker.m_20194_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof LivingEntity living)) {
                    continue;
                }
                CompoundTag data = living.getPersistentData();
                CompoundTag stacks = data.m_128469_(LAST_STACK_TAG);
                if (!stacks.m_128441_(key)) {
                    continue;
                }
                stacks.m_128473_(key);
                // The effect is only removed once no other attacker still holds a stack
                if (stacks.m_128456_()) {
                    data.m_128473_(LAST_STACK_TAG);
                    living.m_21195_(ChosoAdditionsMobEffects.BLOOD_TOXIN.get());
                } else {
                    data.m_128365_(LAST_STACK_TAG, stacks);
                }
            }
        }
    }
}
