// Stand-in for Minecraft's Items: the vanilla items the code names.
package net.minecraft.world.item;

public final class Items {
    public static final Item f_41852_ = new Item();
    public static final Item f_42447_ = new Item();
    public static final Item f_42591_ = new Item();
    public static final Item f_42455_ = new Item();
    public static final Item f_42739_ = new Item();
    public static final Item f_42589_ = new Item();

    private Items() {
    }
}
