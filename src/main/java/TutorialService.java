/*
 * Tracks which one-time tutorial tips have been shown and drives several step-by-step guided
 * tours. Each method returns a Result that tells the caller which notification to display and
 * whether to save the game. Completion flags and the pending action unlock survive a save: writeTo
 * copies them into a SaveSnapshot, and load reads them back from Properties. Tour stage counters
 * and gearModGuidedTourItemChosen live only in memory. load, resetForNewRun and clearActiveStages
 * zero them, and writeTo never stores them, so a tour interrupted by a reload must be started
 * again through its begin method.
 */
import java.util.Properties;

final class TutorialService {
    /**
     * Placement hint carried by each Notification; the tips here choose BASIC_ATTACK or
     * HUD_OVERVIEW, and the shorter factory overloads fall back to DEFAULT.
     */
    enum Anchor {
        DEFAULT, COLOR_HUD, BASIC_ATTACK, HUD_OVERVIEW
    }

    /**
     * SAVE_GAME asks the caller to persist state right away, returned when a tour finishes or a
     * tip's flag should be stored at once.
     */
    enum Action { NONE, SAVE_GAME }

    /**
     * The guided factories set clickToContinue to true and the standard ones set it to false.
     */
    record Notification(String title, String body, boolean clickToContinue, Anchor anchor) {
        static Notification standard(String title, String body) { return new Notification(title, body, false, Anchor.DEFAULT); }
        static Notification standard(String title, String body, Anchor anchor) { return new Notification(title, body, false, anchor); }
        static Notification guided(String title, String body) { return new Notification(title, body, true, Anchor.DEFAULT); }
        static Notification guided(String title, String body, Anchor anchor) { return new Notification(title, body, true, anchor); }
    }

    /**
     * A null notification means nothing to display, so callers check hasNotification before
     * showing one; Action.NONE means no side effect is requested.
     */
    record Result(Notification notification, Action action) {
        static Result none() { return new Result(null, Action.NONE); }
        static Result show(Notification notification) { return new Result(notification, Action.NONE); }
        static Result act(Action action) { return new Result(null, action); }
        static Result showAndAct(Notification notification, Action action) { return new Result(notification, action); }
        boolean hasNotification() { return notification != null; }
    }

    private boolean portalModTutorialSeen;
    private boolean firstPortalModRewardGranted;
    private boolean portalModGuidedTourComplete;
    private boolean portalScreenGuidedTourComplete;
    /**
     * 0 means idle, stages 1 to 2 run the portal screen tour, and stages 3 to 4 run the portal
     * modifier tour.
     */
    private int portalScreenGuidedTourStage;
    private boolean basicAttackTutorialSeen;
    private boolean colorHudTutorialSeen;
    private boolean floorMaterialsTutorialSeen;
    private boolean gearPickupTutorialSeen;
    private boolean itemModTutorialSeen;
    private boolean gearModGuidedTourComplete;
    /**
     * 0 means idle, 1 waits for the GEAR screen, 2 waits for an item and a mod to be picked, 3
     * waits for the gem to be applied, and 4 means it is applied until completeGearModTour is
     * called.
     */
    private int gearModGuidedTourStage;
    private boolean gearModGuidedTourItemChosen;
    private boolean activeSkillGuidedTourComplete;
    private int activeSkillGuidedTourStage;
    /**
     * Kept non-null, with empty meaning none, so the isBlank calls below cannot throw; load
     * defaults it to "" and registerActionUnlock maps null to "".
     */
    private String pendingActionUnlockName = "";
    private int pendingActionUnlockLevel;
    private boolean passiveTreeGuidedTourComplete;
    private int passiveTreeGuidedTourStage;
    private boolean passivePortGuidedTourComplete;

    /**
     * Only completion flags and the pending unlock are copied, so a save records outcomes rather
     * than mid-tour progress; nexusStationGuidedTourComplete is not held here and passes straight
     * from the caller into the snapshot.
     */
    void writeTo(SaveSnapshot snapshot, boolean nexusStationGuidedTourComplete) {
        snapshot.portalModTutorialSeen = portalModTutorialSeen;
        snapshot.firstPortalModRewardGranted = firstPortalModRewardGranted;
        snapshot.portalModGuidedTourComplete = portalModGuidedTourComplete;
        snapshot.portalScreenGuidedTourComplete = portalScreenGuidedTourComplete;
        snapshot.basicAttackTutorialSeen = basicAttackTutorialSeen;
        snapshot.colorHudTutorialSeen = colorHudTutorialSeen;
        snapshot.floorMaterialsTutorialSeen = floorMaterialsTutorialSeen;
        snapshot.gearPickupTutorialSeen = gearPickupTutorialSeen;
        snapshot.itemModTutorialSeen = itemModTutorialSeen;
        snapshot.gearModGuidedTourComplete = gearModGuidedTourComplete;
        snapshot.activeSkillGuidedTourComplete = activeSkillGuidedTourComplete;
        snapshot.pendingActionUnlockName = pendingActionUnlockName;
        snapshot.pendingActionUnlockLevel = pendingActionUnlockLevel;
        snapshot.passiveTreeGuidedTourComplete = passiveTreeGuidedTourComplete;
        snapshot.passivePortGuidedTourComplete = passivePortGuidedTourComplete;
        snapshot.nexusStationGuidedTourComplete = nexusStationGuidedTourComplete;
    }

    /**
     * Boolean.parseBoolean treats anything other than "true" (in any case) as false, so a missing
     * or garbled key reads as not seen, except where a fallback below applies.
     */
    void load(Properties properties) {
        portalModTutorialSeen = Boolean.parseBoolean(properties.getProperty("portalModTutorialSeen", "false"));
        // This line and the next must follow the read of portalModTutorialSeen because their
        // default is that value; for example, a file holding only portalModTutorialSeen=true loads
        // the reward as granted and the modifier tour as complete.
        firstPortalModRewardGranted = Boolean.parseBoolean(properties.getProperty("firstPortalModRewardGranted", String.valueOf(portalModTutorialSeen)));
        portalModGuidedTourComplete = Boolean.parseBoolean(properties.getProperty("portalModGuidedTourComplete", String.valueOf(portalModTutorialSeen)));
        portalScreenGuidedTourComplete = Boolean.parseBoolean(properties.getProperty("portalScreenGuidedTourComplete", "false"));
        portalScreenGuidedTourStage = 0;
        basicAttackTutorialSeen = Boolean.parseBoolean(properties.getProperty("basicAttackTutorialSeen", "false"));
        colorHudTutorialSeen = Boolean.parseBoolean(properties.getProperty("colorHudTutorialSeen", "false"));
        floorMaterialsTutorialSeen = Boolean.parseBoolean(properties.getProperty("floorMaterialsTutorialSeen", "false"));
        gearPickupTutorialSeen = Boolean.parseBoolean(properties.getProperty("gearPickupTutorialSeen", "false"));
        itemModTutorialSeen = Boolean.parseBoolean(properties.getProperty("itemModTutorialSeen", "false"));
        // Falls back to itemModTutorialSeen, read just above, so a save that already saw the
        // item-mod tip but lacks this key counts the tour as done.
        gearModGuidedTourComplete = Boolean.parseBoolean(properties.getProperty("gearModGuidedTourComplete", String.valueOf(itemModTutorialSeen)));
        gearModGuidedTourStage = 0;
        gearModGuidedTourItemChosen = false;
        activeSkillGuidedTourComplete = Boolean.parseBoolean(properties.getProperty("activeSkillGuidedTourComplete", "false"));
        activeSkillGuidedTourStage = 0;
        pendingActionUnlockName = properties.getProperty("pendingActionUnlockName", "");
        // A negative or non-numeric stored level loads as 0, which leaves hasPendingActionUnlock
        // false even when a name is stored.
        pendingActionUnlockLevel = parseNonNegativeInt(properties.getProperty("pendingActionUnlockLevel", "0"));
        passiveTreeGuidedTourComplete = Boolean.parseBoolean(properties.getProperty("passiveTreeGuidedTourComplete", "false"));
        passiveTreeGuidedTourStage = 0;
        passivePortGuidedTourComplete = Boolean.parseBoolean(properties.getProperty("passivePortGuidedTourComplete", "false"));
    }

    /**
     * Unlike load, this method applies no fallbacks: every flag becomes false, every stage 0 and
     * the pending unlock empty.
     */
    void resetForNewRun() {
        portalModTutorialSeen = false;
        firstPortalModRewardGranted = false;
        portalModGuidedTourComplete = false;
        portalScreenGuidedTourComplete = false;
        portalScreenGuidedTourStage = 0;
        basicAttackTutorialSeen = false;
        colorHudTutorialSeen = false;
        floorMaterialsTutorialSeen = false;
        gearPickupTutorialSeen = false;
        itemModTutorialSeen = false;
        gearModGuidedTourComplete = false;
        gearModGuidedTourStage = 0;
        gearModGuidedTourItemChosen = false;
        activeSkillGuidedTourComplete = false;
        activeSkillGuidedTourStage = 0;
        pendingActionUnlockName = "";
        pendingActionUnlockLevel = 0;
        passiveTreeGuidedTourComplete = false;
        passiveTreeGuidedTourStage = 0;
        passivePortGuidedTourComplete = false;
    }

    /**
     * When canShow is false, the flag stays unset, so a later call with canShow true still shows
     * the tip.
     */
    Result maybeShowBasicAttack(boolean canShow, String controlLabel, String attackName, String behavior, int damage) {
        if (basicAttackTutorialSeen || !canShow) return Result.none();
        basicAttackTutorialSeen = true;
        return Result.show(Notification.standard(
            Text.t("tutorial.basicAttack.title"),
            Text.f("tutorial.basicAttack.body", controlLabel, attackName, behavior, damage),
            Anchor.BASIC_ATTACK
        ));
    }

    Result maybeShowColorHud(boolean canShow) {
        if (colorHudTutorialSeen || !canShow) return Result.none();
        colorHudTutorialSeen = true;
        return Result.show(Notification.guided(
            Text.t("tutorial.colorHud.title"),
            Text.t("tutorial.colorHud.body"),
            Anchor.HUD_OVERVIEW
        ));
    }

    /**
     * Also requests a save so that the seen flag is stored immediately after the first display.
     */
    Result maybeShowFloorMaterials(boolean canShow, String oreName, String herbName) {
        if (floorMaterialsTutorialSeen || !canShow) return Result.none();
        floorMaterialsTutorialSeen = true;
        return Result.showAndAct(
            Notification.standard(Text.t("tutorial.floorMaterials.title"), Text.f("tutorial.floorMaterials.body", oreName, herbName)),
            Action.SAVE_GAME
        );
    }

    /**
     * Takes no canShow argument, so the first call always consumes and shows the tip.
     */
    Result maybeShowGearPickup(String itemName) {
        if (gearPickupTutorialSeen) return Result.none();
        gearPickupTutorialSeen = true;
        return Result.show(Notification.guided(Text.t("tutorial.gearFound.title"), Text.f("tutorial.gearFound.body", itemName)));
    }

    /**
     * Plain PORTAL pickups and any type that PortalService.isModifier rejects are ignored. The
     * flag is set before canShow is checked, so a qualifying pickup while canShow is false uses up
     * the tip without showing it.
     */
    Result maybeShowPortalModifierFound(MapItemType pickupType, boolean canShow, String controlLabel, String screenName) {
        if (portalModTutorialSeen || pickupType == MapItemType.PORTAL || !PortalService.isModifier(pickupType)) return Result.none();
        portalModTutorialSeen = true;
        if (!canShow) return Result.none();
        return Result.show(Notification.standard(
            Text.t("tutorial.portalModifier.title"),
            Text.f("tutorial.portalModifier.body", controlLabel, screenName)
        ));
    }

    /**
     * Starts only from an idle stage on the MAPS screen. It picks stage 1 when the screen tour is
     * unfinished, or stage 3 when that tour is done, the first modifier reward is granted and the
     * modifier tour is not complete; otherwise it stays at 0. It always returns none, so the
     * caller reads portalScreenGuidedTourStage to decide what to display.
     */
    Result beginPortalScreenTour(boolean canAdvance, GameState state) {
        if (!canAdvance || portalScreenGuidedTourStage > 0 || state != GameState.MAPS) return Result.none();
        if (!portalScreenGuidedTourComplete) portalScreenGuidedTourStage = 1;
        else if (firstPortalModRewardGranted && !portalModGuidedTourComplete) portalScreenGuidedTourStage = 3;
        return Result.none();
    }

    /**
     * Each call on MAPS moves one step. Stages 1 and 3 simply advance; stage 2 finishes the screen
     * tour and stage 4 finishes the modifier tour, each returning the stage to 0 and requesting a
     * save. For example, begin sets 1, the first advance makes it 2, and the second marks the
     * screen tour complete and saves. Any other positive stage is reset to 0.
     */
    Result advancePortalScreenTour(GameState state) {
        if (portalScreenGuidedTourStage <= 0 || state != GameState.MAPS) return Result.none();
        if (portalScreenGuidedTourStage == 1 || portalScreenGuidedTourStage == 3) { portalScreenGuidedTourStage++; return Result.none(); }
        if (portalScreenGuidedTourStage == 2) { portalScreenGuidedTourComplete = true; portalScreenGuidedTourStage = 0; return Result.act(Action.SAVE_GAME); }
        if (portalScreenGuidedTourStage == 4) { portalModGuidedTourComplete = true; portalScreenGuidedTourStage = 0; return Result.act(Action.SAVE_GAME); }
        portalScreenGuidedTourStage = 0;
        return Result.none();
    }

    /**
     * Only a non-null colour-dye mod type starts this tour. Setting itemModTutorialSeen means this
     * method never starts it again, even if the tour is never completed. Starting while already on
     * the GEAR screen skips stage 1.
     */
    Result maybeBeginGearModTour(GearModType type, boolean canShow, GameState state, String itemName) {
        if (type == null || !type.isColorDye() || gearModGuidedTourComplete || itemModTutorialSeen || !canShow) return Result.none();
        itemModTutorialSeen = true;
        gearModGuidedTourItemChosen = false;
        gearModGuidedTourStage = state == GameState.GEAR ? 2 : 1;
        return Result.show(Notification.guided(Text.t("tutorial.itemMods.title"), Text.f("tutorial.itemMods.body", itemName)));
    }

    /**
     * Called with the current screen facts and performs at most one transition per call. Stage 4
     * does not finish the tour itself; completeGearModTour does.
     */
    Result updateGearModTour(GameState state, boolean itemSelected, boolean modSelected, boolean gemApplied, String itemName, String modName) {
        if (gearModGuidedTourComplete || !itemModTutorialSeen || gearModGuidedTourStage <= 0) return Result.none();
        if (gearModGuidedTourStage == 1 && state == GameState.GEAR) {
            gearModGuidedTourStage = 2;
            return Result.show(Notification.guided(Text.t("tutorial.itemMods.title"), Text.t("tutorial.itemMods.pick")));
        }
        // Once past stage 1, leaving the GEAR screen freezes progress until the player returns.
        if (state != GameState.GEAR && gearModGuidedTourStage > 1) return Result.none();
        if (gearModGuidedTourStage == 2 && itemSelected && modSelected) {
            gearModGuidedTourStage = 3;
            return Result.show(Notification.guided(Text.t("tutorial.itemMods.title"), Text.f("tutorial.itemMods.modPick", modName)));
        }
        if (gearModGuidedTourStage == 3 && gemApplied) {
            gearModGuidedTourStage = 4;
            return Result.show(Notification.guided(Text.t("tutorial.itemMods.title"), Text.f("tutorial.itemMods.apply", itemName)));
        }
        // Undoing the gem steps back: for example, stage 4 with gemApplied false and modSelected
        // true returns to 3, and with modSelected also false returns to 2.
        if (gearModGuidedTourStage == 4 && !gemApplied) gearModGuidedTourStage = modSelected ? 3 : 2;
        return Result.none();
    }

    /**
     * Returns true only on the call that actually completes the tour, letting the caller react
     * once.
     */
    boolean completeGearModTour() {
        if (gearModGuidedTourComplete) return false;
        gearModGuidedTourComplete = true;
        gearModGuidedTourStage = 0;
        gearModGuidedTourItemChosen = false;
        return true;
    }

    /**
     * Needs at least one unlocked skill and will not restart while a stage is already running.
     */
    Result beginActiveSkillTour(boolean canShow, int unlockedCount) {
        if (!canShow || activeSkillGuidedTourComplete || activeSkillGuidedTourStage > 0 || unlockedCount <= 0) return Result.none();
        activeSkillGuidedTourStage = 1;
        return Result.show(Notification.guided(Text.t("tutorial.activeSkills.title"), Text.t("tutorial.activeSkills.body")));
    }

    /**
     * Stores the name and level even when unlocked is false or the name is blank, replacing any
     * earlier pending unlock; the level is clamped to 0 or more. Because hasPendingActionUnlock
     * also needs a level above 0, an unlock at level 0 shows its notification but is never
     * pending.
     */
    Result registerActionUnlock(boolean unlocked, String actionName, String controlLabel, int level) {
        pendingActionUnlockName = actionName == null ? "" : actionName;
        pendingActionUnlockLevel = Math.max(0, level);
        if (!unlocked || pendingActionUnlockName.isBlank()) return Result.none();
        return Result.show(Notification.standard(Text.f("tutorial.skillUnlocked.title", pendingActionUnlockName), Text.f("tutorial.skillUnlocked.body", controlLabel, pendingActionUnlockName)));
    }

    /**
     * Clears only when hasPendingActionUnlock holds, so a stored name with level 0 is left in
     * place and false is returned.
     */
    boolean acknowledgeActionUnlock() {
        if (!hasPendingActionUnlock()) return false;
        pendingActionUnlockName = "";
        pendingActionUnlockLevel = 0;
        return true;
    }

    boolean hasPendingActionUnlock() { return !pendingActionUnlockName.isBlank() && pendingActionUnlockLevel > 0; }
    String pendingActionUnlockName() { return pendingActionUnlockName; }

    /**
     * Each call on ACTIVE_SKILLS adds one to the stage. Starting from 1, the fourth call takes it
     * past 4, completes the tour and requests a save.
     */
    Result advanceActiveSkillTour(GameState state) {
        if (activeSkillGuidedTourComplete || activeSkillGuidedTourStage <= 0 || state != GameState.ACTIVE_SKILLS) return Result.none();
        activeSkillGuidedTourStage++;
        if (activeSkillGuidedTourStage <= 4) return Result.none();
        activeSkillGuidedTourComplete = true;
        activeSkillGuidedTourStage = 0;
        return Result.act(Action.SAVE_GAME);
    }

    Result beginPassiveTreeTour(boolean canShow, int pointsAvailable, String advanceLabel) {
        if (!canShow || passiveTreeGuidedTourComplete || passiveTreeGuidedTourStage > 0 || pointsAvailable <= 0) return Result.none();
        passiveTreeGuidedTourStage = 1;
        return Result.show(Notification.guided(Text.t("tutorial.passiveTree.title"), Text.f("tutorial.passiveTree.body", advanceLabel)));
    }

    /**
     * Same pattern with a limit of 3: starting from 1, the third call on SKILLS completes the
     * tour.
     */
    Result advancePassiveTreeTour(GameState state) {
        if (passiveTreeGuidedTourComplete || passiveTreeGuidedTourStage <= 0 || state != GameState.SKILLS) return Result.none();
        passiveTreeGuidedTourStage++;
        if (passiveTreeGuidedTourStage <= 3) return Result.none();
        passiveTreeGuidedTourComplete = true;
        passiveTreeGuidedTourStage = 0;
        return Result.act(Action.SAVE_GAME);
    }

    /**
     * A single-screen tip with no stage: it needs at least 3 available ports and is marked
     * complete as soon as it is shown.
     */
    Result maybeBeginPassivePortTour(boolean canShow, int availablePorts, String advanceLabel) {
        if (!canShow || passivePortGuidedTourComplete || availablePorts < 3) return Result.none();
        passivePortGuidedTourComplete = true;
        return Result.show(Notification.guided(Text.t("tutorial.passivePorts.title"), Text.f("tutorial.passivePorts.body", advanceLabel)));
    }

    /**
     * Stops any running tours without marking them complete; completion flags and
     * gearModGuidedTourItemChosen are left as they are.
     */
    void clearActiveStages() {
        portalScreenGuidedTourStage = 0;
        gearModGuidedTourStage = 0;
        activeSkillGuidedTourStage = 0;
        passiveTreeGuidedTourStage = 0;
    }

    /**
     * True only when a tour is running on its own screen; the gear-mod tour counts from stage 2,
     * because stage 1 is only waiting for the player to open GEAR.
     */
    boolean guidedOverlayActive(GameState state) {
        return (activeSkillGuidedTourStage > 0 && state == GameState.ACTIVE_SKILLS)
            || (passiveTreeGuidedTourStage > 0 && state == GameState.SKILLS)
            || (portalScreenGuidedTourStage > 0 && state == GameState.MAPS)
            || (itemModTutorialSeen && !gearModGuidedTourComplete && gearModGuidedTourStage > 1 && state == GameState.GEAR);
    }

    void setFirstPortalModRewardGranted(boolean value) { firstPortalModRewardGranted = value; }

    /**
     * changed becomes true when any flag below is still unset or any stage is running, so callers
     * can skip saving when nothing changed; firstPortalModRewardGranted and the pending unlock are
     * neither read nor altered.
     */
    boolean completeAllGuidedTours() {
        boolean changed = !portalModTutorialSeen || !portalModGuidedTourComplete || !portalScreenGuidedTourComplete || !basicAttackTutorialSeen || !colorHudTutorialSeen || !floorMaterialsTutorialSeen || !gearPickupTutorialSeen || !itemModTutorialSeen || !gearModGuidedTourComplete || !activeSkillGuidedTourComplete || !passiveTreeGuidedTourComplete || !passivePortGuidedTourComplete || portalScreenGuidedTourStage > 0 || gearModGuidedTourStage > 0 || activeSkillGuidedTourStage > 0 || passiveTreeGuidedTourStage > 0;
        portalModTutorialSeen = true;
        portalModGuidedTourComplete = true;
        portalScreenGuidedTourComplete = true;
        basicAttackTutorialSeen = true;
        colorHudTutorialSeen = true;
        floorMaterialsTutorialSeen = true;
        gearPickupTutorialSeen = true;
        itemModTutorialSeen = true;
        gearModGuidedTourComplete = true;
        activeSkillGuidedTourComplete = true;
        passiveTreeGuidedTourComplete = true;
        passivePortGuidedTourComplete = true;
        clearActiveStages();
        gearModGuidedTourItemChosen = false;
        return changed;
    }

    /**
     * Reopens the modifier tour; the next beginPortalScreenTour call, with the screen tour
     * complete and the reward granted, moves to stage 3.
     */
    void armPortalModifierTour() {
        portalModGuidedTourComplete = false;
        portalScreenGuidedTourStage = 0;
    }

    boolean firstPortalModRewardGranted() { return firstPortalModRewardGranted; }
    void setGearModGuidedTourItemChosen(boolean value) { gearModGuidedTourItemChosen = value; }
    boolean gearModGuidedTourItemChosen() { return gearModGuidedTourItemChosen; }
    boolean portalScreenGuidedTourComplete() { return portalScreenGuidedTourComplete; }
    boolean portalModGuidedTourComplete() { return portalModGuidedTourComplete; }
    int portalScreenGuidedTourStage() { return portalScreenGuidedTourStage; }
    boolean itemModTutorialSeen() { return itemModTutorialSeen; }
    boolean gearModGuidedTourComplete() { return gearModGuidedTourComplete; }
    int gearModGuidedTourStage() { return gearModGuidedTourStage; }
    boolean activeSkillGuidedTourComplete() { return activeSkillGuidedTourComplete; }
    int activeSkillGuidedTourStage() { return activeSkillGuidedTourStage; }
    boolean passiveTreeGuidedTourComplete() { return passiveTreeGuidedTourComplete; }
    int passiveTreeGuidedTourStage() { return passiveTreeGuidedTourStage; }

    /**
     * Clamps negatives and maps unparseable text to 0, for example "-5" and "abc" both give 0.
     */
    private static int parseNonNegativeInt(String value) {
        try { return Math.max(0, Integer.parseInt(value)); }
        catch (NumberFormatException ignored) { return 0; }
    }
}
