/*
 * Maps passive node ids to (effect id, value) rows read from a pipe-separated text file, with a
 * shared instance that reload replaces. fromLines parses and groups rows by normalized node id;
 * the constructor freezes the grouping. rowsForNode serves file rows first and otherwise derives
 * rows for generated module ids from the archetype catalog. validateDataFile and validateRows
 * report problems as message strings instead of throwing.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PassiveNodeSemanticConfig {
    static final String FILE_NAME = "passive_node_semantics.txt";
    /**
     * Loaded when the class initializes; volatile so a reload on one thread is seen by readers on
     * others.
     */
    private static volatile PassiveNodeSemanticConfig instance = loadDefault();
    private final Map<String, List<Row>> rowsByNodeId;

    record Row(String nodeId, String effectId, double value) {}

    private PassiveNodeSemanticConfig(Map<String, List<Row>> rowsByNodeId) {
        Map<String, List<Row>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Row>> entry : rowsByNodeId.entrySet()) {
            // Each list and the outer map are copied and wrapped, so later changes to the builder
            // map cannot affect this instance.
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.rowsByNodeId = Collections.unmodifiableMap(copy);
    }

    static PassiveNodeSemanticConfig current() {
        return instance;
    }

    static void reload() {
        instance = loadDefault();
    }

    List<Row> rowsForNode(String nodeId) {
        // Lookup is trimmed and lower-cased, so " Node.A " finds rows stored for "node.a".
        String key = normalize(nodeId);
        List<Row> rows = rowsByNodeId.getOrDefault(key, List.of());
        if (!rows.isEmpty()) {
            return rows;
        }
        // Generated rows are used only when the file gave this id no rows; they are rebuilt on
        // every call.
        return generatedRowsForNode(key);
    }

    List<Row> rows() {
        // Rows come out grouped by node, in the order each node id first appeared.
        List<Row> all = new ArrayList<>();
        for (List<Row> rows : rowsByNodeId.values()) {
            all.addAll(rows);
        }
        return Collections.unmodifiableList(all);
    }

    static PassiveNodeSemanticConfig fromLines(List<String> lines) {
        Map<String, List<Row>> rows = new LinkedHashMap<>();
        if (lines == null) {
            return new PassiveNodeSemanticConfig(rows);
        }
        int lineNumber = 0;
        for (String line : lines) {
            lineNumber++;
            // Comments must start with "#" in the first column; an indented "#" line is parsed as
            // data.
            if (line == null || line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "a|b|" yields three parts and then
            // fails as non-numeric rather than as a short row.
            String[] parts = line.split("\\|", -1);
            // A first field of "NodeId" in any case marks a header line and is skipped.
            if (parts.length < 1 || parts[0].isBlank() || "NodeId".equalsIgnoreCase(parts[0])) {
                continue;
            }
            if (parts.length != 3) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                        + " expected 3 fields but found " + parts.length);
            }
            // The stored row keeps the node id as written (trimmed); only the map key is
            // normalized.
            Row row = new Row(parts[0].trim(), parts[1].trim(), parseDouble(parts[2], lineNumber));
            rows.computeIfAbsent(normalize(row.nodeId()), ignored -> new ArrayList<>()).add(row);
        }
        return new PassiveNodeSemanticConfig(rows);
    }

    static List<String> validateDataFile() {
        Path path = dataPath();
        if (!Files.exists(path)) {
            return List.of(FILE_NAME + " was not found");
        }
        try {
            // Any parse failure becomes a single error message; otherwise the parsed rows are
            // checked.
            return validateRows(fromLines(Files.readAllLines(path, StandardCharsets.UTF_8)).rows());
        } catch (Exception ex) {
            return List.of(ex.getMessage());
        }
    }

    static List<String> validateRows(List<Row> rows) {
        List<String> errors = new ArrayList<>();
        Map<String, Boolean> seen = new LinkedHashMap<>();
        PassiveSemanticConfig effects = PassiveSemanticConfig.current();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // Row numbers are 1-based positions in the rows list, which is grouped by node, not
            // file line numbers.
            int rowNumber = i + 1;
            if (row.nodeId() == null || row.nodeId().isBlank()) {
                errors.add("Row " + rowNumber + ": node id cannot be blank");
            }
            if (row.effectId() == null || row.effectId().isBlank()) {
                errors.add("Row " + rowNumber + ": effect id cannot be blank");
            } else if (effects.row(row.effectId()) == null) {
                errors.add("Row " + rowNumber + ": unknown passive semantic effect id " + row.effectId());
            }
            // Duplicates compare normalized node and effect ids, so "A|Fire" and "a|fire "
            // collide.
            if (seen.put(normalize(row.nodeId()) + "|" + normalize(row.effectId()), Boolean.TRUE) != null) {
                errors.add("Row " + rowNumber + ": duplicate node semantic " + row.nodeId() + "|" + row.effectId());
            }
        }
        return errors;
    }

    private static PassiveNodeSemanticConfig loadDefault() {
        Path path = dataPath();
        if (Files.exists(path)) {
            try {
                // Only an IOException falls back to the empty config below; an
                // IllegalArgumentException from fromLines reaches the caller.
                return fromLines(Files.readAllLines(path, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
        return new PassiveNodeSemanticConfig(new LinkedHashMap<>());
    }

    private static Path dataPath() {
        return RuntimeDataPaths.expected(FILE_NAME);
    }

    private static double parseDouble(String value, int lineNumber) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " value must be numeric");
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    // Ids of the form generated.module.<archetype>.<part>.<major|socket> take
    // their rows from the archetype's major or minor semantics.
    private static List<Row> generatedRowsForNode(String key) {
        String prefix = "generated.module.";
        if (!key.startsWith(prefix)) {
            return List.of();
        }
        // The key is already normalized; for "generated.module.bulwark.a.major" the parts are
        // bulwark, a, major, and segments past the third are ignored.
        String[] parts = key.substring(prefix.length()).split("\\.");
        if (parts.length < 3) {
            return List.of();
        }
        String archetypeId = parts[0];
        String suffix = parts[2];
        boolean major = "major".equals(suffix);
        // A "socket" suffix takes the archetype's minor semantics.
        boolean minor = "socket".equals(suffix);
        if (!major && !minor) {
            return List.of();
        }
        PassiveModuleArchetypeCatalog.Definition archetype =
                PassiveModuleArchetypeCatalog.current().definition(archetypeId);
        if (archetype == null) {
            return List.of();
        }

        List<Row> rows = new ArrayList<>();
        for (PassiveModuleArchetypeCatalog.SemanticValue value :
                (major ? archetype.majorSemantics() : archetype.minorSemantics())) {
            // Generated rows carry the normalized key as their node id.
            rows.add(row(key, value.effectId(), value.value()));
        }
        return Collections.unmodifiableList(rows);
    }

    private static Row row(String nodeId, String effectId, double value) {
        return new Row(nodeId, effectId, value);
    }
}
