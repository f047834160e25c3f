/*
 * Holds the stateless rules for color trials; all mutable state lives on the ColorTrial and mote
 * objects passed in. populateMotes lays out a deterministic chain of motes when a trial starts.
 * updateTrials then advances every active trial once per tick and only records what happened in a
 * TickResult, leaving the caller to apply rewards and feedback. The helper lookups give the next
 * mote to collect and a hint for the next reward threshold.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class ColorTrialService {
    private ColorTrialService() {
    }

    static final double AUTO_ACTIVATE_RADIUS = 96;
    static final double MOTE_COLLECT_RADIUS = 34;
    /**
     * Measured in update ticks: 60 * 18 = 1080 calls to updateTrial.
     */
    static final int TRIAL_TIME = 60 * 18;
    static final int MAX_COLOR_TRIAL_MOTES = 20;

    /**
     * Checks thresholds in ascending order, so the hint names the first count not yet reached: 8,
     * then 12, then 17.
     */
    static String nextRewardText(ColorTrial trial) {
        if (trial.collected < 8) {
            return "8 for mod chance";
        }
        if (trial.collected < 12) {
            return "12 for extra dust";
        }
        if (trial.collected < 17) {
            return "17 for extra shards";
        }
        return "full reward tier";
    }

    /**
     * The next mote is the uncollected one whose sequenceIndex equals the collected count. Returns
     * null for a null trial, or when no uncollected mote carries that index.
     */
    static ColorTrialMote nextMote(ColorTrial trial) {
        if (trial == null) {
            return null;
        }
        for (ColorTrialMote mote : trial.motes) {
            if (!mote.collected && mote.sequenceIndex == trial.collected) {
                return mote;
            }
        }
        return null;
    }

    interface WorldBlocker {
        boolean blocked(double x, double y, int size);
    }

    interface Collector {
        double x();
        double y();
        boolean defeated();
        void addColor(double amount);
    }

    /**
     * Each mote is placed relative to the previous one, starting from the trial center, so the
     * motes form a winding path. Pressure grows with the higher of level and depth and is clamped
     * to 0..1. For example, level 20 gives (20 − 5) / 45 ≈ 0.33, which widens the turn spread to
     * about 1.23 rad and sets the step distance to 82–132 units.
     */
    static void populateMotes(ColorTrial trial, long mapSeed, int level, int mapDepth, int tileSize,
                              int worldWidth, int worldHeight, WorldBlocker blocked) {
        trial.motes.clear();
        trial.collected = 0;
        trial.wrongPicks = 0;
        trial.cuePulseTimer = 60;
        trial.wrongPickupCooldown = 0;
        // XOR of the map seed and the trial seed makes the layout repeatable for the same map and
        // trial.
        Random random = new Random(mapSeed ^ trial.seed);
        double angle = random.nextDouble() * Math.PI * 2.0;
        double x = trial.x;
        double y = trial.y;
        int count = MAX_COLOR_TRIAL_MOTES;
        double pressure = clamp((Math.max(level, mapDepth) - 5) / 45.0, 0.0, 1.0);
        for (int i = 0; i < count; i++) {
            boolean placed = false;
            // Each retry rotates a further 0.42 rad, so twelve attempts sweep around the previous
            // mote before giving up.
            for (int attempt = 0; attempt < 12; attempt++) {
                double steer = angle + (random.nextDouble() - 0.5) * (1.05 + pressure * 0.55) + attempt * 0.42;
                double dist = 76 + pressure * 18 + random.nextDouble() * (44 + pressure * 18);
                // The clamp keeps candidates two tiles inside each world edge.
                double candidateX = clamp(x + Math.cos(steer) * dist, tileSize * 2, worldWidth - tileSize * 2);
                double candidateY = clamp(y + Math.sin(steer) * dist, tileSize * 2, worldHeight - tileSize * 2);
                if (blocked.blocked(candidateX, candidateY, 20)) {
                    continue;
                }
                // Only a successful placement advances the heading and position, so the next mote
                // continues from this one.
                angle = steer;
                x = candidateX;
                y = candidateY;
                // The sequence index is the loop index, so a mote that fails placement leaves a
                // gap in the indices.
                trial.motes.add(new ColorTrialMote(x, y, moteColor(i), i));
                placed = true;
                break;
            }
            if (!placed) {
                // Turn the path away from the obstruction before placing the next mote
                angle += Math.PI / 2.0;
            }
        }
    }

    record MotePickup(ColorTrialMote mote, Collector collector) {}

    static final class TickResult {
        final List<MotePickup> collectedMotes = new ArrayList<>();
        final List<MotePickup> wrongMotes = new ArrayList<>();
        final List<ColorTrial> completedTrials = new ArrayList<>();
    }

    static TickResult updateTrials(List<ColorTrial> trials, List<? extends Collector> searchers) {
        TickResult result = new TickResult();
        for (ColorTrial trial : trials) {
            updateTrial(trial, searchers, result);
        }
        return result;
    }

    /**
     * All three timers drop by one per tick. The trial ends when the timer reaches zero or every
     * placed mote is collected, so a trial with no motes ends on its first tick.
     */
    private static void updateTrial(ColorTrial trial, List<? extends Collector> searchers, TickResult result) {
        if (!trial.active || trial.completed) {
            return;
        }
        trial.timer--;
        trial.cuePulseTimer = Math.max(0, trial.cuePulseTimer - 1);
        trial.wrongPickupCooldown = Math.max(0, trial.wrongPickupCooldown - 1);
        for (ColorTrialMote mote : trial.motes) {
            if (mote.collected) {
                continue;
            }
            Collector collector = nearestCollector(searchers, mote.x, mote.y, MOTE_COLLECT_RADIUS);
            if (collector == null) {
                continue;
            }
            // Motes must be collected in sequence; touching a later one counts as a wrong pick
            if (mote.sequenceIndex != trial.collected) {
                // A wrong touch is reported only when markWrongPickup accepts it. Standing on a
                // wrong mote therefore counts at most once per cooldown.
                if (markWrongPickup(trial)) {
                    result.wrongMotes.add(new MotePickup(mote, collector));
                }
                continue;
            }
            mote.collected = true;
            trial.collected++;
            // Resetting the cue pulse highlights the newly current mote.
            trial.cuePulseTimer = 42;
            result.collectedMotes.add(new MotePickup(mote, collector));
        }

        if (trial.timer <= 0 || trial.collected >= trial.motes.size()) {
            result.completedTrials.add(trial);
        }
    }

    /**
     * The best distance starts at radius², so only collectors within the radius can win. A tie
     * goes to the later collector because of <=. Null entries and defeated collectors are ignored.
     */
    private static Collector nearestCollector(List<? extends Collector> searchers, double x, double y, double radius) {
        Collector nearest = null;
        double bestDistSq = radius * radius;
        if (searchers == null) {
            return null;
        }
        for (Collector collector : searchers) {
            if (collector == null || collector.defeated()) {
                continue;
            }
            double dx = collector.x() - x;
            double dy = collector.y() - y;
            double distSq = dx * dx + dy * dy;
            if (distSq <= bestDistSq) {
                nearest = collector;
                bestDistSq = distSq;
            }
        }
        return nearest;
    }

    private static boolean markWrongPickup(ColorTrial trial) {
        if (trial.wrongPickupCooldown > 0) {
            return false;
        }
        // Each accepted wrong pick starts a 42-tick cooldown and takes 75 ticks off the timer,
        // floored at zero.
        trial.wrongPickupCooldown = 42;
        trial.wrongPicks++;
        trial.timer = Math.max(0, trial.timer - 75);
        trial.cuePulseTimer = 70;
        return true;
    }

    private static Color moteColor(int index) {
        Color[] colors = {
                PrimaryStat.RED.color,
                PrimaryStat.GREEN.color,
                PrimaryStat.BLUE.color,
                PrimaryStat.YELLOW.color
        };
        // Colors repeat every four indices: index 5 maps to 5 mod 4 = 1, which is GREEN.
        return colors[Math.floorMod(index, colors.length)];
    }

    private static double clamp(double value, double min, double max) {
        // When min exceeds max, for a world narrower than four tiles, the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
