/*
 * Holds one fixed ShapeTemplate for each of the three playable shapes, all built in a static
 * initializer when the class loads and never changed afterwards. Callers read them only through
 * get, which returns the square template whenever the requested shape has no entry. Each template
 * is built from thirteen positional constructor arguments. They cover a color, a primary stat, key
 * strings, literal title and blurb text, a flag, a stat block, six skills, six rows of upgrade
 * names and four coordinate pairs, so the argument order must match the ShapeTemplate constructor.
 */
import java.awt.Color;
import java.util.EnumMap;

/**
 * Static-only holder; all three templates exist before the first call to get, because the static
 * initializer runs at class initialization.
 */
class ShapeTemplates {
    /**
     * EnumMap keys lookups by ShapeChoice and iterates in declaration order; it is filled only in
     * the static block below, and nothing else writes to it.
     */
    private static final EnumMap<ShapeChoice, ShapeTemplate> TEMPLATES = new EnumMap<>(ShapeChoice.class);

    static {
        // The argument layout is shared by all three entries: shape, color, primary stat, passive
        // name and description keys, literal title and blurb, a boolean flag, three preview keys,
        // the stats block, six skills, six rows of four upgrade names, and four coordinate pairs.
        // Mouse skills pass -1 for LMB and -2 for RMB in the position where key skills pass
        // keyForNumber(1) to keyForNumber(4). This square entry is also the fallback in get, so
        // without it get would return null for missing choices.
        TEMPLATES.put(ShapeChoice.SQUARE, new ShapeTemplate(
                ShapeChoice.SQUARE, new Color(91, 174, 255), PrimaryStat.GREEN, "passive.root.square.name", "passive.root.square.desc",
                "Durable Frontliner",
                "Build and reposition cover while fighting at close range. Strong defense rewards deliberate geometry and positioning.",
                false,
                new String[] {
                        "confirm.square.preview1",
                        "confirm.square.preview2",
                        "confirm.square.preview3"
                },
                ShapeTemplate.stats(6, 8, 4, 4),
                new ShapeTemplate.SkillTemplate[] {
                        ShapeTemplate.mouseSkill("LMB", "skill.square.basic.name", "skill.square.basic.desc",
                                new Color(111, 224, 255), -1, 0, 32),
                        ShapeTemplate.mouseSkill("RMB", "skill.square.second.name", "skill.square.second.desc",
                                new Color(91, 174, 255), -2, 38, 210),
                        ShapeTemplate.keySkill("1", "skill.square.utility1.name", "skill.square.utility1.desc",
                                new Color(247, 205, 92), ShapeTemplate.keyForNumber(1), 22, 190),
                        ShapeTemplate.keySkill("2", "skill.square.core.name", "skill.square.core.desc",
                                new Color(247, 205, 92), ShapeTemplate.keyForNumber(2), 30, 96),
                        ShapeTemplate.keySkill("3", "skill.square.future1.name", "skill.square.future1.desc",
                                new Color(174, 138, 255), ShapeTemplate.keyForNumber(3), 32, 240),
                        ShapeTemplate.keySkill("4", "skill.square.future2.name", "skill.square.future2.desc",
                                new Color(255, 142, 116), ShapeTemplate.keyForNumber(4), 90, 720)
                },
                new String[][] {
                        {"Stacking Guard", "Stunning Corners", "Follow-Through", "Guard Break"},
                        {"Wider Bastion", "Longer Bastion", "Sundering Bastion", "Steadfast Anchor"},
                        {"Long Verdict", "Crushing Verdict", "Sundering Verdict", "Steadfast Verdict"},
                        {"Reprisal Depth", "Crushing Reprisal", "Sundering Reprisal", "Steadfast Reprisal"},
                        {"Wider Plates", "Longer Lockstep", "Sundering Edges", "Retaliation Frame"},
                        {"Setup Seeker", "Citadel Targeting", "Shard Storm", "Titan Impact"}
                },
                new int[][] {{-11, -11}, {11, -11}, {11, 11}, {-11, 11}}
        ));

        // Circle is the only one of the three shapes that passes true for the boolean flag; its
        // six upgrade rows again match the six skills in count, with four names each.
        TEMPLATES.put(ShapeChoice.CIRCLE, new ShapeTemplate(
                ShapeChoice.CIRCLE, new Color(106, 214, 143), PrimaryStat.BLUE, "passive.root.circle.name", "passive.root.circle.desc",
                "Magical Controller",
                "Cultivate moving fields and hosts that control large areas while you reposition at a safer distance.",
                true,
                new String[] {
                        "confirm.circle.preview1",
                        "confirm.circle.preview2",
                        "confirm.circle.preview3"
                },
                ShapeTemplate.stats(4, 6, 8, 5),
                new ShapeTemplate.SkillTemplate[] {
                        ShapeTemplate.mouseSkill("LMB", "skill.circle.basic.name", "skill.circle.basic.desc",
                                new Color(111, 224, 255), -1, 0, 23),
                        ShapeTemplate.mouseSkill("RMB", "skill.circle.second.name", "skill.circle.second.desc",
                                new Color(106, 214, 143), -2, 15, 130),
                        ShapeTemplate.keySkill("1", "skill.circle.utility1.name", "skill.circle.utility1.desc",
                                new Color(106, 214, 143), ShapeTemplate.keyForNumber(1), 22, 170),
                        ShapeTemplate.keySkill("2", "skill.circle.core.name", "skill.circle.core.desc",
                                new Color(174, 116, 255), ShapeTemplate.keyForNumber(2), 24, 36),
                        ShapeTemplate.keySkill("3", "skill.circle.future1.name", "skill.circle.future1.desc",
                                new Color(106, 214, 143), ShapeTemplate.keyForNumber(3), 13, 70),
                        ShapeTemplate.keySkill("4", "skill.circle.future2.name", "skill.circle.future2.desc",
                                new Color(174, 138, 255), ShapeTemplate.keyForNumber(4), 24, 102)
                },
                new String[][] {
                        {"Returning Ripple", "Ripple Wall", "Undertow", "Pressure Ripple"},
                        {"Wider Viral", "Contagion Bloom", "Lingering Infection", "Concentrated Stacks"},
                        {"Wider Bloom", "Caustic Bloom", "Lingering Bloom", "Bloom Ward"},
                        {"Viral Storehouse", "Stored Outbreak", "Longer Reservoir", "Reservoir Ward"},
                        {"Wider Orbit", "Cadence Strike", "Shield Rhythm", "Viral Chorus"},
                        {"Wider Maelstrom", "Viral Amplifier", "Snap Detonation", "Lingering Vortex"}
                },
                new int[][] {{0, -12}, {12, 0}, {0, 12}, {-12, 0}}
        ));

        // Triangle is the last entry registered. A new shape needs another put with the same
        // thirteen arguments; without one, get quietly serves the square template for it.
        TEMPLATES.put(ShapeChoice.TRIANGLE, new ShapeTemplate(
                ShapeChoice.TRIANGLE, new Color(247, 205, 92), PrimaryStat.RED, "passive.root.triangle.name", "passive.root.triangle.desc",
                "Aggressive Striker",
                "Stay mobile and route fast projectiles through enemies from range. Direct attacks make the opening easy to read.",
                false,
                new String[] {
                        "confirm.triangle.preview1",
                        "confirm.triangle.preview2",
                        "confirm.triangle.preview3"
                },
                ShapeTemplate.stats(8, 4, 5, 6),
                new ShapeTemplate.SkillTemplate[] {
                        ShapeTemplate.mouseSkill("LMB", "skill.triangle.basic.name", "skill.triangle.basic.desc",
                                new Color(111, 224, 255), -1, 0, 29),
                        ShapeTemplate.mouseSkill("RMB", "skill.triangle.second.name", "skill.triangle.second.desc",
                                new Color(255, 142, 116), -2, 18, 160),
                        ShapeTemplate.keySkill("1", "skill.triangle.utility1.name", "skill.triangle.utility1.desc",
                                new Color(247, 205, 92), ShapeTemplate.keyForNumber(1), 18, 150),
                        ShapeTemplate.keySkill("2", "skill.triangle.core.name", "skill.triangle.core.desc",
                                new Color(255, 142, 116), ShapeTemplate.keyForNumber(2), 28, 52),
                        ShapeTemplate.keySkill("3", "skill.triangle.future1.name", "skill.triangle.future1.desc",
                                new Color(174, 138, 255), ShapeTemplate.keyForNumber(3), 12, 68),
                        ShapeTemplate.keySkill("4", "skill.triangle.future2.name", "skill.triangle.future2.desc",
                                new Color(255, 142, 116), ShapeTemplate.keyForNumber(4), 24, 98)
                },
                new String[][] {
                        {"Fork on Hit", "Blood Needle", "Needle Velocity", "Marking Dart"},
                        {"Needle Reach", "Needle Leech", "Longer Orbit", "Dense Orbit"},
                        {"Extra Chain", "Needle Siphon", "Longer Reach", "Marking Needle"},
                        {"Expanded Constellation", "Leeching Stars", "Longer Constellation", "Marked Void"},
                        {"Expanded Magazine", "Seed Charge", "Defensive Phase", "Marked Rift"},
                        {"Wider Anchors", "Execution Center", "Shard Convergence", "Killing Tempo"}
                },
                new int[][] {{0, -9}, {-11, 10}, {0, 11}, {11, 10}}
        ));
    }

    /**
     * Private constructor keeps the class static-only, since all state lives in the static map.
     */
    private ShapeTemplates() {
    }

    /**
     * Never returns null while the square entry exists. EnumMap.get answers null both for a shape
     * with no entry and for a null argument, and both cases fall through to the square template,
     * so get(null) returns the square rather than throwing.
     */
    static ShapeTemplate get(ShapeChoice choice) {
        ShapeTemplate template = TEMPLATES.get(choice);
        return template == null ? TEMPLATES.get(ShapeChoice.SQUARE) : template;
    }
}
