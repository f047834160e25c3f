/*
 * Draws line-art status glyphs into a cell on a Graphics2D, with twenty-two motif cases. draw
 * works on a copy of the caller's context, turns on antialiasing and a round stroke scaled to the
 * cell, and derives an inner box inset from the cell edges. It then dispatches on the entry's
 * motif to one private shape method. Each shape places its points as fractions of that box, so
 * every glyph scales with the cell; the radial ones take the box centre instead of its corner, and
 * four of them also vary with the entry's variant seed. The path and line helpers at the end build
 * the polylines and pixel-snapped segments the shapes share.
 */
package dev.branolio.ui;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Draws vector status glyphs inside a padded cell; stroke width and geometry scale with the cell size.
 */
public final class StatusIconGlyphRenderer {
    /**
     * Static-only class; it is never instantiated.
     */
    private StatusIconGlyphRenderer() {
    }

    public static void draw(Graphics2D source, StatusHudIconRegistry.Entry entry, int x, int y, int w, int h) {
        // Hints and stroke are set on a copy so they never leak into the caller's context; the
        // copy is disposed after drawing.
        Graphics2D g = (Graphics2D) source.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Stroke width is the smaller cell side over 16, floored at 1.35: a 32x24 cell gives 1.5,
        // and a 16x16 cell gives 1.0, which is raised to 1.35.
        float stroke = Math.max(1.35F, Math.min(w, h) / 16.0F);
        g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        double cx = x + w * 0.5;
        double cy = y + h * 0.5;
        // The inner box spans 16% to 84% of the width and 14% to 86% of the height; a 50-pixel
        // cell at x = 0 gives left 8 and right 42. The margin leaves room for the stroke and for
        // the few shapes that reach slightly past the box.
        double left = x + w * 0.16;
        double right = x + w * 0.84;
        double top = y + h * 0.14;
        double bottom = y + h * 0.86;
        // Every case passes the box width and height. The centred glyphs get cx and cy, which fall
        // at the box centre because both insets are symmetric. A motif value without a case draws
        // nothing.
        switch (entry.motif()) {
            case DASH -> dash(g, left, top, right - left, bottom - top);
            case RIFT -> rift(g, left, top, right - left, bottom - top);
            case SHIELD -> shield(g, left, top, right - left, bottom - top);
            case PRESSURE -> pressure(g, left, top, right - left, bottom - top);
            case PRISM -> prism(g, left, top, right - left, bottom - top);
            case STACK -> stack(g, left, top, right - left, bottom - top);
            case SEED -> seed(g, left, top, right - left, bottom - top);
            case FLOWER -> flower(g, cx, cy, right - left, bottom - top);
            case PROJECTILE -> projectile(g, left, top, right - left, bottom - top);
            case SLOW -> slow(g, left, top, right - left, bottom - top);
            case SUNDER -> sunder(g, left, top, right - left, bottom - top);
            case MARK -> mark(g, cx, cy, right - left, bottom - top);
            case VIRAL -> viral(g, cx, cy, right - left, bottom - top, entry.variantSeed());
            case STUN -> stun(g, left, top, right - left, bottom - top);
            case HEAL_BLOCK -> healBlock(g, left, top, right - left, bottom - top);
            case ROOTS -> roots(g, left, top, right - left, bottom - top);
            case FILAMENT -> filament(g, left, top, right - left, bottom - top, entry.variantSeed());
            case SOLVENT -> solvent(g, left, top, right - left, bottom - top);
            case RESIN -> resin(g, left, top, right - left, bottom - top);
            case PIGMENT -> pigment(g, cx, cy, right - left, bottom - top, entry.variantSeed());
            case LATTICE -> lattice(g, left, top, right - left, bottom - top);
            case SPARK -> spark(g, cx, cy, right - left, bottom - top, entry.variantSeed());
        }
        g.dispose();
    }

    /**
     * Three-segment zigzag rising to the top-right corner, with an underline across the left half
     * near the bottom.
     */
    private static void dash(Graphics2D g, double x, double y, double w, double h) {
        path(g, x, y + h * 0.72, x + w * 0.46, y + h * 0.30, x + w * 0.46, y + h * 0.50,
                x + w, y + h * 0.18);
        line(g, x, y + h * 0.88, x + w * 0.48, y + h * 0.88);
    }

    /**
     * Closed jagged outline of seven points, drawn as a stroke only.
     */
    private static void rift(Graphics2D g, double x, double y, double w, double h) {
        Path2D p = new Path2D.Double();
        p.moveTo(x + w * 0.52, y);
        p.lineTo(x + w * 0.82, y + h * 0.31);
        p.lineTo(x + w * 0.58, y + h * 0.48);
        p.lineTo(x + w * 0.76, y + h);
        p.lineTo(x + w * 0.25, y + h * 0.70);
        p.lineTo(x + w * 0.45, y + h * 0.52);
        p.lineTo(x + w * 0.18, y + h * 0.20);
        p.closePath();
        g.draw(p);
    }

    /**
     * Outline with flat shoulders and two quadratic curves meeting at the bottom point. The arc
     * starts at 205 degrees and sweeps 130, so it covers the lower part of its ellipse, with 270
     * degrees at the bottom.
     */
    private static void shield(Graphics2D g, double x, double y, double w, double h) {
        Path2D p = new Path2D.Double();
        p.moveTo(x + w * 0.5, y);
        p.lineTo(x + w, y + h * 0.18);
        p.lineTo(x + w * 0.9, y + h * 0.67);
        p.quadTo(x + w * 0.76, y + h * 0.9, x + w * 0.5, y + h);
        p.quadTo(x + w * 0.24, y + h * 0.9, x + w * 0.1, y + h * 0.67);
        p.lineTo(x, y + h * 0.18);
        p.closePath();
        g.draw(p);
        g.draw(new Arc2D.Double(x + w * 0.25, y + h * 0.20, w * 0.50, h * 0.52, 205, 130, Arc2D.OPEN));
    }

    /**
     * Circle of radius 0.25 plus eight ticks at 45-degree steps. Each tick runs from 0.34 to 0.49
     * of the box out from the centre, so it starts 0.09 outside the circle.
     */
    private static void pressure(Graphics2D g, double x, double y, double w, double h) {
        g.draw(new Ellipse2D.Double(x + w * 0.25, y + h * 0.25, w * 0.5, h * 0.5));
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0;
            line(g, x + w * 0.5 + Math.cos(a) * w * 0.34, y + h * 0.5 + Math.sin(a) * h * 0.34,
                    x + w * 0.5 + Math.cos(a) * w * 0.49, y + h * 0.5 + Math.sin(a) * h * 0.49);
        }
    }

    /**
     * Triangle with its base at 0.82 height, closed by repeating the apex because path never
     * closes a shape; a vertical median and a crossbar at 0.40 are added.
     */
    private static void prism(Graphics2D g, double x, double y, double w, double h) {
        path(g, x + w * 0.5, y, x + w, y + h * 0.82, x, y + h * 0.82, x + w * 0.5, y);
        line(g, x + w * 0.5, y, x + w * 0.5, y + h * 0.82);
        line(g, x + w * 0.24, y + h * 0.40, x + w * 0.76, y + h * 0.40);
    }

    /**
     * Bar i moves right by 0.10w·i and sits (2 − i)·0.22h down, so bar 0 is lowest at y + 0.44h
     * and bar 2 is at the top. The corner arc stays a fixed 3 pixels at every cell size.
     */
    private static void stack(Graphics2D g, double x, double y, double w, double h) {
        for (int i = 0; i < 3; i++) {
            g.draw(new RoundRectangle2D.Double(x + i * w * 0.10, y + (2 - i) * h * 0.22,
                    w * 0.78, h * 0.25, 3.0, 3.0));
        }
    }

    /**
     * Teardrop made of two cubics from the bottom point. Control points at −0.06w and 1.02w bulge
     * slightly past the box sides, and a diagonal midrib is drawn inside.
     */
    private static void seed(Graphics2D g, double x, double y, double w, double h) {
        Path2D p = new Path2D.Double();
        p.moveTo(x + w * 0.5, y + h);
        p.curveTo(x - w * 0.06, y + h * 0.55, x + w * 0.18, y, x + w * 0.72, y + h * 0.08);
        p.curveTo(x + w * 1.02, y + h * 0.60, x + w * 0.76, y + h * 0.88, x + w * 0.5, y + h);
        p.closePath();
        g.draw(p);
        line(g, x + w * 0.5, y + h * 0.83, x + w * 0.67, y + h * 0.23);
    }

    /**
     * Six petals, each 0.28 by 0.22 of the box, centred 0.24 out at 60-degree steps. Subtracting
     * half of each size (0.14 and 0.11) puts each ellipse's centre on its point. A filled disc
     * covers the middle.
     */
    private static void flower(Graphics2D g, double cx, double cy, double w, double h) {
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0;
            g.draw(new Ellipse2D.Double(cx + Math.cos(a) * w * 0.24 - w * 0.14,
                    cy + Math.sin(a) * h * 0.24 - h * 0.11, w * 0.28, h * 0.22));
        }
        g.fill(new Ellipse2D.Double(cx - w * 0.08, cy - h * 0.08, w * 0.16, h * 0.16));
    }

    /**
     * Diagonal shaft, an open arrowhead meeting at the top-right corner, and a short parallel tail
     * at the bottom-left.
     */
    private static void projectile(Graphics2D g, double x, double y, double w, double h) {
        line(g, x, y + h * 0.78, x + w * 0.78, y + h * 0.22);
        path(g, x + w * 0.55, y + h * 0.12, x + w, y, x + w * 0.88, y + h * 0.45);
        line(g, x, y + h, x + w * 0.35, y + h * 0.75);
    }

    /**
     * Arc from 25 degrees sweeping 310, which leaves a 50-degree gap centred on the right side.
     * Two hands meet at 0.40 height near the arc centre, and two offset ground dashes sit below.
     */
    private static void slow(Graphics2D g, double x, double y, double w, double h) {
        g.draw(new Arc2D.Double(x + w * 0.14, y, w * 0.72, h * 0.72, 25, 310, Arc2D.OPEN));
        line(g, x + w * 0.5, y + h * 0.16, x + w * 0.5, y + h * 0.40);
        line(g, x + w * 0.5, y + h * 0.40, x + w * 0.27, y + h * 0.53);
        line(g, x, y + h * 0.86, x + w * 0.42, y + h * 0.86);
        line(g, x + w * 0.58, y + h, x + w, y + h);
    }

    /**
     * Frame filling the box, with corner arcs at 20% of each side, crossed from top to bottom by a
     * three-segment crack.
     */
    private static void sunder(Graphics2D g, double x, double y, double w, double h) {
        g.draw(new RoundRectangle2D.Double(x, y, w, h, w * 0.20, h * 0.20));
        path(g, x + w * 0.62, y, x + w * 0.38, y + h * 0.34, x + w * 0.58, y + h * 0.48,
                x + w * 0.30, y + h);
    }

    /**
     * Ring of radius 0.30 and a small ring of radius 0.09. Each axis tick starts at 0.28, inside
     * the ring, so it crosses the ring's stroke and joins it.
     */
    private static void mark(Graphics2D g, double cx, double cy, double w, double h) {
        g.draw(new Ellipse2D.Double(cx - w * 0.30, cy - h * 0.30, w * 0.60, h * 0.60));
        g.draw(new Ellipse2D.Double(cx - w * 0.09, cy - h * 0.09, w * 0.18, h * 0.18));
        line(g, cx, cy - h * 0.50, cx, cy - h * 0.28);
        line(g, cx, cy + h * 0.28, cx, cy + h * 0.50);
        line(g, cx - w * 0.50, cy, cx - w * 0.28, cy);
        line(g, cx + w * 0.28, cy, cx + w * 0.50, cy);
    }

    private static void viral(Graphics2D g, double cx, double cy, double w, double h, int seed) {
        g.draw(new Ellipse2D.Double(cx - w * 0.28, cy - h * 0.28, w * 0.56, h * 0.56));
        int spokes = 7;
        for (int i = 0; i < spokes; i++) {
            // The whole spoke set turns by seed·0.013 radians, so seed 100 rotates it by 1.3 and a
            // negative seed turns it the other way. Spokes start at 0.27, just inside the 0.28
            // ring, and end in filled knobs at 0.43.
            double a = i * Math.PI * 2.0 / spokes + seed * 0.013;
            double ox = cx + Math.cos(a) * w * 0.43, oy = cy + Math.sin(a) * h * 0.43;
            line(g, cx + Math.cos(a) * w * 0.27, cy + Math.sin(a) * h * 0.27, ox, oy);
            g.fill(new Ellipse2D.Double(ox - w * 0.055, oy - h * 0.055, w * 0.11, h * 0.11));
        }
        g.fill(new Ellipse2D.Double(cx - w * 0.07, cy - h * 0.07, w * 0.14, h * 0.14));
    }

    /**
     * Closed six-point bolt; the horizontal steps at 0.54 and 0.39 height make its offset.
     */
    private static void stun(Graphics2D g, double x, double y, double w, double h) {
        Path2D p = new Path2D.Double();
        p.moveTo(x + w * 0.58, y);
        p.lineTo(x + w * 0.18, y + h * 0.54);
        p.lineTo(x + w * 0.49, y + h * 0.54);
        p.lineTo(x + w * 0.35, y + h);
        p.lineTo(x + w * 0.84, y + h * 0.39);
        p.lineTo(x + w * 0.54, y + h * 0.39);
        p.closePath();
        g.draw(p);
    }

    /**
     * Plus sign made of two overlapping bars: a vertical bar inset 0.34w per side, leaving 0.32w,
     * and a horizontal bar 0.32h tall. The slash runs from bottom-left to top-right and overshoots
     * each side by 2%.
     */
    private static void healBlock(Graphics2D g, double x, double y, double w, double h) {
        double inset = w * 0.34;
        g.draw(new RoundRectangle2D.Double(x + inset, y, w - inset * 2.0, h, 3.0, 3.0));
        g.draw(new RoundRectangle2D.Double(x, y + h * 0.34, w, h * 0.32, 3.0, 3.0));
        line(g, x - w * 0.02, y + h, x + w * 1.02, y);
    }

    /**
     * Main stem down to the bottom-left corner, with two branches leaving it near 0.42 and 0.55
     * height.
     */
    private static void roots(Graphics2D g, double x, double y, double w, double h) {
        path(g, x + w * 0.50, y, x + w * 0.48, y + h * 0.44, x + w * 0.16, y + h * 0.72, x, y + h);
        path(g, x + w * 0.50, y + h * 0.42, x + w * 0.82, y + h * 0.58, x + w, y + h * 0.88);
        path(g, x + w * 0.42, y + h * 0.55, x + w * 0.55, y + h * 0.74, x + w * 0.48, y + h);
    }

    private static void filament(Graphics2D g, double x, double y, double w, double h, int seed) {
        // Hub x moves 0.03w per step of seed % 5, from 0.42 to 0.54. Java's % keeps the sign, so a
        // negative seed gives −4..−1 and the hub can move left to 0.30.
        double cx = x + w * (0.42 + (seed % 5) * 0.03);
        double cy = y + h * 0.48;
        g.fill(new Ellipse2D.Double(cx - w * 0.07, cy - h * 0.07, w * 0.14, h * 0.14));
        double[][] targets = {{0.08, 0.18}, {0.88, 0.08}, {0.92, 0.68}, {0.58, 0.96}, {0.06, 0.84}};
        for (int i = 0; i < targets.length; i++) {
            double tx = x + w * targets[i][0];
            double ty = y + h * targets[i][1];
            Path2D p = new Path2D.Double();
            p.moveTo(cx, cy);
            // The first control point sits midway and 0.13h above the hub for even i, below it for
            // odd i. The second control point equals the target, so the strands bow alternately up
            // and down.
            p.curveTo((cx + tx) / 2.0, cy + (i % 2 == 0 ? -h : h) * 0.13, tx, ty, tx, ty);
            g.draw(p);
            g.fill(new Ellipse2D.Double(tx - w * 0.045, ty - h * 0.045, w * 0.09, h * 0.09));
        }
    }

    /**
     * Drop outline made of three cubics from the top point round the base and back, plus a wavy
     * line across its lower part.
     */
    private static void solvent(Graphics2D g, double x, double y, double w, double h) {
        Path2D p = new Path2D.Double();
        p.moveTo(x + w * 0.50, y);
        p.curveTo(x + w * 0.34, y + h * 0.30, x + w * 0.14, y + h * 0.48, x + w * 0.18, y + h * 0.70);
        p.curveTo(x + w * 0.23, y + h, x + w * 0.77, y + h, x + w * 0.82, y + h * 0.70);
        p.curveTo(x + w * 0.86, y + h * 0.48, x + w * 0.66, y + h * 0.30, x + w * 0.50, y);
        p.closePath();
        g.draw(p);
        path(g, x + w * 0.28, y + h * 0.70, x + w * 0.43, y + h * 0.62,
                x + w * 0.58, y + h * 0.72, x + w * 0.74, y + h * 0.62);
    }

    /**
     * Rounded block ending at 0.62 height, with three drips of different lengths hanging from its
     * bottom edge.
     */
    private static void resin(Graphics2D g, double x, double y, double w, double h) {
        g.draw(new RoundRectangle2D.Double(x, y + h * 0.12, w, h * 0.50, w * 0.18, h * 0.18));
        line(g, x + w * 0.24, y + h * 0.62, x + w * 0.24, y + h);
        line(g, x + w * 0.52, y + h * 0.62, x + w * 0.52, y + h * 0.84);
        line(g, x + w * 0.78, y + h * 0.62, x + w * 0.78, y + h * 0.94);
    }

    /**
     * i == 0 is a 0.23-wide centre dot, radius 0. The other four dots sit 0.30w out at 72-degree
     * steps, turned by seed·0.01, so the slot at angle zero stays empty. The dots use only w and
     * stay circular, while the outer ring uses both w and h.
     */
    private static void pigment(Graphics2D g, double cx, double cy, double w, double h, int seed) {
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2.0 / 5.0 + seed * 0.01;
            double r = i == 0 ? 0.0 : w * 0.30;
            double dw = w * (i == 0 ? 0.23 : 0.13);
            g.fill(new Ellipse2D.Double(cx + Math.cos(a) * r - dw / 2.0,
                    cy + Math.sin(a) * r - dw / 2.0, dw, dw));
        }
        g.draw(new Ellipse2D.Double(cx - w * 0.46, cy - h * 0.46, w * 0.92, h * 0.92));
    }

    /**
     * Pentagon closed by repeating the apex, with two diagonals from the upper corners to the
     * opposite base corners and a vertical centre line.
     */
    private static void lattice(Graphics2D g, double x, double y, double w, double h) {
        path(g, x + w * 0.50, y, x + w, y + h * 0.30, x + w * 0.82, y + h, x + w * 0.18, y + h,
                x, y + h * 0.30, x + w * 0.50, y);
        line(g, x, y + h * 0.30, x + w * 0.82, y + h);
        line(g, x + w, y + h * 0.30, x + w * 0.18, y + h);
        line(g, x + w * 0.50, y, x + w * 0.50, y + h);
    }

    private static void spark(Graphics2D g, double cx, double cy, double w, double h, int seed) {
        // floorMod keeps the ray count at 6, 7 or 8 for any seed: seed 4 gives 7, and seed −1
        // gives 8.
        int rays = 6 + Math.floorMod(seed, 3);
        for (int i = 0; i < rays; i++) {
            double a = i * Math.PI * 2.0 / rays;
            line(g, cx + Math.cos(a) * w * 0.12, cy + Math.sin(a) * h * 0.12,
                    cx + Math.cos(a) * w * 0.46, cy + Math.sin(a) * h * 0.46);
        }
        g.fill(new Ellipse2D.Double(cx - w * 0.10, cy - h * 0.10, w * 0.20, h * 0.20));
    }

    /**
     * Open polyline through flat (x, y) pairs; it never closes the shape. It needs an even count
     * of at least two values, and an odd count throws ArrayIndexOutOfBoundsException at the last
     * index.
     */
    private static void path(Graphics2D g, double... points) {
        Path2D p = new Path2D.Double();
        p.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            p.lineTo(points[i], points[i + 1]);
        }
        g.draw(p);
    }

    /**
     * Unlike the other shapes, which keep double precision, each end is rounded to a whole pixel:
     * 10.5 becomes 11 and 10.49 becomes 10.
     */
    private static void line(Graphics2D g, double x1, double y1, double x2, double y2) {
        g.drawLine((int) Math.round(x1), (int) Math.round(y1),
                (int) Math.round(x2), (int) Math.round(y2));
    }
}
