/*
 * Tracks charges that absorb status effects, one count per layer. grant adds charges up to a cap,
 * and consumeFor maps an effect to its layer and spends one charge. VIRAL is absorbed by ANTIBODY,
 * while SLOW and STUN share BREAKAWAY. A layer with no charges is absent from the map, and
 * charges() reads that as zero.
 */
import java.util.EnumMap;

/** Shared soaking charges for status prevention. */
final class PlayerProtectionLayerService {
    enum Layer { ANTIBODY, BREAKAWAY }

    private final EnumMap<Layer, Integer> charges = new EnumMap<>(Layer.class);

    void reset() { charges.clear(); }

    int charges(Layer layer) {
        return layer == null ? 0 : charges.getOrDefault(layer, 0);
    }

    void grant(Layer layer, int amount, int maxCharges) {
        if (layer == null || amount <= 0 || maxCharges <= 0) return;
        // The cap applies to the new total. Example: 2 held plus 3 granted with cap 4 gives 4, and
        // a count above a lower new cap is cut down to that cap.
        charges.put(layer, Math.min(maxCharges, charges(layer) + amount));
    }

    /** Consumes one charge if this effect has a matching protection layer. */
    Layer consumeFor(PlayerStatusEffectService.Effect effect) {
        Layer layer = layerFor(effect);
        if (layer == null || charges(layer) <= 0) return null;
        int remaining = charges(layer) - 1;
        // Empty layers are removed, so the map only ever holds positive counts.
        if (remaining <= 0) charges.remove(layer);
        else charges.put(layer, remaining);
        return layer;
    }

    static Layer layerFor(PlayerStatusEffectService.Effect effect) {
        if (effect == PlayerStatusEffectService.Effect.VIRAL) return Layer.ANTIBODY;
        if (effect == PlayerStatusEffectService.Effect.SLOW
                || effect == PlayerStatusEffectService.Effect.STUN) return Layer.BREAKAWAY;
        return null;
    }
}
