/*
 * Scales down the RCT bar gain for players with the blood manipulation death painting technique.
 * begin records the bar value and variant before a tick into a thread-local snapshot. end, called
 * afterwards on the same thread, compares the bar with that snapshot. Only a positive gain is
 * shrunk, by the variant's multiplier, and the reduced value is written back through
 * CursedFateBridge and synced.
 */
package com.evtenor.chosoadditions.runtime;

import com.evtenor.chosoadditions.balance.ChosoAdditionsBalance;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public final class ChosoAdditionsRctController {
    /**
     * Field names read from and written to the cursedfate player-variables object. The variant
     * value selects which multiplier applies.
     */
    private static final String RCT_NUMBER_FIELD = "RCTNumber";
    private static final String RCT_VARIANT_FIELD = "RCTVarient";
    private static final double EPSILON = 0.0001D;
    /**
     * Per-thread, so a snapshot taken by begin is only seen by end on the same thread.
     */
    private static final ThreadLocal<RctSnapshot> SNAPSHOT = new ThreadLocal<>();

    private ChosoAdditionsRctController() {
    }

    // Records the RCT bar before the tick so end() can scale down the gain
    public static void begin(LevelAccessor world, Entity entity) {
        // Any stale snapshot is dropped first, so an early return leaves end with nothing to
        // adjust.
        SNAPSHOT.remove();
        if (world == null || world.m_5776_() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        if (LegacyPoisonousBloodCompat.shouldDisableRctEfficiency() || !ChosoAdditionsBalance.getBoolean("rct.enabled") || !CursedFateBridge.hasBloodManipulationDeathPainting(player)) {
            return;
        }
        Optional<Object> variables = CursedFateBridge.getPlayerVariables(player);
        if (variables.isEmpty()) {
            return;
        }
        Object data = variables.get();
        double startBar = CursedFateBridge.getDoubleField(data, RCT_NUMBER_FIELD);
        int variant = (int) Math.round(CursedFateBridge.getDoubleField(data, RCT_VARIANT_FIELD));
        SNAPSHOT.set(new RctSnapshot(player, data, startBar, variant));
    }

    public static void end(Entity entity) {
        RctSnapshot snapshot = SNAPSHOT.get();
        SNAPSHOT.remove();
        // end does nothing for a different entity, or for a player who lost the technique between
        // the two calls.
        if (snapshot == null || entity != snapshot.player() || !CursedFateBridge.hasBloodManipulationDeathPainting(snapshot.player())) {
            return;
        }
        double currentBar = CursedFateBridge.getDoubleField(snapshot.playerVariables(), RCT_NUMBER_FIELD);
        double beneficialGain = currentBar - snapshot.startBar();
        if (beneficialGain <= EPSILON) {
            return;
        }
        double multiplier = multiplier(snapshot.variant());
        if (multiplier >= 1.0D - EPSILON) {
            return;
        }
        // Example: start 40, now 60 and multiplier 0.5 give 40 + 20 * 0.5 = 50, clamped to 0..100.
        // The value is written and synced only if it lowers the bar and the field write succeeds.
        double adjustedBar = clamp(snapshot.startBar() + beneficialGain * multiplier, 0.0D, 100.0D);
        if (adjustedBar < currentBar - EPSILON && CursedFateBridge.setDoubleField(snapshot.playerVariables(), RCT_NUMBER_FIELD, adjustedBar)) {
            CursedFateBridge.syncPlayerVariables(snapshot.playerVariables(), snapshot.player());
        }
    }

    private static double multiplier(int variant) {
        // Variant 1 maps to burst, 2 to giving, and any other value to held. The config value is
        // clamped to 0..1, so the gain can only shrink.
        String key = switch (variant) {
            case 1 -> "rct.burst_bar_gain_multiplier";
            case 2 -> "rct.giving_bar_gain_multiplier";
            default -> "rct.held_bar_gain_multiplier";
        };
        return clamp(ChosoAdditionsBalance.get(key), 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private record RctSnapshot(ServerPlayer player, Object playerVariables, double startBar, int variant) {
    }
}
