/*
 * Advances the pending telegraph list once per tick. Telegraphs whose source has died are dropped.
 * Those with a windup of 1 or less are removed and fired through source.fireSemantic. The rest are
 * ticked. Fire time is recorded per semantic under a camelCase phase name and is subtracted from
 * the total to report the scan time separately.
 */
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Batch owner for expiry and game-coupled telegraph resolution. */
final class EnemyTelegraphRuntime {
    interface Source {
        void recordFlowPhase(String name, long nanos);
        String fireSemantic(EnemyTelegraph telegraph);
    }

    void update(List<EnemyTelegraph> warnings, Source source) {
        long scanStart = System.nanoTime();
        long fire = 0L;
        Iterator<EnemyTelegraph> iterator = warnings.iterator();
        while (iterator.hasNext()) {
            EnemyTelegraph warning = iterator.next();
            // A dead source drops the warning without firing it.
            if (warning.source.dead) {
                iterator.remove();
                continue;
            }
            if (warning.windup <= 1) {
                iterator.remove();
                long fireStart = System.nanoTime();
                // The argument expression calls fireSemantic before recordFlowPhase runs, so this
                // per-semantic measurement covers the firing itself.
                source.recordFlowPhase(
                        "tick.activeEffects.enemyTelegraphs.fire."
                                + profilerPhase(source.fireSemantic(warning)),
                        System.nanoTime() - fireStart);
                fire += System.nanoTime() - fireStart;
                continue;
            }
            warning.tick();
        }
        long total = System.nanoTime() - scanStart;
        // Scan time is the total minus the accumulated fire time, clamped at zero.
        source.recordFlowPhase("tick.activeEffects.enemyTelegraphs.scan", Math.max(0L, total - fire));
        source.recordFlowPhase("tick.activeEffects.enemyTelegraphs.fire", fire);
        source.recordFlowPhase("tick.activeEffects.enemyTelegraphs.update", total);
    }

    /**
     * Converts an underscore-separated name to camelCase: "ARC_SLAM" becomes "arcSlam", and null
     * becomes "unknown". Underscores are dropped, and a leading underscore uppercases the first
     * letter.
     */
    private String profilerPhase(String value) {
        String lower = value == null ? "unknown" : value.toLowerCase(Locale.ROOT);
        StringBuilder camel = new StringBuilder(lower.length());
        boolean nextUpper = false;
        for (int index = 0; index < lower.length(); index++) {
            char ch = lower.charAt(index);
            if (ch == '_') {
                nextUpper = true;
            } else {
                camel.append(nextUpper ? Character.toUpperCase(ch) : ch);
                nextUpper = false;
            }
        }
        return camel.toString();
    }
}
