package dev.branolio.multiplayer;

import dev.branolio.simulation.PlayerId;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

/**
 * Saved seats a replica may reclaim after losing its host: one small file per profile and host
 * endpoint, kept beside the profile catalog until the session ends or the host refuses it.
 */
public final class ReconnectLeaseStore {
    private static final String PREFIX = "multiplayer-reconnect-";
    private static final String SUFFIX = ".properties";

    /** Everything needed to send a reconnect hello to the host that issued the seat. */
    public record Lease(String host, int port, String admissionToken, String buildIdentity, String contentIdentity,
                        String profileId, long sessionId, PlayerId playerId, String reconnectToken) {
        public Lease {
            host = requireText(host, "host");
            // The valid TCP/UDP port range. Port 0 is refused because it names no fixed endpoint.
            if (port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid port");
            // Tokens must already be lowercase hex: 32 characters here (16 bytes) and 64 for the
            // reconnect token (32 bytes).
            admissionToken = requireHex(admissionToken, 32, "admission token");
            buildIdentity = requireText(buildIdentity, "build identity");
            contentIdentity = requireText(contentIdentity, "content identity");
            // Parsing and printing again gives the canonical lowercase UUID form and rejects
            // malformed text.
            profileId = UUID.fromString(Objects.requireNonNull(profileId, "profile id")).toString();
            if (sessionId <= 0L) throw new IllegalArgumentException("session id must be positive");
            Objects.requireNonNull(playerId, "player id");
            reconnectToken = requireHex(reconnectToken, 64, "reconnect token");
        }

        /** True when this seat was issued by the same endpoint, build and content to the same profile. */
        public boolean matches(String host, int port, String admissionToken, String build, String content,
                               String profileId) {
            // The host and profile are compared without regard to case or spacing. The offered
            // admission token is lowercased before the comparison because the stored token is
            // always lowercase. Build and content must match exactly.
            return host != null && this.host.equalsIgnoreCase(host.strip()) && this.port == port
                    && admissionToken != null && this.admissionToken.equals(admissionToken.strip().toLowerCase(Locale.ROOT))
                    && buildIdentity.equals(build) && contentIdentity.equals(content)
                    && profileId != null && this.profileId.equalsIgnoreCase(profileId.strip());
        }

        /** Leaves both tokens out: they admit whoever holds them. */
        @Override
        public String toString() {
            return "Lease[" + host + ":" + port + ", profile=" + profileId + ", session=" + sessionId
                    + ", player=" + playerId.value() + "]";
        }
    }

    /**
     * The lease file for one profile and endpoint. The name carries a digest of the endpoint and
     * admission token instead of the token itself.
     */
    public static Path pathBesideProfiles(Path profiles, UUID profileId, String host, int port, String admissionToken) {
        Objects.requireNonNull(profileId, "profile id");
        if (host == null || host.isBlank()) throw new IllegalArgumentException("host is required");
        if (port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid port");
        // Host and token are lowercased so that differently cased inputs name the same file. Host
        // "Alpha", port 7777 and token "AB12…" hash as "alpha:7777#ab12…".
        String endpoint = host.strip().toLowerCase(Locale.ROOT) + ":" + port + "#"
                + Objects.requireNonNull(admissionToken, "admission token").strip().toLowerCase(Locale.ROOT);
        // Made absolute and normalized first so that even a bare file name has a parent directory
        // to hold the sibling.
        return profiles.toAbsolutePath().normalize().resolveSibling(PREFIX + profileId + "-" + digest(endpoint) + SUFFIX);
    }

    /** The older single lease file of a profile, read once and moved to the endpoint-specific file. */
    public static Path pathBesideProfiles(Path profiles, UUID profileId) {
        return profiles.toAbsolutePath().normalize().resolveSibling(
                PREFIX + Objects.requireNonNull(profileId, "profile id") + SUFFIX);
    }

    /** Empty when no lease is stored; a damaged file is an IOException. */
    public Optional<Lease> load(Path path) throws IOException {
        Properties properties = MultiplayerSettingsFiles.read(path).orElse(null);
        if (properties == null) return Optional.empty();
        try {
            // A missing port, session or player becomes "", which parseLong or parseInt rejects
            // with NumberFormatException, an IllegalArgumentException.
            return Optional.of(new Lease(properties.getProperty("host"), Integer.parseInt(properties.getProperty("port", "")),
                    properties.getProperty("admissionToken"), properties.getProperty("build"),
                    properties.getProperty("content"), properties.getProperty("profile"),
                    Long.parseLong(properties.getProperty("session", "")),
                    new PlayerId(Long.parseLong(properties.getProperty("player", ""))),
                    properties.getProperty("reconnectToken")));
        } catch (IllegalArgumentException | NullPointerException invalid) {
            // Null text fields fail in the Lease checks, either as IllegalArgumentException or,
            // for the profile, as NullPointerException. Both are reported as a damaged file.
            throw new IOException("Invalid reconnect lease", invalid);
        }
    }

    public void save(Path path, Lease lease) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("host", lease.host());
        properties.setProperty("port", Integer.toString(lease.port()));
        properties.setProperty("admissionToken", lease.admissionToken());
        properties.setProperty("build", lease.buildIdentity());
        properties.setProperty("content", lease.contentIdentity());
        properties.setProperty("profile", lease.profileId());
        properties.setProperty("session", Long.toString(lease.sessionId()));
        properties.setProperty("player", Long.toString(lease.playerId().value()));
        properties.setProperty("reconnectToken", lease.reconnectToken());
        MultiplayerSettingsFiles.write(path, properties, "Multiplayer reconnect lease");
    }

    public void clear(Path path) throws IOException {
        // A missing file is not an error, so clearing twice is harmless.
        Files.deleteIfExists(path);
    }

    private static String digest(String endpoint) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(endpoint.getBytes(StandardCharsets.UTF_8));
            // Only the first 12 of the 32 hash bytes are kept, which gives 24 hex characters in
            // the file name.
            return HexFormat.of().formatHex(hash, 0, 12);
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 is unavailable", unavailable);
        }
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(name + " is required");
        return value.strip();
    }

    private static String requireHex(String value, int length, String name) {
        // The value is not stripped or lowercased, so "AB" or a padded token is refused.
        if (value == null || !value.matches("[0-9a-f]{" + length + "}")) {
            throw new IllegalArgumentException(name + " must be " + length + " lowercase hexadecimal characters");
        }
        return value;
    }
}
