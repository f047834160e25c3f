/*
 * Builds and validates the settings for a dedicated game server from command-line options, a
 * properties file and built-in defaults. parse loads the properties file named by
 * --server-properties= first and lets each matching command-line option override its value. It
 * then picks a checkpoint location and resume mode and passes everything to the compact
 * constructor, which normalizes strings and paths and rejects out-of-range values.
 * withSessionIdentity rebuilds the record through the same constructor, so a swapped session id
 * and seed are checked again.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Components hold values after normalization: empty strings rather than null for the host, token
 * and password, and absolute normalized paths whenever a path was given.
 */
record DedicatedServerConfiguration(
        long sessionId,
        long runSeed,
        InetAddress bindAddress,
        String advertisedHost,
        int port,
        int minimumPlayers,
        int maximumPlayers,
        int tickRate,
        String admissionToken,
        String password,
        String worldName,
        Path checkpointPath,
        Path propertiesPath,
        boolean resume,
        boolean newWorld,
        boolean graphicalAdmin,
        boolean approveNewPlayers,
        int checkpointBackups,
        long stopAfterTicks) {
    /**
     * Runs on every construction, including from withSessionIdentity; the blank-to-default
     * substitutions happen before the pattern checks, so a null or blank world name becomes
     * default and passes.
     */
    DedicatedServerConfiguration {
        if (sessionId <= 0L) {
            throw new IllegalArgumentException("server session id must be positive");
        }
        if (bindAddress == null) {
            throw new IllegalArgumentException("server bind address is required");
        }
        advertisedHost = advertisedHost == null ? "" : advertisedHost.strip();
        // Port 0 is accepted as well as 1 through 65535.
        if (port < 0 || port > 65_535) {
            throw new IllegalArgumentException("server port is invalid");
        }
        // Example: minimum 2 with maximum 1 fails because maximum is below minimum, and maximum 5
        // fails even with minimum 1.
        if (minimumPlayers < 1
                || maximumPlayers < minimumPlayers
                || maximumPlayers > 4) {
            throw new IllegalArgumentException("server player limits must be between 1 and 4");
        }
        if (tickRate < 10 || tickRate > 240) {
            throw new IllegalArgumentException("server tick rate must be between 10 and 240");
        }
        // The token is stripped and lower-cased before matching, so mixed-case hex is accepted and
        // stored in lower case; a null or empty token skips the format check and is stored as an
        // empty string.
        String token = admissionToken == null ? "" : admissionToken.strip().toLowerCase(Locale.ROOT);
        if (!token.isEmpty() && !token.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("server token must be 32 hexadecimal characters");
        }
        String gamePassword = password == null ? "" : password;
        // Length counts UTF-16 chars, and any ISO control character such as a tab or newline
        // rejects the password.
        if (gamePassword.length() > 64 || gamePassword.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("server password must use at most 64 characters without control characters");
        }
        String normalizedWorld = worldName == null || worldName.isBlank()
            ? "default" : worldName.strip();
        // The first character must be a letter or digit, followed by up to 47 letters, digits,
        // underscores or hyphens.
        if (!normalizedWorld.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,47}")) {
            throw new IllegalArgumentException(
                    "server world name must use 1-48 letters, numbers, underscores, or hyphens");
        }
        // A null path falls back to a relative file name that stays relative; a given path is made
        // absolute and normalized so usesManagedWorldCheckpoint can compare by equality.
        checkpointPath = checkpointPath == null
                ? Path.of("dedicated-session.checkpoint")
                : checkpointPath.toAbsolutePath().normalize();
        propertiesPath = propertiesPath == null
            ? ApplicationPaths.userDataDirectory().resolve("server.properties")
            : propertiesPath.toAbsolutePath().normalize();
        if (stopAfterTicks < 0L) {
            throw new IllegalArgumentException("server stop tick must not be negative");
        }
        if (checkpointBackups < 1 || checkpointBackups > 10) {
            throw new IllegalArgumentException("server checkpoint backups must be between 1 and 10");
        }
        // The normalized locals are assigned to the components only after every check has passed.
        admissionToken = token;
        password = gamePassword;
        worldName = normalizedWorld;
    }

    /**
     * Options take the form prefix=value and the first argument with a matching prefix wins; an
     * empty value after a numeric prefix falls back to the properties or built-in default.
     */
    static DedicatedServerConfiguration parse(String[] arguments) {
        // Clamped to at least 1 so the default satisfies the constructor's positive session id
        // check.
        long defaultSessionId = Math.max(1L, System.currentTimeMillis());
        SecureRandom random = new SecureRandom();
        // The properties file is located and loaded before any other option, because most defaults
        // below come from it.
        Path propertiesPath = Path.of(stringOption(arguments, "--server-properties=",
                ApplicationPaths.userDataDirectory().resolve("server.properties").toString()));
        DedicatedServerProperties properties = DedicatedServerProperties.load(propertiesPath);
        String worldName = stringOption(arguments, "--server-world=",
            properties.stringValue("world", "default")).strip();
        boolean hasExplicitWorld = hasPrefix(arguments, "--server-world=");
        boolean hasExplicitCheckpoint = hasPrefix(arguments, "--server-checkpoint=");
        // A custom checkpoint names its own world, so the two options cannot be combined.
        if (hasExplicitWorld && hasExplicitCheckpoint) {
            throw new IllegalArgumentException(
                    "choose either --server-world or --server-checkpoint, not both");
        }
        Path checkpointPath;
        if (hasExplicitCheckpoint) {
            checkpointPath = Path.of(stringOption(arguments, "--server-checkpoint=",
                    "dedicated-session.checkpoint"));
            // Example: --server-checkpoint=saves/My Run.v2.checkpoint gives the world name
            // My-Run-v2.
            worldName = checkpointDisplayName(checkpointPath);
        } else {
            // The world name is not validated yet here; the constructor rejects it afterwards if
            // it breaks the name pattern.
            checkpointPath = ApplicationPaths.userDataDirectory().resolve("DedicatedWorlds")
                    .resolve(worldName + ".checkpoint");
        }
        // Read before resume is decided, since backup generations up to this count are probed.
        int checkpointBackups = intOption(arguments, "--server-checkpoint-backups=",
                properties.intValue("checkpointBackups", 4));
        boolean newWorld = flag(arguments, "--new");
        if (newWorld && flag(arguments, "--server-resume")) {
            throw new IllegalArgumentException("choose either --new or --server-resume, not both");
        }
        // A managed world resumes on its own when a primary or backup checkpoint already exists.
        boolean resume = !newWorld && (flag(arguments, "--server-resume")
            || (!hasExplicitCheckpoint
            && hasCheckpointGeneration(checkpointPath, checkpointBackups)));
        boolean graphicalAdmin = booleanOption(arguments,
                "--server-gui", "--server-no-gui",
                properties.booleanValue("gui", false));
        // Session id and seed come only from the command line, the seed defaulting to a fresh
        // SecureRandom value; the token and password are likewise never read from the properties
        // file.
        return new DedicatedServerConfiguration(
            longOption(arguments, "--server-session=", defaultSessionId),
            longOption(arguments, "--server-seed=", random.nextLong()),
            addressOption(arguments, "--server-bind=",
                properties.stringValue("bind", "0.0.0.0")),
            stringOption(arguments, "--server-public-host=",
                properties.stringValue("publicHost", "")),
            intOption(arguments, "--server-port=",
                properties.intValue("port", 7777)),
            intOption(arguments, "--server-min-players=",
                properties.intValue("minimumPlayers", 1)),
            intOption(arguments, "--server-max-players=",
                properties.intValue("maximumPlayers", 4)),
            intOption(arguments, "--server-tick-rate=",
                properties.intValue("tickRate", 60)),
            stringOption(arguments, "--server-token=", ""),
            stringOption(arguments, "--server-password=", ""),
                worldName,
                checkpointPath,
                propertiesPath,
                resume,
                    newWorld,
                graphicalAdmin,
                booleanOption(arguments,
                        "--server-approve-joins", "--server-open-joins",
                        properties.booleanValue("approveNewPlayers", true)),
                checkpointBackups,
            longOption(arguments, "--server-stop-after-ticks=", 0L));
    }

    /**
     * Copies every other component unchanged, including resume and newWorld, and revalidates
     * through the constructor.
     */
    DedicatedServerConfiguration withSessionIdentity(long sessionId, long runSeed) {
        return new DedicatedServerConfiguration(sessionId, runSeed, bindAddress, advertisedHost, port,
                minimumPlayers, maximumPlayers, tickRate, admissionToken, password,
                worldName, checkpointPath, propertiesPath, resume, newWorld, graphicalAdmin,
                approveNewPlayers, checkpointBackups, stopAfterTicks);
    }

    /**
     * True after parse without --server-checkpoint, since both sides are normalized the same way;
     * also true when an explicit checkpoint names that same managed file.
     */
    boolean usesManagedWorldCheckpoint() {
        return ApplicationPaths.userDataDirectory().resolve("DedicatedWorlds")
                .resolve(worldName + ".checkpoint").toAbsolutePath().normalize()
                .equals(checkpointPath);
    }

    private static InetAddress addressOption(String[] arguments, String prefix, String defaultValue) {
        try {
            // Host names are resolved here, so one that cannot be resolved fails parsing with
            // IllegalArgumentException.
            return InetAddress.getByName(stringOption(arguments, prefix, defaultValue));
        } catch (UnknownHostException exception) {
            throw new IllegalArgumentException("invalid server bind address", exception);
        }
    }

    /**
     * Parsed as a long first so a value outside int range is reported instead of being silently
     * truncated by the cast.
     */
    private static int intOption(String[] arguments, String prefix, int defaultValue) {
        long value = longOption(arguments, prefix, defaultValue);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(prefix + " is out of range");
        }
        return (int) value;
    }

    private static long longOption(String[] arguments, String prefix, long defaultValue) {
        String value = stringOption(arguments, prefix, "");
        // Non-numeric text makes Long.parseLong throw NumberFormatException, itself an
        // IllegalArgumentException.
        return value.isEmpty() ? defaultValue : Long.parseLong(value);
    }

    private static String stringOption(String[] arguments, String prefix, String defaultValue) {
        if (arguments != null) {
            for (String argument : arguments) {
                // Null entries are skipped; the returned value may be empty, as for --server-port=
                // with nothing after it.
                if (argument != null && argument.startsWith(prefix)) {
                    return argument.substring(prefix.length());
                }
            }
        }
        return defaultValue;
    }

    private static boolean flag(String[] arguments, String expected) {
        if (arguments != null) {
            for (String argument : arguments) {
                // Flags must match exactly, so --new=true does not count as --new.
                if (expected.equals(argument)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean booleanOption(
            String[] arguments, String onOption, String offOption, boolean defaultValue) {
        // Either flag sets the value explicitly; both present is an error and neither keeps the
        // default passed in.
        boolean enabled = flag(arguments, onOption);
        boolean disabled = flag(arguments, offOption);
        if (enabled && disabled) {
            throw new IllegalArgumentException(
                    "choose either " + onOption + " or " + offOption + ", not both");
        }
        if (enabled) {
            return true;
        }
        if (disabled) {
            return false;
        }
        return defaultValue;
    }

    private static String checkpointDisplayName(Path checkpointPath) {
        Path fileName = checkpointPath.getFileName();
        String value = fileName == null ? "custom" : fileName.toString();
        // An index of 0 means the only dot is the first character, as in .hidden, so the name is
        // kept whole instead of becoming empty.
        int extension = value.lastIndexOf('.');
        if (extension > 0) {
            value = value.substring(0, extension);
        }
        // Every disallowed character, including dots and spaces, becomes a hyphen.
        String normalized = value.replaceAll("[^A-Za-z0-9_-]", "-");
        // A result starting with a hyphen or underscore gets a prefix, e.g. .hidden becomes
        // -hidden and then custom--hidden, so it fits the constructor's world-name pattern.
        if (normalized.isBlank() || !Character.isLetterOrDigit(normalized.charAt(0))) {
            normalized = "custom-" + normalized;
        }
        // Cut to 48 characters, the longest world name the constructor accepts.
        return normalized.length() <= 48 ? normalized : normalized.substring(0, 48);
    }

    private static boolean hasPrefix(String[] arguments, String prefix) {
        if (arguments != null) {
            for (String argument : arguments) {
                if (argument != null && argument.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the primary file, then backups numbered 1 through backupGenerations, stopping at the
     * first regular file; with zero generations only the primary is checked.
     */
    static boolean hasCheckpointGeneration(Path primary, int backupGenerations) {
        if (Files.isRegularFile(primary)) {
            return true;
        }
        for (int generation = 1; generation <= backupGenerations; generation++) {
            if (Files.isRegularFile(
                    DedicatedServerCheckpointStore.backupPath(primary, generation))) {
                return true;
            }
        }
        return false;
    }
}
