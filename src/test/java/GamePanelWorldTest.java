/*
 * Builds headless GamePanel instances through mapAt, which sets the campaign depth and seed before
 * prepareInitialMap, then checks the generated first map, collision queries and drop pickup,
 * closing each panel in a finally block. The last two tests work on the lighting chunk cache and
 * the device pixel sprite cache directly, drawing into BufferedImages and reading pixel colours
 * back.
 */
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The world of a headless GamePanel: the generated first map, world collision and drop pickup. */
class GamePanelWorldTest {
    /**
     * Runs once before any test builds a panel, so the property is already set when GamePanel is
     * first constructed.
     */
    @BeforeAll
    static void isolateSaveData() throws Exception {
        // Options and saves go to a throw-away install directory, never the user's data.
        System.setProperty("shape.install.dir", Files.createTempDirectory("gamepanel-world").toString());
    }

    @Test
    void firstMapConnectsEveryRoomToTheStartAndPutsThePlayerOnOpenFloor() {
        GamePanel panel = mapAt(1, 90210L);
        try {
            assertTrue(panel.mapCols > 0 && panel.mapRows > 0);
            // Every room centre in the combat runtime's room list must be reachable from the start
            // tile through unblocked tiles.
            assertTrue(WorldMapConnectivityService.roomCentersReachable(panel.blockedTiles,
                    panel.combat.runtime.currentRooms, panel.mapStartCol, panel.mapStartRow));
            assertFalse(panel.isBlockedWorld(panel.playerX, panel.playerY, panel.playerRadius));
            // visibleTiles is indexed row first, so the player's y picks the row and x the column,
            // each divided by TILE_SIZE to turn pixels into tiles.
            assertTrue(panel.visibleTiles[(int) (panel.playerY / GamePanel.TILE_SIZE)][(int) (panel.playerX / GamePanel.TILE_SIZE)],
                    "the player's tile is in sight");
            assertFalse(panel.gameWorld.enemies.isEmpty(), "opening packs were spawned");
        } finally {
            // Closing in finally releases the panel even when an assertion fails.
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void theSameSeedAndDepthGiveTheSameMap() {
        GamePanel first = mapAt(4, 77L);
        // Two separate panels are built from the same depth and seed. Arrays.deepEquals compares
        // the nested arrays element by element, since equals on arrays only compares identity.
        GamePanel second = mapAt(4, 77L);
        try {
            assertEquals(first.campaign.biome, second.campaign.biome);
            assertTrue(java.util.Arrays.deepEquals(first.blockedTiles, second.blockedTiles));
            assertTrue(java.util.Arrays.deepEquals(first.tileVariant, second.tileVariant));
        } finally {
            first.closeHeadlessAttempt();
            second.closeHeadlessAttempt();
        }
    }

    @Test
    void bodiesCollideWithWallsAndTheWorldEdge() {
        GamePanel panel = mapAt(1, 5L);
        try {
            // An x of -1 lies left of the world, so even a zero radius collides.
            assertTrue(panel.isBlockedWorld(-1.0, panel.playerY, 0.0), "outside the world");
            // The point is the centre of tile (0, 0) on the map border.
            assertTrue(panel.isBlockedWorld(GamePanel.TILE_SIZE * 0.5, GamePanel.TILE_SIZE * 0.5, 2.0),
                    "the border tiles stay solid");
            // A radius that reaches from open floor into the nearest wall collides; a point does not.
            double x = panel.playerX;
            // Walks right from the player's tile, one tile at a time along the player's row, until
            // it reaches a blocked tile. The solid border stops the loop.
            while (!panel.isBlockedTile((int) Math.floor(x / GamePanel.TILE_SIZE), (int) Math.floor(panel.playerY / GamePanel.TILE_SIZE))) {
                x += GamePanel.TILE_SIZE;
            }
            // This is the left pixel edge of that wall tile. Probing 4 pixels left of it, radius 0
            // stays on the open tile, while radius 6 reaches 2 pixels into the wall.
            double wallEdge = Math.floor(x / GamePanel.TILE_SIZE) * GamePanel.TILE_SIZE;
            assertFalse(panel.isBlockedWorld(wallEdge - 4.0, panel.playerY, 0.0));
            assertTrue(panel.isBlockedWorld(wallEdge - 4.0, panel.playerY, 6.0));
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void mapDropsInReachAreCollectedAndStackByDepth() {
        GamePanel panel = mapAt(1, 11L);
        try {
            // The two near drops differ only in the fifth argument, 1 and 2. The test expects one
            // inventory entry with count 3, so they merge into a single stack.
            panel.gameWorld.mapDrops.add(new MapDrop(panel.playerX + 10, panel.playerY, MapItemType.PACK_MOD, Rarity.COMMON, 1, 2, ""));
            panel.gameWorld.mapDrops.add(new MapDrop(panel.playerX - 10, panel.playerY, MapItemType.PACK_MOD, Rarity.COMMON, 2, 2, ""));
            // Placed 900 pixels away, beyond pickup reach.
            panel.gameWorld.mapDrops.add(new MapDrop(panel.playerX + 900, panel.playerY, MapItemType.PACK_MOD, Rarity.COMMON, 1, 2, ""));
            panel.simulateWorldStep();
            assertEquals(1, panel.gameWorld.mapDrops.size(), "the far drop stays on the floor");
            assertEquals(1, panel.inventory.mapInventory.size());
            assertEquals(3, panel.inventory.mapInventory.get(0).count);
        } finally {
            panel.closeHeadlessAttempt();
        }
    }

    @Test
    void lightingOfAViewCoveringMoreThan256ChunksIsDrawn() {
        WorldLightingChunkCache lightmap = new WorldLightingChunkCache();
        // Every chunk reports the same signature, and the painter fills the whole chunk white. The
        // same pair is passed to prepare twice.
        WorldLightingChunkCache.SignatureProvider signatures = (chunkY, chunkX, originX, originY, width, height) -> 1L;
        WorldLightingChunkCache.Painter painter = (g, originX, originY, width, height) -> {
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, width, height);
        };
        // At one pixel a tile a chunk is 8 pixels wide, so a 200-pixel view covers 26 x 26 chunks.
        lightmap.prepare(0.0, 0.0, 200, 200, 400, 400, 1, 1.0, signatures, painter, signatures, painter);
        // 26 x 26 is 676 chunks, well over 256.
        java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = frame.createGraphics();
        lightmap.drawFloors(g);
        g.dispose();
        // getRGB returns ARGB, so 0xFFFFFFFF is opaque white.
        assertEquals(0xFFFFFFFF, frame.getRGB(1, 1), "the first chunk's floor is drawn");
    }

    @Test
    void aFadingSpriteTooLargeForTheDeviceCacheIsStillDrawnHalfTransparent() {
        dev.branolio.render.DevicePixelSpriteCache cache = new dev.branolio.render.DevicePixelSpriteCache(
                "fadeTest", 100L, RenderImageFactory::softwareTranslucent);
        java.awt.image.BufferedImage sprite = new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D s = sprite.createGraphics();
        s.setColor(java.awt.Color.WHITE);
        s.fillRect(0, 0, 20, 20);
        s.dispose();
        java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = frame.createGraphics();
        // 40 x 40 device pixels is more than the 100-pixel budget, so the draw bypasses the cache.
        try (dev.branolio.render.DevicePixelSpriteCache.Batch batch = cache.begin(g)) {
            // The 20 x 20 sprite is scaled to 40 x 40 and composited at 50 percent opacity.
            batch.drawWithComposite(sprite, 0, 0, 40, 40, java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f));
        }
        g.dispose();
        // Shifts out bits 16 to 23 to get the red channel. The RGB frame starts black, so white at
        // 0.5 gives about 128, and the range allows for rounding.
        int red = frame.getRGB(20, 20) >> 16 & 0xFF;
        assertTrue(red > 100 && red < 155, "white over black at half opacity is mid grey, was " + red);
    }

    /**
     * The seed goes both to the constructor and to campaign.mapSeed, and depth and seed must be
     * set before prepareInitialMap builds the map.
     */
    static GamePanel mapAt(int depth, long seed) {
        GamePanel panel = new GamePanel(true, seed);
        panel.campaign.mapDepth = depth;
        panel.campaign.mapSeed = seed;
        panel.prepareInitialMap();
        return panel;
    }
}
