/*
 * Produces display tags for an action glyph modifier name. Names the effect registry reports as
 * implemented take their tags from that registry alone; any other name gets tags from the fixed
 * table here. "+Tier II" is added first when the name starts with "Deepened " or is in the
 * tier-two set, then the tag of each matching rule in table order, with repeated tags dropped.
 * Null or blank names get an empty list.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class ActiveGlyphTagRegistry {
    /**
     * Matching is exact and case-sensitive, so "Lingering pool" only matches that exact casing. A
     * name may sit in several rules and collects every matching tag in this order: "Cadence
     * Strike" yields "+Heal" then "+Shield", and "Wider Bastion" yields "+Area" then "+Defense".
     */
    private static final List<TagRule> TAG_RULES = List.of(
            rule("+Area", "Wider Plates", "Fortress Geometry", "Setup Seeker", "Citadel Fallout", "Wider Orbit", "Resonant Bloom", "Wider Maelstrom", "Event Horizon", "Wider Anchors", "Wider Anchor", "Wider Viral", "Wider Aura", "Wider Bastion", "Needle Reach", "Crushing Release", "Viral Detonation", "Follow-Through", "Returning Ripple"),
            rule("+Duration", "Longer Lockstep", "Pressure Collapse", "Lingering Vortex", "Chroma Implosion", "Longer Bastion", "Longer Orbit", "Longer Aura", "Lingering pool", "Lingering Infection"),
            rule("+Sunder", "Sundering Edges", "Sundering Lock", "Sundered Sky", "Sundering wall", "Sundering Bastion", "Sundering pulse", "Sundering cracks", "Guard Break"),
            rule("+Burst", "Retaliation Frame", "Punitive Bastion", "Titan Impact", "Bossbreaker Core", "Execution Center", "Marked Center", "Rift Execution"),
            rule("+Heal", "Cadence Strike", "Third Pulse", "Shield Rhythm", "Ripple Conversion", "Nourishing Viral", "Bloom Ward", "Siphon bloom"),
            rule("+Shield", "Cadence Strike", "Third Pulse", "Shield Rhythm", "Ripple Conversion", "Ripple Wall"),
            rule("+Viral", "Viral Chorus", "Antiphon Spread", "Viral Amplifier", "Viral Compression", "Snap Detonation", "Recast Detonation"),
            rule("+DoT", "Viral Chorus", "Antiphon Spread", "Viral Amplifier", "Viral Compression", "Snap Detonation", "Recast Detonation", "Wider Aura", "Aftershock", "Viral Detonation", "Lingering pool", "Wider Viral", "Contagion Bloom", "Lingering Infection", "Concentrated Stacks", "Dense Orbit"),
            rule("+Stacks", "Expanded Magazine", "Vector Magazine", "Concentrated Stacks"),
            rule("+Crit", "Expanded Magazine", "Vector Magazine"),
            rule("+Mobility", "Seed Charge", "Seeded Cut", "Defensive Phase", "Phase Escape"),
            rule("+Mark", "Marked Rift", "Rift Execution", "Marked Center", "Marking needle", "Marking point", "Marking Dart"),
            rule("+Projectile", "Shard Storm", "Meteor Engine", "Shard Convergence", "Convergent Shards"),
            rule("+Cooldown", "Killing Tempo", "Execution Reset"),
            rule("+Fork", "Fork on Hit", "Split cast"),
            rule("+Leech", "Blood Needle", "Needle Leech", "Needle Siphon", "Sanguine Spear"),
            rule("+Stun", "Stunning Corners"),
            rule("+Chain", "Extra chain"),
            rule("+Pierce", "Piercing spear"),
            rule("+Spread", "Contagion Bloom"),
            rule("+Defense", "Stacking Guard", "Steadfast aegis", "Deeper reservoir", "Wider Bastion", "Longer Bastion", "Steadfast Anchor"),
            rule("+Control", "Undertow"));
    /**
     * These names count as tier II without the "Deepened " prefix.
     */
    private static final Set<String> TIER_TWO_IDENTITY_MODIFIERS = Set.of(
            "Fortress Geometry", "Pressure Collapse", "Sundering Lock", "Punitive Bastion",
            "Citadel Fallout", "Sundered Sky", "Meteor Engine", "Bossbreaker Core",
            "Resonant Bloom", "Third Pulse", "Ripple Conversion", "Antiphon Spread",
            "Event Horizon", "Viral Compression", "Recast Detonation", "Chroma Implosion",
            "Vector Magazine", "Seeded Cut", "Phase Escape", "Rift Execution",
            "Wider Anchor", "Marked Center", "Convergent Shards", "Execution Reset");

    private ActiveGlyphTagRegistry() {
    }

    static List<String> tagsFor(String name) {
        // For an implemented name the local table and the tier-two check are skipped entirely.
        if (ActionGlyphEffectRegistry.isImplemented(name)) {
            return ActionGlyphEffectRegistry.tagsFor(name);
        }
        ArrayList<String> tags = new ArrayList<>();
        // A fresh, mutable empty list is returned so callers can add to it.
        if (name == null || name.isBlank()) {
            return tags;
        }
        // Example: "Fortress Geometry" gives ["+Tier II", "+Area"]. A "Deepened " name only gains
        // rule tags if that full name is listed, because rules compare whole names.
        if (name.startsWith("Deepened ") || TIER_TWO_IDENTITY_MODIFIERS.contains(name)) {
            addTag(tags, "+Tier II");
        }
        for (TagRule rule : TAG_RULES) {
            if (rule.modifiers().contains(name)) {
                addTag(tags, rule.tag());
            }
        }
        return tags;
    }

    private static TagRule rule(String tag, String... modifiers) {
        // Set.of rejects duplicate or null names, so a rule repeating a name fails when the class
        // initializes.
        return new TagRule(tag, Set.of(modifiers));
    }

    /**
     * A linear contains check keeps the first occurrence and its position; the lists stay a few
     * entries long.
     */
    private static void addTag(List<String> tags, String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    private record TagRule(String tag, Set<String> modifiers) {
    }
}
