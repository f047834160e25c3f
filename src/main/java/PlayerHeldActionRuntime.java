/*
 * Turns each tick's held and pressed action inputs into skill activations, either at once or by
 * charging while the button stays down. update pairs skill slots 0 and 1 with the primary and
 * secondary binding indices and each later slot with action index slot + 2, then runs updateAction
 * for each. Per-action arrays carry state between ticks, and the three charging fields hold the
 * single charge that snapshot reports. hydrate rebuilds a charge in progress, and the Source
 * callbacks receive activations, cancellations and stage changes.
 */
import dev.branolio.simulation.PlayerCommandFrame;

import java.util.Arrays;

final class PlayerHeldActionRuntime {
    /**
     * activateChargedSkill defaults to a plain activateSkill, which drops the charge ratio.
     */
    interface Source {
        SkillSlot[] skillSlots();
        int primarySkillBindingIndex();
        int secondarySkillBindingIndex();
        PlayerCommandFrame command();
        boolean canBeginChargedAction(int skillIndex);
        boolean holdToRepeatActions();
        boolean chargeMovementPermitted();
        void activateSkill(int skillIndex, double aimX, double aimY);
        int chargeFrames(int skillIndex);
        double minimumChargeRatio(int skillIndex);
        default void onChargeCancelled(int skillIndex) {
        }
        default void onChargeStage(int skillIndex, double ratio, int stage) {
        }

        default void activateChargedSkill(int skillIndex, double aimX, double aimY, double chargeRatio) {
            activateSkill(skillIndex, aimX, aimY);
        }
    }

    /**
     * A slotIndex of -1, as in NONE, means no charge is active.
     */
    record ChargeSnapshot(int slotIndex, double ratio, double minimumRatio) {
        static final ChargeSnapshot NONE = new ChargeSnapshot(-1, 0.0, 0.0);

        boolean active() {
            return slotIndex >= 0;
        }
    }

    /**
     * Each array below is indexed by action index, not by skill slot.
     */
    private final boolean[] heldLastTick = new boolean[64];
    private final int[] heldChargeTicks = new int[64];
    private final double[] heldAimX = new double[64];
    private final double[] heldAimY = new double[64];
    /**
     * Set when a charge is aborted while the button is down, so the rest of that hold is ignored
     * until release clears it.
     */
    private final boolean[] cancelledUntilRelease = new boolean[64];
    /**
     * Highest stage already reported through onChargeStage in this hold, so each stage is reported
     * once.
     */
    private final int[] chargeAudioStage = new int[64];
    private int chargingSlot = -1;
    private double chargingRatio;
    private double chargingMinimumRatio;

    ChargeSnapshot snapshot() {
        return chargingSlot < 0
                ? ChargeSnapshot.NONE
                : new ChargeSnapshot(chargingSlot, chargingRatio, chargingMinimumRatio);
    }

    void update(Source source) {
        int primary = source.primarySkillBindingIndex();
        int secondary = source.secondarySkillBindingIndex();
        PlayerCommandFrame command = source.command();
        updateAction(source, 0, primary, command);
        updateAction(source, 1, secondary, command);
        for (int slot = 2; slot < source.skillSlots().length; slot++) {
            updateAction(source, slot, slot + 2, command);
        }
    }

    /**
     * Ticks are clamped to 0..frames, so 40 ticks with frames 30 gives ratio 1.0 and stage 5; an
     * out-of-range slot or non-positive frames leaves everything cleared.
     */
    void hydrate(int slot, int activeChargeTicks, int frames, double minimumRatio) {
        clear();
        if (slot < 0 || slot >= heldLastTick.length || frames <= 0) {
            return;
        }
        heldLastTick[actionIndex(slot)] = true;
        heldChargeTicks[actionIndex(slot)] = Math.max(0, Math.min(frames, activeChargeTicks));
        chargingSlot = slot;
        chargingRatio = heldChargeTicks[actionIndex(slot)] / (double) frames;
        chargingMinimumRatio = minimumRatio;
        chargeAudioStage[actionIndex(slot)] = stage(chargingRatio, minimumRatio);
    }

    void clear() {
        Arrays.fill(heldLastTick, false);
        Arrays.fill(heldChargeTicks, 0);
        Arrays.fill(cancelledUntilRelease, false);
        Arrays.fill(chargeAudioStage, 0);
        chargingSlot = -1;
        chargingRatio = 0.0;
        chargingMinimumRatio = 0.0;
    }

    private void updateAction(Source source, int skillIndex, int actionIndex, PlayerCommandFrame command) {
        boolean held = command.actionHeld(actionIndex);
        int frames = Math.max(0, source.chargeFrames(skillIndex));
        if (frames <= 0) {
            // Instant actions fire on the press tick, and on every held tick when hold-to-repeat
            // is on.
            if (command.actionPressed(actionIndex)
                    || held && source.holdToRepeatActions()) {
                source.activateSkill(skillIndex, command.aimWorldX(), command.aimWorldY());
            }
        } else {
            if (held) {
                if (cancelledUntilRelease[actionIndex]) {
                    return;
                }
                // The start check runs only on the first held tick of a hold.
                if (!heldLastTick[actionIndex]
                        && !source.canBeginChargedAction(skillIndex)) {
                    // These returns skip the heldLastTick update below, so during a cancelled hold
                    // heldLastTick stays false and release fires nothing.
                    resetAction(source, skillIndex, actionIndex, true);
                    return;
                }
                boolean moving = Math.hypot(command.moveX(), command.moveY()) > 0.08;
                if (moving && !source.chargeMovementPermitted()) {
                    resetAction(source, skillIndex, actionIndex, true);
                    return;
                }
                // With frames 30, the 15th held tick gives ratio 0.5; ticks stop at frames, so a
                // longer hold stays at 1.0.
                heldChargeTicks[actionIndex] = Math.min(frames, heldChargeTicks[actionIndex] + 1);
                heldAimX[actionIndex] = command.aimWorldX();
                heldAimY[actionIndex] = command.aimWorldY();
                // Whichever charged action updates last in a tick owns the shared snapshot fields.
                chargingSlot = skillIndex;
                chargingRatio = heldChargeTicks[actionIndex] / (double) frames;
                chargingMinimumRatio = source.minimumChargeRatio(skillIndex);
                int stage = stage(chargingRatio, source.minimumChargeRatio(skillIndex));
                if (stage > chargeAudioStage[actionIndex]) {
                    chargeAudioStage[actionIndex] = stage;
                    source.onChargeStage(skillIndex, chargingRatio, stage);
                }
            } else if (heldLastTick[actionIndex]) {
                // On release, fires with the aim from the last held tick if the ratio reaches the
                // minimum; otherwise reports a cancellation.
                double ratio = Math.min(1.0, heldChargeTicks[actionIndex] / (double) frames);
                if (ratio >= source.minimumChargeRatio(skillIndex)) {
                    source.activateChargedSkill(skillIndex, heldAimX[actionIndex], heldAimY[actionIndex], ratio);
                } else {
                    source.onChargeCancelled(skillIndex);
                }
                resetAction(source, skillIndex, actionIndex, false);
            }
        }
        if (!held) {
            cancelledUntilRelease[actionIndex] = false;
            chargeAudioStage[actionIndex] = 0;
        }
        heldLastTick[actionIndex] = held;
    }

    private void resetAction(Source source, int skillIndex, int actionIndex, boolean cancelled) {
        heldChargeTicks[actionIndex] = 0;
        heldLastTick[actionIndex] = false;
        chargeAudioStage[actionIndex] = 0;
        // Clears the shared snapshot only if this skill owns it.
        if (chargingSlot == skillIndex) {
            chargingSlot = -1;
            chargingRatio = 0.0;
            chargingMinimumRatio = 0.0;
        }
        if (cancelled) {
            cancelledUntilRelease[actionIndex] = true;
            source.onChargeCancelled(skillIndex);
        }
    }

    private static int actionIndex(int skillSlot) {
        return skillSlot < 2 ? skillSlot : skillSlot + 2;
    }

    /**
     * With minimum 0.25, ratio 0.2 gives stage 1, 0.3 gives 2, 0.5 gives 3, 0.75 gives 4 and 1.0
     * gives 5.
     */
    private static int stage(double ratio, double minimumRatio) {
        return ratio >= 1.0 ? 5 : ratio >= 0.75 ? 4 : ratio >= 0.5 ? 3 : ratio >= minimumRatio ? 2 : 1;
    }
}
