/*
 * Derives a gear item's dye-driven stats, name, tint and runtime metadata from its dye lattice.
 * profile maps a core shape or peripheral slot to a role and a favoured dye. compile uses that
 * favoured dye to weight the primary colours, the utility stats and the per-colour metadata.
 * compile returns nonePrefix for a null item or an empty lattice. displayName, displayColor and
 * effectSummary read the same lattice for text and tint, and resonanceName names the colour
 * pairings that runtimeMetadata turns into extra stats.
 */
import java.awt.Color;

/** Deterministic base preferences and cumulative dye-lattice compilation. */
final class GearStructuralDyeService {
	private GearStructuralDyeService() {
	}

	/** Identity profile of a gear base: its role and favored dye. */
	record BaseProfile(String id, String role, GearModType favoredDye) {
	}

	/**
	 * Non-core items, null included, are profiled by peripheral slot, defaulting to CHORD. Cores
	 * are profiled by shape, defaulting to CIRCLE, which is the only base without a favoured dye.
	 */
	static BaseProfile profile(GearItem item) {
		if (item == null || item.type != GearType.CORE) {
			PeripheralSlot slot = item == null || item.peripheralSlot == null ? PeripheralSlot.CHORD : item.peripheralSlot;
			return switch (slot) {
				case VERTEX -> new BaseProfile("vertex_peripheral", "movement and avoidance",
						GearModType.YELLOW_DYE);
				case VECTOR -> new BaseProfile("vector_peripheral", "glancing and redirection",
						GearModType.RED_DYE);
				case ARC -> new BaseProfile("arc_peripheral", "shields and recovery",
						GearModType.BLUE_DYE);
				case CHORD -> new BaseProfile("chord_peripheral", "guard and mitigation",
						GearModType.GREEN_DYE);
			};
		}
		CoreShape shape = item.coreShape == null ? CoreShape.CIRCLE : item.coreShape;
		return switch (shape) {
			case CIRCLE -> new BaseProfile("circle_core", "adaptation", null);
			case PENTAGON -> new BaseProfile("pentagon_core", "growth and persistence",
					GearModType.GREEN_DYE);
			case HEXAGON -> new BaseProfile("hexagon_core", "flow and propagation",
					GearModType.BLUE_DYE);
			case OCTAGON -> new BaseProfile("octagon_core", "force and impact",
					GearModType.RED_DYE);
			case STAR -> new BaseProfile("star_core", "tempo and critical timing",
					GearModType.YELLOW_DYE);
		};
	}

	/**
	 * A null item gets the empty prefix here, though the overload below then returns nonePrefix
	 * anyway.
	 */
	static GearNamePart compile(GearItem item, GearDyeLattice lattice) {
		// Uses the item's base stats as the flat prefix.
		return compile(item, item == null ? GearNamePart.nonePrefix()
				: new GearNamePart("", "", item.baseRed, item.baseGreen, item.baseBlue, item.baseYellow,
						item.basePhysical, item.baseMagic, item.baseMaxShape, item.baseMaxColor,
						item.baseSkillPoints, item.baseActiveSkillPoints, item.baseCooldownReduction,
						item.baseMovementSpeed), lattice);
	}

	static GearNamePart compile(GearItem item, GearNamePart prefix, GearDyeLattice lattice) {
		if (item == null || lattice == null || lattice.isEmpty())
			return GearNamePart.nonePrefix();
		BaseProfile profile = profile(item);
		// Level rises once per six item levels, with a floor of 1: itemLevel 0 to 11 gives 1, and
		// 18 gives 3.
		int level = Math.max(1, item.itemLevel / 6);
		// The favoured colour scales by 1.55 and the others by 1.0. A base with no favoured dye
		// scales all four by 1.12.
		double r = affinityScale(profile, GearModType.RED_DYE);
		double g = affinityScale(profile, GearModType.GREEN_DYE);
		double b = affinityScale(profile, GearModType.BLUE_DYE);
		double y = affinityScale(profile, GearModType.YELLOW_DYE);

		// Structural colors dominate flat prefixes while honoring the
		// previously rolled intensity of the same color.
		int red = scaledPrimary(prefix.red, lattice.red(), level, r);
		// For example, flat 10, two dyes, level 3 and the favoured colour give 2 × (1.6 + 1.35) ×
		// 1.55 = 9.145, which rounds to 9.
		int green = scaledPrimary(prefix.green, lattice.green(), level, g);
		int blue = scaledPrimary(prefix.blue, lattice.blue(), level, b);
		int yellow = scaledPrimary(prefix.yellow, lattice.yellow(), level, y);

		// Utility stats ignore the prefix. Green feeds max shape at triple level, and blue feeds
		// both magic and max colour.
		int physical = scaledUtility(lattice.red(), level, r);
		int magic = scaledUtility(lattice.blue(), level, b);
		int maxShape = scaledUtility(lattice.green(), level * 3, g);
		int maxColor = scaledUtility(lattice.blue(), level * 2, b);
		// Yellow alone drives cooldown reduction and movement speed, both linear in yellow count
		// and in item level.
		double cooldownReduction = lattice.yellow() * (0.0015 + item.itemLevel * 0.00004) * y;
		double movementSpeed = lattice.yellow() * (0.004 + item.itemLevel * 0.0001) * y;
		GearRuntimeMetadata metadata = runtimeMetadata(item, lattice, profile);

		// Skill point fields are zeroed. The prefix contributes only to the four primary colours.
		return new GearNamePart(dyeFormName(lattice), effectSummary(item, lattice),
				red, green, blue, yellow, physical, magic, maxShape, maxColor,
				0, 0, cooldownReduction, movementSpeed).withMetadata(metadata);
	}

	static String displayName(GearItem item, GearDyeLattice lattice, String etchName) {
		String base = GearAffixService.gearBaseLabel(item);
		String dye = dyeFormName(lattice);
		String name = dye.isBlank() ? base : dye + " " + base;
		if (etchName != null && !etchName.isBlank())
			name += " + " + Text.t("item.etch");
		return name;
	}

	static Color displayColor(GearItem item, GearDyeLattice lattice) {
		if (lattice == null || lattice.isEmpty())
			return item == null ? new Color(178, 188, 198) : item.color;
		int total = lattice.total();
		// Each channel is an average of four per-dye reference colours, weighted by dye count.
		int red = (255 * lattice.red() + 106 * lattice.green() + 111 * lattice.blue() + 247 * lattice.yellow()) / total;
		int green = (142 * lattice.red() + 214 * lattice.green() + 224 * lattice.blue() + 205 * lattice.yellow()) / total;
		int blue = (116 * lattice.red() + 143 * lattice.green() + 255 * lattice.blue() + 92 * lattice.yellow()) / total;
		Color result = new Color(red, green, blue);
		// More dyes pull the tint further from the grey base. One dye blends at 0.57, five at
		// 0.93, and six or more reach the full mix.
		double blend = Math.min(1.0, 0.48 + total * 0.09);
		return blend(new Color(128, 136, 146), result, blend);
	}

	static String dyeFormName(GearDyeLattice lattice) {
		if (lattice == null || lattice.isEmpty())
			return "";
		// Four present colours give Prismatic and three give Chromatic. With exactly two colours,
		// exactly one pair test below matches. A single colour with count 3 or more gets the
		// Saturated form.
		int colors = (lattice.red() > 0 ? 1 : 0) + (lattice.green() > 0 ? 1 : 0)
				+ (lattice.blue() > 0 ? 1 : 0) + (lattice.yellow() > 0 ? 1 : 0);
		if (colors >= 4)
			return "Prismatic";
		if (colors >= 3)
			return "Chromatic";
		if (lattice.red() > 0 && lattice.green() > 0)
			return "Ironroot";
		if (lattice.green() > 0 && lattice.blue() > 0)
			return "Mycelial";
		if (lattice.blue() > 0 && lattice.yellow() > 0)
			return "Refracted";
		if (lattice.red() > 0 && lattice.yellow() > 0)
			return "Kinetic";
		if (lattice.red() > 0 && lattice.blue() > 0)
			return "Volatile";
		if (lattice.green() > 0 && lattice.yellow() > 0)
			return "Renewing";
		if (lattice.red() > 0)
			return lattice.red() >= 3 ? "Crimson-Saturated" : "Crimson";
		if (lattice.green() > 0)
			return lattice.green() >= 3 ? "Verdant-Saturated" : "Verdant";
		if (lattice.blue() > 0)
			return lattice.blue() >= 3 ? "Cobalt-Saturated" : "Cobalt";
		return lattice.yellow() >= 3 ? "Golden-Saturated" : "Golden";
	}

	static String effectSummary(GearItem item, GearDyeLattice lattice) {
		BaseProfile profile = profile(item);
		StringBuilder summary = new StringBuilder("Dyes reinforce this base's ")
				.append(profile.role())
				.append(" profile.");
		// The native-colour sentence appears only when the favoured dye is present at least once.
		if (profile.favoredDye() != null && lattice.count(profile.favoredDye()) > 0)
			summary.append(" Its native color is amplified.");
		String resonance = resonanceName(lattice);
		if (!resonance.isBlank())
			summary.append(" ").append(resonance).append(" resonance is active.");
		return summary.toString();
	}

	/**
	 * Unlike dyeFormName, three or more colours still return a pair name: the first match in the
	 * order red-green, green-blue, blue-yellow, red-yellow, red-blue, green-yellow.
	 */
	static String resonanceName(GearDyeLattice lattice) {
		if (lattice == null)
			return "";
		if (lattice.red() > 0 && lattice.green() > 0)
			return "Ironroot";
		if (lattice.green() > 0 && lattice.blue() > 0)
			return "Mycelial";
		if (lattice.blue() > 0 && lattice.yellow() > 0)
			return "Refraction";
		if (lattice.red() > 0 && lattice.yellow() > 0)
			return "Momentum";
		if (lattice.red() > 0 && lattice.blue() > 0)
			return "Volatility";
		if (lattice.green() > 0 && lattice.yellow() > 0)
			return "Renewal";
		return "";
	}

	private static GearRuntimeMetadata runtimeMetadata(GearItem item, GearDyeLattice lattice, BaseProfile profile) {
		GearRuntimeMetadata metadata = GearRuntimeMetadata.EMPTY;
		// The favoured colour's single-dye stat is raised by 25%. For example, three red on a
		// red-favoured base give 0.008 × 3 × 1.25 = 0.03 sunder chance.
		double favored = profile.favoredDye() == null ? 1.0 : 1.25;
		if (lattice.red() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.ON_HIT_SUNDER_CHANCE,
					0.008 * lattice.red() * (profile.favoredDye() == GearModType.RED_DYE ? favored : 1.0));
		if (lattice.green() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.SHIELD_CAPACITY,
					0.025 * lattice.green() * (profile.favoredDye() == GearModType.GREEN_DYE ? favored : 1.0));
		if (lattice.blue() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.VIRAL_SPREAD_RANGE,
					0.035 * lattice.blue() * (profile.favoredDye() == GearModType.BLUE_DYE ? favored : 1.0));
		if (lattice.yellow() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.CRIT_CHANCE,
					0.008 * lattice.yellow() * (profile.favoredDye() == GearModType.YELLOW_DYE ? favored : 1.0));
		// Pair bonuses depend only on which colours are present, not on their counts. Every
		// present pair applies, so three or more colours earn several bonuses.
		if (lattice.red() > 0 && lattice.green() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION, 0.025);
		if (lattice.green() > 0 && lattice.blue() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.DOT_DAMAGE_BONUS, 0.06)
					.withStat(GearRuntimeStatId.VIRAL_SPREAD_RANGE, 0.10);
		if (lattice.blue() > 0 && lattice.yellow() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.ACTIVE_SKILL_ECHO_CHANCE, 0.04);
		if (lattice.red() > 0 && lattice.blue() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.DOT_DAMAGE_BONUS, 0.05);
		if (lattice.green() > 0 && lattice.yellow() > 0)
			metadata = metadata.withStat(GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION, 0.08);
		return metadata;
	}

	private static double affinityScale(BaseProfile profile, GearModType type) {
		if (profile.favoredDye() == null)
			return 1.12;
		return profile.favoredDye() == type ? 1.55 : 1.0;
	}

	/**
	 * A present colour never yields less than its count, and a flat value below 1 counts as 1.
	 */
	private static int scaledPrimary(int flat, int colorCount, int level, double affinity) {
		if (colorCount <= 0)
			return 0;
		return Math.max(colorCount,
				(int) Math.round(colorCount * (Math.max(1, flat) * 0.16 + level * 0.45) * affinity));
	}

	private static int scaledUtility(int colorCount, int level, double affinity) {
		// For example, two green for max shape (level 3, passed as 9), unfavoured, give 2 × 9 ×
		// 0.55 = 9.9, which rounds to 10.
		return colorCount <= 0 ? 0 : Math.max(colorCount,
				(int) Math.round(colorCount * level * 0.55 * affinity));
	}

	private static Color blend(Color first, Color second, double ratio) {
		// The ratio is clamped to the range 0 to 1. At 0 the result is first, and at 1 it is
		// second.
		double p = Math.max(0.0, Math.min(1.0, ratio));
		return new Color(
				(int) Math.round(first.getRed() * (1.0 - p) + second.getRed() * p),
				(int) Math.round(first.getGreen() * (1.0 - p) + second.getGreen() * p),
				(int) Math.round(first.getBlue() * (1.0 - p) + second.getBlue() * p));
	}
}
