/*
 * Describes how one gear icon should be drawn, built either from a live GearItem or from a world
 * snapshot's GearState, and turns itself into a string key for render caching. Both factories fill
 * the same fields, icon recipe, material and rarity colours, dyes, pattern, etch flag, progression
 * stage and trim, from different sources.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;

import java.awt.Color;

record GearVisualRecipe(
        int slot,
        String name,
        ProceduralIconRecipe icon,
        Color material,
        Color rarity,
        GearDyeLattice dyes,
        String patternKey,
        boolean etched,
        int stage,
        int trim
) {
    /**
     * Null or blank pattern keys become "none" and longer ones are cut to their first 96
     * characters, so cacheKey never sees null and its pattern part stays bounded.
     */
    GearVisualRecipe {
        patternKey = patternKey == null || patternKey.isBlank() ? "none" : patternKey;
        if (patternKey.length() > 96) {
            patternKey = patternKey.substring(0, 96);
        }
    }

    static GearVisualRecipe from(GearItem item, int slot) {
        return new GearVisualRecipe(slot, item.name, GearIconShapeCatalog.recipe(item), GearColorIdentityService.resolvedColor(item),
                item.rarity.color, item.dyeLattice(), SemanticDescriptorService.forGear(item).cacheKey(), item.etchedAffix != null && !item.etchedAffix.isBlank(), GearProgressionRenderer.stage(item.itemLevel), GearProgressionRenderer.rarity(item.rarity.name()));
    }

    static GearVisualRecipe from(DynamicWorldSnapshot.GearState state) {
        boolean core = state.typeId().equals("CORE");
        // OR-ing in 0xff000000 sets the alpha byte to full, so snapshot colours always render
        // opaque whatever alpha they held.
        return new GearVisualRecipe(state.slot(), state.itemName(), GearIconShapeCatalog.byId(state.visualId(), core, state.slot()),
                new Color(state.colorArgb() | 0xff000000, true), snapshotRarityColor(state.rarityId()), GearDyeLattice.decode(state.dyeLattice()), state.patternKey(), state.etched(), GearProgressionRenderer.stage(state.itemLevel()), GearProgressionRenderer.rarity(state.rarityId()));
    }

    /**
     * Any rarity id other than the three listed falls back to the grey default.
     */
    private static Color snapshotRarityColor(String id) {
        return switch (id) {
            case "UNCOMMON" -> new Color(103, 205, 128);
            case "RARE" -> new Color(92, 164, 246);
            case "LEGENDARY" -> new Color(241, 189, 76);
            default -> new Color(190, 198, 205);
        };
    }

    String cacheKey() {
        return slot + ":" + name + ":" + icon.id() + ":" + material.getRGB() + ":" + rarity.getRGB() + ":" + dyes.encode() + ":" + patternKey + ":" + etched + ":stage=" + stage + ":trim=" + trim;
    }
}
