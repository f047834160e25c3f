/*
 * Turns a profile into one text string, "EOC_FILTER_1.<name>.<sections>.<pickup rules>", with each
 * part stored as unpadded URL-safe Base64 of UTF-8 text, and parses such a string back. Import
 * first decodes into a fresh profile and only then replaces the target's contents, so a rejected
 * string leaves the target unchanged.
 */
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class GearFilterProfileCodec {
    private static final String PREFIX = "EOC_FILTER_1";
    private static final int MAX_PAYLOAD_LENGTH = 100_000;

    private GearFilterProfileCodec() {}

    static String exportProfile(GearFilterProfile profile) {
        // A null profile exports the defaults: "Unnamed Filter" with no sections and no pickup
        // rules.
        GearFilterProfile source = profile == null ? new GearFilterProfile() : profile;
        return PREFIX + "." + encode(source.name) + "."
                + encode(source.encodeSections()) + "."
                + encode(source.encodePickupRules());
    }

    static boolean importProfile(String text, GearFilterProfile target) {
        if (text == null || target == null || text.length() > MAX_PAYLOAD_LENGTH)
            return false;
        // The URL-safe alphabet has no ".", so the separator is unambiguous. A limit of -1 keeps
        // trailing empty parts, so an empty rule list, which encodes to "", still gives four
        // parts.
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4 || !PREFIX.equals(parts[0])) return false;

        try {
            String name = cleanName(decode(parts[1]));
            String sections = decode(parts[2]);
            String pickupRules = decode(parts[3]);
            GearFilterProfile imported = new GearFilterProfile();
            imported.name = name;
            imported.decodeSections(sections);
            imported.decodePickupRules(pickupRules);

            target.reset();
            target.name = imported.name;
            target.sections.addAll(imported.sections);
            target.pickupRules.addAll(imported.pickupRules);
            return true;
        } catch (IllegalArgumentException corrupted) {
            return false;
        }
    }

    /**
     * Strips control characters, trims, caps the name at 32 characters and trims again; a blank
     * result becomes the default. Example: "  My\tFilter " becomes "MyFilter".
     */
    static String cleanName(String value) {
        if (value == null) return "Unnamed Filter";
        String cleaned = value.replaceAll("[\\p{Cntrl}]", "").trim();
        if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32).trim();
        return cleaned.isBlank() ? "Unnamed Filter" : cleaned;
    }

    private static String encode(String value) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString((value == null ? "" : value)
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
