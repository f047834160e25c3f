/*
 * Turns free-form effect text, tag lists or descriptor terms into one to four small line-art
 * glyphs drawn with Graphics2D. Each public entry point lowercases its text and feeds it to
 * addKeyForms, which scores keyword matches into WeightedForm entries and merges repeats of a form
 * by summing weights. rankedForms then orders the forms by weight and priority, and drawForms lays
 * out up to four of them inside the given box. Each form is finally stroked by drawForm with the
 * graphics object's current paint and stroke.
 */
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class ActionGlyphSyntax {
    private ActionGlyphSyntax() {
    }

    /**
     * Scores only the effect text at base weight 1; text with no keyword hits ends up drawn as the
     * single SPARK fallback glyph.
     */
    static void draw(Graphics2D graphics, String effectText, int x, int y, int width, int height) {
        String safeEffect = effectText == null ? "" : effectText.toLowerCase(Locale.ROOT);
        drawForms(graphics, formsFor(safeEffect, true), x, y, width, height);
    }

    /**
     * Each text is scored at base weight 4 with no SPARK fallback from ranking, but drawForms
     * still substitutes SPARK when nothing matches.
     */
    static void draw(Graphics2D graphics, Iterable<String> effectTexts, int x, int y, int width, int height) {
        drawForms(graphics, formsFor(effectTexts), x, y, width, height);
    }

    /**
     * Descriptor terms score at base weight 5 against 1 for the fallback text, so a descriptor
     * keyword outranks any single text match. For example, descriptor term "chain" gives CHAIN 6
     * while text "shield" gives GUARD 1, so CHAIN is drawn first.
     */
    static void drawDescriptor(Graphics2D graphics, SemanticDescriptor descriptor, String fallbackText,
                               int x, int y, int width, int height) {
        if (descriptor == null || descriptor.isEmpty()) {
            draw(graphics, fallbackText, x, y, width, height);
            return;
        }
        List<WeightedForm> forms = new ArrayList<>();
        String safeFallback = fallbackText == null ? "" : fallbackText.toLowerCase(Locale.ROOT);
        addKeyForms(forms, safeFallback, 1);
        addForms(forms, descriptor.iconTerms(), 5);
        drawForms(graphics, rankedForms(forms, true), x, y, width, height);
    }

    /**
     * Tags score at base weight 4 over the text's weight 1, so tag-derived forms lead the layout
     * unless the text hits the same form and adds to it.
     */
    static void drawTagged(Graphics2D graphics, String fallbackText, Iterable<String> tags,
                           int x, int y, int width, int height) {
        List<WeightedForm> forms = new ArrayList<>();
        String safeFallback = fallbackText == null ? "" : fallbackText.toLowerCase(Locale.ROOT);
        addKeyForms(forms, safeFallback, 1);
        addForms(forms, tags, 4);
        drawForms(graphics, rankedForms(forms, true), x, y, width, height);
    }

    static void drawAction(Graphics2D graphics, String effectText, int actionKind,
                           int x, int y, int width, int height) {
        String safeEffect = effectText == null ? "" : effectText.toLowerCase(Locale.ROOT);
        // The hint words are appended to the effect text and scored like any other words, so their
        // forms merge with the text's own matches. Only listed keywords count: in "impact ram
        // motion" the word "motion" matches no rule, so this hint adds only IMPACT.
        String actionHint = switch (actionKind) {
            case 0 -> "impact ram motion";
            case 6 -> "dash step motion";
            case 1 -> "guard bulwark";
            case 4 -> "guard citadel";
            case 3 -> "sunder fault";
            case 2 -> "area pulse";
            case 5 -> "area blast";
            default -> "locked spark";
        };
        drawForms(graphics, formsFor(safeEffect + " " + actionHint, true), x, y, width, height);
    }

    /**
     * The list passed in must be mutable, because an empty list gets SPARK added to it in place.
     */
    private static void drawForms(Graphics2D graphics, List<GlyphForm> forms, int x, int y, int width, int height) {
        if (forms.isEmpty()) {
            forms.add(GlyphForm.SPARK);
        }
        // A single form takes the whole box; only two or more forms are laid out in a grid.
        if (forms.size() == 1) {
            drawForm(graphics, forms.get(0), x, y, width, height);
            return;
        }
        // Forms beyond the fourth are dropped, and there are always two columns, with one row for
        // two forms and two rows for three or four.
        int formCount = Math.min(4, forms.size());
        int columns = formCount == 2 ? 2 : 2;
        int rows = formCount <= 2 ? 1 : 2;
        // Each cell is wider than half the box by gapX, and the second column starts gapX before
        // the first cell's right edge, so neighbouring cells overlap. For width 40, gapX is 10 and
        // cellWidth is 25, so column 1 starts at x+15 and ends at x+40.
        int gapX = Math.max(2, width / 4);
        int gapY = Math.max(2, height / 4);
        int cellWidth = Math.max(4, (width + gapX) / columns);
        int cellHeight = Math.max(4, (height + gapY) / rows);
        for (int index = 0; index < formCount; index++) {
            // Index 2 goes to row 1, column 0; with three forms the bottom-right cell stays empty.
            int column = index % columns;
            int row = index / columns;
            drawForm(graphics, forms.get(index), x + column * (cellWidth - gapX), y + row * (cellHeight - gapY),
                    cellWidth, cellHeight);
        }
    }

    private static void drawForm(Graphics2D graphics, GlyphForm form, int x, int y, int width, int height) {
        // The margins are an eighth of the box, at least 1 pixel, and inner is a quarter of the
        // smaller side, at least 2. For a 32x32 box, left is x+4, right is x+28 and inner is 8.
        int left = x + Math.max(1, width / 8);
        int right = x + width - Math.max(1, width / 8);
        int top = y + Math.max(1, height / 8);
        int bottom = y + height - Math.max(1, height / 8);
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        int inner = Math.max(2, Math.min(width, height) / 4);
        switch (form) {
            case GUARD -> {
                graphics.drawLine(left, top, left, bottom);
                graphics.drawLine(left, bottom, right, bottom);
                graphics.drawLine(left, centerY, right, centerY);
            }
            case AREA -> {
                graphics.draw(new Ellipse2D.Double(left, top, right - left, bottom - top));
                // A small centred circle of diameter inner sits inside the outer ellipse.
                graphics.draw(new Ellipse2D.Double(centerX - inner / 2.0, centerY - inner / 2.0, inner, inner));
            }
            case PROJECTILE -> {
                graphics.drawLine(left, centerY, right, centerY);
                graphics.drawLine(right, centerY, right - width / 5, top + height / 5);
                graphics.drawLine(right, centerY, right - width / 5, bottom - height / 5);
                graphics.drawOval(left, centerY - inner / 2, inner, inner);
            }
            case VIRAL -> {
                graphics.draw(new Ellipse2D.Double(left, top, right - left, bottom - top));
                graphics.fill(new Ellipse2D.Double(centerX - inner / 3.0, centerY - inner / 3.0,
                        inner * 2 / 3.0, inner * 2 / 3.0));
                graphics.fill(new Ellipse2D.Double(left + inner / 4.0, bottom - inner / 2.0, inner / 2.0, inner / 2.0));
                graphics.fill(new Ellipse2D.Double(right - inner / 2.0, top + inner / 4.0, inner / 2.0, inner / 2.0));
            }
            case HEAL -> {
                graphics.drawLine(centerX, top, centerX, bottom);
                graphics.drawLine(left, centerY, right, centerY);
                // Arc2D angles are in degrees counterclockwise from three o'clock, so the arc from
                // 210 sweeping 120 degrees traces the lower part of the ellipse under the cross.
                graphics.draw(new Arc2D.Double(left, top, right - left, bottom - top, 210, 120, Arc2D.OPEN));
            }
            case CONTROL -> {
                Path2D curve = new Path2D.Double();
                curve.moveTo(left, centerY);
                curve.curveTo(centerX, top, centerX, bottom, right, centerY);
                graphics.draw(curve);
                graphics.drawLine(left, centerY, left + width / 5, top + height / 5);
                graphics.drawLine(right, centerY, right - width / 5, bottom - height / 5);
            }
            case IMPACT -> {
                graphics.drawLine(centerX, top, centerX, bottom);
                graphics.drawLine(left, centerY, right, centerY);
                graphics.drawLine(left, bottom, right, top);
            }
            // Eight segments join the four edge midpoints through diagonal points offset by
            // inner/2 from the centre, giving a four-pointed star.
            case CRIT -> {
                graphics.drawLine(centerX, top, centerX + inner / 2, centerY - inner / 2);
                graphics.drawLine(centerX + inner / 2, centerY - inner / 2, right, centerY);
                graphics.drawLine(right, centerY, centerX + inner / 2, centerY + inner / 2);
                graphics.drawLine(centerX + inner / 2, centerY + inner / 2, centerX, bottom);
                graphics.drawLine(centerX, bottom, centerX - inner / 2, centerY + inner / 2);
                graphics.drawLine(centerX - inner / 2, centerY + inner / 2, left, centerY);
                graphics.drawLine(left, centerY, centerX - inner / 2, centerY - inner / 2);
                graphics.drawLine(centerX - inner / 2, centerY - inner / 2, centerX, top);
            }
            case MOTION -> {
                graphics.drawLine(left, bottom, right, top);
                graphics.drawLine(left, centerY, right - width / 5, top + height / 5);
            }
            case CHAIN -> {
                graphics.draw(new Arc2D.Double(left, top, right - left, bottom - top, 35, 260, Arc2D.OPEN));
                // The second arc is shifted right by a fifth of the width and starts 180 degrees
                // later, so the two open arcs interlock.
                graphics.draw(new Arc2D.Double(left + width / 5.0, top, right - left, bottom - top, 215, 260, Arc2D.OPEN));
            }
            case THREAD -> {
                Path2D thread = new Path2D.Double();
                thread.moveTo(left, bottom);
                thread.curveTo(centerX, top, centerX, bottom, right, top);
                graphics.draw(thread);
                graphics.drawLine(centerX, top, centerX, bottom);
            }
            case SUNDER -> {
                graphics.drawLine(left, bottom, right, top);
                graphics.drawLine(left + width / 5, top, centerX, centerY);
                graphics.drawLine(centerX, centerY, right - width / 5, bottom);
            }
            case COOLDOWN -> {
                graphics.draw(new Ellipse2D.Double(left, top, right - left, bottom - top));
                graphics.drawLine(centerX, centerY, centerX, top + height / 5);
                graphics.drawLine(centerX, centerY, right - width / 5, centerY);
            }
            case CHROMA -> {
                graphics.drawLine(left, bottom, centerX, top);
                graphics.drawLine(centerX, top, right, bottom);
                graphics.drawLine(left + width / 5, centerY, right - width / 5, centerY);
                graphics.draw(new Ellipse2D.Double(centerX - inner / 2.0, centerY - inner / 2.0, inner, inner));
            }
            case STACK -> {
                graphics.drawLine(left, bottom, right, bottom);
                graphics.drawLine(left + width / 8, centerY, right - width / 8, centerY);
                graphics.drawLine(left + width / 4, top, right - width / 4, top);
            }
            case RIFT -> {
                // Six vertices are joined and closed into one outline.
                Path2D star = new Path2D.Double();
                star.moveTo(centerX, top);
                star.lineTo(right - width / 5.0, centerY - height / 8.0);
                star.lineTo(centerX + width / 10.0, centerY);
                star.lineTo(right - width / 4.0, bottom);
                star.lineTo(left + width / 5.0, centerY + height / 8.0);
                star.lineTo(centerX - width / 10.0, centerY);
                star.closePath();
                graphics.draw(star);
            }
            // SPARK has no case of its own and is drawn here as an X with a vertical bar.
            default -> {
                graphics.drawLine(left, top, right, bottom);
                graphics.drawLine(left, bottom, right, top);
                graphics.drawLine(centerX, top, centerX, bottom);
            }
        }
    }

    private static List<GlyphForm> formsFor(Iterable<String> effectTexts) {
        List<WeightedForm> forms = new ArrayList<>();
        addForms(forms, effectTexts, 4);
        return rankedForms(forms, false);
    }

    /**
     * Scores one already-lowercased text at weight 1, adding SPARK only if includeSparkFallback is
     * set and nothing matched.
     */
    private static List<GlyphForm> formsFor(String effectText, boolean includeSparkFallback) {
        List<WeightedForm> forms = new ArrayList<>();
        addKeyForms(forms, effectText, 1);
        return rankedForms(forms, includeSparkFallback);
    }

    /**
     * Each form has exactly one rule, so one call adds a given form at most once, at weight plus a
     * bonus of 0, 1 or 2. Matching is plain substring search on the caller's lowercased text, so
     * "frame" also contains "ram" and adds IMPACT as well as GUARD. A word can also feed several
     * rules, as "needle" does for IMPACT, PROJECTILE and CRIT.
     */
    private static void addKeyForms(List<WeightedForm> forms, String text, int weight) {
        if (containsAny(text, "guard", "shield", "brace", "aegis", "bulwark", "citadel", "absorb", "frame",
                "regen", "renewal", "recovery")) {
            addForm(forms, GlyphForm.GUARD, weight);
        }
        if (containsAny(text, "area", "radius", "field", "gyre", "pulse", "blast", "echo", "viral",
                "bloom", "duration", "reservoir")) {
            addForm(forms, GlyphForm.AREA, weight);
        }
        if (containsAny(text, "impact", "stun", "break", "crack", "slam", "ram", "crit", "needle",
                "mark", "contact", "retaliation")) {
            addForm(forms, GlyphForm.IMPACT, weight);
        }
        if (containsAny(text, "speed", "dash", "wake", "step", "follow", "through", "movement", "evasive", "slip")) {
            addForm(forms, GlyphForm.MOTION, weight);
        }
        // The bonus lets the more specific forms outrank the broad ones when both match the same
        // text. For example, "chain pulse" scores CHAIN 2 against AREA 1.
        if (containsAny(text, "chain", "fork", "ricochet", "rebound", "link")) {
            addForm(forms, GlyphForm.CHAIN, weight + 1);
        }
        if (containsAny(text, "thread", "tether", "phase", "deepened", "long", "extend", "slow", "snare", "leech")) {
            addForm(forms, GlyphForm.THREAD, weight);
        }
        if (containsAny(text, "sunder", "pierce", "cut", "razor", "fault", "facet", "splinter")) {
            addForm(forms, GlyphForm.SUNDER, weight + 1);
        }
        if (containsAny(text, "projectile", "shard", "meteor", "spear", "dart", "needle", "arrow")) {
            addForm(forms, GlyphForm.PROJECTILE, weight + 2);
        }
        if (containsAny(text, "heal", "leech", "regen", "siphon", "nourish", "ward")) {
            addForm(forms, GlyphForm.HEAL, weight + 2);
        }
        if (containsAny(text, "viral", "poison", "dot", "infection", "contagion", "venom")) {
            addForm(forms, GlyphForm.VIRAL, weight + 2);
        }
        if (containsAny(text, "slow", "snare", "pull", "tether", "control", "undertow", "knockback")) {
            addForm(forms, GlyphForm.CONTROL, weight + 2);
        }
        if (containsAny(text, "crit", "critical", "needle", "mark", "execution", "execute")) {
            addForm(forms, GlyphForm.CRIT, weight + 2);
        }
        if (containsAny(text, "cooldown", "tempo", "reset", "cadence")) {
            addForm(forms, GlyphForm.COOLDOWN, weight + 2);
        }
        if (containsAny(text, "red", "green", "blue", "yellow", "color", "chroma", "prismatic", "prism")) {
            addForm(forms, GlyphForm.CHROMA, weight + 1);
        }
        if (containsAny(text, "stack", "magazine", "charge", "reservoir", "stored")) {
            addForm(forms, GlyphForm.STACK, weight + 2);
        }
        if (containsAny(text, "rift", "phase", "blink", "portal", "tessera", "depth")) {
            addForm(forms, GlyphForm.RIFT, weight + 2);
        }
        if (containsAny(text, "spark", "rarity", "color", "shape", "glyph", "node")) {
            addForm(forms, GlyphForm.SPARK, weight);
        }
    }

    /**
     * A null iterable adds nothing, and null elements are scored as empty text, so they match no
     * keyword.
     */
    private static void addForms(List<WeightedForm> forms, Iterable<String> effectTexts, int baseWeight) {
        if (effectTexts == null) {
            return;
        }
        for (String effectText : effectTexts) {
            addKeyForms(forms, effectText == null ? "" : effectText.toLowerCase(Locale.ROOT), baseWeight);
        }
    }

    /**
     * A linear scan keeps each form in the list at most once by adding weight to an entry that
     * already exists.
     */
    private static void addForm(List<WeightedForm> forms, GlyphForm form, int weight) {
        for (WeightedForm existing : forms) {
            if (existing.form == form) {
                existing.weight += weight;
                return;
            }
        }
        forms.add(new WeightedForm(form, weight));
    }

    /**
     * The input list is sorted in place, by weight from highest down, with ties broken by lower
     * priority number first. For example, "guard area" gives GUARD 1 and AREA 1, so GUARD
     * (priority 10) comes before AREA (20). The returned list is a new ArrayList, which drawForms
     * relies on when it appends.
     */
    private static List<GlyphForm> rankedForms(List<WeightedForm> forms, boolean addSparkFallback) {
        forms.sort(Comparator.comparingInt((WeightedForm form) -> form.weight).reversed()
                .thenComparingInt(form -> form.form.priority));
        List<GlyphForm> result = new ArrayList<>();
        for (WeightedForm form : forms) {
            result.add(form.form);
        }
        if (result.isEmpty() && addSparkFallback) {
            result.add(GlyphForm.SPARK);
        }
        return result;
    }

    /**
     * The text must be non-null; every caller turns a null into an empty string before it gets
     * here.
     */
    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the running score for one form while texts are scored; addForm changes weight after
     * the entry is created.
     */
    private static final class WeightedForm {
        final GlyphForm form;
        int weight;

        WeightedForm(GlyphForm form, int weight) {
            this.form = form;
            this.weight = weight;
        }
    }

    private enum GlyphForm {
        GUARD(10),
        AREA(20),
        PROJECTILE(25),
        VIRAL(30),
        HEAL(35),
        CONTROL(40),
        IMPACT(45),
        CRIT(50),
        MOTION(55),
        CHAIN(60),
        THREAD(65),
        SUNDER(70),
        COOLDOWN(75),
        CHROMA(80),
        STACK(85),
        RIFT(90),
        SPARK(100);

        /**
         * Serves only as the tie-breaker in rankedForms, so SPARK at 100 loses any tie.
         */
        final int priority;

        GlyphForm(int priority) {
            this.priority = priority;
        }
    }
}
