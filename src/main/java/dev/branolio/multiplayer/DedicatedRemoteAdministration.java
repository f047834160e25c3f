/*
 * Gates remote admin requests by a per-player role, runs permitted ones through a Backend, and
 * appends each step to a text audit log beside the roles file. Roles are read once in the
 * constructor from a properties file keyed by UUID string into a sorted in-memory map. grant
 * rewrites that file and only then replaces the map. handle looks up the caller's role and checks
 * it. It then either answers STATUS with the backend report, or audits an attempt, executes the
 * operation and audits completion.
 */
package dev.branolio.multiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public final class DedicatedRemoteAdministration {
  /**
   * Supplies the status report and carries out operations. text defaults to the shared UI string
   * lookup.
   */
  public interface Backend {
    default String text(String key) {
      return MultiplayerUiText.text(key);
    }
    String report();
    String execute(AdminProtocol.Operation operation, String argument, String reason)
        throws Exception;
  }
  private final Path rolesPath, auditPath;
  private final Map<String, AdminProtocol.Role> roles = new TreeMap<>();
  private final Backend backend;

  public DedicatedRemoteAdministration(Path rolesPath, Backend backend) throws IOException {
    this.rolesPath = rolesPath;
    // The audit file sits beside the roles file with ".audit" appended, e.g. admins.properties
    // gives admins.properties.audit.
    this.auditPath = rolesPath.resolveSibling(rolesPath.getFileName() + ".audit");
    this.backend = backend;
    if (Files.exists(rolesPath)) {
      // The 64 KiB size cap and 256-entry cap bound startup work. A missing file simply leaves
      // every player at the default role.
      if (Files.size(rolesPath) > 65_536)
        throw new IOException("Admin roles file too large");
      Properties properties = new Properties();
      try (BufferedReader reader = Files.newBufferedReader(rolesPath)) { properties.load(reader); }
      if (properties.size() > 256) throw new IOException("Admin role limit exceeded");
      try {
        for (String name : properties.stringPropertyNames()) {
          // Called only for its exception. A non-UUID key and an unknown role name both throw
          // IllegalArgumentException, which is rethrown as IOException.
          UUID.fromString(name);
          roles.put(name, AdminProtocol.Role.valueOf(properties.getProperty(name)));
        }
      } catch (IllegalArgumentException exception) {
        throw new IOException("Invalid admin roles", exception);
      }
    }
  }
  public AdminProtocol.Role role(String uuid) {
    // Anyone without an entry counts as PLAYER.
    return roles.getOrDefault(uuid, AdminProtocol.Role.PLAYER);
  }
  public String roles() { return roles.toString(); }
  public void grant(String uuid, AdminProtocol.Role role) throws IOException {
    UUID.fromString(uuid);
    if (role == null) throw new IllegalArgumentException("Role required");
    // The 256 cap only blocks adding a new non-PLAYER entry. Changing an existing entry or
    // removing one by granting PLAYER still works.
    if (roles.size() >= 256 && !roles.containsKey(uuid)
        && role != AdminProtocol.Role.PLAYER)
      throw new IllegalArgumentException("Admin role limit reached");
    // Changes are made on a copy, so the live map keeps its old contents if saving throws.
    TreeMap<String,AdminProtocol.Role> updated = new TreeMap<>(roles);
    if (role == AdminProtocol.Role.PLAYER) updated.remove(uuid); else updated.put(uuid, role);
    TreeMap<String,String> file = new TreeMap<>();
    updated.forEach((user, value) -> file.put(user, value.name()));
    // The attempt line is written before saving and the saved line after, so a failed save leaves
    // an attempt with no matching saved line. The actor is always recorded as owner.
    audit("owner", "ROLE", uuid, role.name(), "attempt");
    DedicatedAccessRegistry.save(rolesPath, file);
    roles.clear(); roles.putAll(updated);
    audit("owner", "ROLE", uuid, role.name(), "saved");
  }
  public static boolean permitted(
      AdminProtocol.Role role, AdminProtocol.Operation operation) {
    // PLAYER is refused everything and ADMIN is allowed everything. Any other role gets only
    // status, approve, deny, kick and resync.
    if (role == AdminProtocol.Role.PLAYER) return false;
    if (role == AdminProtocol.Role.ADMIN) return true;
    return operation == AdminProtocol.Operation.STATUS
        || operation == AdminProtocol.Operation.APPROVE
        || operation == AdminProtocol.Operation.DENY
        || operation == AdminProtocol.Operation.KICK
        || operation == AdminProtocol.Operation.RESYNC;
  }
  public AdminProtocol.Response handle(String actor, AdminProtocol.Request request) {
    AdminProtocol.Role role = role(actor);
    if (!permitted(role, request.operation())) {
      // Refused STATUS requests are not audited. A failed audit write is reported on stderr, and
      // the refusal is still returned.
      if (request.operation() != AdminProtocol.Operation.STATUS)
        try {
          audit(actor, request.operation().name(), request.target(),
              request.reason(), "denied");
        } catch (IOException ignored) {
          System.err.println("Could not audit denied admin request");
        }
      return new AdminProtocol.Response(request.sequence(), role,
          backend.text("network.admin.notAuthorized"), "");
    }
    // STATUS needs no backend execute call and no audit. Its payload is the trimmed report.
    if (request.operation() == AdminProtocol.Operation.STATUS)
      return new AdminProtocol.Response(request.sequence(), role, "", report());
    String message;
    try {
      // If this attempt line cannot be written, execute is never called and the generic failure
      // message is returned.
      audit(actor, request.operation().name(), request.target(),
          request.reason(), "attempt");
      message = backend.execute(
          request.operation(), request.target(), request.reason());
      audit(actor, request.operation().name(), request.target(),
          request.reason(), "completed");
    } catch (Exception exception) {
      // Only the exception class name is logged, not its message, and the response still carries a
      // fresh report.
      message = backend.text("network.admin.actionFailed");
      System.err.println("Admin action " + request.operation() + " failed: "
          + exception.getClass().getSimpleName());
    }
    return new AdminProtocol.Response(request.sequence(), role, message, report());
  }
  public void auditMaintenance(String result) throws IOException {
    audit("server", "MAINTENANCE", "", "", result);
  }
  private String report() {
    String value = backend.report();
    return value.length() > 8_000 ? value.substring(0, 8_000) : value;
  }
  private void audit(String actor, String action, String target, String reason, String result)
      throws IOException {
    // toAbsolutePath gives a non-null parent even for a bare file name. Rotation keeps a single
    // older generation (.1), and each rotation overwrites it.
    Files.createDirectories(auditPath.toAbsolutePath().getParent());
    // Rotate the audit log once it exceeds 1 MiB
    if (Files.exists(auditPath) && Files.size(auditPath) > 1_048_576)
      Files.move(auditPath, auditPath.resolveSibling(auditPath.getFileName() + ".1"),
          StandardCopyOption.REPLACE_EXISTING);
    // Fields are space-separated key=value pairs. Actor, target and reason pass through oneLine so
    // a value cannot start a new log line, while action and result come from code.
    String line = Instant.now() + " actor=" + oneLine(actor) + " action=" + action
        + " target=" + oneLine(target) + " reason=" + oneLine(reason) + " result=" + result
        + System.lineSeparator();
    try (FileChannel channel = FileChannel.open(auditPath, StandardOpenOption.CREATE,
        StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
      ByteBuffer buffer = ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8));
      while (buffer.hasRemaining()) channel.write(buffer);
      // force(true) pushes both content and metadata to the device before returning, so a finished
      // line is on disk before the caller proceeds.
      channel.force(true);
    }
  }
  private static String oneLine(String value) {
    // Replaces every control character and the Unicode line and paragraph separators with '?', so
    // "a\nb" becomes "a?b". A null value stays null and is concatenated as "null".
    return value == null ? null : value.replaceAll("[\\p{Cc}\\u2028\\u2029]", "?");
  }
}
