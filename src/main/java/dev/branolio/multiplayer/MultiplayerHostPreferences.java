package dev.branolio.multiplayer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/** The host's remembered listen port, kept in a file beside the profile catalog. */
public final class MultiplayerHostPreferences {
    private static final String FILE_NAME = "multiplayer-host.properties";

    /** A preferred port of 0 means none: the host listens on an ephemeral port. */
    public record State(int preferredPort) {
        public State {
            if (preferredPort < 0 || preferredPort > 65_535) throw new IllegalArgumentException("Invalid port");
        }
    }

    /** Null when there is no profile file, so nothing is loaded or saved. */
    public static Path pathBesideProfiles(Path profiles) {
        if (profiles == null) return null;
        // The file sits in the same folder as the profiles file: /game/data/profiles.properties
        // gives /game/data/multiplayer-host.properties.
        return profiles.toAbsolutePath().normalize().resolveSibling(FILE_NAME);
    }

    /** A blank field is 0 (automatic); otherwise a whole number from 1 to 65535. */
    public static int parsePort(String value) {
        if (value == null || value.isBlank()) return 0;
        int port;
        try {
            // Surrounding whitespace is ignored, so " 7777 " parses as 7777.
            port = Integer.parseInt(value.strip());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("Invalid port");
        }
        // An explicit 0 is refused. Only a blank field means automatic.
        if (port < 1 || port > 65_535) throw new IllegalArgumentException("Invalid port");
        return port;
    }

    /** A missing file (or none, null) gives no preference; a damaged one is an IOException. */
    public State load(Path path) throws IOException {
        Properties properties = path == null ? null : MultiplayerSettingsFiles.read(path).orElse(null);
        if (properties == null) return new State(0);
        try {
            return new State(parsePort(properties.getProperty("port", "")));
        } catch (IllegalArgumentException invalid) {
            // A bad port in the file is reported the same way as an unreadable file.
            throw new IOException("Invalid multiplayer host preferences", invalid);
        }
    }

    public void save(Path path, State state) throws IOException {
        Properties properties = new Properties();
        // 0 is stored as an empty value, which parsePort reads back as 0.
        properties.setProperty("port", state.preferredPort() == 0 ? "" : Integer.toString(state.preferredPort()));
        MultiplayerSettingsFiles.write(path, properties, "Multiplayer host preferences");
    }
}
