/*
 * Keeps a dedicated server's access policy as a flat map of prefixed string keys and reads and
 * writes it as a properties file. Keys take the form kind.subject. The kinds "name", "ip", "ban"
 * and "revoke" are followed by a profile UUID, and "banip" by a normalized address. Flag kinds
 * hold "true" while set and are removed when cleared. The static load validates a file into a map
 * and restore installs it; commands change the map, and snapshot plus the static save write it
 * back through a temporary file that replaces the target.
 */
package dev.branolio.multiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Atomically persistable player and IP access policy for a dedicated world. */
public final class DedicatedAccessRegistry {
    /**
     * The single store behind every query and command. It holds no lock, so concurrent callers
     * need their own coordination.
     */
    private final Map<String,String> values = new TreeMap<>();

    /** UI and command view of one known player profile. */
    public record Player(String profile, String name, String address, boolean banned, boolean approvalRequired) {}

    /**
     * Replaces the whole policy instead of merging, so keys absent from the given map are dropped.
     * It checks nothing itself and pairs with load(), whose output is already validated.
     */
    public void restore(Map<String,String> values) { this.values.clear(); this.values.putAll(values); }
    /**
     * Returns an immutable copy, so later changes to the registry do not show up in a map already
     * handed to save().
     */
    public Map<String,String> snapshot() { return Map.copyOf(values); }

    public void remember(String profile, String name, String address) {
        // Called only for its exception: a profile that is not a UUID string throws
        // IllegalArgumentException before anything is stored.
        UUID.fromString(profile); 
        // New profiles are no longer remembered once the registry holds more than 2048 entries
        if (values.size() > 2048 && !values.containsKey("name." + profile)) return;
        values.put("name." + profile, name);
        // Stored in normalized form, the same form that addressBanned and the admin views use.
        values.put("ip." + profile, normalizeAddress(address));
    }

    public List<Player> players() {
        Set<String> profiles = new TreeSet<>();
        // Every key except an address ban names a profile after its first dot. A profile with only
        // a ban or revoke flag therefore still yields a Player, named by its profile string and
        // with an empty address.
        for (String key : values.keySet()) {
            if (key.startsWith("banip.")) continue;
            profiles.add(key.substring(key.indexOf('.') + 1));
        }
        return profiles.stream().map(profile -> new Player(profile,
                values.getOrDefault("name." + profile, profile), values.getOrDefault("ip." + profile, ""),
                banned(profile), requiresApproval(profile))).toList();
    }

    public boolean banned(String profile) { return values.containsKey("ban." + profile); }
    public boolean requiresApproval(String profile) { return values.containsKey("revoke." + profile); }
    /**
     * Normalizing first means equivalent spellings hit the same key; for example "::1" and
     * "0:0:0:0:0:0:0:1" both become "0:0:0:0:0:0:0:1".
     */
    public boolean addressBanned(String address) { return values.containsKey("banip." + normalizeAddress(address)); }
    public Set<String> bannedAddresses() {
        TreeSet<String> addresses = new TreeSet<>();
        // substring(6) strips the six-character "banip." prefix.
        values.keySet().stream().filter(key -> key.startsWith("banip.")).forEach(key -> addresses.add(key.substring(6)));
        return Set.copyOf(addresses);
    }

    /**
     * Profile flags require a UUID, while address bans go through normalizeAddress instead.
     */
    public void ban(String profile, boolean enabled) { UUID.fromString(profile); set("ban." + profile, enabled); }
    public void revoke(String profile, boolean enabled) { UUID.fromString(profile); set("revoke." + profile, enabled); }
    public void banAddress(String address, boolean enabled) { set("banip." + normalizeAddress(address), enabled); }

    /**
     * Clearing removes the key instead of storing "false", which matches load(): it accepts only
     * "true" for flag kinds.
     */
    private void set(String key, boolean enabled) { if (enabled) values.put(key, "true"); else values.remove(key); }

    public static String normalizeAddress(String address) {
        // Only dotted four-part digit strings or colon-containing hex strings pass. A host name
        // such as "localhost" is rejected here, before any lookup.
        if (address == null || (!address.matches("[0-9]+(?:\\.[0-9]+){3}") && !(address.contains(":") && address.matches("[0-9a-fA-F:.]+")))) {
            throw new IllegalArgumentException("Enter a numeric IPv4 or IPv6 address, without a port");
        }
        // getHostAddress gives one textual form per address, which makes the result usable as a
        // map key. Parse failures arrive as UnknownHostException, an IOException.
        try { return java.net.InetAddress.getByName(address).getHostAddress(); }
        catch (IOException cause) { throw new IllegalArgumentException("Invalid IP address", cause); }
    }

    public static Map<String,String> load(Path source) throws IOException {
        // A missing file means an empty policy, not an error.
        if (!Files.exists(source)) return Map.of();
        // Caps the file at 1,048,576 bytes (1 MiB), checked before parsing.
        if (Files.size(source) > 1_048_576L) throw new IOException("Access registry exceeds size limit");
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(source)) { properties.load(reader); }
        Map<String,String> loaded = new TreeMap<>();
        try {
            for (String key : properties.stringPropertyNames()) {
                int separator = key.indexOf('.');
                // Keys are split at the first dot only, so "banip.10.0.0.1" keeps the full address
                // as its subject.
                if (separator < 0) throw new IllegalArgumentException("Invalid access key");
                String kind = key.substring(0, separator), profile = key.substring(separator + 1);
                // Address-ban keys are rewritten in normalized form, so equivalent spellings in
                // the file collapse into one key.
                if (kind.equals("banip")) profile = normalizeAddress(profile); else UUID.fromString(profile);
                // The kind is checked after the subject, so an unknown kind with a bad subject
                // reports the subject error. Both errors become an IOException below.
                if (!java.util.Set.of("name", "ip", "ban", "banip", "revoke").contains(kind)) throw new IllegalArgumentException("Unknown access key");
                String value = properties.getProperty(key);
                if (kind.equals("ip")) value = normalizeAddress(value);
                // Flag kinds must hold exactly "true", the only value set() writes.
                if ((kind.equals("ban") || kind.equals("banip") || kind.equals("revoke")) && !value.equals("true")) {
                    throw new IllegalArgumentException("Invalid access flag");
                }
                loaded.put(kind + "." + profile, value);
            }
        } catch (IllegalArgumentException cause) { throw new IOException("Invalid access registry", cause); }
        return Map.copyOf(loaded);
    }

    public static void save(Path destination, Map<String,String> values) throws IOException {
        // The resolved path must have a parent directory. Creating it first lets the temporary
        // file sit beside the target on the same file store, so the move below can be atomic.
        Files.createDirectories(destination.toAbsolutePath().getParent());
        Path temporary = Files.createTempFile(destination.toAbsolutePath().getParent(), "access-", ".tmp");
        try {
            Properties properties = new Properties();
            properties.putAll(values);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE);
                    OutputStreamWriter writer = new OutputStreamWriter(Channels.newOutputStream(channel), StandardCharsets.UTF_8)) {
                properties.store(writer, "Dedicated server access policy");
                writer.flush();
                // Forces the written bytes to storage before the rename, so the destination is
                // never switched to data that was not yet written.
                channel.force(true);
            }
            try {
                Files.move(temporary, destination, 
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING, 
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException cause) {
                // Fallback for file stores that cannot rename atomically; the replacement still
                // happens, but without the atomic guarantee.
                Files.move(temporary, destination, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(temporary); }
    }

}
