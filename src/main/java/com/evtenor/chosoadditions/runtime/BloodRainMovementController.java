/*
 * Adjusts an entity's movement attribute while it stands inside active blood-rain fields from
 * BloodOrbManager, using one modifier under SPEED_MODIFIER_ID. tick does nothing outside a
 * ServerLevel. It reads the fields for the current game tick through a per-level cache, takes the
 * strongest influence among them, and scales the configured multiplier by that influence. Entities
 * that CursedFateBridge reports as having blood manipulation use a separate multiplier. remove
 * strips the modifier, and clearCache drops the cached field lists.
 */
package com.evtenor.chosoadditions.runtime;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class BloodRainMovementController {
    private static final UUID SPEED_MODIFIER_ID = UUID.fromString("6ef11931-7851-49ba-9865-d373747632b4");
    /**
     * Keyed weakly by level, so a level no longer referenced elsewhere can be collected; each
     * entry holds the field list fetched for one game tick.
     */
    private static final Map<ServerLevel, CachedFields> FIELD_CACHE = new WeakHashMap<>();
    private static final int GROUND_SPREAD_TICKS = 380;
    private static final int GROUND_DELAY_TICKS = 20;
    private static final int GROUND_FADE_IN_TICKS = 280;
    private static final double GROUND_VERTICAL_REACH = 4.0;

    private BloodRainMovementController() {
    }

    public static void tick(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        AttributeInstance movement = entity.m_21051_(Attributes.f_22279_);
        // When the attribute is absent or the feature is disabled, any leftover modifier is
        // removed so entities don't keep an old speed.
        if (movement == null || !ChosoAdditionsBalance.getBoolean("orbs.rain_ground_movement_enabled")) {
            remove(entity);
            return;
        }

        long tick = level.m_46467_();
        double influence = strongestInfluence(entity, fields(level, tick), tick);
        // Influence at or below 0.0001 counts as outside every field and clears the modifier.
        if (influence <= 0.0001) {
            movement.m_22120_(SPEED_MODIFIER_ID);
            return;
        }

        double speedMultiplier = CursedFateBridge.hasBloodManipulation(entity)
                ? ChosoAdditionsBalance.get("orbs.rain_ground_bm_speed_multiplier")
                : ChosoAdditionsBalance.get("orbs.rain_ground_other_speed_multiplier");
        // A multiplier of 1.0 yields no change, while 1.5 at influence 0.4 gives +0.2 as a total
        // multiplier; negative multipliers clamp to 0, so the lowest result is -influence.
        double modifierAmount = (Math.max(0.0, speedMultiplier) - 1.0) * influence;
        AttributeModifier current = movement.m_22111_(SPEED_MODIFIER_ID);
        // Skipping near-equal amounts avoids removing and re-adding the modifier every tick while
        // influence is steady.
        if (current != null && Math.abs(current.m_22218_() - modifierAmount) <= 0.0001) {
            return;
        }

        // The old modifier is removed first, so at most one modifier with this ID sits on the
        // attribute.
        movement.m_22120_(SPEED_MODIFIER_ID);
        if (Math.abs(modifierAmount) > 0.0001) {
            movement.m_22118_(new AttributeModifier(
                    SPEED_MODIFIER_ID,
                    "Choso Blood Rain movement",
                    modifierAmount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    public static void remove(LivingEntity entity) {
        // Does nothing for a null entity or one without the movement attribute.
        AttributeInstance movement = entity == null ? null : entity.m_21051_(Attributes.f_22279_);
        if (movement != null) {
            movement.m_22120_(SPEED_MODIFIER_ID);
        }
    }

    public static void clearCache() {
        FIELD_CACHE.clear();
    }

    private static List<BloodOrbManager.RainField> fields(ServerLevel level, long tick) {
        CachedFields cached = FIELD_CACHE.get(level);
        // Fields are fetched at most once per level per game tick and shared by every entity
        // ticked in that level on that tick.
        if (cached == null || cached.tick() != tick) {
            cached = new CachedFields(tick, BloodOrbManager.activeRainFields(level));
            FIELD_CACHE.put(level, cached);
        }
        return cached.fields();
    }

    private static double strongestInfluence(
            LivingEntity entity,
            List<BloodOrbManager.RainField> fields,
            long tick) {
        double strongest = 0.0;
        double extraRadius = Math.max(0.0, ChosoAdditionsBalance.get("orbs.rain_ground_spread_blocks"));

        for (BloodOrbManager.RainField field : fields) {
            // A field only affects entities within 4 blocks of its center's height.
            if (Math.abs(entity.m_20186_() - field.center().f_82480_) > GROUND_VERTICAL_REACH) {
                continue;
            }

            // The first 20 ticks after start contribute nothing; after that, reach grows along a
            // smoothstep over 380 ticks to the field radius plus the configured spread.
            double effectiveAge = tick - field.startTick() - GROUND_DELAY_TICKS;
            if (effectiveAge <= 0.0) {
                continue;
            }

            double progress = GROUND_SPREAD_TICKS <= 0 ? 1.0 : smoothstep(effectiveAge / GROUND_SPREAD_TICKS);
            double maximumRadius = field.radius() + extraRadius;
            double radius = maximumRadius * progress;
            double dx = entity.m_20185_() - field.center().f_82479_;
            double dz = entity.m_20189_() - field.center().f_82481_;
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > radius) {
                continue;
            }

            // Influence ramps from 0 at the expanding edge to full at edgeBand inward, with the
            // band set to 18% of the max radius but at least 1.5. Example: radius 10, spread 2 and
            // effective age 190 give progress 0.5 and reach 6, with a band of 2.16. At distance 5,
            // spatial is about 0.44 and temporal about 0.76 (190/280), so influence is about 0.34.
            double edgeBand = Math.max(1.5, maximumRadius * 0.18);
            double spatial = smoothstep((radius - distance) / edgeBand);
            double temporal = GROUND_FADE_IN_TICKS <= 0 ? 1.0 : smoothstep(effectiveAge / GROUND_FADE_IN_TICKS);
            // After the rain ends, influence fades to 0 across the window up to fadeEndTick; an
            // empty or reversed window cuts it to 0 at once.
            if (tick > field.rainEndTick()) {
                long fadeTicks = field.fadeEndTick() - field.rainEndTick();
                temporal *= fadeTicks <= 0L
                        ? 0.0
                        : 1.0 - smoothstep((double) (tick - field.rainEndTick()) / fadeTicks);
            }
            // Overlapping fields don't stack; only the strongest one counts.
            strongest = Math.max(strongest, spatial * temporal);
        }

        return strongest;
    }

    private static double smoothstep(double value) {
        double clamped = Mth.m_14008_(value, 0.0, 1.0);
        // Clamps to 0..1, then applies 3x^2 - 2x^3, which flattens both ends; 0.5 maps to 0.5.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * The tick stamp lets fields tell when the cached list is stale.
     */
    private record CachedFields(long tick, List<BloodOrbManager.RainField> fields) {
    }
}
