/*
 * Turns HUD layout snapshots and named profile catalogs into plain strings and back. capture
 * writes "v1|<layout>|WIDGET=1,..." from the layout's own encoding plus the visibility of each
 * toggleable entry, and decode splits that string back apart, with hasSnapshot as the validity
 * test. profiles reads and encodeProfiles writes a "profiles-v1|" catalog of name:snapshot pairs
 * joined by ';', where each side is URL-safe Base64. cleanName normalises names on both paths.
 */
import dev.branolio.ui.HudLayoutService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;

final class HudLayoutSnapshotService {
    private static final String VERSION = "v1";
    private static final String CATALOG_VERSION = "profiles-v1";

    record Snapshot(
            String layout,
            EnumMap<HudLayoutService.Widget, Boolean> visibility
    ) {
        /**
         * decode marks any rejected input by returning both fields as null; an empty layout
         * section still counts as valid.
         */
        boolean valid() {
            return layout != null && visibility != null;
        }
    }

    record NamedProfile(String name, String snapshot) {
    }

    private HudLayoutSnapshotService() {
    }

    static String capture(
            HudLayoutService layout,
            List<HudLayoutEditorController.Entry> entries
    ) {
        StringBuilder visibility = new StringBuilder();
        if (entries != null) {
            for (HudLayoutEditorController.Entry entry : entries) {
                // Entries that are not toggleable are left out, so only toggleable widgets appear
                // in the visibility section.
                if (entry == null || !entry.toggleable()) {
                    continue;
                }
                if (!visibility.isEmpty()) {
                    visibility.append(',');
                }
                visibility.append(entry.widget().name())
                        .append('=')
                        .append(entry.visible() ? '1' : '0');
            }
        }
        // A null layout produces an empty middle section, as in "v1||MINIMAP=0".
        return VERSION + "|" + (layout == null ? "" : layout.encode()) + "|"
                + visibility;
    }

    static Snapshot decode(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return new Snapshot(null, null);
        }
        // The -1 limit keeps trailing empty sections, so "v1||" still splits into three parts; a
        // layout encoding that contains '|' would produce more than three parts and be rejected.
        String[] sections = encoded.split("\\|", -1);
        if (sections.length != 3 || !VERSION.equals(sections[0])) {
            return new Snapshot(null, null);
        }
        EnumMap<HudLayoutService.Widget, Boolean> visibility =
                new EnumMap<>(HudLayoutService.Widget.class);
        if (!sections[2].isBlank()) {
            // Items without '=' and unknown widget names (valueOf throws IllegalArgumentException)
            // are skipped; any value other than "1" reads as hidden.
            for (String item : sections[2].split(",")) {
                String[] pair = item.split("=", 2);
                if (pair.length != 2) {
                    continue;
                }
                try {
                    HudLayoutService.Widget widget =
                            HudLayoutService.Widget.valueOf(pair[0]);
                    visibility.put(widget, "1".equals(pair[1]));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return new Snapshot(sections[1], visibility);
    }

    static boolean hasSnapshot(String encoded) {
        return decode(encoded).valid();
    }

    static List<NamedProfile> profiles(String settings) {
        if (settings == null || settings.isBlank()) {
            return List.of();
        }
        // A bare snapshot stored on its own is read as a one-entry catalog named "Custom 1".
        if (hasSnapshot(settings)) {
            return List.of(new NamedProfile("Custom 1", settings));
        }
        String prefix = CATALOG_VERSION + "|";
        if (!settings.startsWith(prefix)) {
            return List.of();
        }
        List<NamedProfile> profiles = new ArrayList<>();
        String body = settings.substring(prefix.length());
        if (body.isBlank()) {
            return profiles;
        }
        for (String item : body.split(";")) {
            String[] fields = item.split(":", 2);
            if (fields.length != 2) {
                continue;
            }
            try {
                // URL-safe Base64 output never contains ':', ';' or '|', so the separators cannot
                // clash with encoded data; invalid Base64 throws IllegalArgumentException, which
                // drops only that item.
                String name = new String(Base64.getUrlDecoder()
                        .decode(fields[0]), StandardCharsets.UTF_8);
                String snapshot = new String(Base64.getUrlDecoder()
                        .decode(fields[1]), StandardCharsets.UTF_8);
                if (!cleanName(name).isBlank() && hasSnapshot(snapshot)) {
                    profiles.add(new NamedProfile(cleanName(name), snapshot));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return profiles;
    }

    static String encodeProfiles(List<NamedProfile> profiles) {
        StringBuilder encoded = new StringBuilder(CATALOG_VERSION).append('|');
        if (profiles == null) {
            return encoded.toString();
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        for (NamedProfile profile : profiles) {
            if (profile == null || !hasSnapshot(profile.snapshot())) {
                continue;
            }
            String name = cleanName(profile.name());
            if (name.isBlank()) {
                continue;
            }
            // A trailing '|' means nothing has been appended yet, because encoded items never end
            // in that character, so ';' is added only between items.
            if (encoded.charAt(encoded.length() - 1) != '|') {
                encoded.append(';');
            }
            encoded.append(encoder.encodeToString(
                    name.getBytes(StandardCharsets.UTF_8)))
                    .append(':')
                    .append(encoder.encodeToString(
                            profile.snapshot().getBytes(StandardCharsets.UTF_8)));
        }
        return encoded.toString();
    }

    static String cleanName(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder cleaned = new StringBuilder();
        // Keeps at most 32 characters, counted before trimming, and drops ISO control characters
        // instead of replacing them; for example, "  Raid\tSetup " becomes "RaidSetup" because the
        // tab is a control character.
        for (int index = 0; index < value.length() && cleaned.length() < 32;
                index++) {
            char character = value.charAt(index);
            if (Character.isISOControl(character)) {
                continue;
            }
            cleaned.append(character);
        }
        return cleaned.toString().trim().replaceAll("\\s+", " ");
    }
}
