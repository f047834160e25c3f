/*
 * Supplies per-layer gain curves from AUTO lines in the shared mix file. They are reloaded under
 * the same 700 ms throttle and modification-time check as the other mix readers. Each line becomes
 * a Lane of step/value points sorted by step, stored under a key of context, id, layer and
 * lowercased parameter. layerGains reads the gain lane for each requested layer and interpolates
 * linearly at the given step, using 1.0 for layers without a lane.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MusicAutomationConfig {
    private record Point(int step, double value) {
    }

    /**
     * Points are sorted by step, with values clamped to 0..2; an unparsable pair is skipped rather
     * than failing the whole lane.
     */
    private static final class Lane {
        final List<Point> points;

        Lane(List<Point> points) {
            this.points = points;
        }

        static Lane parse(String raw) {
            List<Point> parsed = new ArrayList<>();
            for (String token : raw.split(";")) {
                String[] pair = token.trim().split(",");
                if (pair.length != 2) {
                    continue;
                }
                try {
                    int step = Math.max(0, Integer.parseInt(pair[0].trim()));
                    double value = Math.max(0.0, Math.min(2.0, Double.parseDouble(pair[1].trim())));
                    parsed.add(new Point(step, value));
                } catch (NumberFormatException ignored) {
                }
            }
            // The sort is stable, so points sharing a step keep their file order.
            parsed.sort(Comparator.comparingInt(Point::step));
            return new Lane(List.copyOf(parsed));
        }

        /**
         * Holds the first value before the first point and the last value after the last point,
         * interpolating linearly between them. E.g. points (0, 1.0) and (8, 0.5) give 0.75 at step
         * 4.
         */
        double valueAt(int step) {
            if (points.isEmpty()) {
                return 1.0D;
            }
            if (step <= points.get(0).step) {
                return points.get(0).value;
            }
            for (int i = 1; i < points.size(); i++) {
                Point next = points.get(i);
                Point previous = points.get(i - 1);
                if (step <= next.step) {
                    // Flooring the span at 1 prevents division by zero.
                    double span = Math.max(1, next.step - previous.step);
                    double amount = (step - previous.step) / span;
                    return previous.value + (next.value - previous.value) * amount;
                }
            }
            return points.get(points.size() - 1).value;
        }
    }

    private static final Map<String, Lane> lanes = new HashMap<>();

    private static long lastCheckedMs;
    /**
     * Long.MIN_VALUE means no poll has run yet; -1 marks a missing file.
     */
    private static long lastModifiedMs = Long.MIN_VALUE;
    private static Path activePath;

    private MusicAutomationConfig() {
    }

    /**
     * Returns one gain for each entry of layers, in the same order.
     */
    static double[] layerGains(MusicContext context, int id, int step, int[] layers) {
        reloadIfNeeded();
        double[] out = new double[layers.length];
        for (int i = 0; i < layers.length; i++) {
            Lane lane = lanes.get(key(context, id, layers[i], "gain"));
            out[i] = lane == null ? 1.0D : lane.valueAt(step);
        }
        return out;
    }

    static void forceReload() {
        lastCheckedMs = 0L;
        lastModifiedMs = Long.MIN_VALUE;
        reloadIfNeeded();
    }

    /**
     * Clears the lanes before reparsing so that removed AUTO lines take effect, and leaves them
     * empty if the read fails.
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
        lanes.clear();
        if (modifiedMs < 0L) {
            return;
        }
        try {
            for (String rawLine : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                parse(rawLine);
            }
        } catch (IOException ignored) {
            lanes.clear();
        }
    }

    /**
     * A line needs seven fields, a known context name, and a non-negative id and layer; parts[4]
     * names the parameter and parts[6] holds the points. Lanes with no valid points are not
     * stored, and a later line with the same key replaces an earlier one.
     */
    private static void parse(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (!line.startsWith("AUTO|")) {
            return;
        }
        String[] parts = line.split("\\|", 7);
        if (parts.length < 7) {
            return;
        }
        MusicContext context;
        try {
            context = MusicContext.valueOf(parts[1].trim());
        } catch (IllegalArgumentException ignored) {
            return;
        }
        int id = integer(parts[2], -1);
        int layerIndex = integer(parts[3], -1);
        if (id < 0 || layerIndex < 0) {
            return;
        }
        Lane lane = Lane.parse(parts[6]);
        if (!lane.points.isEmpty()) {
            lanes.put(key(context, id, layerIndex, parts[4]), lane);
        }
    }

    /**
     * Lowercasing the parameter lets GAIN in the file match the gain lookup.
     */
    private static String key(MusicContext context, int id, int layerIndex, String parameter) {
        return context.name() + ":" + id + ":" + layerIndex + ":" + parameter.trim().toLowerCase();
    }

    private static int integer(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean samePath(Path left, Path right) {
        if (left == null || right == null) {
            return left == right;
        }
        return left.toAbsolutePath().normalize().equals(right.toAbsolutePath().normalize());
    }
}
