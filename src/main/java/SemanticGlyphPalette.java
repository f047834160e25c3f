/*
 * Turns semantic strings attached to actions and glyphs into tint colors, with no shared mutable
 * state. primary and secondary average a base color with a fixed tint for each exact status
 * semantic found on any attachment, at two different strengths. icon collects terms from a
 * descriptor and from attachments, gives each term a weight, and averages the tints of the keyword
 * groups whose fragments appear in it. It then raises saturation and brightness to set floors and
 * derives a dark, hue-opposite substrate. iconForGlyph wraps one glyph into a single attachment
 * and its descriptor, then delegates to icon.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Converts semantic glyph membership into restrained, deterministic color influences. */
final class SemanticGlyphPalette {
    /**
     * Weight of each matched tint, against the base color's fixed weight of 1.0. For a gray base
     * (100,100,100) with only SUNDER at 0.58, red becomes (100 + 255*0.58) / 1.58 ≈ 157, green ≈
     * 96 and blue ≈ 90.
     */
    private static final double PRIMARY_INFLUENCE = 0.58;
    private static final double SECONDARY_INFLUENCE = 0.76;

    /**
     * Each semantic is compared for exact equality with attachment semantics through
     * List.contains, so prefixes or other values after '=' never match.
     */
    private enum Influence {
        SUNDER("status.apply=sunder", new Color(255, 88, 72)),
        SLOW("status.apply=slow", new Color(79, 174, 255)),
        VIRAL("status.apply=viral", new Color(80, 220, 126)),
        STUN("status.apply=stun", new Color(255, 213, 82)),
        KNOCKBACK("control.knockback=up", new Color(145, 232, 255));

        final String semantic;
        final Color tint;
        Influence(String semantic, Color tint) {
            this.semantic = semantic;
            this.tint = tint;
        }
    }

    record IconPalette(Color glyph, Color substrate) {}

    /**
     * Terms are lowercased and matched by substring, so one term adds its weight once to every
     * group it hits. A group counts only once per term, even when several of its fragments match.
     */
    private static final List<VisualInfluence> VISUAL_INFLUENCES = List.of(
            visual(new Color(255, 104, 88), "damage", "sunder", "burst", "impact", "execute"),
            visual(new Color(91, 226, 139), "viral", "heal", "leech", "regen", "restore"),
            visual(new Color(84, 182, 255), "slow", "duration", "cooldown", "thread", "time"),
            visual(new Color(255, 215, 92), "crit", "fork", "chain", "pierce", "projectile", "ricochet"),
            visual(new Color(111, 230, 238), "defense", "guard", "shield", "control", "knockback", "pull", "stun"),
            visual(new Color(198, 137, 255), "movement", "phase", "blink", "echo", "repeat"),
            visual(new Color(255, 155, 82), "area", "radius", "field", "nova", "formation"),
            visual(new Color(241, 117, 181), "mark", "stack", "trigger", "spread"));

    private SemanticGlyphPalette() {}

    static Color primary(Color color, List<ActionGlyphAttachment> attachments) {
        return blend(color, attachments, PRIMARY_INFLUENCE);
    }

    static Color secondary(Color color, List<ActionGlyphAttachment> attachments) {
        return blend(color, attachments, SECONDARY_INFLUENCE);
    }

    /**
     * Weights by source: icon terms 0.55, descriptor scalars the clamped scalar times 0.70,
     * attachment semantics from semanticWeight, and tags a flat 1.35. A null color falls back to a
     * gray-blue, and a null descriptor or attachment list just contributes no terms.
     */
    static IconPalette icon(Color color, List<ActionGlyphAttachment> attachments, SemanticDescriptor descriptor) {
        Color baseColor = color == null ? new Color(180, 194, 210) : color;
        List<String> terms = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        if (descriptor != null) {
            for (String term : descriptor.iconTerms()) {
                terms.add(term);
                weights.add(0.55);
            }
            for (Map.Entry<String, Double> entry : descriptor.scalars.entrySet()) {
                terms.add(entry.getKey());
                weights.add(scalarWeight(entry.getValue()) * 0.70);
            }
        }
        if (attachments != null) {
            for (ActionGlyphAttachment attachment : attachments) {
                for (String semantic : attachment.semantics()) {
                    terms.add(semantic);
                    weights.add(semanticWeight(semantic));
                }
                for (String tag : attachment.tags()) {
                    terms.add(tag);
                    weights.add(1.35);
                }
            }
        }
        Color glyphColor = semanticColor(baseColor, terms, weights);
        return new IconPalette(glyphColor, inverseSubstrate(glyphColor));
    }

    /**
     * A null or blank glyph yields no attachments, but the glyph is still passed to the descriptor
     * lookup as given.
     */
    static IconPalette iconForGlyph(Color color, String glyph) {
        return icon(color, glyph == null || glyph.isBlank()
                        ? List.of()
                        : List.of(new ActionGlyphAttachment(0, 0, glyph,
                                ActiveSkillMetadataService.modifierTags(glyph))),
                SemanticDescriptorService.forGlyph(glyph));
    }

    private static Color blend(Color base, List<ActionGlyphAttachment> attachments, double amount) {
        // Returns the same base instance when there is nothing to blend.
        if (attachments == null || attachments.isEmpty()) return base;
        double red = base.getRed();
        double green = base.getGreen();
        double blue = base.getBlue();
        double total = 1.0;
        for (Influence influence : Influence.values()) {
            if (!contains(attachments, influence.semantic)) continue;
            red += influence.tint.getRed() * amount;
            green += influence.tint.getGreen() * amount;
            blue += influence.tint.getBlue() * amount;
            total += amount;
        }
        return new Color(channel(red / total), channel(green / total), channel(blue / total));
    }

    private static boolean contains(List<ActionGlyphAttachment> attachments, String semantic) {
        for (ActionGlyphAttachment attachment : attachments) {
            if (attachment.semantics().contains(semantic)) return true;
        }
        return false;
    }

    private static int channel(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    private record VisualInfluence(String[] fragments, Color tint) {}

    private static VisualInfluence visual(Color tint, String... fragments) {
        return new VisualInfluence(fragments, tint);
    }

    /**
     * If no term matches any group (weight sum at most 0.0001), the base is lightened 62% toward
     * white. The default base (180,194,210) becomes (227,232,238). A term without a matching
     * weight entry counts as 1.0, and a null term matches nothing.
     */
    private static Color semanticColor(Color base, List<String> terms, List<Double> weights) {
        double redSum = 0.0;
        double greenSum = 0.0;
        double blueSum = 0.0;
        double weightSum = 0.0;
        for (int i = 0; i < terms.size(); i++) {
            String text = terms.get(i) == null ? "" : terms.get(i).toLowerCase(Locale.ROOT);
            double weight = i < weights.size() ? weights.get(i) : 1.0;
            for (VisualInfluence influence : VISUAL_INFLUENCES) {
                if (!containsAny(text, influence.fragments)) continue;
                redSum += influence.tint.getRed() * weight;
                greenSum += influence.tint.getGreen() * weight;
                blueSum += influence.tint.getBlue() * weight;
                weightSum += weight;
            }
        }
        Color tinted = weightSum <= 0.0001
                ? mix(base, Color.WHITE, 0.62)
                : new Color(channel(redSum / weightSum),
                        channel(greenSum / weightSum),
                        channel(blueSum / weightSum));
        // Flooring saturation at 0.48 and brightness at 0.84 keeps every glyph color vivid, even
        // when averaging several tints has muddied it.
        float[] hsb = Color.RGBtoHSB(tinted.getRed(), tinted.getGreen(), tinted.getBlue(), null);
        return Color.getHSBColor(hsb[0], Math.max(0.48f, hsb[1]), Math.max(0.84f, hsb[2]));
    }

    /**
     * Rotates the hue half a turn and scales saturation by 0.46, clamped to 0.16–0.34, at
     * brightness 0.16. It then blends 36% toward near-black, giving a dim complementary backdrop
     * behind the glyph color.
     */
    private static Color inverseSubstrate(Color color) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        return mix(Color.getHSBColor((hsb[0] + 0.5f) % 1.0f,
                Math.max(0.16f, Math.min(0.34f, hsb[1] * 0.46f)), 0.16f),
                new Color(5, 9, 15), 0.36);
    }

    /**
     * A "key=number" semantic weighs the clamped number plus 0.80, so 1.40 to 3.00. For example,
     * "x=1.5" gives 2.30. A non-numeric value such as "status.apply=slow", a missing '=', a
     * trailing '=' or null all give 1.65.
     */
    private static double semanticWeight(String semantic) {
        int eq = semantic == null ? -1 : semantic.indexOf('=');
        if (eq >= 0 && eq < semantic.length() - 1) {
            try {
                return scalarWeight(Double.parseDouble(semantic.substring(eq + 1))) + 0.80;
            } catch (NumberFormatException ignored) {
                return 1.65;
            }
        }
        return 1.65;
    }

    /**
     * Clamps the magnitude to 0.6–2.2, so -3 becomes 2.2 and 0.1 becomes 0.6.
     */
    private static double scalarWeight(double value) {
        return Math.max(0.6, Math.min(2.2, Math.abs(value)));
    }

    private static boolean containsAny(String text, String[] fragments) {
        for (String fragment : fragments) {
            if (text.contains(fragment)) return true;
        }
        return false;
    }

    /**
     * Linear interpolation per channel, with the amount clamped to 0–1 and results rounded through
     * channel.
     */
    private static Color mix(Color from, Color to, double amount) {
        double t = Math.max(0.0, Math.min(1.0, amount));
        return new Color(channel(from.getRed() * (1.0 - t) + to.getRed() * t),
                channel(from.getGreen() * (1.0 - t) + to.getGreen() * t),
                channel(from.getBlue() * (1.0 - t) + to.getBlue() * t));
    }
}
