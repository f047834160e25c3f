/*
 * Builds vector icon recipes for gear shapes once, at class load, into two EnumMaps: five core
 * shapes and four peripheral slots. Each recipe is a single ACCENT-painted fill: an oval, a
 * crescent, or a polygon given as flat x,y pairs centered on the origin. Lookups fall back to the
 * circle for cores and to the VERTEX triangle for peripherals. Every recipe carries a versioned id
 * that byId matches exactly.
 */
import java.util.EnumMap;
import java.util.Map;

final class GearIconShapeCatalog {
    /**
     * Must be declared before CORES and PERIPHERALS: static fields initialize in source order, and
     * the builders read ACCENT.
     */
    private static final ProceduralIconRecipe.PaintRole ACCENT = ProceduralIconRecipe.PaintRole.ACCENT;
    private static final Map<CoreShape, ProceduralIconRecipe> CORES = GearIconShapeCatalog.coreRecipes();
    private static final Map<PeripheralSlot, ProceduralIconRecipe> PERIPHERALS = GearIconShapeCatalog.peripheralRecipes();

    private GearIconShapeCatalog() {
    }

    static ProceduralIconRecipe recipe(GearItem item) {
        if (item.type == GearType.CORE) {
            // A null coreShape uses the circle.
            return CORES.get(item.coreShape == null ? CoreShape.CIRCLE : item.coreShape);
        }
        // A null slot, or one with no recipe, falls back to VERTEX.
        return PERIPHERALS.getOrDefault(item.peripheralSlot, PERIPHERALS.get(PeripheralSlot.VERTEX));
    }

    /**
     * Plain lookup with no fallback, unlike recipe, so an unmapped key gives null.
     */
    static ProceduralIconRecipe core(CoreShape coreShape) {
        return CORES.get(coreShape);
    }

    static ProceduralIconRecipe peripheral(PeripheralSlot peripheralSlot) {
        return PERIPHERALS.get(peripheralSlot);
    }

    /**
     * Scans only the map picked by the core flag. On a miss, cores get the circle and peripherals
     * get the recipe for the slot derived from equipmentSlot, or VERTEX.
     */
    static ProceduralIconRecipe byId(String id, boolean core, int equipmentSlot) {
        for (ProceduralIconRecipe recipe : core ? CORES.values() : PERIPHERALS.values()) {
            if (!recipe.id().equals(id)) continue;
            return recipe;
        }
        return core ? CORES.get(CoreShape.CIRCLE) : PERIPHERALS.getOrDefault(PeripheralSlot.fromEquipmentSlot(equipmentSlot), PERIPHERALS.get(PeripheralSlot.VERTEX));
    }

    private static Map<CoreShape, ProceduralIconRecipe> coreRecipes() {
        EnumMap<CoreShape, ProceduralIconRecipe> map = new EnumMap<CoreShape, ProceduralIconRecipe>(CoreShape.class);
        map.put(CoreShape.CIRCLE, new ProceduralIconRecipe("gear.core.circle.v1", ProceduralIconRecipe.fill(ProceduralIconRecipe.Kind.OVAL, ACCENT, -0.5, -0.5, 1.0, 1.0)));
        // A start angle of -π/2 puts a vertex straight up in y-down screen space; hexagon vertices
        // at -30°, 30°, 90° and so on give points at top and bottom, and the octagon's 22.5°
        // offset gives flat top, bottom and sides.
        map.put(CoreShape.PENTAGON, GearIconShapeCatalog.regular("gear.core.pentagon.v1", 5, -Math.PI / 2));
        map.put(CoreShape.HEXAGON, GearIconShapeCatalog.regular("gear.core.hexagon.v1", 6, -Math.PI / 6));
        map.put(CoreShape.OCTAGON, GearIconShapeCatalog.regular("gear.core.octagon.v1", 8, Math.PI / 8));
        map.put(CoreShape.STAR, GearIconShapeCatalog.star());
        return map;
    }

    private static Map<PeripheralSlot, ProceduralIconRecipe> peripheralRecipes() {
        EnumMap<PeripheralSlot, ProceduralIconRecipe> map = new EnumMap<PeripheralSlot, ProceduralIconRecipe>(PeripheralSlot.class);
        // The triangle's apex is at the top, the vector arrow points toward +x with a notch at
        // (-0.21, 0), and the chord is a parallelogram.
        map.put(PeripheralSlot.VERTEX, GearIconShapeCatalog.polygon("gear.peripheral.vertex.v1", 0.0, -0.5, 0.43, 0.36, -0.43, 0.36));
        map.put(PeripheralSlot.VECTOR, GearIconShapeCatalog.polygon("gear.peripheral.vector.v1", -0.44, -0.24, 0.5, 0.0, -0.44, 0.24, -0.21, 0.0));
        map.put(PeripheralSlot.ARC, new ProceduralIconRecipe("gear.peripheral.arc.v2", ProceduralIconRecipe.fill(ProceduralIconRecipe.Kind.CRESCENT, ACCENT, -0.5, -0.5, 1.0, 1.0, -0.16, -0.41, 0.86, 0.86)));
        map.put(PeripheralSlot.CHORD, GearIconShapeCatalog.polygon("gear.peripheral.chord.v1", -0.46, -0.17, 0.35, -0.17, 0.46, 0.17, -0.35, 0.17));
        return map;
    }

    private static ProceduralIconRecipe regular(String id, int sides, double angle) {
        double[] coordinates = new double[sides * 2];
        for (int i = 0; i < sides; ++i) {
            // Vertices sit on radius 0.5, stepping 2π / sides from the start angle.
            double a = angle + Math.PI * 2 * i / sides;
            coordinates[i * 2] = Math.cos(a) * 0.5;
            coordinates[i * 2 + 1] = Math.sin(a) * 0.5;
        }
        return GearIconShapeCatalog.polygon(id, coordinates);
    }

    private static ProceduralIconRecipe star() {
        double[] coordinates = new double[20];
        // Ten points alternate between an outer radius of 0.5 and an inner radius of 0.23, 36°
        // apart, starting at the top, which gives a five-pointed star.
        for (int i = 0; i < 10; ++i) {
            double r = i % 2 == 0 ? 0.5 : 0.23;
            double a = -Math.PI / 2.0 + Math.PI * i / 5.0;
            coordinates[i * 2] = Math.cos(a) * r;
            coordinates[i * 2 + 1] = Math.sin(a) * r;
        }
        return GearIconShapeCatalog.polygon("gear.core.star.v1", coordinates);
    }

    private static ProceduralIconRecipe polygon(String id, double ... coordinates) {
        return new ProceduralIconRecipe(id, ProceduralIconRecipe.fill(ProceduralIconRecipe.Kind.POLYGON, ACCENT, coordinates));
    }
}
