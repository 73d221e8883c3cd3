// Stand-in for Forge's Capability: a named key for data attached to an object.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <R> R cast(Object instance) {
        return (R) instance;
    }
}
