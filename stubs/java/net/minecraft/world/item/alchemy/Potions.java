// Stand-in for Minecraft's Potions.
package net.minecraft.world.item.alchemy;

public final class Potions {
    public static final Potion f_43598_ = new Potion("empty");
    public static final Potion f_43599_ = new Potion("water");
    public static final Potion f_43612_ = new Potion("healing");

    private Potions() {
    }
}
