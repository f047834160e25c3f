/*
 * Draws small emblem overlays on an enemy body, one per recognized affix modifier, on top of
 * whatever was already rendered. signature packs the enemy's modifiers into a bitmask by ordinal,
 * skipping TESSERA and SMALL, and draw uses it to return early when no other modifier is present.
 * Each helper then paints a fixed geometric motif scaled by size around the given center. Painting
 * goes through a copy of the graphics context with a shared rounded stroke, so the caller's stroke
 * and color are left unchanged. Only the DENSE and SWIFT marks take their tint from the role
 * color, via mix; the others use fixed translucent colors.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

final class EnemyAffixMorphologyRenderer {
    private EnemyAffixMorphologyRenderer() {}

    static int signature(Enemy enemy) {
        if (enemy == null) return 0;
        int mask = 0;
        for (EnemyModifierId modifier : enemy.modifiers) {
            if (modifier == EnemyModifierId.TESSERA || modifier == EnemyModifierId.SMALL) continue;
            // Each remaining modifier sets the bit at its ordinal; Java takes an int shift count
            // modulo 32.
            mask |= 1 << modifier.ordinal();
        }
        return mask;
    }

    static void draw(Graphics2D g, Enemy enemy, Shape bodyShape, double centerX, double centerY,
                     int size, Color role) {
        // Returns early on a null context or enemy, or when the enemy has no modifiers besides
        // TESSERA and SMALL.
        if (g == null || enemy == null || signature(enemy) == 0) return;
        Graphics2D work = (Graphics2D) g.create();
        // Stroke width is size/30 but never thinner than 1.55: size 60 gives 2.0, while size 30
        // gives 1.0 and is raised to 1.55.
        work.setStroke(new BasicStroke(Math.max(1.55f, size / 30f),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Helpers run in a fixed order, so later emblems paint over earlier ones where they
        // overlap.
        if (enemy.hasModifier(EnemyModifierId.DENSE)) drawDense(work, centerX, centerY, size, role);
        if (enemy.hasModifier(EnemyModifierId.SWIFT)) drawSwift(work, centerX, centerY, size, role);
        if (enemy.hasModifier(EnemyModifierId.VOLATILE)) drawVolatile(work, centerX, centerY, size);
        if (enemy.hasModifier(EnemyModifierId.HUNGRY)) drawHungry(work, centerX, centerY, size);
        if (enemy.hasModifier(EnemyModifierId.SOVEREIGN)) drawSovereign(work, centerX, centerY, size);
        if (enemy.hasModifier(EnemyModifierId.SPARKS)) drawSparks(work, centerX, centerY, size);
        if (enemy.hasModifier(EnemyModifierId.REFRACTION)) drawRefraction(work, centerX, centerY, size);
        if (enemy.hasModifier(EnemyModifierId.LESSONS)) drawLessons(work, centerX, centerY, size);
        if (enemy.hasModifier(EnemyModifierId.HOARDING)) drawHoarding(work, centerX, centerY, size);
        if (enemy.hasModifier(EnemyModifierId.RUIN)) drawRuin(work, centerX, centerY, size);
        work.dispose();
    }

    private static void drawDense(Graphics2D g, double centerX, double centerY, int size, Color role) {
        // Four square pillars sit on the diagonals of a circle of radius 0.39 × size, each size/9
        // wide but at least 4; size 72 gives radius 28.08 and 8-pixel pillars.
        double radius = size * 0.39;
        g.setColor(mix(role, Color.BLACK, 0.48, 118));
        int pillar = Math.max(4, size / 9);
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4.0 + i * Math.PI / 2.0;
            // Subtracting half the pillar width centers each square on its diagonal point.
            int x = (int) Math.round(centerX + Math.cos(angle) * radius - pillar / 2.0);
            int y = (int) Math.round(centerY + Math.sin(angle) * radius - pillar / 2.0);
            g.fillRect(x, y, pillar, pillar);
        }
        g.setColor(mix(role, Color.WHITE, 0.42, 190));
        // Second pass: from each pillar, two spokes run inward to 72% of the radius, 0.28 rad to
        // either side, forming a chevron.
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4.0 + i * Math.PI / 2.0;
            double ax = centerX + Math.cos(angle) * radius;
            double ay = centerY + Math.sin(angle) * radius;
            g.drawLine((int) ax, (int) ay,
                    (int) (centerX + Math.cos(angle - 0.28) * radius * 0.72),
                    (int) (centerY + Math.sin(angle - 0.28) * radius * 0.72));
            g.drawLine((int) ax, (int) ay,
                    (int) (centerX + Math.cos(angle + 0.28) * radius * 0.72),
                    (int) (centerY + Math.sin(angle + 0.28) * radius * 0.72));
        }
    }

    private static void drawSwift(Graphics2D g, double centerX, double centerY, int size, Color role) {
        double tailX = centerX - size * 0.34;
        // The same wing triangle is drawn twice, behind the center on the left, with side
        // mirroring its y offsets above and below the axis.
        for (int side : new int[] {-1, 1}) {
            Path2D wing = new Path2D.Double();
            wing.moveTo(tailX, centerY + side * size * 0.08);
            wing.lineTo(centerX - size * 0.58, centerY + side * size * 0.28);
            wing.lineTo(centerX - size * 0.28, centerY + side * size * 0.22);
            wing.closePath();
            // Each wing gets a darker translucent fill first, then a brighter outline over it.
            g.setColor(mix(role, new Color(36, 92, 112), 0.64, 126));
            g.fill(wing);
            g.setColor(mix(role, new Color(116, 232, 255), 0.72, 210));
            g.draw(wing);
        }
    }

    private static void drawVolatile(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(255, 144, 112, 215));
        double radius = size * 0.30;
        // Four 48-degree open arcs start at 10, 100, 190 and 280 degrees on a ring of 0.30 × size.
        // Each has a spark dot of size/14 (at least 3) on the same ring.
        for (int i = 0; i < 4; i++) {
            g.draw(new Arc2D.Double(centerX - radius, centerY - radius, radius * 2,
                    radius * 2, i * 90 + 10, 48, Arc2D.OPEN));
            double angle = Math.toRadians(i * 90 + 72);
            int spark = Math.max(3, size / 14);
            g.fillOval((int) (centerX + Math.cos(angle) * radius - spark / 2.0),
                    (int) (centerY + Math.sin(angle) * radius - spark / 2.0), spark, spark);
        }
    }

    private static void drawHungry(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(231, 112, 164, 210));
        double outer = size * 0.34;
        double inner = size * 0.1;
        // Three bite strokes 120 degrees apart, each an open polyline from the outer rim just
        // before its angle, into the inner radius and out again 0.65 rad ahead at 1.8 × inner.
        for (int i = 0; i < 3; i++) {
            double angle = i * Math.PI * 2.0 / 3.0;
            Path2D bite = new Path2D.Double();
            bite.moveTo(centerX + Math.cos(angle - 0.24) * outer,
                    centerY + Math.sin(angle - 0.24) * outer);
            bite.lineTo(centerX + Math.cos(angle) * inner,
                    centerY + Math.sin(angle) * inner);
            bite.lineTo(centerX + Math.cos(angle + 0.65) * inner * 1.8,
                    centerY + Math.sin(angle + 0.65) * inner * 1.8);
            g.draw(bite);
        }
    }

    private static void drawSovereign(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(220, 190, 255, 220));
        double crown = size * 0.33;
        Path2D path = new Path2D.Double();
        // An open five-point zigzag above the center draws a crown, with its peaks at full crown
        // height and its valleys at 0.55 of it.
        path.moveTo(centerX - crown, centerY - crown * 0.55);
        path.lineTo(centerX - crown * 0.42, centerY - crown);
        path.lineTo(centerX, centerY - crown * 0.55);
        path.lineTo(centerX + crown * 0.42, centerY - crown);
        path.lineTo(centerX + crown, centerY - crown * 0.55);
        g.draw(path);
    }

    private static void drawSparks(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(255, 210, 96, 210));
        double orbit = size * 0.26;
        // Three points 120 degrees apart on an orbit of 0.26 × size each sprout two strokes of
        // 0.12 × size splayed ±0.45 rad.
        for (int i = 0; i < 3; i++) {
            double angle = i * Math.PI * 2.0 / 3.0;
            double x = centerX + Math.cos(angle) * orbit;
            double y = centerY + Math.sin(angle) * orbit;
            g.drawLine((int) x, (int) y, (int) (x + Math.cos(angle - 0.45) * size * 0.12),
                    (int) (y + Math.sin(angle - 0.45) * size * 0.12));
            g.drawLine((int) x, (int) y, (int) (x + Math.cos(angle + 0.45) * size * 0.12),
                    (int) (y + Math.sin(angle + 0.45) * size * 0.12));
        }
    }

    private static void drawRefraction(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(112, 220, 255, 190));
        Path2D prism = new Path2D.Double();
        // A triangular prism with a horizontal beam through the center, reaching 0.22 × size left
        // and 0.27 × size right.
        prism.moveTo(centerX, centerY - size * 0.27);
        prism.lineTo(centerX + size * 0.25, centerY + size * 0.20);
        prism.lineTo(centerX - size * 0.25, centerY + size * 0.20);
        prism.closePath();
        g.draw(prism);
        g.drawLine((int) (centerX - size * 0.22), (int) centerY,
                (int) (centerX + size * 0.27), (int) centerY);
    }

    private static void drawLessons(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(190, 224, 176, 190));
        for (int i = 0; i < 3; i++) {
            // Three concentric rings of radius 0.10, 0.17 and 0.24 × size, each at least 4; size
            // 30 gives 3 raised to 4, then 5 and 7.
            int rx = Math.max(4, (int) (size * (0.10 + i * 0.07)));
            g.drawOval((int) centerX - rx, (int) centerY - rx, rx * 2, rx * 2);
        }
    }

    private static void drawHoarding(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(255, 200, 92, 205));
        // Four coins of radius size/13 (at least 3) on the diagonals at 0.22 × size; subtracting
        // coin centers each oval, since its diameter is 2 × coin.
        int coin = Math.max(3, size / 13);
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI / 4.0 + i * Math.PI / 2.0;
            g.fillOval((int) (centerX + Math.cos(angle) * size * 0.22 - coin),
                    (int) (centerY + Math.sin(angle) * size * 0.22 - coin), coin * 2, coin * 2);
        }
    }

    private static void drawRuin(Graphics2D g, double centerX, double centerY, int size) {
        g.setColor(new Color(224, 112, 112, 205));
        Path2D crack = new Path2D.Double();
        // A single jagged crack polyline runs from upper left to lower right across the body.
        crack.moveTo(centerX - size * 0.30, centerY - size * 0.10);
        crack.lineTo(centerX - size * 0.08, centerY - size * 0.02);
        crack.lineTo(centerX - size * 0.18, centerY + size * 0.12);
        crack.lineTo(centerX + size * 0.04, centerY + size * 0.05);
        crack.lineTo(centerX + size * 0.28, centerY + size * 0.18);
        g.draw(crack);
    }

    private static Color mix(Color a, Color b, double amount, int alpha) {
        // Linear blend from a toward b, with amount clamped to 0..1 and the given alpha replacing
        // both inputs' alpha. Role (200, 100, 0) mixed with black at 0.48 gives (104, 52, 0).
        double t = Math.max(0, Math.min(1, amount));
        return new Color((int) Math.round(a.getRed() * (1 - t) + b.getRed() * t),
                (int) Math.round(a.getGreen() * (1 - t) + b.getGreen() * t),
                (int) Math.round(a.getBlue() * (1 - t) + b.getBlue() * t), alpha);
    }
}
