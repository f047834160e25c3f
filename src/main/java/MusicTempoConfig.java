/*
 * Gives a step duration in milliseconds for a context and step-in-bar from BPM entries in the mix
 * config file, and returns the caller's fallback when no entry matches. The entries live in a
 * static map together with poll timestamps and the last path. Each stepMs call first runs
 * reloadIfNeeded, which rereads the file only when polling is allowed, 700 ms have passed since
 * the last check, and the file's modification time or path has changed.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

class MusicTempoConfig {

    /**
     * Keyed by "CONTEXT:step"; a later line for the same key replaces an earlier one.
     */
    private static final Map<String, Integer> bpms = new HashMap<>();
    private static long lastCheckedMs = 0L;
    /**
     * Long.MIN_VALUE marks that no load has been attempted yet; -1 marks a missing or unreadable
     * file.
     */
    private static long lastModifiedMs = Long.MIN_VALUE;
    private static Path activePath = null;

    static int stepMs(MusicContext context, int stepInBar, int fallbackMs) {
        reloadIfNeeded();
        Integer bpm = bpms.get(key(context, stepInBar));
        if (bpm == null || bpm.intValue() <= 0) {
            return fallbackMs;
        }
        int safeBpm = Math.max(40, Math.min(220, bpm.intValue()));
        // Four steps per beat: 120 BPM gives 60000/480 = 125 ms, and the cap of 220 gives 68 ms,
        // which matches the floor.
        return Math.max(68, 60000 / (safeBpm * 4));
    }

    static void forceReload() {
        // Resetting both values makes the state look unloaded, so the 700 ms throttle and the
        // unchanged-file check cannot skip the reload.
        lastCheckedMs = 0L;
        lastModifiedMs = Long.MIN_VALUE;
        reloadIfNeeded();
    }

    private static void reloadIfNeeded() {
        if (!RuntimeHotReloadPolicy.shouldPoll(lastModifiedMs != Long.MIN_VALUE)) return;

        long now = System.currentTimeMillis();
        if (now - lastCheckedMs < 700L) return;

        lastCheckedMs = now;
        Path path = MusicMixConfig.mixPath();
        long modified = -1L;
        try {
            if (Files.exists(path)) {
                modified = Files.getLastModifiedTime(path).toMillis();
            }
        } catch (IOException ignored) {
            modified = -1L;
        }

        if (modified == lastModifiedMs && samePath(path, activePath)) return;
        lastModifiedMs = modified;
        activePath = path;
        // The map is cleared before reading, so a missing file leaves it empty and every lookup
        // returns the fallback.
        bpms.clear();
        if (modified < 0L) return;

        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                parseLine(line);
            }
        } catch (IOException e) {
            // A read failure clears the entries already parsed rather than keeping a partial
            // table.
            bpms.clear();
        }
    }

    // Expected format: BPM|<context>|<step>|<bpm>
    private static void parseLine(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (!line.startsWith("BPM|")) return;
        // split drops trailing empty fields, so "BPM|X|0|" has only three parts and is ignored.
        String[] parts = line.split("\\|");
        if (parts.length < 4) return;
        MusicContext context;
        try {
            context = MusicContext.valueOf(parts[1].trim());
        } catch (IllegalArgumentException e) {
            return;
        }
        int step = parseInt(parts[2], -1);
        int bpm = parseInt(parts[3], -1);
        // Out-of-range BPM lines are dropped here, so the clamp in stepMs only matters for values
        // that pass this check.
        if (step < 0 || bpm < 40 || bpm > 220) return;
        bpms.put(key(context, step), bpm);
    }

    private static boolean samePath(Path a, Path b) {
        // Two nulls count as the same path, but one null does not.
        if (a == null || b == null) return a == b;
        try {
            return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
        } catch (Exception ignored) {
            return a.equals(b);
        }
    }

    private static String key(MusicContext context, int step) {
        return context.name() + ":" + step;
    }

    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
