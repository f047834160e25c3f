/*
 * Turns a capability name into a numeric identity and then into a java.awt Shape drawn inside a
 * slot rectangle. create shrinks the slot by the inset, resolves the identity through the
 * normalized key, and dispatches to one builder per capability; names outside the table get a
 * six-point star. Each builder gives its figure as fractions of the shrunken box, and the helpers
 * x, y, polygon, ellipse, rect, roundRect, ring and stroke scale those fractions to pixels. Pieces
 * are combined with Area union, add and subtract. Nothing is kept between calls, so each call
 * builds new shapes.
 */
import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

/**
 * Builds silhouette shapes for action glyphs. Every geometry is chosen by capability name; unknown
 * names fall back to a generic burst.
 */
final class ActionGlyphSilhouetteCatalog {
    /**
     * Sentinel from identity for names missing from the table; create's default branch turns it
     * into the fallback star.
     */
    private static final int UNKNOWN = -1;

    private ActionGlyphSilhouetteCatalog() {
    }

    /**
     * The name goes through key first, so " Fork " and "FORK" both give 0, and null becomes the
     * empty string, which gives UNKNOWN. Inner spacing must match exactly: "dot damage" maps to
     * 13, but "dot  damage" with two spaces gives UNKNOWN, because trim only strips the ends.
     */
    static int identity(String capability) {
        return switch (key(capability)) {
            case "fork" -> 0;
            case "chain" -> 1;
            case "sunder" -> 2;
            case "area" -> 3;
            case "slow" -> 4;
            case "mark" -> 5;
            case "leech" -> 6;
            case "ricochet" -> 7;
            case "pierce" -> 8;
            case "duration" -> 9;
            case "viral" -> 10;
            case "stun" -> 11;
            case "damage" -> 12;
            case "dot damage" -> 13;
            case "status duration" -> 14;
            case "projectile duration" -> 15;
            case "projectile speed" -> 16;
            case "siphon" -> 17;
            case "efficiency" -> 18;
            case "cooldown" -> 19;
            case "echo" -> 20;
            case "guard" -> 21;
            case "shield" -> 22;
            case "heal" -> 23;
            case "pull" -> 24;
            case "bleed" -> 25;
            case "knockback" -> 26;
            case "tether" -> 27;
            case "autonomy" -> 28;
            case "filament" -> 29;
            case "solvent" -> 30;
            case "resin" -> 31;
            case "pigment" -> 32;
            case "lattice" -> 33;
            case "pursuit" -> 34;
            case "persistence" -> 35;
            case "carapace" -> 36;
            case "relay" -> 37;
            case "custodian" -> 38;
            case "vector" -> 39;
            case "invariant" -> 40;
            default -> UNKNOWN;
        };
    }

    /**
     * The inset is removed from every side, and width and height are floored at 4, so a tiny slot
     * still yields a drawable box. Example: slot (0,0,32,32) with inset 4 gives (4,4,24,24). With
     * inset 20 the size is floored to 4, but x and y still move by 20.
     */
    static Shape create(String capability, Rectangle slot, int inset) {
        Rectangle r = new Rectangle(slot.x + inset, slot.y + inset,
                Math.max(4, slot.width - inset * 2), Math.max(4, slot.height - inset * 2));
        // Some builders serve two identities through a flag: 6 and 25 both use drop, and 9 and 14
        // both use hourglass. Identity 12 is an eight-point star with deep notches (.46), while
        // the fallback is a six-point star with shallow ones (.72).
        return switch (identity(capability)) {
            case 0 -> fork(r);
            case 1 -> chain(r);
            case 2 -> sunder(r);
            case 3 -> area(r);
            case 4 -> slow(r);
            case 5 -> mark(r);
            case 6 -> drop(r, false);
            case 7 -> ricochet(r);
            case 8 -> pierce(r);
            case 9 -> hourglass(r, false);
            case 10 -> viral(r);
            case 11 -> stun(r);
            case 12 -> burst(r, 8, .46);
            case 13 -> dotDamage(r);
            case 14 -> hourglass(r, true);
            case 15 -> projectileDuration(r);
            case 16 -> projectileSpeed(r);
            case 17 -> siphon(r);
            case 18 -> efficiency(r);
            case 19 -> cooldown(r);
            case 20 -> echo(r);
            case 21 -> guard(r);
            case 22 -> shield(r);
            case 23 -> heal(r);
            case 24 -> pull(r);
            case 25 -> drop(r, true);
            case 26 -> knockback(r);
            case 27 -> tether(r);
            case 28 -> autonomy(r);
            case 29 -> filament(r);
            case 30 -> solvent(r);
            case 31 -> resin(r);
            case 32 -> pigment(r);
            case 33 -> lattice(r);
            case 34 -> pursuit(r);
            case 35 -> persistence(r);
            case 36 -> carapace(r);
            case 37 -> relay(r);
            case 38 -> custodian(r);
            case 39 -> vector(r);
            case 40 -> invariant(r);
            default -> burst(r, 6, .72);
        };
    }

    /**
     * A vertical stem and two branches leave a shared joint near (.50,.48) toward the upper
     * corners. Round caps let them merge, and each branch ends in a knob.
     */
    private static Shape fork(Rectangle r) {
        return union(stroke(r, .50, .88, .50, .43, .15), stroke(r, .50, .48, .20, .17, .15),
                stroke(r, .50, .48, .80, .17, .15), ellipse(r, .11, .07, .20, .20),
                ellipse(r, .69, .07, .20, .20));
    }

    /**
     * Two rings overlap side by side, and both turn by the same -.52 rad (about 30 degrees) around
     * the box centre. In Java2D's y-down space a negative angle turns counterclockwise on screen.
     */
    private static Shape chain(Rectangle r) {
        Area arc = ring(r, .05, .28, .52, .42, .12);
        Area twin = ring(r, .43, .30, .52, .42, .12);
        rotate(arc, r, -.52);
        rotate(twin, r, -.52);
        return union(arc, twin);
    }

    /**
     * Arguments after r are x,y pairs in box fractions. The two jagged halves overlap along the
     * middle and merge into one cracked outline.
     */
    private static Shape sunder(Rectangle r) {
        Shape upperWing = polygon(r, .48,.03, .08,.48, .35,.94, .44,.61, .34,.48);
        Shape lowerWing = polygon(r, .56,.06, .46,.39, .59,.49, .48,.92, .92,.48);
        return union(upperWing, lowerWing);
    }

    /**
     * Each tick reaches .19 into the box, while the ring band starts at .12. The ticks therefore
     * overlap the ring, and the union comes out as a single outline.
     */
    private static Shape area(Rectangle r) {
        Area a = ring(r, .12, .12, .76, .76, .16);
        a.add(new Area(rect(r, .43, .00, .14, .19)));
        a.add(new Area(rect(r, .43, .81, .14, .19)));
        a.add(new Area(rect(r, .00, .43, .19, .14)));
        a.add(new Area(rect(r, .81, .43, .19, .14)));
        return a;
    }

    private static Shape slow(Rectangle r) {
        return polygon(r, .36,.02, .64,.02, .64,.51, .91,.51, .50,.98, .09,.51, .36,.51);
    }

    private static Shape mark(Rectangle r) {
        return union(roundRect(r, .12, .06, .16, .88, .08),
                polygon(r, .25,.10, .91,.23, .65,.50, .91,.72, .25,.64));
    }

    /**
     * Four cubic curves trace a teardrop from the tip at the top, around the round bottom, and
     * back to the tip.
     */
    private static Shape drop(Rectangle r, boolean punctured) {
        Path2D p = new Path2D.Double();
        p.moveTo(x(r,.50), y(r,.02));
        p.curveTo(x(r,.34), y(r,.24), x(r,.14), y(r,.46), x(r,.14), y(r,.66));
        p.curveTo(x(r,.14), y(r,.91), x(r,.34), y(r,.99), x(r,.50), y(r,.99));
        p.curveTo(x(r,.69), y(r,.99), x(r,.87), y(r,.88), x(r,.87), y(r,.66));
        p.curveTo(x(r,.87), y(r,.45), x(r,.66), y(r,.23), x(r,.50), y(r,.02));
        p.closePath();
        Area a = new Area(p);
        // The slit starts at the top edge, so subtracting it cuts a slanted notch from the tip
        // into the body rather than an enclosed hole.
        if (punctured) a.subtract(new Area(polygon(r, .47,.02, .56,.02, .53,.44, .44,.60)));
        return a;
    }

    private static Shape ricochet(Rectangle r) {
        return polygon(r, .05,.24, .61,.24, .61,.06, .95,.38, .61,.68, .61,.51, .30,.51,
                .30,.76, .55,.76, .55,.94, .05,.67);
    }

    private static Shape pierce(Rectangle r) {
        return union(polygon(r, .50,.00, .66,.65, .50,1.00, .34,.65),
                polygon(r, .08,.70, .92,.70, .70,.86, .30,.86));
    }

    /**
     * The body narrows to a neck from x .43 to .57 at y .50. The wing trapezoids end at x .25,
     * while the body's side at y .34 lies at x .31, so the wings stay detached from the body.
     */
    private static Shape hourglass(Rectangle r, boolean wings) {
        Area a = new Area(polygon(r, .12,.05, .88,.05, .68,.34, .57,.50, .70,.67,
                .88,.95, .12,.95, .31,.67, .43,.50, .31,.34));
        if (wings) {
            a.add(new Area(polygon(r, .02,.25, .25,.34, .25,.66, .02,.75)));
            a.add(new Area(polygon(r, .98,.25, .75,.34, .75,.66, .98,.75)));
        }
        return a;
    }

    private static Shape viral(Rectangle r) {
        return union(ellipse(r, .32,.32, .36,.36), ellipse(r, .33,.00, .34,.42),
                ellipse(r, .02,.50, .42,.34), ellipse(r, .56,.50, .42,.34));
    }

    private static Shape stun(Rectangle r) {
        return polygon(r, .54,.00, .13,.56, .43,.56, .32,1.0, .89,.39, .58,.39, .73,.00);
    }

    /**
     * A pentagon with three rounded drips of uneven length hanging below; each drip's top lies
     * inside the pentagon, so they join it.
     */
    private static Shape dotDamage(Rectangle r) {
        return union(polygon(r, .50,.00, .91,.37, .73,.71, .27,.71, .09,.37),
                roundRect(r, .18,.61, .18,.34, .09), roundRect(r, .43,.67, .15,.32, .07),
                roundRect(r, .67,.60, .15,.28, .07));
    }

    /**
     * The order matters here. The tail notch is cut from the capsule first, then the arrowhead is
     * added; the head runs out to x = 1, past the capsule's right end at .92.
     */
    private static Shape projectileDuration(Rectangle r) {
        Area a = new Area(roundRect(r, .08,.24, .84,.52, .26));
        a.subtract(new Area(polygon(r, .08,.35, .29,.50, .08,.65)));
        a.add(new Area(polygon(r, .77,.12, 1,.50, .77,.88)));
        return a;
    }

    /**
     * Two identical chevrons, the second shifted right by .42. Each is a six-vertex arrow with an
     * inner notch at x .26 or .72.
     */
    private static Shape projectileSpeed(Rectangle r) {
        return union(polygon(r, .03,.12, .48,.50, .03,.88, .03,.65, .26,.50, .03,.35),
                polygon(r, .45,.12, .97,.50, .45,.88, .45,.65, .72,.50, .45,.35));
    }

    private static Shape siphon(Rectangle r) {
        return union(roundRect(r, .02,.05, .96,.16, .07),
                polygon(r, .08,.17, .92,.17, .61,.55, .57,.55, .57,.96, .43,.96, .43,.55, .39,.55));
    }

    /**
     * The ten-sided outline already dents inward to x .14 and .86 at mid-height. The rectangle
     * cuts widen those dents into square slots .12 tall.
     */
    private static Shape efficiency(Rectangle r) {
        Area gear = new Area(polygon(r, .27,.03, .73,.03, .97,.28, .86,.50, .97,.72,
                .73,.97, .27,.97, .03,.72, .14,.50, .03,.28));
        gear.subtract(new Area(rect(r, .00,.44, .25,.12)));
        gear.subtract(new Area(rect(r, .75,.44, .25,.12)));
        return gear;
    }

    /**
     * A wedge is cut from the upper right of the ring, and a dot is then placed in that gap, so
     * the dot must be added after the subtraction.
     */
    private static Shape cooldown(Rectangle r) {
        Area clock = ring(r, .09,.09, .82,.82, .16);
        clock.subtract(new Area(polygon(r, .52,.00, 1,.00, 1,.44, .67,.44)));
        clock.add(new Area(ellipse(r, .75,.13, .21,.21)));
        return clock;
    }

    private static Shape echo(Rectangle r) {
        return union(ring(r, .03,.21, .58,.58, .13), ring(r, .39,.21, .58,.58, .13));
    }

    private static Shape guard(Rectangle r) {
        return polygon(r, .08,.06, .92,.06, .84,.65, .50,.98, .16,.65);
    }

    private static Shape shield(Rectangle r) {
        return union(ellipse(r, .12,.04, .76,.68),
                polygon(r, .16,.43, .84,.43, .71,.80, .50,.99, .29,.80));
    }

    /**
     * Two equal rounded bars crossing at the centre form a plus sign.
     */
    private static Shape heal(Rectangle r) {
        return union(roundRect(r, .37,.03, .26,.94, .11), roundRect(r, .03,.37, .94,.26, .11));
    }

    /**
     * Two arrows point inward and overlap at the centre (tips at .58 and .42). Knockback below
     * uses the mirrored layout, with arrows pointing outward.
     */
    private static Shape pull(Rectangle r) {
        return union(polygon(r, .04,.24, .43,.43, .43,.25, .58,.50, .43,.75, .43,.57, .04,.76),
                polygon(r, .96,.24, .57,.43, .57,.25, .42,.50, .57,.75, .57,.57, .96,.76));
    }

    private static Shape knockback(Rectangle r) {
        return union(polygon(r, .48,.16, .02,.50, .48,.84, .48,.62, .22,.50, .48,.38),
                polygon(r, .52,.16, .98,.50, .52,.84, .52,.62, .78,.50, .52,.38));
    }

    private static Shape tether(Rectangle r) {
        return union(ring(r, .00,.28, .36,.44, .11), ring(r, .64,.28, .36,.44, .11),
                roundRect(r, .25,.42, .50,.16, .08));
    }

    /**
     * A central square has four diagonal spokes running to corner knobs. Each spoke starts inside
     * the square, so the union stays connected.
     */
    private static Shape autonomy(Rectangle r) {
        return union(roundRect(r, .34,.34, .32,.32, .08), stroke(r, .42,.42, .15,.15, .10),
                stroke(r, .58,.42, .85,.15, .10), stroke(r, .42,.58, .15,.85, .10),
                stroke(r, .58,.58, .85,.85, .10), ellipse(r, .03,.03, .24,.24),
                ellipse(r, .73,.03, .24,.24), ellipse(r, .03,.73, .24,.24),
                ellipse(r, .73,.73, .24,.24));
    }

    private static Shape filament(Rectangle r) {
        return union(stroke(r, .50,.96, .50,.34, .11), stroke(r, .50,.54, .18,.25, .10),
                stroke(r, .50,.43, .82,.14, .10), stroke(r, .50,.69, .24,.77, .09),
                stroke(r, .50,.73, .78,.82, .09), ellipse(r, .09,.16, .18,.18),
                ellipse(r, .73,.05, .18,.18), ellipse(r, .16,.69, .16,.16),
                ellipse(r, .70,.74, .16,.16));
    }

    private static Shape solvent(Rectangle r) {
        return union(ellipse(r, .05,.52, .90,.39), ellipse(r, .18,.38, .35,.35),
                ellipse(r, .55,.43, .27,.27), ellipse(r, .68,.05, .18,.24));
    }

    private static Shape resin(Rectangle r) {
        return union(ellipse(r, .12,.20, .68,.70), ellipse(r, .47,.09, .42,.47),
                ellipse(r, .05,.44, .38,.42));
    }

    private static Shape pigment(Rectangle r) {
        return union(ellipse(r, .25,.25, .52,.52), ellipse(r, .02,.15, .22,.22),
                ellipse(r, .73,.02, .19,.19), ellipse(r, .78,.62, .20,.20),
                ellipse(r, .06,.73, .17,.17), stroke(r, .32,.32, .14,.14, .09),
                stroke(r, .68,.31, .81,.12, .09), stroke(r, .69,.67, .86,.78, .09));
    }

    /**
     * Two vertical and two horizontal bars cross to form a hash grid.
     */
    private static Shape lattice(Rectangle r) {
        return union(roundRect(r, .22,.02, .13,.96, .05), roundRect(r, .65,.02, .13,.96, .05),
                roundRect(r, .02,.22, .96,.13, .05), roundRect(r, .02,.65, .96,.13, .05));
    }

    /**
     * This matches projectileSpeed except that the second chevron is taller (.05 to .95) and
     * starts further left.
     */
    private static Shape pursuit(Rectangle r) {
        return union(polygon(r, .02,.12, .48,.50, .02,.88, .02,.65, .24,.50, .02,.35),
                polygon(r, .39,.05, .98,.50, .39,.95, .39,.68, .68,.50, .39,.32));
    }

    private static Shape persistence(Rectangle r) {
        return union(ring(r, .03,.26, .52,.48, .13), ring(r, .45,.26, .52,.48, .13),
                roundRect(r, .43,.02, .14,.24, .05), roundRect(r, .43,.74, .14,.24, .05));
    }

    /**
     * An outer octagon minus an inner one leaves a frame. The vertical bar is added afterwards, so
     * it spans the opening; adding it first would let the subtraction cut it away.
     */
    private static Shape carapace(Rectangle r) {
        Area a = new Area(polygon(r, .27,.02, .73,.02, .97,.27, .90,.76, .70,.98, .30,.98, .10,.76, .03,.27));
        a.subtract(new Area(polygon(r, .36,.24, .64,.24, .74,.38, .70,.68, .61,.78, .39,.78, .30,.68, .26,.38)));
        a.add(new Area(roundRect(r, .43,.05, .14,.90, .05)));
        return a;
    }

    private static Shape relay(Rectangle r) {
        return union(ring(r, .02,.31, .36,.36, .10), ring(r, .62,.31, .36,.36, .10),
                stroke(r, .32,.49, .68,.49, .12), ellipse(r, .43,.39, .20,.20));
    }

    /**
     * The round hole is cut first, and then a larger ring is added over its edge. The visible
     * opening is therefore the ring's inner ellipse (.39 to .61), not the cut ellipse.
     */
    private static Shape custodian(Rectangle r) {
        Area shield = new Area(polygon(r, .50,.01, .91,.18, .86,.67, .50,.98, .14,.67, .09,.18));
        shield.subtract(new Area(ellipse(r, .32,.29, .36,.36)));
        shield.add(new Area(ring(r, .29,.26, .42,.42, .10)));
        return shield;
    }

    private static Shape vector(Rectangle r) {
        return union(polygon(r, .05,.43, .58,.43, .58,.15, .97,.50, .58,.85, .58,.57, .05,.57),
                stroke(r, .12,.18, .12,.34, .10), stroke(r, .29,.09, .29,.34, .10));
    }

    /**
     * The top and bottom ticks reach .18, past the ring's outer edge at .12, so they fuse with the
     * ring. The diamond floats inside the ring's opening.
     */
    private static Shape invariant(Rectangle r) {
        return union(ring(r, .12,.12, .76,.76, .14),
                polygon(r, .50,.20, .78,.50, .50,.80, .22,.50),
                roundRect(r, .43,.00, .14,.18, .05), roundRect(r, .43,.82, .14,.18, .05));
    }

    /**
     * Builds 2 x points vertices, alternating outer radius .50 and inner radius .50 x depth. They
     * start straight up at -PI/2 and are spaced PI/points apart; the array holds two coordinates
     * per vertex. Example with points 6 and depth .72: vertex 0 is (.5, 0), and vertex 1 sits at
     * -60 degrees on radius .36, giving (.68, .188).
     */
    private static Shape burst(Rectangle r, int points, double depth) {
        double[] c = new double[points * 4];
        for (int i = 0; i < points * 2; i++) {
            double a = -Math.PI / 2 + Math.PI * i / points;
            double rr = (i & 1) == 0 ? .50 : .50 * depth;
            c[i * 2] = .5 + Math.cos(a) * rr;
            c[i * 2 + 1] = .5 + Math.sin(a) * rr;
        }
        return polygon(r, c);
    }

    /**
     * The inner ellipse is inset by t on each side, as a fraction of width and height separately,
     * so on a non-square box the band is thicker along the longer side. The inner size is floored
     * at .01, so a large t still leaves a tiny hole.
     */
    private static Area ring(Rectangle r, double x, double y, double w, double h, double t) {
        Area a = new Area(ellipse(r, x, y, w, h));
        a.subtract(new Area(ellipse(r, x + t, y + t, Math.max(.01, w - 2 * t), Math.max(.01, h - 2 * t))));
        return a;
    }

    /**
     * The pen width is a fraction of the box's shorter side, at least 1 pixel; for example, .15 on
     * a 24x24 box gives 3.6 px. Round caps extend each end by half the width.
     */
    private static Shape stroke(Rectangle r, double x1, double y1, double x2, double y2, double widthFraction) {
        float width = (float) Math.max(1, Math.min(r.width, r.height) * widthFraction);
        return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(new Line2D.Double(x(r, x1), y(r, y1), x(r, x2), y(r, y2)));
    }

    /**
     * Reads coordinates as x,y pairs and ignores a trailing odd value. The result is a plain path,
     * which callers wrap in an Area before adding or subtracting.
     */
    private static Shape polygon(Rectangle r, double... c) {
        Path2D p = new Path2D.Double();
        for (int i = 0; i + 1 < c.length; i += 2) {
            if (i == 0) p.moveTo(x(r, c[i]), y(r, c[i + 1]));
            else p.lineTo(x(r, c[i]), y(r, c[i + 1]));
        }
        p.closePath();
        return p;
    }

    private static Shape ellipse(Rectangle r, double x, double y, double w, double h) {
        return new Ellipse2D.Double(x(r, x), y(r, y), r.width * w, r.height * h);
    }

    private static Shape rect(Rectangle r, double x, double y, double w, double h) {
        return new Rectangle2D.Double(x(r, x), y(r, y), r.width * w, r.height * h);
    }

    private static Shape roundRect(Rectangle r, double x, double y, double w, double h, double r2) {
        return new RoundRectangle2D.Double(x(r, x), y(r, y), r.width * w, r.height * h,
                r.width * r2, r.height * r2);
    }

    /**
     * Starts from an empty Area and adds each piece. Union order does not change the result.
     */
    private static Area union(Shape... shapes) {
        Area a = new Area();
        for (Shape shape : shapes) a.add(new Area(shape));
        return a;
    }

    /**
     * Changes the given Area in place, turning it about the box centre.
     */
    private static void rotate(Area a, Rectangle r, double radians) {
        a.transform(AffineTransform.getRotateInstance(radians, r.getCenterX(), r.getCenterY()));
    }

    /**
     * Maps a box fraction to an absolute coordinate: 0 gives r.x and 1 gives r.x + width. Values
     * outside 0..1 are not clamped.
     */
    private static double x(Rectangle r, double v) { return r.x + r.width * v; }
    private static double y(Rectangle r, double v) { return r.y + r.height * v; }
    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, so, for example, a Turkish
     * default locale cannot change how "I" maps.
     */
    private static String key(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
}
