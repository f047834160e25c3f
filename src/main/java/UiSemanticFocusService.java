/*
 * Turns a primary stat or free text into a Focus: a colour family, an accent colour and the game
 * state that focus prefers to open. forText lowercases the text with the root locale and checks
 * keyword groups in a fixed order, yellow, green, blue, red, then "pull" for geometry, so the
 * first group with a substring hit wins. Both matches methods compare families only, and the NONE
 * family matches nothing.
 */
import java.awt.Color;
import java.util.Locale;

final class UiSemanticFocusService {
    enum Family {
        RED,
        GREEN,
        BLUE,
        YELLOW,
        GEOMETRY,
        NONE
    }

    record Focus(Family family, Color accent, GameState preferredDestination) {
        boolean active() {
            return family != Family.NONE;
        }
    }

    private UiSemanticFocusService() {
    }

    static Focus forPrimaryStat(PrimaryStat stat) {
        if (stat == null) {
            return none();
        }
        return switch (stat) {
            case RED -> new Focus(Family.RED, stat.color, GameState.GEAR);
            case GREEN -> new Focus(Family.GREEN, stat.color, GameState.GEAR);
            case BLUE -> new Focus(Family.BLUE, stat.color, GameState.ACTIVE_SKILLS);
            case YELLOW -> new Focus(Family.YELLOW, stat.color, GameState.ACTIVE_SKILLS);
            default -> none();
        };
    }

    static Focus forText(String text) {
        String lowered = text == null ? "" : text.toLowerCase(Locale.ROOT);
        // Order decides overlaps: "critical damage" holds "crit" and resolves to yellow before the
        // red "damage" test runs; matching is by substring, so "marker" also hits "mark".
        if (containsAny(lowered, "crit", "mark", "branch", "fork", "chain", "yellow")) return forPrimaryStat(PrimaryStat.YELLOW);
        if (containsAny(lowered, "shape", "regen", "leech", "guard", "shield", "defen", "duration", "minion", "autonomy", "green")) return forPrimaryStat(PrimaryStat.GREEN);
        if (containsAny(lowered, "color", "cooldown", "magic", "area", "radius", "field", "surface", "echo", "blue")) return forPrimaryStat(PrimaryStat.BLUE);
        if (containsAny(lowered, "damage", "sunder", "physical", "bleed", "geometry", "knockback", "melee", "red")) return forPrimaryStat(PrimaryStat.RED);
        // Geometry has no PrimaryStat, so its Focus is built here directly with a fixed pale
        // accent.
        if (containsAny(lowered, "pull")) return new Focus(Family.GEOMETRY, new Color(214, 224, 236), GameState.ACTIVE_SKILLS);
        return none();
    }

    static boolean matches(Focus active, Focus candidate) {
        if (active == null || candidate == null || !active.active() || !candidate.active()) {
            return false;
        }
        return candidate.family() == active.family();
    }

    static boolean matches(Focus active, String text) {
        // A null or unmatched text yields NONE, which can never equal an active focus's family, so
        // this returns false.
        return active != null && active.active() && forText(text).family() == active.family();
    }

    static Focus none() {
        // A new Focus is built on each call, with a grey accent and CHARACTER as its preferred
        // state.
        return new Focus(Family.NONE, new Color(150, 164, 180), GameState.CHARACTER);
    }

    private static boolean containsAny(String text, String... keywords) {
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
