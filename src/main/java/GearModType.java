/*
 * Defines the gear modifiers offered at the workbench, each pairing a text key, a display color, a
 * workbench zone number and a procedural icon recipe. The constructor rejects a null icon recipe,
 * so every constant that loads has one. label and description build their lookup keys by appending
 * a suffix to the text key. workbenchTypes filters the constants by zone and keeps their
 * declaration order.
 */
import java.awt.Color;

enum GearModType {
    RED_DYE("gearmod.red", new Color(255, 142, 116), 0,
            GearModIconRecipes.dye("gear.dye.red.v1")),
    GREEN_DYE("gearmod.green", new Color(106, 214, 143), 0,
            GearModIconRecipes.dye("gear.dye.green.v1")),
    BLUE_DYE("gearmod.blue", new Color(111, 224, 255), 0,
            GearModIconRecipes.dye("gear.dye.blue.v1")),
    YELLOW_DYE("gearmod.yellow", new Color(247, 205, 92), 0,
            GearModIconRecipes.dye("gear.dye.yellow.v1")),
    REFINEMENT_SPARK("gearmod.refinement", new Color(241, 189, 76), 1,
            GearModIconRecipes.refinement()),
    NULL_INK("gearmod.nullInk", new Color(174, 138, 255), 0,
            GearModIconRecipes.nullInk()),
    LATTICE_SEAL("gearmod.latticeSeal", new Color(132, 231, 188), 1,
            GearModIconRecipes.latticeSeal()),
    PRISMATIC_SOLVENT("gearmod.prismaticSolvent", new Color(255, 154, 116), 1,
            GearModIconRecipes.solvent()),
    FOUNDATION_PRISM("gearmod.foundationPrism", new Color(176, 202, 226), 1,
            GearModIconRecipes.foundation()),
    TANGENT_ETCH("gearmod.tangentEtch", new Color(255, 245, 190), 1,
            GearModIconRecipes.tangent());

    final String textKey;
    final Color color;
    /**
     * Zone number that groups types on the workbench: the four dyes and NULL_INK use 0, and the
     * other five use 1.
     */
    final int workbenchZone;
    final ProceduralIconRecipe iconRecipe;

    GearModType(String textKey, Color color, int workbenchZone,
                ProceduralIconRecipe iconRecipe) {
        this.textKey = textKey;
        this.color = color;
        this.workbenchZone = workbenchZone;
        // This check runs during enum class initialization, so a constant given a null recipe
        // makes the whole enum fail to load.
        if (iconRecipe == null) {
            throw new IllegalArgumentException(name() + " requires an icon recipe");
        }
        this.iconRecipe = iconRecipe;
    }

    String label() {
        return Text.t(textKey + ".label");
    }

    String description() {
        return Text.t(textKey + ".description");
    }

    /**
     * Only the four dye constants count; NULL_INK shares zone 0 but is not a dye.
     */
    boolean isColorDye() {
        return this == RED_DYE || this == GREEN_DYE || this == BLUE_DYE || this == YELLOW_DYE;
    }

    /**
     * The first pass counts matches so the array is sized exactly, and the second fills it in
     * declaration order. Zone 0 yields RED_DYE, GREEN_DYE, BLUE_DYE, YELLOW_DYE, NULL_INK; a zone
     * with no matches yields an empty array, never null.
     */
    static GearModType[] workbenchTypes(int zone) {
        int count = 0;
        for (GearModType type : values()) {
            if (type.workbenchZone == zone) {
                count++;
            }
        }
        GearModType[] zoned = new GearModType[count];
        int next = 0;
        for (GearModType type : values()) {
            if (type.workbenchZone == zone) {
                zoned[next++] = type;
            }
        }
        return zoned;
    }
}
