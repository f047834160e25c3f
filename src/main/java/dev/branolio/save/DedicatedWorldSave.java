/*
 * Bundles the campaign snapshot with character, profile-approval and access-registry data and a
 * board string into one immutable value. The shorter constructors chain to the full one and supply
 * an empty access map and an empty board string.
 */
package dev.branolio.save;

import dev.branolio.simulation.PartyCampaignSession;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** One coherent immutable checkpoint for the dedicated service. */
public record DedicatedWorldSave(
        PartyCampaignSession.Snapshot campaign,
        Map<String, String> characters,
        Set<String> approvedProfiles,
        Map<String, String> accessRegistry,
        String recursionBoard) {
    public DedicatedWorldSave(
            PartyCampaignSession.Snapshot campaign,
            Map<String, String> characters,
            Set<String> approvedProfiles,
            Map<String, String> accessRegistry) {
        this(campaign, characters, approvedProfiles, accessRegistry, "");
    }

    public DedicatedWorldSave(
            PartyCampaignSession.Snapshot campaign,
            Map<String, String> characters,
            Set<String> approvedProfiles) {
        this(campaign, characters, approvedProfiles, Map.of());
    }

    public DedicatedWorldSave {
        Objects.requireNonNull(campaign);
        // Map.copyOf and Set.copyOf produce unmodifiable collections and throw on a null
        // collection or null entries. Later changes to the caller's maps therefore cannot reach a
        // stored checkpoint.
        characters = Map.copyOf(characters);
        approvedProfiles = Set.copyOf(approvedProfiles);
        accessRegistry = Map.copyOf(accessRegistry);
        recursionBoard = Objects.requireNonNull(recursionBoard);
    }
}
