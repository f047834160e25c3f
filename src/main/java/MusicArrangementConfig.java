/*
 * Serves arrangements and section labels for each context and id from the shared mix file.
 * reloadIfNeeded checks that file at most every 700 ms and rereads it when its modification time
 * or path changes. ARR lines become flat arrays of section-index and duration pairs, and Base64
 * ARRTEXT lines become labels with start measures. Every lookup reloads first, then maps a tick to
 * a looped measure at 16 ticks per measure. When nothing is configured, lookups return -1, a
 * one-measure progress, or the caller's fallbacks.
 */
import dev.branolio.sound.MusicSectionLabel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MusicArrangementConfig {
    /**
     * Values alternate section index and duration in measures, with durations capped at 32 and at
     * least one pair per entry.
     */
    private static final Map<String, int[]> arrangements = new HashMap<>();
    private static final Map<String, List<MusicSectionLabel>> sectionLabels = new HashMap<>();
    private static long lastCheckedMs = 0;
    /**
     * Long.MIN_VALUE means no poll has run yet; -1 records a missing file, so a still-missing file
     * is not reparsed on every poll.
     */
    private static long lastModifiedMs = Long.MIN_VALUE;
    private static Path activePath = null;

    static int[] arrangement(MusicContext context, int id, int[] bundled) {
        reloadIfNeeded();
        int[] configured = arrangements.get(key(context, id));
        return configured == null ? bundled : configured;
    }

    /**
     * Returns the position of the pair covering the tick, not the section index stored in it. E.g.
     * pairs 3:4,7:2 loop over 6 measures; tick 80 is measure 5, which falls inside the second
     * pair, so the result is 1.
     */
    static int sectionIndex(MusicContext context, int id, int tick) {
        reloadIfNeeded();
        int[] arrangement = arrangements.get(key(context, id));
        if (arrangement == null || arrangement.length < 2) {
            return -1;
        }
        int total = 0;
        for (int i = 1; i < arrangement.length; i += 2) {
            total += Math.max(1, arrangement[i]);
        }
        if (total <= 0) {
            return -1;
        }
        // 16 ticks per measure
        int measure = Math.floorMod(tick / 16, total);
        int start = 0;
        for (int i = 0; i + 1 < arrangement.length; i += 2) {
            int duration = Math.max(1, arrangement[i + 1]);
            if (measure < start + duration) {
                return i / 2;
            }
            start += duration;
        }
        return -1;
    }

    /**
     * Returns {ticks into the current section, that section's length in ticks}; when nothing is
     * configured, tick 37 gives {5, 16}.
     */
    static int[] sectionProgress(MusicContext context, int id, int tick) {
        reloadIfNeeded();
        int[] arrangement = arrangements.get(key(context, id));
        if (arrangement == null || arrangement.length < 2) {
            return new int[]{Math.floorMod(tick, 16), 16};
        }
        int totalSteps = 0;
        for (int i = 1; i < arrangement.length; i += 2) {
            totalSteps += Math.max(1, arrangement[i]);
        }
        if (totalSteps <= 0) {
            return new int[]{Math.floorMod(tick, 16), 16};
        }
        // Section lengths come from MusicNoteTimeline.editorSteps; if they run out before
        // loopedTick, the position within the whole cycle is returned.
        int cycleTicks = totalSteps * 16;
        int loopedTick = Math.floorMod(tick, cycleTicks);
        int startTick = 0;
        for (int i = 0; i + 1 < arrangement.length; i += 2) {
            // The section's measures on the 16th-note grid (MusicNoteTimeline counts 16 steps a measure).
            int lengthTicks = dev.branolio.sound.MusicNoteTimeline.editorSteps(arrangement, i / 2);
            if (loopedTick < startTick + lengthTicks) {
                return new int[]{loopedTick - startTick, lengthTicks};
            }
            startTick += lengthTicks;
        }
        return new int[]{loopedTick, cycleTicks};
    }

    /**
     * Without configured labels, returns fallbackLabel, or Section when it is null or blank. The
     * loop length sums the configured arrangement, else fallbackArrangement, else one measure.
     */
    static String sectionLabel(MusicContext context, int id, int tick, int[] fallbackArrangement, String fallbackLabel) {
        reloadIfNeeded();
        List<MusicSectionLabel> labels = sectionLabels.get(key(context, id));
        if (labels == null || labels.isEmpty()) {
            return fallbackLabel == null || fallbackLabel.trim().isEmpty() ? "Section" : fallbackLabel;
        }
        int[] arrangement = arrangement(context, id, fallbackArrangement == null ? new int[]{0, 1} : fallbackArrangement);
        int totalMeasures = sequenceLength(arrangement);
        int loopedMeasure = Math.floorMod(tick / 16, totalMeasures);
        // Labels ascend from measure 0, so this keeps the last one already started; with Intro at
        // 0 and Verse at 4, measure 5 yields Verse.
        MusicSectionLabel best = labels.get(0);
        for (MusicSectionLabel label : labels) {
            if (loopedMeasure >= label.startMeasure) {
                best = label;
            } else {
                break;
            }
        }
        return best.label;
    }

    /**
     * Zeroing the throttle time and restoring Long.MIN_VALUE lets the next check pass the 700 ms
     * gate and differ from any stored time, so the file is reparsed if shouldPoll permits.
     */
    static void forceReload() {
        lastCheckedMs = 0;
        lastModifiedMs = Long.MIN_VALUE;
        reloadIfNeeded();
    }

    /**
     * Both maps are cleared before parsing so that deleted lines vanish, and a read error leaves
     * them empty rather than partly filled.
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
        Path path = mixPath();
        long modifiedMs = -1L;
        try {
            if (Files.exists(path)) {
                modifiedMs = Files.getLastModifiedTime(path).toMillis();
            }
        } catch (IOException ignored) {
            modifiedMs = -1L;
        }
        // A new path with an unchanged time still triggers a reload.
        if (modifiedMs == lastModifiedMs && samePath(path, activePath)) {
            return;
        }
        lastModifiedMs = modifiedMs;
        activePath = path;
        arrangements.clear();
        sectionLabels.clear();
        if (modifiedMs < 0L) {
            return;
        }
        try {
            for (String rawLine : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                parseLine(rawLine);
            }
        } catch (IOException ignored) {
            arrangements.clear();
            sectionLabels.clear();
        }
    }

    /**
     * Blank and # lines are skipped; a later ARR line for the same key replaces an earlier one.
     */
    private static void parseLine(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("ARRTEXT|")) {
            parseArrangementTextLine(line);
            return;
        }
        if (!line.startsWith("ARR|")) {
            return;
        }
        String[] parts = line.split("\\|", 4);
        if (parts.length < 4) {
            return;
        }
        MusicContext context;
        try {
            context = MusicContext.valueOf(parts[1].trim());
        } catch (IllegalArgumentException ignored) {
            return;
        }
        int id = parseInt(parts[2], -1);
        int[] arrangement = parseSequence(parts[3]);
        if (id >= 0 && arrangement.length >= 2) {
            arrangements.put(key(context, id), arrangement);
        }
    }

    /**
     * Invalid Base64 decodes to empty text, which yields no labels, so nothing is stored.
     */
    private static void parseArrangementTextLine(String line) {
        String[] parts = line.split("\\|", 4);
        if (parts.length < 4) {
            return;
        }
        MusicContext context;
        try {
            context = MusicContext.valueOf(parts[1].trim());
        } catch (IllegalArgumentException ignored) {
            return;
        }
        int id = parseInt(parts[2], -1);
        if (id < 0) {
            return;
        }
        String text = decodeText(parts[3]);
        List<MusicSectionLabel> labels = parseSectionLabels(text);
        if (!labels.isEmpty()) {
            sectionLabels.put(key(context, id), labels);
        }
    }

    /**
     * A # header names the sections that follow, and a bare # gives Section 1, Section 2 and so
     * on; lines before any header fall under Section. Each count: line advances the measure by its
     * count capped at 32, and an entry is added only when the label changes. E.g. #Intro, 4:a,
     * 4:b, #Verse, 8:c gives Intro at 0 and Verse at 8.
     */
    private static List<MusicSectionLabel> parseSectionLabels(String text) {
        List<MusicSectionLabel> labels = new ArrayList<>();
        String pendingLabel = "Section";
        int measure = 0;
        int autoNumber = 1;
        for (String raw : text.split("\\R")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                pendingLabel = line.substring(1).trim();
                if (pendingLabel.isEmpty()) {
                    pendingLabel = "Section " + autoNumber++;
                }
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            int duration = parseInt(line.substring(0, colon), -1);
            if (duration <= 0) {
                continue;
            }
            if (labels.isEmpty() || !labels.get(labels.size() - 1).label.equals(pendingLabel)) {
                labels.add(new MusicSectionLabel(measure, pendingLabel));
            }
            measure += Math.min(32, duration);
        }
        return labels;
    }

    private static String decodeText(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Malformed tokens, negative indexes and non-positive durations are dropped: 2:40,x,1:0,5:3
     * gives {2, 32, 5, 3}.
     */
    private static int[] parseSequence(String sequence) {
        String[] tokens = sequence.split(",");
        List<Integer> parsed = new ArrayList<>();
        for (String token : tokens) {
            String[] pair = token.trim().split(":");
            if (pair.length != 2) {
                continue;
            }
            int index = parseInt(pair[0], -1);
            int duration = parseInt(pair[1], -1);
            if (index >= 0 && duration > 0) {
                parsed.add(index);
                parsed.add(Math.min(32, duration));
            }
        }
        int[] out = new int[parsed.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = parsed.get(i);
        }
        return out;
    }

    /**
     * The sum is floored at 1 so callers can use it as a floorMod divisor; a null array counts as
     * one measure.
     */
    private static int sequenceLength(int[] arrangement) {
        int total = 0;
        if (arrangement == null) {
            return 1;
        }
        for (int i = 1; i < arrangement.length; i += 2) {
            total += arrangement[i];
        }
        return Math.max(1, total);
    }

    private static Path mixPath() {
        return MusicMixConfig.mixPath();
    }

    private static String key(MusicContext context, int id) {
        return context.name() + ":" + id;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Comparing normalized absolute forms lets different spellings of one file compare equal; if
     * resolving throws, plain equality is used.
     */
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
