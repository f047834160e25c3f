/*
 * Persists a dedicated server's party campaign state as a checksummed properties file and reads it
 * back, falling back through numbered backup files when the newest file is missing or invalid.
 * Saving first builds a Checkpoint record to validate the state, then measures the serialized size
 * and skips the write when the stored checkpoint already equals it. Otherwise it writes and forces
 * a temporary file, shifts the previous valid file into the .bak generations, and only then moves
 * the temporary file into place. Loading accepts formats 1 through 4, deriving fields older
 * formats lack and verifying the SHA-256 checksum that formats 3 and 4 carry.
 */
import dev.branolio.multiplayer.DedicatedPlayerRecord;
import dev.branolio.simulation.PartyCampaignSession;
import dev.branolio.simulation.PartyNexusProgression;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/** Safely persists the complete authoritative dedicated-world state. */
final class DedicatedServerCheckpointStore {
    /**
     * Format written by every save; loadExact still reads 1, 2 and 3.
     */
    private static final String FORMAT = "4";
    /**
     * Upper bound of 16 MiB, applied both to a file before it is read and to the serialized form
     * before it is written.
     */
    private static final long MAX_BYTES = 16L * 1024L * 1024L;
    /**
     * Backup generations kept by the save and load overloads that take no limit.
     */
    static final int DEFAULT_BACKUP_COUNT = 4;

    /**
     * Validated, immutable form of a checkpoint; equality of two instances is what lets save skip
     * rewriting an unchanged file.
     */
    record Checkpoint(long sessionId, long runSeed, int depth, long revision,
                      boolean nexusUnlocked, int completedPortals,
                      Map<String, Integer> objectiveProgress,
                      Map<String, String> characters, Set<String> approvedProfiles,
                      String recursionBoard) {
        /**
         * Equivalent to passing empty characters, empty approved profiles and an empty board.
         */
        Checkpoint(long sessionId, long runSeed, int depth, long revision,
                   boolean nexusUnlocked, int completedPortals,
                   Map<String, Integer> objectiveProgress) {
            this(sessionId, runSeed, depth, revision, nexusUnlocked, completedPortals,
                    objectiveProgress, Map.of(), Set.of());
        }
        /**
         * Same as the full constructor with an empty board string, which skips every board check.
         */
        Checkpoint(long sessionId, long runSeed, int depth, long revision,
                   boolean nexusUnlocked, int completedPortals,
                   Map<String, Integer> objectiveProgress,
                   Map<String, String> characters, Set<String> approvedProfiles) {
            this(sessionId, runSeed, depth, revision, nexusUnlocked, completedPortals,
                    objectiveProgress, characters, approvedProfiles, "");
        }
        Checkpoint {
            // A board is optional and the empty string means none; anything over a million
            // characters is refused before parsing.
            if (recursionBoard == null || recursionBoard.length() > 1_000_000) throw new IllegalArgumentException("invalid board checkpoint size");
            if (!recursionBoard.isEmpty()) {
                if (!recursionBoard.startsWith("v7|")) throw new IllegalArgumentException("unsupported board checkpoint");
                // The header is the text before the first semicolon, split on '|' keeping empty
                // fields; it must have exactly seven fields, and its fourth field, parsed as an
                // int, may not exceed 4096, so a non-numeric value fails as NumberFormatException.
                String header = recursionBoard.split(";", 2)[0];
                String[] parts = header.split("\\|", -1);
                if (parts.length != 7 || Integer.parseInt(parts[3]) > 4096) {
                    throw new IllegalArgumentException("invalid board checkpoint extent");
                }
                // Full decode against this runSeed; the result is discarded, so any exception it
                // throws only serves to reject the checkpoint.
                new RecursionBoard().decode(recursionBoard, runSeed);
            }
            // Zero is a valid depth, revision and portal count, but the session id must be
            // positive.
            if (sessionId <= 0L || depth < 0 || revision < 0L || completedPortals < 0) {
                throw new IllegalArgumentException("invalid dedicated server checkpoint");
            }
            // Copying makes the record immutable and rejects null keys, values or elements; a null
            // map or set throws NullPointerException.
            characters = Map.copyOf(characters);
            approvedProfiles = Set.copyOf(approvedProfiles);
            // At most 64 characters and 256 approved profiles per world.
            if (characters.size() > 64 || approvedProfiles.size() > 256) {
                throw new IllegalArgumentException("world profile limit exceeded");
            }
            // Each profile id and character key must parse as a UUID, and each character value
            // must decode as a player record; any failure aborts construction.
            for (String userId : approvedProfiles) UUID.fromString(userId);
            for (var character : characters.entrySet()) {
                UUID.fromString(character.getKey());
                DedicatedPlayerRecord.decode(character.getValue());
            }
            // Progress is replaced by the sanitized map, so equality and checksums use the
            // sanitized values rather than the caller's.
            objectiveProgress = PartyNexusProgression.sanitizeProgress(objectiveProgress);
        }
    }

    /**
     * backupGeneration is 0 for the main file and N for the .bakN file.
     */
    record LoadResult(Checkpoint checkpoint, java.nio.file.Path source, int backupGeneration) {
        boolean recoveredFromBackup() { return backupGeneration > 0; }
    }

    /**
     * Uses the default four generations and discards which file the checkpoint came from.
     */
    Optional<Checkpoint> load(java.nio.file.Path path) throws IOException {
        return loadLatest(path, DEFAULT_BACKUP_COUNT).map(LoadResult::checkpoint);
    }

    /**
     * Saves the snapshot as the world checkpoint and clears every backup
     * generation belonging to the replaced world.
     */
    void replaceWorld(java.nio.file.Path path, PartyCampaignSession.Snapshot snapshot,
                      int backupLimit) throws IOException {
        save(path, snapshot, backupLimit, Map.of(), Set.of());
        // Ten is the largest limit validateBackupCount accepts, so this reaches every generation
        // any save could have written, including the old world that save may just have rotated
        // into .bak1.
        for (int generation = 1; generation <= 10; ++generation) {
            Files.deleteIfExists(backupPath(path, generation));
        }
    }

    /**
     * Tries the main file, then .bak1 up to .bak{backupLimit}, and returns the first that loads; a
     * corrupt main file with a valid .bak1 yields generation 1. Missing files are skipped. If none
     * exist the result is empty, but if files exist and all fail, one IOException is thrown
     * carrying each failure as suppressed.
     */
    Optional<LoadResult> loadLatest(java.nio.file.Path path, int backupLimit) throws IOException {
        validateBackupCount(backupLimit);
        if (path == null) return Optional.empty();
        IOException failure = null;
        boolean foundCandidate = false;
        for (int generation = 0; generation <= backupLimit; ++generation) {
            java.nio.file.Path candidate = generation == 0 ? path : backupPath(path, generation);
            if (!Files.exists(candidate)) continue;
            foundCandidate = true;
            try {
                return Optional.of(new LoadResult(loadExact(candidate), candidate, generation));
            } catch (IOException exception) {
                if (failure == null) failure = new IOException("no valid dedicated checkpoint generation exists");
                failure.addSuppressed(exception);
            }
        }
        if (!foundCandidate) return Optional.empty();
        throw failure;
    }

    private Checkpoint loadExact(java.nio.file.Path path) throws IOException {
        // The size check runs before reading, so an oversized file is never loaded.
        if (!Files.isRegularFile(path) || Files.size(path) > MAX_BYTES) {
            throw new IOException("dedicated checkpoint is not a bounded regular file");
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        String format = properties.getProperty("format");
        // Any other or absent format is rejected before fields are parsed.
        if (!"1".equals(format) && !"2".equals(format) && !"3".equals(format)
                && !"4".equals(format)) throw new IOException("unsupported dedicated checkpoint format");
        try {
            int depth = Integer.parseInt(properties.getProperty("depth"));
            // Format 1 stores only the basic counters, so the rest is derived from depth: depth 12
            // gives nexusUnlocked true and 11 completed portals, and depth 0 gives false and 0.
            boolean legacy = "1".equals(format);
            Checkpoint checkpoint = new Checkpoint(
                    Long.parseLong(properties.getProperty("sessionId")),
                    Long.parseLong(properties.getProperty("runSeed")), depth,
                    Long.parseLong(properties.getProperty("revision")),
                    legacy ? depth > 10 : Boolean.parseBoolean(properties.getProperty("nexusUnlocked", "false")),
                    legacy ? Math.max(0, depth - 1)
                            : Integer.parseInt(properties.getProperty("completedPortals", "0")),
                    legacy ? Map.of() : decodeProgress(properties.getProperty("objectiveProgress", "")),
                    "4".equals(format) ? decodeCharacters(properties) : Map.of(),
                    "4".equals(format) && !properties.getProperty("approvedProfiles", "").isBlank()
                            ? Set.of(properties.getProperty("approvedProfiles").split(",")) : Set.of(),
                    properties.getProperty("recursionBoard", ""));
            // Formats 1 and 2 carry no checksum; format 3 hashes without characters and profiles,
            // format 4 with them, and both include the board when present. A missing checksum
            // compares as the empty string and fails.
            if (("4".equals(format) || "3".equals(format))) {
                String expected = properties.getProperty("checksum", "");
                String actual = checksum(checkpoint, "3".equals(format));
                if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                        actual.getBytes(StandardCharsets.US_ASCII))) {
                    throw new IllegalArgumentException("checkpoint checksum does not match its contents");
                }
            }
            return checkpoint;
        } catch (RuntimeException exception) {
            throw new IOException("dedicated checkpoint is malformed", exception);
        }
    }

    boolean save(java.nio.file.Path path, PartyCampaignSession.Snapshot snapshot) throws IOException {
        return save(path, snapshot, DEFAULT_BACKUP_COUNT);
    }

    boolean save(java.nio.file.Path path, PartyCampaignSession.Snapshot snapshot, int backupLimit) throws IOException {
        return save(path, snapshot, backupLimit, Map.of(), Set.of());
    }

    boolean save(java.nio.file.Path path, PartyCampaignSession.Snapshot snapshot, int backupLimit,
                 Map<String, String> characters, Set<String> approvedProfiles) throws IOException {
        return save(path, snapshot, backupLimit, characters, approvedProfiles, "");
    }

    /**
     * Returns false when the stored file already holds an equal checkpoint and nothing was
     * written, and true after a write.
     */
    boolean save(java.nio.file.Path path, PartyCampaignSession.Snapshot snapshot, int backupLimit,
                 Map<String, String> characters, Set<String> approvedProfiles,
                 String recursionBoard) throws IOException {
        if (path == null || snapshot == null) throw new IllegalArgumentException("checkpoint path and campaign are required");
        validateBackupCount(backupLimit);
        // A normalized absolute path places backups and the temporary file beside the real file
        // even for relative input.
        java.nio.file.Path target = path.toAbsolutePath().normalize();
        java.nio.file.Path parent = target.getParent();
        if (parent != null) Files.createDirectories(parent);
        java.nio.file.Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Properties properties = new Properties();
        properties.setProperty("format", FORMAT);
        properties.setProperty("sessionId", Long.toString(snapshot.sessionId()));
        properties.setProperty("runSeed", Long.toString(snapshot.runSeed()));
        properties.setProperty("depth", Integer.toString(snapshot.currentDepth()));
        properties.setProperty("revision", Long.toString(snapshot.revision()));
        properties.setProperty("nexusUnlocked", Boolean.toString(snapshot.nexusUnlocked()));
        properties.setProperty("completedPortals", Integer.toString(snapshot.completedPortals()));
        properties.setProperty("objectiveProgress", encodeProgress(snapshot.objectiveProgress()));
        // Building the record first validates all inputs, so bad characters, profiles or boards
        // throw before any file is touched.
        Checkpoint candidate = new Checkpoint(snapshot.sessionId(), snapshot.runSeed(),
                snapshot.currentDepth(), snapshot.revision(), snapshot.nexusUnlocked(),
                snapshot.completedPortals(), snapshot.objectiveProgress(), characters, approvedProfiles, recursionBoard);
        if (!recursionBoard.isEmpty()) properties.setProperty("recursionBoard", recursionBoard);
        candidate.characters().forEach((user, character) -> properties.setProperty("character." + user, character));
        // Profiles are written sorted, matching the order the checksum uses; an empty set writes
        // an empty value, which load reads as no profiles.
        properties.setProperty("approvedProfiles", String.join(",", new java.util.TreeSet<>(candidate.approvedProfiles())));
        properties.setProperty("checksum", checksum(candidate, false));
        // Serializes once in memory to enforce MAX_BYTES before touching disk.
        java.io.ByteArrayOutputStream sizeCheck = new java.io.ByteArrayOutputStream();
        properties.store(sizeCheck, "checkpoint size validation");
        if (sizeCheck.size() > MAX_BYTES) throw new IOException("dedicated checkpoint exceeds size limit");
        if (Files.exists(target)) {
            // Unchanged state writes nothing and leaves the backups as they are.
            try { if (loadExact(target).equals(candidate)) return false; }
            catch (IOException ignore) { /* unreadable current state is simply overwritten */ }
        }
        try (FileChannel channel = FileChannel.open(temporary,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
             Writer writer = new OutputStreamWriter(Channels.newOutputStream(channel), StandardCharsets.UTF_8)) {
            properties.store(writer, "Echoes of Color dedicated party checkpoint");
            writer.flush();
            // Forces the temporary file's content and metadata to storage before it can replace
            // the real file.
            channel.force(true);
        }
        boolean currentValid = false;
        // Rotation happens only when the current file still loads, so a corrupt file never
        // displaces a good backup.
        if (Files.exists(target)) {
            try { loadExact(target); currentValid = true; } catch (IOException ignore) { /* an invalid current checkpoint is not rotated into the backups */ }
        }
        if (currentValid) {
            // Shifts from the oldest downward: with limit 4, .bak3 goes to .bak4, .bak2 to .bak3,
            // .bak1 to .bak2, then the current file to .bak1. Going upward would overwrite each
            // generation before it was copied. Gaps are skipped, and generations above the limit
            // are left alone.
            for (int generation = backupLimit; generation >= 2; --generation) {
                java.nio.file.Path older = backupPath(target, generation - 1);
                if (Files.isRegularFile(older)) atomicCopy(older, backupPath(target, generation));
            }
            atomicCopy(target, backupPath(target, 1));
        }
        // The new file replaces the old only after the backups are in place, so a complete
        // checkpoint exists at every step.
        atomicMove(temporary, target);
        return true;
    }

    /**
     * Appends .bakN to the normalized file name, so world.properties with generation 2 becomes
     * world.properties.bak2 as an absolute path.
     */
    static java.nio.file.Path backupPath(java.nio.file.Path path, int generation) {
        if (path == null || generation < 1) throw new IllegalArgumentException("backup generation must be positive");
        java.nio.file.Path target = path.toAbsolutePath().normalize();
        return target.resolveSibling(target.getFileName() + ".bak" + generation);
    }

    private static void atomicCopy(java.nio.file.Path source, java.nio.file.Path target) throws IOException {
        // Copies to a .tmp sibling, then moves it, so the backup is never seen half-written.
        java.nio.file.Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
        atomicMove(temp, target);
    }

    private static void atomicMove(java.nio.file.Path source, java.nio.file.Path target) throws IOException {
        try {
            // Filesystems without atomic rename fall back to a plain replacing move.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void validateBackupCount(int value) {
        // Accepts 1 to 10 inclusive.
        if (value < 1 || value > 10) throw new IllegalArgumentException(
                "dedicated checkpoint backup count must be between 1 and 10");
    }

    /**
     * Returns SHA-256 as lowercase hex over newline-separated fields. Characters are sorted by
     * user id and profiles are sorted, so map and set order never change the hash.
     * legacyFormatThree drops the character and profile section to match files written in format
     * 3.
     */
    private static String checksum(Checkpoint value, boolean legacyFormatThree) {
        String checksumInput = value.sessionId() + "\n" + value.runSeed() + "\n"
                + value.depth() + "\n" + value.revision() + "\n"
                + value.nexusUnlocked() + "\n" + value.completedPortals() + "\n"
                + encodeProgress(value.objectiveProgress())
                + (legacyFormatThree ? "" : "\n" + new java.util.TreeMap<>(value.characters()).entrySet()
                        .stream().map(e -> e.getKey() + "=" + e.getValue())
                        .collect(java.util.stream.Collectors.joining("\n"))
                        + "\n" + String.join(",", new java.util.TreeSet<>(value.approvedProfiles())));
        // An empty board adds nothing to the hashed text.
        checksumInput += value.recursionBoard().isEmpty() ? "" : "\nboard=" + value.recursionBoard();
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(checksumInput.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Collects every character.<userId> property into a map keyed by user id; order does not
     * matter because Checkpoint copies it.
     */
    private static Map<String, String> decodeCharacters(Properties properties) {
        Map<String, String> records = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("character."))
                records.put(key.substring("character.".length()), properties.getProperty(key));
        }
        return records;
    }

    /**
     * Sorted key:value pairs joined by commas, so {b=2, a=1} becomes a:1,b:2; an empty map gives
     * the empty string.
     */
    private static String encodeProgress(Map<String, Integer> progress) {
        return progress.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(java.util.stream.Collectors.joining(","));
    }

    private static Map<String, Integer> decodeProgress(String value) {
        // Inverse of encodeProgress; a blank or null value means no progress.
        if (value == null || value.isBlank()) return Map.of();
        Map<String, Integer> progress = new LinkedHashMap<>();
        for (String part : value.split(",")) {
            // The -1 limit keeps empty trailing fields, so 'a:' has two fields and fails in
            // parseInt, while 'a:1:2' has three and is rejected; a repeated key keeps its last
            // value.
            String[] fields = part.split(":", -1);
            if (fields.length != 2) throw new IllegalArgumentException("invalid objective progress");
            progress.put(fields[0], Integer.parseInt(fields[1]));
        }
        return progress;
    }
}
