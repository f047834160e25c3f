/*
 * Keeps the split times of a run: one record per completed portal, plus at most one boss split
 * that is either running or finished. Portal records accumulate until a record arrives at depth 1,
 * or at a depth not above the last one. That record wipes all splits and boss state, and is then
 * kept as the first of a new sequence. A boss split starts with beginBoss and counts frames only
 * through tickBoss calls where both flags are true. It ends with completeBoss or failBoss, which
 * also save a build summary for the report. report and bossElapsedFrames read the active boss
 * first and fall back to the finished one.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure run timing model; the game owns pause and combat predicates, this class owns splits. */
final class RunStopwatchService {
    private final List<PortalRunRecord> portalSplits = new ArrayList<>();

    private BossKind activeBossKind;
    private int activeBossDepth;
    private int activeBossFrames;
    private BossSplit completedBoss;
    private String completedBossBuildDetails = "";

    void recordPortal(PortalRunRecord record) {
        if (record == null) {
            return;
        }
        if (shouldBeginNewSequence(record.depth)) {
            // After splits at depths 1, 2 and 3, a record at depth 3 or depth 1 clears them and
            // starts a new sequence.
            reset();
        }
        portalSplits.add(record);
    }

    void beginBoss(BossKind kind, int depth) {
        if (kind == null) {
            return;
        }
        activeBossKind = kind;
        activeBossDepth = Math.max(1, depth);
        activeBossFrames = 0;
        // Starting a boss discards any earlier finished boss split and its build text.
        completedBoss = null;
        completedBossBuildDetails = "";
    }

    void tickBoss(boolean runningClock, boolean combatAction) {
        if (activeBossKind != null && runningClock && combatAction) {
            activeBossFrames++;
        }
    }

    void completeBoss(BossKind kind, int depth) {
        completeBoss(kind, depth, "");
    }

    void completeBoss(BossKind kind, int depth, String buildSummary) {
        // When beginBoss was not called, the given kind and depth are used, and the split records
        // 0 frames.
        if (activeBossKind == null) {
            activeBossKind = kind;
            activeBossDepth = Math.max(1, depth);
        }
        completedBoss = new BossSplit(activeBossKind == null ? kind : activeBossKind,
            activeBossDepth > 0 ? activeBossDepth : Math.max(1, depth), activeBossFrames, BossResult.DEFEATED);
        activeBossKind = null;
        activeBossDepth = 0;
        activeBossFrames = 0;
        completedBossBuildDetails = buildSummary == null ? "" : buildSummary;
    }

    /** Records a failed attempt for the active boss; does nothing when no boss is active. */
    void failBoss(BossKind kind, int depth, String buildSummary) {
        if (activeBossKind == null) {
            return;
        }
        // Unlike completeBoss, this does not use the kind argument; the active kind is recorded.
        completedBoss = new BossSplit(activeBossKind, activeBossDepth > 0 ? activeBossDepth : Math.max(1, depth),
            activeBossFrames, BossResult.FAILED);
        activeBossKind = null;
        activeBossDepth = 0;
        activeBossFrames = 0;
        completedBossBuildDetails = buildSummary == null ? "" : buildSummary;
    }

    /** Text report with every portal split, the current boss split and the build details. */
    String report(String buildSummary) {
        StringBuilder report = new StringBuilder("ShapeRPG run stopwatch\n");
        int portalTotal = 0;
        if (portalSplits.isEmpty()) {
            report.append("Portals: no completed splits\n");
        } else {
            report.append("Portals:\n");
            for (PortalRunRecord split : portalSplits) {
                // portalTotal is a running sum, so each line's cumulative time includes every
                // earlier split.
                portalTotal += split.elapsedFrames;
                report.append(String.format(Locale.ROOT,
                    "  D%d %-24s split=%s cumulative=%s rank=%s kills=%d dealt=%d taken=%d%n",
                    split.depth, truncate(split.areaName, 24), framesText(split.elapsedFrames),
                    framesText(portalTotal), split.rank.label, split.enemiesKilled,
                    split.damageDealt, split.damageTaken));
            }
        }
        BossSplit boss = currentBossSplit();
        if (boss != null) {
            report.append(String.format(Locale.ROOT, "Boss: %s depth=%d time=%s result=%s%n",
                boss.kind == null ? "UNKNOWN" : boss.kind.name(), boss.depth,
                framesText(boss.elapsedFrames), boss.result.name().toLowerCase(Locale.ROOT)));
        } else {
            report.append("Boss: not recorded\n");
        }
        // The timed total adds the boss frames whether the boss is active, defeated or failed.
        report.append("Timed total: ").append(framesText(portalTotal + (boss == null ? 0 : boss.elapsedFrames))).append('\n');
        // Build text saved when a boss was completed or failed wins over the argument; otherwise
        // the caller's summary is printed.
        String effectiveBuild = completedBoss != null && !completedBossBuildDetails.isBlank()
            ? completedBossBuildDetails : buildSummary;
        if (effectiveBuild != null && !effectiveBuild.isBlank()) {
            report.append('\n').append(effectiveBuild.trim()).append('\n');
        }
        return report.toString();
    }

    List<PortalRunRecord> portalSplits() {
        // Returns an unmodifiable copy, so callers cannot change the stored splits.
        return List.copyOf(portalSplits);
    }

    int bossElapsedFrames() {
        BossSplit boss = currentBossSplit();
        return boss == null ? 0 : boss.elapsedFrames;
    }

    private boolean shouldBeginNewSequence(int nextDepth) {
        if (portalSplits.isEmpty()) {
            return false;
        }
        int lastDepth = portalSplits.get(portalSplits.size() - 1).depth;
        // Depth 1 always restarts the sequence, as does any depth equal to or below the last
        // recorded one.
        return nextDepth == 1 || nextDepth <= lastDepth;
    }

    private BossSplit currentBossSplit() {
        if (activeBossKind != null) {
            return new BossSplit(activeBossKind, activeBossDepth, activeBossFrames, BossResult.ACTIVE);
        }
        return completedBoss;
    }

    private void reset() {
        portalSplits.clear();
        activeBossKind = null;
        activeBossDepth = 0;
        activeBossFrames = 0;
        completedBoss = null;
        completedBossBuildDetails = "";
    }

    private static String framesText(int frames) {
        // Counts 60 frames per second and rounds to whole seconds: 3690 frames is 61.5 seconds,
        // which rounds to 62 and shows as 1:02.
        int seconds = Math.max(0, (int) Math.round(frames / 60.0));
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String truncate(String value, int maximum) {
        String clean = value == null ? "Unknown" : value;
        // Long names keep maximum - 1 characters plus "~", so a 30-character name becomes its
        // first 23 characters and a tilde.
        return clean.length() <= maximum ? clean : clean.substring(0, Math.max(0, maximum - 1)) + "~";
    }

    private enum BossResult { ACTIVE, DEFEATED, FAILED }

    private record BossSplit(BossKind kind, int depth, int elapsedFrames, BossResult result) {
    }
}
