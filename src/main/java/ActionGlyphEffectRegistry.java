/*
 * Holds a fixed catalogue of named glyph effects and turns a list of attached glyphs into cost,
 * cooldown and echo figures, and into edits of one command's string parameter map. Names are
 * resolved through three lookup maps built once at class load from the catalogue: first by exact
 * or lowercase key, then case-insensitively after trimming. apply is the core: it mutates the
 * caller's map in place, first depositing any floor surface, then applying each glyph's
 * per-command edits in attachment order, then adding minion and permanence settings from flags
 * gathered over all glyphs. mutatesCommands and mutatesReachableCommands run apply on copies to
 * predict whether a single glyph would change anything.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Canonical catalogue and generic compilation rules for the implemented
 * Action Attachment Sockets.
 */
final class ActionGlyphEffectRegistry {
	/**
	 * Floor force the Knockback glyph uses when the command has less knockback, applied before its
	 * 1.25 multiplier; with no knockback the result is 4.2 × 1.25 = 5.25.
	 */
	private static final double KNOCKBACK_GLYPH_BASE_FORCE = 4.2;
	private static final int FREE_SOCKET_COUNT = 1;
	/**
	 * Keyed by the trimmed lowercase display name, in catalogue insertion order. The two maps
	 * below read this one during static initialisation, so this declaration must stay above them
	 * or they would see null.
	 */
	private static final Map<String, Effect> EFFECTS = buildEffects();
	/**
	 * Holds both the lowercase keys and the exact display names, so "DoT Damage" and "dot damage"
	 * each hit without a case-insensitive search.
	 */
	private static final Map<String, Effect> EXACT_EFFECTS = exactEffects();
	/**
	 * Fallback lookup ordered by String.CASE_INSENSITIVE_ORDER, so "FORK" finds Fork; it is only
	 * reached when the exact map misses.
	 */
	private static final Map<String, Effect> CASE_INSENSITIVE_EFFECTS = caseInsensitiveEffects();

	private ActionGlyphEffectRegistry() {
	}

	static int freeSocketCount() {
		return FREE_SOCKET_COUNT;
	}

	/**
	 * Display names in catalogue order, Fork first and the five surface glyphs last.
	 */
	static String[] implementedGlyphNames() {
		return EFFECTS.values().stream().map(Effect::name).toArray(String[]::new);
	}

	/**
	 * Accepts any spelling that effect resolves, so " fork" and "FORK" both count as implemented.
	 */
	static boolean isImplemented(String glyphName) {
		return effect(glyphName) != null;
	}

	/**
	 * Unknown or null names yield an empty immutable list instead of null, here and in
	 * semanticSummaries.
	 */
	static List<String> tagsFor(String glyphName) {
		Effect e = effect(glyphName);
		return e == null ? List.of() : e.tags();
	}

	static List<String> semanticSummaries(String glyphName) {
		Effect e = effect(glyphName);
		return e == null ? List.of() : e.semantics();
	}

	/**
	 * Returns null, not an empty string, for an unknown name.
	 */
	static String description(String glyphName) {
		Effect e = effect(glyphName);
		return e == null ? null : e.description();
	}

	/**
	 * Builds the charged wording. Efficiency gets a fixed sentence. Any glyph whose multiplier
	 * exceeds 1.0 has its trailing cost sentence swapped for a cooldown sentence of the same
	 * percentage, mirroring cooldownMultiplier(colorCost, ...) for actions with no positive Color
	 * cost.
	 */
	static String description(String glyphName, boolean charged) {
		Effect e = effect(glyphName);
		if (e == null || !charged) return description(glyphName);
		if (isNamed(e, "Efficiency"))
			return "Offsets up to 12% of the additional cooldown caused by other glyphs.";
		// Fork's 1.15 gives (1.15 - 1.0) × 100, just under 15 in floating point, which rounds to
		// 15.
		int costIncreasePercent = (int) Math.round((e.costMultiplier() - 1.0) * 100.0);
		if (costIncreasePercent <= 0) return e.description();
		String costSentence = "Increases Color cost by " + costIncreasePercent + "%.";
		// Stripping works only while the catalogue text ends with exactly "Increases Color cost by
		// N%." for the same rounded N; otherwise the cost sentence stays and the cooldown sentence
		// is appended after it.
		String base = e.description().endsWith(costSentence)
				? e.description().substring(0, e.description().length() - costSentence.length()).trim()
				: e.description();
		return base + " Increases the action's cooldown by " + costIncreasePercent + "%.";
	}

	/**
	 * Multiplies the multipliers of every resolvable attachment and skips unknown names. Repeats
	 * compound, so Fork plus Chain gives 1.15 × 1.15 = 1.3225, and Efficiency alone gives 0.88. A
	 * null or empty list gives 1.0.
	 */
	static double costMultiplier(List<ActionGlyphAttachment> attachments) {
		double multiplier = 1.0;
		for (ActionGlyphAttachment attachment : safeAttachments(attachments)) {
			Effect e = effect(attachment.name);
			if (e != null) multiplier *= e.costMultiplier;
		}
		return multiplier;
	}

	static double scaledColorCost(double baseCost, List<ActionGlyphAttachment> attachments) {
		// Zero and negative costs are returned unchanged, so glyphs never turn a free action into
		// a paid one.
		if (baseCost <= 0.0) return baseCost;
		return baseCost * costMultiplier(attachments);
	}

	/**
	 * Only the Cooldown glyph changes this, compounding 0.92 per copy: two copies give 0.8464.
	 */
	static double cooldownMultiplier(List<ActionGlyphAttachment> attachments) {
		double multiplier = 1.0;
		for (ActionGlyphAttachment attachment : safeAttachments(attachments)) {
			Effect e = effect(attachment.name);
			if (e == null) continue;
			if (isNamed(e, "Cooldown")) multiplier *= 0.92;
		}
		return multiplier;
	}

	static double cooldownMultiplier(double colorCost, List<ActionGlyphAttachment> attachments) {
		// The negated comparison also routes NaN costs into the cooldown branch. The max with 1.0
		// keeps a net cost reduction from shortening the cooldown: Efficiency alone gives max(1.0,
		// 0.88) = 1.0, while Fork with Cooldown gives 0.92 × 1.219 ≈ 1.121.
		double multiplier = cooldownMultiplier(attachments);
		// Actions without a positive Color cost pay for their glyphs in cooldown instead
		if (!(colorCost > 0.0))
			multiplier *= Math.max(1.0, costMultiplier(attachments));
		return multiplier;
	}

	/**
	 * Takes the highest chance rather than summing, so any number of Echo glyphs still yields
	 * 0.10.
	 */
	static double echoChance(List<ActionGlyphAttachment> attachments) {
		double chance = 0.0;
		for (ActionGlyphAttachment attachment : safeAttachments(attachments)) {
			Effect e = effect(attachment.name);
			if (e != null && isNamed(e, "Echo")) chance = Math.max(chance, 0.10);
		}
		return chance;
	}

	/**
	 * Steps run in attachment order against the partly edited map, so the same glyphs in a
	 * different order can give different results. On a command without knockback, Knockback then
	 * Damage gives 5.25 × 1.10 ≈ 5.775, while Damage then Knockback gives 5.25, because Damage
	 * only boosts existing force.
	 */
	static void apply(ActionRuntimeCommand.Type type, Map<String, String> parameters,
			List<ActionGlyphAttachment> attachments) {
		// Unlike the cost methods, this returns early on a null attachment list, and it tolerates
		// a null parameter map.
		if (parameters == null || attachments == null || attachments.isEmpty()) return;
		// These flags and scales summarise all attachments, so the post-loop minion steps act
		// once, however many copies there are and wherever they sit.
		boolean autonomous = false;
		boolean cooldownEfficiency = false;
		boolean relay = false;
		boolean custodian = false;
		boolean vector = false;
		boolean invariant = false;
		double autonomyMoveSpeedScale = 1.0;
		double autonomyDurationScale = 1.0;
		double autonomyIntegrityScale = 1.0;
		Effect floorSurfaceEffect = null;
		for (ActionGlyphAttachment attachment : attachments) {
			Effect e = effect(attachment.name);
			autonomous |= e != null && isNamed(e, "Autonomy");
			cooldownEfficiency |= e != null && isNamed(e, "Cooldown");
			// These are products of the semantic scales, so two Pursuit glyphs give 1.22 × 1.22 =
			// 1.4884. Glyphs without the semantic, and unknown names, contribute 1.0.
			autonomyMoveSpeedScale *= semanticScale(e, "minion.moveSpeedScale", 1.0);
			autonomyDurationScale *= semanticScale(e, "minion.durationScale", 1.0);
			autonomyIntegrityScale *= semanticScale(e, "minion.integrityScale", 1.0);
			relay |= e != null && isNamed(e, "Relay");
			custodian |= e != null && isNamed(e, "Custodian");
			vector |= e != null && isNamed(e, "Vector");
			invariant |= e != null && isNamed(e, "Invariant");
			// Only the first direct surface glyph in attachment order is kept; later surface
			// glyphs are ignored.
			if (floorSurfaceEffect == null && e != null && surfaceKind(e) != null)
				floorSurfaceEffect = e;
		}
		// A direct surface glyph overwrites any floorSurface already on the command and blocks the
		// status-derived surfaces below. Otherwise each status glyph tries to seed a field
		// surface, but only the first match sets it, because applyFieldSurface stops once
		// floorSurface exists. This runs before the scaling loop, so the default intensity,
		// duration and spread it inserts are then scaled by DoT Damage, Duration and Area.
		if (floorSurfaceEffect != null)
			applySurfacePayload(type, parameters, surfaceKind(floorSurfaceEffect), true);
		else
			for (ActionGlyphAttachment attachment : attachments) {
				Effect e = effect(attachment.name);
				if (e != null) applyFieldSurface(type, parameters, e);
			}
		for (ActionGlyphAttachment attachment : attachments) {
			Effect e = effect(attachment.name);
			if (e == null) continue;
			// Copies add up: two Fork glyphs raise fork by 2. The default angle and range are
			// written only when the command has none.
			if (e.forkBonus > 0 && supportsProjectile(type, parameters)) {
				addInt(parameters, "fork", e.forkBonus);
				parameters.putIfAbsent("forkAngle", "0.46");
			}
			if (e.chainBonus > 0 && supportsProjectile(type, parameters)) {
				addInt(parameters, "chain", e.chainBonus);
				parameters.putIfAbsent("chainRange", "240");
			}
			if (e.pierceBonus > 0 && supportsProjectile(type, parameters))
				addInt(parameters, "pierce", e.pierceBonus);
			if (e.ricochetBonus > 0 && supportsProjectile(type, parameters))
				addInt(parameters, "ricochet", e.ricochetBonus);
			// damage is created as 1.0 when absent and so becomes 1.1; the other damage keys are
			// scaled only when already present.
			if (isNamed(e, "Damage") && supportsDamageScale(type, parameters)) {
				scaleDouble(parameters, "damage", 1.10, "1.0");
				scaleDouble(parameters, "damageFocused", 1.10, null);
				scaleDouble(parameters, "damageSecondary", 1.10, null);
				scaleDouble(parameters, "triggerDamage", 1.10, null);
				scaleDouble(parameters, "detonateDamage", 1.10, null);
				scaleDouble(parameters, "detonateDamagePerStack", 1.10, null);
				scaleDouble(parameters, "damagePerStack", 1.10, null);
			}
			// The damage default of 1.0 is inserted only for ticking or field commands.
			// dotDamageScale is raised to at least 1.24 rather than multiplied, so two DoT Damage
			// glyphs scale damage by 1.5376 but leave this key at 1.24.
			if (isNamed(e, "DoT Damage") && supportsDotDamageScale(type, parameters)) {
				scaleDouble(parameters, "damage", 1.24,
						parameters.containsKey("tick") || type == ActionRuntimeCommand.Type.CREATE_FIELD
								? "1.0" : null);
				scaleDouble(parameters, "bleedDamage", 1.24, null);
				scaleDouble(parameters, "damagePerStack", 1.24, null);
				parameters.put("dotDamageScale",
						Double.toString(Math.max(readDouble(parameters, "dotDamageScale", 1.0), 1.24)));
				scaleInt(parameters, "floorSurfaceIntensity", 1.24);
			}
			if (isNamed(e, "Projectile Speed") && supportsProjectile(type, parameters))
				scaleDouble(parameters, "speed", 1.16, null);
			if (isNamed(e, "Echo") && supportsEcho(type, parameters)) {
				parameters.put("echoChance",
						Double.toString(Math.max(readDouble(parameters, "echoChance", 0.0), 0.10)));
				parameters.putIfAbsent("echoDamageScale", "0.35");
			}
			// Intervals shrink by at least one: 60 becomes 55, 5 becomes 4 rather than staying 5,
			// and 1 stays 1 because scaleIntDown never goes below 1.
			if (isNamed(e, "Cooldown") && type == ActionRuntimeCommand.Type.APPLY_STATE) {
				scaleIntDown(parameters, "regenInterval", 0.92);
				scaleIntDown(parameters, "rearmCooldown", 0.92);
			}
			// Linear sizes take the square root so the covered area grows by the full factor:
			// sqrt(1.18) ≈ 1.086 turns a radius of 40 into 43. The surface spread takes the full
			// 1.18, turning the default 8 into 9. Setting areaScalesBody to "false" skips the body
			// sizes but still scales the spread.
			if (e.areaScale > 1.0 && supportsAreaScale(type, parameters)) {
				double factor = Math.sqrt(e.areaScale);
				if (!"false".equalsIgnoreCase(parameters.getOrDefault("areaScalesBody", "true"))) {
					scaleInt(parameters, "radius", factor);
					scaleInt(parameters, "radiusFocused", factor);
					scaleInt(parameters, "width", factor);
					scaleInt(parameters, "depth", factor);
					scaleInt(parameters, "length", factor);
				}
				scaleInt(parameters, "floorSurfaceSpread", e.areaScale);
			}
			// The guard needs only one of the listed duration keys. Once it passes,
			// floorSurfaceDuration is scaled too, so a surface deposited earlier in this call
			// lasts 18% longer, 240 becoming 283.
			if (e.durationScale > 1.0 && supportsDurationScale(type, parameters)) {
				scaleInt(parameters, "duration", e.durationScale);
				scaleInt(parameters, "durationFocused", e.durationScale);
				scaleInt(parameters, "fieldDuration", e.durationScale);
				scaleInt(parameters, "hitDuration", e.durationScale);
				scaleInt(parameters, "needleDuration", e.durationScale);
				scaleInt(parameters, "statusDuration", e.durationScale);
				scaleInt(parameters, "platingDuration", e.durationScale);
				scaleInt(parameters, "stunDuration", e.durationScale);
				scaleInt(parameters, "sunderDuration", e.durationScale);
				scaleInt(parameters, "markDuration", e.durationScale);
				scaleInt(parameters, "remnantDuration", e.durationScale);
				scaleInt(parameters, "floorSurfaceDuration", e.durationScale);
			}
			// Only keys already present are lengthened, and statusDurationScale is raised to at
			// least 1.35 rather than multiplied. A status glyph may add its duration later in the
			// loop, so order matters: Sunder before Status Duration turns the default 120 into
			// 162, while the reverse leaves 120 when no status key existed yet.
			if (isNamed(e, "Status Duration") && supportsStatusDurationScale(type, parameters)) {
				scaleInt(parameters, "statusDuration", 1.35);
				scaleInt(parameters, "stunDuration", 1.35);
				scaleInt(parameters, "sunderDuration", 1.35);
				scaleInt(parameters, "markDuration", 1.35);
				scaleInt(parameters, "bleedDuration", 1.35);
				scaleInt(parameters, "platingDuration", 1.35);
				parameters.put("statusDurationScale",
						Double.toString(Math.max(readDouble(parameters, "statusDurationScale", 1.0), 1.35)));
			}
			// On a projectile that also has a Duration glyph, duration is scaled by both, for
			// example 100 to 118 to 153.
			if (isNamed(e, "Projectile Duration") && supportsProjectile(type, parameters)) {
				scaleInt(parameters, "duration", 1.30);
				scaleInt(parameters, "durationFocused", 1.30);
				scaleInt(parameters, "projectileDuration", 1.30);
			}
			// The flags are forced on, and default durations are filled in only when missing. Slow
			// always overwrites slowStrength with 0.18, even when the existing value is stronger.
			if (e.statusKey != null && supportsHitPayload(type, parameters)) {
				if ("sunder".equals(e.statusKey)) {
					parameters.put("appliesSunder", "true");
					parameters.putIfAbsent("sunderDuration", "120");
				} else if ("mark".equals(e.statusKey)) {
					parameters.put("appliesMark", "true");
					parameters.putIfAbsent("markDuration", "150");
				} else if ("slow".equals(e.statusKey)) {
					parameters.put("slowStrength", "0.18");
					parameters.putIfAbsent("statusDuration", "150");
				} else if ("stun".equals(e.statusKey)) {
					parameters.put("appliesStun", "true");
					parameters.putIfAbsent("stunDuration", "42");
				} else if ("viral".equals(e.statusKey)) {
					parameters.put("appliesViral", "true");
					parameters.putIfAbsent("statusDuration", "120");
					parameters.putIfAbsent("maxStacks", "12");
				}
			}
			// Leech, Siphon, shield, heal, pull and bleed below each keep the larger of the
			// existing value and the glyph's, so repeated glyphs do not stack.
			if (e.leechPercent > 0.0 && supportsHitPayload(type, parameters))
				parameters.put("leechPercent",
						Double.toString(Math.max(readDouble(parameters, "leechPercent", 0.0), e.leechPercent)));
			if (isNamed(e, "Siphon") && supportsHitPayload(type, parameters))
				parameters.put("colorLeechPercent",
						Double.toString(Math.max(readDouble(parameters, "colorLeechPercent", 0.0), 0.018)));
			if (e.grantsGuard && supportsHitPayload(type, parameters)) parameters.put("grantsGuard", "true");
			if (e.shieldPercent > 0.0 && supportsHitPayload(type, parameters)) {
				parameters.put("grantsDamageShield", "true");
				parameters.put("shieldPercent",
						Double.toString(Math.max(readDouble(parameters, "shieldPercent", 0.0), e.shieldPercent)));
			}
			if (e.healPercent > 0.0 && supportsHitPayload(type, parameters))
				parameters.put("healPercent",
						Double.toString(Math.max(readDouble(parameters, "healPercent", 0.0), e.healPercent)));
			if (e.pullStrength > 0.0 && supportsHitPayload(type, parameters))
				parameters.put("pullStrength",
						Double.toString(Math.max(readDouble(parameters, "pullStrength", 0.0), e.pullStrength)));
			if (e.bleedDamage > 0.0 && supportsHitPayload(type, parameters)) {
				parameters.put("bleedDamage",
						Double.toString(Math.max(readDouble(parameters, "bleedDamage", 0.0), e.bleedDamage)));
				parameters.putIfAbsent("bleedDuration", "180");
			}
			// Damage (1.10) only strengthens an existing positive knockback. Knockback first lifts
			// the base to at least 4.2 and then multiplies, so 6.0 becomes 7.5 and a missing value
			// becomes 5.25.
			if (e.knockbackMultiplier > 1.0 && supportsKnockback(type, parameters)) {
				double base = readDouble(parameters, "knockback", 0.0);
				if (base > 0.0 || isNamed(e, "Knockback"))
					parameters.put("knockback", Double.toString(
							Math.max(isNamed(e, "Knockback") ? KNOCKBACK_GLYPH_BASE_FORCE : 0.0, base)
									* e.knockbackMultiplier));
			}
			// Only commands passing supportsDisplacementTether, which requires a duration of at
			// least 60, qualify. The defaults fill gaps and leave values already on the command
			// alone.
			if (isNamed(e, "Tether") && supportsDisplacementTether(type, parameters)) {
				parameters.put("displacementTether", "true");
				parameters.putIfAbsent("tetherRadius", "124");
				parameters.putIfAbsent("tetherMaxTargets", "3");
				parameters.putIfAbsent("tetherReturnForce", "6.5");
				parameters.putIfAbsent("tetherDamage", "0.20");
				parameters.putIfAbsent("tetherBossDamage", "0.13");
				parameters.putIfAbsent("tetherSnapCooldown", "26");
			}
			// supportsMinionConversion fails once mobileMinion is set, so a second Autonomy glyph
			// does nothing here. It reads duration as it stands, so a Duration glyph placed
			// earlier can lift 110 to 130 and make the command qualify. emitEvery defaults to one
			// past the duration (241 for the 240 default), and emitRadius and emitTick copy the
			// command's own values. damage then drops to 78%, from 1.0 to 0.78 when absent.
			if (isNamed(e, "Autonomy") && supportsMinionConversion(type, parameters)) {
				parameters.put("mobileMinion", "true");
				parameters.put("minion", "true");
				parameters.put("autonomousPresentation", "true");
				parameters.putIfAbsent("minionLabel", "Autonomous Field");
				parameters.putIfAbsent("minionCap", "3");
				parameters.putIfAbsent("moveSpeed", "1.75");
				parameters.putIfAbsent("leash", "360");
				parameters.putIfAbsent("summonShape", "135");
				parameters.putIfAbsent("emitEvery", Integer.toString(readInt(parameters, "duration", 240) + 1));
				parameters.putIfAbsent("emitRadius", parameters.getOrDefault("radius", "32"));
				parameters.putIfAbsent("emitDuration", "90");
				parameters.putIfAbsent("emitTick", parameters.getOrDefault("tick", "24"));
				parameters.put("destructible", "true");
				scaleDouble(parameters, "damage", 0.78, "1.0");
			}
		}
		// Dormancy is forced to 0.72 when a Cooldown glyph is present, overwriting any existing
		// value; otherwise an existing value is kept.
		if (autonomous && supportsWorldObjectAwakening(type, parameters)) {
			parameters.put("awakensWorldObjects", "true");
			parameters.putIfAbsent("worldObjectAwakenDurationScale", "1.0");
			parameters.putIfAbsent("worldObjectAwakenMoveSpeedScale", "1.0");
			parameters.putIfAbsent("worldObjectAwakenIntegrityScale", "1.0");
			parameters.putIfAbsent("worldObjectAwakenCap", "3");
			if (cooldownEfficiency)
				parameters.put("worldObjectDormancyScale", "0.72");
			else
				parameters.putIfAbsent("worldObjectDormancyScale", "1.0");
		}
		// This is read after the loop, so a command that Autonomy just converted already counts as
		// mobile here.
		boolean hasMobilePayload = booleanParam(parameters, "mobileMinion")
				|| booleanParam(parameters, "minion");
		boolean willBeMobile = autonomous && supportsMinionConversion(type, parameters);
		// Any type that supports world-object awakening counts, with or without an Autonomy glyph,
		// so Relay, Custodian and Vector also write their keys on such commands by themselves.
		boolean hasAutonomousPayload = hasMobilePayload || willBeMobile
				|| supportsWorldObjectAwakening(type, parameters);
		// Each minion scale is written only when above 1.0, so a semantic of 1.0 or less has no
		// effect. Pursuit scales moveSpeed from the 1.75 default to about 2.135 and also records
		// the factor for awakened world objects.
		if (autonomyMoveSpeedScale > 1.0 && (hasMobilePayload || willBeMobile
				|| supportsWorldObjectAwakening(type, parameters))) {
			parameters.put("minionMoveSpeedScale",
					Double.toString(autonomyMoveSpeedScale));
			if (hasMobilePayload || willBeMobile)
				scaleDouble(parameters, "moveSpeed", autonomyMoveSpeedScale, "1.75");
			if (supportsWorldObjectAwakening(type, parameters))
				parameters.put("worldObjectAwakenMoveSpeedScale",
						Double.toString(autonomyMoveSpeedScale));
		}
		// duration is scaled through scaleInt, so it grows by at least one: 240 with Persistence
		// becomes 300.
		if (autonomyDurationScale > 1.0 && (hasMobilePayload || willBeMobile
				|| supportsWorldObjectAwakening(type, parameters))) {
			parameters.put("minionDurationScale",
					Double.toString(autonomyDurationScale));
			if (hasMobilePayload || willBeMobile)
				scaleInt(parameters, "duration", autonomyDurationScale);
			if (supportsWorldObjectAwakening(type, parameters))
				parameters.put("worldObjectAwakenDurationScale",
						Double.toString(autonomyDurationScale));
		}
		// summonShape is scaled as a decimal, so the default 135 with Carapace is written back as
		// 168.75.
		if (autonomyIntegrityScale > 1.0 && (hasMobilePayload || willBeMobile
				|| supportsWorldObjectAwakening(type, parameters))) {
			parameters.put("minionIntegrityScale",
					Double.toString(autonomyIntegrityScale));
			if (hasMobilePayload || willBeMobile)
				scaleDouble(parameters, "summonShape", autonomyIntegrityScale, "135");
			if (supportsWorldObjectAwakening(type, parameters))
				parameters.put("worldObjectAwakenIntegrityScale",
						Double.toString(autonomyIntegrityScale));
		}
		// Relay, Custodian and Vector write fixed values; the numbers in their catalogue semantics
		// are not read.
		if (relay && hasAutonomousPayload) {
			parameters.put("minionRelayRange", "210");
			parameters.put("minionRelayEvery", "72");
		}
		if (custodian && hasAutonomousPayload) {
			parameters.put("minionProjectileWardRange", "118");
			parameters.put("minionProjectileWardDamageScale", "0.42");
		}
		if (vector && hasAutonomousPayload)
			parameters.put("minionKineticDriveScale", "1.40");
		// Permanence is gated per type. minionCap is forced to 1 over any existing cap, including
		// the 3 that Autonomy set.
		if (invariant && supportsPermanentConversion(type, parameters)) {
			parameters.put("persistentDuration", "true");
			parameters.put("permanentByGlyph", "true");
			parameters.put("permanentEntityCap", "1");
			if (hasMobilePayload || willBeMobile)
				parameters.put("minionCap", "1");
		}
	}

	/**
	 * A glyph whose effect some command already shows returns false. Past that check, Efficiency
	 * and Cooldown always count, whatever the commands hold; any other glyph counts only if
	 * applying it alone changes at least one command's parameters.
	 */
	static boolean mutatesCommands(String glyphName, List<ActionRuntimeCommand> commands) {
		if (!isImplemented(glyphName) || commands == null || commands.isEmpty()) return false;
		Effect effect = effect(glyphName);
		if (effect == null || alreadyHasEffect(effect, commands)) return false;
		if (isNamed(effect, "Efficiency") || isNamed(effect, "Cooldown")) return true;
		List<ActionGlyphAttachment> attachments = List.of(
				new ActionGlyphAttachment(0, 0, glyphName, tagsFor(glyphName)));
		for (ActionRuntimeCommand command : commands)
			if (mutatesCommand(command, attachments)) return true;
		return false;
	}

	/**
	 * This runs the same test, but a changed command counts only when triggerReachable says its
	 * trigger can fire, given the active flag.
	 */
	static boolean mutatesReachableCommands(String glyphName, List<ActionRuntimeCommand> commands, boolean active) {
		if (!isImplemented(glyphName) || commands == null || commands.isEmpty()) return false;
		Effect effect = effect(glyphName);
		if (effect == null || alreadyHasEffect(effect, commands)) return false;
		if (isNamed(effect, "Efficiency") || isNamed(effect, "Cooldown")) return true;
		List<ActionGlyphAttachment> attachments = List.of(
				new ActionGlyphAttachment(0, 0, glyphName, tagsFor(glyphName)));
		for (ActionRuntimeCommand command : commands)
			if (mutatesCommand(command, attachments)
					&& triggerReachable(command, commands, active)) return true;
		return false;
	}

	/**
	 * Works on a copy, so the command's own map is never edited. Map.equals ignores entry order,
	 * so only added keys or changed values count.
	 */
	private static boolean mutatesCommand(ActionRuntimeCommand command,
			List<ActionGlyphAttachment> attachments) {
		Map<String, String> parameters = new LinkedHashMap<>(command.parameters());
		apply(command.type, parameters, attachments);
		return !parameters.equals(command.parameters());
	}

	/**
	 * Only commands triggered by "shattered" are ever unreachable, and only when some command in
	 * the list has explodeOnSunder. Even then they stay reachable when active is true or when any
	 * command applies sunder. A null trigger counts as reachable.
	 */
	private static boolean triggerReachable(ActionRuntimeCommand command,
			List<ActionRuntimeCommand> commands, boolean active) {
		if (!"shattered".equals(command.trigger))
			return true;
		if (!commands.stream().anyMatch(c -> booleanParam(c.parameters(), "explodeOnSunder")))
			return true;
		return active || commands.stream().anyMatch(c -> commandHasStatus(c, "sunder"));
	}

	/**
	 * putAll into a case-insensitive TreeMap collapses keys that differ only in case; because
	 * EFFECTS keys are already lowercase and distinct, every catalogue entry survives.
	 */
	private static Map<String, Effect> caseInsensitiveEffects() {
		Map<String, Effect> aliases = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		aliases.putAll(EFFECTS);
		return Collections.unmodifiableMap(aliases);
	}

	/**
	 * Starting from the lowercase keys and adding display names lets a lookup by either spelling
	 * succeed without trimming or case folding.
	 */
	private static Map<String, Effect> exactEffects() {
		Map<String, Effect> exact = new LinkedHashMap<>(EFFECTS);
		for (Effect effect : EFFECTS.values())
			exact.put(effect.name, effect);
		return Collections.unmodifiableMap(exact);
	}

	/**
	 * Decides whether some command already carries what this glyph would add, checking each
	 * command and stopping at the first match. Surface glyphs match a floorSurface of the same
	 * kind in any case, such as "resin" for Resin. Glyphs that only scale values, such as Damage,
	 * Area or Knockback, never match here.
	 */
	private static boolean alreadyHasEffect(Effect glyph, List<ActionRuntimeCommand> commands) {
		String surface = surfaceKind(glyph);
		for (ActionRuntimeCommand command : commands) {
			if (surface != null
					&& surface.equalsIgnoreCase(command.parameters()
							.getOrDefault("floorSurface", "")))
				return true;
			if (isNamed(glyph, "Tether")
					&& ("displacementTether".equals(baseComponentId(command.componentId))
							|| booleanParam(command.parameters(), "displacementTether")))
				return true;
			if (isNamed(glyph, "Autonomy")
					&& (booleanParam(command.parameters(), "mobileMinion")
							|| booleanParam(command.parameters(),
									"awakensWorldObjects")))
				return true;
			if (isNamed(glyph, "Invariant")
					&& booleanParam(command.parameters(), "permanentByGlyph"))
				return true;
			if (glyph.statusKey != null && commandHasStatus(command, glyph.statusKey))
				return true;
			if (glyph.leechPercent > 0.0 && commandHasLeech(command)) return true;
			if (glyph.grantsGuard && commandHasGuard(command)) return true;
			if (glyph.shieldPercent > 0.0 && commandHasShield(command)) return true;
			if (glyph.healPercent > 0.0 && commandHasHeal(command)) return true;
			if (glyph.pullStrength > 0.0 && commandHasPull(command)) return true;
			if (glyph.bleedDamage > 0.0 && commandHasBleed(command)) return true;
			if (isNamed(glyph, "Siphon") && commandHasColorLeech(command)) return true;
			if (isNamed(glyph, "Echo") && commandHasEcho(command)) return true;
		}
		return false;
	}

	/**
	 * Matches first on the component id without its '#' suffix or on the effect parameter, then on
	 * status-specific keys. A status other than the five known ones matches only through those
	 * first checks.
	 */
	private static boolean commandHasStatus(ActionRuntimeCommand command, String status) {
		String id = baseComponentId(command.componentId);
		if (status.equals(id) || status.equals(command.parameters().get("effect")))
			return true;
		return switch (status) {
			case "slow" -> command.parameters().containsKey("slowStrength")
					|| command.parameters().containsKey("slow");
			case "mark" -> booleanParam(command.parameters(), "appliesMark");
			case "sunder" -> booleanParam(command.parameters(), "appliesSunder");
			case "stun" -> booleanParam(command.parameters(), "appliesStun")
					|| command.parameters().containsKey("stunDuration");
			// viral also matches any effect text containing "viral" or "venom", not only an exact
			// value.
			case "viral" -> booleanParam(command.parameters(), "appliesViral")
					|| "viralStack".equals(id)
					|| command.parameters().getOrDefault("effect", "").contains("viral")
					|| command.parameters().getOrDefault("effect", "").contains("venom");
			default -> false;
		};
	}

	/**
	 * && binds tighter than ||, so a bare percent key counts only when effect is "leech".
	 */
	private static boolean commandHasLeech(ActionRuntimeCommand command) {
		return "leech".equals(baseComponentId(command.componentId))
				|| command.parameters().containsKey("leech")
				|| command.parameters().containsKey("leechPercent")
				|| command.parameters().containsKey("percent")
						&& "leech".equals(command.parameters().get("effect"));
	}

	private static boolean commandHasGuard(ActionRuntimeCommand command) {
		return "guard".equals(baseComponentId(command.componentId))
				|| booleanParam(command.parameters(), "grantsGuard");
	}

	private static boolean commandHasShield(ActionRuntimeCommand command) {
		return "shield".equals(baseComponentId(command.componentId))
				|| booleanParam(command.parameters(), "grantsDamageShield")
				|| command.parameters().containsKey("shieldPercent");
	}

	private static boolean commandHasHeal(ActionRuntimeCommand command) {
		return "selfHeal".equals(baseComponentId(command.componentId))
				|| "heal".equals(baseComponentId(command.componentId))
				|| command.parameters().containsKey("healPercent")
				|| command.parameters().containsKey("heal");
	}

	private static boolean commandHasPull(ActionRuntimeCommand command) {
		return "pull".equals(baseComponentId(command.componentId))
				|| command.parameters().containsKey("pullStrength");
	}

	private static boolean commandHasBleed(ActionRuntimeCommand command) {
		return "bleed".equals(baseComponentId(command.componentId))
				|| command.parameters().containsKey("bleedDamage");
	}

	private static boolean commandHasColorLeech(ActionRuntimeCommand command) {
		return "siphon".equals(baseComponentId(command.componentId))
				|| command.parameters().containsKey("colorLeechPercent")
				|| command.parameters().containsKey("colorLeech");
	}

	private static boolean commandHasEcho(ActionRuntimeCommand command) {
		return "echo".equals(baseComponentId(command.componentId))
				|| command.parameters().containsKey("echoChance");
	}

	/**
	 * Lets the cost, cooldown and echo methods treat a null list as empty.
	 */
	private static List<ActionGlyphAttachment> safeAttachments(
			List<ActionGlyphAttachment> attachments) {
		return attachments == null ? List.of() : attachments;
	}

	/**
	 * && binds tighter than ||: every SPAWN_PROJECTILE qualifies, but ATTACH_PAYLOAD qualifies
	 * only on the PROJECTILE layer.
	 */
	private static boolean supportsProjectile(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
				|| type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
						&& "PROJECTILE".equals(parameters.get("payloadLayer"));
	}

	/**
	 * Derives a surface from a status or Echo glyph, only on fields that have no surface yet.
	 * Sunder and Stun share LATTICE, Echo gives ECHO, and every other glyph returns without
	 * change.
	 */
	private static void applyFieldSurface(ActionRuntimeCommand.Type type,
			Map<String, String> parameters, Effect e) {
		if (type != ActionRuntimeCommand.Type.CREATE_FIELD || parameters.containsKey("floorSurface"))
			return;
		String kind = isNamed(e, "Viral") ? "FILAMENT" : isNamed(e, "Slow") ? "RESIN"
				: isNamed(e, "Mark") ? "PIGMENT"
						: isNamed(e, "Sunder") || isNamed(e, "Stun") ? "LATTICE"
								: isNamed(e, "Echo") ? "ECHO" : "";
		if (kind.isEmpty()) return;
		applySurfacePayload(type, parameters, kind, false);
	}

	/**
	 * replace is true only for direct surface glyphs; with false, an existing floorSurface wins.
	 * The defaults are intensity 48, spread 8, and the command's duration, or 240 when it has
	 * none.
	 */
	private static void applySurfacePayload(ActionRuntimeCommand.Type type,
			Map<String, String> parameters, String kind, boolean replace) {
		if (!supportsSurfacePayload(type) || kind == null || kind.isBlank()
				|| !replace && parameters.containsKey("floorSurface"))
			return;
		parameters.put("floorSurface", kind);
		parameters.putIfAbsent("floorSurfaceIntensity", "48");
		parameters.putIfAbsent("floorSurfaceDuration", parameters.getOrDefault("duration", "240"));
		parameters.putIfAbsent("floorSurfaceSpread", "8");
	}

	/**
	 * These are the same five types that supportsEcho accepts.
	 */
	private static boolean supportsSurfacePayload(ActionRuntimeCommand.Type type) {
		return type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
				|| type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| type == ActionRuntimeCommand.Type.CREATE_HITBOX
				|| type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| type == ActionRuntimeCommand.Type.CREATE_TRAP;
	}

	/**
	 * Besides awakening, this also decides through hasAutonomousPayload whether Relay, Custodian
	 * and Vector write their keys.
	 */
	private static boolean supportsWorldObjectAwakening(
			ActionRuntimeCommand.Type type, Map<String, String> parameters) {
		return supportsSurfacePayload(type) || type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
				&& ("FIELD".equals(parameters.get("payloadLayer"))
						|| "PROJECTILE".equals(parameters.get("payloadLayer")));
	}

	/**
	 * && binds tighter than ||: fields, summons and traps always qualify, and hitboxes qualify
	 * only with a duration of at least 60 and no consumeOnHit.
	 */
	private static boolean supportsPermanentConversion(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| type == ActionRuntimeCommand.Type.CREATE_TRAP
				|| type == ActionRuntimeCommand.Type.CREATE_HITBOX
						&& readInt(parameters, "duration", 0) >= 60
						&& !booleanParam(parameters, "consumeOnHit");
	}

	/**
	 * Only the five direct surface glyphs map to a kind; SOLVENT has no status-derived counterpart
	 * in applyFieldSurface.
	 */
	private static String surfaceKind(Effect e) {
		if (e == null) return null;
		return switch (normalize(e.name)) {
			case "filament" -> "FILAMENT";
			case "solvent" -> "SOLVENT";
			case "resin" -> "RESIN";
			case "pigment" -> "PIGMENT";
			case "lattice" -> "LATTICE";
			default -> null;
		};
	}

	/**
	 * Hit-payload types qualify outright; APPLY_STATE and ATTACH_PAYLOAD need damage-related keys.
	 */
	private static boolean supportsDamageScale(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return supportsHitPayload(type, parameters)
				|| type == ActionRuntimeCommand.Type.APPLY_STATE
						&& (parameters.containsKey("detonateDamage")
								|| parameters.containsKey("detonateDamagePerStack"))
				|| type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
						&& ("damage".equals(parameters.get("effect"))
								|| parameters.containsKey("damage")
								|| parameters.containsKey("damagePerStack"));
	}

	/**
	 * Any command type qualifies once it carries one of these DoT markers, and CREATE_FIELD
	 * qualifies with none.
	 */
	private static boolean supportsDotDamageScale(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| "viral".equals(parameters.get("effect"))
				|| "bleed".equals(parameters.get("effect"))
				|| booleanParam(parameters, "appliesViral")
				|| parameters.containsKey("bleedDamage")
				|| parameters.containsKey("damagePerStack")
				|| parameters.containsKey("dotDamageScale");
	}

	/**
	 * Needs both a hit-capable command and at least one status key already present.
	 */
	private static boolean supportsStatusDurationScale(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return (supportsHitPayload(type, parameters)
				|| type == ActionRuntimeCommand.Type.APPLY_STATE
						&& parameters.containsKey("platingDuration"))
				&& (parameters.containsKey("statusDuration")
				|| parameters.containsKey("platingDuration")
				|| parameters.containsKey("stunDuration")
				|| parameters.containsKey("sunderDuration")
				|| parameters.containsKey("markDuration")
				|| parameters.containsKey("bleedDuration")
				|| parameters.containsKey("appliesSunder")
				|| parameters.containsKey("appliesMark")
				|| parameters.containsKey("appliesViral")
				|| parameters.containsKey("appliesStun")
				|| parameters.containsKey("slowStrength")
				|| parameters.containsKey("bleedDamage"));
	}

	private static boolean supportsEcho(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
				|| type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| type == ActionRuntimeCommand.Type.CREATE_HITBOX
				|| type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| type == ActionRuntimeCommand.Type.CREATE_TRAP;
	}

	/**
	 * The conditional operator binds looser than ||, so field, summon and trap take the first
	 * branch and need a duration of at least 60. Hitboxes must also not be consumed on hit, and
	 * every other type returns false.
	 */
	private static boolean supportsDisplacementTether(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| type == ActionRuntimeCommand.Type.CREATE_TRAP
				? readInt(parameters, "duration", 0) >= 60
				: type == ActionRuntimeCommand.Type.CREATE_HITBOX
						&& readInt(parameters, "duration", 0) >= 60
						&& !booleanParam(parameters, "consumeOnHit");
	}

	/**
	 * A duration below 120, including a missing or unparsable one read as 0, rules conversion out,
	 * as does a command already marked mobileMinion. Fields qualify unless attached to their
	 * source, and summons must opt in with autonomyConvertible.
	 */
	private static boolean supportsMinionConversion(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		if (readInt(parameters, "duration", 0) < 120
				|| booleanParam(parameters, "mobileMinion")) return false;
		if (type == ActionRuntimeCommand.Type.CREATE_FIELD)
			return !booleanParam(parameters, "attachedToSource");
		return type == ActionRuntimeCommand.Type.CREATE_SUMMON
				&& booleanParam(parameters, "autonomyConvertible");
	}

	/**
	 * Uses the first entry starting with key and '=', so "minion.moveSpeedScale=1.22" gives 1.22.
	 * Negative values clamp to 0, and an unparsable value returns the fallback without checking
	 * later entries.
	 */
	private static double semanticScale(Effect effect, String key, double fallback) {
		if (effect == null || key == null || key.isBlank()) return fallback;
		String prefix = key + '=';
		for (String semantic : effect.semantics) {
			if (semantic == null || !semantic.startsWith(prefix)) continue;
			try {
				return Math.max(0.0,
						Double.parseDouble(semantic.substring(prefix.length())));
			} catch (NumberFormatException ignored) {
				return fallback;
			}
		}
		return fallback;
	}

	/**
	 * APPLY_STATE qualifies only when it already has one of the size keys that apply would scale.
	 */
	private static boolean supportsAreaScale(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
				|| type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| type == ActionRuntimeCommand.Type.CREATE_HITBOX
				|| type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| type == ActionRuntimeCommand.Type.CREATE_TRAP
				|| type == ActionRuntimeCommand.Type.SHOW_TELEGRAPH
				|| type == ActionRuntimeCommand.Type.APPLY_STATE
						&& supportsStateAreaScale(parameters)
				|| type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
						&& ("FIELD".equals(parameters.get("payloadLayer"))
								|| "PROJECTILE".equals(parameters.get("payloadLayer")));
	}

	private static boolean supportsHitPayload(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
				|| type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| type == ActionRuntimeCommand.Type.CREATE_HITBOX
				|| type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| type == ActionRuntimeCommand.Type.CREATE_TRAP
				|| type == ActionRuntimeCommand.Type.APPLY_STATE
						&& supportsStateHitPayload(parameters)
				|| type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
						&& ("FIELD".equals(parameters.get("payloadLayer"))
								|| "PROJECTILE".equals(parameters.get("payloadLayer")));
	}

	/**
	 * Adds ATTACH_PAYLOAD commands with damage or knockback, whatever their payloadLayer.
	 */
	private static boolean supportsKnockback(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return supportsHitPayload(type, parameters)
				|| type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
						&& (parameters.containsKey("damage")
								|| parameters.containsKey("knockback"));
	}

	/**
	 * The guard needs one of the listed keys; floorSurfaceDuration alone does not qualify a
	 * command, although it is scaled once the guard passes.
	 */
	private static boolean supportsDurationScale(ActionRuntimeCommand.Type type,
			Map<String, String> parameters) {
		return (type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
				|| type == ActionRuntimeCommand.Type.CREATE_FIELD
				|| type == ActionRuntimeCommand.Type.CREATE_HITBOX
				|| type == ActionRuntimeCommand.Type.CREATE_SUMMON
				|| type == ActionRuntimeCommand.Type.CREATE_TRAP
				|| type == ActionRuntimeCommand.Type.SHOW_TELEGRAPH
				|| type == ActionRuntimeCommand.Type.APPLY_STATE
				|| type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD)
				&& (parameters.containsKey("duration")
				|| parameters.containsKey("durationFocused")
				|| parameters.containsKey("fieldDuration")
				|| parameters.containsKey("hitDuration")
				|| parameters.containsKey("needleDuration")
				|| parameters.containsKey("statusDuration")
				|| parameters.containsKey("platingDuration")
				|| parameters.containsKey("stunDuration")
				|| parameters.containsKey("sunderDuration")
				|| parameters.containsKey("markDuration")
				|| parameters.containsKey("remnantDuration"));
	}

	private static boolean supportsStateAreaScale(Map<String, String> parameters) {
		return parameters.containsKey("radius") || parameters.containsKey("radiusFocused")
				|| parameters.containsKey("width") || parameters.containsKey("depth")
				|| parameters.containsKey("length");
	}

	/**
	 * Only the triggeredHitbox and reservoir effects let state commands take hit payloads.
	 */
	private static boolean supportsStateHitPayload(Map<String, String> parameters) {
		return switch (parameters.getOrDefault("effect", "")) {
			case "triggeredHitbox", "reservoir" -> true;
			default -> false;
		};
	}

	/**
	 * A missing or unparsable value counts as 0, so an absent fork becomes 1.
	 */
	private static void addInt(Map<String, String> parameters, String key, int delta) {
		parameters.put(key, Integer.toString(readInt(parameters, key, 0) + delta));
	}

	/**
	 * Missing keys and non-positive or unparsable values are left as they are. Otherwise the
	 * result is at least one above the old value, so small numbers still grow: 1 × 1.18 rounds to
	 * 1 but is stored as 2. Callers always pass scales above 1.
	 */
	private static void scaleInt(Map<String, String> parameters, String key, double scale) {
		if (!parameters.containsKey(key)) return;
		int value = readInt(parameters, key, 0);
		if (value <= 0) return;
		parameters.put(key, Integer.toString(Math.max(value + 1, (int) Math.round(value * scale))));
	}

	/**
	 * Mirror of scaleInt: the result is at least one below the old value and never below 1.
	 */
	private static void scaleIntDown(Map<String, String> parameters, String key, double scale) {
		if (!parameters.containsKey(key)) return;
		int value = readInt(parameters, key, 0);
		if (value <= 0) return;
		parameters.put(key,
				Integer.toString(Math.max(1, Math.min(value - 1, (int) Math.round(value * scale)))));
	}

	/**
	 * With a non-null default, a missing key is created first and then scaled, so the stored value
	 * is default × scale; with null, missing keys stay missing. Non-positive or unparsable values
	 * are left unscaled. Results are written as Double.toString output, so "135" can become
	 * "168.75".
	 */
	private static void scaleDouble(Map<String, String> parameters, String key, double scale,
			String defaultValue) {
		if (!parameters.containsKey(key)) {
			if (defaultValue == null) return;
			parameters.put(key, defaultValue);
		}
		double value = readDouble(parameters, key, 0.0);
		if (value <= 0.0) return;
		parameters.put(key, Double.toString(value * scale));
	}

	/**
	 * Values are trimmed, and anything Integer.parseInt rejects, such as "2.5", yields the
	 * fallback.
	 */
	private static int readInt(Map<String, String> parameters, String key, int fallback) {
		try {
			return Integer.parseInt(parameters.getOrDefault(key, Integer.toString(fallback)).trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static double readDouble(Map<String, String> parameters, String key, double fallback) {
		try {
			return Double.parseDouble(parameters.getOrDefault(key, Double.toString(fallback)).trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Only "true", in any case, counts; an absent key, "yes" or "1" all read as false.
	 */
	private static boolean booleanParam(Map<String, String> parameters, String key) {
		return Boolean.parseBoolean(parameters.getOrDefault(key, "false"));
	}

	/**
	 * Comparison is trimmed and case-insensitive, so "cooldown" names the Cooldown glyph.
	 */
	private static boolean isNamed(Effect effect, String name) {
		return normalize(name).equals(normalize(effect.name));
	}

	/**
	 * Strips a '#' suffix, so "bleed#3" becomes "bleed"; null becomes the empty string.
	 */
	private static String baseComponentId(String componentId) {
		if (componentId == null) return "";
		int variant = componentId.indexOf('#');
		return variant < 0 ? componentId : componentId.substring(0, variant);
	}

	/**
	 * Tries the exact spelling first, then a trimmed case-insensitive search: " Fork " and "FORK"
	 * both resolve to Fork, and null gives null.
	 */
	private static Effect effect(String glyphName) {
		if (glyphName == null) return null;
		Effect exact = EXACT_EFFECTS.get(glyphName);
		return exact != null ? exact : CASE_INSENSITIVE_EFFECTS.get(glyphName.trim());
	}

	/**
	 * After name, tags, semantics and description, each Effect takes the cost multiplier, then the
	 * fork, chain, pierce and ricochet bonuses, area and duration scales, status key, leech
	 * fraction, guard flag, the shield, heal, pull and bleed values, and the knockback multiplier.
	 * 1 is neutral for the scales, and 0, null or false for the rest. Each description should end
	 * with the cost sentence matching its multiplier, which description(name, true) relies on.
	 */
	private static Map<String, Effect> buildEffects() {
		Map<String, Effect> result = new LinkedHashMap<>();
		add(result, new Effect("Fork", List.of("+Fork", "+Projectile"),
				List.of("projectile.fork=add"),
				"Projectiles gain 1 Fork. When a projectile hits, it can split into extra projectiles that carry the original projectile's effects. Increases Color cost by 15%.",
				1.15, 1, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Chain", List.of("+Chain", "+Projectile"),
				List.of("projectile.chain=up"),
				"Projectiles gain 1 Chain. On hit, a projectile can jump to a nearby enemy and carry its effects to the new target. Increases Color cost by 15%.",
				1.15, 0, 1, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Sunder", List.of("+Sunder"), List.of("status.apply=sunder"),
				"Hits apply Sunder for 2.0 seconds. Sundered enemies take 14% more damage. Persistent fields also deposit Lattice. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, "sunder", 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Area", List.of("+Area"), List.of("area.radiusScale=up"),
				"Makes the action's projectiles, strikes, fields, summoned bodies, and warning areas 18% larger. Deposited surfaces spread 18% farther. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1.18, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Slow", List.of("+Slow", "+Control"), List.of("status.apply=slow"),
				"Hits slow enemies for 2.5 seconds. Mark can spread Slow to nearby targets. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, "slow", 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Mark", List.of("+Mark"), List.of("status.apply=mark"),
				"Hits Mark enemies for 2.5 seconds. Marked hits can spread Sunder, Slow, Viral, and Mark to a nearby enemy, and may create a follow-up projectile or fork opportunity. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, "mark", 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Leech", List.of("+Leech"), List.of("payload.leech=up"),
				"Hits restore Shape equal to 2.0% of damage dealt over a brief moment. Leech strength, speed, and critical effects can improve this recovery. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0.02, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Ricochet", List.of("+Ricochet", "+Projectile"),
				List.of("projectile.ricochet=add"),
				"Projectiles gain 1 Ricochet. When a projectile expires or hits at the right angle, it can rebound and seek another target instead of ending immediately. Increases Color cost by 14%.",
				1.14, 0, 0, 0, 1, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Pierce", List.of("+Pierce", "+Projectile"),
				List.of("projectile.pierce=up"),
				"Projectiles gain 1 Pierce. A piercing projectile continues after hitting an enemy, losing a little damage as it passes through. Increases Color cost by 12%.",
				1.12, 0, 0, 1, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Duration", List.of("+Duration"), List.of("duration.scale=up"),
				"Extends how long the action, its effects, and deposited surfaces remain active by 18%. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1.18, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Viral", List.of("+Viral"), List.of("status.apply=viral"),
				"Hits apply Viral infection for 2.0 seconds. Fields that touch the floor seed Filament that follows the substrate. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, "viral", 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Stun", List.of("+Stun", "+Control"), List.of("status.apply=stun"),
				"Hits Stun enemies for 0.7 seconds, briefly stopping their movement and attacks. Increases Color cost by 14%.",
				1.14, 0, 0, 0, 0, 1, 1, "stun", 0, false, 0, 0, 0, 0, 0));
		// Damage carries a knockback multiplier of 1.10 alongside the damage scaling that apply
		// performs by name.
		add(result, new Effect("Damage", List.of("+Damage"),
				List.of("damage.scale=up", "control.knockbackScale=up"),
				"Direct hits deal 10% more damage and attacks with impact force push 10% harder. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 1.10));
		add(result, new Effect("DoT Damage", List.of("+Damage", "+DoT"),
				List.of("damage.dotScale=up"),
				"Damage over time and surface deposits are 24% stronger, including damaging fields, Bleed, and Viral bursts. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Status Duration", List.of("+Duration", "+Status"),
				List.of("status.durationScale=up"),
				"Sunder, Slow, Mark, Viral, Stun, and Bleed last 35% longer. Increases Color cost by 11%.",
				1.11, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Projectile Duration", List.of("+Duration", "+Projectile"),
				List.of("projectile.durationScale=up"),
				"Projectiles remain active 30% longer, allowing them to travel farther. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Projectile Speed", List.of("+Speed", "+Projectile"),
				List.of("projectile.speedScale=up"),
				"Projectiles travel 16% faster and reach targets sooner. Increases Color cost by 8%.",
				1.08, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Siphon", List.of("+Siphon", "+Resource"),
				List.of("payload.colorLeech=up"),
				"Hits restore Color equal to 1.8% of damage dealt. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		// The only multiplier below 1.0; description(name, true) special-cases this glyph.
		add(result, new Effect("Efficiency", List.of("+Resource", "+Cost"),
				List.of("resource.colorCost=down"),
				"Reduces the action's Color cost by 12%.",
				0.88, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Cooldown", List.of("+Cooldown", "+Resource"),
				List.of("cooldown.scale=down"),
				"Reduces the action's cooldown and recurring effect intervals by 8%. Increases Color cost by 6%.",
				1.06, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Echo", List.of("+Echo", "+Trigger"), List.of("trigger.echo=add"),
				"The action has a 10% chance to echo once for 35% damage without spending additional Color. Increases Color cost by 15%.",
				1.15, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Guard", List.of("+Guard", "+Defense"),
				List.of("payload.guard=grant"),
				"Hits grant 1 Guard stack. For Square, Guard stacks reduce incoming damage. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, true, 0, 0, 0, 0, 0));
		add(result, new Effect("Shield", List.of("+Shield", "+Defense"),
				List.of("payload.shield=grant", "protection.antibody=prepare"),
				"Hits grant a Ripple Shield worth 8% of damage dealt. A newly activated Shield prepares 1 Antibody that blocks Viral. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, false, 0.08, 0, 0, 0, 0));
		add(result, new Effect("Heal", List.of("+Heal"), List.of("payload.healScale=up"),
				"Hits restore Shape equal to 4% of damage dealt. Healing is suppressed by effects that block Shape recovery. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0.04, 0, 0, 0));
		add(result, new Effect("Pull", List.of("+Pull", "+Control"),
				List.of("control.pull=up"),
				"The action pulses with violet force while it persists, pulling nearby enemies toward its center. The pull is strongest near the center and fades near the edge. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0.55, 0, 0));
		// Bleed has no status key; its effect comes from the 0.20 bleed value, which apply writes
		// together with a default bleed duration of 180.
		add(result, new Effect("Bleed", List.of("+Bleed", "+DoT"), List.of("status.apply=bleed"),
				"Hits apply Bleed for 3.0 seconds. Bleed deals damage over time based on the action's hit damage. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0.20, 0));
		add(result, new Effect("Knockback", List.of("+Knockback", "+Control"), List.of("control.knockback=up"),
				"Multiplies the action's impact force by 1.25. Actions without knockback gain enough force to push targets and kinetic geometry. Dense enemies resist forced movement. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 1.25));
		add(result, new Effect("Tether", List.of("+Tether", "+Control"), List.of("control.displacementTether=add"),
				"Persistent fields, summons, traps, and terrain tether up to 3 nearby enemies. Moving the effect beyond its leash snaps and damages the tethered group. Bosses take snap damage without moving. Tether does not deposit a surface by itself. Increases Color cost by 18%.",
				1.18, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		// Autonomy's 78% damage and cap of 3 are literals inside apply, not values read from these
		// semantics.
		add(result, new Effect("Autonomy", List.of("+Minion", "+Area"),
				List.of("area.convert=minion", "worldObject.awaken=true", "minion.cap=3"),
				"Converts this action's persistent areas and compatible summons into destructible minions, and lets its attacks awaken world objects. Awakened objects become dormant for as long as they were active. Converted areas retain their effects at 78% damage, and each action may control up to 3. Increases Color cost by 35%.",
				1.35, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		// The number after '=' is parsed by semanticScale and drives apply, so editing this text
		// changes apply's result.
		add(result, new Effect("Pursuit", List.of("+Minion", "+Speed"),
				List.of("minion.moveSpeedScale=1.22"),
				"Minions and awakened geometry move 22% faster while seeking targets or returning to you. Increases Color cost by 10%.",
				1.10, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Persistence", List.of("+Minion", "+Duration"),
				List.of("minion.durationScale=1.25"),
				"Minions and awakened geometry remain active 25% longer. Awakened objects become dormant for the longer active time. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Carapace", List.of("+Minion", "+Defense"),
				List.of("minion.integrityScale=1.25"),
				"Minions and awakened geometry gain 25% more Shape integrity. Increases Color cost by 12%.",
				1.12, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Relay", List.of("+Minion", "+Surface", "+Trigger"),
				List.of("minion.relayRange=210", "minion.relayEvery=72"),
				"Nearby minions connect every 1.2 seconds, spreading one of their surface deposits along the connection at reduced strength. Increases Color cost by 14%.",
				1.14, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Custodian", List.of("+Minion", "+Defense", "+Projectile"),
				List.of("minion.projectileWardRange=118", "minion.projectileWardCost=42%"),
				"Minions intercept nearby hostile projectiles, spending Shape integrity equal to 42% of the intercepted hit. Increases Color cost by 16%.",
				1.16, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Vector", List.of("+Minion", "+Geometry", "+Kinetic"),
				List.of("minion.kineticDriveScale=1.40"),
				"Awakened geometry gains 40% stronger kinetic drive for charges, collisions, and forced movement. Increases Color cost by 14%.",
				1.14, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		add(result, new Effect("Invariant", List.of("+Duration", "+Persistent", "+Limit"),
				List.of("duration.permanent=true", "entity.cap=1"),
				"The action's persistent creation remains until destroyed or replaced. Each action may keep only 1 Invariant creation. Increases Color cost by 35%.",
				1.35, 0, 0, 0, 0, 1, 1, null, 0, false, 0, 0, 0, 0, 0));
		addSurface(result, "Filament", "FILAMENT", 1.16,
				"This action's projectiles, strikes, fields, summons, and traps seed Filament where they contact the floor. Increases Color cost by 16%.");
		addSurface(result, "Solvent", "SOLVENT", 1.12,
				"This action's projectiles, strikes, fields, summons, and traps leave Solvent where they contact the floor. Increases Color cost by 12%.");
		addSurface(result, "Resin", "RESIN", 1.12,
				"This action's projectiles, strikes, fields, summons, and traps leave Resin where they contact the floor. Increases Color cost by 12%.");
		addSurface(result, "Pigment", "PIGMENT", 1.14,
				"This action's projectiles, strikes, fields, summons, and traps stain the floor with their Color as Pigment. Increases Color cost by 14%.");
		addSurface(result, "Lattice", "LATTICE", 1.16,
				"This action's projectiles, strikes, fields, summons, and traps brace the floor with Lattice. Increases Color cost by 16%.");
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Surface glyphs differ only in name, kind, cost and text; surfaceKind recognises them by
	 * name, not by this semantic.
	 */
	private static void addSurface(Map<String, Effect> result, String name,
			String kind, double costMultiplier, String description) {
		add(result, new Effect(name, List.of("+Surface", "+" + name),
				List.of("surface.deposit=" + kind.toLowerCase(Locale.ROOT)),
				description, costMultiplier, 0, 0, 0, 0, 1, 1, null, 0,
				false, 0, 0, 0, 0, 0));
	}

	/**
	 * Keys by normalized name, so a second entry with the same name in any case would replace the
	 * first.
	 */
	private static void add(Map<String, Effect> result, Effect effect) {
		result.put(normalize(effect.name), effect);
	}

	/**
	 * null maps to the empty string, so isNamed never throws on a null name.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Immutable value for one glyph; apply reads its numeric components directly.
	 */
	private record Effect(String name, List<String> tags, List<String> semantics, String description,
			double costMultiplier, int forkBonus, int chainBonus, int pierceBonus, int ricochetBonus,
			double areaScale, double durationScale, String statusKey, double leechPercent,
			boolean grantsGuard, double shieldPercent, double healPercent, double pullStrength,
			double bleedDamage, double knockbackMultiplier) {
		Effect(String name, List<String> tags, List<String> semantics, String description,
				double costMultiplier, int forkBonus, int chainBonus, int pierceBonus, int ricochetBonus,
				double areaScale, double durationScale, String statusKey, double leechPercent,
				boolean grantsGuard, double shieldPercent, double healPercent, double pullStrength,
				double bleedDamage, double knockbackMultiplier) {
			this.name = name;
			// The copies give immutable lists; a null list or a null element throws
			// NullPointerException.
			this.tags = List.copyOf(new ArrayList<>(tags));
			this.semantics = List.copyOf(new ArrayList<>(semantics));
			this.description = description;
			this.costMultiplier = costMultiplier;
			this.forkBonus = forkBonus;
			this.chainBonus = chainBonus;
			this.pierceBonus = pierceBonus;
			this.ricochetBonus = ricochetBonus;
			this.areaScale = areaScale;
			this.durationScale = durationScale;
			this.statusKey = statusKey;
			this.leechPercent = leechPercent;
			this.grantsGuard = grantsGuard;
			this.shieldPercent = shieldPercent;
			this.healPercent = healPercent;
			this.pullStrength = pullStrength;
			this.bleedDamage = bleedDamage;
			this.knockbackMultiplier = knockbackMultiplier;
		}
	}
}
