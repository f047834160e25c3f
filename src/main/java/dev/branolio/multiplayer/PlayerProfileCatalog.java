package dev.branolio.multiplayer;

import dev.branolio.simulation.PlayerIdentityProof;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * The local multiplayer profiles: each one is a display name bound to an Ed25519 identity whose
 * public key names the profile. Kept as a properties file; every operation returns a new state.
 */
public final class PlayerProfileCatalog {
    /** Matches the profile-name draft limit of the menu; the hello allows up to 48. */
    static final int MAX_NAME_LENGTH = 24;
    /**
     * Written into every saved catalog, and load refuses any other value, so a layout change needs
     * a new version string.
     */
    private static final String VERSION = "1";

    /** A profile's id is {@link PlayerIdentityProof#profileId(String)} of its public key. */
    public record Profile(UUID id, String displayName, String publicKey, String privateKey) {
        public Profile {
            Objects.requireNonNull(id, "profile id");
            displayName = requireName(displayName);
            // A missing or blank key is refused here, so a loaded file lacking one fails as an
            // IOException instead of yielding a profile that cannot act for its identity.
            if (privateKey == null || privateKey.isBlank()) throw new IllegalArgumentException("profile private key is required");
            // profileId rejects a malformed key with IllegalArgumentException.
            if (!PlayerIdentityProof.profileId(publicKey).equals(id.toString())) {
                throw new IllegalArgumentException("profile id does not match its public key");
            }
        }

        /** Leaves the private key out, so a logged profile never exposes it. */
        @Override
        public String toString() {
            return "Profile[id=" + id + ", displayName=" + displayName + "]";
        }
    }

    /** The profiles in creation order and the selected one, or null when none is selected. */
    public record State(List<Profile> profiles, Profile selectedProfile) {
        public State {
            // Copied so later changes to the caller's list cannot alter this state.
            profiles = List.copyOf(profiles);
            // Record equality compares all four components, so a profile with the same id but
            // another name does not count as present.
            if (selectedProfile != null && !profiles.contains(selectedProfile)) {
                throw new IllegalArgumentException("selected profile is not in the catalog");
            }
        }
    }

    /**
     * A missing file, or no file at all (null), is an empty catalog; a damaged one is an
     * IOException.
     */
    public State load(Path path) throws IOException {
        Properties properties = path == null ? null : MultiplayerSettingsFiles.read(path).orElse(null);
        if (properties == null) return new State(List.of(), null);
        try {
            if (!VERSION.equals(properties.getProperty("version"))) throw new IllegalArgumentException("unsupported version");
            List<Profile> loaded = new ArrayList<>();
            Set<UUID> ids = new HashSet<>();
            // Profiles are numbered from 0 with no gaps, and the first missing index ends the
            // list. With profile.0 and profile.2 stored, only profile.0 loads.
            for (int index = 0; properties.containsKey(key(index, "id")); index++) {
                // A malformed UUID, a bad name or a key that does not match the id throws
                // IllegalArgumentException, which is reported below as IOException.
                Profile profile = new Profile(UUID.fromString(properties.getProperty(key(index, "id"))),
                        properties.getProperty(key(index, "name")), properties.getProperty(key(index, "publicKey")),
                        properties.getProperty(key(index, "privateKey")));
                if (!ids.add(profile.id())) throw new IllegalArgumentException("duplicate profile " + profile.id());
                loaded.add(profile);
            }
            String selected = properties.getProperty("selected", "");
            State state = new State(loaded, null);
            // A blank value means nothing is selected. An id that names no loaded profile makes
            // select throw, and the whole file is rejected.
            return selected.isBlank() ? state : select(state, UUID.fromString(selected));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid multiplayer profile catalog: " + invalid.getMessage(), invalid);
        }
    }

    /** Without a file (null path) the catalog lives in memory only and nothing is written. */
    public void save(Path path, State state) throws IOException {
        if (path == null) return;
        Properties properties = new Properties();
        properties.setProperty("version", VERSION);
        // No selection is stored as an empty string, which load reads back as blank.
        properties.setProperty("selected", state.selectedProfile() == null ? "" : state.selectedProfile().id().toString());
        List<Profile> profiles = state.profiles();
        // The indexes are written from 0 without gaps and in list order, which is exactly what
        // load's loop expects.
        for (int index = 0; index < profiles.size(); index++) {
            Profile profile = profiles.get(index);
            properties.setProperty(key(index, "id"), profile.id().toString());
            properties.setProperty(key(index, "name"), profile.displayName());
            properties.setProperty(key(index, "publicKey"), profile.publicKey());
            properties.setProperty(key(index, "privateKey"), profile.privateKey());
        }
        MultiplayerSettingsFiles.write(path, properties, "Multiplayer profiles");
    }

    /** Selects the profile with this id; an unknown id is an IllegalArgumentException. */
    public State select(State state, UUID profileId) {
        return state.profiles().stream()
                .filter(profile -> profile.id().equals(profileId))
                .findFirst()
                .map(profile -> new State(state.profiles(), profile))
                .orElseThrow(() -> new IllegalArgumentException("unknown profile " + profileId));
    }

    /** Selects the profile whose id reads as the given text; anything else leaves the state as it is. */
    public State selectIfPresent(State state, String profileId) {
        if (profileId == null) return state;
        for (Profile profile : state.profiles()) {
            // UUID text is lowercase, so an id given in uppercase or with surrounding spaces still
            // matches.
            if (profile.id().toString().equalsIgnoreCase(profileId.strip())) return new State(state.profiles(), profile);
        }
        return state;
    }

    /**
     * Adds and selects a profile with a freshly issued identity. A blank, over-long or
     * control-character name is an IllegalArgumentException; a platform without Ed25519 makes
     * {@link PlayerIdentityProof#issue()} throw IllegalStateException.
     */
    public State create(State state, String displayName) {
        // The name is checked before an identity is issued, so a rejected name never generates a
        // key pair.
        String name = requireName(displayName);
        PlayerIdentityProof.Identity identity = PlayerIdentityProof.issue();
        Profile profile = new Profile(UUID.fromString(identity.profileId()), name, identity.publicKey(), identity.privateKey());
        List<Profile> profiles = new ArrayList<>(state.profiles());
        profiles.add(profile);
        return new State(profiles, profile);
    }

    private static String requireName(String displayName) {
        // Null counts as empty. The length limit applies after stripping, so "  Ada  " is stored
        // as "Ada" with length 3.
        String name = displayName == null ? "" : displayName.strip();
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("profile name must contain 1-" + MAX_NAME_LENGTH + " characters");
        }
        // Tabs and line breaks are control characters too, so a name always stays on one line.
        if (name.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("profile name must not contain control characters");
        }
        return name;
    }

    private static String key(int index, String field) {
        return "profile." + index + "." + field;
    }
}
