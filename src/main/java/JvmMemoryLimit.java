/*
 * Heap size choices, each with a label key and a size in megabytes; AUTOMATIC carries 0. next
 * cycles with wraparound, and parse turns stored names back into constants.
 */
import java.util.Locale;

enum JvmMemoryLimit {
    AUTOMATIC("options.jvmMemory.auto", 0),
    TWO_GB("options.jvmMemory.2gb", 2048),
    THREE_GB("options.jvmMemory.3gb", 3072),
    FOUR_GB("options.jvmMemory.4gb", 4096),
    SIX_GB("options.jvmMemory.6gb", 6144);

    final String labelKey;
    final int megabytes;

    JvmMemoryLimit(String labelKey, int megabytes) {
        this.labelKey = labelKey; this.megabytes = megabytes;
    }

    JvmMemoryLimit next(int direction) {
        JvmMemoryLimit[] values = values();
        // floorMod wraps both ways: SIX_GB.next(1) gives AUTOMATIC and AUTOMATIC.next(-1) gives
        // SIX_GB.
        return values[Math.floorMod(ordinal() + direction, values.length)];
    }

    static JvmMemoryLimit parse(String value) {
        if (value == null || value.isBlank()) return AUTOMATIC;
        // Matching is by constant name, ignoring case and surrounding spaces, so " four_gb " gives
        // FOUR_GB. Null, blank or unknown text falls back to AUTOMATIC.
        try { return valueOf(value.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return AUTOMATIC; }
    }
}
