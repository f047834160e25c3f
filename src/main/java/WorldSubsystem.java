/*
 * Groups the world-side services, renderers and generated presentation data in one holder that
 * shares the combat runtime's world. Most parts are built eagerly with no arguments. The viewport
 * cache, chunk renderer and surface renderer are built in the constructor from the active and
 * world sizes, the tile size and the chunk size. The terrain object renderer is handed the shared
 * object sprite renderer. The circuit network, substrate residues and corridor dressings are
 * mutable presentation state, and clearGeneratedPresentation resets all three together.
 */
import java.util.ArrayList;
import java.util.List;

final class WorldSubsystem {
    final GameWorld world;
    final WorldVisibilitySystem visibility = new WorldVisibilitySystem();
    final WorldDropPickupSystem dropPickups = new WorldDropPickupSystem();
    final WorldInteractionLocator interactions = new WorldInteractionLocator();
    final MapStatePreparationService mapPreparation = new MapStatePreparationService();
    final SurfaceContactPayloadService surfaceContacts = new SurfaceContactPayloadService();
    final SemanticWorldInteractorService semanticInteractors = new SemanticWorldInteractorService();
    final WorldSurfaceRuntime surfaces = new WorldSurfaceRuntime();
    final WorldFloorLayoutGenerator floorLayouts = new WorldFloorLayoutGenerator();
    final WorldRenderCoordinator renderCoordinator = new WorldRenderCoordinator();
    final WorldAtmosphereRenderer atmosphereRenderer = new WorldAtmosphereRenderer();
    final WorldLightingCollector lightingCollector = new WorldLightingCollector();
    final WorldShadowCollector shadowCollector = new WorldShadowCollector();
    final WorldLightingRenderer lightingRenderer = new WorldLightingRenderer();
    final WorldObjectLayerRenderer objectLayerRenderer = new WorldObjectLayerRenderer();
    final ChromaticNodeRenderer chromaticNodeRenderer = new ChromaticNodeRenderer();
    final WorldCircuitNetworkRenderer circuitRenderer = new WorldCircuitNetworkRenderer();
    final WorldCircuitRoomActivityService circuitActivity = new WorldCircuitRoomActivityService();
    final WorldSubstrateResidueRenderer substrateRenderer = new WorldSubstrateResidueRenderer();
    final WorldCorridorDressingRenderer corridorRenderer = new WorldCorridorDressingRenderer();
    final ChromaticFogPaletteService fogPalette = new ChromaticFogPaletteService();
    final WorldActorLayerRenderer actorLayerRenderer = new WorldActorLayerRenderer();
    final WorldHazardLayerRenderer hazardLayerRenderer = new WorldHazardLayerRenderer();
    final WorldDropLayerRenderer dropLayerRenderer = new WorldDropLayerRenderer();
    final WorldForegroundEffectRenderer foregroundEffectRenderer = new WorldForegroundEffectRenderer();
    final WorldObjectSpriteRenderer objectSpriteRenderer = new WorldObjectSpriteRenderer();
    /**
     * Field initializers run in declaration order, so objectSpriteRenderer is already assigned
     * when this renderer receives it, and both refer to the same sprite renderer.
     */
    final WorldTerrainObjectRenderer terrainObjectRenderer =
        new WorldTerrainObjectRenderer(objectSpriteRenderer);
    final WorldViewportCache viewportCache;
    final WorldChunkRenderer chunkRenderer;
    final WorldSurfaceRenderer surfaceRenderer;
    final List<WorldSubstrateResidue> substrateResidues = new ArrayList<>();
    final List<WorldCorridorDressing> corridorDressings = new ArrayList<>();
    /**
     * Starts as the empty network, and replaceCircuitNetwork swaps null for the empty network, so
     * this field never holds null.
     */
    WorldCircuitNetwork circuitNetwork = WorldCircuitNetwork.empty();

    WorldSubsystem(
        CombatSubsystem combat,
        int activeWidth,
        int activeHeight,
        int worldWidth,
        int worldHeight,
        int tileSize,
        int chunkSize
    ) {
        // A reference to the combat runtime's world rather than a new one, so this subsystem and
        // combat work on the same GameWorld object.
        world = combat.runtime.world;
        viewportCache = new WorldViewportCache(
            activeWidth,
            activeHeight,
            worldWidth,
            worldHeight
        );
        chunkRenderer = new WorldChunkRenderer(
            activeWidth,
            activeHeight,
            tileSize,
            chunkSize
        );
        surfaceRenderer = new WorldSurfaceRenderer(tileSize);
    }

    /**
     * Pure delegation: this class keeps no world-object state of its own to clear.
     */
    void clearWorldObjects(MapStatePreparationService.Source source) {
        mapPreparation.clearWorldObjects(source);
    }

    void replaceCircuitNetwork(WorldCircuitNetwork network) {
        // A null argument is normalized to the empty network, which keeps the non-null rule on
        // circuitNetwork.
        circuitNetwork = network == null
            ? WorldCircuitNetwork.empty()
            : network;
    }

    /**
     * The lists are cleared in place rather than replaced, so any code that holds these list
     * references also sees them empty.
     */
    void clearGeneratedPresentation() {
        replaceCircuitNetwork(WorldCircuitNetwork.empty());
        substrateResidues.clear();
        corridorDressings.clear();
    }
}
