// Stand-in for Minecraft's SoundEvents: the vanilla sounds the code plays, named by their field ids.
package net.minecraft.sounds;

public final class SoundEvents {
    /**
     * Each location is built from the field name, unlike the game's sound events, whose ids name
     * the sound itself.
     */
    public static final SoundEvent f_11773_ = SoundEvent.of("minecraft:f_11773_");
    public static final SoundEvent f_11970_ = SoundEvent.of("minecraft:f_11970_");
    public static final SoundEvent f_11983_ = SoundEvent.of("minecraft:f_11983_");
    public static final SoundEvent f_12090_ = SoundEvent.of("minecraft:f_12090_");
    public static final SoundEvent f_12313_ = SoundEvent.of("minecraft:f_12313_");
    public static final SoundEvent f_12317_ = SoundEvent.of("minecraft:f_12317_");
    public static final SoundEvent f_12388_ = SoundEvent.of("minecraft:f_12388_");
    public static final SoundEvent f_12389_ = SoundEvent.of("minecraft:f_12389_");
    public static final SoundEvent f_144050_ = SoundEvent.of("minecraft:f_144050_");
    public static final SoundEvent f_144243_ = SoundEvent.of("minecraft:f_144243_");
    public static final SoundEvent f_184214_ = SoundEvent.of("minecraft:f_184214_");
    public static final SoundEvent f_184216_ = SoundEvent.of("minecraft:f_184216_");
    public static final SoundEvent f_215771_ = SoundEvent.of("minecraft:f_215771_");

    private SoundEvents() {
    }
}
