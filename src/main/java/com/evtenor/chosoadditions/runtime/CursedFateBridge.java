/*
 * Reads and writes another mod's per-entity variables through reflection, without referring to
 * that mod's classes directly. getPlayerVariables finds a static capability field on a class
 * loaded by name and asks the entity for that capability. The typed getters and setters then
 * access public fields of the returned object by name. Field and method lookups are cached per
 * class and member name in concurrent collections, and misses are remembered too. Every failure
 * path returns a neutral value (false, 0.0, an empty string or an empty Optional) instead of
 * throwing.
 */
package com.evtenor.chosoadditions.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

public final class CursedFateBridge {

    /**
     * Loaded with Class.forName on first use; if the class is absent, the capability resolves to
     * null and every query reports nothing.
     */
    private static final String MOD_VARS_CLASS = "cursedfate.network.CursedfateModVariables";

    /**
     * Keys are the owner class name, '#', then the member name; a given key is added to either the
     * hit map or the miss set, never both.
     */
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Set<String> MISSING_FIELDS = ConcurrentHashMap.newKeySet();
    private static final Set<String> MISSING_METHODS = ConcurrentHashMap.newKeySet();
    /**
     * Assigned only after a successful lookup, so a missing class or field is searched again on
     * every call.
     */
    private static Field playerVarsCapabilityField;

    private CursedFateBridge() {
    }

    /**
     * Both checks run against the same variables object; false when the capability or the entity's
     * data is unavailable.
     */
    public static boolean hasBloodManipulationDeathPainting(Entity entity) {
        Optional<Object> playerVars = getPlayerVariables(entity);
        if (playerVars.isEmpty()) {
            return false;
        }

        Object vars = playerVars.get();
        return isBloodManipulation(vars) && hasDeathPainting(vars);
    }

    public static boolean hasBloodManipulation(Entity entity) {
        Optional<Object> playerVars = getPlayerVariables(entity);
        return playerVars.isPresent() && isBloodManipulation(playerVars.get());
    }

    public static boolean hasDeathPainting(Entity entity) {
        Optional<Object> playerVars = getPlayerVariables(entity);
        return playerVars.isPresent() && hasDeathPainting(playerVars.get());
    }

    /**
     * Empty if the capability cannot be resolved or the entity is null; otherwise whatever the
     * entity's LazyOptional resolves to, requested with a null side.
     */
    public static Optional<Object> getPlayerVariables(Entity entity) {
        Capability<?> capability = getPlayerVariablesCapability();
        if (capability == null || entity == null) {
            return Optional.empty();
        }

        LazyOptional<?> optional = entity.getCapability(capability, null);
        return optional.resolve().map(Object.class::cast);
    }

    /**
     * Any Number is widened, e.g. an int field holding 3 gives 3.0; a missing field, a null value
     * or a non-numeric value gives 0.0.
     */
    public static double getDoubleField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return 0.0d;
        }

        try {
            Field field = getField(playerVars.getClass(), fieldName);
            Object value = field == null ? null : field.get(playerVars);
            return value instanceof Number number ? number.doubleValue() : 0.0d;
        } catch (ReflectiveOperationException ignored) {
            return 0.0d;
        }
    }

    public static boolean getBooleanField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return false;
        }

        try {
            Field field = getField(playerVars.getClass(), fieldName);
            Object value = field == null ? null : field.get(playerVars);
            // Only a Boolean true yields true; null or any other type gives false.
            return value instanceof Boolean bool && bool;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Returns whether the write happened; Field.set throws IllegalArgumentException when the
     * field's type cannot take a double (e.g. a String field), and that is reported as false.
     */
    public static boolean setDoubleField(Object playerVars, String fieldName, double value) {
        if (playerVars == null || fieldName == null) {
            return false;
        }

        try {
            Field field = getField(playerVars.getClass(), fieldName);
            if (field == null) {
                return false;
            }
            field.set(playerVars, value);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean setStringField(Object playerVars, String fieldName, String value) {
        if (playerVars == null || fieldName == null) {
            return false;
        }

        try {
            Field field = getField(playerVars.getClass(), fieldName);
            if (field == null) {
                return false;
            }
            // A null value is stored as an empty string rather than null.
            field.set(playerVars, value == null ? "" : value);
            return true;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Calls the variables object's own public syncPlayerVariables(Entity) if it exists; absence,
     * or an exception thrown inside it (wrapped as InvocationTargetException), is swallowed, so
     * callers get no signal that syncing did not happen.
     */
    public static void syncPlayerVariables(Object playerVars, Entity entity) {
        if (playerVars == null || entity == null) {
            return;
        }

        try {
            Method method = getMethod(playerVars.getClass(), "syncPlayerVariables", Entity.class);
            if (method != null) {
                method.invoke(playerVars, entity);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static Capability<?> getPlayerVariablesCapability() {
        try {
            if (playerVarsCapabilityField == null) {
                Class<?> varsClass = Class.forName(MOD_VARS_CLASS);
                playerVarsCapabilityField = varsClass.getField("PLAYER_VARIABLES_CAPABILITY");
            }

            // The field is static, hence the null receiver; a value that is not a Capability gives
            // null.
            Object value = playerVarsCapabilityField.get(null);
            return value instanceof Capability<?> capability ? capability : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Missing fields, null values and non-String values all give an empty string, so callers can
     * compare with equals without null checks.
     */
    public static String getStringField(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return "";
        }

        try {
            Field field = getField(playerVars.getClass(), fieldName);
            Object value = field == null ? null : field.get(playerVars);
            return value instanceof String string ? string : "";
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    /**
     * Turns the item in an ItemStack field into its registry key string, namespace:path; a
     * non-stack value, a stack the check rejects, or an item with no key gives an empty string.
     */
    private static String getItemRegistryName(Object playerVars, String fieldName) {
        if (playerVars == null || fieldName == null) {
            return "";
        }

        try {
            Field field = getField(playerVars.getClass(), fieldName);
            Object value = field == null ? null : field.get(playerVars);
            if (!(value instanceof ItemStack stack) || stack.m_41619_()) {
                return "";
            }

            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            return key == null ? "" : key.toString();
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    private static boolean isBloodManipulation(Object playerVars) {
        // Exact, case-sensitive match on the String field named Technique.
        return "Blood Manipulation".equals(getStringField(playerVars, "Technique"));
    }

    private static boolean hasDeathPainting(Object playerVars) {
        // True only when the stack in CursedAccessories belongs to an item registered under
        // exactly this key.
        return "cursedfate:death_painting".equals(getItemRegistryName(playerVars, "CursedAccessories"));
    }

    /**
     * Class.getField finds only public fields, including inherited ones; once a
     * NoSuchFieldException is seen, the key is answered with null for the rest of the run without
     * searching again.
     */
    private static Field getField(Class<?> owner, String fieldName) {
        String key = owner.getName() + "#" + fieldName;
        if (FIELD_CACHE.containsKey(key)) {
            return FIELD_CACHE.get(key);
        }
        if (MISSING_FIELDS.contains(key)) {
            return null;
        }

        try {
            Field field = owner.getField(fieldName);
            field.setAccessible(true);
            FIELD_CACHE.put(key, field);
            return field;
        } catch (NoSuchFieldException ignored) {
            MISSING_FIELDS.add(key);
            return null;
        }
    }

    /**
     * Same caching scheme as getField, using Class.getMethod for public methods.
     */
    private static Method getMethod(Class<?> owner, String methodName, Class<?>... parameterTypes) {
        String key = owner.getName() + "#" + methodName;
        if (METHOD_CACHE.containsKey(key)) {
            return METHOD_CACHE.get(key);
        }
        if (MISSING_METHODS.contains(key)) {
            return null;
        }

        try {
            Method method = owner.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            METHOD_CACHE.put(key, method);
            return method;
        } catch (NoSuchMethodException ignored) {
            MISSING_METHODS.add(key);
            return null;
        }
    }
}
