/*
 * Immutable row that describes one tunable setting for the balance screen. Numeric rows carry a
 * value, a default and a min/max/step range; text rows carry a current and a default string.
 */
package com.evtenor.chosoadditions.balance;

public record ChosoAdditionsBalanceEntry(
        String key,
        String category,
        String label,
        double value,
        double defaultValue,
        double min,
        double max,
        double step,
        boolean text,
        String stringValue,
        String defaultStringValue) {
    /**
     * Numeric shorthand: sets text to false and gives both string fields empty strings.
     */
    public ChosoAdditionsBalanceEntry(
            String key,
            String category,
            String label,
            double value,
            double defaultValue,
            double min,
            double max,
            double step) {
        this(key, category, label, value, defaultValue, min, max, step, false, "", "");
    }

    /**
     * Text rows set every numeric field to zero and use the given value as both the current and
     * the default string, so the two start out equal.
     */
    public static ChosoAdditionsBalanceEntry text(
            String key,
            String category,
            String label,
            String value) {
        return new ChosoAdditionsBalanceEntry(
                key,
                category,
                label,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                true,
                value,
                value);
    }
}
