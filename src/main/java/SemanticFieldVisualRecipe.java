/*
 * Picks one of a dozen overlay patterns for a field entity and paints it with Java2D around a
 * centre point. forEntity checks effect and material signals in a fixed priority order and
 * otherwise defers to forRole's mapping of role strings. paint derives a 12-step animation frame
 * from the tick, builds translucent versions of the two colours and dispatches to one painter per
 * pattern. Each painter lays out radial spokes, rings or horizontal lanes scaled by the radius,
 * and shows the brighter colour on the element the current frame selects. Only the stroke is
 * restored afterwards; the graphics colour is left at whatever the last painter set.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;

/** Procedural overlay patterns painted over semantic action fields. */
enum SemanticFieldVisualRecipe {
    NONE,
    CAPILLARY,
    DRAG,
    INFECTION,
    INFECTION_DRAG,
    SOLVENT,
    RESIN,
    HASTE,
    FRACTURE,
    FORTIFICATION,
    VECTOR,
    IMPACT;

    /**
     * Priority order is infection with drag, then infection, drag, healing, solvent floor, resin
     * floor, haste, and finally the role. For example, a viral entity with slowStrength 0.2 gets
     * INFECTION_DRAG, and a healing entity in a slowField role gets DRAG because drag is tested
     * before healing.
     */
    static SemanticFieldVisualRecipe forEntity(SemanticActionEntity entity) {
        if (entity == null) {
            return NONE;
        }
        // Null floor and material become empty strings, so the equals and contains checks cannot
        // throw.
        String floor = entity.floorSurface == null ? "" : entity.floorSurface;
        String material = entity.material == null ? "" : entity.material;
        boolean infection = entity.appliesViral
                || "FILAMENT".equals(floor)
                || material.contains("viral")
                || material.contains("corrupted");
        boolean drag = entity.slowStrength > 0 || "slowField".equals(entity.visualRole) || "vortex".equals(entity.visualRole);
        if (infection && drag) return INFECTION_DRAG;
        if (infection) return INFECTION;
        if (drag) return DRAG;
        // Healing outranks both floor surfaces and haste.
        if (entity.allyHealPercent > 0 || entity.healPercent > 0) return CAPILLARY;
        if ("SOLVENT".equals(floor)) return SOLVENT;
        if ("RESIN".equals(floor)) return RESIN;
        if (entity.allyAdvanceSpeed > 0) return HASTE;
        // Roles reach forRole only when no earlier signal matched. Drag roles are therefore
        // already caught above.
        return forRole(entity.visualRole);
    }

    /**
     * Matching is exact and case-sensitive. Null, blank or unknown roles give NONE.
     */
    static SemanticFieldVisualRecipe forRole(String role) {
        if (role == null || role.isBlank()) {
            return NONE;
        }
        return switch (role) {
            case "statusGarden" -> CAPILLARY;
            case "slowField", "vortex" -> DRAG;
            case "fractureField", "fractureLine", "trap" -> FRACTURE;
            case "guardShell", "blocker", "blockerFormation", "forgedTerrain" -> FORTIFICATION;
            case "linkedGate", "directionalSpokes", "wave" -> VECTOR;
            case "impactPulse", "burst" -> IMPACT;
            case "pool", "spore", "payloadHost" -> INFECTION;
            default -> NONE;
        };
    }

    void paint(Graphics2D g,
               int cx,
               int cy,
               int radius,
               float tick,
               Color primary,
               Color secondary) {
        // Radii below 8 draw nothing, which keeps the minimum sizes used in the painters
        // meaningful.
        if (this == NONE || radius < 8) {
            return;
        }
        // The painters replace the stroke, so it is saved here and put back at the end.
        Stroke previous = g.getStroke();
        // The tick is scaled by 12 and wrapped into 0..11 with floorMod, so negative ticks stay in
        // range. For example, tick 1.25 rounds to 15 and gives frame 3, and tick -0.5 gives -6 and
        // then frame 6.
        int frame = Math.floorMod(Math.round(tick * 12f), 12);
        // alpha replaces the colour's own alpha rather than scaling it. Every pattern is therefore
        // drawn at 62 for the base colour and 118 for the highlight.
        Color base = alpha(primary, 62);
        Color bright = alpha(secondary, 118);
        switch (this) {
            case CAPILLARY -> paintCapillary(g, cx, cy, radius, frame, base, bright);
            case DRAG -> paintDrag(g, cx, cy, radius, frame, base, bright);
            case INFECTION -> paintInfection(g, cx, cy, radius, frame, base, bright);
            case INFECTION_DRAG -> {
                paintInfection(g, cx, cy, radius, frame, base, bright);
                // The drag layer is drawn on top of the infection pattern at three quarters of the
                // radius, never below 8. For example, radius 40 gives 30. It uses fainter alphas
                // of 48 and 92.
                paintDrag(g, cx, cy, Math.max(8, radius * 3 / 4), frame, alpha(base, 48), alpha(bright, 92));
            }
            case SOLVENT -> paintSolvent(g, cx, cy, radius, frame, base, bright);
            case RESIN -> paintResin(g, cx, cy, radius, frame, base, bright);
            case HASTE -> paintHaste(g, cx, cy, radius, frame, base, bright);
            case FRACTURE -> paintFractures(g, cx, cy, radius, frame, base, bright);
            case FORTIFICATION -> paintFortification(g, cx, cy, radius, frame, base, bright);
            case VECTOR -> paintVectors(g, cx, cy, radius, frame, base, bright);
            case IMPACT -> paintImpact(g, cx, cy, radius, frame, base, bright);
            default -> {
            }
        }
        g.setStroke(previous);
    }

    /**
     * Draws six curved veins, 60° apart, from 0.14r to 0.82r. The control point alternates ±0.19
     * rad, and a dot sits at each tip. The rotation is at most 11 * 0.012 = 0.132 rad, and veins
     * whose parity matches the frame's parity are highlighted.
     */
    private static void paintCapillary(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.2f, r / 34f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0 + f * 0.012;
            int x1 = cx + (int) Math.round(Math.cos(angle) * r * 0.14);
            int y1 = cy + (int) Math.round(Math.sin(angle) * r * 0.14);
            int x2 = cx + (int) Math.round(Math.cos(angle + (i % 2 == 0 ? 0.19 : -0.19)) * r * 0.48);
            int y2 = cy + (int) Math.round(Math.sin(angle + (i % 2 == 0 ? 0.19 : -0.19)) * r * 0.48);
            int x3 = cx + (int) Math.round(Math.cos(angle) * r * 0.82);
            int y3 = cy + (int) Math.round(Math.sin(angle) * r * 0.82);
            g.setColor(i % 2 == f % 2 ? b : a);
            g.draw(new QuadCurve2D.Double(x1, y1, x2, y2, x3, y3));
            g.fillOval(x3 - 2, y3 - 2, 5, 5);
        }
        g.setColor(b);
        // The offset max(3, r/9) roughly centres a circle of diameter max(6, 2r/9). For example, r
        // = 45 gives offset 5 and size 10.
        int stem = Math.max(3, r / 9);
        g.drawOval(cx - stem, cy - stem, Math.max(6, r * 2 / 9), Math.max(6, r * 2 / 9));
    }

    /**
     * Draws three arcs at 0.28r, 0.48r and 0.68r, each sweeping 205° counterclockwise. The start
     * turns 7° per frame, and each ring is staggered by 83°. One ring per frame, f % 3, is
     * highlighted.
     */
    private static void paintDrag(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.2f, r / 38f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int ring = 0; ring < 3; ring++) {
            int radius = Math.max(5, (int) Math.round(r * (0.28 + ring * 0.20)));
            int start = (f * 7 + ring * 83) % 360;
            int sweep = 205;
            g.setColor(ring == f % 3 ? b : a);
            g.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, start, sweep);
            double tipAngle = Math.toRadians(start + sweep);
            int tx = cx + (int) Math.round(Math.cos(tipAngle) * radius);
            // Java2D arc angles grow counterclockwise with y pointing up, so sin is subtracted
            // here to land on the arc's end on screen.
            int ty = cy - (int) Math.round(Math.sin(tipAngle) * radius);
            // The arrow shaft runs inward to 72% of the tip's distance from the centre. The two
            // barbs are perpendicular offsets of a quarter of the tip-to-shaft vector.
            int nx = cx + (int) Math.round((tx - cx) * 0.72);
            int ny = cy + (int) Math.round((ty - cy) * 0.72);
            g.drawLine(tx, ty, nx, ny);
            g.drawLine(nx, ny, nx + (ty - ny) / 4, ny - (tx - nx) / 4);
            g.drawLine(nx, ny, nx - (ty - ny) / 4, ny + (tx - nx) / 4);
        }
    }

    private static void paintInfection(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.0f, r / 42f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 9; i++) {
            // Nine nodes are placed by a fixed angular step per index, the same step used in
            // paintFractures. A slow rotation of 0.011 rad per frame is added.
            double angle = i * 2.399963229728653 + f * 0.011;
            // i % 4 cycles the nodes through four distances: 0.18r, 0.34r, 0.50r and 0.66r.
            double distance = r * (0.18 + (i % 4) * 0.16);
            int x = cx + (int) Math.round(Math.cos(angle) * distance);
            int y = cy + (int) Math.round(Math.sin(angle) * distance);
            int nodeRadius = Math.max(3, r / 15 + i % 3);
            g.setColor(i == f % 9 ? b : a);
            g.drawOval(x - nodeRadius, y - nodeRadius, nodeRadius * 2, nodeRadius * 2);
            if (i > 0) {
                // Each node links to node (i - 1) / 2, forming a binary tree: nodes 1 and 2 attach
                // to 0, and nodes 3 and 4 attach to 1. The parent's position is recomputed with
                // the same formula.
                int parentIndex = (i - 1) / 2;
                double parentAngle = parentIndex * 2.399963229728653 + f * 0.011;
                double parentDistance = r * (0.18 + (parentIndex % 4) * 0.16);
                int px = cx + (int) Math.round(Math.cos(parentAngle) * parentDistance);
                int py = cy + (int) Math.round(Math.sin(parentAngle) * parentDistance);
                g.drawLine(x, y, px, py);
            }
            // Filled dots mark every third node, and the set shifts by one each frame.
            if ((i + f) % 3 == 0) {
                g.fillOval(x - 1, y - 1, 3, 3);
            }
        }
    }

    /**
     * Draws five S-shaped wavy lines spaced max(5, r/5) apart. The highlighted row is (f % 5) - 2,
     * covering rows -2 to 2.
     */
    private static void paintSolvent(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.2f, r / 40f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int row = -2; row <= 2; row++) {
            int y = cy + row * Math.max(5, r / 5);
            Path2D path = new Path2D.Double();
            path.moveTo(cx - r * 0.72, y);
            path.curveTo(cx - r * 0.30, y - r * 0.18, cx + r * 0.25, y + r * 0.18, cx + r * 0.72, y);
            g.setColor(row == (f % 5) - 2 ? b : a);
            g.draw(path);
            // Drops scroll across a band r wide starting at cx - r/2. For example, r = 40, f = 3
            // and row -2 give floorMod(-5, 40) = 35, which is cx + 15. max(1, r) keeps the modulus
            // non-zero.
            int dropX = cx - r / 2 + Math.floorMod(f * 7 + row * 13, Math.max(1, r));
            g.fillOval(dropX - 2, y - 3, 4, 7);
        }
    }

    /**
     * Draws six fixed spokes from 0.20r to 0.68r with a pod at each tip. Pods alternate in size by
     * one pixel, and a filled core sits at the centre.
     */
    private static void paintResin(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.4f, r / 34f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0;
            int x1 = cx + (int) Math.round(Math.cos(angle) * r * 0.20);
            int y1 = cy + (int) Math.round(Math.sin(angle) * r * 0.20);
            int x2 = cx + (int) Math.round(Math.cos(angle) * r * 0.68);
            int y2 = cy + (int) Math.round(Math.sin(angle) * r * 0.68);
            g.setColor(i == f % 6 ? b : a);
            g.drawLine(x1, y1, x2, y2);
            int pod = Math.max(3, r / 11 + i % 2);
            g.fillOval(x2 - pod, y2 - pod, pod * 2, pod * 2);
        }
        g.setColor(a);
        int core = Math.max(3, r / 8);
        // The offset max(3, r/8) roughly centres a core of diameter max(6, r/4). For example, r =
        // 40 gives offset 5 and size 10.
        g.fillOval(cx - core, cy - core, Math.max(6, r / 4), Math.max(6, r / 4));
    }

    /**
     * Draws three lanes of right-pointing chevrons spaced max(12, r/3) apart. Each lane's start
     * shifts with the frame, so the chevrons appear to scroll right.
     */
    private static void paintHaste(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.2f, r / 38f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
        for (int lane = -1; lane <= 1; lane++) {
            int y = cy + lane * Math.max(7, r / 4);
            // The phase wraps within max(8, r/2). For example, r = 48, f = 2 and lane 0 give phase
            // 10, so chevrons start at cx - 36 + 10 = cx - 26.
            int phase = Math.floorMod(f * 5 + lane * 9, Math.max(8, r / 2));
            int startX = cx - r * 3 / 4 + phase;
            g.setColor(lane == (f % 3) - 1 ? b : a);
            for (int x = startX; x < cx + r * 3 / 4; x += Math.max(12, r / 3)) {
                int chevron = Math.max(4, r / 10);
                g.drawLine(x - chevron, y - chevron, x, y);
                g.drawLine(x, y, x - chevron, y + chevron);
            }
        }
    }

    /**
     * Draws seven bent crack lines, each with three points at 0.13r, 0.48r and 0.78r. The middle
     * point swings +0.22 or -0.18 rad to make a kink, and a filled dot marks the centre.
     */
    private static void paintFractures(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.1f, r / 40f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        for (int i = 0; i < 7; i++) {
            double angle = i * 2.399963229728653 + f * 0.009;
            double angle2 = angle + (i % 2 == 0 ? 0.22 : -0.18);
            int x1 = cx + (int) Math.round(Math.cos(angle) * r * 0.13);
            int y1 = cy + (int) Math.round(Math.sin(angle) * r * 0.13);
            int x2 = cx + (int) Math.round(Math.cos(angle2) * r * 0.48);
            int y2 = cy + (int) Math.round(Math.sin(angle2) * r * 0.48);
            int x3 = cx + (int) Math.round(Math.cos(angle + 0.08) * r * 0.78);
            int y3 = cy + (int) Math.round(Math.sin(angle + 0.08) * r * 0.78);
            Path2D path = new Path2D.Double();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            g.setColor(i == f % 7 ? b : a);
            g.draw(path);
        }
        g.setColor(b);
        g.fillOval(cx - 3, cy - 3, 7, 7);
    }

    /**
     * Draws four spokes at 90° from an inner square out to the outer radius, with a crossbar
     * perpendicular to each spoke at its end. outer is kept at least inner + 4 so spokes never
     * collapse.
     */
    private static void paintFortification(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.5f, r / 30f), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
        int inner = Math.max(6, (int) Math.round(r * 0.34));
        int outer = Math.max(inner + 4, (int) Math.round(r * 0.72));
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0;
            int x1 = cx + (int) Math.round(Math.cos(angle) * inner);
            int y1 = cy + (int) Math.round(Math.sin(angle) * inner);
            int x2 = cx + (int) Math.round(Math.cos(angle) * outer);
            int y2 = cy + (int) Math.round(Math.sin(angle) * outer);
            g.setColor(i == f % 4 ? b : a);
            g.drawLine(x1, y1, x2, y2);
            double cross = angle + Math.PI / 2.0;
            int cap = Math.max(4, r / 8);
            g.drawLine(x2 - (int) Math.round(Math.cos(cross) * cap), y2 - (int) Math.round(Math.sin(cross) * cap),
                    x2 + (int) Math.round(Math.cos(cross) * cap), y2 + (int) Math.round(Math.sin(cross) * cap));
        }
        g.setColor(a);
        g.drawRect(cx - inner, cy - inner, inner * 2, inner * 2);
    }

    /**
     * Draws three horizontal arrows pointing in +x. Each start creeps right by up to three steps
     * of max(1, r/18) as the frame cycles, while the ends stay fixed at 0.62r.
     */
    private static void paintVectors(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.2f, r / 38f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int shift = (f % 4) * Math.max(1, r / 18);
        for (int lane = -1; lane <= 1; lane++) {
            int y = cy + lane * Math.max(6, r / 4);
            int startX = cx - (int) Math.round(r * 0.72) + shift;
            int endX = cx + (int) Math.round(r * 0.62);
            g.setColor(lane == (f % 3) - 1 ? b : a);
            g.drawLine(startX, y, endX, y);
            int arrow = Math.max(5, r / 7);
            g.drawLine(endX, y, endX - arrow, y - Math.max(4, r / 10));
            g.drawLine(endX, y, endX - arrow, y + Math.max(4, r / 10));
        }
    }

    /**
     * Draws eight spokes 45° apart between inner and outer rings that rotate slowly with the
     * frame.
     */
    private static void paintImpact(Graphics2D g, int cx, int cy, int r, int f, Color a, Color b) {
        g.setStroke(new BasicStroke(Math.max(1.2f, r / 36f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        int inner = Math.max(4, (int) Math.round(r * 0.26));
        int outer = Math.max(inner + 5, (int) Math.round(r * 0.76));
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0 + f * 0.008;
            int x1 = cx + (int) Math.round(Math.cos(angle) * inner);
            int y1 = cy + (int) Math.round(Math.sin(angle) * inner);
            int x2 = cx + (int) Math.round(Math.cos(angle) * outer);
            int y2 = cy + (int) Math.round(Math.sin(angle) * outer);
            // i % 4 == f % 4 matches both i and i + 4, so two opposite spokes are highlighted at
            // once.
            g.setColor(i % 4 == f % 4 ? b : a);
            g.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * The alpha is clamped to 0..255, which keeps the Color constructor within its valid range.
     */
    private static Color alpha(Color color, int value) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, value)));
    }
}
