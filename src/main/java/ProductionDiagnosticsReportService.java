/*
 * Assembles a plain-text diagnostics report from a Snapshot. It writes a title, four single-line
 * fields, then four sections, each cut to its own character limit. Null or blank values are
 * replaced with fallback text: "Unknown" for lines and "No data" for sections. A null snapshot
 * yields a one-line unavailable message.
 */
import java.util.Locale;

/** Pure, bounded diagnostics report formatting. */
final class ProductionDiagnosticsReportService {
    private static final int MAX_RUN_REPORT_CHARS = 24_000;
    private static final int MAX_PERFORMANCE_REPORT_CHARS = 8_000;

    record Snapshot(
        String version,
        String build,
        String gameState,
        String runtime,
        String display,
        String portal,
        String runReport,
        String autonomyReport,
        String performanceReport
    ) {}

    private ProductionDiagnosticsReportService() {}

    static String format(Snapshot snapshot) {
        if (snapshot == null) return "Echoes of Color diagnostics unavailable\n";
        StringBuilder out = new StringBuilder(2_048);
        out.append("Echoes of Color diagnostics\n");
        line(out, "Build", join(snapshot.version(), snapshot.build()));
        line(out, "State", snapshot.gameState());
        line(out, "Runtime", snapshot.runtime());
        line(out, "Display", snapshot.display());
        // Section limits: portal and autonomy 4,000 characters each, run report 24,000,
        // performance 8,000.
        section(out, "Active portal", snapshot.portal(), 4_000);
        section(out, "Run and build", snapshot.runReport(), MAX_RUN_REPORT_CHARS);
        section(out, "Autonomous evaluation", snapshot.autonomyReport(), 4_000);
        section(out, "Performance", snapshot.performanceReport(), MAX_PERFORMANCE_REPORT_CHARS);
        return out.toString();
    }

    /**
     * Treats the seed as unsigned hex and keeps its last 8 digits. For example, -1 gives
     * "ffffffff" and 255 gives "ff".
     */
    static String shortSeed(long seed) {
        String hex = Long.toUnsignedString(seed, 16).toLowerCase(Locale.ROOT);
        return hex.length() <= 8 ? hex : hex.substring(hex.length() - 8);
    }

    private static void line(StringBuilder out, String label, String value) {
        out.append(label).append(": ").append(safe(value, "Unknown")).append('\n');
    }

    private static void section(StringBuilder out, String title, String value, int limit) {
        out.append('\n').append(title).append('\n');
        out.append(bound(value, limit)).append('\n');
    }

    private static String join(String first, String second) {
        String a = safe(first, "");
        String b = safe(second, "");
        if (a.isBlank()) return b;
        if (b.isBlank()) return a;
        // Version and build are joined with two spaces; if either one is blank, only the other is
        // shown.
        return a + "  " + b;
    }

    private static String bound(String text, int limit) {
        // Text is trimmed before measuring, so surrounding whitespace does not count toward the
        // limit.
        String clean = safe(text, "No data").trim();
        if (clean.length() <= limit) return clean;
        // Over-limit text keeps its first limit − 24 characters, followed by a trim marker. For
        // example, a limit of 4,000 keeps 3,976 characters.
        return clean.substring(0, Math.max(0, limit - 24)) + "\n[report section trimmed]";
    }

    private static String safe(String text, String fallback) {
        return text == null || text.isBlank() ? fallback : text;
    }
}
