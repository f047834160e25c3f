/*
 * Turns a bot's intent for one tick into a PlayerCommandFrame, picking which combat actions fire
 * and tracking multi-frame charges. Charge state and each player's last permitted combat mask are
 * kept per player, so all of a bot's ticks must pass through the same instance in order, while the
 * sequence counter is shared by every player. A ChargePolicy sets how long an action charges and
 * whether charging goes on; the four-argument overload passes one that never charges, so selected
 * actions go straight into the held-action bits.
 */
package dev.branolio.simulation;

import java.util.HashMap;
import java.util.Map;

public final class BotCommandSource {

    /**
     * Checked in this order: an action's position sets its cadence, and only the first permitted
     * one takes the fresh-intent window.
     */
    private static final int[] COMBAT_ACTIONS = {18, 19, 4, 5, 6, 7};

    private final Map<PlayerId, ChargeState> charges = new HashMap<>();
    /**
     * Each player's permitted combat mask from the last capture, stored as 0 when there was no
     * target, so a target that returns with the same mask counts as fresh again.
     */
    private final Map<PlayerId, Long> previousCombatIntents = new HashMap<>();

    private long nextSequence;

    public PlayerCommandFrame capture(
            final AuthoritativeBotController.BotProfile profile,
            final long tick,
            final int profileIndex,
            final AuthoritativeBotController.Intent intent
    ) {
        return capture(profile, tick, profileIndex, intent, new ChargePolicy() {
            @Override
            public int chargeFrames(final PlayerId playerId, final int actionIndex) {
                return 0;
            }

            @Override
            public boolean continueCharge(
                    final PlayerId playerId,
                    final int actionIndex,
                    final int elapsedFrames,
                    final int requiredFrames
            ) {
                return true;
            }
        });
    }

    public PlayerCommandFrame capture(
            final AuthoritativeBotController.BotProfile profile,
            final long tick,
            final int profileIndex,
            final AuthoritativeBotController.Intent intent,
            final ChargePolicy chargePolicy
    ) {
        if (profile == null) {
            throw new IllegalArgumentException("bot profile is required");
        }
        if (tick < 0L) {
            throw new IllegalArgumentException("tick must not be negative");
        }
        if (intent == null) {
            throw new IllegalArgumentException("bot intent is required");
        }

        long actionBitField = 0L;
        // Revive goes into the trigger bits as action 24, not into the held-action bits.
        long triggerBitField = intent.revive() ? PlayerCommandFrame.setAction(0L, 24) : 0L;

        ChargeState charge = charges.get(profile.playerId());
        boolean motionSuppressed = false;
        if (charge != null) {
            int remainingFrames = Math.max(0, charge.totalFrames - charge.elapsedFrames);
            // With 3 required frames, frames one to three set the trigger bit and frame four
            // clears the state and only zeroes movement. The local charge stays non-null for the
            // rest of this call, so no combat action starts on a finishing or cancelling frame.
            if (charge.elapsedFrames >= charge.totalFrames) {
                charges.remove(profile.playerId());
                motionSuppressed = true;
            } else if (intent.hasCombatTarget() && chargePolicy.continueCharge(
                    profile.playerId(), charge.actionIndex, charge.elapsedFrames, remainingFrames)) {
                triggerBitField = PlayerCommandFrame.setAction(triggerBitField, charge.actionIndex);
                charge.elapsedFrames += 1;
                motionSuppressed = true;
            } else {
                // A lost target or a policy refusal cancels the charge without suppressing
                // movement.
                charges.remove(profile.playerId());
            }
        }

        long permittedCombat = intent.hasCombatTarget() ? intent.permittedCombatActions() : 0L;
        long previousCombat = previousCombatIntents.getOrDefault(profile.playerId(), 0L);
        boolean freshCombatIntent = permittedCombat != 0L && permittedCombat != previousCombat;
        boolean chargeAlreadyStarted = false;
        if (intent.hasCombatTarget()) {
            for (int index = 0; index < COMBAT_ACTIONS.length; index++) {
                // For AVERAGE (period 4), index 0 gives a cadence of 4, index 1 gives 11 and index
                // 5 gives 39 ticks.
                long cadence = reactionPeriod(profile.strength()) * (index + 1L) + (index * 3L);
                int action = COMBAT_ACTIONS[index];
                boolean combatWindow = freshCombatIntent && !chargeAlreadyStarted && intent.permits(action);
                // Fires in the fresh window or when the tick, offset by 5 per profile index and 7
                // per action position, lands on a cadence multiple: NOVICE index 0 with
                // profileIndex 1 fires at tick 7, since 7 plus 5 is 12.
                if (charge == null && intent.permits(action) && (combatWindow || Math.floorMod(
                        tick + profileIndex * 5L + index * 7L, cadence) == 0L)) {
                    chargeAlreadyStarted |= combatWindow;
                    // Negative frame counts from the policy are treated as zero, which makes the
                    // action instant.
                    int requiredFrames = Math.max(0, chargePolicy.chargeFrames(profile.playerId(), action));
                    if (requiredFrames > 0 && chargePolicy.continueCharge(
                            profile.playerId(), action, 0, requiredFrames)) {
                        ChargeState started = new ChargeState(action, requiredFrames);
                        // The starting frame already counts as the first elapsed frame.
                        started.elapsedFrames = 1;
                        charges.put(profile.playerId(), started);
                        triggerBitField = PlayerCommandFrame.setAction(triggerBitField, action);
                        motionSuppressed = true;
                    } else {
                        actionBitField = PlayerCommandFrame.setAction(actionBitField, action);
                    }
                }
            }
        }
        previousCombatIntents.put(profile.playerId(), permittedCombat);

        // Action 21 is set whenever it is permitted, with or without a target.
        if (intent.permits(21)) {
            actionBitField = PlayerCommandFrame.setAction(actionBitField, 21);
        }
        if (intent.dash()) {
            actionBitField = PlayerCommandFrame.setAction(actionBitField, 17);
        }
        if (intent.interact()) {
            actionBitField = PlayerCommandFrame.setAction(actionBitField, 13);
        }

        nextSequence += 1L;
        // Movement is zeroed while charging and on the release frame, but the world coordinates
        // still pass through.
        return PlayerCommandFrame.create(
                profile.playerId(),
                tick,
                nextSequence,
                motionSuppressed ? 0.0D : intent.moveX(),
                motionSuppressed ? 0.0D : intent.moveY(),
                intent.worldX(),
                intent.worldY(),
                actionBitField,
                triggerBitField
        );
    }

    /**
     * continueCharge is asked when a charge starts, with elapsed 0 and the full frame count, and
     * on each later frame with the frames elapsed and the frames remaining.
     */
    public interface ChargePolicy {
        int chargeFrames(PlayerId playerId, int actionIndex);

        boolean continueCharge(PlayerId playerId, int actionIndex, int elapsedFrames, int requiredFrames);
    }

    public long nextSequence() {
        return nextSequence;
    }

    private static final class ChargeState {
        final int actionIndex;
        final int totalFrames;
        int elapsedFrames;

        ChargeState(final int actionIndex, final int totalFrames) {
            this.actionIndex = actionIndex;
            this.totalFrames = totalFrames;
        }
    }

    /**
     * A lower period makes cadences denser; with DEVELOPER, index 0 has cadence 1 and fires on
     * every tick it is permitted. A null strength throws in the switch.
     */
    private static int reactionPeriod(final AuthoritativeBotController.AiStrength strength) {
        return switch (strength) {
            case NOVICE -> 12;
            case AVERAGE -> 4;
            case EXPERT -> 2;
            case DEVELOPER -> 1;
        };
    }
}
