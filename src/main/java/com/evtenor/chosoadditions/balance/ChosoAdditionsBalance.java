/*
 * Holds the server's balance table and its current values. The static block registers every
 * setting through toggle, whole, number and text into TABLE, sorts it by category and indexes it
 * by key in BY_KEY. The first public call goes through ensureLoaded, which fills NUMBERS and TEXTS
 * from the defaults and then from the file. The getters read those maps; apply and resetAll change
 * them and then save the whole table back. All mutable state is static and guarded by the class
 * lock that the synchronized methods share.
 */
package com.evtenor.chosoadditions.balance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Server balance values. Every setting is one entry in a fixed table; current values live in
 * memory and are saved to config/choso_additions-balance.properties, which is read back on the
 * first call of any public method. All public methods are synchronized.
 */
public final class ChosoAdditionsBalance {
    /**
     * Read by ensureLoaded and written by save under this same name, so the values written by one
     * run are the ones read back at the next start.
     */
    private static final String FILE_NAME = "choso_additions-balance.properties";
    /**
     * Applied by cut both to text read from the file and to text passed to apply; for example, a
     * 600-character effect list keeps only its first 512 characters.
     */
    private static final int MAX_TEXT_LENGTH = 512;

    /**
     * Category names carry a two-digit prefix that fixes their order; the balance screen strips
     * it when drawing the name.
     */
    private static final String POISONOUS_BLOOD = "00 poisonous blood";
    /**
     * The sort compares these strings in natural String order, so the zero padding matters: "09
     * flowing red scale" sorts before "10 secret blood slashes", whereas an unpadded "9 ..." would
     * sort after every name starting with "1".
     */
    private static final String TOXIN_DAMAGE = "01 toxin damage";
    private static final String RCT = "02 rct efficiency";
    private static final String ORBS = "03 blood orbs";
    private static final String ORB_INTERACTIONS = "04 orb interactions";
    private static final String CONVERGENCE = "05 convergence";
    private static final String SUPERNOVA = "06 supernova";
    private static final String CHANT = "07 chanted supernova";
    private static final String FLOW_THREE = "08 flow three";
    private static final String FRS = "09 flowing red scale";
    private static final String SECRET_SLASH = "10 secret blood slashes";
    private static final String PB = "11 piercing blood";
    private static final String PB_FEINT = "12 piercing blood feint";
    private static final String PB_CHARGE = "13 piercing blood charge";
    private static final String PB_BUFFED = "14 buffed piercing blood";
    private static final String SLICING = "15 slicing exorcism";
    private static final String SLICING_SUPERNOVA = "16 slicing supernova";
    private static final String RAIN = "17 blood rain";
    private static final String BUFFED_RAIN = "18 buffed blood rain";
    private static final String RAIN_PARTICLES = "19 rain particles";
    /**
     * The client visual settings use the same "19 rain particles" and "20 blood tint" strings for
     * their own categories.
     */
    private static final String BLOOD_TINT = "20 blood tint";
    private static final String WATER = "21 water counter";

    /**
     * Entries with their defaults, in category order and then declaration order; value and
     * stringValue here are the defaults.
     */
    private static final List<ChosoAdditionsBalanceEntry> TABLE = new ArrayList<>();
    /**
     * Maps each key to its table entry and is filled only after the sort, so its iteration order
     * matches TABLE; apply uses it to accept known keys and reject all others.
     */
    private static final Map<String, ChosoAdditionsBalanceEntry> BY_KEY = new LinkedHashMap<>();
    /**
     * Current values of the numeric entries, with toggles stored as 0 or 1. After ensureLoaded or
     * resetAll it holds exactly one value per numeric table key, which entries() and save rely on
     * when they unbox.
     */
    private static final Map<String, Double> NUMBERS = new HashMap<>();
    /**
     * Current values of the text entries only, so get on a text key finds nothing and returns 0.
     */
    private static final Map<String, String> TEXTS = new HashMap<>();
    /**
     * Set before any loading work so that later calls return at once. resetAll also sets it, which
     * stops a later first read from laying the file over the restored defaults.
     */
    private static boolean loaded;

    static {
        // Each call appends to TABLE. Because the sort below is stable, the call order within a
        // category becomes the display order of that category.
        toggle("passive.enabled", POISONOUS_BLOOD, "passive enabled", true);
        toggle("target.affect_players", POISONOUS_BLOOD, "affect players", true);
        toggle("target.affect_mobs", POISONOUS_BLOOD, "affect non-player mobs", true);
        // The last three arguments are min, max and step. clamp applies only min and max, so a
        // file value of 1.3 here stays 1.3 even though the step is 0.5.
        number("trigger.minimum_hit_damage", POISONOUS_BLOOD, "minimum hit damage", 1.0, 0.0, 100.0, 0.5);
        toggle("trigger.innate_damage_only", POISONOUS_BLOOD, "innate damage only", false);
        // Whole entries are numbers with step 1, and nothing here rounds them: a stored 100.7
        // stays 100.7, and getInt returns 101.
        whole("stacking.duration_ticks", POISONOUS_BLOOD, "duration (ticks)", 100, 1, 2400);
        whole("stacking.initial_amplifier", POISONOUS_BLOOD, "initial amplifier", 0, 0, 9);
        whole("stacking.max_amplifier", POISONOUS_BLOOD, "max amplifier", 4, 0, 9);
        whole("stacking.stack_interval_ticks", POISONOUS_BLOOD, "stack interval (ticks)", 40, 0, 1200);
        toggle("display.show_particles", POISONOUS_BLOOD, "show particles", true);
        toggle("display.show_icon", POISONOUS_BLOOD, "show icon", true);

        whole("damage.tick_interval_ticks", TOXIN_DAMAGE, "tick interval (ticks)", 20, 1, 1200);
        number("damage.base_tick_damage", TOXIN_DAMAGE, "base tick damage", 1.0, 0.0, 100.0, 0.5);
        number("damage.per_amplifier_damage", TOXIN_DAMAGE, "damage per amplifier", 0.5, 0.0, 100.0, 0.5);
        toggle("damage.can_kill", TOXIN_DAMAGE, "can kill", false);
        number("damage.health_floor", TOXIN_DAMAGE, "health floor", 1.0, 0.0, 100.0, 0.5);
        number("movement.slow_per_amplifier", TOXIN_DAMAGE, "slow per amplifier", 0.1, 0.0, 1.0, 0.05);
        number("movement.max_slow", TOXIN_DAMAGE, "max slow", 0.25, 0.0, 1.0, 0.05);

        toggle("rct.enabled", RCT, "rct efficiency enabled", true);
        number("rct.held_bar_gain_multiplier", RCT, "held bar gain multiplier", 0.6, 0.0, 1.0, 0.05);
        number("rct.burst_bar_gain_multiplier", RCT, "burst bar gain multiplier", 0.6, 0.0, 1.0, 0.05);
        number("rct.giving_bar_gain_multiplier", RCT, "giving bar gain multiplier", 0.6, 0.0, 1.0, 0.05);

        toggle("orbs.enabled", ORBS, "orbs enabled", true);
        toggle("orbs.require_death_painting", ORBS, "require death painting", true);
        whole("orbs.max_count", ORBS, "max orbs", 10, 0, 100);
        whole("orbs.lifetime_ticks", ORBS, "orb lifetime (ticks)", 1200, 1, 72000);
        toggle("orbs.visual_enabled", ORBS, "orb visuals enabled", true);
        toggle("melee_orbs.enabled", ORBS, "melee orbs enabled", true);
        number("melee_orbs.chance", ORBS, "melee orb chance", 0.25, 0.0, 1.0, 0.05);
        whole("melee_orbs.cooldown_ticks", ORBS, "melee orb cooldown (ticks)", 40, 0, 1200);
        number("melee_orbs.minimum_hit_damage", ORBS, "melee orb minimum hit damage", 2.0, 0.0, 100.0, 0.5);

        number("orbs.explosion_radius", ORB_INTERACTIONS, "explosion radius (blocks)", 4.0, 0.0, 32.0, 0.5);
        number("orbs.explosion_base_damage", ORB_INTERACTIONS, "explosion base damage", 4.0, 0.0, 200.0, 0.5);
        number("orbs.explosion_damage_per_orb", ORB_INTERACTIONS, "explosion damage per orb", 2.0, 0.0, 100.0, 0.5);
        number("orbs.explosion_push", ORB_INTERACTIONS, "explosion push", 1.5, 0.0, 10.0, 0.1);
        whole("orbs.explosion_stun_ticks", ORB_INTERACTIONS, "explosion stun (ticks)", 10, 0, 200);
        number("orbs.explosion_min_damage", ORB_INTERACTIONS, "explosion minimum damage", 2.0, 0.0, 100.0, 0.5);
        toggle("orbs.explosion_damage_falloff", ORB_INTERACTIONS, "explosion damage falloff", true);
        number("orbs.explosion_min_falloff_multiplier", ORB_INTERACTIONS, "explosion minimum falloff multiplier", 0.4, 0.0, 1.0, 0.05);
        toggle("orbs.explosion_floor_can_kill", ORB_INTERACTIONS, "explosion minimum damage can kill", false);
        toggle("orbs.explosion_reset_hurt_invulnerability", ORB_INTERACTIONS, "explosion resets hurt invulnerability", true);
        toggle("orbs.explosion_vfx_enabled", ORB_INTERACTIONS, "explosion vfx enabled", true);
        toggle("meteor.orb_charges_enabled", ORB_INTERACTIONS, "blood meteor orb charges enabled", true);
        whole("meteor.orb_charge_cost", ORB_INTERACTIONS, "blood meteor orb charge cost", 2, 1, 20);

        number("orbs.convergence_ce_per_tick", CONVERGENCE, "ce drained per tick", 5.0, 0.0, 100.0, 0.5);
        number("orbs.convergence_ce_per_orb", CONVERGENCE, "ce per orb", 50.0, 1.0, 1000.0, 5.0);
        number("orbs.convergence_ce_cap", CONVERGENCE, "ce cap", 250.0, 0.0, 5000.0, 5.0);
        whole("orbs.convergence_max_orbs", CONVERGENCE, "max orbs per cast", 5, 0, 50);
        number("orbs.convergence_cast_cooldown", CONVERGENCE, "cast cooldown", 5.0, 0.0, 300.0, 0.5);
        toggle("orbs.convergence_cancel_on_hit", CONVERGENCE, "cancel on hit", true);
        number("orbs.convergence_hit_cancel_cooldown", CONVERGENCE, "cooldown after hit cancel", 3.0, 0.0, 300.0, 0.5);

        number("orbs.supernova_ce_base_cost", SUPERNOVA, "ce cost", 50.0, 0.0, 2000.0, 5.0);
        number("orbs.supernova_explode_cooldown", SUPERNOVA, "explode cooldown", 10.0, 0.0, 300.0, 0.5);
        // Each bound is clamped on its own to 0..40; the table sets no rule that ties the min to
        // the max.
        whole("orbs.supernova_self_damage_min", SUPERNOVA, "self damage min", 3, 0, 40);
        whole("orbs.supernova_self_damage_max", SUPERNOVA, "self damage max", 7, 0, 40);

        number("orbs.chant_ce_cost", CHANT, "ce cost", 75.0, 0.0, 2000.0, 5.0);
        number("orbs.chant_target_range", CHANT, "target range (blocks)", 16.0, 1.0, 64.0, 1.0);
        number("orbs.chant_base_damage", CHANT, "base damage", 4.0, 0.0, 200.0, 0.5);
        number("orbs.chant_damage_per_orb", CHANT, "damage per orb", 1.5, 0.0, 100.0, 0.5);
        number("orbs.chant_min_damage", CHANT, "minimum damage", 2.0, 0.0, 100.0, 0.5);
        whole("orbs.chant_stun_ticks_per_orb", CHANT, "stun per orb (ticks)", 10, 0, 100);
        whole("orbs.chant_max_orbs_counted", CHANT, "max orbs counted", 5, 1, 50);
        whole("orbs.chant_delay_ticks", CHANT, "burst delay (ticks)", 10, 0, 200);
        number("orbs.chant_cooldown", CHANT, "cooldown", 12.0, 0.0, 300.0, 0.5);
        toggle("orbs.chant_vfx_enabled", CHANT, "vfx enabled", true);

        toggle("flow_three.heal_enabled", FLOW_THREE, "heal enabled", true);
        number("flow_three.heal_amount", FLOW_THREE, "heal amount", 4.0, 0.0, 100.0, 0.5);
        number("flow_three.ce_refund", FLOW_THREE, "ce refund", 25.0, 0.0, 1000.0, 5.0);
        number("flow_three.cooldown", FLOW_THREE, "cooldown", 6.0, 0.0, 300.0, 0.5);

        toggle("frs.refresh_effects_enabled", FRS, "refresh effects enabled", true);
        // The only text entry in the table. Its value goes to TEXTS, is never clamped and is only
        // cut to MAX_TEXT_LENGTH.
        text("frs.effects", FRS, "effects", "minecraft:speed 2,minecraft:strength 1");

        toggle("secret_slash.enabled", SECRET_SLASH, "secret slashes enabled", true);
        whole("secret_slash.required_orbs", SECRET_SLASH, "required orbs", 3, 1, 20);
        whole("secret_slash.granted_charges", SECRET_SLASH, "granted charges", 3, 1, 20);
        whole("secret_slash.feint_window_ticks", SECRET_SLASH, "feint window (ticks)", 40, 1, 400);
        number("secret_slash.target_range", SECRET_SLASH, "target range (blocks)", 16.0, 1.0, 64.0, 1.0);
        number("secret_slash.total_pb_damage_multiplier", SECRET_SLASH, "total pb damage multiplier", 2.0, 0.0, 10.0, 0.1);
        whole("secret_slash.stun_ticks", SECRET_SLASH, "stun (ticks)", 10, 0, 200);
        number("secret_slash.cooldown", SECRET_SLASH, "cooldown between slashes", 1.0, 0.0, 60.0, 0.5);
        number("secret_slash.final_pb_cooldown", SECRET_SLASH, "pb cooldown after last slash", 8.0, 0.0, 300.0, 0.5);
        number("secret_slash.minimum_damage", SECRET_SLASH, "minimum damage", 2.0, 0.0, 100.0, 0.5);
        toggle("secret_slash.minimum_damage_can_kill", SECRET_SLASH, "minimum damage can kill", false);
        toggle("secret_slash.reset_hurt_invulnerability", SECRET_SLASH, "reset hurt invulnerability", true);
        toggle("secret_slash.vfx_enabled", SECRET_SLASH, "vfx enabled", true);
        number("secret_slash.vfx_scale", SECRET_SLASH, "vfx scale", 1.0, 0.1, 3.0, 0.1);
        toggle("secret_slash.charge_indicators_enabled", SECRET_SLASH, "charge indicators enabled", true);

        whole("pb.orb_cost", PB, "orb cost for buffed release", 2, 0, 20);
        whole("pb.hit_pulse_interval_ticks", PB, "hit pulse interval (ticks)", 4, 1, 40);
        number("pb.minimum_damage_per_pulse", PB, "minimum damage per pulse", 2.0, 0.0, 100.0, 0.5);
        toggle("pb.minimum_damage_can_kill", PB, "minimum damage can kill", false);
        toggle("pb.reset_hurt_invulnerability", PB, "reset hurt invulnerability", true);
        toggle("pb.split_damage_across_pulses", PB, "split damage across pulses", true);

        toggle("pb.feint_enabled", PB_FEINT, "feint enabled", true);
        whole("pb.feint_max_charge_ticks", PB_FEINT, "max feint charge (ticks)", 10, 0, 200);
        number("pb.feint_cooldown", PB_FEINT, "feint cooldown", 1.0, 0.0, 60.0, 0.5);
        number("pb.feint_refund_ce_per_tick", PB_FEINT, "ce refund per charged tick", 2.0, 0.0, 100.0, 0.5);

        whole("pb.buffed_min_charge_ticks", PB_CHARGE, "min charge for buffed release (ticks)", 20, 0, 400);
        number("pb.full_ce_cost_charge_ticks", PB_CHARGE, "charge for no extra ce (ticks)", 40.0, 0.0, 400.0, 1.0);
        number("pb.ce_per_charge_tick", PB_CHARGE, "ce per missing charge tick", 0.5, 0.0, 100.0, 0.5);
        whole("pb.interrupt_lock_ticks", PB_CHARGE, "lock after hit interrupt (ticks)", 20, 0, 200);

        number("pb.buffed_damage", PB_BUFFED, "damage", 30.0, 0.0, 500.0, 1.0);
        number("pb.buffed_release_ce_cost", PB_BUFFED, "release ce cost", 10.0, 0.0, 1000.0, 5.0);
        number("pb.buffed_range", PB_BUFFED, "range (blocks)", 24.0, 1.0, 64.0, 1.0);
        number("pb.buffed_hitbox", PB_BUFFED, "hitbox (blocks)", 1.0, 0.1, 8.0, 0.1);
        number("pb.buffed_cooldown", PB_BUFFED, "cooldown", 8.0, 0.0, 300.0, 0.5);
        whole("pb.buffed_hit_pulses", PB_BUFFED, "hit pulses", 3, 1, 20);

        number("slicing.cooldown_reduction_per_orb", SLICING, "cooldown reduction per orb", 0.5, 0.0, 10.0, 0.1);
        whole("slicing.cooldown_reduction_max_orbs", SLICING, "cooldown reduction max orbs", 5, 0, 20);
        number("slicing.flow_ce_discount_per_orb", SLICING, "max output ce refund per orb", 3.0, 0.0, 25.0, 0.5);
        whole("slicing.max_orb_bonus", SLICING, "max orbs for ce refund", 5, 0, 20);
        toggle("slicing.ground_orb_value_enabled", SLICING, "ground orbs count as orbs", true);
        whole("slicing.ground_orb_max_value", SLICING, "ground orb max value", 3, 0, 20);
        number("slicing.ground_explosion_damage_multiplier", SLICING, "ground orb explosion damage multiplier", 0.5, 0.0, 10.0, 0.05);

        toggle("slicing.chant_interaction_enabled", SLICING_SUPERNOVA, "chant detonation enabled", true);
        number("slicing.chant_explosion_damage_multiplier", SLICING_SUPERNOVA, "explosion damage multiplier", 1.5, 0.0, 10.0, 0.05);
        number("slicing.chant_explosion_radius_multiplier", SLICING_SUPERNOVA, "explosion radius multiplier", 1.5, 0.0, 10.0, 0.05);
        number("slicing.chant_explosion_push_multiplier", SLICING_SUPERNOVA, "explosion push multiplier", 1.0, 0.0, 10.0, 0.05);
        whole("slicing.chant_explosion_bonus_stun_ticks", SLICING_SUPERNOVA, "bonus stun (ticks)", 20, 0, 200);

        whole("orbs.rain_value", RAIN, "orb value in rain", 3, 0, 20);
        whole("orbs.rain_duration_ticks", RAIN, "duration (ticks)", 400, 1, 6000);
        number("orbs.rain_radius", RAIN, "radius (blocks)", 10.0, 0.0, 48.0, 0.5);
        whole("orbs.rain_windup_ticks", RAIN, "windup (ticks)", 40, 0, 400);
        number("orbs.blood_rain_ce_cost_multiplier", RAIN, "ce cost multiplier", 2.0, 0.0, 10.0, 0.1);
        number("orbs.blood_rain_cooldown", RAIN, "cooldown", 30.0, 0.0, 600.0, 0.5);
        toggle("orbs.rain_ground_movement_enabled", RAIN, "ground movement effect enabled", true);
        number("orbs.rain_ground_bm_speed_multiplier", RAIN, "bm user speed multiplier", 1.2, 0.0, 3.0, 0.05);
        number("orbs.rain_ground_other_speed_multiplier", RAIN, "other speed multiplier", 0.6, 0.0, 3.0, 0.05);
        number("orbs.rain_ground_spread_blocks", RAIN, "ground spread (blocks)", 4.0, 0.0, 12.0, 0.5);

        toggle("orbs.rain_explosion_enabled", BUFFED_RAIN, "explosion enabled", true);
        whole("orbs.rain_explosion_orb_cost", BUFFED_RAIN, "orb cost", 3, 1, 20);
        number("orbs.rain_explosion_damage_multiplier", BUFFED_RAIN, "damage multiplier per pulse", 0.75, 0.0, 10.0, 0.05);
        number("orbs.rain_explosion_radius_multiplier", BUFFED_RAIN, "radius multiplier", 2.0, 0.0, 10.0, 0.05);
        number("orbs.rain_explosion_push_multiplier", BUFFED_RAIN, "total push multiplier", 1.0, 0.0, 10.0, 0.05);
        whole("orbs.rain_explosion_pulses", BUFFED_RAIN, "pulses", 3, 1, 20);
        whole("orbs.rain_explosion_pulse_interval_ticks", BUFFED_RAIN, "pulse interval (ticks)", 10, 0, 200);

        toggle("orbs.rain_clientside_vfx_enabled", RAIN_PARTICLES, "clientside vfx enabled", true);
        // The same default (2000) and range (0..80000) as the client's own streak setting, so a
        // client override covers the full range the server can send.
        whole("orbs.rain_visual_streaks", RAIN_PARTICLES, "rain streaks", 2000, 0, 80000);
        whole("orbs.rain_visual_splashes", RAIN_PARTICLES, "rain splashes", 300, 0, 4000);

        toggle("orbs.rain_ground_tint_enabled", BLOOD_TINT, "ground tint enabled", true);
        number("orbs.rain_ground_alpha", BLOOD_TINT, "ground tint opacity", 0.35, 0.0, 1.0, 0.05);
        number("orbs.rain_ground_final_alpha", BLOOD_TINT, "ground tint final opacity", 0.6, 0.0, 1.0, 0.05);
        toggle("orbs.rain_water_tint_enabled", BLOOD_TINT, "water tint enabled", true);
        number("orbs.rain_water_tint_opacity", BLOOD_TINT, "water tint opacity", 0.45, 0.0, 1.0, 0.05);

        toggle("water.cancel_blood_moves_underwater", WATER, "cancel blood moves underwater", true);
        toggle("water.blood_rain_usable_underwater", WATER, "blood rain usable underwater", true);
        toggle("water.rain_suppresses_water_counter", WATER, "rain suppresses water counter", true);
        toggle("water.splash_clears_orbs", WATER, "water splash clears orbs", true);
        number("water.splash_clear_radius", WATER, "splash clear radius (blocks)", 4.0, 0.0, 16.0, 0.5);

        // Stable sort: category order first, declaration order within a category.
        TABLE.sort(Comparator.comparing(ChosoAdditionsBalanceEntry::category));
        // Built once, during class initialisation, before any public method can run.
        for (ChosoAdditionsBalanceEntry entry : TABLE) {
            BY_KEY.put(entry.key(), entry);
        }
    }

    /**
     * The class holds only static members and is never instantiated.
     */
    private ChosoAdditionsBalance() {
    }

    /**
     * Current numeric value; 0 for unknown keys and text entries.
     */
    public static synchronized double get(String key) {
        // This is the usual first call, so the first read of any setting loads the file.
        ensureLoaded();
        // A null key, an unknown key or a text key all give null here.
        Double value = key == null ? null : NUMBERS.get(key);
        // For example, get("frs.effects") returns 0.0 because that entry is text.
        return value == null ? 0.0D : value;
    }

    /**
     * On at 0.5 and above; false for unknown keys.
     */
    public static synchronized boolean getBoolean(String key) {
        // Toggles hold exactly 0 or 1, but any numeric key works here: a chance of 0.75 reads as
        // true and 0.25 as false. Calling get is fine because the class lock can be re-entered.
        return get(key) >= 0.5D;
    }

    /**
     * The numeric value rounded to the nearest whole number, e.g. 2.5 gives 3.
     */
    public static synchronized int getInt(String key) {
        // Math.round rounds halves upward, so -2.5 gives -2. The values in this table stay far
        // within the int range.
        return (int) Math.round(get(key));
    }

    /**
     * Current text value; "" for unknown keys and numeric entries.
     */
    public static synchronized String getString(String key) {
        // Loading first ensures that a text value from the file, not the default, is returned on
        // the first call.
        ensureLoaded();
        String value = key == null ? null : TEXTS.get(key);
        return value == null ? "" : value;
    }

    /**
     * A fresh list of every entry with its current value and its default.
     */
    public static synchronized List<ChosoAdditionsBalanceEntry> entries() {
        ensureLoaded();
        // Presized to the table, which has a fixed size after class initialisation.
        List<ChosoAdditionsBalanceEntry> result = new ArrayList<>(TABLE.size());
        for (ChosoAdditionsBalanceEntry entry : TABLE) {
            // Each copy carries the current value next to the default, so the screen can show
            // both. Numeric keys are always present in NUMBERS at this point, so the unboxing
            // below finds a value.
            result.add(new ChosoAdditionsBalanceEntry(
                    entry.key(),
                    entry.category(),
                    entry.label(),
                    entry.text() ? 0.0D : NUMBERS.get(entry.key()),
                    entry.defaultValue(),
                    entry.min(),
                    entry.max(),
                    entry.step(),
                    entry.text(),
                    entry.text() ? TEXTS.get(entry.key()) : "",
                    entry.defaultStringValue()));
        }
        // A separate list: callers can add to it or reorder it without touching TABLE.
        return result;
    }

    /**
     * Sets known keys only: numbers are clamped to their range (non-finite ones are ignored) and
     * text goes to text entries only, cut to 512 characters. Unknown keys, nulls and values of the
     * wrong kind are ignored. Everything is then saved.
     */
    public static synchronized void apply(Map<String, Double> values, Map<String, String> textValues) {
        // Loads first so that settings left out of this call keep their file values, and so the
        // save below writes a value for every key instead of meeting an empty NUMBERS.
        ensureLoaded();
        if (values != null) {
            for (Map.Entry<String, Double> change : values.entrySet()) {
                // A key that is not in the table yields null here and the change is skipped.
                ChosoAdditionsBalanceEntry entry = change.getKey() == null ? null : BY_KEY.get(change.getKey());
                Double value = change.getValue();
                // Text entries are skipped in this map. For example, 150 for
                // trigger.minimum_hit_damage is stored as 100, and NaN or infinity leaves the old
                // value in place.
                if (entry != null && !entry.text() && value != null && Double.isFinite(value)) {
                    NUMBERS.put(entry.key(), clamp(entry, value));
                }
            }
        }
        if (textValues != null) {
            for (Map.Entry<String, String> change : textValues.entrySet()) {
                ChosoAdditionsBalanceEntry entry = change.getKey() == null ? null : BY_KEY.get(change.getKey());
                // A numeric key given in textValues is skipped, just as a text key is skipped
                // among the numbers.
                if (entry != null && entry.text() && change.getValue() != null) {
                    TEXTS.put(entry.key(), cut(change.getValue()));
                }
            }
        }
        // Runs even when nothing was accepted, rewriting the whole table with its current values.
        save();
    }

    /**
     * Restores every default and saves.
     */
    public static synchronized void resetAll() {
        // The file is not read. If this is the first call, the file's values are never loaded, and
        // the save below overwrites them with the defaults.
        loaded = true;
        setDefaults();
        save();
    }

    /**
     * The current value and the default start out equal; setDefaults later copies the default into
     * NUMBERS.
     */
    private static void number(String key, String category, String label, double defaultValue, double min, double max, double step) {
        TABLE.add(new ChosoAdditionsBalanceEntry(key, category, label, defaultValue, defaultValue, min, max, step));
    }

    private static void whole(String key, String category, String label, int defaultValue, int min, int max) {
        // The int arguments widen to double, so a whole entry is stored like any other number.
        number(key, category, label, defaultValue, min, max, 1.0D);
    }

    /**
     * A toggle is a numeric entry with range 0..1 and step 1, which the screen shows as On/Off.
     */
    private static void toggle(String key, String category, String label, boolean defaultValue) {
        // true becomes 1 and false becomes 0, which getBoolean's 0.5 threshold reads back
        // correctly.
        number(key, category, label, defaultValue ? 1.0D : 0.0D, 0.0D, 1.0D, 1.0D);
    }

    private static void text(String key, String category, String label, String defaultValue) {
        // Text entries are built by the entry type's own factory rather than the numeric
        // constructor used by number.
        TABLE.add(ChosoAdditionsBalanceEntry.text(key, category, label, defaultValue));
    }

    private static void setDefaults() {
        // Clearing first leaves exactly one value per table key and drops values set earlier by
        // apply.
        NUMBERS.clear();
        TEXTS.clear();
        for (ChosoAdditionsBalanceEntry entry : TABLE) {
            if (entry.text()) {
                // Text defaults go only to TEXTS, keeping the two maps disjoint.
                TEXTS.put(entry.key(), entry.defaultStringValue());
            } else {
                NUMBERS.put(entry.key(), entry.defaultValue());
            }
        }
    }

    /**
     * Runs once: starts from the defaults and takes every readable value from the file. A missing
     * or unreadable file leaves the defaults; a garbage or non-finite number keeps its default.
     */
    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Set before reading, so the load is never tried again, even when the file turns out to be
        // missing.
        loaded = true;
        setDefaults();
        // The read returns an empty Properties for a missing or unreadable file, so every lookup
        // below misses and the defaults stay.
        Properties properties = ChosoAdditionsConfigFile.read(FILE_NAME);
        for (ChosoAdditionsBalanceEntry entry : TABLE) {
            // Only table keys are looked up; any other keys in the file are ignored and are
            // dropped by the next save.
            String raw = properties.getProperty(entry.key());
            if (raw == null) {
                continue;
            }
            if (entry.text()) {
                // Text is not trimmed, unlike numbers, so leading and trailing spaces in the file
                // are kept.
                TEXTS.put(entry.key(), cut(raw));
                continue;
            }
            try {
                // Trimming accepts " 20 ", while "20abc" throws and keeps the default.
                double value = Double.parseDouble(raw.trim());
                // "NaN" and "Infinity" parse successfully but are rejected here.
                if (Double.isFinite(value)) {
                    // An out-of-range file value is pulled into range: 5000 for
                    // stacking.duration_ticks becomes 2400.
                    NUMBERS.put(entry.key(), clamp(entry, value));
                }
            } catch (NumberFormatException ignored) {
                // Keeps the default.
            }
        }
    }

    /**
     * Writes every current value. A failed write keeps the values in memory only.
     */
    private static void save() {
        // Built fresh from the in-memory values, so the file holds exactly the table's keys after
        // each save.
        Properties properties = new Properties();
        for (ChosoAdditionsBalanceEntry entry : TABLE) {
            // Numbers pass through format, so 20.0 is written as "20" and 0.35 as "0.35"; both
            // parse back to the same double.
            properties.setProperty(entry.key(), entry.text() ? TEXTS.get(entry.key())
                    : ChosoAdditionsConfigFile.format(NUMBERS.get(entry.key())));
        }
        // Errors are swallowed inside write, so a failed save leaves the caller and the in-memory
        // values unaffected.
        ChosoAdditionsConfigFile.write(FILE_NAME, properties, "Choso Additions balance; edit in game with /chosoadditions");
    }

    private static double clamp(ChosoAdditionsBalanceEntry entry, double value) {
        // Callers pass only finite values. For example, with min 1 and max 2400, a value of 0
        // gives 1 and 9999 gives 2400.
        return Math.max(entry.min(), Math.min(entry.max(), value));
    }

    private static String cut(String value) {
        // Cuts by char count, so a surrogate pair that sits across position 512 can be split in
        // two.
        return value.length() <= MAX_TEXT_LENGTH ? value : value.substring(0, MAX_TEXT_LENGTH);
    }
}
