/*
 * Holds the fixed, ordered list the floor browser shows: five base-terrain entries keyed by a
 * substrate property, then six deposited-surface entries keyed by a surface kind. Each entry
 * carries localized name, description and interaction text plus a display color.
 */
import java.awt.Color;
import java.util.List;

final class WorldFloorInteractionCatalog {
	/**
	 * Each entry sets exactly one of property or surface and leaves the other null; isSurface
	 * tells the two apart.
	 */
	record Entry(WorldFloorSubstrate.Property property, WorldSurfaceRuntime.Kind surface, String name, String description,
		String interactions, Color color) {
		boolean isSurface() { return surface != null; }
	}

	/**
	 * List order is display order, and index 0 also serves as the lookup fallback. Text.t runs
	 * once, when the class initializes, so names are resolved in the language active then. List.of
	 * makes the list unmodifiable for callers of entries().
	 */
	private static final List<Entry> ENTRIES = List.of(
		new Entry(WorldFloorSubstrate.Property.INERT, null, Text.t("floor.inert.name"), Text.t("floor.inert.description"), Text.t("floor.inert.interactions"), new Color(145, 154, 170)),
		new Entry(WorldFloorSubstrate.Property.HARD, null, Text.t("floor.hard.name"), Text.t("floor.hard.description"), Text.t("floor.hard.interactions"), new Color(116, 174, 214)),
		new Entry(WorldFloorSubstrate.Property.POROUS, null, Text.t("floor.porous.name"), Text.t("floor.porous.description"), Text.t("floor.porous.interactions"), new Color(194, 143, 111)),
		new Entry(WorldFloorSubstrate.Property.OVERGROWN, null, Text.t("floor.overgrown.name"), Text.t("floor.overgrown.description"), Text.t("floor.overgrown.interactions"), new Color(105, 190, 121)),
		new Entry(WorldFloorSubstrate.Property.FACETED, null, Text.t("floor.faceted.name"), Text.t("floor.faceted.description"), Text.t("floor.faceted.interactions"), new Color(190, 137, 224)),
		new Entry(null, WorldSurfaceRuntime.Kind.FILAMENT, Text.t("surface.filament.name"), Text.t("surface.filament.description"), Text.t("surface.filament.interactions"), new Color(117, 230, 166)),
		new Entry(null, WorldSurfaceRuntime.Kind.SOLVENT, Text.t("surface.solvent.name"), Text.t("surface.solvent.description"), Text.t("surface.solvent.interactions"), new Color(111, 224, 255)),
		new Entry(null, WorldSurfaceRuntime.Kind.RESIN, Text.t("surface.resin.name"), Text.t("surface.resin.description"), Text.t("surface.resin.interactions"), new Color(247, 205, 92)),
		new Entry(null, WorldSurfaceRuntime.Kind.PIGMENT, Text.t("surface.pigment.name"), Text.t("surface.pigment.description"), Text.t("surface.pigment.interactions"), new Color(174, 116, 255)),
		new Entry(null, WorldSurfaceRuntime.Kind.LATTICE, Text.t("surface.lattice.name"), Text.t("surface.lattice.description"), Text.t("surface.lattice.interactions"), new Color(190, 150, 255)),
		new Entry(null, WorldSurfaceRuntime.Kind.ECHO, Text.t("surface.echo.name"), Text.t("surface.echo.description"), Text.t("surface.echo.interactions"), new Color(230, 220, 255)));

	private WorldFloorInteractionCatalog() {
	}

	static List<Entry> entries() {
		return ENTRIES;
	}

	static Entry forProperty(WorldFloorSubstrate.Property property) {
		// Linear search by identity. A property with no terrain entry falls back to the first
		// entry. A null argument matches the first surface entry instead, because surface entries
		// have a null property.
		for (Entry entry : ENTRIES) if (entry.property() == property) return entry;
		return ENTRIES.get(0);
	}
}
