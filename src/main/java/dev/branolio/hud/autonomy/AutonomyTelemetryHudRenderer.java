/*
 * Paints a heads-up panel summarizing autonomous players' combat telemetry and per-skill verdicts.
 * Each draw first calls refresh, which pulls from the configured suppliers at most once per
 * 15-tick window. Refresh turns the data into cached lines and a stance. The draw step only paints
 * those cached lists, so nothing is fetched while painting. Calling configure resets the refresh
 * tick, so the next draw pulls fresh data.
 */
package dev.branolio.hud.autonomy;

import dev.branolio.simulation.autonomy.AutonomousCombatEvaluator;
import dev.branolio.simulation.autonomy.AutonomousRewardTelemetry;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public final class AutonomyTelemetryHudRenderer {
    /**
     * Minimum tick gap between pulls: after a refresh at tick 100, draws at ticks 101 to 114 reuse
     * the cache, and the draw at tick 115 pulls again.
     */
    private static final long REFRESH_TICKS = 15L;
    /**
     * Caps the number of decision lines at six; it is only an initial capacity for the verdict
     * list, which is not capped.
     */
    private static final int MAX_DECISIONS = 6;
    private static final Font TITLE_FONT = new Font("Arial", Font.BOLD, 12);
    private static final Font VALUE_FONT = new Font("Arial", Font.BOLD, 11);
    private static final Font BODY_FONT = new Font("Arial", Font.PLAIN, 11);
    private static final Color PANEL = new Color(8, 15, 22, 228);
    private static final Color TEXT = new Color(224, 235, 239);
    private static final Color MUTED = new Color(139, 158, 167);
    private static final Color ENGAGE = new Color(109, 224, 176);
    private static final Color KITE = new Color(243, 198, 91);
    private static final Color RETREAT = new Color(245, 112, 112);
    private static final Color WORTH_USING = new Color(104, 232, 151);
    private static final Color NOT_WORTH_USING = new Color(239, 105, 116);

    /**
     * Both suppliers start as empty lists, so drawing before configure shows the placeholder text
     * instead of failing.
     */
    private Supplier<List<AutonomousRewardTelemetry.Snapshot>> source = List::of;
    private Supplier<List<AutonomousCombatEvaluator.ActionVerdict>> actionSource = List::of;
    private List<String> summaryLines = List.of();
    private List<String> decisionLines = List.of();
    private List<AutonomousCombatEvaluator.ActionVerdict> actionLines = List.of();
    private AutonomousCombatEvaluator.Stance stance = AutonomousCombatEvaluator.Stance.ENGAGE;
    /**
     * Long.MIN_VALUE means the data has never been pulled, which makes the next refresh run
     * unconditionally.
     */
    private long lastRefreshTick = Long.MIN_VALUE;

    /**
     * With no verdict supplier, the skill section always shows its waiting message.
     */
    public void configure(Supplier<List<AutonomousRewardTelemetry.Snapshot>> source) {
        configure(source, List::of);
    }

    public void configure(Supplier<List<AutonomousRewardTelemetry.Snapshot>> source,
                          Supplier<List<AutonomousCombatEvaluator.ActionVerdict>> actionSource) {
        // Null suppliers become empty ones; refresh still guards against a supplier that returns
        // null.
        this.source = source == null ? List::of : source;
        this.actionSource = actionSource == null ? List::of : actionSource;
        this.lastRefreshTick = Long.MIN_VALUE;
    }

    /**
     * Width is clamped to 330 to 430 pixels: a viewport of 800 gives 430, and one of 300 gives
     * 330. Y is clamped to 18 to 150: a height of 600 gives 150, and one of 300 gives 18.
     */
    public Rectangle defaultBounds(int viewportWidth, int viewportHeight) {
        int width = Math.min(430, Math.max(330, viewportWidth - 32));
        int height = 380;
        int x = 18;
        int y = Math.min(150, Math.max(18, viewportHeight - height - 18));
        return new Rectangle(x, y, width, height);
    }

    public void draw(Graphics2D graphics, Rectangle bounds, long gameTick, float alpha) {
        // Degenerate bounds skip the refresh too, so cached data only advances while the panel is
        // actually drawn.
        if (graphics == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) return;
        refresh(gameTick);
        // Draws on a copy so the hints, composite, stroke and font set here do not leak back to
        // the caller; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Alpha is clamped to the range 0.30 to 1, so a caller fading to 0.1 still gets a 30%
        // visible panel.
        g.setComposite(AlphaComposite.SrcOver.derive(Math.max(0.30f, Math.min(1f, alpha))));

        Color accent = stanceColor(stance);
        g.setColor(PANEL);
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 14, 14);
        // The border and the thin strip on the left edge take the current stance color.
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 205));
        g.setStroke(new BasicStroke(1.4f));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 14, 14);
        g.fillRoundRect(bounds.x + 1, bounds.y + 1, 5, bounds.height - 2, 12, 12);

        int left = bounds.x + 16;
        int y = bounds.y + 22;
        g.setFont(TITLE_FONT);
        g.setColor(accent);
        g.drawString("AUTO-PILOT EVALUATOR", left, y);
        g.setFont(BODY_FONT);
        g.setColor(MUTED);
        g.drawString("sampled at 4 Hz · fixed 64-decision history", left + 160, y);
        y += 20;

        // The first summary line, with player, stance and reward, is emphasized; the rest are
        // muted.
        for (int i = 0; i < summaryLines.size(); i++) {
            g.setFont(i == 0 ? VALUE_FONT : BODY_FONT);
            g.setColor(i == 0 ? TEXT : MUTED);
            g.drawString(summaryLines.get(i), left, y);
            y += 16;
        }

        y += 4;
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 90));
        g.drawLine(left, y, bounds.x + bounds.width - 14, y);
        y += 17;
        g.setFont(VALUE_FONT);
        g.setColor(TEXT);
        g.drawString("ACTIVE SKILL VERDICTS", left, y);
        y += 17;
        g.setFont(BODY_FONT);
        if (actionLines.isEmpty()) {
            g.setColor(MUTED);
            g.drawString("Waiting for a combat target…", left, y);
            y += 17;
        } else {
            for (AutonomousCombatEvaluator.ActionVerdict action : actionLines) {
                g.setColor(action.worthUsing() ? WORTH_USING : NOT_WORTH_USING);
                g.drawString(describeAction(action), left, y);
                y += 16;
            }
        }

        y += 2;
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 90));
        g.drawLine(left, y, bounds.x + bounds.width - 14, y);
        y += 17;
        g.setFont(VALUE_FONT);
        g.setColor(TEXT);
        g.drawString("RECENT DECISIONS", left, y);
        y += 17;
        g.setFont(BODY_FONT);
        if (decisionLines.isEmpty()) {
            g.setColor(MUTED);
            g.drawString("Waiting for the first combat evaluation…", left, y);
        } else {
            // Stops once the baseline comes within 9 pixels of the bottom edge, dropping rows that
            // would overflow; the newest row is drawn in the accent color.
            for (int i = 0; i < decisionLines.size() && y < bounds.y + bounds.height - 9; i++, y += 17) {
                g.setColor(i == 0 ? accent : TEXT);
                g.drawString(decisionLines.get(i), left, y);
            }
        }
        g.dispose();
    }

    private void refresh(long gameTick) {
        // Skips when a refresh already happened and fewer than 15 ticks have passed. A tick lower
        // than the last one, as after a clock reset, forces an immediate refresh.
        if (lastRefreshTick != Long.MIN_VALUE && gameTick >= lastRefreshTick
                && gameTick - lastRefreshTick < REFRESH_TICKS) return;
        lastRefreshTick = gameTick;

        List<AutonomousRewardTelemetry.Snapshot> snapshots = source.get();
        // Without snapshots, every cached list is cleared and the stance returns to ENGAGE.
        if (snapshots == null || snapshots.isEmpty()) {
            stance = AutonomousCombatEvaluator.Stance.ENGAGE;
            summaryLines = List.of("No autonomous player telemetry yet.");
            decisionLines = List.of();
            actionLines = List.of();
            return;
        }

        // The primary snapshot is the one whose newest sample has the highest tick. Ties keep the
        // earlier snapshot, and if no snapshot has samples the first one wins.
        AutonomousRewardTelemetry.Snapshot primary = snapshots.get(0);
        long latestTick = latestTick(primary);
        for (int i = 1; i < snapshots.size(); i++) {
            long tick = latestTick(snapshots.get(i));
            if (tick > latestTick) {
                primary = snapshots.get(i);
                latestTick = tick;
            }
        }
        List<AutonomousRewardTelemetry.DecisionSample> recent = primary.recent();
        // When the primary has no samples, the stance from the previous refresh is kept.
        if (!recent.isEmpty()) {
            stance = recent.get(recent.size() - 1).stance();
        }
        // Average prediction is the summed predicted score divided by the decision count: 12.5
        // over 5 decisions gives 2.50. Zero decisions yield 0 instead of dividing.
        double averagePrediction = primary.decisions() == 0L ? 0.0
                : primary.predictedScore() / primary.decisions();
        ArrayList<String> summary = new ArrayList<>(4);
        summary.add("P" + primary.playerId() + "  " + stance.name()
                + "   reward " + decimal(primary.realizedReward())
                + "   prediction avg " + decimal(averagePrediction));
        summary.add("dealt " + whole(primary.damage())
                + "   geometry " + whole(primary.geometryDamage())
                + "   taken " + whole(primary.damageTaken())
                + "   deaths " + primary.defeats());
        summary.add("Color " + whole(primary.colorSpent())
                + "   damage/Color " + decimal(primary.damagePerColor())
                + "   blocked " + percent(primary.resourcePressure())
                + "   cooldown wait " + percent(primary.cooldownPressure())
                + "   stalls " + primary.navigationStalls());
        if (snapshots.size() > 1) summary.add(partySummary(snapshots));
        summaryLines = List.copyOf(summary);

        List<AutonomousCombatEvaluator.ActionVerdict> verdicts = actionSource.get();
        ArrayList<AutonomousCombatEvaluator.ActionVerdict> primaryActions = new ArrayList<>(MAX_DECISIONS);
        // Only verdicts whose player id matches the primary are kept; a null verdict list counts
        // as none.
        if (verdicts != null) {
            for (AutonomousCombatEvaluator.ActionVerdict verdict : verdicts) {
                if (verdict.playerId() == primary.playerId()) {
                    primaryActions.add(verdict);
                }
            }
        }
        actionLines = List.copyOf(primaryActions);

        ArrayList<String> decisions = new ArrayList<>(MAX_DECISIONS);
        // In a party, the newest sample of each snapshot is listed first, in list order and
        // including the primary. The primary's own history then fills the remaining slots, so the
        // primary's latest decision can appear twice. With three players, three party lines are
        // followed by three history lines.
        if (snapshots.size() > 1) {
            for (AutonomousRewardTelemetry.Snapshot snapshot : snapshots) {
                List<AutonomousRewardTelemetry.DecisionSample> samples = snapshot.recent();
                if (!samples.isEmpty() && decisions.size() < MAX_DECISIONS) {
                    decisions.add("P" + snapshot.playerId() + " · "
                            + describeDecision(samples.get(samples.size() - 1)));
                }
            }
        }
        // Walks backward so the primary's history is listed newest first.
        for (int i = recent.size() - 1; i >= 0 && decisions.size() < MAX_DECISIONS; i--) {
            decisions.add("P" + primary.playerId() + " · " + describeDecision(recent.get(i)));
        }
        decisionLines = List.copyOf(decisions);
    }

    /**
     * Slots are zero-based and shown one-based, and non-finite scores are omitted. For example,
     * slot 0 with score 1.5 in state SELECTED renders as "S1  name  +1.50  ·  USE NOW".
     */
    public static String describeAction(AutonomousCombatEvaluator.ActionVerdict verdict) {
        if (verdict == null) return "No skill verdict";
        String score = Double.isFinite(verdict.score()) ? "  " + signed(verdict.score()) : "";
        String state = switch (verdict.state()) {
            case SELECTED -> "USE NOW";
            case AVAILABLE -> "VIABLE";
            case COOLDOWN -> "COOLDOWN";
            case COLOR -> "NO COLOR";
            case COLOR_RESERVE -> "SAVING COLOR";
            case RANGE -> "OUT OF RANGE";
            case NON_COMBAT -> "NOT COMBAT";
            case LOCKED -> "LOCKED";
        };
        return "S" + (verdict.slot() + 1) + "  " + verdict.actionName()
                + score + "  ·  " + state;
    }

    /**
     * A negative slot renders as HOLD; otherwise the slot and its signed predicted score are
     * shown.
     */
    public static String describeDecision(AutonomousRewardTelemetry.DecisionSample sample) {
        if (sample == null) return "No decision";
        String action = sample.slot() < 0 ? "HOLD"
                : "S" + (sample.slot() + 1) + " " + signed(sample.predictedScore());
        ArrayList<String> reasons = new ArrayList<>(3);
        // Bit flags describing why the decision was taken.
        int mask = sample.reasons();
        // The low-Shape reason, when set, is always first. The avoidance and pressure chain adds
        // at most one reason, taken in its listed priority, and saving Color adds one
        // unconditionally. The later flags are added only while fewer than three reasons exist.
        // With bits 0x1, 0x4, 0x20 and 0x80 set, the output is low Shape, avoiding telegraph and
        // saving Color, and priority target is dropped.
        if ((mask & 0x1) != 0) reasons.add("low Shape " + percent(sample.healthRatio()));
        if ((mask & 0x2) != 0) reasons.add("avoiding field");
        else if ((mask & 0x4) != 0) reasons.add("avoiding telegraph");
        else if ((mask & 0x8) != 0) reasons.add("avoiding hazard");
        else if ((mask & 0x400) != 0) reasons.add("pressure " + percent(sample.threatUrgency()));
        if ((mask & 0x20) != 0) reasons.add("saving Color " + percent(sample.colorRatio()));
        if (reasons.size() < 3 && (mask & 0x10) != 0) reasons.add("hostile status");
        if (reasons.size() < 3 && (mask & 0x80) != 0) reasons.add("priority target");
        if (reasons.size() < 3 && (mask & 0x40) != 0) reasons.add("pack x" + sample.nearbyEnemies());
        if (reasons.size() < 3 && (mask & 0x100) != 0) reasons.add("geometry setup");
        if (reasons.size() < 3 && (mask & 0x800) != 0) reasons.add("committing to " + sample.stance().name().toLowerCase(Locale.ROOT));
        // With no flag set, ENGAGE reads as safe to engage and every other stance as spacing.
        if (reasons.isEmpty()) reasons.add(sample.stance() == AutonomousCombatEvaluator.Stance.ENGAGE
                ? "safe to engage" : "spacing");
        return sample.stance().name() + " · " + action + " · " + String.join(" · ", reasons);
    }

    /**
     * Treats the last element of recent as the newest; an empty history sorts below every real
     * tick.
     */
    private static long latestTick(AutonomousRewardTelemetry.Snapshot snapshot) {
        List<AutonomousRewardTelemetry.DecisionSample> recent = snapshot.recent();
        return recent.isEmpty() ? Long.MIN_VALUE : recent.get(recent.size() - 1).tick();
    }

    /**
     * Lists at most the first four snapshots, each with its signed realized reward.
     */
    private static String partySummary(List<AutonomousRewardTelemetry.Snapshot> snapshots) {
        StringBuilder result = new StringBuilder("party ");
        for (int i = 0; i < snapshots.size() && i < 4; i++) {
            if (i > 0) result.append("   ");
            AutonomousRewardTelemetry.Snapshot snapshot = snapshots.get(i);
            result.append('P').append(snapshot.playerId()).append(' ')
                    .append(signed(snapshot.realizedReward()));
        }
        return result.toString();
    }

    /**
     * ENGAGE and any stance not named here share the engage color.
     */
    private static Color stanceColor(AutonomousCombatEvaluator.Stance stance) {
        return switch (stance) {
            case KITE -> KITE;
            case RETREAT -> RETREAT;
            default -> ENGAGE;
        };
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the default locale is.
     */
    private static String decimal(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String whole(double value) {
        return String.format(Locale.ROOT, "%.0f", value);
    }

    private static String signed(double value) {
        // Always prints a sign: 0.5 gives "+0.50" and -1 gives "-1.00".
        return String.format(Locale.ROOT, "%+.2f", value);
    }

    private static String percent(double ratio) {
        // Rounds to a whole percent without clamping: 0.456 gives 46%, and 1.2 gives 120%.
        return Math.round(ratio * 100.0) + "%";
    }
}
