/*
 * Converts sets of story flags to comma-separated enum names and back.
 */
import java.util.EnumSet;
import java.util.Set;

/** Serializes story flags by enum name rather than by ordinal. */
final class ProgressFlagCodec {
    private ProgressFlagCodec() { }

    static String serialize(Set<StoryFlag> flags) {
        StringBuilder serialized = new StringBuilder();
        // Walks the enum in declaration order rather than the set's order, so equal sets always
        // give the same string; flags must be non-null.
        for (StoryFlag flag : StoryFlag.values()) {
            if (flags.contains(flag)) {
                if (serialized.length() > 0) serialized.append(',');
                serialized.append(flag.name());
            }
        }
        return serialized.toString();
    }

    static EnumSet<StoryFlag> deserialize(String serialized) {
        EnumSet<StoryFlag> flags = EnumSet.noneOf(StoryFlag.class);
        if (serialized == null || serialized.isBlank()) return flags;
        // Pieces are trimmed. A blank piece, as in the middle of 'A,,B', or an unknown name makes
        // valueOf throw and is skipped; duplicates collapse in the set.
        for (String raw : serialized.split(",")) {
            try {
                flags.add(StoryFlag.valueOf(raw.trim()));
            } catch (IllegalArgumentException ignored) {
                // Unknown flag names are skipped.
            }
        }
        return flags;
    }
}
