package com.evtenor.chosoadditions.balance;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * A properties file in the game's config folder, shared by the server balance and the client's
 * visual settings.
 */
public final class ChosoAdditionsConfigFile {
    private ChosoAdditionsConfigFile() {
    }

    /**
     * The file's values; empty when it is missing or unreadable.
     */
    public static Properties read(String fileName) {
        Properties properties = new Properties();
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | RuntimeException ignored) {
                return new Properties();
            }
        }
        return properties;
    }

    /**
     * Creates the config folder when needed. A failed write keeps the values in memory only, until
     * the next successful save.
     */
    public static void write(String fileName, Properties properties, String comment) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, comment);
            }
        } catch (IOException | RuntimeException ignored) {
            // Nothing to do: the caller's values stay in effect.
        }
    }

    /**
     * Whole numbers are written without a decimal part, e.g. 20 rather than 20.0.
     */
    public static String format(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1.0E15D
                ? Long.toString((long) value)
                : Double.toString(value);
    }
}
