/*
 * Static helpers for the character build screen: they look up shape templates, work out starting
 * stats from colour points, build localized labels and inspection text, and paint small chips and
 * markers with Graphics2D. An inspected section is built by sectionDetails, which merges mechanic
 * facts by type (aggregateCharacterMechanics), keeps those of the section's group
 * (characterMechanicGroupMatches) and lays them out with sectionInspection; detailLines then wraps
 * that text to a width. No mutable state is shared; the only fields are constant arrays.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CharacterBuildSupport {
    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private CharacterBuildSupport() {}

    /**
     * Shape-specific data here and below comes from the template that ShapeTemplates.get returns
     * for the shape.
     */
    static SkillSlot[] createSkillLoadout(ShapeChoice shape) {
        return ShapeTemplates.get(shape).createSkillLoadout();
    }

    static ActiveSkill[] createActiveSkills(ShapeChoice shape) {
        return ShapeTemplates.get(shape).createActiveSkills();
    }

    /**
     * The switch expression has no default, so every ShapeFragmentDef constant needs a case for
     * this to compile. Four fragments reuse primary stat colours and the other four use fixed RGB
     * values.
     */
    static Color shapeFragmentColor(ShapeFragmentDef fragment) {
        return switch (fragment) {
            case RED_VERTEX -> PrimaryStat.RED.color;
            case BLUE_VECTOR -> PrimaryStat.BLUE.color;
            case GREEN_ARC -> PrimaryStat.GREEN.color;
            case VIOLET_LATTICE -> new Color(184, 142, 255);
            case GOLDEN_PERIMETER -> PrimaryStat.YELLOW.color;
            case SILVER_CHORD -> new Color(210, 220, 232);
            case BLACK_VECTOR -> new Color(120, 124, 142);
            case WHITE_CORE -> new Color(245, 248, 255);
        };
    }

    static Color mixedPrimaryStatColor(int red, int green, int blue, int yellow) {
        // Each channel is the average of the four accessibility colours, weighted by point counts
        // and truncated by integer division. For red=3 and blue=1 each channel is (3×red +
        // 1×blue)/4. The floor of 1 on total means all-zero points give black rather than a
        // division by zero.
        int total = Math.max(1, red + green + blue + yellow);
        Color rColor = AccessibilitySettings.primaryColor(PrimaryStat.RED);
        Color gColor = AccessibilitySettings.primaryColor(PrimaryStat.GREEN);
        Color bColor = AccessibilitySettings.primaryColor(PrimaryStat.BLUE);
        Color yColor = AccessibilitySettings.primaryColor(PrimaryStat.YELLOW);
        int r = (rColor.getRed() * red + gColor.getRed() * green + bColor.getRed() * blue + yColor.getRed() * yellow) / total;
        int g = (rColor.getGreen() * red + gColor.getGreen() * green + bColor.getGreen() * blue + yColor.getGreen() * yellow) / total;
        int b = (rColor.getBlue() * red + gColor.getBlue() * green + bColor.getBlue() * blue + yColor.getBlue() * yellow) / total;
        return new Color(r, g, b);
    }

    static int skillBarOuterTopPadding() {
        return 28;
    }

    static String levelLabel(int level) {
        String[] keys = {"options.level.low", "options.level.standard", "options.level.high"};
        // The level is clamped to 0..2, so -1 reads as low and 5 as high.
        return Text.t(keys[Math.max(0, Math.min(keys.length - 1, level))]);
    }

    static String colorResonanceTag(double multiplier) {
        // The small margin above 1.0 treats multipliers at or a hair over 1 as dormant. A
        // multiplier of 1.25 gives "+" plus formatPercent(25.0) plus "%".
        if (multiplier <= 1.0001) {
            return Text.t("character.resonance.dormant");
        }
        return "+" + CharacterCombatTooltipService.formatPercent((multiplier - 1.0) * 100.0) + "%";
    }

    static String buildFavorTag(SemanticDescriptor descriptor) {
        // A null descriptor and a descriptor with no tags both give the plain direct label.
        // Otherwise up to three top tags are joined with commas into the template.
        List<String> tags = descriptor == null ? List.of() : descriptor.topTags(3);
        if (tags.isEmpty()) {
            return Text.t("character.buildIdentity.direct");
        }
        return Text.f("character.buildIdentity.tags", String.join(", ", tags));
    }

    static String buildFavorTooltip(SemanticDescriptor descriptor) {
        StringBuilder text = new StringBuilder(Text.t("character.buildIdentity.title"));
        // There are three newline-separated lines: the title, then the favors line (asked for with
        // 8) or the direct text when the descriptor is null, then the sources note.
        text.append("\n").append(descriptor == null ? Text.t("character.buildIdentity.favorsDirect") : descriptor.favorsLine(8));
        text.append("\n").append(Text.t("character.buildIdentity.sources"));
        return text.toString();
    }

    static int metricRowHeight() {
        // The row is the label font size plus 15 pixels of padding, and never shorter than 27. A
        // 12-point font gives 27, so a closed section's four rows fit its viewport at 720 pixels high.
        return Math.max(27, UiTheme.LABEL.getSize() + 15);
    }

    static Rectangle sectionInspectBounds(Rectangle section) {
        // The 74×24 button is anchored 90 px left of the right edge, which leaves a 16 px right
        // margin, and sits 8 px below the top.
        return new Rectangle(section.x + section.width - 90, section.y + 8, 74, 24);
    }

    static String sectionInspection(String title, String[] defaults, String[] overrides) {
        StringBuilder inspection = new StringBuilder(title);
        // The defaults decide how many paragraphs there are, each after a blank line. An override
        // replaces the default at the same index only when it is non-null and non-blank. Missing
        // overrides fall back to the default, and overrides past the last default are ignored.
        for (int i = 0; i < defaults.length; i++) {
            inspection.append("\n\n").append(i < overrides.length && overrides[i] != null && !overrides[i].isBlank()
                    ? overrides[i]
                    : defaults[i]);
        }
        return inspection.toString();
    }

    /** The Build tab's four sections in grid order (two columns, two rows), and the mechanic group each collects. */
    static final String[] SECTION_KEYS = {"character.section.offense", "character.section.survival",
            "character.section.flow", "character.section.interactions"};
    /**
     * This is parallel to SECTION_KEYS by index. Each entry is the group name that
     * characterMechanicGroupMatches checks.
     */
    private static final String[] SECTION_GROUPS = {"offense", "survival", "flow", "progression"};

    /**
     * An inspected section: its title, each metric line (or the line's fuller explanation where it
     * has one), then the build's mechanics of the section's group, aggregated by type.
     */
    static String sectionDetails(int section, String[] lines, String[] explanations,
                                 List<ChipService.MechanicFact> facts) {
        // The metric lines fill the first positions, so the explanations, used as overrides by
        // index, line up with them. Chip labels come after. The section must be 0..3 or the array
        // lookups throw.
        List<String> defaults = new ArrayList<>(List.of(lines));
        for (ChipService.MechanicFact fact : aggregateCharacterMechanics(facts)) {
            if (characterMechanicGroupMatches(SECTION_GROUPS[section], fact)) {
                defaults.add(fact.chipLabel());
            }
        }
        return sectionInspection(Text.t(SECTION_KEYS[section]), defaults.toArray(new String[0]), explanations);
    }

    /** A colour resonance explained: its title, then what it adds now, or while dormant what wakes it. */
    static String resonanceExplanation(String resonance, double multiplier) {
        // The localization keys are built from the resonance name. For "green" they are
        // character.resonance.greenTitle and character.resonance.greenDormant.
        return Text.t("character.resonance." + resonance + "Title") + "\n" + (multiplier <= 1.0001
                ? Text.t("character.resonance." + resonance + "Dormant")
                : Text.f("character.resonance.active", CharacterCombatTooltipService.formatPercent((multiplier - 1.0) * 100.0)));
    }

    /** Red's direct force: the damage each point of Red adds. */
    static String redResonanceExplanation() {
        return Text.t("character.resonance.redTitle") + "\n" + Text.f("character.resonance.redBody",
                CharacterCombatTooltipService.formatPercent(ColorSystemBalance.RED_DAMAGE_PER_POINT));
    }

    /** An inspection's lines as a section lists them: wrapped to the width in g's font, blank separators left out. */
    static List<String> detailLines(String details, Graphics2D g, int width) {
        List<String> lines = new ArrayList<>();
        // Null details give an empty list. Each newline-separated line is wrapped on its own, so
        // wrapping never joins text across lines.
        for (String line : details == null ? new String[0] : details.split("\n")) {
            lines.addAll(PresentationSupport.wrappedTextLines(g, line, width));
        }
        return lines;
    }

    static void drawMetricChip(Graphics2D g, Rectangle bounds, String text, Color accent) {
        // Drawing happens on a clipped copy, so colour, font and clip changes never reach the
        // caller's graphics. The finally block disposes the copy even if a draw call throws.
        Graphics2D chip = (Graphics2D) g.create();
        try {
            chip.clip(bounds);
            chip.setColor(new Color(12, 25, 33));
            chip.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 7, 7);
            chip.setColor(UiTheme.withAlpha(accent, 160));
            chip.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 7, 7);
            chip.fillRect(bounds.x + 5, bounds.y + bounds.height / 2 - 2, 4, 4);
            chip.setFont(UiTheme.LABEL);
            chip.setColor(UiTheme.TEXT_PRIMARY);
            FontMetrics fm = chip.getFontMetrics();
            // The baseline is the top of the centred text box plus the ascent. For a height of 27,
            // a font height of 15 and an ascent of 12, textY is y + 6 + 12.
            int textY = bounds.y + (bounds.height - fm.getHeight()) / 2 + fm.getAscent();
            // Text starts at x+15, past the 4 px square at x+5. The fit width subtracts 24 (15 on
            // the left, 9 on the right) and never drops below 1.
            chip.drawString(PresentationSupport.fitText(chip, text, Math.max(1, bounds.width - 24)), bounds.x + 15, textY);
        } finally {
            chip.dispose();
        }
    }

    static boolean shouldBuildCharacterTooltips(Rectangle bounds) {
        return true;
    }

    static void addSource(List<String> sources, String source) {
        // Insertion order is kept and duplicates are dropped, using a linear contains check.
        if (!sources.contains(source)) {
            sources.add(source);
        }
    }

    static void drawPrimaryStatCue(Graphics2D g, PrimaryStat stat, int x, int y, int size) {
        // Each stat gets its own glyph, so colour is not the only cue: a rising diagonal, a
        // circle, a horizontal bar, or a plus. Other stats draw nothing. Colour and stroke are set
        // on g itself, so they stay changed for the caller.
        g.setColor(new Color(8, 11, 16, 225));
        g.setStroke(new BasicStroke(1.4F));
        if (stat == PrimaryStat.RED) {
            g.drawLine(x + 2, y + size - 2, x + size - 2, y + 2);
        } else if (stat == PrimaryStat.GREEN) {
            g.drawOval(x + 2, y + 2, size - 4, size - 4);
        } else if (stat == PrimaryStat.BLUE) {
            g.drawLine(x + 2, y + size / 2, x + size - 2, y + size / 2);
        } else if (stat == PrimaryStat.YELLOW) {
            g.drawLine(x + 2, y + size / 2, x + size - 2, y + size / 2);
            g.drawLine(x + size / 2, y + 2, x + size / 2, y + size - 2);
        }
    }

    static List<ChipService.MechanicFact> aggregateCharacterMechanics(List<ChipService.MechanicFact> facts) {
        // The LinkedHashMap keeps each type at its first appearance. For [DAMAGE_HIT a, RADIUS b,
        // DAMAGE_HIT c] the result is [a.combine(c), b]. Null facts are skipped.
        Map<ChipService.MechanicType, ChipService.MechanicFact> totals = new LinkedHashMap<>();
        for (ChipService.MechanicFact fact : facts) {
            if (fact == null) {
                continue;
            }
            ChipService.MechanicFact current = totals.get(fact.type);
            totals.put(fact.type, current == null ? fact : current.combine(fact));
        }
        return new ArrayList<>(totals.values());
    }

    static boolean characterMechanicGroupMatches(String group, ChipService.MechanicFact fact) {
        // An unknown group returns false, and a null group throws, as any String switch does.
        // Mechanic types listed under no group show up in no section.
        return switch (group) {
            case "offense" -> fact.type == ChipService.MechanicType.DAMAGE_HIT
                    || fact.type == ChipService.MechanicType.CRIT_CHANCE
                    || fact.type == ChipService.MechanicType.SKILL_DAMAGE
                    || fact.type == ChipService.MechanicType.SUNDER_DAMAGE
                    || fact.type == ChipService.MechanicType.NEXT_SKILL_DAMAGE
                    || fact.type == ChipService.MechanicType.DOT_DAMAGE
                    || fact.type == ChipService.MechanicType.SUNDER_APPLY
                    || fact.type == ChipService.MechanicType.FORK_COUNT
                    || fact.type == ChipService.MechanicType.CHAIN_COUNT
                    || fact.type == ChipService.MechanicType.PIERCE_COUNT
                    || fact.type == ChipService.MechanicType.NOVA
                    || fact.type == ChipService.MechanicType.TRIGGERED_PROJECTILE;
            case "survival" -> fact.type == ChipService.MechanicType.DAMAGE_REDUCTION
                    || fact.type == ChipService.MechanicType.SHIELD_CAPACITY
                    || fact.type == ChipService.MechanicType.NEGATE_CHANCE
                    || fact.type == ChipService.MechanicType.DAMAGE_ABSORB
                    || fact.type == ChipService.MechanicType.PROJECTILE_ABSORB
                    || fact.type == ChipService.MechanicType.SHAPE_RESTORE
                    || fact.type == ChipService.MechanicType.DEFENSE
                    || fact.type == ChipService.MechanicType.SLOW_APPLY
                    || fact.type == ChipService.MechanicType.CONTROL;
            case "flow" -> fact.type == ChipService.MechanicType.COOLDOWN_FRAMES
                    || fact.type == ChipService.MechanicType.COLOR_COST
                    || fact.type == ChipService.MechanicType.NO_COLOR_COST
                    || fact.type == ChipService.MechanicType.MOVE_SPEED
                    || fact.type == ChipService.MechanicType.MOBILITY
                    || fact.type == ChipService.MechanicType.DURATION_SECONDS
                    || fact.type == ChipService.MechanicType.RADIUS
                    || fact.type == ChipService.MechanicType.RANGE
                    || fact.type == ChipService.MechanicType.AREA_EFFECT;
            case "progression" -> fact.type == ChipService.MechanicType.RARE_FIND
                    || fact.type == ChipService.MechanicType.VENOM_RANGE
                    || fact.type == ChipService.MechanicType.VENOM_CHANCE
                    || fact.type == ChipService.MechanicType.VENOM_STACK
                    || fact.type == ChipService.MechanicType.VENOM_DETONATE
                    || fact.type == ChipService.MechanicType.ECHO_CHANCE
                    || fact.type == ChipService.MechanicType.ECHO_REVERSAL;
            default -> false;
        };
    }

    static Rectangle characterSectionViewportBounds(Rectangle section) {
        // The viewport is inset 16 px on each side, starts 37 px below the section top, and leaves
        // 12 px at the bottom, which is why the height shrinks by 49.
        return new Rectangle(
                section.x + 16,
                section.y + 37,
                section.width - 32,
                section.height - 49);
    }

    static int activeSkillNodeWidth() {
        return 184;
    }

    static int activeSkillNodeHeight() {
        return 182;
    }

    static int activeSkillVisibleModifierCountForSkill(ActiveSkill skill) {
        if (skill == null) {
            return 0;
        }
        int count = 0;
        // A modifier counts only when a detail entry exists at the same index and the registry
        // reports that detail's name as implemented. Modifiers past the end of the detail array
        // are skipped.
        for (int i = 0; i < skill.modifiers.length; i++) {
            if (i >= skill.modifierDetails.length || !ActionGlyphEffectRegistry.isImplemented(skill.modifierDetails[i].name)) {
                continue;
            }
            count++;
        }
        return count;
    }

    static void drawActiveSkillSelectionMarker(Graphics2D g, Rectangle node, Color accent) {
        Graphics2D marker = (Graphics2D) g.create();
        marker.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The diameter is a tenth of the node width, clamped to 12..18, so a 184-wide node gets
        // 18. The marker sits 12 px in from the right edge and 10 px down. The shadow is offset
        // (2,3), and the ring is drawn 2 px outside the fill.
        int size = Math.max(12, Math.min(18, node.width / 10));
        int x = node.x + node.width - size - 12;
        int y = node.y + 10;
        marker.setColor(new Color(0, 0, 0, 135));
        marker.fillOval(x + 2, y + 3, size, size);
        marker.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 230));
        marker.fillOval(x, y, size, size);
        marker.setColor(new Color(255, 248, 220, 220));
        marker.setStroke(new BasicStroke(Math.max(1.4F, size / 7.0F), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        marker.drawOval(x - 2, y - 2, size + 4, size + 4);
        marker.dispose();
    }

    static String primaryStatEffect(PrimaryStat stat) {
        if (stat == PrimaryStat.RED) {
            return Text.t("character.effect.red");
        }
        if (stat == PrimaryStat.GREEN) {
            return Text.t("character.effect.green");
        }
        if (stat == PrimaryStat.BLUE) {
            return Text.t("character.effect.blue");
        }
        if (stat == PrimaryStat.PRISMATIC) {
            return Text.t("character.effect.allColors");
        }
        if (stat == PrimaryStat.COMMON) {
            return Text.t("character.effect.common");
        }
        // Any stat not matched above, including YELLOW, gets the yellow effect text.
        return Text.t("character.effect.yellow");
    }

    static void addTag(java.util.List<String> tags, String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    static boolean skillMetricUsesDamageScaling(String metric) {
        // Matching is case-insensitive and by substring. "hit" counts only at the start or when
        // followed by a space, so a word like "white" does not match through it.
        String check = metric.toLowerCase(Locale.ROOT);
        return check.contains("damage")
                || check.contains("hit ")
                || check.startsWith("hit")
                || check.contains("tick")
                || check.contains("pulse")
                || check.contains("burst")
                || check.contains("fracture")
                || check.contains("spear")
                || check.contains("shard")
                || check.contains("meteor")
                || check.contains("center")
                || check.contains("aftershock");
    }

    static String normalizeSkillMetricText(String metric) {
        int split = metric.indexOf(' ');
        // Text is returned unchanged when it has no space, starts with a space, already contains a
        // colon, has a blank value, or has a key not in the list below.
        if (split <= 0 || metric.contains(":")) {
            return metric;
        }
        String key = metric.substring(0, split).trim();
        String value = metric.substring(split + 1).trim();
        if (value.isBlank()) {
            return metric;
        }
        if (key.equals("Damage/hit")
                || key.equals("Cooldown")
                || key.equals("Duration")
                || key.equals("Radius")
                || key.equals("Range")
                || key.equals("Pulse")
                || key.equals("Center")
                || key.equals("Tick")
                || key.equals("Brace")
                || key.equals("Contact")
                || key.equals("Follow-through")
                || key.equals("Aftershock")
                || key.equals("Reservoir")) {
            // The key gets a colon after it, so "Cooldown 3.2s" becomes "Cooldown: 3.2s".
            return key + ": " + value;
        }
        return metric;
    }

    static int shapeBasePrimaryStat(ShapeChoice shape, PrimaryStat stat) {
        return ShapeTemplates.get(shape).baseStat(stat);
    }

    static double startingMaxShape(int shapePoints) {
        // Each shape point adds 8 to a base of 92, so 5 points give 132.
        return 92 + shapePoints * 8;
    }

    static double startingMaxColor(int colorPoints) {
        // Each colour point adds 5 to a base of 48, so 5 points give 73.
        return 48 + colorPoints * 5;
    }

    static double startingStrikeDamage(ShapeChoice shape, int redPoints, int basePlayerDamage, int redStatLevel) {
        return 14.0
                + redPoints * ColorSystemBalance.RED_DAMAGE_PER_POINT;
    }

    static int startingSkillCooldown(SkillSlot slot, int redPoints, int branchId) {
        // Each red point cuts the cooldown by 0.6%, capped at 32%, 46% or 55% by branch, and the
        // result is floored at 18, 70 or 42 frames. On branch 0 with 40 points, 120 frames become
        // round(91.2) = 91. With 60 points the cap of 0.32 gives 82.
        double brakeCap = branchId == 0 ? 0.32 : branchId == 1 ? 0.46 : 0.55;
        double reduction = Math.min(brakeCap, redPoints * 0.006);
        int floor = branchId == 0 ? 18 : branchId == 1 ? 70 : 42;
        return Math.max(floor, (int) Math.round(slot.cooldownFrames * (1.0 - reduction)));
    }

    static double startingShapeRegenPerSecond(int greenPoints) {
        // Each green point adds 0.12 to a base of 0.70, so 10 points give 1.90.
        return 0.70 + greenPoints * 0.12;
    }

    static double startingColorRegenPerSecond(int bluePoints) {
        return PlayerResourceBalance.colorRegenPerSecond(1, bluePoints, 0.0);
    }

    static double startingCritChance(int yellowPoints) {
        // There is a 3% base plus the per-point gain, and the sum never exceeds the yellow cap.
        return Math.min(ColorSystemBalance.YELLOW_CRIT_CHANCE_CAP,
                0.03 + yellowPoints * ColorSystemBalance.YELLOW_CRIT_CHANCE_PER_POINT);
    }

    static String shapeIdentityTitle(ShapeChoice shape) {
        return ShapeTemplates.get(shape).identityTitle;
    }

    static String shapeIdentityText(ShapeChoice shape) {
        return ShapeTemplates.get(shape).identityText;
    }

    static void applySkillTagsToProfile(BuildProfile profile, java.util.List<String> tags, int level) {
        // Levels 0 to 3 scale by 0.55, 0.85, 0.95 and 1.10. Any other level, including negatives
        // and 4 or more, uses 0.30. Each tag group adds once however many of its tags appear, and
        // the weights add to what the profile already holds.
        double mult = level == 0 ? 0.55 : level == 1 ? 0.85 : level == 2 ? 0.95 : level == 3 ? 1.10 : 0.30;
        if (tags.contains("Physical")) profile.physicalWeight += 0.18 * mult;
        if (tags.contains("Red")) profile.redWeight += 0.70 * mult;
        if (tags.contains("Green")) profile.greenWeight += 0.70 * mult;
        if (tags.contains("Blue")) profile.blueWeight += 0.70 * mult;
        if (tags.contains("Yellow")) profile.yellowWeight += 0.55 * mult;
        if (tags.contains("Shape")) profile.shapeWeight += 0.035 * mult;
        if (tags.contains("Regen")) profile.shapeWeight += 0.025 * mult;
        if (tags.contains("Magic") || tags.contains("Viral") || tags.contains("Poison") || tags.contains("DoT")) profile.magicWeight += 0.18 * mult;
        if (tags.contains("Projectile") || tags.contains("Fork") || tags.contains("Chain") || tags.contains("Pierce")) {
            profile.physicalWeight += 0.12 * mult;
            profile.cooldownWeight += 16.0 * mult;
        }
        if (tags.contains("Leech") || tags.contains("Heal") || tags.contains("Defense") || tags.contains("Absorb") || tags.contains("Barrier") || tags.contains("Aura") || tags.contains("Zone")) {
            profile.shapeWeight += 0.015 * mult;
        }
        if (tags.contains("Color")) {
            profile.colorWeight += 0.012 * mult;
            profile.cooldownWeight += 10.0 * mult;
        }
        if (tags.contains("Mobility") || tags.contains("Blink")) profile.movementWeight += 24.0 * mult;
        if (tags.contains("Cooldown")) profile.cooldownWeight += 12.0 * mult;
        if (tags.contains("Mark") || tags.contains("Sunder")) {
            profile.physicalWeight += 0.08 * mult;
            profile.magicWeight += 0.04 * mult;
        }
    }

    static int activeActionGridX(int column) {
        // Columns are 264 px apart from x=78, and negative indices clamp to 0, so column 2 sits at
        // 606.
        return 78 + Math.max(0, column) * 264;
    }

    static int activeActionGridY(int row) {
        // Rows are 198 px apart from y=186, so row 1 sits at 384.
        return 186 + Math.max(0, row) * 198;
    }

    static int activeGlyphGridTop(Rectangle bounds) {
        // The glyph grid starts at least 312 px below the top, or at 36% of the height when that
        // is larger. A height of 1000 gives 360.
        return bounds.y + Math.max(312, (int) Math.round(bounds.height * 0.36));
    }

    static Rectangle dashUpgradeButtonBounds() {
        return new Rectangle(-1, -1, 0, 0);
    }

    static int dashUpgradeLevel(int currentDashRank) {
        return 10;
    }

    static DashUpgradeChoice dashChoiceForNode(int node) {
        // Nodes 0 to 2 map to their own choices, and any other node, including negatives, gives
        // ECHO_REVERSAL.
        if (node == 0) {
            return DashUpgradeChoice.AEGIS_STEP;
        }
        if (node == 1) {
            return DashUpgradeChoice.RAZOR_WAKE;
        }
        if (node == 2) {
            return DashUpgradeChoice.PHASE_THREAD;
        }
        return DashUpgradeChoice.ECHO_REVERSAL;
    }
}
