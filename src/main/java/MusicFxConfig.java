/*
 * Builds effect profiles from FX lines in the shared mix file. They are reloaded under the same
 * 700 ms throttle and modification-time check as the other mix readers. Each line sets five flags
 * and four numbers for a context, id, section and layer, where section -1 applies to every
 * section. profile and layerProfiles prefer a section-specific entry over the all-sections one,
 * and return MusicFxProfile.NONE when nothing matches.
 */
import dev.branolio.sound.MusicFxProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

class MusicFxConfig {
    private static final Map<String, MusicFxProfile> profiles = new HashMap<>();
    private static long lastCheckedMs = 0;
    private static long lastModifiedMs = Long.MIN_VALUE;
    private static Path activePath = null;

    /**
     * A negative section skips the exact lookup and goes straight to the all-sections entry for
     * the layer.
     */
    static MusicFxProfile profile(MusicContext context, int id, int section, int layerIndex) {
        reloadIfNeeded();
        MusicFxProfile exact = section >= 0 ? profiles.get(key(context, id, section, layerIndex)) : null;
        if (exact != null) {
            return exact;
        }
        MusicFxProfile globalLayer = profiles.get(key(context, id, -1, layerIndex));
        return globalLayer == null ? MusicFxProfile.NONE : globalLayer;
    }

    /**
     * For each layer the order is: exact section, then all sections, then layer 0's exact and
     * all-sections entries, then NONE. E.g. with only an all-sections line for layer 0, layers {0,
     * 2} both receive it.
     */
    static MusicFxProfile[] layerProfiles(MusicContext context, int id, int section, int[] layers) {
        reloadIfNeeded();
        MusicFxProfile[] result = new MusicFxProfile[layers.length];
        MusicFxProfile exactGlobalLayer = section >= 0 ? profiles.get(key(context, id, section, 0)) : null;
        MusicFxProfile globalLayer = profiles.get(key(context, id, -1, 0));
        for (int i = 0; i < layers.length; i++) {
            MusicFxProfile exact = section >= 0 ? profiles.get(key(context, id, section, layers[i])) : null;
            MusicFxProfile fallback = profiles.get(key(context, id, -1, layers[i]));
            result[i] = exact != null ? exact : fallback != null ? fallback
                    : exactGlobalLayer != null ? exactGlobalLayer : globalLayer != null ? globalLayer : MusicFxProfile.NONE;
        }
        return result;
    }

    static void forceReload() {
        lastCheckedMs = 0;
        lastModifiedMs = Long.MIN_VALUE;
        reloadIfNeeded();
    }

    /**
     * Clears the profiles before reparsing so that removed FX lines take effect; a read failure
     * leaves them empty.
     */
    private static void reloadIfNeeded() {
        if (!RuntimeHotReloadPolicy.shouldPoll(lastModifiedMs != Long.MIN_VALUE)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastCheckedMs < 700L) {
            return;
        }
        lastCheckedMs = now;
        Path path = MusicMixConfig.mixPath();
        long modifiedMs = -1L;
        try {
            if (Files.exists(path)) {
                modifiedMs = Files.getLastModifiedTime(path).toMillis();
            }
        } catch (IOException ignored) {
            modifiedMs = -1L;
        }
        if (modifiedMs == lastModifiedMs && samePath(path, activePath)) {
            return;
        }

        lastModifiedMs = modifiedMs;
        activePath = path;
        profiles.clear();
        if (modifiedMs < 0L) {
            return;
        }
        try {
            for (String rawLine : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                parseLine(rawLine);
            }
        } catch (IOException ignored) {
            profiles.clear();
        }
    }

    /**
     * The line is split without a limit, so trailing empty fields are dropped. Nine fields is the
     * minimum: prefix, context, id, section and five flags. With ten or more, parts[4] is read as
     * the layer and every later field shifts by one.
     */
    private static void parseLine(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (!line.startsWith("FX|")) {
            return;
        }
        String[] parts = line.split("\\|");
        if (parts.length < 9) {
            return;
        }
        MusicContext context;
        try {
            context = MusicContext.valueOf(parts[1].trim());
        } catch (IllegalArgumentException ignored) {
            return;
        }
        int id = parseInt(parts[2], -1);
        // An unparsable section falls back to -2 and is rejected; -1 is kept as the all-sections
        // marker.
        int section = parseInt(parts[3], -2);
        if (id < 0 || section < -1) {
            return;
        }
        int layer = 0;
        int parameterOffset = 4;
        if (parts.length >= 10) {
            // A negative or unparsable layer becomes 0.
            layer = Math.max(0, parseInt(parts[4], 0));
            parameterOffset = 5;
        }
        // Missing or unparsable numbers take defaults. The first is 0.38 if the first flag is set,
        // else 0; the second is 0.34 if the third flag is set, else 0; the third is 2.35 if the
        // second flag is set, else 1.0; the last is 0.33.
        MusicFxProfile profile = new MusicFxProfile(
                parseFlag(parts[parameterOffset]),
                parseFlag(parts[parameterOffset + 1]),
                parseFlag(parts[parameterOffset + 2]),
                parseFlag(parts[parameterOffset + 3]),
                parseFlag(parts[parameterOffset + 4]),
                parseDouble(parts, parameterOffset + 5, parseFlag(parts[parameterOffset]) ? 0.38D : 0.0D),
                parseDouble(parts, parameterOffset + 6, parseFlag(parts[parameterOffset + 2]) ? 0.34D : 0.0D),
                parseDouble(parts, parameterOffset + 7, parseFlag(parts[parameterOffset + 1]) ? 2.35D : 1.0D),
                parseDouble(parts, parameterOffset + 8, 0.33D));
        // A later line for the same key replaces an earlier one.
        profiles.put(key(context, id, section, layer), profile);
    }

    private static String key(MusicContext context, int id, int section, int layer) {
        return context.name() + ":" + id + ":" + section + ":" + layer;
    }

    /**
     * Only 1, true or yes (case-insensitive) count as set; null or anything else is false.
     */
    private static boolean parseFlag(String value) {
        String trimmed = value == null ? "" : value.trim();
        return "1".equals(trimmed) || "true".equalsIgnoreCase(trimmed) || "yes".equalsIgnoreCase(trimmed);
    }

    /**
     * An index past the end, as on shorter lines, returns the fallback.
     */
    private static double parseDouble(String[] parts, int index, double fallback) {
        if (index < 0 || index >= parts.length) {
            return fallback;
        }
        try {
            return Double.parseDouble(parts[index].trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean samePath(Path left, Path right) {
        if (left == null || right == null) {
            return left == right;
        }
        try {
            return left.toAbsolutePath().normalize().equals(right.toAbsolutePath().normalize());
        } catch (Exception ignored) {
            return left.equals(right);
        }
    }
}
