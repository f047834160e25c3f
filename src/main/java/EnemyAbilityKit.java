/*
 * Decides which skill an enemy uses and which color warns of it, based on the enemy's shape kit.
 * shapeKit reduces an enemy to one of four kits. selectSkill ranks a reserved tactical skill
 * first, then the balance config, then caster fallbacks. telegraphColor picks a color by miniboss
 * kind, then skill number, then kit.
 */
import java.awt.Color;
import java.util.Random;

final class EnemyAbilityKit {
    enum ShapeKit { SQUARE, CIRCLE, TRIANGLE, PENTAGON }
    private EnemyAbilityKit() {}

    /**
     * Five visual sides override the declared shape and give PENTAGON; a null enemy or null shape
     * gives CIRCLE.
     */
    static ShapeKit shapeKit(Enemy enemy) {
        if (enemy != null && enemy.visualSides == 5) return ShapeKit.PENTAGON;
        if (enemy == null || enemy.shape == null) return ShapeKit.CIRCLE;
        return switch (enemy.shape) { case SQUARE -> ShapeKit.SQUARE; case TRIANGLE -> ShapeKit.TRIANGLE; case CIRCLE -> ShapeKit.CIRCLE; };
    }

    static int preferredRangedSkill(Enemy enemy) {
        return EnemyKitBalanceConfig.preferredRangedSkill(enemy);
    }

    static int selectSkill(Enemy enemy, double distance) {
        // Passes a null Random to the three-argument selectSkill.
        return selectSkill(enemy, distance, null);
    }

    static int selectSkill(Enemy enemy, double distance, Random random) {
        ShapeKit kit = shapeKit(enemy);
        // A reserved tactical skill takes precedence over the configured selection.
        if (enemy != null && enemy.tacticalSkillType >= 0 && enemy.tacticalCastReady) {
            return enemy.tacticalSkillType;
        }
        int configured = EnemyKitBalanceConfig.selectSkill(enemy, distance, random);
        // A configured result of 0 or more wins; a negative one means the config made no choice.
        if (configured >= 0) return configured;
        if (enemy.caster) {
            // Modifiers unlock a shape's specialty skill; otherwise casters fall back to their ranged skill.
            if (enemy.hasModifier(EnemyModifierId.REFRACTION) && kit == ShapeKit.PENTAGON) return 6;
            if (enemy.hasModifier(EnemyModifierId.SPARKS) && kit == ShapeKit.TRIANGLE) return 1;
            if (enemy.rangedSkillType >= 0) return enemy.rangedSkillType;
            return preferredRangedSkill(enemy);
        }
        // -1 signals that a non-caster uses no skill here.
        return -1;
    }

    /**
     * Checks run in order and the first match wins. A skill with no entry of its own falls through
     * to its kit's default, so skill 0 on a square enemy gets (247, 205, 92), while skill 4 on a
     * triangle gets (255, 104, 86).
     */
    static Color telegraphColor(Enemy enemy, int skill) {
        ShapeKit kit = shapeKit(enemy);
        // Hexagonal minibosses use their own warning palette.
        if (enemy != null && enemy.minibossKind == MinibossKind.HEXAGONE) return skill == 6 ? new Color(144, 42, 82) : new Color(104, 44, 150);
        if (skill == 3) return kit == ShapeKit.CIRCLE ? new Color(126, 232, 118) : new Color(174, 116, 255);
        if (skill == 9 || skill == 10) return skill == 10 ? new Color(116, 244, 162) : new Color(78, 216, 124);
        if (skill == 7 || skill == 8) return skill == 7 ? new Color(132, 196, 255) : new Color(247, 205, 92);
        if (skill == 11 || skill == 12) return skill == 12 ? new Color(255, 214, 96) : new Color(255, 128, 84);
        if (skill == 2) return kit == ShapeKit.PENTAGON ? new Color(184, 142, 255) : new Color(255, 142, 116);
        if (skill == 6) return kit == ShapeKit.SQUARE ? new Color(255, 196, 96) : new Color(104, 218, 255);
        if (skill == 5) return new Color(255, 196, 96);
        if (skill == 13) return new Color(116, 168, 218);
        if (skill == 14) return new Color(112, 226, 154);
        if (skill == 15) return new Color(255, 202, 88);
        if (skill == 16) return new Color(211, 112, 255);
        if (skill == 4) return kit == ShapeKit.TRIANGLE ? new Color(255, 104, 86) : new Color(255, 174, 94);
        if (kit == ShapeKit.TRIANGLE) return new Color(255, 174, 94);
        if (kit == ShapeKit.CIRCLE) return new Color(126, 232, 118);
        if (kit == ShapeKit.SQUARE) return new Color(247, 205, 92);
        return new Color(184, 142, 255);
    }
}
