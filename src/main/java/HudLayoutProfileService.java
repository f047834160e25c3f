/*
 * Computes new top-left screen positions for HUD widgets when a preset layout profile is applied,
 * given each widget's current bounds and the screen size. positions works out three shared anchors
 * once: the side margin, the top of a protected band above the skill bar, and the top of the XP
 * bar. It then hands each entry to the method for the chosen profile. That method places the
 * widget at a fixed offset, centres it horizontally through centered, or positions it relative to
 * those anchors. Nothing is stored between calls, and the result holds one point per widget found
 * in the entries.
 */
import dev.branolio.ui.HudLayoutProfile;
import dev.branolio.ui.HudLayoutService;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.List;

final class HudLayoutProfileService {
    EnumMap<HudLayoutService.Widget, Point> positions(
            HudLayoutProfile profile,
            List<HudLayoutEditorController.Entry> entries,
            int width,
            int height
    ) {
        EnumMap<HudLayoutService.Widget, Point> positions =
                new EnumMap<>(HudLayoutService.Widget.class);
        if (profile == null
                || profile == HudLayoutProfile.DEFAULT
                || profile == HudLayoutProfile.CUSTOM) {
            return positions;
        }
        // READABLE uses a wider 34-pixel side margin, and the other profiles that reach this line
        // use 18.
        int margin = profile == HudLayoutProfile.READABLE ? 34 : 18;
        // Only the skill bar's height is used below; when no entry is a SKILL_BAR, a bar 130
        // pixels high is assumed.
        Rectangle hotbar = entries.stream()
                .filter(entry -> entry.widget() == HudLayoutService.Widget.SKILL_BAR)
                .map(HudLayoutEditorController.Entry::bounds)
                .findFirst()
                .orElse(new Rectangle(0, height - 150, width, 130));
        // Top of the band kept clear for the skill bar plus a gap of 26 (READABLE) or 14; for
        // example, COMPACT at height 1080 with a 130-high bar gives 1080 - 130 - 14 = 936.
        int lowerProtectedTop = height - hotbar.height
                - (profile == HudLayoutProfile.READABLE ? 26 : 14);
        // Only the XP bar's height is used here too, falling back to 48 when no XP_PROGRESS entry
        // exists.
        Rectangle xpBar = entries.stream()
                .filter(entry -> entry.widget() == HudLayoutService.Widget.XP_PROGRESS)
                .map(HudLayoutEditorController.Entry::bounds)
                .findFirst()
                .orElse(new Rectangle(0, lowerProtectedTop - 60, 600, 48));
        // The XP bar sits 12 pixels above the protected band; continuing the example, 936 - 48 -
        // 12 = 876, and several widgets are stacked upward from this value.
        int xpTop = lowerProtectedTop - xpBar.height - 12;

        for (HudLayoutEditorController.Entry entry : entries) {
            Rectangle bounds = entry.bounds();
            Point target = switch (profile) {
                case COMPACT -> compact(entry.widget(), bounds, width, height, margin,
                        lowerProtectedTop, xpTop);
                case COMBAT_FOCUS -> combatFocus(entry.widget(), bounds, width, height,
                        margin, lowerProtectedTop, xpTop);
                case READABLE -> readable(entry.widget(), bounds, width, height, margin,
                        lowerProtectedTop, xpTop);
                // Keeps an entry where it is for any profile value not matched above; DEFAULT and
                // CUSTOM never get here because of the early return.
                default -> bounds.getLocation();
            };
            // The map is keyed by widget, so when two entries share a widget the later entry's
            // position replaces the earlier one.
            positions.put(entry.widget(), target);
        }
        return positions;
    }

    /**
     * COMPACT puts side panels in the corners: MAP_INFO and HOTKEYS go at y 88 on the left and
     * right, while MUSIC_INFO and COMBAT_LOG sit just above the protected band on the same sides.
     * Like the other two profile methods, it is a switch expression over every Widget constant
     * with no default, so a new constant will not compile until each method places it.
     */
    private Point compact(
            HudLayoutService.Widget widget,
            Rectangle bounds,
            int width,
            int height,
            int margin,
            int lowerTop,
            int xpTop
    ) {
        return switch (widget) {
            // The skill bar is re-anchored 14 pixels above the bottom edge, the same gap this
            // profile uses for lowerTop.
            case SKILL_BAR -> centered(width, bounds, height - bounds.height - 14);
            case XP_PROGRESS -> centered(width, bounds, xpTop);
            case MINIMAP -> new Point(width - bounds.width - margin, 196);
            case MAP_INFO, MUSIC_INFO -> new Point(
                    margin,
                    widget == HudLayoutService.Widget.MAP_INFO
                            ? 88
                            : lowerTop - bounds.height - 14
            );
            case HOTKEYS, COMBAT_LOG -> new Point(
                    width - bounds.width - margin,
                    widget == HudLayoutService.Widget.HOTKEYS
                            ? 88
                            : lowerTop - bounds.height - 14
            );
            case COLOR_VITALS, NOTIFICATIONS -> centered(
                    width,
                    bounds,
                    widget == HudLayoutService.Widget.COLOR_VITALS ? 88 : 140
            );
            case ENEMY_HEALTH -> centered(width, bounds, 14);
            case PORTAL_OBJECTIVE -> new Point(margin, 226);
            case EVENT_OBJECTIVE -> centered(width, bounds, 214);
            case PORTAL_BRIEFING -> centered(width, bounds, 154);
            case COMBAT_ALERTS -> centered(width, bounds, xpTop - bounds.height - 90);
            case AUDIO_CAPTIONS -> centered(width, bounds, xpTop - bounds.height - 132);
            case FLOOR_TYPES -> centered(width, bounds, 126);
            case SIGNAL_FAULT -> centered(width, bounds, 158);
            case PORTAL_CONTINUE -> centered(width, bounds, 195);
            case NEXUS_BUILD_TOOLS -> centered(width, bounds, 232);
            // BUFFS ends 132 pixels left of the screen centre and DEBUFFS starts 100 pixels right
            // of it, both resting 10 pixels above the protected band.
            case BUFFS -> new Point(width / 2 - bounds.width - 132, lowerTop - bounds.height - 10);
            case DEBUFFS -> new Point(width / 2 + 100, lowerTop - bounds.height - 10);
            case BUILD_EFFECTS -> centered(width, bounds, xpTop - bounds.height - 48);
            case PROTECTION -> centered(width, bounds, xpTop - bounds.height - 10);
            // Capped at y 540 so the party panel does not drift toward the bottom on tall screens;
            // for example, lowerTop 936 with a 200-high panel gives 722, so 540 is used.
            case PARTY -> new Point(width - bounds.width - margin,
                    Math.min(540, lowerTop - bounds.height - 14));
            case MINIONS -> new Point(margin, lowerTop - bounds.height - 96);
            case GEAR_COMPARISON -> new Point(width - bounds.width - margin,
                    height / 2 - bounds.height / 2);
            // Held at y 88 or lower, so the graph never starts above the row of panels placed at
            // 88, even when the protected band is high on a short screen.
            case PROFILER_GRAPH -> new Point(margin,
                    Math.max(88, lowerTop - bounds.height - 110));
            case PROFILER_DETAILS -> new Point(margin, 18);
            case AUTONOMY -> new Point(margin, 150);
        };
    }

    /**
     * COMBAT_FOCUS follows COMPACT for most widgets, but centres COMBAT_LOG, MINIONS and
     * PROFILER_GRAPH vertically, moves MUSIC_INFO to a fixed y of 224, lowers NOTIFICATIONS to
     * 164, and narrows the BUFFS offset to 100 so buffs and debuffs sit symmetrically about the
     * centre.
     */
    private Point combatFocus(
            HudLayoutService.Widget widget,
            Rectangle bounds,
            int width,
            int height,
            int margin,
            int lowerTop,
            int xpTop
    ) {
        return switch (widget) {
            case SKILL_BAR -> centered(width, bounds, height - bounds.height - 14);
            case XP_PROGRESS -> centered(width, bounds, xpTop);
            case MINIMAP -> new Point(width - bounds.width - margin, 196);
            case MAP_INFO -> new Point(margin, 88);
            case MUSIC_INFO -> new Point(margin, 224);
            case HOTKEYS -> new Point(width - bounds.width - margin, 88);
            // Vertical centring: half the screen height minus half the widget height, with both
            // halves rounded down by integer division.
            case COMBAT_LOG -> new Point(width - bounds.width - margin,
                    height / 2 - bounds.height / 2);
            case COLOR_VITALS -> centered(width, bounds, 88);
            case NOTIFICATIONS -> centered(width, bounds, 164);
            case ENEMY_HEALTH -> centered(width, bounds, 14);
            case PORTAL_OBJECTIVE -> new Point(margin, 226);
            case EVENT_OBJECTIVE -> centered(width, bounds, 214);
            case PORTAL_BRIEFING -> centered(width, bounds, 154);
            case COMBAT_ALERTS -> centered(width, bounds, xpTop - bounds.height - 90);
            case AUDIO_CAPTIONS -> centered(width, bounds, xpTop - bounds.height - 132);
            case FLOOR_TYPES -> centered(width, bounds, 126);
            case SIGNAL_FAULT -> centered(width, bounds, 158);
            case PORTAL_CONTINUE -> centered(width, bounds, 195);
            case NEXUS_BUILD_TOOLS -> centered(width, bounds, 232);
            case BUFFS -> new Point(width / 2 - bounds.width - 100, lowerTop - bounds.height - 10);
            case DEBUFFS -> new Point(width / 2 + 100, lowerTop - bounds.height - 10);
            case BUILD_EFFECTS -> centered(width, bounds, xpTop - bounds.height - 48);
            case PROTECTION -> centered(width, bounds, xpTop - bounds.height - 10);
            case PARTY -> new Point(width - bounds.width - margin,
                    Math.min(540, lowerTop - bounds.height - 14));
            case MINIONS -> new Point(margin, height / 2 - bounds.height / 2);
            case GEAR_COMPARISON -> new Point(width - bounds.width - margin,
                    height / 2 - bounds.height / 2);
            case PROFILER_GRAPH -> new Point(margin, height / 2 - bounds.height / 2);
            case PROFILER_DETAILS -> new Point(margin, 18);
            case AUTONOMY -> new Point(margin, 150);
        };
    }

    /**
     * READABLE uses the same arrangement with larger gaps and offsets, such as 96 instead of 88
     * and 18 instead of 14; its skill bar sits 26 pixels from the bottom, the same gap used for
     * lowerTop in this profile.
     */
    private Point readable(
            HudLayoutService.Widget widget,
            Rectangle bounds,
            int width,
            int height,
            int margin,
            int lowerTop,
            int xpTop
    ) {
        return switch (widget) {
            case SKILL_BAR -> centered(width, bounds, height - bounds.height - 26);
            case XP_PROGRESS -> centered(width, bounds, xpTop);
            case MINIMAP -> new Point(width - bounds.width - margin, 214);
            case MAP_INFO -> new Point(margin, 96);
            case MUSIC_INFO -> new Point(margin, lowerTop - bounds.height - 18);
            case HOTKEYS -> new Point(width - bounds.width - margin, 96);
            case COMBAT_LOG -> new Point(width - bounds.width - margin,
                    lowerTop - bounds.height - 18);
            case COLOR_VITALS -> centered(width, bounds, 96);
            case NOTIFICATIONS -> centered(width, bounds, 164);
            case ENEMY_HEALTH -> centered(width, bounds, 18);
            case PORTAL_OBJECTIVE -> new Point(margin, 244);
            case EVENT_OBJECTIVE -> centered(width, bounds, 232);
            case PORTAL_BRIEFING -> centered(width, bounds, 172);
            case COMBAT_ALERTS -> centered(width, bounds, xpTop - bounds.height - 102);
            case AUDIO_CAPTIONS -> centered(width, bounds, xpTop - bounds.height - 146);
            case FLOOR_TYPES -> centered(width, bounds, 138);
            case SIGNAL_FAULT -> centered(width, bounds, 172);
            case PORTAL_CONTINUE -> centered(width, bounds, 211);
            case NEXUS_BUILD_TOOLS -> centered(width, bounds, 250);
            case BUFFS -> new Point(width / 2 - bounds.width - 100, lowerTop - bounds.height - 10);
            case DEBUFFS -> new Point(width / 2 + 100, lowerTop - bounds.height - 10);
            case BUILD_EFFECTS -> centered(width, bounds, xpTop - bounds.height - 48);
            case PROTECTION -> centered(width, bounds, xpTop - bounds.height - 10);
            // Same cap as in the other profiles, here at 558 with an 18-pixel gap.
            case PARTY -> new Point(width - bounds.width - margin,
                    Math.min(558, lowerTop - bounds.height - 18));
            case MINIONS -> new Point(margin, lowerTop - bounds.height - 112);
            case GEAR_COMPARISON -> new Point(width - bounds.width - margin,
                    height / 2 - bounds.height / 2);
            case PROFILER_GRAPH -> new Point(margin,
                    Math.max(96, lowerTop - bounds.height - 120));
            case PROFILER_DETAILS -> new Point(margin, 24);
            case AUTONOMY -> new Point(margin, 164);
        };
    }

    /**
     * Centres horizontally only and passes y through unchanged; for example, width 1920 and a
     * 600-wide widget give x = (1920 - 600) / 2 = 660. A widget wider than the screen gets a
     * negative x.
     */
    private Point centered(int width, Rectangle bounds, int y) {
        return new Point((width - bounds.width) / 2, y);
    }
}
