/*
 * Mutable holder for one run's saved state, filled by callers and turned into the flat key/value
 * Properties that SaveManager.store writes. toProperties writes one entry per field and stamps
 * saveSchemaVersion 5. Along the way it replaces nulls with empty text or enum defaults and clamps
 * two numbers. Gear, mods, maps, materials and recipes are encoded by SaveGameCodec, and story
 * flags by ProgressFlagCodec. The appearance reader later reads back appearance.bodyColor,
 * equippedCore and equippedPeripheral0 to 3 from the same keys.
 */
import java.util.List;
import java.util.Properties;
import java.util.Set;

final class SaveSnapshot {
	boolean nexusUnlocked;
	boolean multiplayerRun;
	String multiplayerProfileId;
	String multiplayerProfileName;
	String saveName;
	ShapeChoice shape;
	/** When null, no appearance.bodyColor entry is written. */
	Integer appearanceBodyColor;
	int level;
	int experience;
	int unspentSkillPoints;
	int activeSkillPoints;
	int lifetimeEnemyKills;
	int sPlusPortalClears;
	int sPlusPlusPortalClears;
	int mapDepth;
	boolean pentagonMonstersUnlocked;
	boolean eventCompassRecipeUnlocked;
	boolean itemRecommendationsEnabled;
	boolean shapeForgeCollapsed;
	boolean portalModTutorialSeen;
	boolean firstPortalModRewardGranted;
	boolean portalModGuidedTourComplete;
	boolean portalScreenGuidedTourComplete;
	boolean basicAttackTutorialSeen;
	boolean colorHudTutorialSeen;
	boolean floorMaterialsTutorialSeen;
	boolean gearPickupTutorialSeen;
	boolean itemModTutorialSeen;
	boolean gearModGuidedTourComplete;
	boolean activeSkillGuidedTourComplete;
	String pendingActionUnlockName;
	int pendingActionUnlockLevel;
	boolean passiveTreeGuidedTourComplete;
	boolean passivePortGuidedTourComplete;
	boolean nexusStationGuidedTourComplete;
	/**
	 * Starts as empty text rather than null. safe would write "" for a null value anyway.
	 */
	String nexusStationLayout = "";
	String nexusFloorFeatures = "";
	int inventoryLatticeTabs;
	String gearLatticeSections;
	String stashLatticeSections;
	String gearPickupRules;
	String gearFilterProfileName;
	String portalModifierLattice;
	String recursionBoard;
	boolean gearFilterTourComplete;
	String purchasedPassives;
	String passiveAttunements;
	String activatedPassiveRoutes;
	String activeActionOrder;
	String sharedActionLoadout;
	String sharedTechniqueGlyphs;
	String activeModifiers;
	String activeGlyphSockets;
	String activeGlyphPlacements;
	DashUpgradeChoice dashTier10Choice;
	/**
	 * The collection defaults are immutable empty instances, so callers assign new collections
	 * rather than adding to these.
	 */
	List<GearItem> inventory = List.of();
	List<GearItem> stashGear = List.of();
	GearItem equippedCore;
	/**
	 * Its length decides how many equippedPeripheralN keys are written; with the default empty
	 * array none are written.
	 */
	GearItem[] equippedPeripherals = new GearItem[0];
	List<GearModStack> gearModInventory = List.of();
	List<MapItemStack> mapInventory = List.of();
	int[] scrapMaterials = new int[0];
	Set<String> discoveredRecipes = Set.of();
	Set<StoryFlag> storyFlags = Set.of();
	String shapeFragments = "";
	String signalHunts = "";
	String portalRunRecords = "";
	String chromaProgressionLedger = "";
	boolean chromaOperandIntroSeen;
	boolean chromaticSiphonIntroSeen;
	String introductoryGameplayLessonsSeen = "";

	Properties toProperties() {
		Properties properties = new Properties();
		// Fixed at 5 for every snapshot written by this method.
		properties.setProperty("saveSchemaVersion", String.valueOf(5));
		properties.setProperty("nexusUnlocked", String.valueOf(nexusUnlocked));
		properties.setProperty("multiplayer.run", String.valueOf(multiplayerRun));
		// Properties refuses null values, so every nullable String field goes through safe and is
		// written as "".
		properties.setProperty("multiplayer.profileId", safe(multiplayerProfileId));
		properties.setProperty("multiplayer.profileName", safe(multiplayerProfileName));
		properties.setProperty("saveName", safe(saveName));
		// A missing shape is saved as SQUARE.
		properties.setProperty("shape", shape == null ? ShapeChoice.SQUARE.name() : shape.name());
		if (appearanceBodyColor != null) {
			properties.setProperty("appearance.bodyColor", String.valueOf(appearanceBodyColor));
		}
		properties.setProperty("level", String.valueOf(level));
		properties.setProperty("experience", String.valueOf(experience));
		properties.setProperty("unspentSkillPoints", String.valueOf(unspentSkillPoints));
		properties.setProperty("activeSkillPoints", String.valueOf(activeSkillPoints));
		properties.setProperty("lifetimeEnemyKills", String.valueOf(lifetimeEnemyKills));
		properties.setProperty("sPlusPortalClears", String.valueOf(sPlusPortalClears));
		properties.setProperty("sPlusPlusPortalClears", String.valueOf(sPlusPlusPortalClears));
		// The map depth is stored as at least 10, so a depth of 3 is written as "10".
		properties.setProperty("mapDepth", String.valueOf(Math.max(10, mapDepth)));
		properties.setProperty("pentagonMonstersUnlocked", String.valueOf(pentagonMonstersUnlocked));
		properties.setProperty("eventCompassRecipeUnlocked", String.valueOf(eventCompassRecipeUnlocked));
		properties.setProperty("itemRecommendationsEnabled", String.valueOf(itemRecommendationsEnabled));
		properties.setProperty("shapeForgeCollapsed", String.valueOf(shapeForgeCollapsed));
		properties.setProperty("portalModTutorialSeen", String.valueOf(portalModTutorialSeen));
		properties.setProperty("firstPortalModRewardGranted", String.valueOf(firstPortalModRewardGranted));
		properties.setProperty("portalModGuidedTourComplete", String.valueOf(portalModGuidedTourComplete));
		properties.setProperty("portalScreenGuidedTourComplete", String.valueOf(portalScreenGuidedTourComplete));
		properties.setProperty("basicAttackTutorialSeen", String.valueOf(basicAttackTutorialSeen));
		properties.setProperty("colorHudTutorialSeen", String.valueOf(colorHudTutorialSeen));
		properties.setProperty("floorMaterialsTutorialSeen", String.valueOf(floorMaterialsTutorialSeen));
		properties.setProperty("gearPickupTutorialSeen", String.valueOf(gearPickupTutorialSeen));
		properties.setProperty("itemModTutorialSeen", String.valueOf(itemModTutorialSeen));
		properties.setProperty("gearModGuidedTourComplete", String.valueOf(gearModGuidedTourComplete));
		properties.setProperty("activeSkillGuidedTourComplete", String.valueOf(activeSkillGuidedTourComplete));
		properties.setProperty("pendingActionUnlockName", safe(pendingActionUnlockName));
		// Negative levels are written as 0.
		properties.setProperty("pendingActionUnlockLevel", String.valueOf(Math.max(0, pendingActionUnlockLevel)));
		properties.setProperty("passiveTreeGuidedTourComplete", String.valueOf(passiveTreeGuidedTourComplete));
		properties.setProperty("passivePortGuidedTourComplete", String.valueOf(passivePortGuidedTourComplete));
		properties.setProperty("nexusStationGuidedTourComplete", String.valueOf(nexusStationGuidedTourComplete));
		properties.setProperty("nexusStationLayout", safe(nexusStationLayout));
		properties.setProperty("nexusFloorFeatures", safe(nexusFloorFeatures));
		properties.setProperty("inventoryLatticeTabs", String.valueOf(inventoryLatticeTabs));
		properties.setProperty("gearLatticeSections", safe(gearLatticeSections));
		properties.setProperty("stashLatticeSections", safe(stashLatticeSections));
		properties.setProperty("gearPickupRules", safe(gearPickupRules));
		properties.setProperty("gearFilterProfileName", safe(gearFilterProfileName));
		properties.setProperty("portalModifierLattice", safe(portalModifierLattice));
		properties.setProperty("recursionBoard", safe(recursionBoard));
		properties.setProperty("gearFilterTourComplete", String.valueOf(gearFilterTourComplete));
		properties.setProperty("purchasedPassives", safe(purchasedPassives));
		properties.setProperty("passiveAttunements", safe(passiveAttunements));
		properties.setProperty("activatedPassiveRoutes", safe(activatedPassiveRoutes));
		properties.setProperty("activeActionOrder", safe(activeActionOrder));
		properties.setProperty("sharedActionLoadout", safe(sharedActionLoadout));
		properties.setProperty("sharedTechniqueGlyphs", safe(sharedTechniqueGlyphs));
		properties.setProperty("activeModifiers", safe(activeModifiers));
		properties.setProperty("activeGlyphSockets", safe(activeGlyphSockets));
		properties.setProperty("activeGlyphPlacements", safe(activeGlyphPlacements));
		// A missing choice is written as DashUpgradeChoice.NONE.
		properties.setProperty("dashTier10Choice",
				(dashTier10Choice == null ? DashUpgradeChoice.NONE : dashTier10Choice).name());
		properties.setProperty("inventory", SaveGameCodec.serializeGearList(inventory));
		properties.setProperty("stashGear", SaveGameCodec.serializeGearList(stashGear));
		properties.setProperty("equippedCore", SaveGameCodec.serializeNullableGear(equippedCore));
		// Slots are numbered from 0, so a four-element array writes equippedPeripheral0 through
		// equippedPeripheral3. A null element is passed to serializeNullableGear like any other.
		for (int slot = 0; slot < equippedPeripherals.length; slot++) {
			properties.setProperty("equippedPeripheral" + slot,
					SaveGameCodec.serializeNullableGear(equippedPeripherals[slot]));
		}
		properties.setProperty("gearMods", SaveGameCodec.serializeGearModList(gearModInventory));
		properties.setProperty("mapInventory", SaveGameCodec.serializeMapItemList(mapInventory));
		properties.setProperty("scrapMaterials", SaveGameCodec.serializeIntArray(scrapMaterials));
		properties.setProperty("discoveredRecipes", SaveGameCodec.serializeStringSet(discoveredRecipes));
		// Story flags use ProgressFlagCodec, not SaveGameCodec, which handles every other
		// collection here.
		properties.setProperty("storyFlags", ProgressFlagCodec.serialize(storyFlags));
		properties.setProperty("shapeFragments", safe(shapeFragments));
		properties.setProperty("signalHunts", safe(signalHunts));
		properties.setProperty("portalRunRecords", safe(portalRunRecords));
		properties.setProperty("chromaProgressionLedger", safe(chromaProgressionLedger));
		properties.setProperty("chromaOperandIntroSeen", String.valueOf(chromaOperandIntroSeen));
		properties.setProperty("chromaticSiphonIntroSeen", String.valueOf(chromaticSiphonIntroSeen));
		properties.setProperty("introductoryGameplayLessonsSeen", safe(introductoryGameplayLessonsSeen));
		return properties;
	}

	/**
	 * Maps null to "" so that setProperty is never given a null value.
	 */
	private static String safe(String text) {
		return text == null ? "" : text;
	}
}
