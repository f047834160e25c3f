/*
 * Computes, without any state, which routes a party may take from a given depth. Below the Prism
 * Warden depth, with the Nexus locked, the only route is the next ascent step. Otherwise routes
 * returns one option per pathway, rotated by a hash of the seed and target depth. Danger and
 * reward grow with depth, with each pathway's bias, and with every three points of that pathway's
 * progress. The same inputs always give the same list, and sanitizeProgress cleans progress maps
 * before the session stores them.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure, deterministic campaign phase and objective catalog.
 *
 * <p>Depths 1-10 are the shared Prism Ascent. Later depths offer every Nexus
 * pathway in a seed-rotated order, with ratings that rise as the party reaches
 * objective milestones.
 */
public final class PartyNexusProgression {
    /**
     * Depths below this stay in the ascent unless the Nexus is already unlocked; the session's
     * restore unlocks it only for depths strictly above this.
     */
    public static final int PRISM_WARDEN_DEPTH = 10;
    public static final int OBJECTIVE_MILESTONE_SIZE = 3;
    /**
     * Objective id of ascent routes; it is not a pathway, so BY_ID lacks it and sanitizeProgress
     * drops it.
     */
    public static final String ASCENT_OBJECTIVE = "PRISM_ASCENT";

    public enum Phase { PRISM_ASCENT, ECHO_NEXUS }

    public record ObjectiveDefinition(String id, String label, String description,
                                      int dangerBias, int rewardBias) {
        /**
         * Ids must be 1 to 64 capital letters, digits or underscores, and label and description
         * must be non-blank and at most 160 characters. The biases are added unchanged to route
         * ratings.
         */
        public ObjectiveDefinition {
            id = requireId(id);
            label = requireText(label, "objective label");
            description = requireText(description, "objective description");
        }
    }

    public record RouteOption(String optionId, String objectiveId, String label, String description,
                              int targetDepth, int dangerRating, int rewardRating,
                              int progress, int milestoneTarget) {
        public RouteOption {
            optionId = requireId(optionId);
            objectiveId = requireId(objectiveId);
            label = requireText(label, "route label");
            description = requireText(description, "route description");
            if (targetDepth < 1 || targetDepth > 10_000 || dangerRating < 0 || dangerRating > 100
                    || rewardRating < 0 || rewardRating > 100 || progress < 0 || milestoneTarget < 1) {
                throw new IllegalArgumentException("invalid Nexus route option");
            }
        }
    }

    /**
     * Order matters: routes rotates over this list, and sanitizeProgress emits keys in this order.
     */
    private static final List<ObjectiveDefinition> PATHWAYS = List.of(
            new ObjectiveDefinition("DEEP_SIGNAL", "Deep Signal",
                    "Push the shared frontier toward the next guardian signal.", 2, 2),
            new ObjectiveDefinition("PRISMATIC_ARCHIVE", "Prismatic Archive",
                    "Recover rare records and event echoes for the party archive.", 0, 4),
            new ObjectiveDefinition("TESSERA_RECLAMATION", "Tessera Reclamation",
                    "Stabilize tessera faults and reclaim fractured geometry.", 3, 5),
            new ObjectiveDefinition("HOSTILE_JUNCTIONS", "Hostile Junctions",
                    "Hunt elite and miniboss signals before they converge.", 8, 8),
            new ObjectiveDefinition("CHROMATIC_FRONTIER", "Chromatic Frontier",
                    "Chart volatile biome and environmental signals.", 5, 7),
            new ObjectiveDefinition("PARTY_RESONANCE", "Party Resonance",
                    "Challenge dense packs that reward coordinated builds.", 7, 7));
    /**
     * Declared after PATHWAYS because static fields initialize in text order and indexDefinitions
     * reads PATHWAYS.
     */
    private static final Map<String, ObjectiveDefinition> BY_ID = indexDefinitions();

    private PartyNexusProgression() {}

    public static Phase phase(int currentDepth, boolean nexusUnlocked) {
        // Example: depth 9 with the flag off is PRISM_ASCENT, and depth 10 is ECHO_NEXUS.
        return nexusUnlocked || currentDepth >= PRISM_WARDEN_DEPTH
                ? Phase.ECHO_NEXUS : Phase.PRISM_ASCENT;
    }

    public static List<RouteOption> routes(long zoneSeed, int currentDepth, boolean nexusUnlocked,
                                           Map<String, Integer> objectiveProgress) {
        // Negative depths are treated as 0, and a null progress map as empty.
        int depth = Math.max(0, currentDepth);
        Map<String, Integer> progress = objectiveProgress == null ? Map.of() : objectiveProgress;
        if (phase(depth, nexusUnlocked) == Phase.PRISM_ASCENT) {
            // Target is one past the current depth, kept between 1 and the Prism Warden depth. At
            // depth 4 the target is 5, danger 14+15=29, reward 31, progress 4 of 10, and the id is
            // ASCENT_5.
            int targetDepth = Math.min(PRISM_WARDEN_DEPTH, Math.max(1, depth + 1));
            return List.of(new RouteOption("ASCENT_" + targetDepth, ASCENT_OBJECTIVE,
                    "Prism Ascent", "Continue the shared path toward the Prism Warden.", targetDepth,
                    rating(14 + targetDepth * 3), rating(16 + targetDepth * 3),
                    targetDepth - 1, PRISM_WARDEN_DEPTH));
        }
        // Nexus targets start at 11 even when the flag unlocked the Nexus at a shallower depth.
        int targetDepth = Math.max(PRISM_WARDEN_DEPTH + 1, depth + 1);
        // Multiplication binds before XOR, so the constant times the target depth is mixed into
        // the seed. floorMod keeps the offset in 0..5 when the hash is negative, giving each depth
        // its own rotation for one seed.
        int offset = Math.floorMod(mix32(zoneSeed ^ 0x9E3779B97F4A7C15L * targetDepth),
                PATHWAYS.size());
        List<RouteOption> routes = new ArrayList<>(PATHWAYS.size());
        // At target 11 the base is 44 danger and 46 reward; before biases, ratings reach the cap
        // of 100 at target 39.
        int variableDanger = 22 + targetDepth * 2;
        int variableReward = 24 + targetDepth * 2;
        for (int index = 0; index < PATHWAYS.size(); index++) {
            // Index 0 takes the pathway at offset and the rest wrap around, so each pathway still
            // appears exactly once.
            ObjectiveDefinition pathway = PATHWAYS.get((index + offset) % PATHWAYS.size());
            int pathwayProgress = Math.max(0, progress.getOrDefault(pathway.id(), 0));
            // Every three progress points add 2 to both ratings. Example: Hostile Junctions with
            // progress 7 at target 11 has milestone 2, danger 44+8+4=56, reward 46+8+4=58, and a
            // next target of 9.
            int milestone = pathwayProgress / OBJECTIVE_MILESTONE_SIZE;
            routes.add(new RouteOption(pathway.id() + "_" + targetDepth, pathway.id(),
                    pathway.label(), pathway.description(), targetDepth,
                    rating(variableDanger + pathway.dangerBias() + milestone * 2),
                    rating(variableReward + pathway.rewardBias() + milestone * 2),
                    pathwayProgress, (milestone + 1) * OBJECTIVE_MILESTONE_SIZE));
        }
        return List.copyOf(routes);
    }

    public static ObjectiveDefinition definition(String id) {
        return BY_ID.get(id);
    }

    public static List<ObjectiveDefinition> objectiveDefinitions() {
        return PATHWAYS;
    }

    public static boolean isKnownObjective(String id) {
        return ASCENT_OBJECTIVE.equals(id) || BY_ID.containsKey(id);
    }

    public static Map<String, Integer> sanitizeProgress(Map<String, Integer> progress) {
        // Keeps only catalog pathways with positive counts, in catalog order, each capped at
        // 100,000; unknown ids, the ascent id, and zero or negative counts are dropped.
        if (progress == null || progress.isEmpty()) return Map.of();
        LinkedHashMap<String, Integer> sanitized = new LinkedHashMap<>();
        for (ObjectiveDefinition definition : PATHWAYS) {
            int amount = Math.max(0, progress.getOrDefault(definition.id(), 0));
            if (amount > 0) sanitized.put(definition.id(), Math.min(amount, 100_000));
        }
        return Map.copyOf(sanitized);
    }

    private static Map<String, ObjectiveDefinition> indexDefinitions() {
        LinkedHashMap<String, ObjectiveDefinition> definitions = new LinkedHashMap<>();
        for (ObjectiveDefinition definition : PATHWAYS) definitions.put(definition.id(), definition);
        return Map.copyOf(definitions);
    }

    private static int rating(int raw) {
        // Clamps any raw value to 0..100, the range the record constructors require.
        return Math.max(0, Math.min(100, raw));
    }

    private static int mix32(long value) {
        // Scrambles all 64 bits with shift-XOR and multiply rounds, then keeps the low 32; its
        // only use is to pick the rotation offset.
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= value >>> 33;
        return (int) value;
    }

    private static String requireId(String id) {
        if (id == null || !id.matches("[A-Z0-9_]{1,64}")) {
            throw new IllegalArgumentException("objective id is required");
        }
        return id;
    }

    private static String requireText(String text, String kind) {
        if (text == null || text.isBlank() || text.length() > 160) {
            throw new IllegalArgumentException(kind + " is required");
        }
        return text;
    }
}
