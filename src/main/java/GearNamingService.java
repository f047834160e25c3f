/**
 * Builds an item display name from a base label, a trimmed prefix, a suffix stripped of a leading
 * "of"/"of the", and an optional etch marker. The two shorter overloads pass null for the shape
 * and/or peripheral slot and delegate to the six-argument form.
 */
final class GearNamingService {
    private GearNamingService() {
    }

    static String displayName(String prefixName, GearType type, String suffixName, String etch) {
        return displayName(prefixName, type, null, null, suffixName, etch);
    }

    static String displayName(String prefixName, GearType type, PeripheralSlot peripheralSlot,
                              String suffixName, String etch) {
        return displayName(prefixName, type, null, peripheralSlot, suffixName, etch);
    }

    static String displayName(String prefixName, GearType type, CoreShape shape,
                              PeripheralSlot peripheralSlot, String suffixName, String etch) {
        StringBuilder name = new StringBuilder();
        // The base label always comes first, whatever the affixes.
        name.append(GearAffixService.gearBaseLabel(type, shape, peripheralSlot));
        String facet = cleanFacetName(prefixName);
        String angle = cleanAngleName(suffixName);
        // Null and blank affixes both end up blank here; with neither present, the fixed text " -
        // Plain Geometry" is used instead of affix labels.
        if (facet.isBlank() && angle.isBlank()) {
            name.append(" - Plain Geometry");
        } else {
            name.append(" - ");
            if (!facet.isBlank()) {
                name.append(Text.t("item.prefix")).append(": ").append(facet);
            }
            // The separator appears only when both are present. Prefix "Sharp" with suffix "of the
            // Arc" gives the base label, " - ", the prefix label, ": Sharp / ", the suffix label,
            // ": Arc".
            if (!facet.isBlank() && !angle.isBlank()) {
                name.append(" / ");
            }
            if (!angle.isBlank()) {
                name.append(Text.t("item.suffix")).append(": ").append(angle);
            }
        }
        // Only a localized marker is appended; the etch string itself never appears in the name.
        if (etch != null && !etch.isBlank()) {
            name.append(" + ").append(Text.t("item.etch"));
        }
        return name.toString();
    }

    private static String cleanFacetName(String prefixName) {
        return prefixName == null ? "" : prefixName.trim();
    }

    private static String cleanAngleName(String suffixName) {
        if (suffixName == null) {
            return "";
        }
        String trimmed = suffixName.trim();
        // "of the " must be tested before "of ", because "of " also matches its start. Matching
        // ignores case, so "Of The Arc" and "of Arc" both become "Arc".
        if (trimmed.regionMatches(true, 0, "of the ", 0, "of the ".length())) {
            return trimmed.substring("of the ".length());
        }
        if (trimmed.regionMatches(true, 0, "of ", 0, "of ".length())) {
            return trimmed.substring("of ".length());
        }
        return trimmed;
    }
}
