/*
 * Gathers the frame's light sources: one per player, one per chromatic node, and one per intact
 * world-geometry entity whose archetype has a catalog light profile. collect handles a single
 * player and collectParty handles several. Both clear and refill the same list field and return
 * it, so each returned list is overwritten by the next call. Every light goes through retain,
 * which returns the previous record for an id when its inputs are unchanged. The reused and
 * rebuilt counts describe only the latest call.
 */
import dev.branolio.render.WorldObjectLightCatalog;
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class WorldLightingCollector {
	private static final long PLAYER_LIGHT_ID = 0x8000_0000_0000_0011L;
	private static final double CHROMATIC_NODE_LIGHT_FLICKER = 0;
	/**
	 * One player's light input for collectParty. A null colour falls back to the profile's neutral
	 * light, and a null status falls back to NONE.
	 */
	record PlayerEmission(long id,
			double x,
			double y,
			java.awt.Color color,
			StatusLightEmissionService.State status) {
	}

	/**
	 * Maps each light id to the last record built for it. The map persists across calls.
	 */
	private final ArrayList<WorldLightSource> sources = new ArrayList<>(24);
	private final HashMap<Long, WorldLightSource> retainedSources = new HashMap<>(32);
	private int reusedSources;
	private int rebuiltSources;

	List<WorldLightSource> collect(double x,
			double y,
			Color color,
			BiomeLightingProfile profile,
			List<ChromaticNode> chromaticNodes,
			List<SemanticActionEntity> entities) {
		return collect(x, y, color, profile, StatusLightEmissionService.State.NONE,
				chromaticNodes, entities);
	}

	List<WorldLightSource> collect(double x,
			double y,
			Color color,
			BiomeLightingProfile profile,
			StatusLightEmissionService.State state,
			List<ChromaticNode> chromaticNodes,
			List<SemanticActionEntity> entities) {
		sources.clear();
		reusedSources = 0;
		rebuiltSources = 0;
		// The resolved colour is blended with the profile's neutral light by UiTheme.mix at 0.48
		// before the status adjustment is applied.
		Color resolvedColor = color == null ? profile.neutralLight() : color;
		StatusLightEmissionService.Adjustment adjustment =
				StatusLightEmissionService.apply(UiTheme.mix(
						profile.neutralLight(), resolvedColor, 0.48), state);
		// The player light has radius 9 and a base intensity of 0.68 plus the status bonus. It is
		// never static, it casts actor shadows, and its flicker bonus is floored at 0.
		sources.add(retain(PLAYER_LIGHT_ID, x, y, 9, adjustment.color(),
				0.68 + adjustment.intensityBonus(),
				Math.max(0, adjustment.flickerBonus()), false, true, 1.05, 4.75, 0));
		if (chromaticNodes != null) {
			for (ChromaticNode node : chromaticNodes) {
				if (node == null) {
					continue;
				}
				double clampedStored = Math.max(0,
						Math.min(1, node.storedColor));
				// Stored colour is clamped to 0..1 first. Example: a stored value of 0.5 gives
				// 0.76 while siphoning and 0.66 while dormant.
				double nodeIntensity = switch (node.state) {
					case STABILIZED -> 1.0;
					case SIPHONING -> 0.56 + clampedStored * 0.40;
					case DORMANT -> 0.58 + clampedStored * 0.16;
				};
				// The XOR constant differs from the player one, so a node and a player with the
				// same raw id get different light ids. Nodes are static, with a static part of
				// 0.52 that the record caps to the node's intensity.
				sources.add(retain(0x4348524f4d410000L ^ node.id, node.x, node.y,
						node.major ? 16 : 13, node.color(), nodeIntensity,
						CHROMATIC_NODE_LIGHT_FLICKER, true, true,
						node.major ? 1.45 : 1.15, node.major ? 6.25 : 5.50, 0.52));
			}
		}
		collectWorldGeometry(entities);
		return sources;
	}

	List<WorldLightSource> collectParty(List<PlayerEmission> emissions,
			BiomeLightingProfile profile,
			List<ChromaticNode> chromaticNodes,
			List<SemanticActionEntity> entities) {
		sources.clear();
		reusedSources = 0;
		rebuiltSources = 0;
		if (emissions != null) {
			for (PlayerEmission emission : emissions) {
				if (emission == null) {
					continue;
				}
				Color color = emission.color() == null
						? profile.neutralLight() : emission.color();
				StatusLightEmissionService.Adjustment adjustment =
						StatusLightEmissionService.apply(UiTheme.mix(
								profile.neutralLight(), color, 0.48),
								emission.status() == null
										? StatusLightEmissionService.State.NONE
										: emission.status());
				// Each member's id is XORed with the player-light constant, so a member with id 0
				// gets PLAYER_LIGHT_ID.
				sources.add(retain(0x8000_0000_0000_0011L ^ emission.id(),
						emission.x(), emission.y(), 9, adjustment.color(),
						0.68 + adjustment.intensityBonus(),
						Math.max(0, adjustment.flickerBonus()), false, true,
						1.05, 4.75, 0));
			}
		}
		collectChromaticNodes(chromaticNodes);
		collectWorldGeometry(entities);
		return sources;
	}

	private void collectChromaticNodes(List<ChromaticNode> chromaticNodes) {
		if (chromaticNodes == null) {
			return;
		}
		for (ChromaticNode node : chromaticNodes) {
			if (node == null) {
				continue;
			}
			double clampedStored = Math.max(0,
					Math.min(1, node.storedColor));
			double nodeIntensity = switch (node.state) {
				case STABILIZED -> 1.0;
				case SIPHONING -> 0.56 + clampedStored * 0.40;
				case DORMANT -> 0.58 + clampedStored * 0.16;
			};
			sources.add(retain(0x4348524f4d410000L ^ node.id, node.x, node.y,
					node.major ? 16 : 13, node.color(), nodeIntensity,
					CHROMATIC_NODE_LIGHT_FLICKER, true, true,
					node.major ? 1.45 : 1.15, node.major ? 6.25 : 5.50, 0.52));
		}
	}

	private void collectWorldGeometry(List<SemanticActionEntity> entities) {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		for (SemanticActionEntity entity : entities) {
			// Only entities that are not shattered and are in the worldGeometry group are
			// considered, and of those only ones whose archetype resolves to a catalog profile.
			if (entity == null || entity.shattered
					|| !"worldGeometry".equals(entity.runtimeGroup)) {
				continue;
			}
			WorldObjectLightCatalog.Profile catalogProfile =
					WorldObjectLightCatalog.byArchetypeId(entity.worldObjectArchetypeId);
			if (catalogProfile == null) {
				continue;
			}
			WorldObjectLightEmissionService.Emission emission =
					WorldObjectLightEmissionService.resolve(entity, catalogProfile);
			// The static part is the smaller of the current emission and 60% of the catalog
			// intensity: catalog 0.8 and emission 0.9 give 0.48. Lights with an active status are
			// dynamic.
			double minIntensity = Math.min(emission.intensity(),
					catalogProfile.intensity() * 0.60);
			// Example: intensity 0.9 and radius 6 give a source radius of 0.55 + 0.585 = 1.135 and
			// a height of 4.25 + 0.48 = 4.73 tiles.
			sources.add(retain(entity.simulationSeed(), entity.x, entity.y,
					emission.radiusTiles(), emission.color(), emission.intensity(),
					emission.flicker(), !emission.statusActive(),
					catalogProfile.castsActorShadows(),
					0.55 + emission.intensity() * 0.65,
					4.25 + emission.radiusTiles() * 0.08,
					minIntensity));
		}
	}

	int reusedSources() { return reusedSources; }
	int rebuiltSources() { return rebuiltSources; }

	// Returns the cached source for this id when every field is bit-identical, otherwise builds a new one
	private WorldLightSource retain(long id, double x, double y, int radiusTiles,
			Color color, double intensity, double flicker, boolean staticSource,
			boolean castsActorShadows, double sourceRadiusTiles,
			double heightTiles, double staticIntensity) {
		WorldLightSource source = retainedSources.get(id);
		// Doubles are compared by bit pattern, so 0.0 and -0.0 count as different values.
		if (source != null
				&& Double.doubleToLongBits(source.x()) == Double.doubleToLongBits(x)
				&& Double.doubleToLongBits(source.y()) == Double.doubleToLongBits(y)
				&& source.radiusTiles() == radiusTiles
				&& source.color().equals(color)
				&& Double.doubleToLongBits(source.intensity()) == Double.doubleToLongBits(intensity)
				&& Double.doubleToLongBits(source.flicker()) == Double.doubleToLongBits(flicker)
				&& source.staticSource() == staticSource
				&& source.castsActorShadows() == castsActorShadows
				&& Double.doubleToLongBits(source.sourceRadiusTiles())
						== Double.doubleToLongBits(sourceRadiusTiles)
				&& Double.doubleToLongBits(source.heightTiles())
						== Double.doubleToLongBits(heightTiles)
				&& Double.doubleToLongBits(source.staticIntensity())
						== Double.doubleToLongBits(staticIntensity)) {
			reusedSources++;
			return source;
		}
		WorldLightSource created = new WorldLightSource(id, x, y, radiusTiles, color,
				intensity, flicker, staticSource, castsActorShadows, sourceRadiusTiles,
				heightTiles, staticIntensity);
		// Once the map holds more than 512 entries it is emptied, so each id is rebuilt once
		// before reuse can resume.
		if (retainedSources.size() > 512) {
			retainedSources.clear();
		}
		retainedSources.put(id, created);
		rebuiltSources++;
		return created;
	}
}
