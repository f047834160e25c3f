/*
 * Manages the glyph sockets of each ActiveSkill in a kit array: etching modifiers into sockets and
 * removing them, opening and refunding sockets, and pricing sockets in points. Every decision
 * reruns one eligibility test per modifier, which checks registry implementation, fitness for the
 * resolved cooldown, progression availability and relevance to the reachable commands. The public
 * overloads only add neutral defaults and forward to the full-argument forms. Socket counts
 * combine a free floor, the skill's stored opened count and its investment, all capped by the
 * number of eligible modifiers. Each change is made through ActiveSkill methods and followed by
 * pruneInvalidEtches or normalizeSockets, so stored state is re-checked against the same context;
 * the class itself holds no state beyond this constant.
 */
import java.util.List;

/**
 * Shared policy for etched glyph mutation and normalization.
 */
final class ActiveGlyphController {
    /**
     * Read once when the class loads. It is the floor of sockets every skill has open without
     * paying, but every use clamps it to the skill's eligible-modifier count. So with a floor of 2
     * and only 1 eligible modifier, the floor is 1.
     */
    static final int FREE_SOCKET_COUNT = ActionGlyphEffectRegistry.freeSocketCount();

    private ActiveGlyphController() {
    }

    /**
     * The constants are listed in the order toggleEtch tests for them, so a caller can read a
     * result as how far the request got before it stopped.
     */
    enum EtchResult {
        SKILL_LOCKED,
        INVALID_SELECTION,
        REMOVED,
        NOT_IMPLEMENTED,
        REQUIREMENT_LOCKED,
        NO_SOCKET,
        APPLIED
    }

    /**
     * Convenience overloads fill in neutral defaults: an empty command list (no command
     * filtering), -1 progression level (no progression gating), -1 for classKey, which is the run's
     * depth (no depth reached, so a glyph gated by depth stays locked while the level gates), and
     * NaN cooldown (cooldown unknown, so cooldown-based eligibility passes).
     */
    static EtchResult toggleEtch(ActiveSkill[] skills, int skillIndex, int modifierIndex, int socketIndex,
            boolean skillUnlocked) {
        return toggleEtch(skills, skillIndex, modifierIndex, socketIndex, skillUnlocked, List.of());
    }

    static EtchResult toggleEtch(ActiveSkill[] skills, int skillIndex, int modifierIndex, int socketIndex,
            boolean skillUnlocked, List<ActionRuntimeCommand> reachableCommands) {
        return toggleEtch(skills, skillIndex, modifierIndex, socketIndex, skillUnlocked, reachableCommands,
                -1);
    }

    static EtchResult toggleEtch(ActiveSkill[] skills, int skillIndex, int modifierIndex, int socketIndex,
            boolean skillUnlocked, List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return toggleEtch(skills, skillIndex, modifierIndex, socketIndex, skillUnlocked, reachableCommands,
                progressionLevel, -1);
    }

    static EtchResult toggleEtch(ActiveSkill[] skills, int skillIndex, int modifierIndex, int socketIndex,
            boolean skillUnlocked, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey) {
        return toggleEtch(skills, skillIndex, modifierIndex, socketIndex, skillUnlocked, reachableCommands,
                progressionLevel, classKey, Double.NaN);
    }

    /**
     * Etches a modifier into a socket, or takes an etched one out again. Checks run from cheapest
     * to costliest so the most basic reason is the one reported. A socket index outside the current
     * socket count is not an error; it falls back to the first empty socket.
     */
    static EtchResult toggleEtch(ActiveSkill[] skills, int skillIndex, int modifierIndex, int socketIndex,
            boolean skillUnlocked, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey, double resolvedCooldownSeconds) {
        // The locked check comes before the index checks, so a locked skill reports SKILL_LOCKED
        // even when the indices are also bad.
        if (!skillUnlocked) {
            return EtchResult.SKILL_LOCKED;
        }
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null || modifierIndex < 0 || modifierIndex >= skill.unlockedModifiers.length) {
            return EtchResult.INVALID_SELECTION;
        }
        // Removal is checked before eligibility on purpose. An etched modifier that has since
        // become ineligible, for example after a cooldown or progression change, can still be
        // taken out instead of being stuck behind NOT_IMPLEMENTED.
        if (skill.unlockedModifiers[modifierIndex]) {
            removeEtch(skills, skillIndex, modifierIndex);
            return EtchResult.REMOVED;
        }
        // Eligibility is judged under the caller's full context. The same test decides
        // maxSocketCount, so a modifier that passes here is also counted toward the socket cap.
        if (!modifierImplemented(skills, skillIndex, modifierIndex, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds)) {
            return EtchResult.NOT_IMPLEMENTED;
        }
        // Investment is measured before this modifier is added, so a modifier needing 3 can be
        // etched only once 3 are already counted.
        if (!modifierRequirementMet(skills, skillIndex, modifierIndex)) {
            return EtchResult.REQUIREMENT_LOCKED;
        }
        // A negative or too-high index is treated as no preference. For example, with 4 sockets,
        // sockets 0 and 1 filled and index 9 requested, the modifier goes into socket 2; if all 4
        // are filled, firstOpenSocket gives -1 and NO_SOCKET is returned.
        int targetSocket = socketIndex;
        int socketLimit = socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        if (targetSocket < 0 || targetSocket >= socketLimit) {
            targetSocket = firstOpenSocket(skill, socketLimit);
        }
        if (targetSocket < 0) {
            return EtchResult.NO_SOCKET;
        }
        // Etching over a filled socket needs no spare capacity. An empty target does: investment
        // already counts every unlocked modifier, so a socket that is empty by index may still be
        // spoken for, and openSocketCount (socket count minus investment) must stay above zero.
        boolean replacing = skill.modifierAtSocket(targetSocket) >= 0;
        if (!replacing && openSocketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds) <= 0) {
            return EtchResult.NO_SOCKET;
        }
        skill.assignModifierToSocket(modifierIndex, targetSocket);
        // Pruning runs under the same context, so etches whose prerequisite or eligibility no
        // longer holds after this assignment are dropped before APPLIED is reported.
        pruneInvalidEtches(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        return EtchResult.APPLIED;
    }

    static boolean canOpenSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints) {
        return canOpenSocket(skills, skillIndex, skillUnlocked, availablePoints, List.of());
    }

    static boolean canOpenSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands) {
        return canOpenSocket(skills, skillIndex, skillUnlocked, availablePoints, reachableCommands,
                -1);
    }

    static boolean canOpenSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return canOpenSocket(skills, skillIndex, skillUnlocked, availablePoints, reachableCommands,
                progressionLevel, -1);
    }

    static boolean canOpenSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey) {
        return canOpenSocket(skills, skillIndex, skillUnlocked, availablePoints, reachableCommands,
                progressionLevel, classKey, Double.NaN);
    }

    static boolean canOpenSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey, double resolvedCooldownSeconds) {
        // A null array, an out-of-range index or a null entry all give a null skill here, so these
        // cases read as "cannot open" and never throw.
        ActiveSkill skill = skill(skills, skillIndex);
        if (!skillUnlocked || skill == null) {
            return false;
        }
        int socketCount = socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        int maxSockets = maxSocketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        // Both conditions are needed. Once the count reaches the cap, nextSocketCost returns 0, so
        // the points test alone would wrongly pass.
        return socketCount < maxSockets
                && availablePoints >= nextSocketCost(skills, skillIndex, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds);
    }

    static boolean openSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints) {
        return openSocket(skills, skillIndex, skillUnlocked, availablePoints, List.of());
    }

    static boolean openSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands) {
        return openSocket(skills, skillIndex, skillUnlocked, availablePoints, reachableCommands,
                -1);
    }

    static boolean openSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return openSocket(skills, skillIndex, skillUnlocked, availablePoints, reachableCommands,
                progressionLevel, -1);
    }

    static boolean openSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey) {
        return openSocket(skills, skillIndex, skillUnlocked, availablePoints, reachableCommands,
                progressionLevel, classKey, Double.NaN);
    }

    static boolean openSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            int availablePoints, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey, double resolvedCooldownSeconds) {
        if (!canOpenSocket(skills, skillIndex, skillUnlocked, availablePoints, reachableCommands,
                progressionLevel, classKey, resolvedCooldownSeconds)) {
            return false;
        }
        ActiveSkill skill = skill(skills, skillIndex);
        int maxSockets = maxSocketCount(skills, skillIndex, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds);
        int socketCount = socketCount(skills, skillIndex, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds);
        // The new count is built from the computed socket count, not the stored field. If the free
        // floor or investment had lifted the count above the stored value, the stored value jumps
        // straight to one past it, capped at the maximum.
        skill.setOpenedGlyphSockets(Math.min(maxSockets, socketCount + 1));
        return true;
    }

    static boolean canRefundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked) {
        return canRefundSocket(skills, skillIndex, skillUnlocked, List.of());
    }

    static boolean canRefundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands) {
        return canRefundSocket(skills, skillIndex, skillUnlocked, reachableCommands, -1);
    }

    static boolean canRefundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return canRefundSocket(skills, skillIndex, skillUnlocked, reachableCommands, progressionLevel,
                -1);
    }

    static boolean canRefundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        return canRefundSocket(skills, skillIndex, skillUnlocked, reachableCommands, progressionLevel,
                classKey, Double.NaN);
    }

    static boolean canRefundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (!skillUnlocked || skill == null) {
            return false;
        }
        int socketCount = socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        // The free floor is clamped to the cap, so sockets that came free cannot be refunded, even
        // on a skill with fewer eligible modifiers than the floor.
        int minimumOpenSockets = Math.min(FREE_SOCKET_COUNT,
                maxSocketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                        resolvedCooldownSeconds));
        // Only the highest socket can be refunded, and only while it is empty. Sockets are removed
        // from the top, so a socket holding a modifier is never dropped.
        return socketCount > minimumOpenSockets && skill.modifierAtSocket(socketCount - 1) < 0;
    }

    static boolean refundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked) {
        return refundSocket(skills, skillIndex, skillUnlocked, List.of());
    }

    static boolean refundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands) {
        return refundSocket(skills, skillIndex, skillUnlocked, reachableCommands, -1);
    }

    static boolean refundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return refundSocket(skills, skillIndex, skillUnlocked, reachableCommands, progressionLevel, -1);
    }

    static boolean refundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        return refundSocket(skills, skillIndex, skillUnlocked, reachableCommands, progressionLevel, classKey,
                Double.NaN);
    }

    static boolean refundSocket(ActiveSkill[] skills, int skillIndex, boolean skillUnlocked,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        if (!canRefundSocket(skills, skillIndex, skillUnlocked, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds)) {
            return false;
        }
        ActiveSkill skill = skill(skills, skillIndex);
        int socketCount = socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        // Normalizing afterwards re-applies the floor and the investment minimum. If investment
        // still equals the old count, the stored count is raised back, so the visible count may
        // not drop.
        skill.setOpenedGlyphSockets(socketCount - 1);
        normalizeSockets(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        return true;
    }

    /**
     * Out-of-range or already-removed modifiers are ignored, so repeated calls are harmless and
     * toggleEtch can call this without checking again.
     */
    static void removeEtch(ActiveSkill[] skills, int skillIndex, int modifierIndex) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null || modifierIndex < 0 || modifierIndex >= skill.unlockedModifiers.length
                || !skill.unlockedModifiers[modifierIndex]) {
            return;
        }
        skill.unlockedModifiers[modifierIndex] = false;
        skill.removeModifierFromSockets(modifierIndex);
        skill.bumpMetadataVersion();
        // This uses the default context, so only registry implementation and prerequisites can
        // drop further etches. The cooldown, progression and command tests all pass with these
        // defaults.
        pruneInvalidEtches(skills, skillIndex);
    }

    static void pruneInvalidEtches(ActiveSkill[] skills, int skillIndex) {
        pruneInvalidEtches(skills, skillIndex, List.of());
    }

    static void pruneInvalidEtches(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands) {
        pruneInvalidEtches(skills, skillIndex, reachableCommands, -1);
    }

    static void pruneInvalidEtches(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        pruneInvalidEtches(skills, skillIndex, reachableCommands, progressionLevel, -1);
    }

    static void pruneInvalidEtches(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        pruneInvalidEtches(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                Double.NaN);
    }

    static void pruneInvalidEtches(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null) {
            return;
        }
        // Repeat until stable: dropping one etch can break another etch's prerequisite.
        boolean changed;
        // The loop ends because any pass that changes something clears at least one set flag. With
        // n modifiers there are at most n+1 passes. Example: A is a prerequisite of B and B of C,
        // and A becomes ineligible. If the scan order does not catch B and C in the first pass,
        // later passes drop them.
        do {
            changed = false;
            for (int modifierIndex = 0; modifierIndex < skill.unlockedModifiers.length; modifierIndex++) {
                if (skill.unlockedModifiers[modifierIndex]
                        && (!modifierImplemented(skills, skillIndex, modifierIndex, reachableCommands,
                        progressionLevel, classKey, resolvedCooldownSeconds)
                        || !modifierPrerequisiteMet(skills, skillIndex, modifierIndex))) {
                    skill.unlockedModifiers[modifierIndex] = false;
                    skill.removeModifierFromSockets(modifierIndex);
                    skill.bumpMetadataVersion();
                    changed = true;
                }
            }
        } while (changed);
    }

    /**
     * Investment is the larger of two counts: unlocked modifiers, and sockets holding a valid
     * unlocked index. With 3 unlocked and 2 socketed, it is 3. Socket entries that are negative,
     * out of range or point at a locked modifier are not counted. A modifier placed in two sockets
     * would count twice in the second count.
     */
    static int investment(ActiveSkill[] skills, int skillIndex) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null) {
            return 0;
        }
        int unlockedModifierCount = 0;
        for (boolean unlocked : skill.unlockedModifiers) {
            if (unlocked) {
                unlockedModifierCount++;
            }
        }
        int etchedSocketCount = 0;
        // The bounds check guards against stale socket indices left behind when the modifier
        // arrays shrink or an entry was never cleared.
        for (int modifierIndex : skill.glyphSocketModifiers) {
            if (modifierIndex >= 0 && modifierIndex < skill.unlockedModifiers.length
                    && skill.unlockedModifiers[modifierIndex]) {
                etchedSocketCount++;
            }
        }
        return Math.max(unlockedModifierCount, etchedSocketCount);
    }

    static int socketCount(ActiveSkill[] skills, int skillIndex) {
        return socketCount(skills, skillIndex, List.of());
    }

    static int socketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands) {
        return socketCount(skills, skillIndex, reachableCommands, -1);
    }

    static int socketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return socketCount(skills, skillIndex, reachableCommands, progressionLevel, -1);
    }

    static int socketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        return socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                Double.NaN);
    }

    /**
     * The socket count is the largest of three values: the free floor, the stored count capped at
     * the maximum, and investment. Example with a floor of 2, a maximum of 5, a stored count of 1
     * and investment of 3: max(2, 1) gives 2, then max(3, 2) gives 3. Investment is not capped, so
     * the result can exceed the maximum.
     */
    static int socketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null) {
            return 0;
        }
        int maxSockets = maxSocketCount(skills, skillIndex, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds);
        int openedSocketCount = Math.max(Math.min(FREE_SOCKET_COUNT, maxSockets),
                Math.min(skill.openedGlyphSockets, maxSockets));
        return Math.max(investment(skills, skillIndex), openedSocketCount);
    }

    static int socketCount(ActiveSkill skill) {
        return socketCount(skill, List.of());
    }

    static int socketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands) {
        return socketCount(skill, reachableCommands, -1);
    }

    static int socketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands,
            int progressionLevel) {
        return socketCount(skill, reachableCommands, progressionLevel, -1);
    }

    static int socketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey) {
        return socketCount(skill, reachableCommands, progressionLevel, classKey, Double.NaN);
    }

    /**
     * Unlike the array form, this one ignores investment and returns only the floor or the capped
     * stored count. It also filters commands through the single-skill maxSocketCount, which does
     * not consider the kit's sunder semantic.
     */
    static int socketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands, int progressionLevel,
            int classKey, double resolvedCooldownSeconds) {
        if (skill == null) {
            return 0;
        }
        int maxSockets = maxSocketCount(skill, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        return Math.max(Math.min(FREE_SOCKET_COUNT, maxSockets),
                Math.min(skill.openedGlyphSockets, maxSockets));
    }

    static int openSocketCount(ActiveSkill[] skills, int skillIndex) {
        return openSocketCount(skills, skillIndex, List.of());
    }

    static int openSocketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands) {
        return openSocketCount(skills, skillIndex, reachableCommands, -1);
    }

    static int openSocketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return openSocketCount(skills, skillIndex, reachableCommands, progressionLevel, -1);
    }

    static int openSocketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        return openSocketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                Double.NaN);
    }

    /**
     * The result is clamped at zero, so when investment exceeds the socket count the caller sees
     * no free sockets rather than a negative number.
     */
    static int openSocketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        return Math.max(0,
                socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                        resolvedCooldownSeconds)
                        - investment(skills, skillIndex));
    }

    /**
     * Each skill is priced under the default context, with no command, progression or cooldown
     * filtering. Null entries are skipped, and a null array is free.
     */
    static int spentPoints(ActiveSkill[] skills) {
        if (skills == null) {
            return 0;
        }
        int spent = 0;
        for (int skillIndex = 0; skillIndex < skills.length; skillIndex++) {
            if (skills[skillIndex] != null) {
                // The single-skill cap is used here. With an empty command list it counts the same
                // modifiers as the array form would.
                spent += socketPointCost(socketCount(skills, skillIndex), maxSocketCount(skills[skillIndex]));
            }
        }
        return spent;
    }

    static int nextSocketCost(ActiveSkill[] skills, int skillIndex) {
        return nextSocketCost(skills, skillIndex, List.of());
    }

    static int nextSocketCost(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands) {
        return nextSocketCost(skills, skillIndex, reachableCommands, -1);
    }

    static int nextSocketCost(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return nextSocketCost(skills, skillIndex, reachableCommands, progressionLevel, -1);
    }

    static int nextSocketCost(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        return nextSocketCost(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                Double.NaN);
    }

    /**
     * The next socket costs its own number minus the free floor. With a floor of 2, a maximum of 5
     * and 3 sockets, the 4th costs 4 minus 2, which is 2. When the count is already at the maximum
     * the result is 0, which canOpenSocket relies on together with its cap test.
     */
    static int nextSocketCost(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null) {
            return 0;
        }
        int socketCount = socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        int maxSockets = maxSocketCount(skills, skillIndex, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds);
        if (socketCount >= maxSockets) {
            return 0;
        }
        return socketOpenCost(socketCount + 1, maxSockets);
    }

    static int socketRefundValue(ActiveSkill[] skills, int skillIndex) {
        return socketRefundValue(skills, skillIndex, List.of());
    }

    static int socketRefundValue(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands) {
        return socketRefundValue(skills, skillIndex, reachableCommands, -1);
    }

    static int socketRefundValue(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return socketRefundValue(skills, skillIndex, reachableCommands, progressionLevel, -1);
    }

    static int socketRefundValue(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        return socketRefundValue(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                Double.NaN);
    }

    /**
     * The refund equals the open cost of the current highest socket, so opening and then refunding
     * the same socket nets zero. Within the free floor, socketOpenCost gives 0.
     */
    static int socketRefundValue(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        if (skill(skills, skillIndex) == null) {
            return 0;
        }
        return socketOpenCost(socketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                        resolvedCooldownSeconds),
                maxSocketCount(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                        resolvedCooldownSeconds));
    }

    /**
     * Adds the cost of each paid socket, from the first one past the free floor up to the count
     * capped at the maximum. With a floor of 2, a maximum of 5 and 5 sockets, the sum is 1+2+3=6.
     * With 2 or fewer sockets the loop does not run and the cost is 0.
     */
    private static int socketPointCost(int socketCount, int maxSockets) {
        int cost = 0;
        int firstPurchasable = Math.min(FREE_SOCKET_COUNT, maxSockets) + 1;
        int lastPurchasable = Math.min(socketCount, maxSockets);
        for (int socket = firstPurchasable; socket <= lastPurchasable; socket++) {
            cost += socketOpenCost(socket, maxSockets);
        }
        return cost;
    }

    /**
     * Each paid socket costs one more than the one before it. The clamp makes any socket number at
     * or below the free floor cost 0.
     */
    private static int socketOpenCost(int socketNumber, int maxSockets) {
        return Math.max(0, socketNumber - Math.min(FREE_SOCKET_COUNT, maxSockets));
    }

    static void normalizeSockets(ActiveSkill[] skills, int skillIndex) {
        normalizeSockets(skills, skillIndex, List.of());
    }

    static void normalizeSockets(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands) {
        normalizeSockets(skills, skillIndex, reachableCommands, -1);
    }

    static void normalizeSockets(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        normalizeSockets(skills, skillIndex, reachableCommands, progressionLevel, -1);
    }

    static void normalizeSockets(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        normalizeSockets(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                Double.NaN);
    }

    static void normalizeSockets(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null) {
            return;
        }
        // Pruning must come first, because the investment read below should count only etches that
        // survive the current context. Otherwise dropped etches would keep sockets open.
        pruneInvalidEtches(skills, skillIndex, reachableCommands, progressionLevel, classKey,
                resolvedCooldownSeconds);
        int maxSockets = maxSocketCount(skills, skillIndex, reachableCommands, progressionLevel,
                classKey, resolvedCooldownSeconds);
        // Unlike socketCount, investment is written into the stored count, so the investment
        // minimum becomes permanent and no longer has to be computed on each read.
        int openedSockets = Math.max(Math.min(FREE_SOCKET_COUNT, maxSockets),
                Math.max(investment(skills, skillIndex), Math.min(skill.openedGlyphSockets, maxSockets)));
        skill.setOpenedGlyphSockets(openedSockets);
        // Socket contents are then trimmed or padded to the final count, which after the store
        // above is the same as the stored value, apart from the cap on that value.
        skill.normalizeGlyphSocketModifiers(socketCount(skills, skillIndex, reachableCommands,
                progressionLevel, classKey, resolvedCooldownSeconds));
    }

    /**
     * Out-of-range modifiers need 0, which imposes no investment gate. Their prerequisite check
     * still fails, so modifierRequirementMet stays false for them.
     */
    static int modifierRequiredInvestment(ActiveSkill[] skills, int skillIndex, int modifierIndex) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null || modifierIndex < 0 || modifierIndex >= skill.modifierDetails.length) {
            return 0;
        }
        return skill.modifierDetails[modifierIndex].requiredInvestment;
    }

    static boolean modifierRequirementMet(ActiveSkill[] skills, int skillIndex, int modifierIndex) {
        return investment(skills, skillIndex) >= modifierRequiredInvestment(skills, skillIndex, modifierIndex)
                && modifierPrerequisiteMet(skills, skillIndex, modifierIndex);
    }

    /**
     * A negative prerequisite index means there is no prerequisite. An index beyond the unlocked
     * flags counts as unmet, not as an error.
     */
    static boolean modifierPrerequisiteMet(ActiveSkill[] skills, int skillIndex, int modifierIndex) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null || modifierIndex < 0 || modifierIndex >= skill.modifierDetails.length) {
            return false;
        }
        int prerequisiteIndex = skill.modifierDetails[modifierIndex].prerequisiteIndex;
        return prerequisiteIndex < 0
                || prerequisiteIndex < skill.unlockedModifiers.length && skill.unlockedModifiers[prerequisiteIndex];
    }

    static boolean modifierImplemented(ActiveSkill[] skills, int skillIndex, int modifierIndex) {
        return modifierImplemented(skills, skillIndex, modifierIndex, List.of());
    }

    static boolean modifierImplemented(ActiveSkill[] skills, int skillIndex, int modifierIndex,
            List<ActionRuntimeCommand> reachableCommands) {
        return modifierImplemented(skills, skillIndex, modifierIndex, reachableCommands, -1);
    }

    static boolean modifierImplemented(ActiveSkill[] skills, int skillIndex, int modifierIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel) {
        return modifierImplemented(skills, skillIndex, modifierIndex, reachableCommands, progressionLevel, -1);
    }

    static boolean modifierImplemented(ActiveSkill[] skills, int skillIndex, int modifierIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey) {
        return modifierImplemented(skills, skillIndex, modifierIndex, reachableCommands, progressionLevel,
                classKey, Double.NaN);
    }

    /**
     * The four gates run in order and stop at the first failure. A negative progression level
     * skips the progression config lookup entirely. An empty or null command list passes the last
     * gate without asking the registry.
     */
    static boolean modifierImplemented(ActiveSkill[] skills, int skillIndex, int modifierIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null || modifierIndex < 0 || modifierIndex >= skill.modifierDetails.length) {
            return false;
        }
        String name = skill.modifierDetails[modifierIndex].name;
        return ActionGlyphEffectRegistry.isImplemented(name)
                && modifierEligibleForSkill(name, resolvedCooldownSeconds)
                && (progressionLevel < 0
                || ActionGlyphProgressionConfig.current().isAvailable(name, progressionLevel, classKey))
                && modifierMutatesReachableCommands(name, reachableCommands, skills);
    }

    /**
     * Scans only below the given limit, so sockets past the current count are never picked even if
     * the backing array is longer. Returns -1 when every socket in range is filled.
     */
    private static int firstOpenSocket(ActiveSkill skill, int socketCount) {
        for (int socketIndex = 0; socketIndex < socketCount; socketIndex++) {
            if (skill.modifierAtSocket(socketIndex) < 0) {
                return socketIndex;
            }
        }
        return -1;
    }

    private static int maxSocketCount(ActiveSkill skill) {
        return maxSocketCount(skill, List.of());
    }

    private static int maxSocketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands) {
        return maxSocketCount(skill, reachableCommands, -1);
    }

    private static int maxSocketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands,
            int progressionLevel) {
        return maxSocketCount(skill, reachableCommands, progressionLevel, -1);
    }

    private static int maxSocketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands,
            int progressionLevel, int classKey) {
        return maxSocketCount(skill, reachableCommands, progressionLevel, classKey, Double.NaN);
    }

    /**
     * Counts the modifier details that pass the eligibility gates, skipping null details. This
     * count is the socket cap. A null or empty command list disables the command filter, and the
     * command test here is mutatesCommands, which, unlike the array form, does not consider the
     * sunder semantic.
     */
    private static int maxSocketCount(ActiveSkill skill, List<ActionRuntimeCommand> reachableCommands,
            int progressionLevel, int classKey, double resolvedCooldownSeconds) {
        if (skill == null) {
            return 0;
        }
        int implemented = 0;
        for (ActiveSkillModifier detail : skill.modifierDetails) {
            if (detail != null
                    && ActionGlyphEffectRegistry.isImplemented(detail.name)
                    && modifierEligibleForSkill(detail.name, resolvedCooldownSeconds)
                    && (progressionLevel < 0
                    || ActionGlyphProgressionConfig.current().isAvailable(detail.name, progressionLevel, classKey))
                    && (reachableCommands == null
                    || reachableCommands.isEmpty()
                    || ActionGlyphEffectRegistry.mutatesCommands(detail.name, reachableCommands))) {
                implemented++;
            }
        }
        return implemented;
    }

    /**
     * Same gate order as modifierImplemented, applied to every detail. Each unlocked modifier that
     * passes here therefore also counts toward this cap, which keeps etches and the cap in step
     * under any one context.
     */
    private static int maxSocketCount(ActiveSkill[] skills, int skillIndex,
            List<ActionRuntimeCommand> reachableCommands, int progressionLevel, int classKey,
            double resolvedCooldownSeconds) {
        ActiveSkill skill = skill(skills, skillIndex);
        if (skill == null) {
            return 0;
        }
        int implemented = 0;
        for (ActiveSkillModifier detail : skill.modifierDetails) {
            if (detail != null
                    && ActionGlyphEffectRegistry.isImplemented(detail.name)
                    && modifierEligibleForSkill(detail.name, resolvedCooldownSeconds)
                    && (progressionLevel < 0
                    || ActionGlyphProgressionConfig.current().isAvailable(detail.name, progressionLevel, classKey))
                    && modifierMutatesReachableCommands(detail.name, reachableCommands, skills)) {
                implemented++;
            }
        }
        return implemented;
    }

    /**
     * Whether some etched modifier in the whole kit applies sunder is passed to the registry. That
     * lets a glyph count as relevant through another skill's etch, not only through this skill's
     * own commands.
     */
    private static boolean modifierMutatesReachableCommands(String name,
            List<ActionRuntimeCommand> reachableCommands, ActiveSkill[] skills) {
        if (reachableCommands == null || reachableCommands.isEmpty()) {
            return true;
        }
        return ActionGlyphEffectRegistry.mutatesReachableCommands(name, reachableCommands,
                activeKitHasSemantic(skills, "status.apply=sunder"));
    }

    /**
     * Scans every skill in the kit, not only the one being evaluated, and stops at the first
     * match.
     */
    private static boolean activeKitHasSemantic(ActiveSkill[] skills, String semanticKey) {
        if (skills == null || skills.length == 0) {
            return false;
        }
        for (ActiveSkill skill : skills) {
            if (skill == null) {
                continue;
            }
            // Uses the raw stored socket count, bounded by the socket array length, rather than
            // the computed socket count. Sockets that exist only through the free floor or
            // investment are not scanned.
            int sockets = Math.min(skill.openedGlyphSockets, skill.glyphSocketModifiers.length);
            for (int socketIndex = 0; socketIndex < sockets; socketIndex++) {
                int modifierIndex = skill.modifierAtSocket(socketIndex);
                // Semantic summaries are looked up from the modifiers array, not modifierDetails.
                // Both bounds and the unlocked flag are checked, so stale or locked socket entries
                // are ignored.
                if (modifierIndex >= 0
                        && modifierIndex < skill.modifiers.length
                        && modifierIndex < skill.unlockedModifiers.length
                        && skill.unlockedModifiers[modifierIndex]
                        && ActionGlyphEffectRegistry.semanticSummaries(skill.modifiers[modifierIndex])
                        .contains(semanticKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * NaN means the cooldown is unknown, and then both special modifiers pass. Efficiency needs a
     * cooldown above zero; Cooldown needs zero or more. So a resolved cooldown of 0 excludes only
     * Efficiency, a negative one excludes both, and every other name always passes. Names are
     * trimmed and compared without regard to case.
     */
    private static boolean modifierEligibleForSkill(String name, double resolvedCooldownSeconds) {
        if (isColorCostModifier(name)) {
            return Double.isNaN(resolvedCooldownSeconds) || resolvedCooldownSeconds > 0.0D;
        }
        String normalized = name == null ? "" : name.trim();
        if ("Cooldown".equalsIgnoreCase(normalized)) {
            return Double.isNaN(resolvedCooldownSeconds) || resolvedCooldownSeconds >= 0.0D;
        }
        return true;
    }

    private static boolean isColorCostModifier(String name) {
        String normalized = name == null ? "" : name.trim();
        return "Efficiency".equalsIgnoreCase(normalized);
    }

    /**
     * Turns a null array, an index out of range or a null element into null, which every caller
     * treats as a missing skill.
     */
    private static ActiveSkill skill(ActiveSkill[] skills, int skillIndex) {
        return skills != null && skillIndex >= 0 && skillIndex < skills.length ? skills[skillIndex] : null;
    }
}
