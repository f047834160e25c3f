/*
 * Builds one display row for each profile known to any of three sources: the access registry, the
 * saved characters and the approved set. It also applies named administration actions. Policy
 * changes go to the DedicatedAccessRegistry. Disconnects, character replacement, approval data and
 * address-ban enforcement go through the Ports implementation. Action names match the command
 * words the admin panel sends.
 */
package dev.branolio.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Player-administration actions and the rows describing known players. The
 * side effects are supplied through explicit ports.
 */
public final class DedicatedPlayerAdministration {
    public interface Ports {
        Map<String,String> characters();
        void captureCharacters();
        Set<String> approved();
        void disconnect(String profile, boolean retainApproval);
        /**
         * apply passes a fresh encoded record for reset and null for delete.
         */
        void character(String profile, String encodedRecordOrNull);
        String freshCharacter(String requestedShape);
        void enforceAddressBans();
    }

    private final DedicatedAccessRegistry access; private final Ports ports;

    /** Human/GUI row for one player known to this server. */
    public record Row(String profile, String name, String address, String character, String access) {
        /**
         * This is the text a Swing JList's default renderer shows for each row.
         */
        @Override public String toString() { return "Player: " + name + " | " + character + " | " + access + " | " + address + " | " + profile; }
    }

    public DedicatedPlayerAdministration(DedicatedAccessRegistry access, Ports ports) {
        this.access = access; this.ports = ports;
    }

    public List<Row> rows() {
        Map<String,String> records = ports.characters(); Set<String> approved = ports.approved();
        Map<String,DedicatedAccessRegistry.Player> players = new TreeMap<>();
        for (DedicatedAccessRegistry.Player player : access.players()) players.put(player.profile(), player);
        Set<String> profiles = new TreeSet<>(players.keySet());
        // Because the sets are merged, a profile with only a saved character or only an approval
        // still gets a row.
        profiles.addAll(records.keySet()); profiles.addAll(approved);
        List<Row> rows = new ArrayList<>();
        for (String profile : profiles) {
            DedicatedAccessRegistry.Player player = players.get(profile);
            DedicatedPlayerRecord character = records.containsKey(profile)
                    ? DedicatedPlayerRecord.decode(records.get(profile)) : null;
            // Falls back to the profile string as the name, and to an empty address, when the
            // registry has no entry.
            rows.add(new Row(profile, player == null ? profile : player.name(),
                    player == null ? "" : player.address(),
                    character == null ? "No saved character"
                            : character.shape() + " level " + character.level(),
                    access.banned(profile) ? "BANNED" :
                    access.requiresApproval(profile) ? "Approval required" :
                    approved.contains(profile) ? "Approved" : "Not approved"));
        }
        return List.copyOf(rows);
    }

    public void apply(String action, String profile) {
        if (action.equals("ban-ip") || action.equals("unban-ip")) {
            // IP actions take an address instead of a profile, so they skip UUID validation.
            // Enforcement runs right after the change.
            access.banAddress(profile, action.equals("ban-ip")); ports.enforceAddressBans(); return;
        }
        // captureCharacters runs before the action is matched, so it happens even when the action
        // then throws as unknown.
        UUID.fromString(profile); ports.captureCharacters();
        switch (action) {
            // Banning also revokes approval, so a later unban on its own still leaves approval
            // required.
            case "revoke-player", "ban-player" -> { access.revoke(profile, true);
                if (action.equals("ban-player")) access.ban(profile, true); ports.disconnect(profile, false); }
            case "unban-player" -> access.ban(profile, false);
            case "reset-player", "delete-player" -> {
                // Reset and delete need an existing saved character; without one nothing is
                // disconnected or changed.
                String record = ports.characters().get(profile); if (record == null) throw new IllegalArgumentException("No saved character for this profile");
                String replacement = action.equals("reset-player")
                        ? ports.freshCharacter(DedicatedPlayerRecord.decode(record).shape()) : null;
                // Reset keeps the old shape by asking for a fresh character of that shape. The
                // player is disconnected with approval retained before the record is replaced.
                ports.disconnect(profile, true); ports.character(profile, replacement);
            }
            default -> throw new IllegalArgumentException("Unknown player administration action");
        }
    }

}
