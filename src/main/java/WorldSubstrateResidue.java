/*
 * Holds one room's substrate remnant, clamping size to 12..76 and variant to 0..3 like Placement,
 * and replacing a null kind with RESIDUE and a null color with fixed gray.
 */
import java.awt.Color;

/** Substrate floor remains with normalized size, kind, variant and color. */
record WorldSubstrateResidue(double x, double y, int size, int roomIndex,
                             WorldSubstratePropPlanService.Family family,
                             WorldSubstratePropPlanService.Kind kind, int variant, long seed, Color color) {
    WorldSubstrateResidue {
        size = Math.max(12, Math.min(76, size));
        kind = kind == null ? WorldSubstratePropPlanService.Kind.RESIDUE : kind;
        variant = Math.floorMod(variant, 4);
        color = color == null ? new Color(112, 124, 132) : color;
    }
}
