/*
 * Case-insensitive multi-term search for filtering gear, mods, map items, recipes and skill nodes.
 * A query is split into lowercase whitespace-separated terms, and a text matches only if it
 * contains every term as a substring, in any order. The domain methods join an object's
 * displayable fields into one space-separated text and pass it to matches. The type-level variants
 * treat an empty query as matching everything, whereas matches itself rejects an empty query.
 * passiveNodeMatches takes terms already split, so a caller can split once and test many nodes.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SearchMatcher {

    private SearchMatcher() {
    }

    static List<String> terms(String query) {
        List<String> result = new ArrayList<>();
        if (query == null) {
            return result;
        }
        // Trimming first avoids a leading empty token; the blank check still drops the single ""
        // that split returns for an empty query. Example: "  Fire  Ring " gives ["fire", "ring"].
        for (String term : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!term.isBlank()) {
                result.add(term);
            }
        }
        return result;
    }

    static boolean matches(String haystack, String query) {
        List<String> terms = terms(query);
        // An empty query matches nothing here; callers that want "show all" for an empty query
        // check isActive first.
        if (terms.isEmpty()) {
            return false;
        }
        // A null haystack becomes empty, so it fails every term.
        String safeHaystack = haystack == null ? "" : haystack.toLowerCase(Locale.ROOT);
        for (String term : terms) {
            if (!safeHaystack.contains(term)) {
                return false;
            }
        }
        return true;
    }

    static boolean isActive(String query) {
        return !terms(query).isEmpty();
    }

    static boolean gearItemMatches(GearItem item, String query) {
        if (item == null) {
            return false;
        }
        // Fields are joined with spaces, and since terms never contain whitespace, a term can't
        // match across two adjacent fields; the optional slot and etched fields become blank
        // rather than absent.
        String text = item.name + " " + item.type.label + " " + (item.peripheralSlot == null ? "" : item.peripheralSlot.label)
            + " " + item.rarity.label + " " + item.prefix + " " + item.suffix + " " + item.prefixEffect + " " + item.suffixEffect
            + " " + nullToBlank(item.etchedAffix) + " " + nullToBlank(item.etchedEffect)
            + " " + GearAffixService.baseIdentity(item).label
            + " " + String.join(" ", ChipService.gearEffectChips(item));
        return matches(text, query);
    }

    static boolean gearModMatches(GearModStack stack, String query) {
        if (stack == null) {
            return false;
        }
        return matches(stack.type.label() + " " + stack.type.description(), query);
    }

    static boolean gearModTypeMatches(GearModType type, String query) {
        // Checked before the null test, so with an empty query even a null type passes.
        if (!isActive(query)) {
            return true;
        }
        if (type == null) {
            return false;
        }
        return matches(type.label() + " " + type.description(), query);
    }

    static boolean mapItemMatches(MapItemStack item, String query, String chipText) {
        if (item == null) {
            return false;
        }
        String text = (item.destinationName == null ? "" : item.destinationName) + " " + item.type.label() + " "
            + item.type.description() + " " + item.rarity.label + " " + chipText;
        return matches(text, query);
    }

    static boolean mapItemTypeMatches(MapItemType type, String query) {
        if (!isActive(query)) {
            return true;
        }
        if (type == null) {
            return false;
        }
        return matches(type.label() + " " + type.description(), query);
    }

    static boolean mapModifierTypeMatches(MapItemType modifierType, String query) {
        if (!isActive(query)) {
            return true;
        }
        // Matches if either the type wrapped as a common, quantity-1 stack with no chip text
        // (which adds the rarity label) or the type's own label and description contains all the
        // terms.
        return mapItemMatches(new MapItemStack(modifierType, Rarity.COMMON, 1), query, "")
            || mapItemTypeMatches(modifierType, query);
    }

    static boolean nexusRecipeMatches(NexusCraftRecipe recipe, String query, String[] chips) {
        if (recipe == null) {
            return false;
        }
        // Output text comes from the first of gearModType, mapItemType or latticeUnlock that is
        // set, and stays empty if none is.
        String output = "";
        if (recipe.gearModType != null) {
            output = recipe.gearModType.label() + " " + recipe.gearModType.description();
        } else if (recipe.mapItemType != null) {
            output = recipe.mapItemType.label() + " " + recipe.mapItemType.description();
        } else if (recipe.latticeUnlock) {
            output = Text.t("lattice.echo.output") + " " + Text.t("lattice.echo.name");
        }
        return matches(
            recipe.name + " " + recipe.description + " " + recipe.rarity.label + " " + output + " " + String.join(" ", chips),
            query
        );
    }

    /**
     * The terms must already be lowercase; only the node text is lowercased here. A null or empty
     * term list matches nothing.
     */
    static boolean passiveNodeMatches(SkillNode node, List<String> lowercaseTerms) {
        if (node == null || lowercaseTerms == null || lowercaseTerms.isEmpty()) {
            return false;
        }
        String text = (node.id + " " + node.name + " " + node.description + " " + node.effect + " " + node.stat.label)
            .toLowerCase(Locale.ROOT);
        for (String term : lowercaseTerms) {
            if (!text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private static String nullToBlank(String value) {
        return value == null ? "" : value;
    }
}
