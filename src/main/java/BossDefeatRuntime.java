/*
 * Turns a live boss into a defeated one, at most once per boss. All game state is read and changed
 * through the nested Source callbacks, so the runtime holds no state of its own. defeat clears the
 * boss's hazards and records the defeat before dropping the boss reference. It then applies
 * kind-specific story flags and unlocks, plays feedback and grants experience. Loot placement goes
 * to dropLoot, and the method ends by saving and emptying the telegraph list.
 */
import java.awt.Color;
import java.util.List;
import java.util.Random;

final class BossDefeatRuntime {
    void defeat(Source source) {
        // A second call finds the boss already nulled or flagged as defeated and returns at once,
        // so rewards, drops and saves are not granted twice.
        if (source.boss() == null || source.bossDefeated()) {
            return;
        }
        // The boss is kept locally because setBoss(null) below drops the source's reference, while
        // the rest of the method still needs its kind, name and position.
        Boss defeated = source.boss();
        // Both calls take the boss as an argument, so they must run before the boss is unset.
        source.clearBossHazards(defeated);
        source.recordBossDefeat(defeated);
        source.setBoss(null);
        source.setBossDefeated(true);
        // Only the two known kinds get extra effects; a PRISM_WARDEN defeat also unlocks pentagon
        // enemies and a save point, which matches the extra floating text further down.
        if (defeated.kind == BossKind.PRISM_WARDEN) {
            source.addStoryFlag(StoryFlag.WARDEN_DEFEATED);
            source.addStoryFlag(StoryFlag.NEXUS_AWAKENED);
            source.setPentagonMonstersUnlocked(true);
            source.unlockEchoNexusSavePoint();
        } else if (defeated.kind == BossKind.STAR_REAVER) {
            source.addStoryFlag(StoryFlag.STAR_REAVER_DEFEATED);
            source.unlockAchievement("starReaver");
        }
        source.spawnBossParticles(defeated.x, defeated.y, new Color(247, 205, 92), 90);
        source.addFloatingText(new FloatingText(defeated.x, defeated.y - 88, defeated.name + " defeated", new Color(247, 205, 92), 120, -0.35));
        if (defeated.kind == BossKind.PRISM_WARDEN) {
            source.addFloatingText(new FloatingText(defeated.x, defeated.y - 116, "Pentagon enemies unlocked", new Color(184, 142, 255), 130, -0.3));
        }
        source.awardExperienceToNextLevel();
        source.playEnemyDefeatSound(true);
        dropLoot(source, defeated);
        if (defeated.kind == BossKind.STAR_REAVER) {
            source.spawnEventRecipePrism(defeated.x + 76, defeated.y + 72);
        }
        // Saving runs after every flag, unlock and drop above has been applied, and pending boss
        // telegraphs are emptied only afterwards.
        source.saveGame();
        source.bossTelegraphs().clear();
    }

    /**
     * Places a fixed spread around the boss: a rare portal to the left, one uncommon modifier to
     * the right, a guaranteed rare gear piece above, and sometimes a second, uncommon piece. It
     * then marks the portal as dropped for this map.
     */
    private void dropLoot(Source source, Boss defeated) {
        double x = defeated.x;
        double y = defeated.y;
        // The Prism Warden's portal drop carries an extra tier value.
        if (defeated.kind == BossKind.PRISM_WARDEN) {
            source.dropMapItem(x - 34, y + 26, MapItemType.PORTAL, Rarity.RARE, 1, 11, null);
        } else {
            source.dropMapItem(x - 34, y + 26, MapItemType.PORTAL, Rarity.RARE, 1);
        }
        MapItemType[] modifiers = source.bossModifierDropPool();
        // The modifier is picked uniformly from the pool; an empty pool makes nextInt throw
        // IllegalArgumentException.
        source.dropMapItem(x + 34, y + 28, modifiers[source.random().nextInt(modifiers.length)], Rarity.UNCOMMON, 1);
        // A synthetic Enemy built from the boss's size, shape and damage feeds createGear. Its
        // level is the higher of the player level and map depth plus 4, e.g. player level 12 at
        // depth 10 gives 14.
        Enemy lootSource = new Enemy(x, y, defeated.size, 1, defeated.maxShape, defeated.damage, Math.max(source.level(), source.mapDepth() + 4), 0, ShapeChoice.CIRCLE, Affinity.HYBRID, true, 1);
        GearItem bossWeapon = source.createGear(lootSource, Rarity.RARE);
        source.dropGearItem(x, y - 34, bossWeapon);
        // nextDouble returns a value in [0, 1), so this extra drop happens 45 percent of the time.
        if (source.random().nextDouble() < 0.45) {
            source.dropGearItem(x + 54, y - 12, source.createGear(lootSource, Rarity.UNCOMMON));
        }
        source.setPortalDroppedThisMap(true);
        source.playGearDropSound();
    }

    interface Source {
        Boss boss();
        boolean bossDefeated();
        void setBoss(Boss boss);
        void setBossDefeated(boolean defeated);
        void addStoryFlag(StoryFlag flag);
        void setPentagonMonstersUnlocked(boolean unlocked);
        void unlockEchoNexusSavePoint();
        void unlockAchievement(String id);
        void spawnBossParticles(double x, double y, Color color, int count);
        void addFloatingText(FloatingText text);
        void awardExperienceToNextLevel();
        void playEnemyDefeatSound(boolean elite);
        void dropMapItem(double x, double y, MapItemType type, Rarity rarity, int quantity);
        void dropMapItem(double x, double y, MapItemType type, Rarity rarity, int quantity, int playerPortalUpgradeTier, String playerPortalUpgradeTierId);
        MapItemType[] bossModifierDropPool();
        Random random();
        int level();
        int mapDepth();
        GearItem createGear(Enemy source, Rarity rarity);
        void dropGearItem(double x, double y, GearItem gear);
        void setPortalDroppedThisMap(boolean dropped);
        void playGearDropSound();
        void spawnEventRecipePrism(double x, double y);
        void saveGame();
        List<BossTelegraph> bossTelegraphs();
        void recordBossDefeat(Boss boss);
        void clearBossHazards(Boss boss);
    }
}
