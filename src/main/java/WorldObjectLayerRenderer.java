/*
 * Draws the world-object layer for one frame by fetching each object list from a Source, skipping
 * objects that fail the Source's visibility test and delegating the drawing to the specialized
 * renderers the Source supplies. The passes run in a fixed order: chromatic nodes, corpses,
 * permanent then temporary terrain obstacles, clutter, recipe prisms, reward caches, tesserae,
 * shape fragments, colour trials, portals, and finally the nexus stations. Because later draws
 * paint over earlier ones, that order is the layering. For interactive objects this class also
 * decides whether the object is the one to highlight and builds its prompt text. Everything else,
 * such as camera culling, the animation tick and player position, comes through Source.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

final class WorldObjectLayerRenderer {
    /**
     * Contract the caller implements to feed one frame. draw calls its accessors repeatedly, for
     * example nearestRewardCache() once for every visible cache, and passes isWorldVisible and
     * recordEventDraw on as method references to the renderers.
     */
    interface Source {
        List<EnemyCorpse> corpses();
        List<MapClutter> visibleClutter();
        List<RecipePrism> recipePrisms();
        List<WorldRewardCache> worldRewardCaches();
        List<MapTessera> mapTesserae();
        List<ShapeFragmentEvent> shapeFragmentEvents();
        List<ColorTrial> colorTrials();
        List<WorldPortal> worldPortals();
        List<RuinObstacle> ruinObstacles();
        List<ChromaticNode> chromaticNodes();
        ChromaticNode nearestInteractiveChromaticNode();
        List<Enemy> enemies();
        /**
         * The padding argument widens the test per object type; the values used in draw are fixed
         * numbers or derived from the object's size.
         */
        boolean isWorldVisible(double x, double y, double padding, double cameraX, double cameraY);
        long animationTick();
        MapBiome currentBiome();
        String interactKeyText();
        boolean inEchoNexus();
        boolean nexusBuildModeActive();
        NexusStationLayout.Station heldNexusStation();
        double playerX();
        double playerY();
        int playerSize();
        boolean combatRenderPressure();
        java.awt.Color uiAccentColor();
        void recordEventDraw();

        EnemyCorpseRenderer enemyCorpseRenderer();
        MapClutterRenderer mapClutterRenderer();
        WorldEventPickupRenderer worldEventPickupRenderer();
        MapTesseraWorldRenderer mapTesseraWorldRenderer();
        ColorTrialWorldRenderer colorTrialWorldRenderer();
        NexusStationWorldRenderer nexusStationWorldRenderer();
        WorldPortalRenderer worldPortalRenderer();
        WorldTerrainObjectRenderer worldTerrainObjectRenderer();
        ChromaticNodeRenderer chromaticNodeRenderer();
        EnemyCorpseRenderer.ShapePainter shapePainter();
        EnemyCorpseRenderer.PolygonPainter polygonPainter();
        RecipePrism nearestRecipePrism();
        WorldRewardCache nearestRewardCache();
        ShapeFragmentEvent nearestShapeFragmentEvent();
        MapTessera nearestMapTessera();
        boolean tesseraGuardAlive(MapTessera tessera);
        ColorTrial nearestColorTrial();
        boolean isNearNexusStash();
        boolean isNearNexusCraftingStation();
        boolean isNearEchoArchiveStation();
        boolean isNearNexusPortalStation();
        int nexusFallbackPortalDepth();
        String portalPromptLabel(WorldPortal portal);

        double nexusStashX();
        double nexusStashY();
        double nexusCraftingX();
        double nexusCraftingY();
        double echoArchiveX();
        double echoArchiveY();
        double nexusPortalStationX();
        double nexusPortalStationY();
    }

    /**
     * Each loop culls with its own padding before drawing. Colour trials are the exception: their
     * motes are drawn whenever the trial is active, whether or not the trial itself passed the
     * test.
     */
    void draw(Graphics2D g, double camX, double camY, Source source) {
        // Chromatic nodes get the whole node and enemy lists plus the visibility callback, so
        // their culling happens inside that renderer; drawing them first puts them under every
        // other object.
        source.chromaticNodeRenderer().draw(g, source.chromaticNodes(), source.enemies(), camX, camY,
                source.animationTick(), source.nearestInteractiveChromaticNode(),
                source.interactKeyText(), source::isWorldVisible);

        for (EnemyCorpse corpse : source.corpses()) {
            // Padding grows with the corpse: a corpse of size 20 is tested with padding 68.
            if (!source.isWorldVisible(corpse.x, corpse.y, corpse.size + 48, camX, camY)) {
                continue;
            }
            source.enemyCorpseRenderer().draw(g, corpse, camX, camY, source.animationTick(),
                    source.shapePainter(), source.polygonPainter());
        }

        // Both terrain passes get the same obstacle list and do their own culling; permanent
        // obstacles are drawn first so temporary ruins paint over them.
        source.worldTerrainObjectRenderer().drawPermanentTerrainObstacles(g, source.ruinObstacles(),
                source.currentBiome(), camX, camY, source::isWorldVisible);
        source.worldTerrainObjectRenderer().drawTemporaryRuinObstacles(g, source.ruinObstacles(),
                source.currentBiome(), camX, camY, source::isWorldVisible);
        for (MapClutter clutter : source.visibleClutter()) {
            if (!source.isWorldVisible(clutter.x, clutter.y, clutter.size + 30, camX, camY)) {
                continue;
            }
            source.mapClutterRenderer().draw(g, clutter, camX, camY);
        }
        for (RecipePrism prism : source.recipePrisms()) {
            if (!source.isWorldVisible(prism.x, prism.y, 86, camX, camY)) {
                continue;
            }
            drawRecipePrism(g, prism, camX, camY, source);
        }
        for (WorldRewardCache cache : source.worldRewardCaches()) {
            if (!source.isWorldVisible(cache.x, cache.y, 88, camX, camY)) {
                continue;
            }
            // Identity comparison: only the exact instance returned by nearestRewardCache() gets
            // the highlight and prompt, and if that method returns null no cache is highlighted.
            boolean nearest = source.nearestRewardCache() == cache;
            String prompt = nearest ? source.interactKeyText() + " " + Text.t("cache.open") : "";
            source.worldEventPickupRenderer().drawRewardCache(g, cache, camX, camY, nearest, prompt,
                    source::recordEventDraw);
        }
        for (MapTessera tessera : source.mapTesserae()) {
            if (!source.isWorldVisible(tessera.x, tessera.y, 96, camX, camY)) {
                continue;
            }
            drawMapTessera(g, tessera, camX, camY, source);
        }
        for (ShapeFragmentEvent event : source.shapeFragmentEvents()) {
            if (!source.isWorldVisible(event.x, event.y, 92, camX, camY)) {
                continue;
            }
            drawShapeFragmentEvent(g, event, camX, camY, source);
        }
        // The trial body is culled with padding 160, but the motes are not gated by that test;
        // drawMotes receives the visibility callback so it can cull motes one by one.
        for (ColorTrial trial : source.colorTrials()) {
            if (source.isWorldVisible(trial.x, trial.y, 160, camX, camY)) {
                drawColorTrial(g, trial, camX, camY, source);
            }
            if (trial.active) {
                drawColorTrialMotes(g, trial, camX, camY, source);
            }
        }
        for (WorldPortal portal : source.worldPortals()) {
            if (!source.isWorldVisible(portal.x, portal.y, 130, camX, camY)) {
                continue;
            }
            drawWorldPortal(g, portal, camX, camY, source);
        }
        // Nexus stations go last, so they sit on top of everything else in this layer.
        drawNexusStations(g, camX, camY, source);
    }

    private void drawRecipePrism(Graphics2D g, RecipePrism prism, double camX, double camY, Source source) {
        boolean nearest = source.nearestRecipePrism() == prism;
        String prompt = nearest ? source.interactKeyText() + " " + Text.t("recipe.collect") : "";
        source.worldEventPickupRenderer().drawRecipePrism(g, prism, camX, camY, source.animationTick(), nearest, prompt,
                source::recordEventDraw);
    }

    private void drawShapeFragmentEvent(Graphics2D g, ShapeFragmentEvent event, double camX, double camY, Source source) {
        boolean nearest = source.nearestShapeFragmentEvent() == event;
        String prompt = nearest ? source.interactKeyText() + " " + Text.t("fragment.collect") : "";
        source.worldEventPickupRenderer().drawShapeFragment(g, event, camX, camY, source.animationTick(), nearest, prompt,
                source::recordEventDraw);
    }

    private void drawMapTessera(Graphics2D g, MapTessera tessera, double camX, double camY, Source source) {
        boolean nearest = source.nearestMapTessera() == tessera;
        // locked is passed to the renderer even when the tessera is not nearest; the prompt only
        // exists for the nearest one.
        boolean locked = source.tesseraGuardAlive(tessera);
        String status = locked ? Text.t("tessera.locked") : Text.t("tessera.open");
        String prompt = nearest ? source.interactKeyText() + " " + status : "";
        source.mapTesseraWorldRenderer().draw(g, tessera, camX, camY, source.animationTick(),
                nearest, locked, prompt, source::recordEventDraw);
    }

    private void drawColorTrial(Graphics2D g, ColorTrial trial, double camX, double camY, Source source) {
        boolean nearest = source.nearestColorTrial() == trial;
        String prompt = nearest ? source.interactKeyText() + " " + Text.t("trial.color.open") : "";
        String hud = "";
        if (trial.active) {
            // The timer is divided by 60 and rounded up, so a timer of 125 shows 3 seconds, and a
            // negative timer is clamped to show 0.
            int seconds = Math.max(0, (int) Math.ceil(trial.timer / 60.0));
            // Can return null, and in that case the HUD leaves out the next-colour text.
            ColorTrialMote next = ColorTrialService.nextMote(trial);
            String nextText = next == null ? "" : "  " + Text.t("trial.color.next") + " " + colorTrialColorName(next.color);
            // The HUD reads seconds, collected/total, then the next colour. The total is at least
            // 1, so a trial with no motes shows "0/1" rather than "0/0".
            hud = seconds + "s  " + trial.collected + "/" + Math.max(1, trial.motes.size()) + nextText;
        }
        source.colorTrialWorldRenderer().drawTrial(g, trial, camX, camY, source.animationTick(), nearest, prompt,
                hud);
    }

    /**
     * Draws the motes relative to the player's position and size, and under combat render
     * pressure; the highlighted mote is the same one nextMote picks for the HUD.
     */
    private void drawColorTrialMotes(Graphics2D g, ColorTrial trial, double camX, double camY, Source source) {
        ColorTrialMote next = ColorTrialService.nextMote(trial);
        source.colorTrialWorldRenderer().drawMotes(g, trial, next, source.playerX(), source.playerY(),
                source.playerSize(), camX, camY, source.animationTick(), source.combatRenderPressure(),
                source::isWorldVisible, source::recordEventDraw);
    }

    private void drawWorldPortal(Graphics2D g, WorldPortal portal, double camX, double camY, Source source) {
        double dx = portal.x - source.playerX();
        double dy = portal.y - source.playerY();
        // Nearness here is plain distance from the player, not a Source lookup, so several portals
        // within 92 units can all show prompts. For example, dx 60 and dy 70 gives about 92.2, so
        // no prompt is shown.
        boolean nearest = Math.sqrt(dx * dx + dy * dy) <= 92;
        String prompt = nearest ? source.portalPromptLabel(portal) : "";
        source.worldPortalRenderer().draw(g, portal, camX, camY, source.animationTick(), nearest, prompt,
                source::recordEventDraw);
    }

    private void drawNexusStations(Graphics2D g, double camX, double camY, Source source) {
        // Each station has its own visibility padding, growing from 96 up to 112 for the portal
        // station. The visibility test runs before the inEchoNexus check inside each draw method.
        if (source.isWorldVisible(source.nexusStashX(), source.nexusStashY(), 96, camX, camY)) {
            drawNexusStashChest(g, camX, camY, source);
        }
        if (source.isWorldVisible(source.nexusCraftingX(), source.nexusCraftingY(), 96, camX, camY)) {
            drawNexusCraftingStation(g, camX, camY, source);
        }
        if (source.isWorldVisible(source.echoArchiveX(), source.echoArchiveY(), 100, camX, camY)) {
            drawEchoArchiveStation(g, camX, camY, source);
        }
        if (source.isWorldVisible(source.nexusPortalStationX(), source.nexusPortalStationY(), 112, camX, camY)) {
            drawNexusPortalStation(g, camX, camY, source);
        }
    }

    private void drawNexusStashChest(Graphics2D g, double camX, double camY, Source source) {
        // Stations exist only in the Echo Nexus; outside it this returns after the visibility test
        // and draws nothing.
        if (!source.inEchoNexus()) {
            return;
        }
        boolean near = source.isNearNexusStash();
        source.nexusStationWorldRenderer().drawStation(g, "stash", source.uiAccentColor(),
                source.nexusStashX(), source.nexusStashY(), camX, camY,
                near, 58, 0, 0, stationPrompt(source, NexusStationLayout.Station.STASH, Text.t("panel.stash")));
    }

    private void drawNexusCraftingStation(Graphics2D g, double camX, double camY, Source source) {
        if (!source.inEchoNexus()) {
            return;
        }
        boolean near = source.isNearNexusCraftingStation();
        source.nexusStationWorldRenderer().drawStation(g, "craft", new java.awt.Color(247, 205, 92),
                source.nexusCraftingX(), source.nexusCraftingY(), camX, camY, near, 62, 0, 0,
                stationPrompt(source, NexusStationLayout.Station.CRAFTING, Text.t("crafting.station")));
    }

    private void drawEchoArchiveStation(Graphics2D g, double camX, double camY, Source source) {
        if (!source.inEchoNexus()) {
            return;
        }
        boolean near = source.isNearEchoArchiveStation();
        // visionPulse steps once every 5 ticks and wraps through 0 to 11; tick 137 gives 27 mod 12
        // = 3. floorMod keeps a negative tick inside that range.
        int visionPulse = Math.floorMod(source.animationTick() / 5L, 12);
        source.nexusStationWorldRenderer().drawStation(g, "archive", new java.awt.Color(132, 231, 188),
                source.echoArchiveX(), source.echoArchiveY(), camX, camY, near, 66, 0, visionPulse,
                stationPrompt(source, NexusStationLayout.Station.ARCHIVE, Text.t("nexus.archive.label")));
    }

    private void drawNexusPortalStation(Graphics2D g, double camX, double camY, Source source) {
        if (!source.inEchoNexus()) {
            return;
        }
        boolean near = source.isNearNexusPortalStation();
        int depth = source.nexusFallbackPortalDepth();
        // The station colour switches from the cyan tint to the amber one once the fallback depth
        // reaches 21. The depth itself is also passed to the renderer.
        java.awt.Color color = depth >= 21 ? new java.awt.Color(255, 184, 82) : new java.awt.Color(104, 218, 255);
        source.nexusStationWorldRenderer().drawStation(g, "portal", color,
                source.nexusPortalStationX(), source.nexusPortalStationY(), camX, camY, near, 76, depth, 0,
                stationPrompt(source, NexusStationLayout.Station.PORTAL, Text.t("nexus.station.label")));
    }

    /**
     * Outside build mode the prompt is the interact key plus the station's label. In build mode
     * the label is ignored: the held station shows the place text and every other station shows
     * the move text.
     */
    private String stationPrompt(Source source, NexusStationLayout.Station station, String label) {
        if (!source.nexusBuildModeActive()) {
            return source.interactKeyText() + " " + label;
        }
        return source.interactKeyText() + " " + (source.heldNexusStation() == station
                ? Text.t("nexus.build.place") : Text.t("nexus.build.move"));
    }

    /**
     * Matches the colour exactly against the red, green and blue stat colours. Any other colour,
     * including null, falls through to the yellow name.
     */
    private String colorTrialColorName(java.awt.Color color) {
        if (sameColor(color, PrimaryStat.RED.color)) {
            return Text.t("item.stat.red");
        }
        if (sameColor(color, PrimaryStat.GREEN.color)) {
            return Text.t("item.stat.green");
        }
        if (sameColor(color, PrimaryStat.BLUE.color)) {
            return Text.t("item.stat.blue");
        }
        return Text.t("item.stat.yellow");
    }

    private boolean sameColor(java.awt.Color left, java.awt.Color right) {
        // getRGB packs alpha with the channels, so two colours that differ only in alpha do not
        // match.
        return left != null && right != null && left.getRGB() == right.getRGB();
    }
}
