// Stand-in for Minecraft's Language (Minecraft can't be had here): en_us from each mod's lang file.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** Translations of text keys. */
public final class Language {
    private static Map<String, String> strings;

    private Language() {
    }

    /**
     * Static here and always en_us; Minecraft reaches this through Language.getInstance(), which
     * follows the language the player chose.
     */
    public static synchronized String getOrDefault(String key) {
        if (strings == null) {
            strings = new HashMap<>();
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                String path = "assets/" + mod.getMetadata().getId() + "/lang/en_us.json";
                try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
                    if (in == null) continue;
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                            .entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return strings.getOrDefault(key, key);
    }
}
