/*
 * Keeps three bot profiles in fixed slots owning player ids 2, 3 and 4, and reports every change
 * to a Host. Profiles are immutable records, so each edit builds a replacement through copy,
 * stores it in the slot and then calls host.profileChanged; when activity flips, connect or
 * disconnect is called before that. Each tick, capture asks the host for every active bot's
 * intent, hands it to BotCommandSource together with charge callbacks that lead back to the host,
 * and submits the resulting frame. connectNext fills slots from the lowest index and
 * disconnectLast empties them from the highest.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

public final class AuthoritativeBotController {
    public static final int MAX_PLAYERS = 4;
    public static final int BOT_SLOTS = MAX_PLAYERS - 1;
    /**
     * Action indices that the five-argument Intent constructor permits whenever a combat target
     * exists, folded into one mask by PlayerCommandFrame.setAction.
     */
    private static final int[] COMBAT_ACTIONS = {18, 19, 4, 5, 6, 7};

    public enum BotShape { SQUARE, CIRCLE, TRIANGLE }
    public enum AiStrength { NOVICE, AVERAGE, EXPERT, DEVELOPER }
    public enum Personality { SURVIVOR, BALANCED, VANGUARD, SKIRMISHER }

    public record BotProfile(PlayerId playerId,
                             String displayName,
                             BotShape shape,
                             AiStrength strength,
                             Personality personality,
                             boolean active,
                             int level,
                             int experience,
                             int nextLevelExperience) {
        /**
         * Null identity fields are rejected. A null or blank name becomes "P" plus the id (id 3
         * gives "P3"), and any other name is stripped. Numbers are floored: level -5 becomes 1,
         * experience -10 becomes 0, and a threshold of 0 becomes 1.
         */
        public BotProfile {
            if (playerId == null || shape == null || strength == null || personality == null) {
                throw new IllegalArgumentException("bot identity is required");
            }
            displayName = displayName == null || displayName.isBlank()
                    ? "P" + playerId.value() : displayName.strip();
            level = Math.max(1, level);
            experience = Math.max(0, experience);
            nextLevelExperience = Math.max(1, nextLevelExperience);
        }

        /**
         * Passes a null name, so the compact constructor supplies "P<id>".
         */
        public BotProfile(PlayerId playerId, BotShape shape, AiStrength strength, Personality personality,
                          boolean active, int level, int experience, int nextLevelExperience) {
            this(playerId, null, shape, strength, personality, active, level, experience, nextLevelExperience);
        }
    }

    public record Intent(double moveX,
                         double moveY,
                         double worldX,
                         double worldY,
                         boolean hasCombatTarget,
                         long permittedCombatActions,
                         boolean dash,
                         boolean interact,
                         boolean revive) {
        /**
         * No movement, aim at the origin, no target, an empty action mask and no dash, interact or
         * revive.
         */
        public static final Intent IDLE = new Intent(0.0, 0.0, 0.0, 0.0, false, 0L, false, false, false);

        /**
         * Permits the full COMBAT_ACTIONS mask only when a target exists, and leaves dash,
         * interact and revive off.
         */
        public Intent(double moveX, double moveY, double worldX, double worldY, boolean hasCombatTarget) {
            this(moveX, moveY, worldX, worldY, hasCombatTarget,
                    hasCombatTarget ? allCombatActions() : 0L, false, false, false);
        }

        public Intent(double moveX, double moveY, double worldX, double worldY, boolean hasCombatTarget,
                      long permittedCombatActions, boolean dash) {
            this(moveX, moveY, worldX, worldY, hasCombatTarget, permittedCombatActions, dash, false, false);
        }

        public Intent(double moveX, double moveY, double worldX, double worldY, boolean hasCombatTarget,
                      long permittedCombatActions, boolean dash, boolean interact) {
            this(moveX, moveY, worldX, worldY, hasCombatTarget, permittedCombatActions, dash, interact, false);
        }

        /**
         * Only NaN and infinite values are rejected; magnitude is not limited.
         */
        public Intent {
            if (!Double.isFinite(moveX) || !Double.isFinite(moveY)) {
                throw new IllegalArgumentException("bot movement must be finite");
            }
            if (!Double.isFinite(worldX) || !Double.isFinite(worldY)) {
                throw new IllegalArgumentException("bot aim must be finite");
            }
        }

        /**
         * Tests bit number action of the mask. Java shifts a long by the count mod 64, so action
         * must lie in 0..63; 64 would test bit 0.
         */
        public boolean permits(int action) {
            return (permittedCombatActions & (1L << action)) != 0L;
        }

        /**
         * Rebuilt on every call to the five-argument constructor rather than cached.
         */
        private static long allCombatActions() {
            long mask = 0L;
            for (int action : COMBAT_ACTIONS) {
                mask = PlayerCommandFrame.setAction(mask, action);
            }
            return mask;
        }
    }

    /**
     * Bot side effects go through this; the defaults give an idle intent, immediate charge release
     * and charges that always continue.
     */
    public interface Host {
        void connect(PlayerId playerId, BotProfile profile);

        void disconnect(PlayerId playerId);

        void submit(PlayerCommandFrame frame);

        /** Current bot intent; idle unless the host provides one. */
        default Intent intent(PlayerId playerId) {
            return Intent.IDLE;
        }

        /** Live chargeable action age. Zero releases immediately. */
        default int chargeFrames(PlayerId playerId, int actionIndex) {
            return 0;
        }

        /** Re-evaluates current bot state before a held charge emits its next frame. */
        default boolean continueCharge(PlayerId playerId,
                                       int actionIndex,
                                       int chargeFrames,
                                       int maximumCharge) {
            return true;
        }

        /** Notified whenever a bot profile changes. */
        default void profileChanged(BotProfile profile) {
        }
    }

    /**
     * One command source serves all slots; capture passes the slot index to tell bots apart.
     */
    private final BotCommandSource commandSource = new BotCommandSource();
    /**
     * Slot i always holds the profile for PlayerId i + 2, and no slot is ever null after
     * construction.
     */
    private final BotProfile[] profiles = new BotProfile[BOT_SLOTS];
    private final Host host;

    public AuthoritativeBotController(Host host) {
        if (host == null) {
            throw new IllegalArgumentException("authoritative bot host is required");
        }
        this.host = host;
        // Shapes go round-robin (slot 0 SQUARE, 1 CIRCLE, 2 TRIANGLE). Every bot starts inactive
        // as "P2 BOT" to "P4 BOT", AVERAGE and SURVIVOR, at level 1 with 0 of 100 experience.
        BotShape[] shapes = BotShape.values();
        for (int i = 0; i < profiles.length; ++i) {
            profiles[i] = new BotProfile(new PlayerId(i + 2L), "P" + (i + 2) + " BOT",
                    shapes[i % shapes.length], AiStrength.AVERAGE,
                    Personality.SURVIVOR, false, 1, 0, 100);
        }
    }

    /**
     * Activates the lowest inactive slot, or returns null when all three are active.
     */
    public PlayerId connectNext() {
        for (int i = 0; i < profiles.length; ++i) {
            if (!profiles[i].active()) {
                setActive(i, true);
                return profiles[i].playerId();
            }
        }
        return null;
    }

    /**
     * Deactivates the highest active slot, so used alone with connectNext the bots come and go
     * last-in first-out; returns null when none are active.
     */
    public PlayerId disconnectLast() {
        for (int i = profiles.length - 1; i >= 0; --i) {
            if (profiles[i].active()) {
                PlayerId playerId = profiles[i].playerId();
                setActive(i, false);
                return playerId;
            }
        }
        return null;
    }

    public void disconnectAll() {
        // setActive returns early for slots that are already inactive, so only active bots cause
        // disconnect and profileChanged calls.
        for (int i = profiles.length - 1; i >= 0; --i) {
            setActive(i, false);
        }
    }

    /**
     * Frames are submitted in slot order, one per active bot, all stamped with the same tick.
     */
    public void capture(long tick) {
        for (int i = 0; i < profiles.length; ++i) {
            if (!profiles[i].active()) continue;
            PlayerId playerId = profiles[i].playerId();
            Intent intent = host.intent(playerId);
            // A fresh policy is made for each bot on each tick; it only forwards the charge
            // questions to the host.
            host.submit(commandSource.capture(profiles[i], tick, i, intent, new BotCommandSource.ChargePolicy() {
                @Override
                public int chargeFrames(PlayerId playerId, int actionIndex) {
                    return host.chargeFrames(playerId, actionIndex);
                }

                @Override
                public boolean continueCharge(PlayerId playerId, int actionIndex, int chargeFrames,
                                              int maximumCharge) {
                    return host.continueCharge(playerId, actionIndex, chargeFrames, maximumCharge);
                }
            }));
        }
    }

    /**
     * Returns without notifying when the state is unchanged. The slot is replaced before the host
     * is called, so host callbacks that read profile(slot) see the new state, and connect receives
     * the already active profile.
     */
    public void setActive(int slot, boolean active) {
        requireSlot(slot);
        BotProfile profile = profiles[slot];
        if (profile.active() == active) {
            return;
        }
        profiles[slot] = copy(profile, profile.shape(), profile.strength(), profile.personality(),
                active, profile.level(), profile.experience(), profile.nextLevelExperience());
        if (active) {
            host.connect(profile.playerId(), profiles[slot]);
        } else {
            host.disconnect(profile.playerId());
        }
        host.profileChanged(profiles[slot]);
    }

    /**
     * Wraps from TRIANGLE back to SQUARE; it works on inactive slots too and never connects them.
     */
    public void cycleShape(int slot) {
        requireSlot(slot);
        BotProfile profile = profiles[slot];
        BotShape[] shapes = BotShape.values();
        profiles[slot] = copy(profile, shapes[(profile.shape().ordinal() + 1) % shapes.length],
                profile.strength(), profile.personality(), profile.active(),
                profile.level(), profile.experience(), profile.nextLevelExperience());
        host.profileChanged(profiles[slot]);
    }

    /**
     * Cycles NOVICE, AVERAGE, EXPERT, DEVELOPER, then back to NOVICE.
     */
    public void cycleStrength(int slot) {
        requireSlot(slot);
        BotProfile profile = profiles[slot];
        AiStrength[] strengths = AiStrength.values();
        profiles[slot] = copy(profile, profile.shape(),
                strengths[(profile.strength().ordinal() + 1) % strengths.length],
                profile.personality(), profile.active(), profile.level(), profile.experience(), profile.nextLevelExperience());
        host.profileChanged(profiles[slot]);
    }

    /**
     * Steps to the next personality and wraps after the last, keeping every other field.
     */
    public void cyclePersonality(int slot) {
        requireSlot(slot);
        BotProfile profile = profiles[slot];
        Personality[] personalitys = Personality.values();
        profiles[slot] = copy(profile, profile.shape(), profile.strength(),
                personalitys[(profile.personality().ordinal() + 1) % personalitys.length],
                profile.active(), profile.level(), profile.experience(), profile.nextLevelExperience());
        host.profileChanged(profiles[slot]);
    }

    /**
     * Raises the level by exactly one and resets experience to 0, with the new threshold
     * experienceFor(nextLevel); at level 2 with cap 10 the result is level 3 with threshold
     * experienceFor(3). This works whether or not the bot is active, and at or above the cap
     * nothing changes and the host is not told.
     */
    public void levelUp(int slot, int maxLevel, IntUnaryOperator experienceFor) {
        requireSlot(slot);
        BotProfile profile = profiles[slot];
        if (profile.level() >= maxLevel) {
            return;
        }
        int nextLevel = profile.level() + 1;
        profiles[slot] = copy(profile, profile.shape(), profile.strength(), profile.personality(),
                profile.active(), nextLevel, 0, experienceFor.applyAsInt(nextLevel));
        host.profileChanged(profiles[slot]);
    }

    /**
     * Controls 0 to 4 map to shape, strength, personality, toggling activity and level-up;
     * maxLevel and experienceFor matter only for 4, and each called method checks the slot.
     */
    public void activateBotControl(int slot, int control, int maxLevel, IntUnaryOperator experienceFor) {
        switch (control) {
            case 0 -> cycleShape(slot);
            case 1 -> cycleStrength(slot);
            case 2 -> cyclePersonality(slot);
            case 3 -> setActive(slot, !profile(slot).active());
            case 4 -> levelUp(slot, maxLevel, experienceFor);
            default -> throw new IllegalArgumentException("bot control out of range: " + control);
        }
    }

    /**
     * Every active bot below the cap receives the full amount; a zero or negative grant changes
     * nothing.
     */
    public void grantExperience(int experience, int maxLevel, IntUnaryOperator experienceFor) {
        if (experience <= 0) {
            return;
        }
        for (int slot = 0; slot < profiles.length; ++slot) {
            BotProfile profile = profiles[slot];
            if (!profile.active() || profile.level() >= maxLevel) {
                continue;
            }
            int level = profile.level();
            int accumulated = profile.experience() + experience;
            // Each pass pays experienceFor(level) to climb one level, so one grant can cross
            // several levels. With level 1, 80 experience, a grant of 150, experienceFor(1) = 100
            // and experienceFor(2) = 200, the 230 total pays 100 to reach level 2, and 130 < 200
            // stops it at 130/200.
            while (level < maxLevel && accumulated >= experienceFor.applyAsInt(level)) {
                accumulated -= experienceFor.applyAsInt(level++);
            }
            // Leftover experience is dropped once the cap is reached.
            if (level >= maxLevel) accumulated = 0;
            // Only active bots get here, so true keeps them active; the host is told even when
            // only experience changed.
            profiles[slot] = copy(profile, profile.shape(), profile.strength(), profile.personality(),
                    true, level, accumulated, experienceFor.applyAsInt(level));
            host.profileChanged(profiles[slot]);
        }
    }

    public BotProfile profile(int slot) {
        requireSlot(slot);
        return profiles[slot];
    }

    /**
     * Throws for any id not held by a slot, including player 1.
     */
    public BotProfile profile(PlayerId playerId) {
        for (BotProfile profile : profiles) {
            if (profile.playerId().equals(playerId)) {
                return profile;
            }
        }
        throw new IllegalArgumentException("unknown bot player " + playerId);
    }

    /**
     * Unlike profile(PlayerId), this does not throw for an id outside the slots; PlayerId 1 gives
     * "P1".
     */
    public String displayName(PlayerId playerId) {
        for (BotProfile profile : profiles) {
            if (profile.playerId().equals(playerId)) {
                return profile.displayName();
            }
        }
        return "P" + playerId.value();
    }

    public List<BotProfile> profiles() {
        // The clone is taken now, so later edits, which replace array elements, do not show in the
        // returned unmodifiable list.
        return List.of(profiles.clone());
    }

    public int connectedCount() {
        int count = 0;
        for (BotProfile profile : profiles) {
            if (profile.active()) {
                ++count;
            }
        }
        return count;
    }

    public int totalPlayerCount() {
        // The extra one counts the single non-bot player.
        return connectedCount() + 1;
    }

    public boolean atCapacity() {
        // True only when all three bots are active, since 3 + 1 = 4.
        return totalPlayerCount() >= MAX_PLAYERS;
    }

    public List<PlayerId> connectedPlayers() {
        // Ids are listed in slot order, so ascending from 2.
        ArrayList<PlayerId> connected = new ArrayList<PlayerId>();
        for (BotProfile profile : profiles) {
            if (profile.active()) {
                connected.add(profile.playerId());
            }
        }
        return List.copyOf(connected);
    }

    private static BotProfile copy(BotProfile profile, BotShape shape, AiStrength strength,
                                   Personality personality, boolean active, int level,
                                   int experience, int nextLevelExperience) {
        // Keeps the player id and display name; the caller supplies every other field.
        return new BotProfile(profile.playerId(), profile.displayName(), shape, strength, personality,
                active, level, experience, nextLevelExperience);
    }

    private static void requireSlot(int slot) {
        // Valid slots are 0 through BOT_SLOTS - 1, that is 0 to 2.
        if (slot < 0 || slot >= BOT_SLOTS) {
            throw new IllegalArgumentException("bot slot out of range: " + slot);
        }
    }
}
