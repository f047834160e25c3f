import dev.branolio.devtools.AuthoritativeBotPanelRenderer;
import dev.branolio.devtools.DevActionPanelRenderer;
import dev.branolio.input.GameInputService;
import dev.branolio.input.InterfaceBindings;
import dev.branolio.lifecycle.NewRunLifecycleCoordinator;
import dev.branolio.lifecycle.SaveLoadLifecycleCoordinator;
import dev.branolio.lifecycle.SessionExecutionPolicy;
import dev.branolio.multiplayer.MultiplayerMenuFrontend;
import dev.branolio.multiplayer.MultiplayerUiText;
import dev.branolio.render.DisplayModePreference;
import dev.branolio.runtime.LauncherTelemetry;
import dev.branolio.runtime.ManualRunSeed;
import dev.branolio.simulation.AuthoritativeBotController;
import dev.branolio.simulation.AuthoritativeCommandIngress;
import dev.branolio.simulation.AuthoritativeWorldRuntime;
import dev.branolio.simulation.BotCommandSource;
import dev.branolio.simulation.DeterministicStateHash;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.HeadlessAttemptRunner;
import dev.branolio.simulation.InitialWorldSnapshot;
import dev.branolio.simulation.LocalPlayerCommandAdapter;
import dev.branolio.simulation.MultiplayerSessionPacketCodec;
import dev.branolio.simulation.NativeAudioCue;
import dev.branolio.simulation.NativePresentationEvent;
import dev.branolio.simulation.PartyReviveCoordinator;
import dev.branolio.simulation.PlayerActionIndex;
import dev.branolio.simulation.PlayerCommandFrame;
import dev.branolio.simulation.PlayerId;
import dev.branolio.simulation.PlayerMovementCommandSystem;
import dev.branolio.simulation.PlayerSimulationRoster;
import dev.branolio.simulation.SimulationStepResult;
import dev.branolio.simulation.autonomy.AutonomousCombatEvaluator;
import dev.branolio.simulation.autonomy.AutonomyPolicyWeights;
import dev.branolio.sound.SfxCueId;
import dev.branolio.tutorial.IntroductoryGameplayTour;
import dev.branolio.ui.FooterHintRenderer;
import dev.branolio.ui.MainMenuLayout;
import dev.branolio.ui.UiTheme;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The client host: owns the state holders and subsystems, runs the fixed-step loop, paints the
 * screens and routes input. The Source/Context interfaces of the shell (menus, options, key
 * bindings, save/load, run lifecycle) and of the world are served here; MenuActionDispatcher.Source
 * goes through {@link MenuActions} because its {@code void requestFocusInWindow()} clashes with
 * Component's boolean one.
 */
final class GamePanel extends JPanel implements
        AuthoritativeBotController.Host,
        GameLoopOrchestrator.Context,
        GameProfiler.Context,
        KeyboardInputRouter.Source,
        MenuInputRouter.Source,
        MainMenuRenderer.Source,
        LoadGameScreenRenderer.Source,
        NameSaveScreenRenderer.Source,
        OptionsMenuRenderer.Source,
        KeyBindingsMenuRenderer.Source,
        SaveLoadLifecycleCoordinator.Source,
        NewRunLifecycleCoordinator.Source,
        ProgressionLoadService.Source,
        AchievementService.Source,
        WorkspacePanelPrewarmService.Source,
        WorldRuntimePorts.Host,
        WorldObjectLayerRenderer.Source,
        WorldForegroundEffectRenderer.Source,
        WorldHazardLayerRenderer.Source,
        WorldDropLayerRenderer.Source,
        WorldActorLayerRenderer.Source,
        GameDirector.Context,
        MapStatePreparationService.Source,
        ColorTrialRuntimeSystem.Context,
        SemanticWorldInteractorService.Source,
        MinibossChamberRuntime.MapAccess,
        WorldDropPickupSystem.Context,
        WorldCollisionSystem.Context,
        WorldSurfaceRuntime.Context,
        ChromaticEncounterService.RuntimeContext,
        EnvironmentDirector.Context,
        PortalRuntimePorts.Host,
        TransitionPrewarmPlanService.Source,
        TransitionPausedFramePrimer.Source,
        EchoArchiveScreenRenderer.Source,
        MinimapRenderer.Source,
        DelayedTooltipKeyRouter.Source,
        GameSkillBarRenderer.Source,
        TooltipProvider.Source,
        SkillBarChromeRenderer.Source,
        HudBuffTooltipService.Source,
        HudRuntimePorts.Host,
        HudStartupPrewarmService.Source,
        MapItemTooltipService.Context,
        PlayerStatusHudPresenter.Painter,
        PassiveNodeTooltipService.Context,
        SemanticStateTooltipService.Context,
        ActiveSkillMetadataService.Source,
        CharacterBuildState.Source,
        GearRuntimePorts.Host,
        GearMouseInputRouter.Source,
        NexusCraftingPanelController.Source,
        NexusCraftingActionService.Source,
        NexusCraftingOutputRenderer.Source,
        dev.branolio.lifecycle.NexusEntryLifecycleCoordinator.Source,
        RecipeDiscoveryService.Source,
        NexusCraftingRules.OutputAvailability,
        TransientCombatResetService.Source,
        SemanticActionUpdateRuntime.Source,
        BossDefeatRuntime.Source,
        BossDamageRuntime.Source,
        BossRuntimePrewarmService.Source,
        BossTelegraphRenderer.Context,
        CombatRuntimePorts.Host,
        SemanticStateTriggerRuntime.Source,
        CombatHazardRuntime.Context,
        MinibossSemanticActionRuntime.Source,
        EnemySystem.TileLocator,
        EnemyTelegraphRenderer.Context,
        EnemyCastBarRenderer.Context,
        EnemySilhouetteRuntime.Source,
        SemanticCombatFeedbackService.Output,
        EnemyDrawRenderer.DrawStats,
        StarterKeystoneRuntimeService.Source,
        PassiveCombatEntityRuntimeService.Source,
        PlayerSkillTickSystem.Source,
        PlayerResourceRecoverySystem.Source,
        CharacterBuildState.MutationTarget,
        PlayerMovementCommandSystem.Context,
        PassiveSemanticTriggerService.Source,
        dev.branolio.simulation.PlayerCommandDispatcher.Handler,
        ActiveActionSemanticIndex.Source,
        PassiveBoardBackdropRenderer.Projection,
        PassiveBoardController.Source,
        SharedPassiveKeystoneRuntime.Source,
        CombatStatsCompiler.Source {

    /** World units per tile; MinibossChamberRuntime's replica hydration assumes 64. */
    static final int TILE_SIZE = 64;
    static final int CHUNK_SIZE = 8;
    static final int VIEW_WIDTH = 1280;
    static final int VIEW_HEIGHT = 720;
    /** Mouse buttons are bound as key codes MOUSE_BUTTON_CODE_BASE + button (1 left, 3 right). */
    static final int MOUSE_BUTTON_CODE_BASE = 9000;
    static final int MOVE_BUTTON_BINDING = PlayerActionIndex.CLICK_MOVE;
    static final int PRIMARY_SKILL_BINDING = PlayerActionIndex.PRIMARY_SKILL;
    static final int SECONDARY_SKILL_BINDING = PlayerActionIndex.SECONDARY_SKILL;
    static final int MOVEMENT_EFFECT_BINDING = PlayerActionIndex.MOVEMENT_EFFECT;
    static final int NEXUS_BUILD_BINDING = 22;
    static final int HIDE_UI_BINDING = 23;
    static final int GAMEPLAY_BINDING_COUNT = InterfaceBindings.FIRST;
    static final String[] BINDING_LABEL_KEYS = {
        "binding.moveUp", "binding.moveDown", "binding.moveLeft", "binding.moveRight",
        "binding.skill1", "binding.skill2", "binding.skill3", "binding.skill4",
        "binding.character", "binding.gear", "binding.activeSkills", "binding.passiveTree",
        "binding.mapItems", "binding.interact", "binding.nexusPortal", "binding.scrap",
        "binding.achievements", "binding.dash", "binding.primarySkill", "binding.secondarySkill",
        "binding.moveButton", "binding.movementEffect", "binding.nexusBuild", "binding.hideUi",
        "binding.revive"
    };
    /** Pause menu actions; abandon (10) and exit (12) are the rows the confirmations return to. */
    static final String[] PAUSE_MENU_KEYS = {
        "button.resume", "binding.character", "binding.gear", "binding.passiveTree",
        "binding.activeSkills", "binding.mapItems", "binding.achievements", "menu.options",
        "panel.keybindings", "pause.hudLayout", "pause.abandon", "pause.save", "button.exit"
    };
    static final String[] PAUSE_MENU_FALLBACKS = {
        "Resume", "Character", "Gear", "Passive Board", "Shape Actions", "Portals", "Field Guide",
        "Options", "Keybindings", "HUD Layout", "Abandon Run", "Save Game", "Exit Game"
    };
    static final int PAUSE_RESUME = 0, PAUSE_CHARACTER = 1, PAUSE_GEAR = 2, PAUSE_PASSIVES = 3,
            PAUSE_ACTIONS = 4, PAUSE_MAPS = 5, PAUSE_ACHIEVEMENTS = 6, PAUSE_OPTIONS = 7,
            PAUSE_KEY_BINDINGS = 8, PAUSE_HUD_LAYOUT = 9, PAUSE_ABANDON = 10, PAUSE_SAVE = 11,
            PAUSE_EXIT = 12;
    static final int GAME_START_TRANSITION_FRAMES = 48;
    /** Frames between the Prism Warden's fall and the name screen of the run's first save. */
    static final int FIRST_SAVE_NAMING_DELAY_FRAMES = 150;
    static final double BASE_MOVE_SPEED = 4.2;
    static final double[] UI_SCALES = {0.85, 0.925, 1.0, 1.1, 1.25};
    static final double[] TEXT_SCALES = {0.9, 1.0, 1.15, 1.3};
    static final Dimension[] RESOLUTIONS = {
        new Dimension(1280, 720), new Dimension(1600, 900), new Dimension(1920, 1080),
        new Dimension(2560, 1440)
    };

    // Identity and timing.
    final boolean headless;
    final long runSeed;
    long gameTick;
    long frameCounter;
    boolean gameplayPaused;
    final Random random;
    final Random mapRandom;
    final Random encounterRandom;
    int gameStartTransitionFrames;
    int dyingFrames;
    boolean savesEnabled = true;
    boolean exitRequested;
    /** The audio line failure is reported once; without a device every sound would repeat it. */
    boolean audioFailureShown;
    boolean runInProgress;

    // State holders.
    final UiState ui;
    final GameOptionsState options;
    final CampaignRuntimeState campaign;
    final RunState run;
    final InventoryRuntimeState inventory;
    final CharacterBuildState build;
    final TutorialService tutorial;
    /** The introductory gameplay tour (headless attempts complete it up front). */
    final dev.branolio.tutorial.IntroductoryGameplayTour introTour = new dev.branolio.tutorial.IntroductoryGameplayTour();
    final GearWorkspaceState gearWorkspace;
    final StashWorkspaceState stashWorkspace;
    final ActionsWorkspaceState actionsWorkspace;
    final PassiveWorkspaceState passiveWorkspace;
    final CharacterWorkspaceState characterWorkspace;

    // Subsystems.
    final CombatSubsystem combat;
    final GameWorld gameWorld;
    final WorldSubsystem world;
    final HudSubsystem hud;
    final NexusSubsystem nexus;
    final PortalSubsystem portal;

    // Local player.
    ShapeChoice selectedShape = ShapeChoice.SQUARE;
    double playerX;
    double playerY;
    double facingX = 1.0;
    double facingY = 0.0;
    double playerRadius = 13.0;
    double cameraX;
    double cameraY;
    final PlayerMovementState movement = new PlayerMovementState();
    final PlayerConditionState condition = new PlayerConditionState();
    double shapeResource;
    double colorResource;
    double maxShape;
    double maxColor;
    int level = 1;
    long experience;
    boolean playerDefeated;
    boolean playerMoving;
    double momentumX;
    double momentumY;
    SkillNode[] skillTree = new SkillNode[0];
    SkillSlot[] skillSlots = new SkillSlot[0];
    ActiveSkill[] activeSkills = new ActiveSkill[0];
    int unspentSkillPoints;

    // Map geometry (area B fills these).
    int mapCols;
    int mapRows;
    boolean[][] blockedTiles = new boolean[0][0];
    boolean[][] exploredTiles = new boolean[0][0];
    boolean[][] visibleTiles = new boolean[0][0];
    int[][] tileVariant = new int[0][0];

    // Input.
    final Set<Integer> pressedKeys = new HashSet<>();
    int mouseX;
    int mouseY;
    boolean mouseInside;
    boolean pointerOwnsFocus;
    boolean uiHidden;
    boolean minimapVisible = true;
    boolean combatLogVisible;
    boolean musicInfoVisible;
    boolean mapInfoVisible;
    boolean hotkeyBarVisible = true;
    double musicVolume = 0.7;
    double sfxVolume = 0.8;
    String audioOutputDevice = "";
    long pressedActionMask;
    String statusMessage = "";
    int statusMessageFrames;

    // Loop and services.
    final FixedStepGameClock clock;
    final GameLoopOrchestrator orchestrator = new GameLoopOrchestrator();
    final GameProfiler profiler = new GameProfiler();
    final KeyBindingService keyBindings;
    final GameInputService input;
    final OptionsPersistenceService optionsPersistence = new OptionsPersistenceService();
    final QueuedSaveWriter saveWriter;
    final AchievementService achievements = new AchievementService();
    final ProgressionLoadService progressionLoad = new ProgressionLoadService();
    final SaveLoadLifecycleCoordinator saveLoad = new SaveLoadLifecycleCoordinator();
    final NewRunLifecycleCoordinator newRun = new NewRunLifecycleCoordinator();
    final WorkspacePanelPrewarmService panelPrewarm = new WorkspacePanelPrewarmService();
    final OverlayPanelRouter overlayPanels = new OverlayPanelRouter();
    final MainMenuRenderer mainMenuRenderer = new MainMenuRenderer();
    final LoadGameScreenRenderer loadGameRenderer = new LoadGameScreenRenderer();
    final NameSaveScreenRenderer nameSaveRenderer = new NameSaveScreenRenderer();
    final OptionsMenuRenderer optionsRenderer = new OptionsMenuRenderer();
    final KeyBindingsMenuRenderer keyBindingsRenderer;
    final SoundEffectEngine sfx;
    final WorldRuntimePorts worldPorts;
    final UiInteractionSoundService uiSounds;
    final MenuActions menuActions = new MenuActions();
    final LocalCommands localCommands = new LocalCommands();
    final LocalPlayerCommandAdapter commandAdapter = new LocalPlayerCommandAdapter();
    final PlayerMovementCommandSystem movementCommands = new PlayerMovementCommandSystem();
    final AuthoritativeBotController bots;
    AuthoritativeWorldRuntime authoritative;
    long commandSessionTick;
    String lastFrameCanvasText = "";
    String failure = "";
    JFrame frame;
    Timer loopTimer;

    /** The windowed client. */
    GamePanel() {
        this(false, System.nanoTime());
    }

    /**
     * @param headless true for a panel with no window, sound or loop timer (launcher smoke runs,
     *                 headless attempts and tests); it is driven by direct calls
     * @param seed     base seed of every random stream of this panel
     */
    GamePanel(boolean headless, long seed) {
        this.headless = headless;
        this.runSeed = seed;
        random = new Random(seed);
        mapRandom = new Random(seed ^ 0x4d41505f52414e44L);
        encounterRandom = new Random(seed ^ 0x454e434f554e5445L);
        ui = new UiState(MOUSE_BUTTON_CODE_BASE);
        options = new GameOptionsState();
        campaign = new CampaignRuntimeState("", "");
        run = new RunState();
        inventory = new InventoryRuntimeState();
        build = new CharacterBuildState();
        tutorial = new TutorialService();
        gearWorkspace = new GearWorkspaceState();
        stashWorkspace = new StashWorkspaceState();
        actionsWorkspace = new ActionsWorkspaceState();
        passiveWorkspace = new PassiveWorkspaceState();
        characterWorkspace = new CharacterWorkspaceState();
        combat = new CombatSubsystem(TILE_SIZE * 4, profiler::incrementSpatialRebuilds);
        gameWorld = combat.runtime.world;
        // The viewport cache takes a padding and a redraw step, not the world size (unknown before a map exists).
        world = new WorldSubsystem(combat, VIEW_WIDTH, VIEW_HEIGHT, 256, 64, TILE_SIZE, CHUNK_SIZE);
        hud = new HudSubsystem();
        nexus = new NexusSubsystem();
        portal = new PortalSubsystem();
        clock = new FixedStepGameClock();
        keyBindings = new KeyBindingService(MOVE_BUTTON_BINDING, PRIMARY_SKILL_BINDING, SECONDARY_SKILL_BINDING,
                MOVEMENT_EFFECT_BINDING, NEXUS_BUILD_BINDING, ui.keyBindings.length);
        keyBindingsRenderer = new KeyBindingsMenuRenderer(keyBindings);
        input = new GameInputService();
        saveWriter = new QueuedSaveWriter(SaveManager::store, this::onSaveWriteFailure);
        // Headless panels keep an engine that never opens an audio line: playback is disabled.
        sfx = new SoundEffectEngine(
                () -> !headless && sfxVolume > 0.0 && options.masterVolume > 0.0,
                () -> sfxVolume * options.masterVolume,
                AudioSystem::getSourceDataLine,
                () -> {
                    if (!audioFailureShown) {
                        audioFailureShown = true;
                        showProfilerMessage("Audio output unavailable");
                    }
                },
                new MultiplayerAudioRelay());
        uiSounds = new UiInteractionSoundService((preset, priority, bus) -> {
            sfx.playCuePreset(preset, priority, bus, 0.0);
        });
        // Headless panels keep a player that never starts: it only describes the music for the HUD.
        music = new MusicPlayer(!headless, () -> musicVolume * options.masterVolume, sfx::musicDuckGain,
                this::musicPlaybackContext, () -> musicVariation, AudioSystem::getSourceDataLine);
        worldPorts = new WorldRuntimePorts(this);
        bots = new AuthoritativeBotController(this);
        authoritative = new AuthoritativeWorldRuntime(8, new WorldPorts());
        ManualRunSeed.begin(mapRandom, encounterRandom);
        setPreferredSize(new Dimension(VIEW_WIDTH, VIEW_HEIGHT));
        setSize(VIEW_WIDTH, VIEW_HEIGHT);
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        setDoubleBuffered(true);
        loadOptions();
        refreshSaveCatalog();
        achievements.load(this);
        loadMultiplayerProfiles(SaveManager.multiplayerProfilesPath());
        installInputListeners();
        registerPortalPanels();
        registerBuildWorkspacePanels();
        registerAreaEPanels();
    }

    // =====================================================================================
    // Window and loop
    // =====================================================================================

    Dimension windowedSize() {
        Dimension size = RESOLUTIONS[Math.floorMod(options.displayResolutionIndex, RESOLUTIONS.length)];
        return new Dimension(size);
    }

    DisplayModePreference displayModePreference() {
        return options.displayMode == null ? DisplayModePreference.WINDOWED : options.displayMode;
    }

    void attachFrame(JFrame frame) {
        this.frame = frame;
    }

    /** Starts the Swing timer that pulses the fixed-step clock and repaints (windowed client only). */
    void startLoop() {
        if (headless || loopTimer != null) {
            return;
        }
        loopTimer = new Timer(4, event -> pulseFrame(System.nanoTime()));
        loopTimer.setCoalesce(true);
        loopTimer.start();
        music.start();
    }

    /** One pass of the loop: the clock runs as many fixed steps as wall time allows, then a repaint. */
    void pulseFrame(long nowNanos) {
        SessionExecutionPolicy policy = executionPolicy();
        clock.pulse(nowNanos, policy.advancesSimulation(), () -> orchestrator.tick(this));
        repaint();
    }

    /** Runs exactly one frame of the orchestrator; headless panels and tests drive the game with it. */
    SimulationStepResult stepFrame() {
        return orchestrator.tick(this);
    }

    // ---- GameLoopOrchestrator.Context ----------------------------------------------------

    @Override
    public GameState state() {
        return ui.state;
    }

    @Override
    public boolean gameplayPaused() {
        return gameplayPaused;
    }

    @Override
    public void beginTickFrame() {
        profiler.beginTick(ui.state == GameState.PLAYING);
        tickMultiplayer();
        input.configure(options.controllerDeadzonePercent / 100.0, options.controllerSwapSticks,
                options.controllerInvertAimY);
        input.poll(event -> {
            if (event.pressed() && event.navigationKeyCode() != 0 && ui.state != GameState.PLAYING) {
                routeKeyCode(event.navigationKeyCode());
            }
        });
    }

    @Override
    public SimulationStepResult updatePlayingFrame() {
        SimulationStepResult multiplayerFrame = multiplayerPlayingFrame();
        if (multiplayerFrame != null) {
            return multiplayerFrame;
        }
        SimulationStepResult result = authoritative.step(gameTick + 1);
        if (result == SimulationStepResult.ADVANCED) {
            gameTick++;
            publishMultiplayerTick();
        } else if (result == SimulationStepResult.FAILED && failure.isEmpty()) {
            RuntimeException cause = authoritative.failure();
            failure = cause == null ? "simulation failed" : cause.toString();
            System.err.println("Simulation tick " + (gameTick + 1) + " failed: " + failure);
            if (cause != null) {
                cause.printStackTrace(System.err);
            }
        }
        return result;
    }

    @Override
    public void updateGameStartTransitionFrame() {
        if (gameStartTransitionFrames > 0) {
            gameStartTransitionFrames--;
        }
        updateCamera();
        if (gameStartTransitionFrames <= 0) {
            ui.state = GameState.PLAYING;
            clearPressedKeys();
        }
    }

    @Override
    public void updateDyingFrame() {
        updateDyingCombat();
        if (dyingFrames > 0) {
            dyingFrames--;
        }
        if (dyingFrames <= 0) {
            ui.state = GameState.GAME_OVER;
        }
    }

    @Override
    public void updateSharedFrameSystems() {
        frameCounter++;
        if (statusMessageFrames > 0) {
            statusMessageFrames--;
        }
        if (campaign.saveNameFadeFrames > 0) {
            campaign.saveNameFadeFrames--;
        }
        if (ui.state == GameState.PLAYING && savesEnabled && runInProgress && campaign.nexusUnlocked
                && campaign.savePath == null && !multiplayerHostActive()
                && ++campaign.pendingSaveNamingTimer >= FIRST_SAVE_NAMING_DELAY_FRAMES) {
            openFirstSaveNaming();
        }
        runTransitionPrewarm(TRANSITION_PREWARM_BUDGET_NANOS);
        notices.tick();
        if (ui.state == GameState.PLAYING) {
            introTour.poll(options.tutorialsEnabled, frameCounter);
        }
        hud.buildDecisionNotifications.tick(notice -> showStatus(notice.message()));
        gameWorld.updateFrame(playerX, playerY, cameraX, cameraY, frameCounter);
    }

    @Override
    public void updateInactiveVisualFrame() {
        // Floating texts keep fading while the simulation is held so a paused frame does not freeze them.
        List<FloatingText> texts = combat.runtime.floatingTexts;
        texts.removeIf(text -> --text.life <= 0);
    }

    @Override
    public void finishTickFrame(long frameStartedNanos) {
        long elapsed = System.nanoTime() - frameStartedNanos;
        profiler.recordTick(elapsed, 0, combat.runtime.enemies.size(), 0, 0,
                gameWorld.enemyRayBeams.size(), gameWorld.damagePuddles.size(),
                combat.runtime.enemyHitParticles.size());
        if (exitRequested && !headless) {
            exitRequested = false;
            shutdownAndExit();
        }
    }

    @Override
    public void recordFlowPhase(String phase, long nanos) {
        profiler.recordFlowPhase(phase, nanos);
    }

    // ---- authoritative step ------------------------------------------------------------------

    /** Ports of the authoritative runtime: local command capture, player commands and the world step. */
    private final class WorldPorts implements AuthoritativeWorldRuntime.Ports {
        @Override
        public void captureLocalCommand(long activeTick) {
            if (dedicatedFrontend != null) {
                captureDedicatedCommands(activeTick);
                return;
            }
            boolean autopilot = localAutopilotActive();
            long mask = autopilot ? prepareLocalAutopilotFrame(activeTick) : pressedActionMask;
            pressedActionMask = 0L;
            commandSessionTick = AuthoritativeCommandIngress.capture(true, false, commandAdapter,
                    autopilot ? autopilotCommands : localCommands,
                    authoritative, bots, null, PlayerId.LOCAL, activeTick, commandSessionTick, mask);
            captureMultiplayerRemoteCommands();
        }

        @Override
        public List<PlayerId> orderedPlayers() {
            return authoritativePlayerOrder();
        }

        @Override
        public void applyPlayerCommand(PlayerCommandFrame command) {
            if (applyPartyMemberCommand(command)) {
                return;
            }
            if (PlayerId.LOCAL.equals(command.playerId())) {
                applyLocalPlayerCommand(command);
            }
        }

        @Override
        public void simulateWorld(long simulationTick) {
            simulateWorldStep();
            if (ui.state == GameState.PLAYING) {
                updateCombat();
            }
            simulatePartyMembers(simulationTick);
            updateMinimapMemory();
            updatePortalProgress();
            updateCamera();
        }

        @Override
        public long authoritativeStateHash(long simulationTick) {
            long hash = DeterministicStateHash.mix(simulationTick, Double.doubleToLongBits(playerX));
            hash = DeterministicStateHash.mix(hash, Double.doubleToLongBits(playerY));
            hash = DeterministicStateHash.mix(hash, combat.runtime.enemies.size());
            hash = partyStateHash(hash);
            return DeterministicStateHash.mix(hash, campaign.mapDepth);
        }
    }

    /** Feeds held keys and the pointer into the local player's command frames. */
    private final class LocalCommands implements LocalPlayerCommandAdapter.Source {
        @Override public int actionCount() { return GAMEPLAY_BINDING_COUNT; }
        @Override public boolean actionHeld(int actionIndex) { return isBindingHeld(actionIndex); }
        @Override public double analogMoveX() { return input.analogState().moveX(); }
        @Override public double analogMoveY() { return input.analogState().moveY(); }
        @Override public double aimWorldX() { return cameraX + mouseX; }
        @Override public double aimWorldY() { return cameraY + mouseY; }
        @Override public double playerX() { return playerX; }
        @Override public double playerY() { return playerY; }
        @Override public double playerMoveSpeed() { return playerMoveSpeed(); }
    }

    boolean isBindingHeld(int binding) {
        if (binding < 0 || binding >= ui.keyBindings.length) {
            return false;
        }
        int primary = ui.keyBindings[binding];
        int secondary = ui.alternateKeyBindings[binding];
        return (primary != 0 && (pressedKeys.contains(primary) || input.isHeld(primary)))
                || (secondary != 0 && (pressedKeys.contains(secondary) || input.isHeld(secondary)));
    }

    /** Moves one axis at a time so the player slides along walls instead of sticking to them. */
    void movePlayer(double dx, double dy) {
        if (dx != 0.0 && !isBlockedWorld(playerX + dx, playerY, playerRadius)) {
            playerX += dx;
        }
        if (dy != 0.0 && !isBlockedWorld(playerX, playerY + dy, playerRadius)) {
            playerY += dy;
        }
        gameWorld.playerX = playerX;
        gameWorld.playerY = playerY;
    }

    void facePlayer(double x, double y) {
        double length = Math.hypot(x, y);
        if (length > 1e-9) {
            facingX = x / length;
            facingY = y / length;
        }
    }

    /** Centres the view on the player, clamped to the map. */
    void updateCamera() {
        int viewW = uiWidth();
        int viewH = uiHeight();
        double maxX = Math.max(0, gameWorld.worldWidth - viewW);
        double maxY = Math.max(0, gameWorld.worldHeight - viewH);
        cameraX = Math.max(0, Math.min(maxX, playerX - viewW / 2.0));
        cameraY = Math.max(0, Math.min(maxY, playerY - viewH / 2.0));
        gameWorld.cameraX = cameraX;
        gameWorld.cameraY = cameraY;
    }

    // ---- headless attempts (launchers) -------------------------------------------------------

    // =====================================================================================
    // Painting
    // =====================================================================================

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            paintFrame(g);
        } finally {
            g.dispose();
        }
    }

    /** Draws one full frame; the packaged smoke paints headless panels through this. */
    void paint(Graphics2D g) {
        paintFrame(g);
    }

    void paintFrame(Graphics2D g) {
        long started = System.nanoTime();
        GameState state = ui.state;
        profiler.beginPaint(state == GameState.PLAYING, this);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int w = uiWidth();
        int h = uiHeight();
        g.setColor(UiTheme.SURFACE_LOW);
        g.fillRect(0, 0, w, h);
        switch (state) {
            case SELECT_SHAPE -> mainMenuRenderer.drawShapeSelect(g, this);
            case CONFIRM_SHAPE -> mainMenuRenderer.drawShapeConfirm(g, this);
            case LOAD_GAME -> loadGameRenderer.draw(g, this);
            case NAME_SAVE -> nameSaveRenderer.draw(g, this);
            case MULTIPLAYER_PROFILES, MULTIPLAYER_CONNECT, MULTIPLAYER_LOBBY -> drawMultiplayerScreen(g, state);
            case GAME_START_TRANSITION -> drawGameStartTransition(g);
            default -> {
                if (runActive()) {
                    java.awt.image.BufferedImage frozen = PresentationSupport.usesFrozenGameBackground(state)
                            ? frozenFrame() : null;
                    if (frozen != null) {
                        g.drawImage(frozen, 0, 0, null);
                    } else {
                        drawWorldFrame(g);
                    }
                }
                drawStateScreen(g, state);
                drawMultiplayerOverlay(g);
            }
        }
        drawDelayedTooltip(g);
        if (statusMessageFrames > 0 && !statusMessage.isEmpty()) {
            drawStatusMessage(g);
        }
        profiler.drawOverlay(g, this);
        long elapsed = System.nanoTime() - started;
        profiler.recordPaint(elapsed, combat.runtime.visibleEnemyQuery.size());
        lastFrameCanvasText = w + "x" + h + " paint=" + String.format(Locale.ROOT, "%.2fms", elapsed / 1_000_000.0);
        if (!headless) {
            LauncherTelemetry.recordFrame(elapsed);
        }
    }

    /** Screens drawn over the world (or over the plain backdrop before a run). */
    private void drawStateScreen(Graphics2D g, GameState state) {
        switch (state) {
            case PAUSED -> drawPauseMenu(g);
            case OPTIONS -> optionsRenderer.draw(g, this);
            case KEY_BINDINGS -> keyBindingsRenderer.draw(g, this);
            case CONFIRM_ABANDON -> drawConfirmation(g, Text.t("pause.abandon.title", "Abandon this run?"),
                    Text.t("pause.abandon.body", "Unsaved progress since the last save is lost."),
                    Text.t("pause.abandon", "Abandon Run"), 344, 404);
            case CONFIRM_EXIT -> drawConfirmation(g, Text.t("pause.exit.title", "Exit the game?"),
                    Text.t("pause.exit.body", "The run is saved before the game closes."),
                    Text.t("button.exit"), 374, 434);
            case GAME_OVER -> drawGameOver(g);
            case DEV_MENU -> drawDevMenu(g);
            case DYING -> drawDyingVeil(g);
            case EDIT_HUD_LAYOUT -> drawHudLayoutEditor(g);
            default -> {
                if (state != GameState.PLAYING && !overlayPanels.draw(state, g)) {
                    drawOverlay(g);
                    drawPanelTitle(g, PresentationSupport.titleCase(state.name().replace('_', ' ')));
                    drawFooterHint(g, "ESC " + Text.t("button.back"), panelFooterY());
                }
            }
        }
    }

    /** The world is drawn behind every in-run screen once a map exists. */
    boolean runActive() {
        return runInProgress && mapCols > 0 && !GameStateController.isPreRun(ui.state);
    }

    private void drawGameStartTransition(Graphics2D g) {
        int w = uiWidth();
        int h = uiHeight();
        double t = 1.0 - gameStartTransitionFrames / (double) GAME_START_TRANSITION_FRAMES;
        if (mapCols > 0 && t > 0.55) {
            drawWorldFrame(g);
        }
        float veil = (float) Math.max(0.0, Math.min(1.0, t > 0.55 ? (1.0 - t) / 0.45 : 1.0));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, veil));
        g.setColor(UiTheme.SURFACE_LOW);
        g.fillRect(0, 0, w, h);
        PresentationSupport.drawShapeTransitionTexture(g, selectedShape, startingShapeColor(selectedShape), t, w / 2, h / 2);
        g.setComposite(AlphaComposite.SrcOver);
    }

    /**
     * The game overlay layer of the world pass: the run's compact HUD (shape and colour meters,
     * level and depth). Hidden with the hide-UI binding.
     */
void drawGameOverlay(Graphics2D g) {
        drawHudLayer(g);
    }

    private void drawPauseMenu(Graphics2D g) {
        drawOverlay(g);
        drawPanelTitle(g, Text.t("party.pause.paused"));
        for (int index = 0; index < pauseMenuItemCount(); index++) {
            drawStaticMenuItem(g, pauseMenuLabel(index), pauseMenuItemBounds(index), index == ui.pauseMenuIndex);
        }
        drawFooterHint(g, "ESC " + Text.t("button.resume"), panelFooterY());
    }

    String pauseMenuLabel(int index) {
        return Text.t(PAUSE_MENU_KEYS[index], PAUSE_MENU_FALLBACKS[index]);
    }

    /** Two-row confirmation: row 1 confirms, row 0 cancels (the routers' convention). */
    private void drawConfirmation(Graphics2D g, String title, String body, String confirmLabel, int cancelRow,
            int confirmRow) {
        drawOverlay(g);
        Rectangle panel = confirmationPanelBounds();
        drawSoftInfoCard(g, panel.x, panel.y, panel.width, panel.height, UiTheme.DANGER);
        drawCenteredText(g, title, panel.y + 44, UiTheme.HEADING, UiTheme.TEXT_PRIMARY, panel.x, panel.width);
        g.setFont(UiTheme.BODY);
        drawWrappedText(g, body, panel.x + 28, panel.y + 74, panel.width - 56, 20, 2);
        drawStaticMenuItem(g, Text.t("button.cancel"), menuItemBounds(cancelRow), ui.pauseMenuIndex == 0);
        drawStaticMenuItem(g, confirmLabel, menuItemBounds(confirmRow), ui.pauseMenuIndex == 1);
        drawFooterHint(g, "ESC " + Text.t("button.cancel"), panelFooterY());
    }

    Rectangle confirmationPanelBounds() {
        int w = Math.min(560, uiWidth() - 80);
        int top = scaledY(200);
        return new Rectangle(uiWidth() / 2 - w / 2, top, w, scaledY(470) - top);
    }

    private void drawGameOver(Graphics2D g) {
        drawOverlay(g);
        drawPanelTitle(g, Text.t("gameOver.title", "Run Ended"));
        drawGameOverRecap(g);
        drawStaticMenuItem(g, gameOverReturnLabel(), gameOverNewRunButtonBounds(), true);
        drawStaticMenuItem(g, Text.t("button.copyDiagnostics"), gameOverCopyReportButtonBounds(), false);
        if (devMode()) {
            drawStaticMenuItem(g, Text.t("gameover.retryBotRun"), gameOverRetryBotRunButtonBounds(), false);
        }
        drawFooterHint(g, "Enter " + gameOverReturnLabel(), panelFooterY());
    }

    private void drawDyingVeil(Graphics2D g) {
        float alpha = (float) Math.max(0.0, Math.min(0.7, 0.7 * (1.0 - dyingFrames / 90.0)));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, uiWidth(), uiHeight());
        g.setComposite(AlphaComposite.SrcOver);
    }

    private void drawStatusMessage(Graphics2D g) {
        g.setFont(UiTheme.BODY_STRONG);
        FontMetrics metrics = g.getFontMetrics();
        int width = metrics.stringWidth(statusMessage) + 32;
        int x = uiWidth() / 2 - width / 2;
        int y = 24;
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 230));
        g.fillRoundRect(x, y, width, 32, 10, 10);
        g.setColor(UiTheme.ACCENT);
        g.drawRoundRect(x, y, width, 32, 10, 10);
        g.setColor(UiTheme.TEXT_PRIMARY);
        g.drawString(statusMessage, x + 16, y + 21);
    }

    void showStatus(String message) {
        statusMessage = message == null ? "" : message;
        statusMessageFrames = 180;
    }

    // ---- WorkspacePanelPrewarmService.Source -----------------------------------------------

    @Override
    public boolean drawPanel(GameState state, Graphics2D g) {
        return overlayPanels.draw(state, g);
    }

    @Override
    public int width() {
        return uiWidth();
    }

    @Override
    public int height() {
        return uiHeight();
    }

    // =====================================================================================
    // Input
    // =====================================================================================

    private void installInputListeners() {
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                handleKeyPressed(event);
            }

            @Override
            public void keyReleased(KeyEvent event) {
                handleKeyReleased(event);
            }

            @Override
            public void keyTyped(KeyEvent event) {
                handleKeyTyped(event);
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                handleMousePressed(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                handleMouseReleased(event);
            }

            @Override
            public void mouseMoved(MouseEvent event) {
                lastInputModifiersEx = event.getModifiersEx();
                handleMouseMoved(event.getX(), event.getY());
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                lastInputModifiersEx = event.getModifiersEx();
                handleMouseMoved(event.getX(), event.getY());
                if (ui.state == GameState.EDIT_HUD_LAYOUT) {
                    handleHudEditorDragged(event.getX(), event.getY());
                }
                areaEPointerDragged(event.getX(), event.getY());
                if (BuildWorkspaceRenderer.contains(ui.state)) {
                    buildWorkspace.pointerDragged(event.getX(), event.getY());
                }
            }

            @Override
            public void mouseEntered(MouseEvent event) {
                mouseInside = true;
            }

            @Override
            public void mouseExited(MouseEvent event) {
                mouseInside = false;
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent event) {
                if (ui.state == GameState.EDIT_HUD_LAYOUT) {
                    handleHudEditorWheel(event.getX(), event.getY(), event.getPreciseWheelRotation(), event.isControlDown());
                    repaint();
                    return;
                }
                handleMouseWheel(event.getWheelRotation());
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addMouseWheelListener(mouse);
        addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent event) {
                clearPressedKeys();
                if (options.pauseWhenUnfocused && ui.state == GameState.PLAYING && !event.isTemporary()) {
                    setState(GameState.PAUSED);
                }
            }
        });
    }

    /**
     * Gameplay keys are tracked as held for the command frames; every press also goes to
     * KeyboardInputRouter, which runs the menu and panel actions of the current state.
     */
    void handleKeyPressed(KeyEvent event) {
        input.noteKeyboardMouseInput();
        pointerOwnsFocus = false;
        lastInputModifiersEx = event.getModifiersEx();
        int code = event.getKeyCode();
        int chord = InterfaceBindings.chord(code, event.getModifiersEx());
        if (ui.state == GameState.PLAYING && introTour.active() && (code == KeyEvent.VK_ENTER || code == KeyEvent.VK_SPACE)) {
            introTour.acknowledge(frameCounter);
            event.consume();
            repaint();
            return;
        }
        if (ui.state == GameState.PLAYING && pressedKeys.add(code)) {
            markPressedActions(code);
            if (chord != code) {
                markPressedActions(chord);
            }
        }
        if (event.getKeyCode() == KeyEvent.VK_F9 && ui.state != GameState.KEY_BINDINGS) {
            profiler.setOverlayVisible(!profiler.isOverlayVisible());
            event.consume();
            return;
        }
        if (ui.state == GameState.EDIT_HUD_LAYOUT) {
            // The HUD layout editor is outside both routers.
            handleHudEditorKey(event);
            event.consume();
            repaint();
            return;
        }
        if (handleMultiplayerKey(event)) {
            repaint();
            return;
        }
        if (BuildWorkspaceRenderer.contains(ui.state) && buildWorkspace.keyPressed(event)) {
            repaint();
            return;
        }
        KeyboardInputRouter.route(this, event);
        repaint();
    }

    void handleKeyReleased(KeyEvent event) {
        lastInputModifiersEx = event.getModifiersEx();
        pressedKeys.remove(event.getKeyCode());
    }

    /** Printable characters reach the save-name field; the router handles only its edit keys. */
    void handleKeyTyped(KeyEvent event) {
        if (BuildWorkspaceRenderer.contains(ui.state) && buildWorkspace.keyTyped(event)) {
            repaint();
            return;
        }
        if (ui.state == GameState.EDIT_HUD_LAYOUT && handleHudEditorTyped(event.getKeyChar())) {
            repaint();
            return;
        }
        char typed = event.getKeyChar();
        if (areaESearchTyped(typed) || panelSearchTyped(typed)) {
            repaint();
            return;
        }
        if (handleMultiplayerTyped(typed)) {
            repaint();
            return;
        }
        if (ui.state == GameState.NAME_SAVE && typed != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(typed)
                && campaign.pendingSaveName.length() < 32) {
            campaign.pendingSaveName += typed;
            campaign.saveNameError = false;
            repaint();
        }
    }

    /** A key code from a non-keyboard source (controller menu navigation) routed like a key press. */
    void routeKeyCode(int keyCode) {
        KeyEvent event = new KeyEvent(this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
                KeyEvent.CHAR_UNDEFINED);
        KeyboardInputRouter.route(this, event);
    }

    private void markPressedActions(int code) {
        for (int action = 0; action < GAMEPLAY_BINDING_COUNT && action < 64; action++) {
            if (bindingMatches(action, code)) {
                pressedActionMask = PlayerCommandFrame.setAction(pressedActionMask, action);
            }
        }
    }

    void handleMousePressed(MouseEvent event) {
        input.noteKeyboardMouseInput();
        pointerOwnsFocus = true;
        lastInputModifiersEx = event.getModifiersEx();
        handleMouseMoved(event.getX(), event.getY());
        int button = event.getButton();
        if (button >= 0 && button < ui.mouseButtonsHeld.length) {
            ui.mouseButtonsHeld[button] = true;
        }
        if (!hasFocus()) {
            super.requestFocusInWindow();
        }
        int buttonCode = MOUSE_BUTTON_CODE_BASE + button;
        if (ui.state == GameState.KEY_BINDINGS && ui.waitingForBinding) {
            setSelectedBinding(buttonCode);
            ui.waitingForBinding = false;
            clearPressedKeys();
            saveOptions();
            repaint();
            return;
        }
        if (profiler.handleMousePressed(mouseX, mouseY, this)) {
            return;
        }
        if (handleMultiplayerPointer(mouseX, mouseY, button)) {
            repaint();
            return;
        }
        if (ui.state == GameState.PLAYING && introTour.active()) {
            introTour.acknowledge(frameCounter);
            repaint();
            return;
        }
        if (ui.state == GameState.PLAYING) {
            pressedKeys.add(buttonCode);
            markPressedActions(buttonCode);
            return;
        }
        if (ui.state == GameState.EDIT_HUD_LAYOUT) {
            handleHudEditorPressed(mouseX, mouseY, button);
            repaint();
            return;
        }
        if (areaEPointerPressed(mouseX, mouseY, button)) {
            repaint();
            return;
        }
        if (handlePortalScreenPointer(mouseX, mouseY)) {
            repaint();
            return;
        }
        if (BuildWorkspaceRenderer.contains(ui.state) && buildWorkspace.pointerPressed(mouseX, mouseY, button)) {
            repaint();
            return;
        }
        if (ui.state == GameState.CONFIRM_SHAPE && guidedFirstPortalBounds().contains(mouseX, mouseY)) {
            campaign.guidedFirstPortal = !campaign.guidedFirstPortal;
            playButtonActivationCue();
            repaint();
            return;
        }
        MenuInputRouter.Result result = MenuInputRouter.route(this, mouseX, mouseY);
        MenuActionDispatcher.dispatch(menuActions, result, mouseX, mouseY);
        repaint();
    }

    void handleMouseReleased(MouseEvent event) {
        if (ui.state == GameState.EDIT_HUD_LAYOUT) {
            handleHudEditorReleased();
        }
        int button = event.getButton();
        if (button >= 0 && button < ui.mouseButtonsHeld.length) {
            ui.mouseButtonsHeld[button] = false;
        }
        pressedKeys.remove(MOUSE_BUTTON_CODE_BASE + button);
        areaEPointerReleased(mouseX, mouseY);
        if (BuildWorkspaceRenderer.contains(ui.state)) {
            buildWorkspace.pointerReleased(mouseX, mouseY, button);
        }
        multiplayerPointerReleased();
    }

    void handleMouseMoved(int x, int y) {
        mouseX = x;
        mouseY = y;
        mouseInside = true;
        pointerOwnsFocus = true;
        multiplayerPointerDragged(x, y);
    }

    void handleMouseWheel(int rotation) {
        if (BuildWorkspaceRenderer.contains(ui.state) && buildWorkspace.mouseWheel(mouseX, mouseY, rotation)) {
            repaint();
            return;
        }
        if (areaEMouseWheel(mouseX, mouseY, rotation)) {
            repaint();
            return;
        }
        if (handleMultiplayerWheel(rotation)) {
            repaint();
            return;
        }
        if (handlePortalScreenWheel(rotation)) {
            repaint();
            return;
        }
        if (ui.state == GameState.LOAD_GAME) {
            int maxScroll = Math.max(0, loadSaveSlotCount() - loadVisibleRows());
            ui.loadScroll = Math.max(0, Math.min(maxScroll, ui.loadScroll + rotation));
        } else if (ui.state == GameState.OPTIONS) {
            int tab = ui.optionsTab.ordinal();
            int rows = OptionsMenuModel.indices(ui.optionsTab).length;
            ui.optionsScrollRows[tab] = Math.max(0, Math.min(rows - 1, ui.optionsScrollRows[tab] + rotation));
        } else if (ui.state == GameState.KEY_BINDINGS) {
            int category = keyBindings.category(ui.bindingMenuIndex);
            for (int column = 0; column < ui.bindingScroll.length; column++) {
                if (keyBindingsRenderer.categoryBounds(this, column).contains(mouseX, mouseY)) {
                    category = column;
                }
            }
            ui.bindingScroll[category] = Math.max(0, Math.min(keyBindingsRenderer.maxScroll(this, category),
                    ui.bindingScroll[category] + rotation * 40));
        }
        repaint();
    }

    // =====================================================================================
    // KeyboardInputRouter.Source
    // =====================================================================================

    /** Every state change goes through here so entering and leaving screens keeps their side state. */
    @Override
    public void setState(GameState state) {
        GameState previous = ui.state;
        if (state == null || state == previous) {
            return;
        }
        if (state == GameState.SELECT_SHAPE && runInProgress) {
            // Abandoning drops the progress since the last save; every other way back keeps it.
            endRun(previous != GameState.CONFIRM_ABANDON);
        }
        if (state == GameState.PAUSED && previous == GameState.PLAYING) {
            ui.pauseMenuIndex = 0;
            invalidateFrozenFrame();
        }
        if (state == GameState.CONFIRM_ABANDON || state == GameState.CONFIRM_EXIT) {
            ui.pauseMenuIndex = 0;
        }
        if (state == GameState.LOAD_GAME) {
            refreshSaveCatalog();
            clampLoadSelection();
        }
        gearWorkspace.discardModifierOutside(state);
        ui.state = state;
        clearPressedKeys();
        repaint();
    }

    @Override
    public int[] keyBindings() {
        return ui.keyBindings;
    }

    @Override
    public boolean bindingMatches(int action, int keyCode) {
        return action >= 0 && action < ui.keyBindings.length
                && keyBindings.matches(ui.keyBindings, ui.alternateKeyBindings, action, keyCode);
    }

    @Override
    public boolean canOpenRunPanel() {
        return runInProgress && GameStateController.canOpenRunPanel(ui.state);
    }

    @Override
    public boolean minimapVisible() {
        return minimapVisible;
    }

    @Override
    public void setMinimapVisible(boolean visible) {
        minimapVisible = visible;
    }

    @Override
    public String pendingSaveName() {
        return campaign.pendingSaveName;
    }

    @Override
    public void setPendingSaveName(String name) {
        campaign.pendingSaveName = name == null ? "" : name;
    }

    @Override
    public void setSaveNameError(boolean error) {
        campaign.saveNameError = error;
    }

    /** The passive board's search field takes printable keys while focused. */
    @Override
    public boolean handlePassiveSearchKeyPressed(KeyEvent event) {
        if (!passiveWorkspace.searchFocused) {
            return false;
        }
        return editSearchField(event, text -> passiveWorkspace.searchText = text, passiveWorkspace.searchText,
                () -> passiveWorkspace.searchFocused = false);
    }

    /** Search fields of the open panel (crafting, field guide, echo archive) take their edit keys. */
    @Override
    public boolean handlePanelSearchKeyPressed(KeyEvent event) {
        if (ui.state == GameState.NEXUS_CRAFTING && ui.craftingSearchFocused) {
            return editSearchField(event, text -> ui.craftingSearchText = text, ui.craftingSearchText,
                    () -> ui.craftingSearchFocused = false);
        }
        if (ui.state == GameState.ACHIEVEMENTS && ui.fieldGuideSearchFocused) {
            return editSearchField(event, text -> ui.fieldGuideSearchText = text, ui.fieldGuideSearchText,
                    () -> ui.fieldGuideSearchFocused = false);
        }
        if (ui.state == GameState.ECHO_ARCHIVE && ui.echoArchiveSearchFocused) {
            return editSearchField(event, text -> ui.echoArchiveSearchText = text, ui.echoArchiveSearchText,
                    () -> ui.echoArchiveSearchFocused = false);
        }
        if (ui.state == GameState.STASH && stashWorkspace.searchFocused) {
            return editSearchField(event, text -> stashWorkspace.searchText = text, stashWorkspace.searchText,
                    () -> stashWorkspace.searchFocused = false);
        }
        if (ui.state == GameState.GEAR && gearWorkspace.searchFocused) {
            return editSearchField(event, text -> gearWorkspace.searchText = text, gearWorkspace.searchText,
                    () -> gearWorkspace.searchFocused = false);
        }
        return false;
    }

    /** Backspace deletes, Escape/Enter leave the field; typed characters arrive through keyTyped. */
    private boolean editSearchField(KeyEvent event, java.util.function.Consumer<String> setter, String text,
            Runnable unfocus) {
        int code = event.getKeyCode();
        if (code == KeyEvent.VK_BACK_SPACE) {
            if (!text.isEmpty()) {
                setter.accept(text.substring(0, text.length() - 1));
            }
        } else if (code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_ENTER) {
            unfocus.run();
        } else if (code == KeyEvent.VK_DELETE) {
            setter.accept("");
        }
        event.consume();
        return true;
    }

    /** Typed characters for the field guide and echo archive search fields. */
    private boolean panelSearchTyped(char typed) {
        if (typed == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(typed)) {
            return false;
        }
        if (ui.state == GameState.ACHIEVEMENTS && ui.fieldGuideSearchFocused) {
            if (ui.fieldGuideSearchText.length() < 40) {
                ui.fieldGuideSearchText += typed;
            }
            return true;
        }
        if (ui.state == GameState.ECHO_ARCHIVE && ui.echoArchiveSearchFocused) {
            if (ui.echoArchiveSearchText.length() < 40) {
                ui.echoArchiveSearchText += typed;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean waitingForBinding() {
        return ui.waitingForBinding;
    }

    @Override
    public void setWaitingForBinding(boolean waitingForBinding) {
        ui.waitingForBinding = waitingForBinding;
    }

    @Override
    public int bindingMenuIndex() {
        return ui.bindingMenuIndex;
    }

    @Override
    public void setBindingMenuIndex(int index) {
        ui.bindingMenuIndex = Math.max(0, Math.min(bindingCount() - 1, index));
        keepBindingVisible();
    }

    @Override
    public int bindingSlot() {
        return ui.bindingSlot;
    }

    @Override
    public void setBindingSlot(int slot) {
        ui.bindingSlot = slot == 0 ? 0 : 1;
    }

    @Override
    public int bindingCount() {
        return ui.keyBindings.length;
    }

    @Override
    public int moveButtonBindingIndex() {
        return MOVE_BUTTON_BINDING;
    }

    @Override
    public int nexusBuildBindingIndex() {
        return NEXUS_BUILD_BINDING;
    }

    @Override
    public int hideUiBindingIndex() {
        return HIDE_UI_BINDING;
    }

    @Override
    public boolean canToggleUiVisibility() {
        return ui.state == GameState.PLAYING || GameStateController.shouldDrawGameBehind(ui.state)
                && ui.state != GameState.GAME_OVER;
    }

    @Override
    public void toggleUiVisibility() {
        uiHidden = !uiHidden;
    }

    @Override
    public void setSelectedBinding(int key) {
        keyBindings.setBinding(ui.keyBindings, ui.alternateKeyBindings, ui.bindingMenuIndex, ui.bindingSlot, key);
    }

    @Override
    public void clearSelectedBinding() {
        keyBindings.clearBinding(ui.keyBindings, ui.alternateKeyBindings, ui.bindingMenuIndex, ui.bindingSlot);
    }

    @Override
    public int adjacentBindingColumnIndex(int currentIndex, boolean forward) {
        return keyBindings.adjacentColumnIndex(currentIndex, forward);
    }

    /** Scrolls the selected binding's category so its row stays inside the category viewport. */
    private void keepBindingVisible() {
        int index = ui.bindingMenuIndex;
        int category = keyBindings.category(index);
        Rectangle viewport = keyBindingsRenderer.categoryViewportBounds(this, category);
        Rectangle item = keyBindingsRenderer.itemBounds(this, index);
        if (item.y < viewport.y) {
            ui.bindingScroll[category] = Math.max(0, ui.bindingScroll[category] - (viewport.y - item.y));
        } else if (item.y + item.height > viewport.y + viewport.height) {
            ui.bindingScroll[category] += item.y + item.height - viewport.y - viewport.height;
        }
    }

    @Override
    public int menuIndex() {
        return ui.menuIndex;
    }

    @Override
    public void setMenuIndex(int menuIndex) {
        ui.menuIndex = Math.floorMod(menuIndex, shapeChoiceCount());
        selectedShape = ShapeChoice.values()[ui.menuIndex];
    }

    @Override
    public int shapeChoiceCount() {
        return ShapeChoice.values().length;
    }

    @Override
    public boolean hasAnySave() {
        return !ui.loadSaveSlots.isEmpty();
    }

    @Override
    public int loadMenuIndex() {
        return ui.loadMenuIndex;
    }

    @Override
    public void setLoadMenuIndex(int loadMenuIndex) {
        ui.loadMenuIndex = loadMenuIndex;
    }

    @Override
    public int loadSaveSlotCount() {
        return ui.loadSaveSlots.size();
    }

    /** As many slot rows as fit in the load viewport, at least one. */
    @Override
    public int loadVisibleRows() {
        Rectangle viewport = viewportBounds();
        return Math.max(1, viewport.height / loadRowStep());
    }

    /** A slot row holds the name (baseline 34), the shape (58) and the chip line 38 px above its bottom. */
    int loadRowStep() {
        return 116;
    }

    @Override
    public int pauseMenuIndex() {
        return ui.pauseMenuIndex;
    }

    @Override
    public void setPauseMenuIndex(int pauseMenuIndex) {
        ui.pauseMenuIndex = pauseMenuIndex;
    }

    @Override
    public int pauseMenuItemCount() {
        return PAUSE_MENU_KEYS.length;
    }

    @Override
    public int adjacentPauseMenuRowIndex(int currentIndex, boolean forward) {
        return PauseMenuNavigation.adjacent(currentIndex, pauseMenuItemCount(), true, forward);
    }

    @Override
    public int adjacentPauseMenuColumnIndex(int currentIndex, boolean forward) {
        return PauseMenuNavigation.adjacent(currentIndex, pauseMenuItemCount(), false, forward);
    }

    @Override
    public int optionsIndex() {
        return ui.optionsIndex;
    }

    @Override
    public void setOptionsIndex(int optionsIndex) {
        ui.optionsIndex = optionsIndex;
        keepOptionVisible();
    }

    @Override
    public OptionsMenuModel.Tab optionsTab() {
        return ui.optionsTab;
    }

    @Override
    public void cycleOptionsTab(int direction) {
        selectOptionsTab(OptionsMenuModel.adjacentTab(ui.optionsTab, direction));
        playTabSwitchCue();
    }

    void selectOptionsTab(OptionsMenuModel.Tab tab) {
        ui.optionsTab = tab;
        ui.optionsIndex = OptionsMenuModel.firstIndex(tab);
        ui.optionsScrollRows[tab.ordinal()] = 0;
    }

    /** Keeps the selected row inside the visible option rows by adjusting the tab's scroll row. */
    private void keepOptionVisible() {
        OptionsMenuModel.Tab tab = ui.optionsTab;
        int row = OptionsMenuModel.localRow(tab, ui.optionsIndex);
        if (row < 0) {
            return;
        }
        Rectangle viewport = optionsRenderer.optionViewportBounds(this);
        Rectangle first = optionsRenderer.rowBounds(this, OptionsMenuModel.firstIndex(tab));
        int step = Math.max(1, first.height + 6);
        int visible = Math.max(1, viewport.height / step);
        int scroll = ui.optionsScrollRows[tab.ordinal()];
        if (row < scroll) {
            scroll = row;
        } else if (row >= scroll + visible) {
            scroll = row - visible + 1;
        }
        ui.optionsScrollRows[tab.ordinal()] = Math.max(0, scroll);
    }

    @Override
    public int pendingScrapIndex() {
        return inventory.pendingScrapIndex;
    }

    @Override
    public void setPendingScrapIndex(int index) {
        inventory.pendingScrapIndex = index;
    }

    @Override
    public int pendingMapScrapIndex() {
        return inventory.pendingMapScrapIndex;
    }

    @Override
    public void setPendingMapScrapIndex(int index) {
        inventory.pendingMapScrapIndex = index;
    }

    @Override
    public Rarity pendingBulkScrapRarity() {
        return inventory.pendingBulkScrapRarity;
    }

    @Override
    public void setPendingBulkScrapRarity(Rarity rarity) {
        inventory.pendingBulkScrapRarity = rarity;
    }

    @Override
    public int pendingPermanentEtchIndex() {
        return inventory.pendingPermanentEtchIndex;
    }

    @Override
    public int pendingPermanentEtchEquipmentSlot() {
        return inventory.pendingPermanentEtchEquipmentSlot;
    }

    @Override
    public void clearPendingPermanentEtch() {
        inventory.pendingPermanentEtchIndex = -1;
        inventory.pendingPermanentEtchEquipmentSlot = -99;
    }

    @Override
    public int selectedDashUpgradeIndex() {
        return actionsWorkspace.selectedDashUpgrade;
    }

    @Override
    public void setSelectedDashUpgradeIndex(int index) {
        actionsWorkspace.selectedDashUpgrade = index;
    }

    @Override
    public int selectedActiveSkill() {
        return actionsWorkspace.selectedSkill;
    }

    @Override
    public void setSelectedActiveSkill(int selectedActiveSkill) {
        actionsWorkspace.selectedSkill = activeSkills.length == 0 ? 0
                : Math.max(0, Math.min(activeSkills.length - 1, selectedActiveSkill));
    }

    @Override
    public int activeSkillCount() {
        return activeSkills.length;
    }

    @Override
    public int selectedModifier() {
        return actionsWorkspace.selectedModifier;
    }

    @Override
    public void setSelectedModifier(int selectedModifier) {
        actionsWorkspace.selectedModifier = selectedModifier;
    }

    @Override
    public int selectedActiveSkillModifierCount() {
        ActiveSkill skill = selectedActiveSkillOrNull();
        return skill == null ? 0 : skill.unlockedModifiers.length;
    }

    ActiveSkill selectedActiveSkillOrNull() {
        int index = actionsWorkspace.selectedSkill;
        return index >= 0 && index < activeSkills.length ? activeSkills[index] : null;
    }

    @Override
    public int inventoryIndex() {
        return gearWorkspace.inventoryIndex;
    }

    @Override
    public int inventorySize() {
        return inventory.inventory.size();
    }

    @Override
    public int nexusCraftingIndex() {
        return ui.nexusCraftingIndex;
    }

    @Override
    public int nexusCraftingTab() {
        return ui.nexusCraftingTab;
    }

    @Override
    public int nexusPortalStationIndex() {
        return ui.nexusPortalStationIndex;
    }

    @Override
    public void setNexusPortalStationIndex(int nexusPortalStationIndex) {
        ui.nexusPortalStationIndex = nexusPortalStationIndex;
    }

    @Override
    public int achievementScroll() {
        return ui.achievementScroll;
    }

    @Override
    public void setAchievementScroll(int achievementScroll) {
        ui.achievementScroll = achievementScroll;
    }

    /** Moves the passive selection to the nearest node in the pressed direction. */
    @Override
    public void movePassiveSelection(int dx, int dy) {
        if (skillTree.length == 0) {
            return;
        }
        int current = Math.max(0, Math.min(skillTree.length - 1, passiveWorkspace.selectedNode));
        int fromX = passiveScreenX(current);
        int fromY = passiveScreenY(current);
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        for (int index = 0; index < skillTree.length; index++) {
            if (index == current) {
                continue;
            }
            int ox = passiveScreenX(index) - fromX;
            int oy = passiveScreenY(index) - fromY;
            double along = ox * dx + oy * dy;
            if (along <= 0) {
                continue;
            }
            double across = Math.abs(ox * dy - oy * dx);
            double score = along + across * 2.0;
            if (score < bestScore) {
                bestScore = score;
                best = index;
            }
        }
        if (best >= 0) {
            passiveWorkspace.previousSelectedNode = current;
            passiveWorkspace.previousNodeTraceUntil = frameCounter + 40;
            passiveWorkspace.selectedNode = best;
        }
    }

    @Override
    public void zoomPassiveSelection(int direction) {
        passiveWorkspace.zoom = Math.max(0.45, Math.min(1.8, passiveWorkspace.zoom * (direction > 0 ? 1.12 : 1 / 1.12)));
    }

    @Override
    public void confirmSaveName() {
        String name = campaign.pendingSaveName.strip();
        if (name.isEmpty() || hasNameConflict()) {
            campaign.saveNameError = true;
            return;
        }
        campaign.saveNameError = false;
        campaign.pendingFirstSaveNaming = false;
        campaign.selectSave(SaveManager.savePathForNamedRun(selectedShape, saveIdFor(name)), name);
        saveGame();
        showTutorial(Text.t("save.named.title"), Text.f("save.named.body", name));
        setState(GameState.PLAYING);
    }

    /** The run is saved from the Prism Warden on: once the nexus wakes, the unnamed run asks for its name. */
    void openFirstSaveNaming() {
        campaign.resetSaveNaming();
        campaign.pendingFirstSaveNaming = true;
        campaign.firstRecursionSummary = FirstRecursionSummary.compile(level, portal.runHistory.records());
        refreshSaveCatalog();
        setState(GameState.NAME_SAVE);
    }

    static String saveIdFor(String name) {
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
        return id.isEmpty() ? "run" : id;
    }

    @Override
    public void clearPressedKeys() {
        pressedKeys.clear();
        pressedActionMask = 0L;
        commandAdapter.reset();
        Arrays.fill(ui.mouseButtonsHeld, false);
    }

    @Override
    public void closeOverlayScreen() {
        if (ui.state == GameState.MAPS && cancelTerrainPlanting()) {
            return;
        }
        GameStateController.closeOverlay(ui);
        clearPressedKeys();
    }

    @Override
    public void openCharacterScreen() {
        openRunPanel(GameState.CHARACTER);
    }

    /** The character key opens the panel the player last used among the build tabs. */
    @Override
    public void openContextualCharacterScreen() {
        openRunPanel(GameState.CHARACTER);
    }

    @Override
    public void openSkillTreeScreen() {
        openRunPanel(GameState.SKILLS);
    }

    @Override
    public void openActiveSkillsScreen() {
        openRunPanel(GameState.ACTIVE_SKILLS);
    }

    @Override
    public void openMapItemsScreen() {
        openRunPanel(GameState.MAPS);
    }

    void openRunPanel(GameState target) {
        if (BuildWorkspaceRenderer.contains(target) && buildWorkspace.open(target)) {
            return;
        }
        if (runInProgress && GameStateController.openRunPanel(ui, target)) {
            clearPressedKeys();
            playPanelOpenCue();
        }
    }

    /** Interact reaches the world through the player's next command frame. */
    @Override
    public void interactNearby() {
        pressedActionMask = PlayerCommandFrame.setAction(pressedActionMask, PlayerActionIndex.INTERACT);
    }

    @Override
    public void activateNexusPortal() {
        pressedActionMask = PlayerCommandFrame.setAction(pressedActionMask, PlayerActionIndex.ACTIVATE_PORTAL);
    }

    /** Build mode is only available while standing in the nexus. */
    @Override
    public boolean toggleNexusBuildMode() {
        if (!campaign.inNexus) {
            return false;
        }
        if (nexus.buildMode.active()) {
            nexus.resetBuildSession();
        } else {
            nexus.buildMode.enable();
        }
        return true;
    }

    @Override
    public void openLoadGameScreen() {
        refreshSaveCatalog();
        if (hasAnySave()) {
            ui.loadMenuIndex = 0;
            ui.loadScroll = 0;
            setState(GameState.LOAD_GAME);
        }
    }

    @Override
    public void closeOptionsMenu() {
        saveOptions();
        GameStateController.closeMenuPanel(ui);
        if (ui.state == GameState.PAUSED) {
            ui.pauseMenuIndex = PAUSE_OPTIONS;
        }
    }

    @Override
    public void closeKeyBindingsMenu() {
        saveOptions();
        GameStateController.closeMenuPanel(ui);
        if (ui.state == GameState.PAUSED) {
            ui.pauseMenuIndex = PAUSE_KEY_BINDINGS;
        }
    }

    /** Saves a run in progress and the options, then ends the process (the windowed client only). */
    @Override
    public void exitGame() {
        if (runInProgress) {
            saveGame();
        }
        saveOptions();
        if (headless) {
            exitRequested = true;
            return;
        }
        shutdownAndExit();
    }

    void shutdownAndExit() {
        closeMultiplayer();
        try {
            saveWriter.close();
        } catch (IOException exception) {
            System.err.println("Could not finish writing saves: " + exception.getMessage());
        }
        input.close();
        music.stop();
        if (loopTimer != null) {
            loopTimer.stop();
        }
        if (frame != null) {
            frame.dispose();
        }
        System.exit(0);
    }

    @Override
    public void clampLoadSelection() {
        int count = loadSaveSlotCount();
        ui.loadMenuIndex = count == 0 ? 0 : Math.max(0, Math.min(count - 1, ui.loadMenuIndex));
        int rows = loadVisibleRows();
        if (ui.loadMenuIndex < ui.loadScroll) {
            ui.loadScroll = ui.loadMenuIndex;
        } else if (ui.loadMenuIndex >= ui.loadScroll + rows) {
            ui.loadScroll = ui.loadMenuIndex - rows + 1;
        }
        ui.loadScroll = Math.max(0, Math.min(Math.max(0, count - rows), ui.loadScroll));
    }

    @Override
    public void loadGameFromSelectedSlot() {
        loadGameFromSaveSlot(ui.loadMenuIndex);
    }

    /** A new run starts unnamed; {@link #openFirstSaveNaming()} names it after the Prism Warden. */
    @Override
    public void startGame() {
        beginNewRun();
    }

    @Override
    public void activatePauseMenuItem(int pauseMenuIndex) {
        ui.pauseMenuIndex = pauseMenuIndex;
        switch (pauseMenuIndex) {
            case PAUSE_RESUME -> setState(GameState.PLAYING);
            case PAUSE_CHARACTER -> openRunPanel(GameState.CHARACTER);
            case PAUSE_GEAR -> openRunPanel(GameState.GEAR);
            case PAUSE_PASSIVES -> openRunPanel(GameState.SKILLS);
            case PAUSE_ACTIONS -> openRunPanel(GameState.ACTIVE_SKILLS);
            case PAUSE_MAPS -> openRunPanel(GameState.MAPS);
            case PAUSE_ACHIEVEMENTS -> openAchievementsScreen();
            case PAUSE_OPTIONS -> openMenuPanel(GameState.OPTIONS);
            case PAUSE_KEY_BINDINGS -> openMenuPanel(GameState.KEY_BINDINGS);
            case PAUSE_HUD_LAYOUT -> openMenuPanel(GameState.EDIT_HUD_LAYOUT);
            case PAUSE_ABANDON -> setState(GameState.CONFIRM_ABANDON);
            case PAUSE_SAVE -> {
                saveGame();
                showStatus(campaign.savePath == null ? Text.t("select.loadLocked") : Text.t("save.saved", "Game saved"));
            }
            case PAUSE_EXIT -> setState(RunExitConfirmationPolicy.requiresConfirmation(GameState.PAUSED)
                    ? GameState.CONFIRM_EXIT : GameState.SELECT_SHAPE);
            default -> {
            }
        }
    }

    /** Options, key bindings and the HUD editor remember where they were opened from. */
    void openMenuPanel(GameState target) {
        ui.menuPanelReturnState = ui.state;
        if (target == GameState.OPTIONS) {
            selectOptionsTab(ui.optionsTab);
        }
        if (target == GameState.KEY_BINDINGS) {
            ui.bindingMenuIndex = 0;
            ui.bindingSlot = 0;
            ui.waitingForBinding = false;
        }
        ui.state = target;
        if (target == GameState.EDIT_HUD_LAYOUT) {
            openHudLayoutEditor();
        }
        clearPressedKeys();
    }

    @Override
    public void closeDevMenu(String message) {
        ui.state = ui.stateBeforeDevMenu;
        showProfilerMessage(message);
    }

    // ---- options editing -------------------------------------------------------------------

    /** Left/Right on the selected option: volumes move by delta, choices step by its sign. */
    @Override
    public void adjustSelectedOption(double delta) {
        int index = ui.optionsIndex;
        if (OptionsMenuModel.isVolume(index)) {
            setVolume(index, volume(index) + delta);
        } else if (OptionsMenuModel.controlKind(index) == OptionsMenuModel.ControlKind.CHOICE) {
            stepChoice(index, delta < 0 ? -1 : 1);
        } else if (OptionsMenuModel.controlKind(index) == OptionsMenuModel.ControlKind.TOGGLE) {
            toggleOption(index);
        } else {
            return;
        }
        applyOptionSideEffects();
        playSelectionMoveCue();
    }

    /** Enter on the selected option: toggles flip, choices step forward, Back closes the menu. */
    @Override
    public void toggleSelectedOption() {
        int index = ui.optionsIndex;
        switch (OptionsMenuModel.controlKind(index)) {
            case ACTION -> {
                closeOptionsMenu();
                return;
            }
            case TOGGLE -> toggleOption(index);
            case CHOICE -> {
                if (OptionsMenuModel.isVolume(index)) {
                    setVolume(index, volume(index) >= 1.0 ? 0.0 : Math.min(1.0, volume(index) + 0.25));
                } else {
                    stepChoice(index, 1);
                }
            }
        }
        applyOptionSideEffects();
        playButtonActivationCue();
    }

    double volume(int index) {
        return switch (index) {
            case 4 -> musicVolume;
            case 5 -> sfxVolume;
            case OptionsMenuModel.MASTER_VOLUME_INDEX -> options.masterVolume;
            case OptionsMenuModel.PLAYER_FEEDBACK_VOLUME_INDEX -> options.playerFeedbackVolume;
            case OptionsMenuModel.ENEMY_WARNING_VOLUME_INDEX -> options.enemyWarningVolume;
            case OptionsMenuModel.COMBAT_VOLUME_INDEX -> options.combatVolume;
            case OptionsMenuModel.AMBIENT_VOLUME_INDEX -> options.ambientVolume;
            case OptionsMenuModel.UI_VOLUME_INDEX -> options.uiVolume;
            default -> 0.0;
        };
    }

    void setVolume(int index, double value) {
        double v = Math.round(Math.max(0.0, Math.min(1.0, value)) * 100.0) / 100.0;
        switch (index) {
            case 4 -> musicVolume = v;
            case 5 -> sfxVolume = v;
            case OptionsMenuModel.MASTER_VOLUME_INDEX -> options.masterVolume = v;
            case OptionsMenuModel.PLAYER_FEEDBACK_VOLUME_INDEX -> options.playerFeedbackVolume = v;
            case OptionsMenuModel.ENEMY_WARNING_VOLUME_INDEX -> options.enemyWarningVolume = v;
            case OptionsMenuModel.COMBAT_VOLUME_INDEX -> options.combatVolume = v;
            case OptionsMenuModel.AMBIENT_VOLUME_INDEX -> options.ambientVolume = v;
            case OptionsMenuModel.UI_VOLUME_INDEX -> options.uiVolume = v;
            default -> {
            }
        }
    }

    void toggleOption(int index) {
        switch (index) {
            case 7 -> combatLogVisible = !combatLogVisible;
            case 8 -> musicInfoVisible = !musicInfoVisible;
            case 9 -> mapInfoVisible = !mapInfoVisible;
            case 10 -> hotkeyBarVisible = !hotkeyBarVisible;
            case 11 -> options.showEnemyDamageNumbers = !options.showEnemyDamageNumbers;
            case 12 -> options.showPlayerDamageNumbers = !options.showPlayerDamageNumbers;
            case 13 -> options.showShapeRegenNumbers = !options.showShapeRegenNumbers;
            case 14 -> options.showColorRegenNumbers = !options.showColorRegenNumbers;
            case 15 -> options.showDropNameLabels = !options.showDropNameLabels;
            case 16 -> options.tutorialsEnabled = !options.tutorialsEnabled;
            case OptionsMenuModel.HIGH_CONTRAST_INDEX -> options.highContrast = !options.highContrast;
            case OptionsMenuModel.REDUNDANT_CUES_INDEX -> options.redundantStateCues = !options.redundantStateCues;
            case OptionsMenuModel.REDUCED_FLASHES_INDEX -> options.reducedFlashes = !options.reducedFlashes;
            case OptionsMenuModel.SCREEN_SHAKE_INDEX -> options.screenShakeEnabled = !options.screenShakeEnabled;
            case OptionsMenuModel.AUDIO_CAPTIONS_INDEX -> options.audioCueCaptions = !options.audioCueCaptions;
            case OptionsMenuModel.MONO_AUDIO_INDEX -> options.monoAudio = !options.monoAudio;
            case OptionsMenuModel.MUTE_UNFOCUSED_INDEX -> options.muteWhenUnfocused = !options.muteWhenUnfocused;
            case OptionsMenuModel.PAUSE_UNFOCUSED_INDEX -> options.pauseWhenUnfocused = !options.pauseWhenUnfocused;
            case OptionsMenuModel.HOLD_REPEAT_INDEX -> options.holdToRepeatActions = !options.holdToRepeatActions;
            case OptionsMenuModel.WORLD_RESOURCE_BARS_INDEX -> options.showWorldResourceBars = !options.showWorldResourceBars;
            case OptionsMenuModel.CONTROLLER_SWAP_INDEX -> options.controllerSwapSticks = !options.controllerSwapSticks;
            case OptionsMenuModel.CONTROLLER_INVERT_INDEX -> options.controllerInvertAimY = !options.controllerInvertAimY;
            default -> {
            }
        }
    }

    /** Steps a multiple-choice option, wrapping at both ends. */
    void stepChoice(int index, int direction) {
        switch (index) {
            case 0 -> options.displayResolutionIndex = Math.floorMod(options.displayResolutionIndex + direction, RESOLUTIONS.length);
            case 1 -> options.displayMode = cycle(DisplayModePreference.values(), displayModePreference(), direction);
            case 2 -> options.fullscreenMonitorIndex = Math.floorMod(options.fullscreenMonitorIndex + direction,
                    monitorCount());
            case 3 -> options.uiScaleIndex = Math.floorMod(options.uiScaleIndex + direction, UI_SCALES.length);
            case 6 -> audioOutputDevice = "";
            case OptionsMenuModel.TEXT_SCALE_INDEX -> options.textScaleIndex = Math.floorMod(options.textScaleIndex + direction, TEXT_SCALES.length);
            case OptionsMenuModel.REDUCED_MOTION_INDEX -> {
                options.motionIntensityIndex = Math.floorMod(options.motionIntensityIndex + direction, 3);
                options.reducedMotion = options.motionIntensityIndex < 2;
            }
            case OptionsMenuModel.COLOR_VISION_INDEX -> options.colorVisionMode = cycle(ColorVisionMode.values(), options.colorVisionMode, direction);
            case OptionsMenuModel.ENEMY_TELEGRAPH_OPACITY_INDEX -> options.enemyTelegraphOpacityIndex = Math.floorMod(options.enemyTelegraphOpacityIndex + direction, 3);
            case OptionsMenuModel.FRIENDLY_EFFECT_OPACITY_INDEX -> options.friendlyEffectOpacityIndex = Math.floorMod(options.friendlyEffectOpacityIndex + direction, 3);
            case OptionsMenuModel.DAMAGE_WARNING_INTENSITY_INDEX -> options.damageWarningIntensityIndex = Math.floorMod(options.damageWarningIntensityIndex + direction, 3);
            case OptionsMenuModel.STATUS_ANIMATION_INTENSITY_INDEX -> options.statusAnimationIntensityIndex = Math.floorMod(options.statusAnimationIntensityIndex + direction, 3);
            case OptionsMenuModel.COMBAT_TEXT_DETAIL_INDEX -> options.combatTextDetailIndex = Math.floorMod(options.combatTextDetailIndex + direction, 3);
            case OptionsMenuModel.RENDER_BACKEND_INDEX -> options.renderBackend = cycle(dev.branolio.render.RenderBackendMode.values(), options.renderBackend, direction);
            case OptionsMenuModel.STEREO_WIDTH_INDEX -> options.stereoWidthIndex = Math.floorMod(options.stereoWidthIndex + direction, 3);
            case OptionsMenuModel.DYNAMIC_RANGE_INDEX -> options.dynamicRangeIndex = Math.floorMod(options.dynamicRangeIndex + direction, 3);
            case OptionsMenuModel.WORLD_EFFECT_DENSITY_INDEX -> options.worldEffectDensityIndex = Math.floorMod(options.worldEffectDensityIndex + direction, 3);
            case OptionsMenuModel.CURSOR_SIZE_INDEX -> options.cursorSizeIndex = Math.floorMod(options.cursorSizeIndex + direction, 3);
            case OptionsMenuModel.CURSOR_COLOR_INDEX -> options.cursorColorIndex = Math.floorMod(options.cursorColorIndex + direction, CURSOR_COLORS.length);
            case OptionsMenuModel.CURSOR_TRAIL_INDEX -> options.cursorTrailIntensityIndex = Math.floorMod(options.cursorTrailIntensityIndex + direction, 3);
            case OptionsMenuModel.COMBAT_CONTRAST_INDEX -> options.combatContrastIndex = Math.floorMod(options.combatContrastIndex + direction, 3);
            case OptionsMenuModel.NOTIFICATION_DURATION_INDEX -> options.notificationDurationIndex = Math.floorMod(options.notificationDurationIndex + direction, 3);
            case OptionsMenuModel.MINIMAP_ZOOM_INDEX -> options.minimapZoomIndex = Math.floorMod(options.minimapZoomIndex + direction, 3);
            case OptionsMenuModel.MINIMAP_PIP_SCALE_INDEX -> options.minimapPipScaleIndex = Math.floorMod(options.minimapPipScaleIndex + direction, 3);
            case OptionsMenuModel.INPUT_PROMPTS_INDEX -> options.inputPromptMode = cycle(dev.branolio.ui.InputPromptMode.values(), options.inputPromptMode, direction);
            case OptionsMenuModel.JVM_MEMORY_LIMIT_INDEX -> options.jvmMemoryLimit = cycle(JvmMemoryLimit.values(), options.jvmMemoryLimit, direction);
            case OptionsMenuModel.RENDER_CACHE_QUALITY_INDEX -> options.renderCacheQuality = cycle(dev.branolio.render.RenderCacheQuality.values(), options.renderCacheQuality, direction);
            case OptionsMenuModel.SOFTWARE_FRAME_QUALITY_INDEX -> options.softwareFrameQuality = cycle(dev.branolio.render.SoftwareFrameQuality.values(), options.softwareFrameQuality, direction);
            case OptionsMenuModel.CONTROLLER_DEADZONE_INDEX -> options.controllerDeadzonePercent = Math.max(5, Math.min(45, options.controllerDeadzonePercent + direction * 1));
            case OptionsMenuModel.COLOR_SCHEME_INDEX -> options.colorScheme = cycle(dev.branolio.ui.UiColorScheme.values(), options.colorScheme, direction);
            default -> {
            }
        }
    }

    /** Monitors to choose from; a headless environment has none, so one is assumed. */
    static int monitorCount() {
        return java.awt.GraphicsEnvironment.isHeadless() ? 1 : Math.max(1, PresentationSupport.fullscreenDevices().length);
    }

    static final String[] CURSOR_COLOR_LABELS = {"White", "Cyan", "Yellow", "Magenta"};
    static final Color[] CURSOR_COLORS = {Color.WHITE, Color.CYAN, Color.YELLOW, Color.MAGENTA};

    static <E extends Enum<E>> E cycle(E[] values, E current, int direction) {
        int index = current == null ? 0 : current.ordinal();
        return values[Math.floorMod(index + direction, values.length)];
    }

    /** Pushes option values into the services that read them live. */
    void applyOptionSideEffects() {
        UiTheme.setColorScheme(options.colorScheme);
        UiTheme.setTextScale(TEXT_SCALES[Math.floorMod(options.textScaleIndex, TEXT_SCALES.length)]);
        input.configure(options.controllerDeadzonePercent / 100.0, options.controllerSwapSticks,
                options.controllerInvertAimY);
    }

    void setSelectedVolumeFromClick(int clickX) {
        int index = ui.optionsIndex;
        Rectangle bar = optionsRenderer.volumeBarBounds(this, index);
        if (bar.width > 0) {
            setVolume(index, (clickX - bar.x) / (double) bar.width);
        }
    }

    // ---- gear, maps and build actions ------------------------------------------------------

    @Override
    public void selectDashUpgrade(int index) {
        actionsWorkspace.selectedDashUpgrade = index;
    }

    final PassiveBoardController passiveBoard = new PassiveBoardController();
    final Set<String> activatedPassivePortRoutes = new HashSet<>();
    final PassiveBoardController.Source passiveSource = new PassiveBoardController.Source() {
        @Override public SkillNode[] skillTree() { return skillTree; }
        @Override public Set<String> activatedPassivePortRoutes() { return activatedPassivePortRoutes; }
        @Override public ShapeChoice selectedShape() { return selectedShape; }
    };

    @Override
    public void activateGameOverReturn() {
        if (runInProgress && campaign.nexusUnlocked) {
            // Once the nexus is unlocked a defeat reforms the shape there instead of ending the run.
            enterNexus(Text.t("nexus.respawn.title"), Text.t("nexus.respawn.body"), true);
            return;
        }
        setState(GameState.SELECT_SHAPE);
    }

    String gameOverReturnLabel() {
        return runInProgress && campaign.nexusUnlocked ? Text.t("gameover.returnNexus") : Text.t("button.returnShapeSelect");
    }

    @Override
    public void copyRunReportToClipboard() {
        String report = RunBuildReportFormatter.format(buildReportSnapshot());
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(report), null);
            showStatus(Text.t("button.copyDiagnostics"));
        } catch (RuntimeException unavailable) {
            showStatus(unavailable.getMessage() == null ? "Clipboard unavailable" : unavailable.getMessage());
        }
    }

    RunBuildReportFormatter.Snapshot buildReportSnapshot() {
        boolean[] unlocked = new boolean[activeSkills.length];
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = isSkillUnlocked(i);
        }
        return new RunBuildReportFormatter.Snapshot(selectedShape, level, (int) Math.round(red()),
                (int) Math.round(green()), (int) Math.round(blue()), (int) Math.round(yellow()), maxShape(),
                shapeRegenPerSecond(), maxColor(), colorRegenPerSecond(), strikeDamage(), critChance(),
                playerMoveSpeed(), movement.dashTier10Choice, inventory.equippedCore, inventory.equippedPeripherals,
                skillSlots, activeSkills, unlocked, skillTree, activatedPassivePortRoutes);
    }

    @Override
    public void scrollGameOverDamage(int delta) {
        scrollGameOverRecap(delta);
    }

    // =====================================================================================
    // MenuInputRouter.Source: layouts shared by drawing and hit-testing
    // =====================================================================================

    @Override
    public Rectangle mainLoadGameButtonBounds() {
        return MainMenuLayout.action(uiWidth(), uiHeight(), 0, 0);
    }

    @Override
    public Rectangle mainOptionsButtonBounds() {
        return MainMenuLayout.action(uiWidth(), uiHeight(), 1, 0);
    }

    @Override
    public Rectangle mainKeyBindingsButtonBounds() {
        return MainMenuLayout.action(uiWidth(), uiHeight(), 0, 1);
    }

    @Override
    public Rectangle mainHudLayoutButtonBounds() {
        return MainMenuLayout.action(uiWidth(), uiHeight(), 1, 1);
    }

    Rectangle mainChangelogButtonBounds() {
        return MainMenuLayout.action(uiWidth(), uiHeight(), 0, 2);
    }

    @Override
    public Rectangle mainExitButtonBounds() {
        return MainMenuLayout.action(uiWidth(), uiHeight(), 1, 2);
    }

    /** Shape cards sit side by side above the menu buttons, centred. */
    @Override
    public Rectangle shapeSelectCardBounds(int index) {
        int w = uiWidth();
        int h = uiHeight();
        int count = shapeChoiceCount();
        int cardW = Math.max(170, (int) Math.round(w * 0.155));
        int cardH = Math.max(180, (int) Math.round(h * 0.265));
        int gap = Math.max(16, (int) Math.round(w * 0.018));
        int total = count * cardW + (count - 1) * gap;
        int top = (int) Math.round(h * 0.2);
        return new Rectangle(w / 2 - total / 2 + index * (cardW + gap), top, cardW, cardH);
    }

    @Override
    public Rectangle loadBackButtonBounds() {
        return backButtonBounds();
    }

    @Override
    public int loadScroll() {
        return ui.loadScroll;
    }

    @Override
    public Rectangle loadSlotBounds(int row) {
        return slotBounds(row);
    }

    @Override
    public Rectangle saveNameInputBounds() {
        return inputBounds();
    }

    @Override
    public Rectangle shapeConfirmBackBounds() {
        Rectangle panel = shapeConfirmPanelBounds();
        return new Rectangle(panel.x + panel.width / 2 - 236, panel.y + panel.height - 66, 220, 46);
    }

    @Override
    public Rectangle shapeConfirmStartBounds() {
        Rectangle panel = shapeConfirmPanelBounds();
        return new Rectangle(panel.x + panel.width / 2 + 16, panel.y + panel.height - 66, 220, 46);
    }

    /** Arrow buttons on the panel's left (-1) and right (+1) edges cycle the shape. */
    @Override
    public Rectangle shapeConfirmCycleBounds(int step) {
        Rectangle panel = shapeConfirmPanelBounds();
        int size = 44;
        int y = panel.y + panel.height / 2 - size / 2;
        return step < 0 ? new Rectangle(panel.x - size - 12, y, size, size)
                : new Rectangle(panel.x + panel.width + 12, y, size, size);
    }

    @Override
    public Rectangle pauseMenuItemBounds(int index) {
        int visual = PauseMenuNavigation.visual(index, pauseMenuItemCount());
        int columns = 7;
        int cellW = Math.max(120, Math.min(176, (uiWidth() - 160) / columns));
        int cellH = 54;
        int gap = 10;
        int gridW = columns * cellW + (columns - 1) * gap;
        int x0 = uiWidth() / 2 - gridW / 2;
        int y0 = (int) Math.round(uiHeight() * 0.36);
        int row = visual / columns;
        int column = visual % columns;
        return new Rectangle(x0 + column * (cellW + gap), y0 + row * (cellH + gap), cellW, cellH);
    }

    @Override
    public Rectangle optionRowBounds(int row) {
        return OptionsMenuModel.visible(ui.optionsTab, row) ? optionsRenderer.rowBounds(this, row)
                : new Rectangle(-10000, -10000, 0, 0);
    }

    @Override
    public Rectangle optionTabBounds(int tab) {
        return optionsRenderer.tabBounds(this, tab);
    }

    @Override
    public Rectangle optionBackButtonBounds() {
        return optionsRenderer.backButtonBounds(this);
    }

    /** A menu button centred horizontally whose baseline row is given in 720p layout units. */
    @Override
    public Rectangle menuItemBounds(int id) {
        int width = 300;
        int height = 46;
        return new Rectangle(uiWidth() / 2 - width / 2, scaledY(id) - height + 12, width, height);
    }

    int scaledY(int y720) {
        return (int) Math.round(y720 * uiHeight() / 720.0);
    }

    @Override
    public boolean bulkScrapConfirmation() {
        return inventory.pendingBulkScrapRarity != null;
    }

    @Override
    public Rectangle bulkScrapCancelButtonBounds() {
        return menuItemBounds(374);
    }

    @Override
    public Rectangle bulkScrapConfirmButtonBounds() {
        return menuItemBounds(434);
    }

    @Override
    public Rectangle gameOverNewRunButtonBounds() {
        return new Rectangle(uiWidth() / 2 - 150, gameOverButtonsTop(), 300, 46);
    }

    @Override
    public Rectangle gameOverRetryBotRunButtonBounds() {
        return new Rectangle(uiWidth() / 2 + 160, gameOverButtonsTop() + 56, 300, 46);
    }

    @Override
    public Rectangle gameOverCopyReportButtonBounds() {
        return new Rectangle(uiWidth() / 2 - 150, gameOverButtonsTop() + 56, 300, 46);
    }

    @Override
    public boolean devMode() {
        return Boolean.getBoolean("branolio.dev");
    }

    @Override
    public Rectangle bindingItemBounds(int bindingIndex) {
        return keyBindingsRenderer.itemBounds(this, bindingIndex);
    }

    @Override
    public Rectangle bindingSlotBounds(int bindingIndex, int slot) {
        return keyBindingsRenderer.slotBounds(this, bindingIndex, slot);
    }

    // ---- run panel hit areas (the panels' own renderers come with their areas) ---------------

    Rectangle runPanelBounds() {
        Rectangle content = overlayContentBounds();
        return new Rectangle(content.x + 40, content.y + 70, content.width - 80, content.height - 150);
    }

    @Override
    public Rectangle passiveTreeViewportBounds() {
        return runPanelBounds();
    }

    @Override
    public boolean passiveWasDragged() {
        return passiveWorkspace.wasDragged;
    }

    @Override
    public int skillTreeCount() {
        return skillTree.length;
    }

    @Override
    public int passiveScreenX(int index) {
        Rectangle viewport = passiveTreeViewportBounds();
        return (int) Math.round(viewport.x + viewport.width / 2.0 + passiveWorkspace.panX
                + skillTree[index].x * passiveWorkspace.zoom);
    }

    @Override
    public int passiveScreenY(int index) {
        Rectangle viewport = passiveTreeViewportBounds();
        return (int) Math.round(viewport.y + viewport.height / 2.0 + passiveWorkspace.panY
                + skillTree[index].y * passiveWorkspace.zoom);
    }

    /** The board port under the pointer as PassiveBoardSupport.passivePortClickCode(node, port); -1 for none. */
    @Override
    public int passivePortRouteAt(int x, int y) {
        for (int index = 0; index < skillTree.length; index++) {
            for (int port = 0; PassiveBoardService.isPortOwner(skillTree[index])
                    && port < PassiveBoardGeometry.portCount(skillTree[index]); port++) {
                Point point = PassiveBoardGeometry.portWorldPoint(skillTree[index], port);
                if (Math.hypot(x - screenX(point.x), y - screenY(point.y)) <= Math.max(10.0, 16.0 * passiveZoom())) {
                    return PassiveBoardSupport.passivePortClickCode(index, port);
                }
            }
        }
        return -1;
    }

    int nodeIndex(String id) {
        for (int index = 0; index < skillTree.length; index++) {
            if (skillTree[index].id.equals(id)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public double passiveZoom() {
        return passiveWorkspace.zoom;
    }

    Rectangle actionsPanelBounds() {
        Rectangle panel = runPanelBounds();
        return new Rectangle(panel.x, panel.y, (int) (panel.width * 0.58), panel.height);
    }

    @Override
    public Rectangle dashUpgradeButtonBounds() {
        Rectangle panel = runPanelBounds();
        return new Rectangle(panel.x + panel.width - 240, panel.y + panel.height - 60, 220, 44);
    }

    @Override
    public Rectangle activeGlyphSocketButtonBounds() {
        Rectangle panel = runPanelBounds();
        return new Rectangle(panel.x + (int) (panel.width * 0.6), panel.y + panel.height - 60, 200, 44);
    }

    @Override
    public Rectangle activeGlyphSocketRefundButtonBounds() {
        Rectangle socket = activeGlyphSocketButtonBounds();
        return new Rectangle(socket.x + socket.width + 12, socket.y, 160, socket.height);
    }

    @Override
    public Rectangle activeSkillTreePanelBounds() {
        return actionsPanelBounds();
    }

    @Override
    public Rectangle dashUpgradeNodeBounds(int upgrade) {
        Rectangle dash = dashSkillNodeBounds();
        return new Rectangle(dash.x + (upgrade + 1) * (dash.width + 12), dash.y, dash.width, dash.height);
    }

    @Override
    public Rectangle activeSkillTreeNodeBounds(int index) {
        Rectangle panel = actionsPanelBounds();
        int w = CharacterBuildSupport.activeSkillNodeWidth();
        int h = CharacterBuildSupport.activeSkillNodeHeight();
        int columns = Math.max(1, (panel.width - 48) / (w + 12));
        return new Rectangle(panel.x + 24 + (index % columns) * (w + 12), panel.y + 60 + (index / columns) * (h + 16), w, h);
    }

    // =====================================================================================
    // MenuActionDispatcher.Source (adapter: its void requestFocusInWindow clashes with Component's)
    // =====================================================================================

    final class MenuActions implements MenuActionDispatcher.Source {
        @Override public void setState(GameState state) { GamePanel.this.setState(state); }
        @Override public void setMenuIndex(int index) { GamePanel.this.setMenuIndex(index); }
        @Override public void setLoadMenuIndex(int index) { GamePanel.this.setLoadMenuIndex(index); clampLoadSelection(); }
        @Override public void setPauseMenuIndex(int index) { GamePanel.this.setPauseMenuIndex(index); }
        @Override public void setOptionsIndex(int index) { GamePanel.this.setOptionsIndex(index); }
        @Override public void setOptionsTab(int tab) {
            OptionsMenuModel.Tab[] tabs = OptionsMenuModel.Tab.values();
            selectOptionsTab(tabs[Math.floorMod(tab, tabs.length)]);
            playTabSwitchCue();
        }
        @Override public int pendingScrapIndex() { return GamePanel.this.pendingScrapIndex(); }
        @Override public void setPendingScrapIndex(int index) { GamePanel.this.setPendingScrapIndex(index); }
        @Override public int pendingMapScrapIndex() { return GamePanel.this.pendingMapScrapIndex(); }
        @Override public void setPendingMapScrapIndex(int index) { GamePanel.this.setPendingMapScrapIndex(index); }
        @Override public Rarity pendingBulkScrapRarity() { return GamePanel.this.pendingBulkScrapRarity(); }
        @Override public void setPendingBulkScrapRarity(Rarity rarity) { GamePanel.this.setPendingBulkScrapRarity(rarity); }
        @Override public int pendingPermanentEtchIndex() { return GamePanel.this.pendingPermanentEtchIndex(); }
        @Override public int pendingPermanentEtchEquipmentSlot() { return GamePanel.this.pendingPermanentEtchEquipmentSlot(); }
        @Override public void clearPendingPermanentEtch() { GamePanel.this.clearPendingPermanentEtch(); }
        @Override public int selectedActiveSkill() { return GamePanel.this.selectedActiveSkill(); }
        @Override public int selectedModifier() { return GamePanel.this.selectedModifier(); }
        @Override public void setSelectedActiveSkill(int index) { GamePanel.this.setSelectedActiveSkill(index); }
        @Override public void setSelectedDashUpgradeIndex(int index) { GamePanel.this.setSelectedDashUpgradeIndex(index); }
        @Override public void setSelectedModifier(int index) { GamePanel.this.setSelectedModifier(index); }
        @Override public void setBindingMenuIndex(int index) { GamePanel.this.setBindingMenuIndex(index); }
        @Override public void setBindingSlot(int slot) { GamePanel.this.setBindingSlot(slot); }
        @Override public void setWaitingForBinding(boolean waiting) { GamePanel.this.setWaitingForBinding(waiting); }
        @Override public void setInventoryIndex(int index) { GamePanel.this.setInventoryIndex(index); }
        @Override public void setSelectedEquippedSlot(int slot) { GamePanel.this.setSelectedEquippedSlot(slot); }
        @Override public void setSelectedSkillNode(int index) {
            passiveWorkspace.previousSelectedNode = passiveWorkspace.selectedNode;
            passiveWorkspace.previousNodeTraceUntil = frameCounter + 40;
            passiveWorkspace.selectedNode = index;
        }
        @Override public void openLoadGameScreen() { GamePanel.this.openLoadGameScreen(); }
        @Override public void openOptionsFromMainMenu() { openMenuPanel(GameState.OPTIONS); }
        @Override public void openKeyBindingsFromMainMenu() { openMenuPanel(GameState.KEY_BINDINGS); }
        @Override public void openHudLayoutFromMainMenu() { openMenuPanel(GameState.EDIT_HUD_LAYOUT); }
        @Override public void closeOptionsMenu() { GamePanel.this.closeOptionsMenu(); }
        @Override public void exitGame() { GamePanel.this.exitGame(); }
        @Override public void loadGameFromSaveSlot(int index) { GamePanel.this.loadGameFromSaveSlot(index); }
        @Override public void requestFocusInWindow() { GamePanel.this.requestFocusInWindow(); }
        @Override public void startGame() { GamePanel.this.startGame(); }
        @Override public void activatePauseMenuItem(int index) { GamePanel.this.activatePauseMenuItem(index); }
        @Override public void activateDevMenuAction(int index) { GamePanel.this.activateDevMenuAction(index); }
        @Override public void setSelectedVolumeFromClick(int x) { GamePanel.this.setSelectedVolumeFromClick(x); applyOptionSideEffects(); }
        @Override public void toggleSelectedOption() { GamePanel.this.toggleSelectedOption(); }
        @Override public void spawnSelectedPortalInWorld() { GamePanel.this.spawnSelectedPortalInWorld(); }
        @Override public void scrapSelectedMapPortal() { GamePanel.this.scrapSelectedMapPortal(); }
        @Override public void scrapInventoryItem(int index) { GamePanel.this.scrapInventoryItem(index); }
        @Override public void scrapInventoryItemsByRarity(Rarity rarity) { GamePanel.this.scrapInventoryItemsByRarity(rarity); }
        @Override public void applyHeldGearModToEquippedSlot(int slot, boolean etch) { GamePanel.this.applyHeldGearModToEquippedSlot(slot, etch); }
        @Override public void applyHeldGearModToInventoryItem(int index, boolean etch) { GamePanel.this.applyHeldGearModToInventoryItem(index, etch); }
        @Override public void activateGameOverReturn() { GamePanel.this.activateGameOverReturn(); }
        @Override public void retryBotRun() { GamePanel.this.retryBotRun(); }
        @Override public void copyRunReportToClipboard() { GamePanel.this.copyRunReportToClipboard(); }
        @Override public boolean handleGearControlClick(int x, int y) { return GamePanel.this.handleGearControlClick(x, y); }
        @Override public void buySelectedSkillNode() { GamePanel.this.buySelectedSkillNode(); }
        @Override public void activatePassivePortRoute(int node) { GamePanel.this.activatePassivePortRoute(node); }
        @Override public void selectDashUpgrade(int index) { GamePanel.this.selectDashUpgrade(index); }
        @Override public boolean isSkillUnlocked(int skillId) { return GamePanel.this.isSkillUnlocked(skillId); }
        @Override public void buySelectedActiveModifier() { GamePanel.this.buySelectedActiveModifier(); }
        @Override public void openSelectedActiveGlyphSocket() { GamePanel.this.openSelectedActiveGlyphSocket(); }
        @Override public void refundSelectedActiveGlyphSocket() { GamePanel.this.refundSelectedActiveGlyphSocket(); }
        @Override public void playButtonActivationCue() { GamePanel.this.playButtonActivationCue(); }
    }

    void loadGameFromSaveSlot(int index) {
        if (index < 0 || index >= ui.loadSaveSlots.size()) {
            return;
        }
        ui.loadMenuIndex = index;
        SaveSlotInfo slot = ui.loadSaveSlots.get(index);
        if (saveLoad.load(slot.path, this)) {
            campaign.selectSave(slot.path, slot.saveName);
        }
    }

    // =====================================================================================
    // Screen renderer sources (main menu, load, name save, options, key bindings)
    // =====================================================================================

    @Override
    public int uiWidth() {
        int w = getWidth();
        return w > 0 ? w : VIEW_WIDTH;
    }

    @Override
    public int uiHeight() {
        int h = getHeight();
        return h > 0 ? h : VIEW_HEIGHT;
    }

    @Override
    public long animationTick() {
        return frameCounter;
    }

    @Override
    public int mouseX() {
        return mouseX;
    }

    @Override
    public int mouseY() {
        return mouseY;
    }

    @Override
    public boolean pointerOwnsFocus() {
        return pointerOwnsFocus && mouseInside;
    }

    @Override
    public Rectangle shapeConfirmPanelBounds() {
        int w = uiWidth();
        int h = uiHeight();
        int panelW = Math.min(1180, w - 160);
        int panelH = (int) Math.round(h * 0.78);
        return new Rectangle(w / 2 - panelW / 2, (int) Math.round(h * 0.07), panelW, panelH);
    }

    @Override
    public Rectangle shapeConfirmColumn(Rectangle panel, int column) {
        return PresentationSupport.shapeConfirmColumn(panel, column);
    }

    @Override
    public Rectangle guidedFirstPortalBounds() {
        Rectangle panel = shapeConfirmPanelBounds();
        return new Rectangle(panel.x + 28, panel.y + panel.height - 62, 250, 38);
    }

    @Override
    public boolean guidedFirstPortal() {
        return campaign.guidedFirstPortal;
    }

    @Override
    public void drawTitleCardText(Graphics2D d, String value, int baseline, int size) {
        Font font = UiTheme.scaledFont(new Font("Arial", Font.BOLD, size));
        d.setFont(font);
        int x = uiWidth() / 2 - d.getFontMetrics().stringWidth(value) / 2;
        d.setColor(UiTheme.withAlpha(UiTheme.ACCENT, 90));
        d.drawString(value, x + 3, baseline + 3);
        drawOutlinedString(d, value, x, baseline, font, UiTheme.TEXT_PRIMARY, UiTheme.withAlpha(Color.BLACK, 180));
    }

    @Override
    public void drawCenteredText(Graphics2D d, String value, int baseline, Font font, Color color) {
        PresentationSupport.drawCenteredText(d, value, baseline, font, color, 0, uiWidth());
    }

    @Override
    public void drawCenteredText(Graphics2D d, String value, int baseline, Font font, Color color, int x, int width) {
        PresentationSupport.drawCenteredText(d, value, baseline, font, color, x, width);
    }

    /**
     * MainMenuRenderer passes (lineHeight, maxLines) and NameSaveScreenRenderer (maxLines,
     * lineHeight); both name the same two numbers, so the smaller is the line count.
     */
    @Override
    public void drawWrappedText(Graphics2D d, String value, int x, int y, int width, int a, int b) {
        int maxLines = Math.min(a, b);
        int lineHeight = Math.max(a, b);
        if (d.getFont() == null || d.getFont().getSize() > 40) {
            d.setFont(UiTheme.BODY);
        }
        d.setColor(UiTheme.TEXT_SECONDARY);
        List<String> lines = PresentationSupport.wrappedTextLines(d, value == null ? "" : value, width);
        for (int line = 0; line < lines.size() && line < maxLines; line++) {
            String text = lines.get(line);
            if (line == maxLines - 1 && line < lines.size() - 1) {
                text = fitText(d, text + " …", width);
            }
            d.drawString(text, x, y + line * lineHeight);
        }
    }

    @Override
    public void drawFooterHint(Graphics2D d, String value, int baseline) {
        FooterHintRenderer.draw(d, value, baseline, overlayContentBounds(), uiWidth(), uiAccentColor());
    }

    @Override
    public void drawOverlay(Graphics2D d) {
        d.setColor(UiTheme.BACKDROP);
        d.fillRect(0, 0, uiWidth(), uiHeight());
    }

    @Override
    public void drawSoftInfoCard(Graphics2D d, int x, int y, int width, int height, Color accent) {
        d.setColor(UiTheme.SHADOW);
        d.fillRoundRect(x + 4, y + 6, width, height, 12, 12);
        d.setColor(UiTheme.tintedSurface(accent, 0.12, 236));
        d.fillRoundRect(x, y, width, height, 12, 12);
        d.setStroke(new BasicStroke(1.6f));
        d.setColor(UiTheme.withAlpha(accent, 170));
        d.drawRoundRect(x, y, width, height, 12, 12);
    }

    @Override
    public void drawMenuShape(Graphics2D d, ShapeChoice shape, double centerX, double centerY, int size,
            double scaleX, double scaleY, Color color, double rotation) {
        shapeSprites.drawShape(d, shape, centerX, centerY, size, scaleX, scaleY, color, rotation, false, false, frameCounter);
    }

    @Override
    public void drawMainLoadGameButton(Graphics2D d) {
        drawMainButton(d, mainLoadGameButtonBounds(), Text.t("menu.loadGame", "Load Game"), hasAnySave());
    }

    @Override
    public void drawMainOptionsButton(Graphics2D d) {
        drawMainButton(d, mainOptionsButtonBounds(), Text.t("menu.options"), true);
    }

    @Override
    public void drawMainKeyBindingsButton(Graphics2D d) {
        drawMainButton(d, mainKeyBindingsButtonBounds(), Text.t("panel.keybindings"), true);
    }

    @Override
    public void drawMainHudLayoutButton(Graphics2D d) {
        drawMainButton(d, mainHudLayoutButtonBounds(), Text.t("menu.hudLayout", "HUD Layout"), true);
    }

    @Override
    public void drawMainChangelogButton(Graphics2D d) {
        drawMainButton(d, mainChangelogButtonBounds(), Text.t("menu.changelog", "Changelog"), false);
    }

    @Override
    public void drawMainExitButton(Graphics2D d) {
        drawMainButton(d, mainExitButtonBounds(), Text.t("button.exit"), true);
    }

    private void drawMainButton(Graphics2D d, Rectangle bounds, String label, boolean enabled) {
        boolean hover = enabled && pointerOwnsFocus() && bounds.contains(mouseX, mouseY);
        d.setColor(hover ? UiTheme.SURFACE_SELECTED : UiTheme.withAlpha(UiTheme.SURFACE_RAISED, enabled ? 235 : 140));
        d.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
        d.setStroke(new BasicStroke(hover ? 2.2f : 1.4f));
        d.setColor(hover ? UiTheme.ACCENT : UiTheme.BORDER_NEUTRAL);
        d.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
        d.setFont(UiTheme.CONTROL);
        d.setColor(enabled ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_DISABLED);
        String text = fitText(d, label, bounds.width - 16);
        FontMetrics metrics = d.getFontMetrics();
        d.drawString(text, bounds.x + (bounds.width - metrics.stringWidth(text)) / 2,
                bounds.y + (bounds.height + metrics.getAscent() - metrics.getDescent()) / 2);
    }

    /** Primary stats of the shape as labelled rows. */
    @Override
    public void drawShapeConfirmStats(Graphics2D d, ShapeChoice shape, int x, int y) {
        int row = 0;
        for (PrimaryStat stat : PrimaryStat.colorValues()) {
            int value = CharacterBuildSupport.shapeBasePrimaryStat(shape, stat);
            d.setFont(UiTheme.BODY_STRONG);
            d.setColor(stat.color);
            d.drawString(stat.label, x, y + row * 26);
            d.setColor(UiTheme.TEXT_PRIMARY);
            d.drawString(Integer.toString(value), x + 120, y + row * 26);
            row++;
        }
    }

    @Override
    public void drawShapeIdentity(Graphics2D d, ShapeChoice shape, int x, int y, int width) {
        ShapeTemplate template = ShapeTemplates.get(shape);
        d.setFont(UiTheme.SUBHEADING);
        d.setColor(template.selectionColor);
        d.drawString(fitText(d, template.identityTitle, width), x, y);
        d.setFont(UiTheme.BODY);
        drawWrappedText(d, template.identityText, x, y + 24, width, 19, 4);
    }

    @Override
    public void drawShapeConfirmSkill(Graphics2D d, ShapeChoice shape, int x, int y) {
        ShapeTemplate template = ShapeTemplates.get(shape);
        d.setFont(UiTheme.SUBHEADING);
        d.setColor(UiTheme.TEXT_PRIMARY);
        d.drawString(Text.t("confirm.actions", "Actions"), x, y);
        d.setFont(UiTheme.BODY);
        for (int index = 0; index < template.skillTemplates.length && index < 4; index++) {
            ShapeTemplate.SkillTemplate skill = template.skillTemplates[index];
            d.setColor(skill.color);
            d.drawString(skill.input + "  " + Text.t(skill.nameKey), x, y + 26 + index * 22);
        }
    }

    @Override
    public void drawShapeDerivedStats(Graphics2D d, ShapeChoice shape, int x, int y) {
        int shapePoints = CharacterBuildSupport.shapeBasePrimaryStat(shape, PrimaryStat.GREEN);
        int colorPoints = CharacterBuildSupport.shapeBasePrimaryStat(shape, PrimaryStat.BLUE);
        d.setFont(UiTheme.BODY);
        d.setColor(UiTheme.TEXT_SECONDARY);
        d.drawString(Text.t("stat.maxShape", "Max Shape") + "  "
                + (int) CharacterBuildSupport.startingMaxShape(shapePoints), x, y);
        d.drawString(Text.t("stat.maxColor", "Max Color") + "  "
                + (int) CharacterBuildSupport.startingMaxColor(colorPoints), x, y + 22);
    }

    @Override
    public void drawShapeCombatPreview(Graphics2D d, ShapeChoice shape, int x, int y) {
        d.setFont(UiTheme.BODY);
        d.setColor(UiTheme.TEXT_SECONDARY);
        String[] lines = ShapeTemplates.get(shape).combatPreviewLines();
        for (int line = 0; line < lines.length && line < 4; line++) {
            d.drawString("• " + lines[line], x, y + line * 20);
        }
    }

    @Override
    public void drawConfirmShapeButton(Graphics2D d, Rectangle bounds, String label, boolean primary) {
        boolean hover = pointerOwnsFocus() && bounds.contains(mouseX, mouseY);
        Color accent = primary ? startingShapeColor(ShapeChoice.values()[ui.menuIndex]) : UiTheme.BORDER_NEUTRAL;
        d.setColor(primary ? UiTheme.tintedRaisedSurface(accent, hover ? 0.45 : 0.3, 240)
                : hover ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE_RAISED);
        d.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
        d.setStroke(new BasicStroke(2f));
        d.setColor(accent);
        d.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
        drawCenteredText(d, label, bounds.y + bounds.height / 2 + 6, UiTheme.CONTROL, UiTheme.TEXT_PRIMARY, bounds.x, bounds.width);
    }

    @Override
    public void drawVersionLabel(Graphics2D d) {
        d.setFont(UiTheme.CAPTION);
        d.setColor(UiTheme.TEXT_MUTED);
        String label = versionLabel();
        d.drawString(label, uiWidth() - d.getFontMetrics().stringWidth(label) - 14, uiHeight() - 12);
    }

    @Override
    public Color startingShapeColor(ShapeChoice shape) {
        return ShapeTemplates.get(shape).selectionColor;
    }

    @Override
    public Color blend(Color from, Color to, double amount) {
        return PresentationSupport.blendColor(from, to, amount);
    }

    @Override
    public String titleCase(String value) {
        return PresentationSupport.titleCase(value);
    }

    // ---- LoadGameScreenRenderer.Source -------------------------------------------------------

    @Override
    public void drawPanelTitle(Graphics2D g, String title) {
        // The title sits in the band above the content area.
        drawCenteredText(g, title, 48, UiTheme.HEADING.deriveFont(28f), UiTheme.TEXT_PRIMARY, 0, uiWidth());
    }

    @Override
    public Rectangle overlayContentBounds() {
        return new Rectangle(24, 60, uiWidth() - 48, uiHeight() - 68);
    }

    @Override
    public void clampSelection() {
        clampLoadSelection();
    }

    @Override
    public Rectangle viewportBounds() {
        Rectangle content = overlayContentBounds();
        int width = Math.min(860, content.width - 160);
        int top = content.y + 110;
        return new Rectangle(content.x + (content.width - width) / 2, top, width, Math.max(80, panelFooterY() - 150 - top));
    }

    @Override
    public int visibleRows() {
        return loadVisibleRows();
    }

    @Override
    public int scroll() {
        return ui.loadScroll;
    }

    @Override
    public int selectedIndex() {
        return ui.loadMenuIndex;
    }

    @Override
    public List<SaveSlotInfo> slots() {
        return ui.loadSaveSlots;
    }

    @Override
    public Rectangle slotBounds(int row) {
        Rectangle viewport = viewportBounds();
        int step = loadRowStep();
        return new Rectangle(viewport.x, viewport.y + row * step, viewport.width, step - 8);
    }

    @Override
    public Rectangle backButtonBounds() {
        Rectangle content = overlayContentBounds();
        return new Rectangle(content.x + (content.width - 300) / 2, panelFooterY() - 86, 300, 42);
    }

    @Override
    public void drawStaticMenuItem(Graphics2D g, String label, Rectangle bounds, boolean selected) {
        boolean hover = pointerOwnsFocus() && bounds.contains(mouseX, mouseY);
        g.setColor(selected ? UiTheme.SURFACE_SELECTED : hover ? UiTheme.SURFACE_RAISED : UiTheme.SURFACE);
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
        g.setStroke(new BasicStroke(selected ? 2.4f : 1.2f));
        g.setColor(selected ? uiAccentColor() : UiTheme.BORDER_SUBTLE);
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 10, 10);
        g.setFont(UiTheme.CONTROL);
        String text = fitText(g, label, bounds.width - 16);
        FontMetrics metrics = g.getFontMetrics();
        g.setColor(selected ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY);
        g.drawString(text, bounds.x + (bounds.width - metrics.stringWidth(text)) / 2,
                bounds.y + (bounds.height + metrics.getAscent() - metrics.getDescent()) / 2);
    }

    @Override
    public int panelFooterY() {
        return uiHeight() - 22;
    }

    @Override
    public Color shapeColor(ShapeChoice shape) {
        return startingShapeColor(shape);
    }

    @Override
    public void drawShape(Graphics2D g, ShapeChoice shape, double x, double y, int size, Color fill) {
        shapeSprites.drawShape(g, shape, x, y, size, fill, false, frameCounter);
    }

    @Override
    public String fitText(Graphics2D g, String text, int maxWidth) {
        return PresentationSupport.fitText(g, text, maxWidth);
    }

    // ---- NameSaveScreenRenderer.Source -------------------------------------------------------

    @Override
    public Rectangle inputBounds() {
        Rectangle content = overlayContentBounds();
        int panelW = Math.min(900, content.width - 180);
        int panelH = Math.min(640, content.height - 80);
        int panelX = content.x + content.width / 2 - panelW / 2;
        int panelY = content.y + content.height / 2 - panelH / 2;
        return new Rectangle(panelX + 44, panelY + 318, panelW - 88, 50);
    }

    @Override
    public boolean hasError() {
        return campaign.saveNameError;
    }

    @Override
    public boolean hasNameConflict() {
        String name = campaign.pendingSaveName.strip();
        return !name.isEmpty() && existingNames().stream().anyMatch(existing -> existing.equalsIgnoreCase(name));
    }

    @Override
    public String pendingName() {
        return campaign.pendingSaveName;
    }

    @Override
    public List<String> existingNames() {
        List<String> names = new ArrayList<>();
        for (SaveSlotInfo slot : ui.loadSaveSlots) {
            if (slot.exists && slot.saveName != null && !slot.saveName.isBlank()) {
                names.add(slot.saveName);
            }
        }
        return names;
    }

    @Override
    public boolean cursorVisible() {
        return (frameCounter / 30) % 2 == 0;
    }

    @Override
    public FirstRecursionSummary summary() {
        return campaign.firstRecursionSummary;
    }

    @Override
    public String versionLabel() {
        String version = GamePanel.class.getPackage() == null ? null : GamePanel.class.getPackage().getImplementationVersion();
        return "v" + (version == null ? "dev" : version);
    }

    // ---- OptionsMenuRenderer.Source ----------------------------------------------------------

    @Override
    public int optionsScrollRow() {
        return ui.optionsScrollRows[ui.optionsTab.ordinal()];
    }

    @Override
    public Color uiAccentColor() {
        return UiTheme.ACCENT;
    }

    @Override
    public String resolutionLabel() {
        Dimension size = windowedSize();
        return size.width + " x " + size.height;
    }

    @Override
    public String displayModeLabel() {
        return PresentationSupport.titleCase(displayModePreference().name().replace('_', ' '));
    }

    @Override
    public String fullscreenMonitorLabel() {
        return Text.t("options.monitor", "Monitor") + " " + (options.fullscreenMonitorIndex + 1);
    }

    @Override
    public String uiScaleLabel() {
        return Math.round(UI_SCALES[Math.floorMod(options.uiScaleIndex, UI_SCALES.length)] * 100) + "%";
    }

    @Override
    public String textScaleLabel() {
        return Math.round(TEXT_SCALES[Math.floorMod(options.textScaleIndex, TEXT_SCALES.length)] * 100) + "%";
    }

    @Override public double musicVolume() { return musicVolume; }
    @Override public double sfxVolume() { return sfxVolume; }
    @Override public double masterVolume() { return options.masterVolume; }
    @Override public double playerFeedbackVolume() { return options.playerFeedbackVolume; }
    @Override public double enemyWarningVolume() { return options.enemyWarningVolume; }
    @Override public double combatVolume() { return options.combatVolume; }
    @Override public double ambientVolume() { return options.ambientVolume; }
    @Override public double uiVolume() { return options.uiVolume; }

    @Override
    public String audioOutputLabel() {
        return audioOutputDevice == null || audioOutputDevice.isBlank() ? Text.t("options.audioOutput.default", "System Default")
                : audioOutputDevice;
    }

    @Override public boolean monoAudio() { return options.monoAudio; }
    @Override public String stereoWidthLabel() { return PresentationSupport.intensityLabel(options.stereoWidthIndex); }
    @Override public String dynamicRangeLabel() { return PresentationSupport.intensityLabel(options.dynamicRangeIndex); }
    @Override public boolean muteWhenUnfocused() { return options.muteWhenUnfocused; }
    @Override public String renderBackendLabel() { return enumLabel(options.renderBackend); }
    @Override public String jvmMemoryLimitLabel() { return enumLabel(options.jvmMemoryLimit); }
    @Override public String renderCacheQualityLabel() { return enumLabel(options.renderCacheQuality); }
    @Override public String softwareFrameQualityLabel() { return enumLabel(options.softwareFrameQuality); }
    @Override public boolean combatLogVisible() { return combatLogVisible; }
    @Override public boolean musicInfoVisible() { return musicInfoVisible; }
    @Override public boolean mapInfoVisible() { return mapInfoVisible; }
    @Override public boolean hotkeyBarVisible() { return hotkeyBarVisible; }
    @Override public boolean enemyDamageVisible() { return options.showEnemyDamageNumbers; }
    @Override public boolean playerDamageVisible() { return options.showPlayerDamageNumbers; }
    @Override public boolean shapeRegenVisible() { return options.showShapeRegenNumbers; }
    @Override public boolean colorRegenVisible() { return options.showColorRegenNumbers; }
    @Override public boolean dropLabelsVisible() { return options.showDropNameLabels; }
    @Override public boolean worldResourceBarsVisible() { return options.showWorldResourceBars; }
    @Override public boolean tutorialsEnabled() { return options.tutorialsEnabled; }
    @Override public String motionIntensityLabel() { return PresentationSupport.intensityLabel(options.motionIntensityIndex); }
    @Override public boolean highContrast() { return options.highContrast; }
    @Override public boolean redundantStateCues() { return options.redundantStateCues; }
    @Override public String colorVisionModeLabel() { return enumLabel(options.colorVisionMode); }
    @Override public boolean reducedFlashes() { return options.reducedFlashes; }
    @Override public boolean screenShakeEnabled() { return options.screenShakeEnabled; }
    @Override public boolean audioCueCaptions() { return options.audioCueCaptions; }
    @Override public String enemyTelegraphOpacityLabel() { return PresentationSupport.intensityLabel(options.enemyTelegraphOpacityIndex); }
    @Override public String friendlyEffectOpacityLabel() { return PresentationSupport.intensityLabel(options.friendlyEffectOpacityIndex); }
    @Override public String damageWarningIntensityLabel() { return PresentationSupport.intensityLabel(options.damageWarningIntensityIndex); }
    @Override public String statusAnimationIntensityLabel() { return PresentationSupport.intensityLabel(options.statusAnimationIntensityIndex); }
    @Override public String combatTextDetailLabel() { return PresentationSupport.intensityLabel(options.combatTextDetailIndex); }
    @Override public String worldEffectDensityLabel() { return PresentationSupport.intensityLabel(options.worldEffectDensityIndex); }
    @Override public String cursorSizeLabel() { return PresentationSupport.sizeLabel(options.cursorSizeIndex); }
    @Override public String cursorColorLabel() { return CURSOR_COLOR_LABELS[Math.floorMod(options.cursorColorIndex, CURSOR_COLOR_LABELS.length)]; }
    @Override public String cursorTrailLabel() { return PresentationSupport.intensityLabel(options.cursorTrailIntensityIndex); }
    @Override public String combatContrastLabel() { return PresentationSupport.intensityLabel(options.combatContrastIndex); }
    @Override public boolean pauseWhenUnfocused() { return options.pauseWhenUnfocused; }
    @Override public boolean holdToRepeatActions() { return options.holdToRepeatActions; }
    @Override public String notificationDurationLabel() { return PresentationSupport.intensityLabel(options.notificationDurationIndex); }
    @Override public String minimapZoomLabel() { return PresentationSupport.intensityLabel(options.minimapZoomIndex); }
    @Override public String minimapPipScaleLabel() { return PresentationSupport.sizeLabel(options.minimapPipScaleIndex); }
    @Override public String inputPromptModeLabel() { return Text.t(options.inputPromptMode.labelKey); }
    @Override public int controllerDeadzonePercent() { return options.controllerDeadzonePercent; }
    @Override public boolean controllerSwapSticks() { return options.controllerSwapSticks; }
    @Override public boolean controllerInvertAimY() { return options.controllerInvertAimY; }
    @Override public String colorSchemeLabel() { return enumLabel(options.colorScheme); }

    static String enumLabel(Enum<?> value) {
        return value == null ? "" : PresentationSupport.titleCase(value.name().replace('_', ' '));
    }

    @Override
    public void drawOutlinedString(Graphics2D g, String text, int x, int y, Font font, Color textColor, Color outlineColor) {
        PresentationSupport.drawOutlinedString(g, text, x, y, font, textColor, outlineColor);
    }

    // ---- KeyBindingsMenuRenderer.Source ------------------------------------------------------

    @Override
    public String bindingLabel(int index) {
        if (index < BINDING_LABEL_KEYS.length) {
            return Text.t(BINDING_LABEL_KEYS[index]);
        }
        int action = index - InterfaceBindings.FIRST;
        return action >= 0 && action < InterfaceBindings.ACTIONS.size() ? InterfaceBindings.ACTIONS.get(action).label() : "";
    }

    @Override
    public String bindingValue(int index, int slot) {
        int[] bindings = slot == 0 ? ui.keyBindings : ui.alternateKeyBindings;
        if (index < 0 || index >= bindings.length) {
            return "";
        }
        return keyLabel(bindings[index]);
    }

    /** Names a bound code: unbound, mouse button, controller control, chord or plain key. */
    String keyLabel(int code) {
        if (code == 0 || code == KeyEvent.VK_UNDEFINED) {
            return Text.t("bindings.unbound", "-");
        }
        if (code > MOUSE_BUTTON_CODE_BASE && code < MOUSE_BUTTON_CODE_BASE + 16) {
            int button = code - MOUSE_BUTTON_CODE_BASE;
            return button == 1 ? "LMB" : button == 3 ? "RMB" : button == 2 ? "MMB" : "Mouse " + button;
        }
        if (input.isExternalControl(code)) {
            return input.label(code);
        }
        String chord = InterfaceBindings.chordLabel(code);
        return chord != null ? chord : KeyEvent.getKeyText(code);
    }

    @Override
    public int bindingScroll(int category) {
        return category >= 0 && category < ui.bindingScroll.length ? ui.bindingScroll[category] : 0;
    }

    @Override
    public String inputDeviceStatus() {
        return input.status();
    }

    @Override
    public void drawActionKeycap(Graphics2D g, String text, int x, int y, int width) {
        PresentationSupport.drawCenteredActionKeycap(g, text, x, y, width, uiAccentColor(), width - 8);
    }

    // =====================================================================================
    // New run (NewRunLifecycleCoordinator.Source); prepareInitialMap comes with the world area
    // =====================================================================================

    /** Starts a fresh run with the chosen shape: the coordinator's fixed order, then the intro transition. */
    void beginNewRun() {
        newRun.start(this);
        runInProgress = true;
        saveGame();
    }

    @Override
    public void selectShape() {
        selectedShape = ShapeChoice.values()[Math.floorMod(ui.menuIndex, shapeChoiceCount())];
    }

    @Override
    public void resetSaveState() {
        campaign.resetSaveNaming();
        campaign.selectSave(null, "");
        if (campaign.guidedFirstPortal) {
            introTour.reset(0L);
        } else {
            introTour.completeAll();
        }
    }

    @Override
    public void resetMapState() {
        // The world tick keeps rising across runs on one panel (the build queue and the
        // authoritative runtime drain only rising ticks); a new run gets a fresh runtime.
        authoritative = new AuthoritativeWorldRuntime(8, new WorldPorts());
        failure = "";
        commandSessionTick = 0L;
        // P1's bot frames name the old runtime's ticks: a new or loaded run starts under the player's hands.
        setLocalAutopilot(false);
        long mapSeed = ManualRunSeed.boardSeed(mapRandom.nextLong());
        campaign.beginMap(1, mapSeed, MapBiome.PRISM_GALLERY, "", "");
        campaign.inNexus = false;
        campaign.nexusUnlocked = false;
        campaign.pentagonMonstersUnlocked = false;
        campaign.eventCompassRecipeUnlocked = false;
        resetPortalRunState();
        gameWorld.resetEnemySession(runSeed);
        nexus.resetBuildSession();
    }

    @Override
    public void resetInventory() {
        inventory.clearInventoryState();
        gearWorkspace.inventoryIndex = 0;
        gearWorkspace.heldModIndex = -1;
        build.invalidate();
    }

    @Override
    public void resetCombatRuntime() {
        resetTransientCombat();
        resetRunCombatStatistics();
        clearPlayerCombatState();
    }

    /** What the combat reset leaves on the player: control and hostile effects, dash, momentum, held keys. */
    void clearPlayerCombatState() {
        combat.runtime.deathShards.clear();
        condition.clearControlEffects();
        condition.clearHostileEffects();
        movement.stopDashVelocity();
        movement.clearSurfaceMomentum();
        movement.clearAegis();
        momentumX = 0.0;
        momentumY = 0.0;
        clearPressedKeys();
    }

    @Override
    public void enterIntroTransition() {
        gameStartTransitionFrames = GAME_START_TRANSITION_FRAMES;
        enqueueStartupPrewarm();
        updateCamera();
        ui.state = GameState.GAME_START_TRANSITION;
    }

    /** Leaves the run for the main menu, saving it first when asked, and releases its world. */
    void endRun(boolean save) {
        endMultiplayerRun();
        if (save) {
            saveGame();
        }
        runInProgress = false;
        gameplayPaused = false;
        mapCols = 0;
        mapRows = 0;
        refreshSaveCatalog();
    }

    // =====================================================================================
    // Saving
    // =====================================================================================

    /** Queues the run's save document; nothing is written for headless attempts or before a save is named. */
    public void saveGame() {
        if (!savesEnabled || !runInProgress || campaign.savePath == null) {
            return;
        }
        saveWriter.enqueue(campaign.savePath, composeSaveSnapshot().toProperties(), "Shape RPG save");
        achievements.save(this);
    }

    SaveSnapshot composeSaveSnapshot() {
        SaveSnapshot snapshot = new SaveSnapshot();
        snapshot.saveName = campaign.saveName;
        snapshot.shape = selectedShape;
        snapshot.level = level;
        snapshot.experience = (int) Math.min(Integer.MAX_VALUE, experience);
        snapshot.unspentSkillPoints = unspentSkillPoints;
        snapshot.activeSkillPoints = activeSkillPoints;
        snapshot.lifetimeEnemyKills = run.lifetimeEnemyKills;
        snapshot.sPlusPortalClears = run.sPlusPortalClears;
        snapshot.sPlusPlusPortalClears = run.sPlusPlusPortalClears;
        snapshot.mapDepth = campaign.mapDepth;
        snapshot.nexusUnlocked = campaign.nexusUnlocked;
        snapshot.pentagonMonstersUnlocked = campaign.pentagonMonstersUnlocked;
        snapshot.eventCompassRecipeUnlocked = campaign.eventCompassRecipeUnlocked;
        snapshot.itemRecommendationsEnabled = campaign.itemRecommendationsEnabled;
        snapshot.shapeForgeCollapsed = gearWorkspace.shapeForgeCollapsed;
        tutorial.writeTo(snapshot, nexus.stationTour.isComplete());
        snapshot.introductoryGameplayLessonsSeen = introTour.encodeSeen();
        snapshot.inventoryLatticeTabs = inventory.latticeTabs;
        snapshot.gearFilterTourComplete = inventory.filterTourComplete;
        List<String> purchased = new ArrayList<>();
        for (SkillNode node : skillTree) {
            if (node.purchased) {
                purchased.add(node.id);
            }
        }
        snapshot.purchasedPassives = String.join(",", purchased);
        snapshot.passiveAttunements = PassiveNodeAttunementService.encode(skillTree);
        snapshot.activatedPassiveRoutes = String.join(",", activatedPassivePortRoutes);
        List<String> modifiers = new ArrayList<>();
        List<String> sockets = new ArrayList<>();
        List<String> order = new ArrayList<>();
        List<String> placements = new ArrayList<>();
        for (SkillSlot slot : skillSlots) {
            if (slot != null && slot.actionId != null) {
                order.add(slot.actionId.name());
            }
        }
        for (int action = 0; action < activeSkills.length; action++) {
            for (int socket = 0; socket < activeSkills[action].glyphSocketModifiers.length; socket++) {
                if (activeSkills[action].modifierAtSocket(socket) >= 0) {
                    placements.add(action + ":" + socket + ":" + activeSkills[action].modifierAtSocket(socket));
                }
            }
            for (int modifier = 0; modifier < activeSkills[action].unlockedModifiers.length; modifier++) {
                if (activeSkills[action].unlockedModifiers[modifier]) {
                    modifiers.add(action + ":" + modifier);
                }
            }
            sockets.add(action + ":" + activeSkills[action].openedGlyphSockets);
        }
        snapshot.activeModifiers = String.join(",", modifiers);
        snapshot.activeGlyphSockets = String.join(",", sockets);
        snapshot.activeActionOrder = String.join(",", order);
        snapshot.activeGlyphPlacements = String.join(",", placements);
        snapshot.sharedActionLoadout = actionsWorkspace.sharedActionLoadout.encode();
        snapshot.sharedTechniqueGlyphs = sharedTechniqueGlyphs.encode();
        snapshot.inventory = List.copyOf(inventory.inventory);
        snapshot.stashGear = List.copyOf(inventory.stashGear);
        snapshot.equippedCore = inventory.equippedCore;
        snapshot.equippedPeripherals = inventory.equippedPeripherals.clone();
        snapshot.gearModInventory = List.copyOf(inventory.gearModInventory);
        snapshot.mapInventory = List.copyOf(inventory.mapInventory);
        snapshot.scrapMaterials = inventory.craftingMaterials.snapshot();
        snapshot.discoveredRecipes = Set.copyOf(run.discoveredRecipes);
        snapshot.storyFlags = Set.copyOf(run.storyFlags);
        snapshot.shapeFragments = SaveGameCodec.serializeShapeFragments(run.recoveredShapeFragments);
        writeGearSave(snapshot);
        writePortalSave(snapshot);
        return snapshot;
    }

    private void onSaveWriteFailure(IOException failure) {
        showStatus(Text.t("save.failed", "Saving failed") + ": " + failure.getMessage());
    }

    /** Re-reads the save catalogue for the load screen and the "has save" flags of the shapes. */
    void refreshSaveCatalog() {
        ui.loadSaveSlots.clear();
        try {
            SaveCatalogService.Catalog catalog = SaveCatalogService.loadCatalog(100);
            for (SaveSlotInfo slot : catalog.slots()) {
                if (slot.exists) {
                    ui.loadSaveSlots.add(slot);
                }
            }
            System.arraycopy(catalog.shapeSaveExists(), 0, ui.shapeSaveExists, 0,
                    Math.min(ui.shapeSaveExists.length, catalog.shapeSaveExists().length));
        } catch (IOException unreadable) {
            showStatus(Text.t("save.catalogFailed", "Saves could not be listed"));
        }
    }

    // ---- options persistence -----------------------------------------------------------------

    @Override
    public void saveOptions() {
        Properties properties = optionsPersistence.toProperties(optionsModel());
        saveWriter.enqueue(SaveManager.optionsPath(), properties, "Shape RPG options");
    }

    OptionsPersistenceService.Model optionsModel() {
        OptionsPersistenceService.Model model = new OptionsPersistenceService.Model();
        model.musicVolume = musicVolume;
        model.sfxVolume = sfxVolume;
        model.audioOutputDevice = audioOutputDevice;
        model.showEnemyDamageNumbers = options.showEnemyDamageNumbers;
        model.showPlayerDamageNumbers = options.showPlayerDamageNumbers;
        model.showShapeRegenNumbers = options.showShapeRegenNumbers;
        model.showColorRegenNumbers = options.showColorRegenNumbers;
        model.showDropNameLabels = options.showDropNameLabels;
        model.showWorldResourceBars = options.showWorldResourceBars;
        model.tutorialsEnabled = options.tutorialsEnabled;
        model.reducedMotion = options.reducedMotion;
        model.motionIntensityIndex = options.motionIntensityIndex;
        model.highContrast = options.highContrast;
        model.redundantStateCues = options.redundantStateCues;
        model.colorVisionMode = options.colorVisionMode;
        model.reducedFlashes = options.reducedFlashes;
        model.screenShakeEnabled = options.screenShakeEnabled;
        model.audioCueCaptions = options.audioCueCaptions;
        model.enemyTelegraphOpacityIndex = options.enemyTelegraphOpacityIndex;
        model.friendlyEffectOpacityIndex = options.friendlyEffectOpacityIndex;
        model.damageWarningIntensityIndex = options.damageWarningIntensityIndex;
        model.statusAnimationIntensityIndex = options.statusAnimationIntensityIndex;
        model.combatTextDetailIndex = options.combatTextDetailIndex;
        model.masterVolume = options.masterVolume;
        model.playerFeedbackVolume = options.playerFeedbackVolume;
        model.enemyWarningVolume = options.enemyWarningVolume;
        model.combatVolume = options.combatVolume;
        model.ambientVolume = options.ambientVolume;
        model.uiVolume = options.uiVolume;
        model.monoAudio = options.monoAudio;
        model.stereoWidthIndex = options.stereoWidthIndex;
        model.dynamicRangeIndex = options.dynamicRangeIndex;
        model.muteWhenUnfocused = options.muteWhenUnfocused;
        model.worldEffectDensityIndex = options.worldEffectDensityIndex;
        model.cursorSizeIndex = options.cursorSizeIndex;
        model.cursorColorIndex = options.cursorColorIndex;
        model.cursorTrailIntensityIndex = options.cursorTrailIntensityIndex;
        model.combatContrastIndex = options.combatContrastIndex;
        model.pauseWhenUnfocused = options.pauseWhenUnfocused;
        model.holdToRepeatActions = options.holdToRepeatActions;
        model.controllerDeadzonePercent = options.controllerDeadzonePercent;
        model.controllerSwapSticks = options.controllerSwapSticks;
        model.controllerInvertAimY = options.controllerInvertAimY;
        model.notificationDurationIndex = options.notificationDurationIndex;
        model.notificationSounds = options.notificationSounds;
        model.cooldownReadySounds = options.cooldownReadySounds;
        model.minimapZoomIndex = options.minimapZoomIndex;
        model.minimapPipScaleIndex = options.minimapPipScaleIndex;
        model.inputPromptMode = options.inputPromptMode;
        model.combatLogVisible = combatLogVisible;
        model.minimapVisible = minimapVisible;
        model.musicInfoVisible = musicInfoVisible;
        model.mapInfoVisible = mapInfoVisible;
        model.hotkeyBarVisible = hotkeyBarVisible;
        model.displayResolutionIndex = options.displayResolutionIndex;
        model.displayMode = options.displayMode;
        model.renderBackend = options.renderBackend;
        model.jvmMemoryLimit = options.jvmMemoryLimit;
        model.renderCacheQuality = options.renderCacheQuality;
        model.softwareFrameQuality = options.softwareFrameQuality;
        model.fullscreenMonitorIndex = options.fullscreenMonitorIndex;
        model.uiScaleIndex = options.uiScaleIndex;
        model.textScaleIndex = options.textScaleIndex;
        model.colorScheme = options.colorScheme;
        model.controllerDefaultsVersion = ControllerBindingProfile.VERSION;
        model.keyBindings = ui.keyBindings.clone();
        model.alternateKeyBindings = ui.alternateKeyBindings.clone();
        writeHudLayoutOptions(model);
        return model;
    }

    /** Reads the stored options over the defaults; a missing or unreadable file keeps the defaults. */
    void loadOptions() {
        OptionsPersistenceService.Model defaults = optionsModel();
        Properties properties = new Properties();
        Path path = SaveManager.optionsPath();
        if (SaveManager.exists(path)) {
            try {
                properties = SaveManager.load(path);
            } catch (IOException unreadable) {
                showStatus(Text.t("options.loadFailed", "Options could not be read"));
            }
        }
        OptionsPersistenceService.Model loaded = optionsPersistence.load(properties, defaults, RESOLUTIONS.length,
                monitorCount(), UI_SCALES.length, MOVE_BUTTON_BINDING,
                MOUSE_BUTTON_CODE_BASE + 1);
        applyOptionsModel(loaded);
    }

    void applyOptionsModel(OptionsPersistenceService.Model model) {
        musicVolume = model.musicVolume;
        sfxVolume = model.sfxVolume;
        audioOutputDevice = model.audioOutputDevice == null ? "" : model.audioOutputDevice;
        options.showEnemyDamageNumbers = model.showEnemyDamageNumbers;
        options.showPlayerDamageNumbers = model.showPlayerDamageNumbers;
        options.showShapeRegenNumbers = model.showShapeRegenNumbers;
        options.showColorRegenNumbers = model.showColorRegenNumbers;
        options.showDropNameLabels = model.showDropNameLabels;
        options.showWorldResourceBars = model.showWorldResourceBars;
        options.tutorialsEnabled = model.tutorialsEnabled;
        options.reducedMotion = model.reducedMotion;
        options.motionIntensityIndex = model.motionIntensityIndex;
        options.highContrast = model.highContrast;
        options.redundantStateCues = model.redundantStateCues;
        options.colorVisionMode = model.colorVisionMode;
        options.reducedFlashes = model.reducedFlashes;
        options.screenShakeEnabled = model.screenShakeEnabled;
        options.audioCueCaptions = model.audioCueCaptions;
        options.enemyTelegraphOpacityIndex = model.enemyTelegraphOpacityIndex;
        options.friendlyEffectOpacityIndex = model.friendlyEffectOpacityIndex;
        options.damageWarningIntensityIndex = model.damageWarningIntensityIndex;
        options.statusAnimationIntensityIndex = model.statusAnimationIntensityIndex;
        options.combatTextDetailIndex = model.combatTextDetailIndex;
        options.masterVolume = model.masterVolume;
        options.playerFeedbackVolume = model.playerFeedbackVolume;
        options.enemyWarningVolume = model.enemyWarningVolume;
        options.combatVolume = model.combatVolume;
        options.ambientVolume = model.ambientVolume;
        options.uiVolume = model.uiVolume;
        options.monoAudio = model.monoAudio;
        options.stereoWidthIndex = model.stereoWidthIndex;
        options.dynamicRangeIndex = model.dynamicRangeIndex;
        options.muteWhenUnfocused = model.muteWhenUnfocused;
        options.worldEffectDensityIndex = model.worldEffectDensityIndex;
        options.cursorSizeIndex = model.cursorSizeIndex;
        options.cursorColorIndex = model.cursorColorIndex;
        options.cursorTrailIntensityIndex = model.cursorTrailIntensityIndex;
        options.combatContrastIndex = model.combatContrastIndex;
        options.pauseWhenUnfocused = model.pauseWhenUnfocused;
        options.holdToRepeatActions = model.holdToRepeatActions;
        options.controllerDeadzonePercent = model.controllerDeadzonePercent;
        options.controllerSwapSticks = model.controllerSwapSticks;
        options.controllerInvertAimY = model.controllerInvertAimY;
        options.notificationDurationIndex = model.notificationDurationIndex;
        options.notificationSounds = model.notificationSounds;
        options.cooldownReadySounds = model.cooldownReadySounds;
        options.minimapZoomIndex = model.minimapZoomIndex;
        options.minimapPipScaleIndex = model.minimapPipScaleIndex;
        options.inputPromptMode = model.inputPromptMode;
        combatLogVisible = model.combatLogVisible;
        minimapVisible = model.minimapVisible;
        readHudLayoutOptions(model);
        musicInfoVisible = model.musicInfoVisible;
        mapInfoVisible = model.mapInfoVisible;
        hotkeyBarVisible = model.hotkeyBarVisible;
        options.displayResolutionIndex = model.displayResolutionIndex;
        options.displayMode = model.displayMode;
        options.renderBackend = model.renderBackend;
        options.jvmMemoryLimit = model.jvmMemoryLimit;
        options.renderCacheQuality = model.renderCacheQuality;
        options.softwareFrameQuality = model.softwareFrameQuality;
        options.fullscreenMonitorIndex = model.fullscreenMonitorIndex;
        options.uiScaleIndex = model.uiScaleIndex;
        options.textScaleIndex = model.textScaleIndex;
        options.colorScheme = model.colorScheme;
        System.arraycopy(model.keyBindings, 0, ui.keyBindings, 0, Math.min(model.keyBindings.length, ui.keyBindings.length));
        System.arraycopy(model.alternateKeyBindings, 0, ui.alternateKeyBindings, 0,
                Math.min(model.alternateKeyBindings.length, ui.alternateKeyBindings.length));
        keyBindings.normalize(ui.keyBindings, ui.alternateKeyBindings);
        applyOptionSideEffects();
    }

    // =====================================================================================
    // Loading (SaveLoadLifecycleCoordinator.Source)
    // =====================================================================================

    @Override
    public void flushPendingWrites() throws IOException {
        saveWriter.flushBlocking();
    }

    @Override
    public boolean exists(Path path) {
        return SaveManager.exists(path);
    }

    @Override
    public Properties load(Path path) throws IOException {
        return SaveManager.load(path);
    }

    @Override
    public Properties migrate(Properties properties) {
        return dev.branolio.save.SaveMigrationService.migrate(properties);
    }

    @Override
    public Properties prepare(Properties properties) {
        return dev.branolio.save.SaveDocumentService.prepare(properties);
    }

    /** Rebuilds the run from a save document and resumes it in its map. */
    @Override
    public void apply(Path path, Properties properties) {
        selectedShape = SaveCatalogService.parseShape(properties.getProperty("shape"), ShapeChoice.SQUARE);
        ui.menuIndex = selectedShape.ordinal();
        campaign.selectSave(path, properties.getProperty("saveName", ""));
        newRun.start(new LoadedRun(properties));
        runInProgress = true;
    }

    /** The new-run steps with the progression, inventory and story taken from a save. */
    private final class LoadedRun implements NewRunLifecycleCoordinator.Source {
        private final Properties properties;

        LoadedRun(Properties properties) {
            this.properties = properties;
        }

        @Override public void selectShape() { }
        @Override public void resetSaveState() {
            campaign.resetSaveNaming();
            introTour.restoreSeen(properties.getProperty("introductoryGameplayLessonsSeen", ""));
        }
        @Override public void resetMapState() {
            GamePanel.this.resetMapState();
            campaign.mapDepth = Math.max(1, intProperty(properties, "mapDepth", 1));
            campaign.nexusUnlocked = Boolean.parseBoolean(properties.getProperty("nexusUnlocked", "false"));
            campaign.pentagonMonstersUnlocked = Boolean.parseBoolean(properties.getProperty("pentagonMonstersUnlocked", "false"));
            campaign.eventCompassRecipeUnlocked = Boolean.parseBoolean(properties.getProperty("eventCompassRecipeUnlocked", "false"));
            campaign.itemRecommendationsEnabled = Boolean.parseBoolean(properties.getProperty("itemRecommendationsEnabled", "true"));
            restorePortalSave(properties);
        }
        @Override public void resetProgression() {
            GamePanel.this.resetProgression();
            level = Math.max(1, intProperty(properties, "level", 1));
            experience = Math.max(0, intProperty(properties, "experience", 0));
            unspentSkillPoints = Math.max(0, intProperty(properties, "unspentSkillPoints", 0));
            activeSkillPoints = Math.max(0, intProperty(properties, "activeSkillPoints", 0));
            run.lifetimeEnemyKills = intProperty(properties, "lifetimeEnemyKills", 0);
            run.sPlusPortalClears = intProperty(properties, "sPlusPortalClears", 0);
            run.sPlusPlusPortalClears = intProperty(properties, "sPlusPlusPortalClears", 0);
            run.discoveredRecipes.clear();
            for (String id : properties.getProperty("discoveredRecipes", "").split(",")) {
                if (!id.isBlank()) {
                    run.discoveredRecipes.add(id.trim());
                }
            }
            run.storyFlags.addAll(ProgressFlagCodec.deserialize(properties.getProperty("storyFlags", "")));
            SaveGameCodec.restoreShapeFragments(properties.getProperty("shapeFragments", ""), run.recoveredShapeFragments);
            tutorial.load(properties);
        }
        @Override public void initializeSkills() {
            GamePanel.this.initializeSkills();
            progressionLoad.restorePurchasedPassives(properties.getProperty("purchasedPassives", ""), GamePanel.this);
            PassiveNodeAttunementService.restore(properties.getProperty("passiveAttunements", ""), skillTree);
            progressionLoad.restoreActiveActionOrder(properties.getProperty("activeActionOrder", ""), GamePanel.this);
            progressionLoad.restoreActiveModifiers(properties.getProperty("activeModifiers", ""), GamePanel.this);
            progressionLoad.restoreActiveGlyphSockets(properties.getProperty("activeGlyphSockets", ""), GamePanel.this);
            progressionLoad.restoreActiveGlyphPlacements(properties.getProperty("activeGlyphPlacements", ""), GamePanel.this);
            actionsWorkspace.sharedActionLoadout.restore(properties.getProperty("sharedActionLoadout", ""));
            sharedTechniqueGlyphs.restore(properties.getProperty("sharedTechniqueGlyphs", ""));
            for (String route : properties.getProperty("activatedPassiveRoutes", "").split(",")) {
                if (!route.isBlank()) {
                    activatedPassivePortRoutes.add(route.trim());
                }
            }
        }
        @Override public void resetInventory() {
            GamePanel.this.resetInventory();
            restoreGearSave(properties);
        }
        @Override public void resetCombatRuntime() { GamePanel.this.resetCombatRuntime(); }
        @Override public void prepareInitialMap() {
            if (campaign.nexusUnlocked) {
                // A save with the nexus unlocked reforms there.
                enterNexus(Text.t("nexus.loaded.title"), Text.t("nexus.loaded.body"), false);
            } else {
                GamePanel.this.prepareInitialMap();
            }
        }
        @Override public void enterIntroTransition() { GamePanel.this.enterIntroTransition(); }
    }

    static int intProperty(Properties properties, String key, int fallback) {
        try {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }

    @Override
    public void restoreRecoveredBackup(Path path, Path backupPath) throws IOException {
        SaveManager.restoreBackup(path);
    }

    @Override
    public void onRecoveredFromBackup(Path backupPath) {
        showStatus(Text.t("save.recovered", "The save was restored from its backup"));
    }

    @Override
    public void onMissing() {
        showStatus(Text.t("save.missing", "That save no longer exists"));
        refreshSaveCatalog();
        clampLoadSelection();
    }

    @Override
    public void onFlushFailure(IOException failure) {
        showStatus(Text.t("save.flushFailed", "Pending saves could not be written") + ": " + failure.getMessage());
    }

    @Override
    public void onLoadFailure(IOException failure) {
        showStatus(Text.t("save.loadFailed", "The save could not be read") + ": " + failure.getMessage());
    }

    @Override
    public void onInvalidSave(RuntimeException failure) {
        showStatus(Text.t("save.invalid", "The save is damaged") + ": " + failure.getMessage());
    }

    // =====================================================================================
    // ProgressionLoadService.Source
    // =====================================================================================

    @Override
    public ShapeChoice selectedShape() {
        return selectedShape;
    }

    @Override
    public SkillNode[] skillTree() {
        return skillTree;
    }

    @Override
    public void refreshPassiveModuleActivations() {
        passiveBoard.refreshModuleActivations(passiveSource);
        build.invalidate();
    }

    @Override
    public SkillSlot[] skillSlots() {
        return skillSlots;
    }

    @Override
    public void setSkillSlots(SkillSlot[] skillSlots) {
        this.skillSlots = skillSlots;
    }

    @Override
    public ActiveSkill[] activeSkills() {
        return activeSkills;
    }

    @Override
    public void setActiveSkills(ActiveSkill[] activeSkills) {
        this.activeSkills = activeSkills;
    }

    @Override
    public int activeGlyphSocketCount(int actionIndex) {
        return actionIndex >= 0 && actionIndex < activeSkills.length ? activeSkills[actionIndex].openedGlyphSockets : 0;
    }

    // =====================================================================================
    // AchievementService.Source
    // =====================================================================================

    @Override
    public Set<String> unlockedAchievements() {
        return run.unlockedAchievements;
    }

    @Override
    public double playerX() {
        return playerX;
    }

    @Override
    public double playerY() {
        return playerY;
    }

    @Override
    public void addFloatingText(FloatingText text) {
        combat.runtime.floatingTexts.add(text);
    }

    @Override
    public void showDevMessage(String message) {
        showStatus(message);
    }

    // =====================================================================================
    // GameProfiler.Context
    // =====================================================================================

    @Override
    public Color profilerAccentColor() {
        return UiTheme.ACCENT;
    }

    @Override
    public int activeEffectCount() {
        return combat.runtime.combatPulseEffects.size() + combat.runtime.venomChainEffects.size();
    }

    @Override
    public int enemyCount() {
        return combat.runtime.enemies.size();
    }

    @Override
    public int visibleEnemyCount() {
        return combat.runtime.visibleEnemyQuery.size();
    }

    @Override
    public int projectileCount() {
        return semantics.projectiles().size();
    }

    @Override
    public int sparkProjectileCount() {
        int sparks = 0;
        for (SemanticActionEntity projectile : semantics.projectiles()) {
            if (EnemySkillService.sparkProjectiles(projectile.sourceEnemy)) {
                sparks++;
            }
        }
        return sparks;
    }

    @Override
    public int dropCount() {
        return gameWorld.gearDrops.size() + gameWorld.mapDrops.size();
    }

    @Override
    public int floatingTextCount() {
        return combat.runtime.floatingTexts.size();
    }

    @Override
    public int activeColorTrialCount() {
        return combat.runtime.colorTrials.size();
    }

    @Override
    public int colorTrialMoteCount() {
        int motes = 0;
        for (ColorTrial trial : combat.runtime.colorTrials) {
            motes += trial.motes.size();
        }
        return motes;
    }

    @Override
    public int combatRenderBudgetTier() {
        return combatRenderBudget;
    }

    @Override
    public String simulationClockProfilerText() {
        return clock.profilerText();
    }

    @Override
    public String frameCanvasProfilerText() {
        return lastFrameCanvasText;
    }

    @Override
    public String projectileBackendName() {
        return "java2d";
    }

    @Override
    public String enemySystemProfilerText() {
        return "enemies=" + combat.runtime.enemies.size() + " telegraphs=" + gameWorld.enemyTelegraphs.size();
    }

    @Override
    public String entityDeltaProfilerText() {
        return entityDeltas.profilerText() + " hash=" + Long.toHexString(authoritative.lastCommittedStateHash());
    }

    @Override
    public String lightingProfilerText() {
        return "map=" + mapCols + "x" + mapRows;
    }

    @Override
    public String surfaceProfilerText() {
        return "depth=" + campaign.mapDepth + " biome=" + campaign.biome;
    }

    @Override
    public String uiCacheProfilerText() {
        return "state=" + ui.state;
    }

    @Override
    public void showProfilerMessage(String message) {
        showStatus(message);
    }

    @Override
    public void copyProfilerSnapshot(String snapshot) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(snapshot), null);
            showStatus("Profiler snapshot copied");
        } catch (RuntimeException unavailable) {
            showStatus("Clipboard unavailable");
        }
    }

    // =====================================================================================
    // UI sounds
    // =====================================================================================

    @Override
    public void playSelectionMoveCue() {
        uiSounds.play(UiInteractionSoundService.Cue.SELECTION_MOVE, frameCounter);
    }

    @Override
    public void playButtonActivationCue() {
        uiSounds.play(UiInteractionSoundService.Cue.BUTTON_ACTIVATE, frameCounter);
    }

    @Override
    public void playTabSwitchCue() {
        uiSounds.play(UiInteractionSoundService.Cue.TAB_SWITCH, frameCounter);
    }

    void playPanelOpenCue() {
        uiSounds.play(UiInteractionSoundService.Cue.PANEL_OPEN, frameCounter);
    }

    /**
     * The music player's context, read on its thread (plain field reads only): the menus before a
     * run, the nexus, a living boss (as its HUD bar shows it), critically low shape
     * (CombatThreatSnapshot's danger line) while playing, otherwise the area's context.
     */
    MusicContext musicPlaybackContext() {
        if (!runInProgress) {
            return MusicContext.MENU;
        }
        if (campaign.inNexus) {
            return MusicContext.NEXUS;
        }
        Boss current = boss;
        if (current != null && !bossDefeated && current.shapeValue > 0) {
            return MusicContext.BOSS;
        }
        if (ui.state == GameState.PLAYING && !playerDefeated && maxShape > 0.0
                && new CombatThreatSnapshot(shapeResource, maxShape, 0, false, false, false, false).primaryKind()
                        == CombatThreatSnapshot.Kind.CRITICAL_SHAPE) {
            return MusicContext.DANGER;
        }
        // randomizeMusic() runs on nexus entry only, so outside the nexus a NEXUS (or the initial MENU) value means GAME.
        return musicContext == MusicContext.NEXUS || musicContext == MusicContext.MENU ? MusicContext.GAME : musicContext;
    }

    // =====================================================================================
    // Area B (world): map generation, world collision/visibility/pickup, world rendering.
    // The area's own fields come first, then the methods of its host interfaces.
    // =====================================================================================

    // ---- area B fields --------------------------------------------------------------------------
    /** Base map size in tiles at depth 1; WorldMapGenerator grows it with depth. */
    static final int BASE_MAP_COLS = 96;
    static final int BASE_MAP_ROWS = 64;
    /** Grid tiles per layout tile; MinibossChamberRuntime sizes its chamber through detailTiles. */
    static final int MAP_DETAIL_SCALE = 1;
    /** Vision radius in tiles for the occlusion cast around the player. */
    static final int VISION_RADIUS_TILES = 15;
    /** Drops are collected inside this many px of the player's centre. */
    static final double PICKUP_RADIUS = 46.0;
    final WorldCollisionSystem collision = new WorldCollisionSystem(this);
    final GameDirector director = new GameDirector();
    final EnvironmentDirector environment = new EnvironmentDirector();
    final ChromaticEncounterService chromaticEncounters = new ChromaticEncounterService();
    final ColorTrialRuntimeSystem colorTrialSystem = new ColorTrialRuntimeSystem();
    final MinibossChamberRuntime minibossChamber = new MinibossChamberRuntime();
    final SemanticEntityRuntime semantics = new SemanticEntityRuntime(
            SemanticEntitySupport::isStarterKeystoneSemanticEntity,
            SemanticEntitySupport::isSemanticReactiveGeometry);
    final EnemyCorpseRenderer enemyCorpseRenderer = new EnemyCorpseRenderer();
    final MapClutterRenderer mapClutterRenderer = new MapClutterRenderer();
    final WorldEventPickupRenderer worldEventPickupRenderer = new WorldEventPickupRenderer();
    final MapTesseraWorldRenderer mapTesseraWorldRenderer = new MapTesseraWorldRenderer();
    final ColorTrialWorldRenderer colorTrialWorldRenderer = new ColorTrialWorldRenderer();
    /** Built on first use: they share WorldSubsystem's sprite renderer, which exists only after the constructor. */
    NexusStationWorldRenderer nexusStationWorldRenderer;
    WorldPortalRenderer worldPortalRenderer;
    final EnemyTelegraphRenderer enemyTelegraphRenderer = new EnemyTelegraphRenderer();
    final TransientShardSpriteRenderer transientShardSpriteRenderer = new TransientShardSpriteRenderer();
    final ProjectileRenderService projectileRenderService =
            new ProjectileRenderService(new Java2DProjectileRenderBackend());
    final CombatSpriteRenderer combatSpriteRenderer = new CombatSpriteRenderer();
    final EnemyDrawRenderer enemyDrawRenderer = new EnemyDrawRenderer();
    final BossWorldRenderer bossWorldRenderer = new BossWorldRenderer();
    final BossParticleRenderer bossParticleRenderer = new BossParticleRenderer();
    final LevelBurstRenderer levelBurstRenderer = new LevelBurstRenderer();
    final dev.branolio.render.ShapeRenderGeometry shapeGeometry = new dev.branolio.render.ShapeRenderGeometry();
    final ShapeSpriteRenderer shapeSprites = new ShapeSpriteRenderer(shapeGeometry);
    final EquippedGearSpriteRenderer equippedGearSprites = new EquippedGearSpriteRenderer();
    final PlayerStatusEffectAnimationRenderer playerStatusAnimations = new PlayerStatusEffectAnimationRenderer();
    final GearIconRenderer gearIconRenderer = new GearIconRenderer();
    final MapItemIconRenderer mapItemIconRenderer = new MapItemIconRenderer();
    final VolatileLayer worldHazardLayer = new VolatileLayer(java.awt.Transparency.TRANSLUCENT, true);
    final EnemyFieldParticleRenderer enemyFieldParticleRenderer = new EnemyFieldParticleRenderer();
    /** Collision-body debug overlay of the player and visible enemies; off unless a developer action sets it. */
    boolean debugCollisionOverlay;
    /** Boss of the current map (none until a boss map places one); MapStatePreparationService resets it. */
    Boss boss;
    boolean bossDefeated;
    /** Miniboss plan of the current map (MinibossKind.NONE when absent); its chamber is in minibossChamber. */
    MinibossEncounterPolicy.Plan minibossPlan;
    /** Rooms of the current map, in tiles, and the layout plan they came from. */
    WorldMapGenerator.LayoutPlan currentLayout;
    /** Tile the map was generated around (the start room centre). */
    int mapStartCol, mapStartRow;
    /** Render state set by WorldRenderCoordinator each frame. */
    boolean combatRenderPressure;
    int combatRenderBudget;
    /** The local player as a colour-trial mote collector: motes refill the colour resource. */
    final ColorTrialService.Collector localTrialCollector = new ColorTrialService.Collector() {
        @Override public double x() { return playerX; }
        @Override public double y() { return playerY; }
        @Override public boolean defeated() { return playerDefeated; }
        @Override public void addColor(double amount) {
            colorResource = Math.min(maxColor(), colorResource + Math.max(0.0, amount));
        }
    };
    final List<ColorTrialService.Collector> localTrialSearchers = List.of(localTrialCollector);
    /** Hovered enemy under the mouse, refreshed each painted frame. */
    Enemy hoveredEnemy;
    int damageFlashTimer;
    /** Lighting inputs of the frame being painted: the environment pass builds it, the relief pass reuses it. */
    WorldLightingRenderer.Snapshot lightingSnapshot;
    /** Paint-time randomness (screen shake), kept apart from the simulation RNG. */
    final Random renderRandom = new Random();
    int screenShake;
    /** Ticks the hazard layer stays composited after a pulse burst (WorldHazardLayerRenderer). */
    int skillBurstCanvasTimer;
    int inventoryFullMessageCooldown;
    final java.util.List<Enemy> visibleEnemyBuffer = new java.util.ArrayList<>();
    final java.util.List<MapClutter> visibleClutterBuffer = new java.util.ArrayList<>();

    // =====================================================================================
    // Map generation (called by NewRunLifecycleCoordinator.Source.prepareInitialMap)
    // =====================================================================================

    /** Generates the first map of a run at campaign.mapDepth with campaign.mapSeed. */
    @Override
    public void prepareInitialMap() {
        long seed = campaign.mapSeed != 0L ? campaign.mapSeed : runSeed;
        Random biomeRandom = new Random(seed ^ 0x42494f4d45L);
        // The first map of a run is always the gallery biome; later depths draw from the curated set.
        MapBiome biome = campaign.mapDepth <= 1
                ? MapBiome.PRISM_GALLERY
                : WorldMapGenerator.chooseMapBiome(biomeRandom, true);
        generateMap(campaign.mapDepth, seed, biome);
        if (!headless) {
            prewarmHud();
        }
    }

    /**
     * Builds a complete map: grid reset, room layout, carving, floor substrate, world objects,
     * player start, director budget and the per-map world systems.
     */
    void generateMap(int depth, long seed, MapBiome biome) {
        int safeDepth = Math.max(1, depth);
        Random rng = new Random(seed);
        String areaName = WorldMapGenerator.randomAreaName(rng, biome);
        // Generated floors carry no story line of their own; MapInfoHudProjection shows its default
        // prompt for an empty hint.
        String storyHint = "";
        campaign.beginMap(safeDepth, seed, biome, areaName, storyHint);
        // Map-item drop budget for this map, scaled like the other item budgets for the party size.
        portal.mapSession.beginMap(dev.branolio.balance.MultiplayerEncounterScaling.itemBudget(2 + safeDepth / 2, 1));

        int cols = WorldMapGenerator.generatedMapCols(BASE_MAP_COLS, safeDepth - 1, 0);
        int rows = WorldMapGenerator.generatedMapRows(BASE_MAP_ROWS, safeDepth - 1, 0);
        world.mapPreparation.prepareGrid(this, rows, cols, rng, biome, areaName, storyHint);
        world.mapPreparation.resetMinibossChamber(this);
        world.clearWorldObjects(this);
        world.clearGeneratedPresentation();
        resetWorldEntities();

        BiomeGenerationProfile profile = BiomeGenerationProfile.forBiome(biome);
        MapLayoutDialect dialect = MapLayoutDialect.select(biome, safeDepth, seed);
        currentLayout = WorldMapGenerator.generateLayout(rng, cols, rows, BASE_MAP_COLS, BASE_MAP_ROWS,
                safeDepth, safeDepth - 1, MAP_DETAIL_SCALE, profile, dialect, seed, (room, shape) -> { });
        for (WorldMapGenerator.RoomSpec spec : currentLayout.roomSpecs()) {
            WorldRoomCarvingService.carve(biome, spec.shape(), spec.bounds(), seed ^ spec.bounds().x * 31L
                    ^ spec.bounds().y * 131L, (col, row, irregularity) -> openTile(col, row));
        }
        int corridorRadius = Math.max(1, profile.corridorRadius);
        for (WorldMapGenerator.Connection connection : currentLayout.connections()) {
            carveCorridor(WorldCircuitNetworkGenerator.corridorPath(connection, 1), corridorRadius);
        }
        mapStartCol = cols / 2;
        mapStartRow = rows / 2;
        List<Rectangle> rooms = currentLayout.roomBounds();
        // Any room the corridors failed to reach gets a straight link to the start room.
        if (!WorldMapConnectivityService.roomCentersReachable(blockedTiles, rooms, mapStartCol, mapStartRow)) {
            for (Rectangle room : rooms) {
                carveCorridor(List.of(
                        new WorldCircuitNetwork.Point(WorldMapGenerator.roomCenterCol(room) + 0.5,
                                WorldMapGenerator.roomCenterRow(room) + 0.5),
                        new WorldCircuitNetwork.Point(mapStartCol + 0.5, WorldMapGenerator.roomCenterRow(room) + 0.5),
                        new WorldCircuitNetwork.Point(mapStartCol + 0.5, mapStartRow + 0.5)), corridorRadius);
            }
        }
        // Miniboss chamber (depth 5 Hepticon, or the portal's miniboss mods): carved next to a far room
        // before the floor is encoded, so its tiles get substrate like the rest; minibossPlan records
        // which miniboss the chamber is for.
        minibossPlan = MinibossEncounterPolicy.plan(safeDepth, portal.modifiers.activeMinibossMods,
                run.storyFlags.contains(StoryFlag.HEPTICON_DEFEATED), isBossDepth(), false, seed,
                portal.modifiers.activeForcedMinibossKind);
        minibossChamber.carve(new ArrayList<>(rooms), minibossPlan, rng, this);
        combat.runtime.currentRooms.clear();
        combat.runtime.currentRooms.addAll(rooms);
        world.floorLayouts.generate(biome, biome.ordinal(), seed, blockedTiles, tileVariant, rooms, dialect);

        // World objects: clutter in rooms and chromatic nodes; the start room stays clear.
        placeRoomClutter(rooms, biome, rng, profile);
        gameWorld.chromaticNodes.addAll(chromaticEncounters.generate(rooms, seed, cols, biome,
                mapStartCol, mapStartRow, TILE_SIZE));
        world.replaceCircuitNetwork(WorldCircuitNetworkGenerator.generate(currentLayout,
                gameWorld.chromaticNodes, biome, seed, TILE_SIZE));
        world.corridorDressings.addAll(WorldCorridorDressingPlanService.plan(currentLayout, blockedTiles,
                tileVariant, biome, seed, TILE_SIZE));

        // Player start: the start room centre, nudged to the nearest open point.
        playerX = tileCenterX(mapStartCol);
        playerY = tileCenterY(mapStartRow);
        if (isBlockedWorld(playerX, playerY, playerRadius)) {
            double[] open = nearestOpenWorldPoint(playerX, playerY, playerRadius);
            playerX = open[0];
            playerY = open[1];
        }
        centerCameraOnPlayer();

        // Per-map world systems.
        int credits = PortalEncounterPlanService.initialDirectorCredits(safeDepth, activeMapRisk(),
                portal.modifiers.activeEliteMods, portal.modifiers.activePackMods,
                portal.modifiers.activeHazardMods, portal.modifiers.activeSizeMods,
                portal.modifiers.activeClutterMods);
        if (isBossDepth()) {
            // Boss floors have no director packs and a single map-item drop.
            director.configureBossMap();
            portal.mapSession.beginBossMap();
        } else {
            director.configureMap(credits, 180);
        }
        environment.configure(biome, seed, portal.modifiers.activeEnvironmentMods, safeDepth <= 1);
        world.surfaces.reset(this);
        gameWorld.resetEnemySession(seed);
        semantics.resetEntitySession(seed);
        combat.runtime.worldSpatialIndex.markEnemiesDirty();
        markClutterDirty();
        markRuinObstaclesDirty();
        clearWorldTileCaches();
        updateWorldVisibility();

        placeMapEvents(rooms, biome, safeDepth, rng);

        // Opening packs, so the map is not empty until the director's first timer runs out.
        int openingPacks = 2 + Math.min(4, safeDepth / 2);
        for (int pack = 0; pack < openingPacks && director.spawnBudget() > 0; pack++) {
            double[] spawn = randomWalkableSpawn();
            director.spawnEnemyPack(this, spawn[0], spawn[1]);
        }
        combat.runtime.worldSpatialIndex.markEnemiesDirty();
        spawnDepthBoss();
    }

    /**
     * Map events in rooms away from the start: the colour trial (MapEventService), the depth's shape
     * fragment while it is still unrecovered, reward caches (WorldRewardCacheService) and one guarded
     * tessera per active tessera modifier.
     */
    private void placeMapEvents(List<Rectangle> rooms, MapBiome biome, int depth, Random rng) {
        List<Rectangle> candidates = new ArrayList<>();
        for (Rectangle room : MapEventService.shuffledCandidateRooms(rooms, rng)) {
            if (!WorldMapGenerator.isStartRoom(room, mapCols, mapRows) && room.width >= 6 && room.height >= 6
                    && !isBlockedTile(WorldMapGenerator.roomCenterCol(room), WorldMapGenerator.roomCenterRow(room))) {
                candidates.add(room);
            }
        }
        int next = 0;
        if (next < candidates.size() && MapEventService.shouldPlaceColorTrial(depth,
                portal.modifiers.activeEventMods, false, false, isBossDepth(), rng)) {
            Rectangle room = candidates.get(next++);
            PrimaryStat[] colors = {PrimaryStat.RED, PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.YELLOW};
            combat.runtime.colorTrials.add(new ColorTrial(roomCenterX(room), roomCenterY(room),
                    colors[rng.nextInt(colors.length)].color, rng.nextInt()));
        }
        ShapeFragmentDef fragment = MapEventService.fragmentForDepth(depth);
        if (fragment != null && next < candidates.size() && !run.recoveredShapeFragments.contains(fragment)
                && !run.runRecoveredShapeFragments.contains(fragment)) {
            Rectangle room = candidates.get(next++);
            combat.runtime.shapeFragmentEvents.add(new ShapeFragmentEvent(roomCenterX(room), roomCenterY(room),
                    fragment, CharacterBuildSupport.shapeFragmentColor(fragment), rng.nextInt()));
        }
        int caches = WorldRewardCacheService.targetCount(depth, rng);
        for (int i = 0; i < caches && next < candidates.size(); i++) {
            Rectangle room = candidates.get(next++);
            int col = WorldMapGenerator.roomCenterCol(room);
            int row = WorldMapGenerator.roomCenterRow(room);
            WorldFloorSubstrate.Property substrate = WorldMaterialTopology.materialAt(blockedTiles, tileVariant,
                    biome, row, col);
            Affinity affinity = WorldRewardCacheService.affinity(
                    substrate == null ? WorldFloorSubstrate.Property.INERT : substrate);
            combat.runtime.worldRewardCaches.add(new WorldRewardCache(tileCenterX(col), tileCenterY(row),
                    rng.nextLong(), substrate, affinity.color));
        }
        for (int i = 0; i < portal.modifiers.activeTesseraMods && next < candidates.size() && !isBossDepth(); i++) {
            Rectangle room = candidates.get(next++);
            double x = roomCenterX(room);
            double y = roomCenterY(room);
            int buffType = TesseraBuffService.randomType(rng);
            int packId = director.spawnTesseraGuardPack(this, x, y);
            combat.runtime.mapTesserae.add(new MapTessera(x, y, packId, buffType, TesseraBuffService.color(buffType),
                    rng.nextInt()));
        }
    }

    private double roomCenterX(Rectangle room) {
        return tileCenterX(WorldMapGenerator.roomCenterCol(room));
    }

    private double roomCenterY(Rectangle room) {
        return tileCenterY(WorldMapGenerator.roomCenterRow(room));
    }

    /** Drops every entity and transient effect left from the previous map. */
    void resetWorldEntities() {
        gameWorld.enemies.clear();
        gameWorld.enemyRayBeams.clear();
        gameWorld.enemyTelegraphs.clear();
        gameWorld.damagePuddles.clear();
        gameWorld.gearDrops.clear();
        gameWorld.mapDrops.clear();
        gameWorld.worldPortals.clear();
        combat.runtime.corpses.clear();
        combat.runtime.floatingTexts.clear();
        combat.runtime.clutterShards.clear();
        combat.runtime.enemyHitParticles.clear();
        combat.runtime.wakeBubbles.clear();
        combat.runtime.combatPulseEffects.clear();
        combat.runtime.venomChainEffects.clear();
        combat.runtime.levelBursts.clear();
        combat.runtime.deathShards.clear();
        combat.runtime.signalHunts.clear();
        semantics.clear();
        hoveredEnemy = null;
        minimapMemory.clear();
        minimapRenderer.invalidate();
    }

    private void openTile(int col, int row) {
        if (row <= 0 || col <= 0 || row >= mapRows - 1 || col >= mapCols - 1) {
            return;
        }
        blockedTiles[row][col] = false;
    }

    /** Opens a square of the given radius around every tile of a polyline given in tile units. */
    private void carveCorridor(List<WorldCircuitNetwork.Point> path, int radius) {
        for (int i = 1; i < path.size(); i++) {
            int col = (int) Math.floor(path.get(i - 1).x());
            int row = (int) Math.floor(path.get(i - 1).y());
            int endCol = (int) Math.floor(path.get(i).x());
            int endRow = (int) Math.floor(path.get(i).y());
            while (true) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        openTile(col + dx, row + dy);
                    }
                }
                if (col == endCol && row == endRow) {
                    break;
                }
                col += Integer.compare(endCol, col);
                row += Integer.compare(endRow, row);
            }
        }
    }

    /** Scatters breakable clutter in every room but the start room, following the biome profile. */
    private void placeRoomClutter(List<Rectangle> rooms, MapBiome biome, Random rng, BiomeGenerationProfile profile) {
        double skip = Math.max(0.0, profile.clutterSkipBase
                - portal.modifiers.activeClutterMods * profile.clutterSkipReduction);
        for (Rectangle room : rooms) {
            if (WorldMapGenerator.isStartRoom(room, mapCols, mapRows) || room.width < 5 || room.height < 5) {
                continue;
            }
            if (rng.nextDouble() < skip) {
                continue;
            }
            int count = 1 + rng.nextInt(3) + profile.clutterBonus + portal.modifiers.activeClutterMods;
            for (int i = 0; i < count; i++) {
                int col = room.x + 1 + rng.nextInt(Math.max(1, room.width - 2));
                int row = room.y + 1 + rng.nextInt(Math.max(1, room.height - 2));
                if (isBlockedTile(col, row)) {
                    continue;
                }
                int model = MapGenerationService.biomeClutterModel(biome, rng, false);
                java.awt.Color color = MapGenerationService.biomeClutterColor(biome, rng, false);
                // Clutter spans roughly a third to a half of a tile.
                int size = (int) Math.round(TILE_SIZE * (0.32 + rng.nextDouble() * 0.18));
                gameWorld.mapClutters.add(new MapClutter(tileCenterX(col), tileCenterY(row), size, color, biome == MapBiome.PRISM_GALLERY, model, true));
            }
        }
    }

    /** Spiral search over open tiles for the nearest point where a body of this radius fits. */
    double[] nearestOpenWorldPoint(double x, double y, double radius) {
        int originCol = (int) Math.floor(x / TILE_SIZE);
        int originRow = (int) Math.floor(y / TILE_SIZE);
        int maxRing = Math.max(mapCols, mapRows);
        for (int ring = 0; ring <= maxRing; ring++) {
            for (int dy = -ring; dy <= ring; dy++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != ring) {
                        continue;
                    }
                    double cx = tileCenterX(originCol + dx);
                    double cy = tileCenterY(originRow + dy);
                    if (!isBlockedTile(originCol + dx, originRow + dy) && !isBlockedWorld(cx, cy, radius)) {
                        return new double[] {cx, cy};
                    }
                }
            }
        }
        return new double[] {x, y};
    }

    /** Centres the camera on the player, clamped to the world bounds. */
    void centerCameraOnPlayer() {
        int viewW = Math.max(1, viewportWidth());
        int viewH = Math.max(1, viewportHeight());
        double maxX = Math.max(0, gameWorld.worldWidth - viewW);
        double maxY = Math.max(0, gameWorld.worldHeight - viewH);
        cameraX = clamp(playerX - viewW / 2.0, 0, maxX);
        cameraY = clamp(playerY - viewH / 2.0, 0, maxY);
        gameWorld.updateFrame(playerX, playerY, cameraX, cameraY, gameTick);
    }

    // =====================================================================================
    // Per-tick world step (called by GamePanel after player movement)
    // =====================================================================================

    void simulateWorldStep() {
        gameWorld.updateFrame(playerX, playerY, cameraX, cameraY, gameTick);
        if (damageFlashTimer > 0) damageFlashTimer--;
        if (screenShake > 0) screenShake--;
        if (inventoryFullMessageCooldown > 0) inventoryFullMessageCooldown--;
        // A burst of pulses keeps the hazard layer on its offscreen canvas for 45 more ticks, so
        // it does not flip between direct and composited drawing while the burst fades.
        if (combat.runtime.combatPulseEffects.size() >= 12) {
            skillBurstCanvasTimer = 45;
        } else if (skillBurstCanvasTimer > 0) {
            skillBurstCanvasTimer--;
        }
        updateWorldVisibility();
        if (!campaign.inNexus) {
            director.tick(this, profiler);
            environment.tick(this);
            if (!introTour.seen(IntroductoryGameplayTour.Lesson.FLOOR_TYPES)
                    && WorldMaterialTopology.materialAt(blockedTiles, tileVariant, currentBiome(), (int) (playerY / TILE_SIZE),
                    (int) (playerX / TILE_SIZE)) != WorldFloorSubstrate.Property.INERT) {
                discoverIntroLesson(IntroductoryGameplayTour.Lesson.FLOOR_TYPES, playerX, playerY);
            }
            chromaticEncounters.tick(gameWorld.chromaticNodes, gameWorld.enemies, playerX, playerY, this);
        }
        ColorTrial trial = colorTrialSystem.nearestInactiveTrial(combat.runtime.colorTrials, playerX, playerY);
        if (trial != null) {
            colorTrialSystem.activate(trial, this);
        }
        if (!combat.runtime.colorTrials.isEmpty()) {
            colorTrialSystem.update(combat.runtime.colorTrials, localTrialSearchers, this);
        }
        world.semanticInteractors.tick(this);
        world.surfaces.tick();
        world.circuitActivity.update(world.circuitNetwork, gameWorld.enemies, boss, boss != null && !bossDefeated);
        world.dropPickups.update(gameWorld.gearDrops, gameWorld.mapDrops, this);
        combat.runtime.worldSpatialIndex.rebuildEnemiesIfDirty(gameWorld.enemies, worldWidth(), worldHeight());
        combat.runtime.worldSpatialIndex.rebuildClutterIfDirty(gameWorld.mapClutters, worldWidth(), worldHeight());
        combat.runtime.worldSpatialIndex.rebuildRuinObstaclesIfDirty(gameWorld.ruinObstacles, worldWidth(), worldHeight());
    }

    /** Recasts the visible tiles from the player's tile and marks them explored. */
    void updateWorldVisibility() {
        if (blockedTiles == null || mapRows <= 0 || mapCols <= 0) {
            return;
        }
        visibleTiles = world.visibility.updateVisibleTiles(false, blockedTiles,
                visibleTiles == null ? new boolean[0][0] : visibleTiles, mapRows, mapCols,
                (int) Math.floor(playerX / TILE_SIZE), (int) Math.floor(playerY / TILE_SIZE), VISION_RADIUS_TILES);
        if (world.visibility.revealExploredTiles(false, blockedTiles, exploredTiles, visibleTiles, mapRows, mapCols)) {
            minimapRenderer.invalidateLayout();
        }
        gameWorld.updateGeometry(worldWidth(), worldHeight(), mapCols, mapRows, blockedTiles, exploredTiles,
                visibleTiles, tileVariant);
    }

    // =====================================================================================
    // Collision and tile queries
    // =====================================================================================

    /** True when a body of this radius at (x, y) overlaps a blocked tile or leaves the world. */
    public boolean isBlockedWorld(double x, double y, double radius) {
        if (blockedTiles == null || mapRows <= 0 || mapCols <= 0) {
            return true;
        }
        double r = Math.max(0.0, radius);
        if (x - r < 0 || y - r < 0 || x + r > worldWidth() || y + r > worldHeight()) {
            return true;
        }
        int minCol = (int) Math.floor((x - r) / TILE_SIZE);
        int maxCol = (int) Math.floor((x + r) / TILE_SIZE);
        int minRow = (int) Math.floor((y - r) / TILE_SIZE);
        int maxRow = (int) Math.floor((y + r) / TILE_SIZE);
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (!isBlockedTile(col, row)) {
                    continue;
                }
                // Circle-vs-tile test: the nearest point of the tile to the centre.
                double nearestX = clamp(x, col * (double) TILE_SIZE, (col + 1) * (double) TILE_SIZE);
                double nearestY = clamp(y, row * (double) TILE_SIZE, (row + 1) * (double) TILE_SIZE);
                double dx = x - nearestX;
                double dy = y - nearestY;
                if (dx * dx + dy * dy < r * r || r == 0.0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isBlockedWorld(double x, double y, int radius) {
        return isBlockedWorld(x, y, (double) radius);
    }

    @Override
    public boolean isBlockedTile(int col, int row) {
        return blockedTiles == null || row < 0 || col < 0 || row >= mapRows || col >= mapCols
                || blockedTiles[row][col];
    }

    @Override
    public int mapCols() {
        return mapCols;
    }

    @Override
    public int mapRows() {
        return mapRows;
    }

    @Override
    public int tileSize() {
        return TILE_SIZE;
    }

    @Override
    public int worldWidth() {
        return mapCols * TILE_SIZE;
    }

    @Override
    public int worldHeight() {
        return mapRows * TILE_SIZE;
    }

    @Override
    public List<SemanticActionEntity> solidBodies() {
        return semantics.kineticBodies();
    }

    // ---- WorldSurfaceRuntime.Context ----
    @Override
    public int rows() {
        return mapRows;
    }

    @Override
    public int cols() {
        return mapCols;
    }

    @Override
    public boolean blocked(int row, int col) {
        return isBlockedTile(col, row);
    }

    @Override
    public int variant(int row, int col) {
        return tileVariant == null || row < 0 || col < 0 || row >= mapRows || col >= mapCols
                ? 0 : tileVariant[row][col];
    }

    @Override
    public MapBiome biome() {
        return currentBiome();
    }

    // ---- MapStatePreparationService.Source ----
    @Override
    public void setBoss(Boss boss) {
        this.boss = boss;
    }

    @Override
    public void setBossDefeated(boolean defeated) {
        bossDefeated = defeated;
    }

    @Override
    public List<BossTelegraph> bossTelegraphs() {
        return combat.runtime.bossTelegraphs;
    }

    @Override
    public List<BossParticle> bossParticles() {
        return combat.runtime.bossParticles;
    }

    @Override
    public void resizeMapGrid(int rows, int cols) {
        mapRows = Math.max(1, rows);
        mapCols = Math.max(1, cols);
        blockedTiles = new boolean[mapRows][mapCols];
        exploredTiles = new boolean[mapRows][mapCols];
        visibleTiles = new boolean[mapRows][mapCols];
        tileVariant = new int[mapRows][mapCols];
        gameWorld.updateGeometry(worldWidth(), worldHeight(), mapCols, mapRows, blockedTiles, exploredTiles,
                visibleTiles, tileVariant);
        clearWorldTileCaches();
    }

    @Override
    public boolean[][] blockedTiles() {
        return blockedTiles;
    }

    @Override
    public boolean[][] exploredTiles() {
        return exploredTiles;
    }

    @Override
    public int[][] tileVariant() {
        return tileVariant;
    }

    @Override
    public void setCurrentBiome(MapBiome biome) {
        campaign.biome = biome == null ? MapBiome.PRISM_GALLERY : biome;
    }

    @Override
    public void setAreaName(String areaName) {
        campaign.areaName = areaName == null ? "" : areaName;
    }

    @Override
    public void setStoryHint(String storyHint) {
        campaign.storyHint = storyHint == null ? "" : storyHint;
    }

    @Override
    public void resetMinibossChamber() {
        minibossChamber.reset();
    }

    @Override
    public List<MapClutter> mapClutters() {
        return gameWorld.mapClutters;
    }

    @Override
    public void markClutterDirty() {
        combat.runtime.worldSpatialIndex.markClutterDirty();
    }

    @Override
    public void markRuinObstaclesDirty() {
        combat.runtime.worldSpatialIndex.markRuinObstaclesDirty();
    }

    @Override
    public List<RuinObstacle> ruinObstacles() {
        return gameWorld.ruinObstacles;
    }

    @Override
    public List<RecipePrism> recipePrisms() {
        return combat.runtime.recipePrisms;
    }

    @Override
    public List<WorldRewardCache> worldRewardCaches() {
        return combat.runtime.worldRewardCaches;
    }

    @Override
    public List<MapTessera> mapTesserae() {
        return combat.runtime.mapTesserae;
    }

    @Override
    public List<ColorTrial> colorTrials() {
        return combat.runtime.colorTrials;
    }

    @Override
    public List<ShapeFragmentEvent> shapeFragmentEvents() {
        return combat.runtime.shapeFragmentEvents;
    }

    @Override
    public List<ChromaticNode> chromaticNodes() {
        return gameWorld.chromaticNodes;
    }

    // ---- MinibossChamberRuntime.MapAccess ----
    @Override
    public int detailTiles(int tiles) {
        return tiles * MAP_DETAIL_SCALE;
    }

    @Override
    public int mapStartCol() {
        return mapStartCol;
    }

    @Override
    public int mapStartRow() {
        return mapStartRow;
    }

    /** Grows the grid to the right/bottom; new tiles are solid with fresh variants. */
    @Override
    public void appendMapSpace(int extraCols, int extraRows, Random rng) {
        int newCols = mapCols + Math.max(0, extraCols);
        int newRows = mapRows + Math.max(0, extraRows);
        if (newCols == mapCols && newRows == mapRows) {
            return;
        }
        boolean[][] blocked = new boolean[newRows][newCols];
        boolean[][] explored = new boolean[newRows][newCols];
        int[][] variants = new int[newRows][newCols];
        for (int row = 0; row < newRows; row++) {
            for (int col = 0; col < newCols; col++) {
                boolean old = row < mapRows && col < mapCols;
                blocked[row][col] = !old || blockedTiles[row][col];
                explored[row][col] = old && exploredTiles[row][col];
                variants[row][col] = old ? tileVariant[row][col] : rng == null ? 0 : rng.nextInt(10);
            }
        }
        mapCols = newCols;
        mapRows = newRows;
        blockedTiles = blocked;
        exploredTiles = explored;
        tileVariant = variants;
        visibleTiles = new boolean[newRows][newCols];
        gameWorld.updateGeometry(worldWidth(), worldHeight(), mapCols, mapRows, blockedTiles, exploredTiles,
                visibleTiles, tileVariant);
        world.surfaces.reset(this);
        clearWorldTileCaches();
    }

    @Override
    public void clearWorldTileCaches() {
        world.chunkRenderer.clear();
        world.viewportCache.invalidate();
        world.lightingRenderer.invalidateOcclusion();
    }

    @Override
    public void carveBiomeRoom(Rectangle bounds) {
        WorldRoomCarvingService.carve(currentBiome(), MapLayoutDialect.RoomShape.BIOME_DEFAULT, bounds,
                campaign.mapSeed ^ (bounds.x * 73856093L) ^ (bounds.y * 19349663L),
                (col, row, irregularity) -> openTile(col, row));
        clearWorldTileCaches();
    }

    @Override
    public void clearTile(int col, int row, int radiusTiles) {
        int radius = Math.max(0, radiusTiles);
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int c = col + dx;
                int r = row + dy;
                if (r <= 0 || c <= 0 || r >= mapRows - 1 || c >= mapCols - 1 || !blockedTiles[r][c]) {
                    continue;
                }
                blockedTiles[r][c] = false;
                world.chunkRenderer.invalidateTile(r, c);
                world.lightingRenderer.invalidateTopologyTile(blockedTiles, c, r);
            }
        }
        world.viewportCache.invalidate();
    }

    @Override
    public double tileCenterX(int col) {
        return (col + 0.5) * TILE_SIZE;
    }

    @Override
    public double tileCenterY(int row) {
        return (row + 0.5) * TILE_SIZE;
    }

    // =====================================================================================
    // World painting: WorldRenderCoordinator through WorldRuntimePorts (WorldRuntimePorts.Host)
    // =====================================================================================

    /** Paints the world for the current camera; GamePanel's paint calls this for PLAYING and the game-behind states. */
    void drawWorldFrame(Graphics2D g) {
        if (blockedTiles == null) {
            return;
        }
        // Shake offsets come from a render-only stream, so painting never advances the simulation RNG.
        double shakeX = screenShake > 0 ? (renderRandom.nextDouble() - 0.5) * Math.min(12, screenShake) : 0.0;
        double shakeY = screenShake > 0 ? (renderRandom.nextDouble() - 0.5) * Math.min(12, screenShake) : 0.0;
        world.renderCoordinator.draw(g, cameraX + shakeX, cameraY + shakeY, worldPorts);
    }

    @Override
    public void prepareVisibleQueries(double cameraX, double cameraY) {
        gameWorld.updateFrame(playerX, playerY, cameraX, cameraY, gameTick);
        combat.runtime.worldSpatialIndex.rebuildEnemiesIfDirty(gameWorld.enemies, worldWidth(), worldHeight());
        combat.runtime.worldSpatialIndex.rebuildClutterIfDirty(gameWorld.mapClutters, worldWidth(), worldHeight());
        visibleEnemyBuffer.clear();
        combat.runtime.worldSpatialIndex.visibleEnemies(visibleEnemyBuffer, gameWorld.enemies, worldWidth(), worldHeight(),
                cameraX, cameraY, viewportWidth(), viewportHeight(), 96);
        visibleClutterBuffer.clear();
        combat.runtime.worldSpatialIndex.visibleClutter(visibleClutterBuffer, gameWorld.mapClutters, worldWidth(),
                worldHeight(), cameraX, cameraY, viewportWidth(), viewportHeight(), 64);
        hoveredEnemy = enemyUnderMouse(cameraX, cameraY);
    }

    /** The living visible enemy whose hover radius contains the mouse pointer, nearest first. */
    private Enemy enemyUnderMouse(double cameraX, double cameraY) {
        if (!mouseInside) {
            return null;
        }
        double worldMouseX = cameraX + mouseX;
        double worldMouseY = cameraY + mouseY;
        Enemy best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Enemy enemy : visibleEnemyBuffer) {
            if (enemy.dead || enemy.shapeValue <= 0) {
                continue;
            }
            double radius = EnemyRuntimeSupport.enemyHoverRadius(enemy, false);
            double distance = Math.hypot(enemy.x - worldMouseX, enemy.y - worldMouseY);
            if (distance <= radius && distance < bestDistance) {
                best = enemy;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    public void setCombatRenderPressure(boolean underPressure) {
        combatRenderPressure = underPressure;
    }

    @Override
    public void setCombatRenderBudget(int budget) {
        combatRenderBudget = budget;
    }

    /** Budget tier from the on-screen load: enemies, semantic entities and transient effects. */
    @Override
    public int combatRenderBudget(double cameraX, double cameraY) {
        int load = visibleEnemyBuffer.size() + semantics.activeEntities().size()
                + combat.runtime.enemyHitParticles.size() / 4 + combat.runtime.combatPulseEffects.size()
                + gameWorld.damagePuddles.size() + gameWorld.enemyTelegraphs.size();
        if (load >= 360) return dev.branolio.render.CombatRenderBudget.CRITICAL;
        if (load >= 220) return dev.branolio.render.CombatRenderBudget.HEAVY;
        if (load >= 120 || profilerIndicatesRenderPressure()) return dev.branolio.render.CombatRenderBudget.PRESSURE;
        return dev.branolio.render.CombatRenderBudget.NORMAL;
    }

    /** Floor chunks, floor substrate residue, corridor dressings, circuits, surfaces and terrain obstacles. */
    @Override
    public void drawWorld(Graphics2D g2, double cameraX, double cameraY) {
        MapBiome biome = currentBiome();
        world.chunkRenderer.drawWorld(g2, cameraX, cameraY, mapCols, mapRows, blockedTiles, tileVariant,
                campaign.mapSeed, biome);
        int originX = (int) Math.floor(cameraX);
        int originY = (int) Math.floor(cameraY);
        world.substrateRenderer.drawUnderlay(g2, world.substrateResidues, originX, originY,
                viewportWidth(), viewportHeight());
        world.corridorRenderer.drawStatic(g2, world.corridorDressings, originX, originY, worldWidth(), worldHeight());
        world.circuitRenderer.drawStatic(g2, world.circuitNetwork, originX, originY, viewportWidth(), viewportHeight());
        world.circuitRenderer.drawCurrents(g2, world.circuitNetwork, cameraX, cameraY, viewportWidth(),
                viewportHeight(), gameTick, visibleTiles, TILE_SIZE, world.circuitActivity);
        world.surfaceRenderer.draw(g2, world.surfaces, cameraX, cameraY, gameTick, viewportWidth(), viewportHeight());
        starterKeystones.drawWorldEffects(g2, this, cameraX, cameraY);
        world.terrainObjectRenderer.drawPermanentTerrainObstacles(g2, gameWorld.ruinObstacles, biome, cameraX,
                cameraY, this::isWorldVisible);
        world.terrainObjectRenderer.drawTemporaryRuinObstacles(g2, gameWorld.ruinObstacles, biome, cameraX,
                cameraY, this::isWorldVisible);
    }

    @Override
    public void drawWorldHazardLayer(Graphics2D g2, double cameraX, double cameraY) {
        world.hazardLayerRenderer.draw(g2, cameraX, cameraY, this);
    }

    @Override
    public void drawWorldObjectLayer(Graphics2D g2, double cameraX, double cameraY) {
        world.objectLayerRenderer.draw(g2, cameraX, cameraY, this);
    }

    @Override
    public void drawDropAndProjectileLayer(Graphics2D g2, double cameraX, double cameraY) {
        world.dropLayerRenderer.drawDropsAndPlayerProjectiles(g2, cameraX, cameraY, this);
    }

    @Override
    public void drawWallOccluderLayer(Graphics2D g2, double cameraX, double cameraY) {
        world.chunkRenderer.drawWallOccluders(g2, cameraX, cameraY, mapCols, mapRows, blockedTiles, tileVariant,
                campaign.mapSeed, currentBiome());
        world.substrateRenderer.drawOrganicOverlay(g2, world.substrateResidues, (int) Math.floor(cameraX),
                (int) Math.floor(cameraY), viewportWidth(), viewportHeight());
    }

    @Override
    public void drawDropLabelLayer(Graphics2D g2, double cameraX, double cameraY) {
        world.dropLayerRenderer.drawDropLabels(g2, cameraX, cameraY, this);
    }

    @Override
    public void drawActorLayer(Graphics2D g2, double cameraX, double cameraY) {
        world.actorLayerRenderer.draw(g2, cameraX, cameraY, this);
    }

    /** Friendly semantic fields (player-owned areas) over the actors. */
    @Override
    public void drawFriendlySemanticLayer(Graphics2D g2, double cameraX, double cameraY) {
        for (SemanticActionEntity entity : semantics.activeEntities()) {
            if (SemanticEntitySupport.isFriendlySemanticField(entity)
                    && isWorldVisible(entity.x, entity.y, entity.radius + 24, cameraX, cameraY)) {
                drawSemanticEntity(g2, entity, cameraX, cameraY);
            }
        }
    }

    @Override
    public void drawForegroundEffectLayer(Graphics2D g2, double cameraX, double cameraY) {
        world.foregroundEffectRenderer.draw(g2, cameraX, cameraY, this);
    }

    @Override
    public void drawWorldLightingEnvironmentLayer(Graphics2D g2, double cameraX, double cameraY) {
        BiomeLightingProfile profile = BiomeLightingProfile.forBiome(currentBiome(), campaign.inNexus);
        List<WorldLightSource> lights = world.lightingCollector.collect(playerX, playerY,
                shapeColor(selectedShape), profile, gameWorld.chromaticNodes, semantics.activeEntities());
        List<WorldShadowCaster> casters = world.shadowCollector.collect(playerX, playerY, playerRadius,
                selectedShape, Math.atan2(facingY, facingX), 1.0, 1.0, visibleEnemyBuffer,
                semantics.activeEntities(), boss, boss == null);
        lightingSnapshot = new WorldLightingRenderer.Snapshot(true,
                campaign.inNexus, blockedTiles, mapRows, mapCols, TILE_SIZE, viewportWidth(), viewportHeight(),
                currentBiome(), gameTick, combatRenderBudgetTier(), !visibleEnemyBuffer.isEmpty(), lights, casters);
        world.lightingRenderer.drawEnvironment(g2, cameraX, cameraY, lightingSnapshot);
    }

    /** Actor relief for the frame's lighting snapshot, drawn after the actors so they read against the lit floor. */
    @Override
    public void drawWorldLightingReliefLayer(Graphics2D g2, double cameraX, double cameraY) {
        if (lightingSnapshot != null) {
            world.lightingRenderer.drawActorRelief(g2, cameraX, cameraY, lightingSnapshot);
        }
    }

    /** Enemy telegraph shapes (wind-up zones) on top of the foreground. */
    @Override
    public void drawTelegraphLayer(Graphics2D g2, double cameraX, double cameraY) {
        enemyTelegraphRenderer.draw(g2, gameWorld.enemyTelegraphs, cameraX, cameraY, this);
        drawCombatTelegraphs(g2, cameraX, cameraY);
    }

    @Override
    public void drawBiomeWeather(Graphics2D g2, double cameraX, double cameraY) {
        world.atmosphereRenderer.drawBiomeWeather(g2, cameraX, cameraY, atmosphereSnapshot());
    }

    @Override
    public void drawVisibilityFog(Graphics2D g2, double cameraX, double cameraY) {
        world.atmosphereRenderer.drawVisibilityFog(g2, cameraX, cameraY, atmosphereSnapshot());
    }

    private WorldAtmosphereRenderer.Snapshot atmosphereSnapshot() {
        return new WorldAtmosphereRenderer.Snapshot(!campaign.inNexus, visibleTiles, exploredTiles, mapCols,
                mapRows, TILE_SIZE, viewportWidth(), viewportHeight(), new java.awt.Color(0x2D, 0x32, 0x3A, 194),
                options.worldEffectDensityIndex > 0, currentBiome(), campaign.mapSeed, gameTick, environment.effect(),
                environment.rating(), environment.active());
    }

    /** Damage flash: a red wash that fades over the remaining flash frames. */
    @Override
    public void drawWorldReadabilityLayer(Graphics2D g2, double cameraX, double cameraY) {
        if (damageFlashTimer <= 0 || AccessibilitySettings.reducedFlashes()) {
            return;
        }
        int alpha = Math.min(90, damageFlashTimer * 9);
        g2.setColor(new java.awt.Color(200, 30, 30, alpha));
        g2.fillRect(0, 0, viewportWidth(), viewportHeight());
    }

    /** The run HUD goes over the world (drawGameOverlay). */
    @Override
    public void drawGameOverlayLayer(Graphics2D g2, double cameraX, double cameraY) {
        drawGameOverlay(g2);
        drawCombatCaption(g2);
    }

    @Override
    public void recordRenderLayer(String layerName, long elapsedNanos) {
        profiler.recordRenderLayer(layerName, elapsedNanos);
    }

    // ---- shared render helpers of the layer Sources ----

    @Override
    public boolean isWorldVisible(double x, double y, double radius, double cameraX, double cameraY) {
        boolean[][] visible = visibleTiles == null ? new boolean[0][0] : visibleTiles;
        return world.visibility.isWorldVisible(false, false, visible, mapRows, mapCols, TILE_SIZE, x, y, radius,
                cameraX, cameraY, viewportWidth(), viewportHeight());
    }

    @Override
    public double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public MapBiome currentBiome() {
        return campaign.biome == null ? MapBiome.PRISM_GALLERY : campaign.biome;
    }

    @Override
    public boolean combatRenderPressure() {
        return combatRenderPressure;
    }

    /** Panel size, or the default view size before the panel is laid out (and when headless). */
    @Override
    public int viewportWidth() {
        return getWidth() > 0 ? getWidth() : VIEW_WIDTH;
    }

    @Override
    public int viewportHeight() {
        return getHeight() > 0 ? getHeight() : VIEW_HEIGHT;
    }

    @Override
    public int heavyBudgetTier() {
        return dev.branolio.render.CombatRenderBudget.HEAVY;
    }

    @Override
    public int criticalBudgetTier() {
        return dev.branolio.render.CombatRenderBudget.CRITICAL;
    }

    @Override
    public void recordTransientDraw() {
        profiler.recordTransientDraw();
    }

    @Override
    public void recordEventDraw() {
        profiler.recordEventDraw();
    }

    @Override
    public ProjectileRenderService projectileRenderService() {
        return projectileRenderService;
    }

    @Override
    public ProjectileRenderContext projectileRenderContext(double cameraX, double cameraY) {
        return new ProjectileRenderContext(cameraX, cameraY, gameTick, combatRenderPressure,
                combatRenderBudgetTier(), selectedShape, viewportWidth(), viewportHeight());
    }

    @Override
    public TransientShardSpriteRenderer transientShardSpriteRenderer() {
        return transientShardSpriteRenderer;
    }

    // ---- WorldHazardLayerRenderer.Source ----
    @Override
    public List<DamagePuddle> damagePuddles() {
        return gameWorld.damagePuddles;
    }

    @Override
    public List<CombatPulseEffect> combatPulseEffects() {
        return combat.runtime.combatPulseEffects;
    }

    @Override
    public List<WakeBubble> wakeBubbles() {
        return combat.runtime.wakeBubbles;
    }

    @Override
    public VolatileLayer worldHazardLayer() {
        return worldHazardLayer;
    }

    @Override
    public int volatileSkillBurstCanvasTimer() {
        return skillBurstCanvasTimer;
    }

    @Override
    public void drawDamagePuddle(Graphics2D g, DamagePuddle puddle, double cameraX, double cameraY) {
        float progress = puddle.maxLife <= 0 ? 1f : (float) clamp(puddle.life / (double) puddle.maxLife, 0.0, 1.0);
        switch (puddle.kind == null ? DamagePuddle.Kind.WAKE : puddle.kind) {
            case WAKE -> combatSpriteRenderer.drawWakePuddle(g, puddle, cameraX, cameraY, progress);
            case RAZOR_WAKE -> combatSpriteRenderer.drawRazorWakePuddle(g, puddle, cameraX, cameraY, progress);
            case IRON_WAKE -> combatSpriteRenderer.drawIronWakePuddle(g, puddle, cameraX, cameraY, progress);
            case LASH_VENOM -> combatSpriteRenderer.drawLashVenomPuddle(g, puddle, cameraX, cameraY, progress, gameTick);
        }
    }

    @Override
    public void drawCombatPulseEffects(Graphics2D g, double cameraX, double cameraY) {
        combatSpriteRenderer.drawCombatPulseEffects(g, combat.runtime.combatPulseEffects, cameraX, cameraY,
                combatRenderPressure, this::isWorldVisible, () -> { });
    }

    @Override
    public void drawWakeBubbles(Graphics2D g, double cameraX, double cameraY) {
        combatSpriteRenderer.drawWakeBubbles(g, combat.runtime.wakeBubbles, cameraX, cameraY,
                combatRenderPressure, this::isWorldVisible, () -> { });
    }

    /** Hostile and neutral semantic entities (friendly fields go in their own later layer). */
    @Override
    public void drawSemanticActionEntities(Graphics2D g, double cameraX, double cameraY) {
        for (SemanticActionEntity entity : semantics.activeEntities()) {
            if (SemanticEntitySupport.isFriendlySemanticField(entity)
                    || !isWorldVisible(entity.x, entity.y, entity.radius + 24, cameraX, cameraY)) {
                continue;
            }
            drawSemanticEntity(g, entity, cameraX, cameraY);
        }
    }

    /** Particle-area entities use the field particle renderer; others draw as a fading disc. */
    private void drawSemanticEntity(Graphics2D g, SemanticActionEntity entity, double cameraX, double cameraY) {
        if (SemanticActionRenderer.prefersParticleArea(entity)) {
            enemyFieldParticleRenderer.draw(g, entity, cameraX, cameraY, this::isWorldVisible);
            return;
        }
        double life = entity.maxLife <= 0 ? 1.0 : clamp(entity.life / (double) entity.maxLife, 0.0, 1.0);
        java.awt.Color color = entity.color == null ? java.awt.Color.WHITE : entity.color;
        int radius = Math.max(2, entity.radius);
        int sx = (int) Math.round(entity.x - cameraX);
        int sy = (int) Math.round(entity.y - cameraY);
        int fill = entity.fillAlpha >= 0 ? entity.fillAlpha : 70;
        int stroke = entity.strokeAlpha >= 0 ? entity.strokeAlpha : 200;
        g.setColor(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(),
                (int) Math.round(fill * (0.35 + 0.65 * life))));
        g.fillOval(sx - radius, sy - radius, radius * 2, radius * 2);
        g.setColor(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(),
                (int) Math.round(stroke * (0.35 + 0.65 * life))));
        g.drawOval(sx - radius, sy - radius, radius * 2, radius * 2);
    }

    /** Utility channel visuals: the orbiting facets around the player. */
    @Override
    public void drawUtilityEffects(Graphics2D g, double cameraX, double cameraY) {
        OrbitingFacetRenderer.draw(g, combat.runtime.orbitingFacets, dev.branolio.simulation.PlayerId.LOCAL.value(),
                playerX, playerY, cameraX, cameraY, gameTick, shapeColor(selectedShape), combatRenderPressure,
                shapeSprites, !combatRenderPressure);
    }

    // ---- WorldObjectLayerRenderer.Source ----
    @Override
    public List<EnemyCorpse> corpses() {
        return combat.runtime.corpses;
    }

    @Override
    public List<MapClutter> visibleClutter() {
        return visibleClutterBuffer;
    }

    @Override
    public List<WorldPortal> worldPortals() {
        return gameWorld.worldPortals;
    }

    @Override
    public ChromaticNode nearestInteractiveChromaticNode() {
        return chromaticEncounters.nearestInteractive(gameWorld.chromaticNodes, playerX, playerY);
    }

    @Override
    public List<Enemy> enemies() {
        return gameWorld.enemies;
    }

    @Override
    public String interactKeyText() {
        int code = ui.keyBindings[dev.branolio.simulation.PlayerActionIndex.INTERACT];
        String chord = dev.branolio.input.InterfaceBindings.chordLabel(code);
        return chord != null ? chord : KeyEvent.getKeyText(code);
    }

    @Override
    public boolean inEchoNexus() {
        return campaign.inNexus;
    }

    @Override
    public boolean nexusBuildModeActive() {
        return nexus.buildMode.active();
    }

    @Override
    public NexusStationLayout.Station heldNexusStation() {
        return nexus.buildMode.heldStation();
    }

    @Override
    public int playerSize() {
        return (int) Math.round(playerRadius * 2);
    }

    @Override
    public EnemyCorpseRenderer enemyCorpseRenderer() {
        return enemyCorpseRenderer;
    }

    @Override
    public MapClutterRenderer mapClutterRenderer() {
        return mapClutterRenderer;
    }

    @Override
    public WorldEventPickupRenderer worldEventPickupRenderer() {
        return worldEventPickupRenderer;
    }

    @Override
    public MapTesseraWorldRenderer mapTesseraWorldRenderer() {
        return mapTesseraWorldRenderer;
    }

    @Override
    public ColorTrialWorldRenderer colorTrialWorldRenderer() {
        return colorTrialWorldRenderer;
    }

    @Override
    public NexusStationWorldRenderer nexusStationWorldRenderer() {
        if (nexusStationWorldRenderer == null) {
            nexusStationWorldRenderer = new NexusStationWorldRenderer(world.objectSpriteRenderer);
        }
        return nexusStationWorldRenderer;
    }

    @Override
    public WorldPortalRenderer worldPortalRenderer() {
        if (worldPortalRenderer == null) {
            worldPortalRenderer = new WorldPortalRenderer(world.objectSpriteRenderer);
        }
        return worldPortalRenderer;
    }

    @Override
    public WorldTerrainObjectRenderer worldTerrainObjectRenderer() {
        return world.terrainObjectRenderer;
    }

    @Override
    public ChromaticNodeRenderer chromaticNodeRenderer() {
        return world.chromaticNodeRenderer;
    }

    /** Corpses of shaped enemies are drawn with the player's shape sprites, faded by remaining life. */
    @Override
    public EnemyCorpseRenderer.ShapePainter shapePainter() {
        return (g2, shape, x, y, size, life, scale, color) -> shapeSprites.drawShape(g2, shape, x, y, size,
                scale, scale, fade(color, life), false, gameTick);
    }

    @Override
    public EnemyCorpseRenderer.PolygonPainter polygonPainter() {
        return (g2, sides, x, y, size, life, scale, color, rotation, animated) -> shapeSprites
                .drawRegularPolygonShape(g2, sides, x, y, size, scale, scale, fade(color, life), rotation,
                        animated, false);
    }

    private static java.awt.Color fade(java.awt.Color color, double life) {
        java.awt.Color base = color == null ? java.awt.Color.WHITE : color;
        int alpha = (int) Math.round(base.getAlpha() * Math.max(0.0, Math.min(1.0, life)));
        return new java.awt.Color(base.getRed(), base.getGreen(), base.getBlue(), alpha);
    }

    @Override
    public RecipePrism nearestRecipePrism() {
        return world.interactions.nearestRecipePrism(combat.runtime.recipePrisms, playerX, playerY);
    }

    @Override
    public WorldRewardCache nearestRewardCache() {
        return world.interactions.nearestRewardCache(combat.runtime.worldRewardCaches, playerX, playerY);
    }

    @Override
    public ShapeFragmentEvent nearestShapeFragmentEvent() {
        return world.interactions.nearestShapeFragment(combat.runtime.shapeFragmentEvents, playerX, playerY);
    }

    @Override
    public MapTessera nearestMapTessera() {
        return world.interactions.nearestTessera(combat.runtime.mapTesserae, playerX, playerY);
    }

    /** A tessera is guarded while any living enemy of its guard pack remains. */
    @Override
    public boolean tesseraGuardAlive(MapTessera tessera) {
        if (tessera == null || tessera.packId < 0) {
            return false;
        }
        for (Enemy enemy : gameWorld.enemies) {
            if (!enemy.dead && enemy.shapeValue > 0 && enemy.tesseraGuard && enemy.packId == tessera.packId) {
                return true;
            }
        }
        return false;
    }

    /** Nearest trial that still waits for the player, within the auto-activate radius. */
    @Override
    public ColorTrial nearestColorTrial() {
        ColorTrial nearest = null;
        double best = Double.MAX_VALUE;
        for (ColorTrial trial : combat.runtime.colorTrials) {
            if (trial.completed) {
                continue;
            }
            double distance = Math.hypot(trial.x - playerX, trial.y - playerY);
            if (distance <= ColorTrialService.AUTO_ACTIVATE_RADIUS * 2 && distance < best) {
                nearest = trial;
                best = distance;
            }
        }
        return nearest;
    }

    private static final double NEXUS_STATION_REACH = 96.0;

    private NexusStationLayout.Position nexusStation(NexusStationLayout.Station station) {
        return nexus.stationLayout.position(station, selectedShape, worldWidth(), worldHeight());
    }

    private boolean nearNexusStation(NexusStationLayout.Station station) {
        if (!campaign.inNexus) {
            return false;
        }
        NexusStationLayout.Position position = nexusStation(station);
        return Math.hypot(position.x() - playerX, position.y() - playerY) <= NEXUS_STATION_REACH;
    }

    @Override
    public boolean isNearNexusStash() {
        return nearNexusStation(NexusStationLayout.Station.STASH);
    }

    @Override
    public boolean isNearNexusCraftingStation() {
        return nearNexusStation(NexusStationLayout.Station.CRAFTING);
    }

    @Override
    public boolean isNearEchoArchiveStation() {
        return nearNexusStation(NexusStationLayout.Station.ARCHIVE);
    }

    @Override
    public boolean isNearNexusPortalStation() {
        return nearNexusStation(NexusStationLayout.Station.PORTAL);
    }

    /** The depth the nexus portal station opens when no map item is chosen: the deepest map reached. */
    @Override
    public int nexusFallbackPortalDepth() {
        return Math.max(1, campaign.mapDepth);
    }

    @Override
    public String portalPromptLabel(WorldPortal portal) {
        return interactKeyText() + " " + Text.t("portal.enter");
    }

    @Override
    public double nexusStashX() {
        return nexusStation(NexusStationLayout.Station.STASH).x();
    }

    @Override
    public double nexusStashY() {
        return nexusStation(NexusStationLayout.Station.STASH).y();
    }

    @Override
    public double nexusCraftingX() {
        return nexusStation(NexusStationLayout.Station.CRAFTING).x();
    }

    @Override
    public double nexusCraftingY() {
        return nexusStation(NexusStationLayout.Station.CRAFTING).y();
    }

    @Override
    public double echoArchiveX() {
        return nexusStation(NexusStationLayout.Station.ARCHIVE).x();
    }

    @Override
    public double echoArchiveY() {
        return nexusStation(NexusStationLayout.Station.ARCHIVE).y();
    }

    @Override
    public double nexusPortalStationX() {
        return nexusStation(NexusStationLayout.Station.PORTAL).x();
    }

    @Override
    public double nexusPortalStationY() {
        return nexusStation(NexusStationLayout.Station.PORTAL).y();
    }

    // ---- WorldForegroundEffectRenderer.Source ----
    @Override
    public List<DeathShard> deathShards() {
        return combat.runtime.deathShards;
    }

    @Override
    public boolean isDying() {
        return ui.state == GameState.DYING;
    }

    @Override
    public double playerRenderX(double cameraX) {
        return playerX - cameraX;
    }

    @Override
    public double playerRenderY(double cameraY) {
        return playerY - cameraY;
    }

    @Override
    public void drawEnemyHitParticles(Graphics2D g, double cameraX, double cameraY) {
        combatSpriteRenderer.drawEnemyHitParticles(g, combat.runtime.enemyHitParticles, cameraX, cameraY,
                combatRenderPressure, this::isWorldVisible, () -> { });
    }

    @Override
    public void drawBossParticles(Graphics2D g, double cameraX, double cameraY) {
        for (BossParticle particle : combat.runtime.bossParticles) {
            if (!isWorldVisible(particle.x, particle.y, particle.radius + 8, cameraX, cameraY)) {
                continue;
            }
            int alpha = (int) Math.round(230 * clamp(particle.life / (double) Math.max(1, particle.maxLife), 0, 1));
            int radius = Math.max(1, (int) Math.round(particle.radius));
            java.awt.image.BufferedImage sprite = bossParticleRenderer.sprite(particle.color, radius, alpha);
            g.drawImage(sprite, (int) Math.round(particle.x - cameraX - sprite.getWidth() / 2.0),
                    (int) Math.round(particle.y - cameraY - sprite.getHeight() / 2.0), null);
        }
    }

    /** Venom chains: a line from source to target that fades with the remaining life. */
    @Override
    public void drawVenomChainEffects(Graphics2D g, double cameraX, double cameraY) {
        Graphics2D layer = (Graphics2D) g.create();
        try {
            layer.setStroke(new java.awt.BasicStroke(3f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
            for (VenomChainEffect chain : combat.runtime.venomChainEffects) {
                if (!isWorldVisible(chain.fromX, chain.fromY, 32, cameraX, cameraY)
                        && !isWorldVisible(chain.toX, chain.toY, 32, cameraX, cameraY)) {
                    continue;
                }
                int alpha = (int) Math.round(220 * clamp(chain.life / (double) Math.max(1, chain.maxLife), 0, 1));
                java.awt.Color color = chain.color == null ? new java.awt.Color(126, 226, 92) : chain.color;
                layer.setColor(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                layer.drawLine((int) Math.round(chain.fromX - cameraX), (int) Math.round(chain.fromY - cameraY),
                        (int) Math.round(chain.toX - cameraX), (int) Math.round(chain.toY - cameraY));
            }
        } finally {
            layer.dispose();
        }
    }

    @Override
    public void drawLevelBursts(Graphics2D g, double cameraX, double cameraY) {
        levelBurstRenderer.draw(g, combat.runtime.levelBursts, cameraX, cameraY, this::isWorldVisible);
    }

    /** The player's shape, rotated to the facing, with a damage crack amount from the missing shape. */
    @Override
    public void drawPlayer(Graphics2D g, double cameraX, double cameraY) {
        drawPartyMembers(g, cameraX, cameraY);
        double maxShape = Math.max(1.0, maxShape());
        double damage = clamp(1.0 - shapeResource / maxShape, 0.0, 1.0);
        shapeSprites.drawShape(g, selectedShape, playerX - cameraX, playerY - cameraY, playerSize(), 1.0, 1.0,
                shapeColor(selectedShape), Math.atan2(facingY, facingX), true, damage, false, gameTick);
        starterKeystones.drawPlayerAura(g, this, playerX - cameraX, playerY - cameraY);
    }

    /** The dash echo: a faint outline where the last dash started while its return window is open. */
    @Override
    public void drawDashEchoPlayerCue(Graphics2D g, double cameraX, double cameraY) {
        if (movement.dashTrailTimer <= 0) {
            return;
        }
        java.awt.Color color = shapeColor(selectedShape);
        shapeSprites.drawShape(g, selectedShape, movement.dashTraversalOriginX - cameraX, movement.dashTraversalOriginY - cameraY,
                playerSize(), 1.0, 1.0, new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue(), 90),
                false, gameTick);
    }

    /**
     * The equipped core and peripherals fitted around the player's body: one sprite from
     * EquippedGearSpriteRenderer, masked to the body outline and turned with the facing.
     */
    @Override
    public void drawEquippedGear(Graphics2D g, double centerX, double centerY) {
        boolean anyGear = inventory.equippedCore != null;
        for (GearItem peripheral : inventory.equippedPeripherals) {
            anyGear |= peripheral != null;
        }
        if (!anyGear) {
            return;
        }
        int size = playerSize();
        double angle = Math.atan2(facingY, facingX);
        EquippedGearSpriteRenderer.ShapeMaskFactory mask = (cx, cy, r, rotation, inset) -> switch (selectedShape) {
            case SQUARE -> shapeGeometry.regularPolygon(4, cx, cy, r, r, rotation + Math.PI / 4.0, 0);
            case TRIANGLE -> shapeGeometry.triangle(cx, cy, r, r, rotation, 0);
            case CIRCLE -> new java.awt.geom.Ellipse2D.Double(cx - r / 2.0, cy - r / 2.0, r, r);
        };
        java.awt.image.BufferedImage sprite = equippedGearSprites.image(selectedShape, size, angle,
                ShapeSpriteRenderer.shapeOutlineColor(shapeColor(selectedShape)), inventory.equippedCore,
                inventory.equippedPeripherals, gearIconRenderer, mask);
        g.drawImage(sprite, (int) Math.round(centerX - sprite.getWidth() / 2.0),
                (int) Math.round(centerY - sprite.getHeight() / 2.0), null);
    }

    @Override
    public void drawPlayerStatusEffectAnimations(Graphics2D g, double cameraX, double cameraY) {
        playerStatusAnimations.draw(g, (int) Math.round(playerX - cameraX),
                (int) Math.round(playerY - cameraY + playerRadius), gameTick, condition.temporaryShieldTimer > 0,
                shapeColor(selectedShape), java.util.List.of(), playerDebuffs());
    }

    /** Timed debuffs from the condition timers plus the surface under the player's tile. */
    private List<PlayerStatusEffectService.ActiveEffect> playerDebuffs() {
        int row = (int) Math.floor(playerY / TILE_SIZE);
        int col = (int) Math.floor(playerX / TILE_SIZE);
        WorldSurfaceRuntime surfaces = world.surfaces;
        return PlayerStatusEffectService.activeDebuffs(condition.slowTimer, condition.sunderTimer,
                condition.markTimer, condition.viralTimer, condition.stunTimer, condition.healingSuppressionTimer,
                Math.max(1, condition.slowTimer), Math.max(1, condition.sunderTimer), Math.max(1, condition.markTimer),
                Math.max(1, condition.viralTimer), Math.max(1, condition.stunTimer),
                Math.max(1, condition.healingSuppressionTimer), false,
                surfaces.has(row, col, WorldSurfaceRuntime.Kind.FILAMENT),
                surfaces.has(row, col, WorldSurfaceRuntime.Kind.SOLVENT),
                surfaces.has(row, col, WorldSurfaceRuntime.Kind.RESIN),
                surfaces.has(row, col, WorldSurfaceRuntime.Kind.PIGMENT),
                surfaces.has(row, col, WorldSurfaceRuntime.Kind.LATTICE));
    }

    @Override
    public void drawActivationPulses(Graphics2D g, double cameraX, double cameraY) {
        combatSpriteRenderer.drawActivationPulses(g, combat.runtime.combatPulseEffects, cameraX, cameraY,
                combatRenderPressure, this::isWorldVisible, () -> { });
    }

    /** Collision bodies of the player and visible enemies, when the debug overlay option is on. */
    @Override
    public void drawDebugWorldOverlays(Graphics2D g, double cameraX, double cameraY) {
        if (!debugCollisionOverlay) {
            return;
        }
        ActorCollisionDebugRenderer.drawBody(g, playerX, playerY, playerRadius,
                ActorCollisionGeometry.sides(selectedShape, 0), cameraX, cameraY);
        for (Enemy enemy : visibleEnemyBuffer) {
            ActorCollisionDebugRenderer.drawBody(g, enemy.x, enemy.y, enemy.size / 2.0,
                    ActorCollisionGeometry.sides(enemy.shape, 0), cameraX, cameraY);
        }
    }

    @Override
    public void drawFloatingTexts(Graphics2D g, double cameraX, double cameraY) {
        FloatingTextSystem.draw(g, combat.runtime.floatingTexts, cameraX, cameraY, this::isWorldVisible);
    }

    // ---- WorldDropLayerRenderer.Source ----
    @Override
    public List<ClutterShard> clutterShards() {
        return combat.runtime.clutterShards;
    }

    @Override
    public List<GearDrop> gearDrops() {
        return gameWorld.gearDrops;
    }

    @Override
    public List<MapDrop> mapDrops() {
        return gameWorld.mapDrops;
    }

    @Override
    public String gearIconSpriteKey(GearItem item, int size) {
        return SemanticDescriptorService.forGear(item).cacheKey() + "|" + size;
    }

    @Override
    public java.awt.Color mapItemColor(MapItemType type) {
        return type == null ? java.awt.Color.WHITE : MapItemIconRenderer.color(type);
    }

    @Override
    public void drawGearIcon(Graphics2D g, GearItem item, int x, int y, int size) {
        gearIconRenderer.draw(g, item, x, y, size);
    }

    @Override
    public void drawMapItemIcon(Graphics2D g, MapItemType type, int x, int y, int size) {
        mapItemIconRenderer.draw(g, type, x, y, size);
    }

    @Override
    public void drawPortalTierIcon(Graphics2D g, int tier, int x, int y, int size) {
        mapItemIconRenderer.draw(g, MapItemType.PORTAL, x, y, size, tier);
    }

    @Override
    public boolean shouldDrawDropNameLabels() {
        return options.showDropNameLabels || pressedKeys.contains(KeyEvent.VK_ALT);
    }

    /** The player's afterimage where the last dash began, drawn under the actors. */
    @Override
    public void drawDashEcho(Graphics2D g, double cameraX, double cameraY) {
        if (movement.dashTrailTimer <= 0) {
            return;
        }
        int size = playerSize();
        g.setColor(new java.awt.Color(255, 255, 255, 40));
        g.fillOval((int) Math.round(movement.dashTraversalOriginX - cameraX - size / 2.0),
                (int) Math.round(movement.dashTraversalOriginY - cameraY - size / 2.0), size, size);
    }

    // ---- WorldActorLayerRenderer.Source ----
    @Override
    public List<Enemy> visibleEnemies() {
        return visibleEnemyBuffer;
    }

    @Override
    public List<EnemyRayBeam> enemyRayBeams() {
        return gameWorld.enemyRayBeams;
    }

    @Override
    public Enemy hoveredEnemy() {
        return hoveredEnemy;
    }

    @Override
    public void drawEnemy(Graphics2D g, Enemy enemy, double cameraX, double cameraY, boolean hovered) {
        boolean lowDetail = combatRenderBudgetTier() >= heavyBudgetTier();
        java.awt.Color color = EnemyRuntimeSupport.enemyDisplayColor(enemy);
        java.awt.Color flash = enemy.hurtTimer > 0 ? java.awt.Color.WHITE : color;
        enemyDrawRenderer.drawEnemy(g, enemy, cameraX, cameraY, hovered, playerX, playerY, gameTick, lowDetail,
                combatRenderBudgetTier(), color, flash, false, true, this);
    }

    @Override
    public void drawBoss(Graphics2D g, double cameraX, double cameraY) {
        if (boss == null || bossDefeated) {
            return;
        }
        bossWorldRenderer.draw(g, BossWorldRenderer.View.of(boss), cameraX, cameraY, gameTick);
    }

    // =====================================================================================
    // GameDirector.Context
    // =====================================================================================

    @Override
    public Random random() {
        return random;
    }

    /** Gate floors (every tenth depth, as RecursionBoard places them) and any floor holding a live boss. */
    @Override
    public boolean isBossDepth() {
        return (boss != null && !bossDefeated) || (!campaign.inNexus && campaign.mapDepth % 10 == 0);
    }

    @Override
    public int level() {
        return level;
    }

    @Override
    public int mapDepth() {
        return campaign.mapDepth;
    }

    @Override
    public int experience() {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, experience));
    }

    /** Risk score of the active map modifiers at the current depth, as the portal screens show it. */
    @Override
    public int activeMapRisk() {
        PortalModifierRuntimeState mods = portal.modifiers;
        return PortalService.risk(campaign.mapDepth, mods.activePackMods, mods.activeEliteMods,
                mods.activeSizeMods, mods.activeClutterMods, mods.activeHazardMods, mods.activeRarityMods);
    }

    @Override
    public int activeEliteMods() {
        return portal.modifiers.activeEliteMods;
    }

    @Override
    public int activePackMods() {
        return portal.modifiers.activePackMods;
    }

    @Override
    public int activeTesseraMods() {
        return portal.modifiers.activeTesseraMods;
    }

    @Override
    public BiomeBlendProfile biomeBlend() {
        return BiomeBlendProfile.of(currentBiome(), portal.modifiers.activeBiomeInfluence);
    }

    @Override
    public int defeatedThisMap() {
        return portal.mapSession.defeatedEnemies;
    }

    @Override
    public int looseDropCount() {
        return gameWorld.gearDrops.size() + gameWorld.mapDrops.size();
    }

    @Override
    public boolean profilerIndicatesRenderPressure() {
        return combatRenderBudget >= dev.branolio.render.CombatRenderBudget.HEAVY;
    }

    /** A random open tile at least 11 tiles from the player, preferring tiles out of sight. */
    @Override
    public double[] randomWalkableSpawn() {
        double minDistance = TILE_SIZE * 11.0;
        double[] fallback = null;
        for (int attempt = 0; attempt < 200; attempt++) {
            int col = 1 + random.nextInt(Math.max(1, mapCols - 2));
            int row = 1 + random.nextInt(Math.max(1, mapRows - 2));
            if (isBlockedTile(col, row) || minibossChamber.containsTile(col, row)) {
                continue;
            }
            double x = tileCenterX(col);
            double y = tileCenterY(row);
            if (isBlockedWorld(x, y, 18.0) || Math.hypot(x - playerX, y - playerY) < minDistance) {
                continue;
            }
            boolean seen = visibleTiles != null && visibleTiles[row][col];
            if (!seen) {
                return new double[] {x, y};
            }
            if (fallback == null) {
                fallback = new double[] {x, y};
            }
        }
        return fallback != null ? fallback : nearestOpenWorldPoint(tileCenterX(mapCols - 2), tileCenterY(mapRows - 2), 18.0);
    }

    /**
     * Builds an enemy for the current depth: role sets shape, size, speed and base stats; depth,
     * elite status and party size scale them; the ability kit comes from EnemyRuntimeSupport.
     */
    @Override
    public Enemy createEnemy(double x, double y, EnemyRole role, boolean elite, boolean guaranteedDrop, int packId) {
        EnemyRole safeRole = role == null ? EnemyRole.CHARGER : role;
        int depth = Math.max(1, campaign.mapDepth);
        int enemyLevel = Math.max(1, Math.max(depth, level - 1 + random.nextInt(3)));
        double depthScale = 1.0 + (depth - 1) * 0.14;
        ShapeChoice shape = switch (safeRole) {
            case CHARGER -> ShapeChoice.TRIANGLE;
            case BLOCKER -> ShapeChoice.SQUARE;
            case CASTER -> ShapeChoice.CIRCLE;
        };
        int size = switch (safeRole) {
            case CHARGER -> 30;
            case BLOCKER -> 38;
            case CASTER -> 28;
        } + (elite ? 14 : 0);
        double speed = switch (safeRole) {
            case CHARGER -> 2.05;
            case BLOCKER -> 1.25;
            case CASTER -> 1.55;
        } * (elite ? 0.94 : 1.0);
        double health = switch (safeRole) {
            case CHARGER -> 38.0;
            case BLOCKER -> 62.0;
            case CASTER -> 30.0;
        } * depthScale * (elite ? 3.4 : 1.0)
                * dev.branolio.balance.MultiplayerEncounterScaling.enemyHealthScalar(1);
        double damage = switch (safeRole) {
            case CHARGER -> 9.0;
            case BLOCKER -> 7.0;
            case CASTER -> 8.0;
        } * (1.0 + (depth - 1) * 0.10) * (elite ? 1.45 : 1.0);
        int experienceValue = (int) Math.round((7 + depth * 2 + enemyLevel) * (elite ? 4.0 : 1.0));
        Affinity[] affinities = Affinity.values();
        Affinity affinity = affinities[random.nextInt(affinities.length)];
        double dropChance = guaranteedDrop ? 1.0 : elite ? 0.45 : 0.07;
        Enemy enemy = new Enemy(x, y, size, speed, health, damage, enemyLevel, experienceValue, shape, affinity,
                elite, dropChance);
        enemy.role = safeRole;
        enemy.caster = safeRole == EnemyRole.CASTER;
        enemy.packId = packId;
        EnemyRuntimeSupport.applyEnemyAbilityKit(enemy);
        EnemyRuntimeSupport.clampEnemyVisualSize(enemy, false);
        return enemy;
    }

    @Override
    public Enemy createEnemyNear(double x, double y, EnemyRole role, boolean elite, boolean guaranteedDrop,
            int packId, double angle, double distance) {
        Enemy enemy = createEnemy(x, y, role, elite, guaranteedDrop, packId);
        placeEnemyNear(enemy, x, y, angle, distance);
        return enemy;
    }

    /** Puts the enemy at angle/distance from (x, y), pulling it in towards the centre until it fits. */
    @Override
    public void placeEnemyNear(Enemy enemy, double x, double y, double angle, double distance) {
        double radius = Math.max(8.0, enemy.size / 2.0);
        for (double step = Math.max(0.0, distance); step >= 0.0; step -= 8.0) {
            double px = x + Math.cos(angle) * step;
            double py = y + Math.sin(angle) * step;
            if (!isBlockedWorld(px, py, radius)) {
                setEnemyPosition(enemy, px, py);
                return;
            }
        }
        double[] open = nearestOpenWorldPoint(x, y, radius);
        setEnemyPosition(enemy, open[0], open[1]);
    }

    private void setEnemyPosition(Enemy enemy, double x, double y) {
        enemy.x = x;
        enemy.y = y;
        enemy.targetX = x;
        enemy.targetY = y;
        enemy.lastKnownX = x;
        enemy.lastKnownY = y;
        combat.runtime.worldSpatialIndex.markEnemiesDirty();
    }

    /** Elite-pack minions are a little tougher and hit a little harder than a normal pack. */
    @Override
    public void applyElitePackMinionTuning(Enemy enemy) {
        enemy.maxShape *= 1.18;
        enemy.shapeValue = enemy.maxShape;
        enemy.damage *= 1.08;
        enemy.experienceValue = (int) Math.round(enemy.experienceValue * 1.25);
    }

    @Override
    public void empowerTesseraGuard(Enemy enemy) {
        EnemyRuntimeSupport.empowerTesseraGuard(enemy);
    }

    @Override
    public void attuneEnemyToEncounter(Enemy enemy, double spawnX, double spawnY) {
        chromaticEncounters.attune(enemy, gameWorld.chromaticNodes, spawnX, spawnY);
    }

    /** Warms the sprite and shadow caches for a freshly spawned pack so its first frame does not hitch. */
    @Override
    public void prewarmDirectorSpawnPack(List<Enemy> pack) {
        for (Enemy enemy : pack) {
            world.lightingRenderer.prewarmEnemyShadow(enemy);
        }
    }

    // =====================================================================================
    // ColorTrialRuntimeSystem.Context
    // =====================================================================================

    @Override
    public long mapSeed() {
        return campaign.mapSeed;
    }

    @Override
    public boolean canAcceptGearMod(GearModType type, Rarity rarity) {
        return GearInventoryService.canAcceptMod(inventory.gearModInventory, type, rarity, GearModType.values().length);
    }

    @Override
    public void addGearModItem(GearModType type, Rarity rarity, int amount) {
        GearInventoryService.addMod(inventory.gearModInventory, type, rarity, amount);
    }

    @Override
    public void addScrapMaterial(int materialIndex, int amount) {
        inventory.craftingMaterials.add(materialIndex, amount);
    }

    /** Index of "material.mosaicGlass" in GearCraftingService.materialNames(). */
    @Override
    public int mosaicGlassMaterialIndex() {
        return 4;
    }

    @Override
    public void setDamageFlashAtLeast(int frames) {
        damageFlashTimer = Math.max(damageFlashTimer, frames);
    }

    @Override
    public void markFirstColorTrial() {
        run.storyFlags.add(StoryFlag.FIRST_COLOR_TRIAL);
    }

    @Override
    public void addCombatPulse(CombatPulseEffect effect) {
        if (effect != null) {
            combat.runtime.combatPulseEffects.add(effect);
        }
    }

    /** A burst of hit particles flying out at random angles. */
    @Override
    public void spawnParticles(double x, double y, java.awt.Color color, int count) {
        int budget = combatRenderPressure ? Math.max(1, count / 3) : count;
        for (int i = 0; i < budget; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 1.2 + random.nextDouble() * 3.2;
            combat.runtime.enemyHitParticles.add(new EnemyHitParticle(x, y, Math.cos(angle) * speed,
                    Math.sin(angle) * speed, 2 + random.nextDouble() * 3, 18 + random.nextInt(16), color));
        }
    }

    @Override
    public void playPickupSound(Rarity rarity) {
        sfx.playPickupSound(rarity == null ? Rarity.COMMON : rarity);
    }

    @Override
    public void playWrongPickupSound() {
        sfx.playPlayerHitSound(false);
    }

    @Override
    public void playLevelUpSound() {
        sfx.playLevelUpSound();
    }

    @Override
    public void recordPortalEventCompleted() {
        portal.runSession.recordEventCompleted(campaign.inNexus);
    }

    // =====================================================================================
    // SemanticWorldInteractorService.Source
    // =====================================================================================

    /** Damages every living enemy in the radius and pushes it outward by the knockback amount. */
    @Override
    public void resolveKeystonePulse(double x, double y, int radius, double damage, double knockback,
            java.awt.Color color) {
        combat.runtime.areaEnemyQuery.clear();
        combat.runtime.worldSpatialIndex.nearbyEnemies(combat.runtime.areaEnemyQuery, gameWorld.enemies,
                worldWidth(), worldHeight(), x, y, radius + 64);
        for (Enemy enemy : combat.runtime.areaEnemyQuery) {
            if (enemy.dead || enemy.shapeValue <= 0) {
                continue;
            }
            double dx = enemy.x - x;
            double dy = enemy.y - y;
            double distance = Math.hypot(dx, dy);
            if (distance > radius + enemy.size / 2.0) {
                continue;
            }
            damageEnemy(enemy, Math.max(0.0, damage), true, false);
            if (!enemy.dead && distance > 0.01 && knockback > 0) {
                double push = knockback * 6.0;
                double nx = enemy.x + dx / distance * push;
                double ny = enemy.y + dy / distance * push;
                if (!isBlockedWorld(nx, ny, enemy.size / 2.0)) {
                    setEnemyPosition(enemy, nx, ny);
                }
            }
        }
        spawnParticles(x, y, color, 10);
    }

    @Override
    public void addKeystonePulse(double x, double y, int radius, int life, java.awt.Color color, String primitive) {
        combat.runtime.combatPulseEffects.add(new CombatPulseEffect(x, y, radius, life, color,
                random.nextDouble(), primitive));
    }

    @Override
    public void addFloatingText(String text, double x, double y, java.awt.Color color) {
        combat.runtime.floatingTexts.add(new FloatingText(x, y, text, color, 60, -0.4));
    }

    @Override
    public void addScreenShake(int amount) {
        if (!AccessibilitySettings.reducedMotion()) {
            screenShake = Math.max(screenShake, amount * 3);
        }
    }

    @Override
    public void playKeystoneImpact(boolean major) {
        sfx.playTerrainImpactSound(major);
    }

    /** A plain semantic projectile owned by the local player. */
    @Override
    public void spawnSemanticProjectile(double x, double y, double dx, double dy, double speed, int damage,
            int radius, java.awt.Color color, String label) {
        double length = Math.hypot(dx, dy);
        double nx = length > 0.0001 ? dx / length : facingX;
        double ny = length > 0.0001 ? dy / length : facingY;
        int life = (int) Math.max(20, Math.min(180, 720 / Math.max(1.0, speed)));
        SemanticActionEntity projectile = new SemanticActionEntity(SemanticActionEntity.Kind.PROJECTILE,
                label, label, "bolt", "light", "projectile", "", false, radius, radius, 0, x, y, nx, ny,
                Math.max(3, radius / 2), life, damage, speed, 0, 0, 0.0, color, color, false, false, 0.0, 0.0,
                0, false, 0, 0, 0.0, 0.0, 0.0, false, 0.0, 0.0, "", "", false, 0.0);
        addSemanticProjectile(projectile);
    }

    @Override
    public void addSemanticProjectile(SemanticActionEntity projectile) {
        if (projectile != null) {
            semantics.add(projectile);
        }
    }

    /**
     * Keeps the fallback direction unless it heads straight into a wall within two tiles; then it
     * reflects the blocked axis.
     */
    @Override
    public double[] projectileExitDirection(double x, double y, double fallbackDx, double fallbackDy) {
        double length = Math.hypot(fallbackDx, fallbackDy);
        double dx = length > 0.0001 ? fallbackDx / length : facingX;
        double dy = length > 0.0001 ? fallbackDy / length : facingY;
        double probe = TILE_SIZE * 2.0;
        if (!isBlockedWorld(x + dx * probe, y + dy * probe, 4.0)) {
            return new double[] {dx, dy};
        }
        boolean blockedX = isBlockedWorld(x + dx * probe, y, 4.0);
        boolean blockedY = isBlockedWorld(x, y + dy * probe, 4.0);
        double rx = blockedX ? -dx : dx;
        double ry = blockedY ? -dy : dy;
        if (!blockedX && !blockedY) {
            rx = -dx;
            ry = -dy;
        }
        double rl = Math.hypot(rx, ry);
        return rl > 0.0001 ? new double[] {rx / rl, ry / rl} : new double[] {-dx, -dy};
    }

    // =====================================================================================
    // WorldDropPickupSystem.Context
    // =====================================================================================

    @Override
    public double pickupRadius() {
        return PICKUP_RADIUS + playerRadius;
    }

    /**
     * The local player's drops that the pickup filter does not ignore, while the bag has room.
     * Drops under a SCRAP rule are collected like KEEP drops.
     */
    @Override
    public boolean canCollectGearDrop(GearDrop drop) {
        return wantedGearDrop(drop) && inventory.inventory.size() < inventoryCapacity();
    }

    /** Only drops the player would take are reported, and at most once per message cooldown. */
    @Override
    public boolean shouldReportRejectedGearDrop(GearDrop drop) {
        return wantedGearDrop(drop) && inventoryFullMessageCooldown <= 0;
    }

    private boolean wantedGearDrop(GearDrop drop) {
        return drop != null && drop.belongsTo(dev.branolio.simulation.PlayerId.LOCAL)
                && inventory.pickupFilter.pickupAction(drop.item) != GearFilterProfile.PickupAction.IGNORE;
    }

    @Override
    public void showInventoryFullPickupMessage() {
        inventoryFullMessageCooldown = 120;
        combat.runtime.floatingTexts.add(new FloatingText(playerX, playerY - playerRadius - 24,
                Text.t("gear.bagFull"), new java.awt.Color(255, 142, 116), 70, -0.35));
    }

    /** The item goes into the bag at the slot the pickup filter prefers. */
    @Override
    public void acceptGearDrop(GearDrop drop) {
        GearItem item = drop.item;
        item.setLatticeSlot(inventory.pickupFilter.preferredOpenSlot(item, inventory.inventory, inventoryCapacity()));
        inventory.inventory.add(item);
        combat.runtime.floatingTexts.add(new FloatingText(drop.x, drop.y - 20, item.name, item.rarity.color, 60, -0.4));
        playPickupSound(item.rarity);
    }

    /**
     * Bare map items stack onto a matching bare stack of the same tier; an item bound to a named
     * destination always opens its own stack.
     */
    @Override
    public void acceptMapDrop(MapDrop drop) {
        String destination = drop.destinationName == null || drop.destinationName.isBlank() ? null : drop.destinationName;
        MapItemStack match = null;
        if (destination == null) {
            for (MapItemStack stack : inventory.mapInventory) {
                if (stack.canStackWith(drop.type, drop.rarity, drop.baseDepth)) {
                    match = stack;
                    break;
                }
            }
        }
        if (match != null) {
            match.count += drop.count;
            // The stack changed in place, so the list's revision must move for its watchers.
            inventory.mapInventory.touch();
        } else {
            MapItemStack stack = new MapItemStack(drop.type, drop.rarity, drop.count);
            stack.baseDepth = drop.baseDepth;
            stack.destinationName = destination;
            inventory.mapInventory.add(stack);
        }
        combat.runtime.floatingTexts.add(new FloatingText(drop.x, drop.y - 20, drop.type.label(),
                MapItemIconRenderer.color(drop.type), 60, -0.4));
        playPickupSound(drop.rarity);
    }

    /** Bag slots: one page per lattice tab. */
    public int inventoryCapacity() {
        return INVENTORY_PAGE_SLOTS * (1 + Math.max(0, inventory.latticeTabs));
    }

    static final int INVENTORY_PAGE_SLOTS = 40;

    // =====================================================================================
    // ChromaticEncounterService.RuntimeContext
    // =====================================================================================

    @Override
    public void onEngaged(ChromaticNode node) {
        combat.runtime.combatPulseEffects.add(new CombatPulseEffect(node.x, node.y, 140, 40, node.channel.color,
                node.seed));
        spawnParticles(node.x, node.y, node.channel.color, 12);
    }

    @Override
    public void onSiphonPulse(ChromaticNode node, Enemy enemy) {
        discoverIntroLesson(IntroductoryGameplayTour.Lesson.CHROMATIC_NODE, node.x, node.y);
        combat.runtime.combatPulseEffects.add(new CombatPulseEffect(enemy.x, enemy.y, 46, 22, node.channel.color,
                node.seed + enemy.entityId.value()));
    }

    @Override
    public void onReversed(ChromaticNode node) {
        combat.runtime.combatPulseEffects.add(new CombatPulseEffect(node.x, node.y, 180, 46, node.channel.color,
                node.seed));
        combat.runtime.floatingTexts.add(new FloatingText(node.x, node.y - 64, Text.t("chromatic.flowReversed"),
                node.channel.color, 80, -0.3));
        addScreenShake(2);
    }

    @Override
    public void onStabilized(ChromaticNode node) {
        combat.runtime.combatPulseEffects.add(new CombatPulseEffect(node.x, node.y, 200, 52, node.channel.color,
                node.seed));
        combat.runtime.floatingTexts.add(new FloatingText(node.x, node.y - 64, Text.f("chromatic.preserved",
                (int) Math.round(node.storedColor * 100.0), node.channel.label),
                node.channel.color, 80, -0.3));
        portal.runSession.recordEventCompleted(campaign.inNexus);
    }

    // =====================================================================================
    // EnvironmentDirector.Context
    // =====================================================================================

    /** A random open tile currently in the player's sight, or the player's tile. */
    @Override
    public int[] randomVisibleWalkableTile() {
        int centerCol = (int) Math.floor(playerX / TILE_SIZE);
        int centerRow = (int) Math.floor(playerY / TILE_SIZE);
        for (int attempt = 0; attempt < 48; attempt++) {
            int col = centerCol + random.nextInt(VISION_RADIUS_TILES * 2 + 1) - VISION_RADIUS_TILES;
            int row = centerRow + random.nextInt(VISION_RADIUS_TILES * 2 + 1) - VISION_RADIUS_TILES;
            if (!isBlockedTile(col, row) && visibleTiles != null && visibleTiles[row][col]) {
                return new int[] {col, row};
            }
        }
        return new int[] {centerCol, centerRow};
    }

    /** Lays the effect's surface over a disc of tiles; the radius is in world px. */
    @Override
    public void deposit(EnvironmentDirector.Effect effect, int tx, int ty, int radius, int life, int severity) {
        if (effect == null || effect.surface == null) {
            return;
        }
        int tiles = Math.max(0, (int) Math.round(radius / (double) TILE_SIZE));
        for (int dy = -tiles; dy <= tiles; dy++) {
            for (int dx = -tiles; dx <= tiles; dx++) {
                if (dx * dx + dy * dy > tiles * tiles || isBlockedTile(tx + dx, ty + dy)) {
                    continue;
                }
                world.surfaces.deposit(new WorldSurfaceRuntime.Deposit(effect.surface, ty + dy, tx + dx,
                        Math.max(1, severity), Math.max(1, life), Math.max(0, 2 - severity / 3), null, null, true));
            }
        }
    }

    @Override
    public void pulse(EnvironmentDirector.Effect effect, int tx, int ty, int radius, int strength) {
        discoverIntroLesson(IntroductoryGameplayTour.Lesson.SIGNAL_FAULT, tileCenterX(tx), tileCenterY(ty));
        addKeystonePulse(tileCenterX(tx), tileCenterY(ty), radius, 24 + strength * 4,
                environmentColor(effect), effect.pulsePrimitive);
    }

    @Override
    public void clear(int tx, int ty, int radius) {
        world.surfaces.clearRadius(ty, tx, Math.max(0, radius));
    }

    private java.awt.Color environmentColor(EnvironmentDirector.Effect effect) {
        if (effect == null || effect.surface == null) {
            return new java.awt.Color(210, 210, 230);
        }
        return switch (effect.surface) {
            case FILAMENT -> new java.awt.Color(120, 214, 132);
            case SOLVENT -> new java.awt.Color(110, 190, 255);
            case RESIN -> new java.awt.Color(230, 176, 86);
            case PIGMENT -> new java.awt.Color(236, 108, 196);
            case LATTICE -> new java.awt.Color(196, 208, 255);
            case ECHO -> new java.awt.Color(160, 132, 255);
        };
    }
    // =====================================================================================
    // Area G: portals, map transitions, depth, the maps screen, nexus portal station,
    // echo archive and achievements.
    // =====================================================================================

    // ---- area G fields --------------------------------------------------------------------------
    /** Achievement thresholds for S+ portal clears (AchievementService ids "splus.N"). */
    static final int[] S_PLUS_ACHIEVEMENT_THRESHOLDS = {10, 25, 50, 100};
    /** Nexus station portals open every tenth depth: 1, 11, 21, ... */
    static final int NEXUS_STATION_DEPTH_STEP = 10;
    /** Prewarm tasks run while a frame has this much of its budget left. */
    static final long TRANSITION_PREWARM_BUDGET_NANOS = 2_000_000L;
    final PortalRuntimePorts portalPorts = new PortalRuntimePorts(this);
    final TransitionPrewarmPlanService transitionPrewarm = new TransitionPrewarmPlanService();
    final TransitionPausedFramePrimer pausedFramePrimer = new TransitionPausedFramePrimer();
    final EchoArchiveScreenRenderer echoArchiveRenderer = new EchoArchiveScreenRenderer();
    final PortalBriefingRenderer portalBriefingRenderer = new PortalBriefingRenderer();
    final PortalAttemptPreviewRenderer attemptPreviewRenderer = new PortalAttemptPreviewRenderer();
    final java.util.ArrayDeque<Runnable> transitionPrewarmQueue = new java.util.ArrayDeque<>();
    /** Screen positions of the recursion board nodes as last drawn, for pointer hit tests. */
    final java.util.Map<Integer, java.awt.Point> mapsNodePositions = new java.util.HashMap<>();
    /** Off-screen canvas the prewarm tasks draw into. */
    java.awt.image.BufferedImage prewarmCanvas;
    /** The frozen world frame PAUSED draws behind its menu; rebuilt by TransitionPausedFramePrimer. */
    java.awt.image.BufferedImage frozenFrame;
    boolean frozenFrameValid;
    /** Frames counted while MAP_TRANSITION runs; PortalTransitionController times its steps on it. */
    long portalTransitionClock;
    /** Portal the running transition leads through (shown on the transition screen). */
    WorldPortal transitionPortal;
    /** Portal whose destination is being prepared; consumed by generatePortalTransitionDestination. */
    WorldPortal pendingDestinationPortal;
    /** Board nodes unlocked when the current attempt began, for the completion recap. */
    Set<Integer> unlockedNodesAtEntry = Set.of();
    /** The completion jingle of the current map, synthesized ahead by the prewarm feedback task. */
    SfxPreset completionJingle;
    long completionJingleSeed = Long.MIN_VALUE;
    /** First visible row of the portal list on the MAPS screen. */
    int mapsInventoryScroll;
    /** Depth of the archive row whose details are shown; -1 for none. */
    int selectedArchiveDepth = -1;
    /** Field guide category shown on the second ACHIEVEMENTS tab. */
    int fieldGuideCategory;

    // =====================================================================================
    // Run start, save and per-tick portal progress
    // =====================================================================================

    /**
     * A fresh run starts on a fresh recursion board seeded by the first map: the depth 1 trunk
     * node becomes the active attempt and the portal records of the previous character go.
     */
    void resetPortalRunState() {
        portal.resetBoard(campaign.mapSeed, 1);
        portal.runHistory.restore("");
        portal.chromaProgression.reset();
        portal.modifiers.clearActive();
        portal.mapSession.beginMap(0);
        portal.workspace.selectedBoardNodeId = -1;
        portal.workspace.selectedPortalIndex = -1;
        portal.workspace.heldItemIndex = -1;
        portal.workspace.screenCache.invalidate();
        portal.runSession.start(true);
        unlockedNodesAtEntry = PortalReplayService.unlockedNodeIds(portal.board);
        transitionPrewarmQueue.clear();
        transitionPortal = null;
        pendingDestinationPortal = null;
        mapsInventoryScroll = 0;
        selectedArchiveDepth = -1;
    }

    /** Writes the portal part of the save document. */
    void writePortalSave(SaveSnapshot snapshot) {
        snapshot.recursionBoard = portal.board.encode();
        snapshot.portalRunRecords = portal.runHistory.serialize();
        snapshot.chromaProgressionLedger = portal.chromaProgression.serialize();
        snapshot.chromaOperandIntroSeen = portal.chromaProgression.operandIntroSeen();
        snapshot.chromaticSiphonIntroSeen = portal.chromaProgression.siphonIntroSeen();
    }

    /** Restores the portal part of a loaded save (board, records and chroma ledger). */
    void restorePortalSave(Properties properties) {
        portal.resetBoard(campaign.mapSeed, campaign.mapDepth, properties.getProperty("recursionBoard", ""));
        if (portal.board.resumeNode() != null) {
            // A saved unfinished attempt is rebuilt with the modifiers it was opened with.
            portal.modifiers.promotePending();
        }
        portal.runHistory.restore(properties.getProperty("portalRunRecords", ""));
        portal.board.backfillTrunkRecords(portal.runHistory.records());
        portal.chromaProgression.restore(properties.getProperty("chromaProgressionLedger", ""),
                Boolean.parseBoolean(properties.getProperty("chromaOperandIntroSeen", "false")),
                Boolean.parseBoolean(properties.getProperty("chromaticSiphonIntroSeen", "false")), 0);
        portal.runSession.start(!campaign.inNexus);
        unlockedNodesAtEntry = PortalReplayService.unlockedNodeIds(portal.board);
        portal.workspace.screenCache.invalidate();
    }

    /**
     * Once per simulated frame: counts the portal run, ticks the signal-fault feedback and the
     * board weather, and completes the map when its objective is met.
     */
    void updatePortalProgress() {
        portal.mapSession.tickSignalFaultFeedback();
        portal.board.advanceWeatherTime(1L);
        // The tracker counts only outside the nexus; frames without movement count as idle.
        portal.runSession.tick(campaign.inNexus, () -> playerMoving);
        if (mapObjectiveComplete()) {
            completeCurrentMap(false);
        }
    }

    /**
     * True once the objective of the map being run is met: its boss fell, or (no boss) the
     * director's budget is spent and no enemy is left. A run already closed is not completed again.
     */
    boolean mapObjectiveComplete() {
        if (campaign.inNexus || mapCols <= 0 || !portal.runSession.active() || portal.runSession.finalized()) {
            return false;
        }
        return bossDefeated || boss == null && director.isMapComplete(this);
    }

    /**
     * Closes the map's portal run: the record goes into the archive and onto the board (which
     * reveals the next depth), S+ clears count towards their achievements, and unless the player
     * is already leaving, a return portal opens when the nexus is awake.
     */
    void completeCurrentMap(boolean leaving) {
        dev.branolio.state.MapSessionState session = portal.mapSession;
        session.markPortalCompleted();
        RecursionBoard.Node node = portal.board.node(session.activeRecursionNodeId);
        PortalRunRecord record = finishPortalRun();
        portal.board.finishPartyAttempt(node);
        if (record != null) {
            portal.runHistory.recordBest(record);
            RecursionBoard.ClearOutcome outcome = node == null
                    ? RecursionBoard.ClearOutcome.NONE
                    : portal.board.recordClearOutcome(node.id, record);
            if (portal.board.awardRootCapsule()) {
                showTutorial(Text.t("portal.rootCapsule.title"), Text.f("portal.rootCapsule.body", keyLabel(KeyEvent.VK_F2)));
            }
            portal.runSession.setCompletionRecap(PortalReplayService.completionRecap(portal.board, node, outcome,
                    unlockedNodesAtEntry, false));
            countRankedClear(record.rank);
            awardCombatExperience(GameplayBalanceModel.portalCompletionExperience(level));
        }
        portal.workspace.screenCache.invalidate();
        if (leaving) {
            return;
        }
        String notice = record == null ? Text.t("hud.mapComplete") : Text.f("portal.clear.notice.title", record.rank.label);
        RecursionBoard.Node next = portal.board.unlockedTrunkNodeAtDepth(campaign.mapDepth + 1);
        if (next != null) {
            notice += "  ·  " + Text.f("portal.boardPathRevealed.body", bindingValue(12, 0), next.depth);
        }
        showStatus(notice);
        if (campaign.nexusUnlocked) {
            openNexusReturnPortal();
        }
        sfx.playCuePreset(completionJingleFor(campaign.mapSeed), dev.branolio.sound.SfxCuePriority.IMPORTANT);
        saveGame();
    }

    /** Finalizes the tracker of the current map into a record, or null when nothing was running. */
    PortalRunRecord finishPortalRun() {
        if (campaign.inNexus || !portal.runSession.active() || portal.runSession.finalized()) {
            return null;
        }
        PortalPreservationResult preservation = ChromaticPreservationService.measure(gameWorld.chromaticNodes);
        int clutterRemaining = 0;
        for (MapClutter clutter : gameWorld.mapClutters) {
            if (!clutter.broken) {
                clutterRemaining++;
            }
        }
        MapItemStack descriptor = activePortalDescriptor();
        int baseDepth = Math.max(1, campaign.mapDepth - 1);
        return portal.finishRecord(campaign, PortalService.risk(descriptor, baseDepth),
                PortalService.reward(descriptor, baseDepth), preservation, clutterRemaining);
    }

    /** The active modifiers of this map as a portal item, the form PortalService scores. */
    MapItemStack activePortalDescriptor() {
        PortalModifierRuntimeState mods = portal.modifiers;
        MapItemStack descriptor = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
        descriptor.baseDepth = Math.max(1, campaign.mapDepth);
        descriptor.eliteMods = mods.activeEliteMods;
        descriptor.packMods = mods.activePackMods;
        descriptor.rarityMods = mods.activeRarityMods;
        descriptor.hazardMods = mods.activeHazardMods;
        descriptor.sizeMods = mods.activeSizeMods;
        descriptor.clutterMods = mods.activeClutterMods;
        descriptor.tesseraMods = mods.activeTesseraMods;
        descriptor.eventMods = mods.activeEventMods;
        descriptor.environmentMods = mods.activeEnvironmentMods;
        descriptor.minibossMods = mods.activeMinibossMods;
        return descriptor;
    }

    /** S+ and S++ clears are counted for the portal mastery achievements, which persist at once. */
    void countRankedClear(PortalRunRank rank) {
        if (rank == null || rank.tier < PortalRunRank.S_PLUS.tier) {
            return;
        }
        run.sPlusPortalClears++;
        if (rank == PortalRunRank.S_PLUS_PLUS) {
            run.sPlusPlusPortalClears++;
        }
        for (int threshold : S_PLUS_ACHIEVEMENT_THRESHOLDS) {
            if (run.sPlusPortalClears >= threshold) {
                achievements.unlock("splus." + threshold, this);
            }
        }
    }

    SfxPreset completionJingleFor(long mapSeed) {
        if (completionJingle == null || completionJingleSeed != mapSeed) {
            completionJingle = PortalCompletionFeedback.jingle(mapSeed);
            completionJingleSeed = mapSeed;
        }
        return completionJingle;
    }

    /** A return portal beside the player, leading back to the Echo Nexus. */
    void openNexusReturnPortal() {
        for (WorldPortal existing : gameWorld.worldPortals) {
            if (existing.nexusReturn) {
                return;
            }
        }
        double[] spot = portalSpotNear(playerX, playerY, -1);
        gameWorld.worldPortals.add(new WorldPortal(spot[0], spot[1], Text.t("portal.nexus"), campaign.mapDepth,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, null, null, MapBiome.ECHO_NEXUS, 0L,
                PortalWorkspaceSupport.nexusStationPortalColor(1), true));
        sfx.playPortalPlacementSound();
    }

    /**
     * An open point two tiles beside (x, y): in front of the player's facing, or behind it when
     * side is negative. Falls back to the nearest open point of the map.
     */
    double[] portalSpotNear(double x, double y, int side) {
        double distance = TILE_SIZE * 2.5 * (side < 0 ? -1 : 1);
        double px = x + facingX * distance;
        double py = y + facingY * distance;
        if (mapCols > 0 && isBlockedWorld(px, py, 24.0)) {
            return nearestOpenWorldPoint(px, py, 24.0);
        }
        return new double[]{px, py};
    }

    // =====================================================================================
    // Entering portals and the MAP_TRANSITION frame
    // =====================================================================================

    /** Takes the game through MAP_TRANSITION to the portal's destination. */
    void enterWorldPortal(WorldPortal target) {
        if (target == null || portal.transitions.active() && ui.state == GameState.MAP_TRANSITION) {
            return;
        }
        transitionPortal = target;
        portalTransitionClock = 0L;
        portal.beginTransition(target, portalPorts);
        publishMultiplayerTransition(MultiplayerSessionPacketCodec.WorldTransitionState.Stage.STARTED);
    }

    @Override
    public void updateMapTransitionFrame() {
        portalTransitionClock++;
        boolean wasActive = portal.transitions.active();
        portal.updateTransition(portalPorts, portalTransitionClock);
        if (wasActive && !portal.transitions.active()) {
            publishMultiplayerTransition(MultiplayerSessionPacketCodec.WorldTransitionState.Stage.COMPLETE);
        }
        if (!portal.transitions.active() && ui.state == GameState.MAP_TRANSITION) {
            // A transition state with no transition running (e.g. a stale save state) enters the map.
            setState(GameState.PLAYING);
        }
        updateCamera();
    }

    @Override
    public void preparePortalDestination(WorldPortal target) {
        pendingDestinationPortal = target;
        if (target == null || target.nexusReturn) {
            portal.modifiers.clearPending(campaign.mapDepth);
            return;
        }
        portal.modifiers.prepare(target);
        RecursionBoard.Node node = portal.board.node(target.recursionNodeId);
        if (node != null) {
            // The attempt is remembered on the board, so a save taken during it resumes the same attempt.
            portal.board.beginPartyAttempt(node, PortalWorkspaceSupport.mapItemForWorldPortal(target));
        }
        unlockedNodesAtEntry = PortalReplayService.unlockedNodeIds(portal.board);
    }

    /**
     * Builds the destination behind the transition cover: the staged modifiers become active and
     * a new map one step along the board is generated (area B's generateMap); a return portal
     * enters the nexus instead.
     */
    @Override
    public void generatePortalTransitionDestination() {
        WorldPortal target = pendingDestinationPortal;
        pendingDestinationPortal = null;
        if (multiplayerHostActive()) {
            // Players staged mid-run enter here; their bodies come with the next committed tick.
            multiplayer.activatePreparedPlayersAtTransition();
        }
        if (target != null && target.nexusReturn) {
            // Entering the nexus (area E's NexusEntryLifecycleCoordinator) sets PLAYING itself,
            // which ends the transition; no tutorial is shown and the arrival is saved.
            enterNexus("", "", true);
            return;
        }
        PortalModifierRuntimeState mods = portal.modifiers;
        int depth = Math.max(1, target == null ? campaign.mapDepth + 1 : mods.pendingTargetDepth);
        RecursionBoard.Node node = target == null ? portal.board.trunkNodeAtDepth(depth)
                : portal.board.node(target.recursionNodeId);
        PortalDestinationProfile fallback = PortalDestinationProfile.resolve(null, node, depth, true);
        long seed = mods.pendingMapSeed != 0L ? mods.pendingMapSeed : fallback.mapSeed();
        MapBiome biome = mods.pendingDestinationBiome != null ? mods.pendingDestinationBiome : fallback.biome();
        String areaName = mods.pendingAreaName;
        mods.promotePending();
        resetTransientCombat();
        generateMap(depth, seed, biome);
        if (areaName != null && !areaName.isBlank()) {
            campaign.areaName = areaName;
        }
        portal.mapSession.activeRecursionNodeId = node == null ? -1 : node.id;
        portal.board.recordPortalAttempt();
        portal.runSession.start(true);
        // A new portal: restoreSeen keeps the seen lessons and starts this portal's prompt count.
        introTour.restoreSeen(introTour.encodeSeen());
        mods.clearPending(depth + 1);
        portal.workspace.selectedBoardNodeId = -1;
        portal.workspace.selectedPortalIndex = -1;
        portal.workspace.heldItemIndex = -1;
        portal.workspace.screenCache.invalidate();
        completionJingleFor(seed);
        if (!headless) {
            transitionPrewarm.enqueueCurrentMap(this, true);
            pausedFramePrimer.prime(this);
        }
        publishMultiplayerTransition(MultiplayerSessionPacketCodec.WorldTransitionState.Stage.READY);
        saveGame();
    }

    @Override
    public PortalRunRecord portalRunRecordForTransition() {
        if (campaign.inNexus) {
            return null;
        }
        if (mapObjectiveComplete()) {
            completeCurrentMap(true);
        }
        return portal.runSession.finalized() ? portal.runSession.latestRecord() : null;
    }

    @Override
    public void playMapTransitionSound() {
        sfx.playMapTransitionSound();
    }

    @Override
    public void playTransitionReadySound() {
        sfx.playTransitionReadySound();
    }

    /** Paints the transition cover at once, so it is on screen before the destination is built. */
    @Override
    public void presentTransitionFrame() {
        if (headless || !isShowing()) {
            return;
        }
        if (javax.swing.SwingUtilities.isEventDispatchThread()) {
            paintImmediately(0, 0, getWidth(), getHeight());
        } else {
            repaint();
        }
    }

    final BossTransitionRenderer bossTransitionRenderer = new BossTransitionRenderer();

    /** The MAP_TRANSITION screen over the world: a cover that closes, the title, then the reveal. */
    void drawMapTransition(Graphics2D g) {
        double progress = portal.transitions.progress(portalTransitionClock);
        // 0 at both ends, 1 while the old map is hidden and the new one loads.
        double cover = progress <= 0.5 ? progress * 2.0 : (1.0 - progress) * 2.0;
        int w = uiWidth();
        int h = uiHeight();
        Color tint = transitionPortal == null ? UiTheme.ACCENT : transitionPortal.color;
        Graphics2D veil = (Graphics2D) g.create();
        try {
            veil.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (float) Math.max(0.0, Math.min(1.0, cover))));
            veil.setColor(UiTheme.SURFACE_LOW);
            veil.fillRect(0, 0, w, h);
            BossEncounterBriefing boss = transitionPortal == null ? null
                    : BossEncounterBriefing.forDepth(transitionPortal.targetDepth);
            bossTransitionRenderer.drawBackdrop(veil, w, h, boss, progress);
            int radius = (int) Math.round(Math.hypot(w, h) * 0.5 * (1.0 - cover * 0.85));
            veil.setStroke(new BasicStroke(6f));
            veil.setColor(UiTheme.withAlpha(tint, 160));
            veil.drawOval(w / 2 - radius, h / 2 - radius, radius * 2, radius * 2);
            drawCenteredText(veil, portal.transitions.title(), h / 2 - 10, UiTheme.DISPLAY, UiTheme.TEXT_PRIMARY, 0, w);
            drawCenteredText(veil, portal.transitions.subtitle(), h / 2 + 26, UiTheme.BODY, UiTheme.TEXT_SECONDARY, 0, w);
            PortalBriefing briefing = PortalBriefing.from(transitionPortal, campaign.mapDepth, "");
            if (boss != null && cover > 0.6) {
                bossTransitionRenderer.drawContract(veil, new Rectangle(w / 2 - 230, h / 2 + 54, 460, 136), boss);
            } else if (briefing != null && cover > 0.6) {
                int bw = Math.min(520, w - 80);
                portalBriefingRenderer.draw(veil, new Rectangle(w / 2 - bw / 2, h / 2 + 54, bw, 150), briefing, tint,
                        (cover - 0.6) / 0.4, selectedShape);
            }
        } finally {
            veil.dispose();
        }
    }

    // =====================================================================================
    // TransitionPausedFramePrimer.Source and the transition prewarm queue
    // =====================================================================================

    @Override
    public void invalidateFrozenFrame() {
        frozenFrameValid = false;
    }

    /** Paints the world into the frozen frame PAUSED and DEV_MENU show behind their menus. */
    @Override
    public void rebuildFrozenFrame() {
        int w = uiWidth();
        int h = uiHeight();
        if (frozenFrame == null || frozenFrame.getWidth() != w || frozenFrame.getHeight() != h) {
            frozenFrame = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g = frozenFrame.createGraphics();
        try {
            g.setColor(UiTheme.SURFACE_LOW);
            g.fillRect(0, 0, w, h);
            if (mapCols > 0) {
                drawWorldFrame(g);
            }
        } finally {
            g.dispose();
        }
        frozenFrameValid = true;
    }

    /** The frozen frame, rebuilt when invalid; null before any map exists. */
    java.awt.image.BufferedImage frozenFrame() {
        if (mapCols <= 0) {
            return null;
        }
        if (!frozenFrameValid) {
            rebuildFrozenFrame();
        }
        return frozenFrame;
    }

    @Override
    public void clear() {
        transitionPrewarmQueue.clear();
    }

    @Override
    public void enqueue(Runnable task) {
        if (task != null) {
            transitionPrewarmQueue.addLast(task);
        }
    }

    /** Runs queued prewarm tasks while the frame budget lasts; a failing task is dropped. */
    void runTransitionPrewarm(long budgetNanos) {
        long started = System.nanoTime();
        while (!transitionPrewarmQueue.isEmpty() && System.nanoTime() - started < budgetNanos) {
            Runnable task = transitionPrewarmQueue.pollFirst();
            try {
                task.run();
            } catch (RuntimeException failure) {
                showProfilerMessage("Prewarm task failed: " + failure.getMessage());
            }
        }
        recordFlowPhase("prewarm.transition", System.nanoTime() - started);
    }

    /** Draws into the off-screen prewarm canvas, so caches fill without touching the screen. */
    private void onPrewarmCanvas(java.util.function.Consumer<Graphics2D> painter) {
        int w = uiWidth();
        int h = uiHeight();
        if (prewarmCanvas == null || prewarmCanvas.getWidth() != w || prewarmCanvas.getHeight() != h) {
            prewarmCanvas = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D g = prewarmCanvas.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            painter.accept(g);
        } finally {
            g.dispose();
        }
    }

    @Override
    public Runnable playerGeometryTask() {
        return () -> onPrewarmCanvas(g -> drawPlayer(g, cameraX, cameraY));
    }

    @Override
    public List<Runnable> mapContentTasks() {
        return List.of(
                () -> onPrewarmCanvas(g -> drawWorldObjectLayer(g, cameraX, cameraY)),
                () -> onPrewarmCanvas(g -> drawDropAndProjectileLayer(g, cameraX, cameraY)),
                () -> onPrewarmCanvas(g -> drawActorLayer(g, cameraX, cameraY)));
    }

    @Override
    public List<Runnable> bossTasks() {
        if (boss == null) {
            return List.of();
        }
        return List.of(() -> onPrewarmCanvas(g -> drawBoss(g, cameraX, cameraY)));
    }

    @Override
    public Runnable feedbackTask() {
        long seed = campaign.mapSeed;
        return () -> completionJingleFor(seed);
    }

    @Override
    public Runnable directorTask() {
        return () -> {
            combat.runtime.worldSpatialIndex.rebuildEnemiesIfDirty(gameWorld.enemies, worldWidth(), worldHeight());
            combat.runtime.worldSpatialIndex.rebuildClutterIfDirty(gameWorld.mapClutters, worldWidth(), worldHeight());
        };
    }

    @Override
    public Runnable worldTask() {
        return () -> onPrewarmCanvas(g -> drawWorld(g, cameraX, cameraY));
    }

    @Override
    public Runnable lightingTask() {
        return () -> onPrewarmCanvas(g -> drawWorldLightingEnvironmentLayer(g, cameraX, cameraY));
    }

    @Override
    public Runnable startupHudTask() {
        return () -> onPrewarmCanvas(this::drawGameOverlay);
    }

    @Override
    public Runnable persistentUiTask() {
        return () -> onPrewarmCanvas(this::drawMapsScreen);
    }

    @Override
    public List<Runnable> workspacePanelTasks() {
        List<Runnable> tasks = new ArrayList<>();
        for (GameState panel : new GameState[]{GameState.CHARACTER, GameState.GEAR, GameState.ACTIVE_SKILLS,
                GameState.SKILLS, GameState.MAPS, GameState.STASH, GameState.ECHO_ARCHIVE, GameState.ACHIEVEMENTS}) {
            if (overlayPanels.hasPanel(panel)) {
                // The prewarm flips the state for one draw, which drops held keys: never during play.
                tasks.add(() -> {
                    if (ui.state != GameState.PLAYING) {
                        panelPrewarm.prewarm(this, panel);
                    }
                });
            }
        }
        return tasks;
    }

    /** Queues the startup prewarm (HUD, panels, and the nexus when the run starts there). */
    void enqueueStartupPrewarm() {
        if (!headless) {
            transitionPrewarm.enqueueStartup(this, true);
        }
    }

    @Override
    public Runnable currentMapCacheTask() {
        return () -> onPrewarmCanvas(this::drawWorldFrame);
    }

    @Override
    public boolean inNexus() {
        return campaign.inNexus;
    }

    // =====================================================================================
    // MAPS: recursion board, portal list, attempt preview, confirm and scrap
    // =====================================================================================

    /** Registers the portal area's screens with the overlay router (called from the constructor). */
    void registerPortalPanels() {
        overlayPanels.register(GameState.MAPS, this::drawMapsScreen);
        overlayPanels.register(GameState.CONFIRM_PORTAL, this::drawConfirmPortal);
        overlayPanels.register(GameState.MAP_TRANSITION, this::drawMapTransition);
        overlayPanels.register(GameState.NEXUS_PORTAL_SELECT, this::drawNexusPortalSelect);
        overlayPanels.register(GameState.ECHO_ARCHIVE, g -> echoArchiveRenderer.draw(g, this));
        overlayPanels.register(GameState.ACHIEVEMENTS, this::drawAchievementsScreen);
    }

    /** The node the MAPS screen acts on: the selected one, else the next trunk node to clear. */
    RecursionBoard.Node mapsTargetNode() {
        RecursionBoard.Node selected = portal.board.node(portal.workspace.selectedBoardNodeId);
        return selected != null ? selected : frontierTrunkNode();
    }

    /** The shallowest unlocked trunk node not yet cleared; the current depth's node when all are. */
    RecursionBoard.Node frontierTrunkNode() {
        RecursionBoard.Node frontier = null;
        for (RecursionBoard.Node node : portal.board.nodes()) {
            if (node.trunk && !node.cleared && portal.board.unlocked(node)
                    && (frontier == null || node.depth < frontier.depth)) {
                frontier = node;
            }
        }
        return frontier != null ? frontier : portal.board.trunkNodeAtDepth(Math.max(1, campaign.mapDepth));
    }

    /** The selected portal item, or null. */
    MapItemStack selectedMapPortal() {
        int index = portal.workspace.selectedPortalIndex;
        List<MapItemStack> items = inventory.mapInventory;
        return index >= 0 && index < items.size() && items.get(index).type == MapItemType.PORTAL ? items.get(index) : null;
    }

    /** The board node a portal item is bound to, or null for an unbound portal. */
    RecursionBoard.Node nodeForPortal(MapItemStack stack) {
        if (stack == null || stack.destinationName == null) {
            return null;
        }
        for (RecursionBoard.Node node : portal.board.nodes()) {
            if (node.name().equals(stack.destinationName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Enter on MAPS: a held modifier is applied to the selected portal; otherwise the selected
     * (or frontier) node's portal is staged, a free first attempt or a spent tier portal, and the
     * open is confirmed in CONFIRM_PORTAL.
     */
    @Override
    public void activateSelectedMapItem() {
        PortalWorkspaceState workspace = portal.workspace;
        List<MapItemStack> items = inventory.mapInventory;
        if (confirmTerrainPlanting()) {
            return;
        }
        if (workspace.heldItemIndex >= 0 && workspace.heldItemIndex < items.size()
                && PortalService.isModifier(items.get(workspace.heldItemIndex).type)) {
            applyHeldPortalModifier();
            return;
        }
        RecursionBoard.Node node = mapsTargetNode();
        if (node == null) {
            showStatus(Text.t("portal.feedback.selectNode"));
            return;
        }
        if (!portal.board.unlocked(node)) {
            showStatus(Text.t("portal.feedback.lockedSignal"));
            return;
        }
        workspace.selectedBoardNodeId = node.id;
        int index = workspace.selectedPortalIndex;
        if (index < 0 || index >= items.size() || !PortalReplayService.eligibleForOpen(node, items.get(index))) {
            index = PortalReplayService.selectOrPrepare(node, items, portal.board::applyAttemptState);
            workspace.selectedPortalIndex = index;
            inventory.touchMapInventory();
        }
        workspace.screenCache.invalidate();
        if (index < 0 || index >= items.size() || !PortalReplayService.eligibleForOpen(node, items.get(index))) {
            showStatus(Text.f("portal.feedback.requiredTier", PortalService.tierForDepth(node.depth)));
            return;
        }
        ui.pauseMenuIndex = 0;
        setState(GameState.CONFIRM_PORTAL);
    }

    /** Applies one of the held modifier to the selected portal, if the portal's rules allow it. */
    void applyHeldPortalModifier() {
        PortalWorkspaceState workspace = portal.workspace;
        List<MapItemStack> items = inventory.mapInventory;
        MapItemStack modifier = items.get(workspace.heldItemIndex);
        MapItemStack target = selectedMapPortal();
        int depth = Math.max(1, campaign.mapDepth);
        String blocked = PortalWorkspaceSupport.modifierBlockReason(target, modifier.type, modifier.count, depth, false);
        if (!blocked.isEmpty()) {
            showStatus(blocked);
            return;
        }
        MapItemStack applied = target.singleCopy();
        PortalService.applyModifierPower(applied, modifier.type, PortalService.modifierPower(modifier.rarity));
        if (!PortalService.isRiskRewardAllowed(applied, depth)) {
            showStatus(Text.f("map.modFail.riskReward", PortalService.risk(applied, depth), PortalService.reward(applied, depth)));
            return;
        }
        PortalService.applyModifierPower(target, modifier.type, PortalService.modifierPower(modifier.rarity));
        if (--modifier.count <= 0) {
            items.remove(workspace.heldItemIndex);
            if (workspace.selectedPortalIndex > workspace.heldItemIndex) {
                workspace.selectedPortalIndex--;
            }
            workspace.heldItemIndex = -1;
        }
        inventory.touchMapInventory();
        workspace.screenCache.invalidate();
        showStatus(modifier.type.label() + " · " + PortalReplayService.displayName(portal.board, target));
    }

    /**
     * CONFIRM_PORTAL confirmed: one staged portal leaves the list and opens beside the player;
     * interact next to it enters it.
     */
    @Override
    public void spawnSelectedPortalInWorld() {
        if (openSelectedPortal() == null) {
            showStatus(Text.t("portal.feedback.eligibleNode"));
            setState(GameState.MAPS);
            return;
        }
        setState(GameState.PLAYING);
        showStatus(Text.f("portal.opened.body", interactKeyText()));
    }

    /**
     * Takes one of the selected portal item out of the list and opens it as a world portal beside
     * the player; null (and nothing spent) when no portal that may open its route is selected.
     */
    WorldPortal openSelectedPortal() {
        MapItemStack stack = selectedMapPortal();
        RecursionBoard.Node node = nodeForPortal(stack);
        if (stack == null || node != null && !PortalReplayService.eligibleForOpen(node, stack)) {
            return null;
        }
        MapItemStack opened = stack.singleCopy();
        if (--stack.count <= 0) {
            inventory.mapInventory.remove(portal.workspace.selectedPortalIndex);
        }
        portal.workspace.selectedPortalIndex = -1;
        portal.workspace.screenCache.invalidate();
        inventory.touchMapInventory();
        double[] spot = portalSpotNear(playerX, playerY, 1);
        // Portals opened before on this map give way, so only the chosen destination stands.
        gameWorld.worldPortals.removeIf(existing -> !existing.nexusReturn);
        WorldPortal worldPortal = worldPortalFor(opened, node, spot[0], spot[1]);
        gameWorld.worldPortals.add(worldPortal);
        sfx.playPortalPlacementSound();
        return worldPortal;
    }

    /**
     * Auto-play and headless parties: once the map is complete the next trunk route is staged
     * and its portal opened beside the player, once per map (AutonomousPortalProgressionService);
     * the party then walks into it like a player would.
     */
    void updateAutonomousPortalProgression(boolean enabled) {
        portal.updateAutonomousProgression(enabled, portal.mapSession.portalCompletionNeedsAttention(),
                campaign.inNexus, campaign.mapSeed, campaign.mapDepth, gameWorld.worldPortals,
                inventory.mapInventory, this::openSelectedPortal);
    }

    /** A world portal carrying a portal item's modifiers to its board node (or its own depth). */
    WorldPortal worldPortalFor(MapItemStack stack, RecursionBoard.Node node, double x, double y) {
        int depth = node != null ? node.depth : PortalService.targetDepth(stack, campaign.mapDepth);
        PortalDestinationProfile profile = PortalDestinationProfile.resolve(stack, node, depth, true);
        String name = node != null ? node.name()
                : stack.destinationName != null ? stack.destinationName : PortalService.generatedDestinationName(stack);
        Color color = node != null ? PortalWorkspaceSupport.recursionBoardNodeColor(node)
                : MapItemIconRenderer.color(MapItemType.PORTAL);
        WorldPortal opened = new WorldPortal(x, y, name, depth, stack.eliteMods, stack.packMods, stack.rarityMods,
                stack.hazardMods, stack.sizeMods, stack.clutterMods, stack.tesseraMods, stack.eventMods,
                stack.environmentMods, stack.minibossMods, node == null ? -1 : node.id,
                node == null ? null : portal.board.attemptWeather(node), stack.biomeOverride, profile.biome(),
                profile.mapSeed(), color, false);
        return opened;
    }

    @Override
    public void sortMapInventory() {
        PortalService.sortInventory(inventory.mapInventory, Math.max(1, campaign.mapDepth));
        portal.workspace.selectedPortalIndex = -1;
        portal.workspace.heldItemIndex = -1;
        portal.workspace.screenCache.invalidate();
        inventory.touchMapInventory();
    }

    @Override
    public void requestScrapSelectedPortal() {
        int index = portal.workspace.selectedPortalIndex;
        List<MapItemStack> items = inventory.mapInventory;
        if (index < 0 || index >= items.size()) {
            showStatus(Text.t("portal.scrap.select"));
            return;
        }
        MapItemStack stack = items.get(index);
        if (stack.type != MapItemType.PORTAL) {
            showStatus(Text.t("portal.scrap.onlyPortals"));
            return;
        }
        if (!PortalReplayService.canScrap(stack)) {
            showStatus(Text.t("portal.scrap.freeAttempt"));
            return;
        }
        inventory.pendingMapScrapIndex = index;
        ui.pauseMenuIndex = 0;
        setState(GameState.CONFIRM_SCRAP);
    }

    /** Confirmed scrap: one portal of the pending stack becomes crafting materials. */
    @Override
    public void scrapSelectedMapPortal() {
        int index = inventory.pendingMapScrapIndex;
        inventory.pendingMapScrapIndex = -1;
        List<MapItemStack> items = inventory.mapInventory;
        if (index < 0 || index >= items.size() || !PortalReplayService.canScrap(items.get(index))) {
            return;
        }
        MapItemStack stack = items.get(index);
        PortalService.PortalScrapReward reward = PortalService.scrapReward(stack, Math.max(1, campaign.mapDepth));
        inventory.craftingMaterials.add(0, reward.dust);
        inventory.craftingMaterials.add(1, reward.shards);
        inventory.craftingMaterials.add(2, reward.prisms);
        inventory.craftingMaterials.add(mosaicGlassMaterialIndex(), reward.mosaicGlass);
        if (--stack.count <= 0) {
            items.remove(index);
        }
        portal.workspace.selectedPortalIndex = -1;
        portal.workspace.heldItemIndex = -1;
        portal.workspace.screenCache.invalidate();
        inventory.touchMapInventory();
        showStatus(Text.t("map.scrapPortal.gained") + ": +" + reward.dust + " " + Text.t("material.dust"));
    }

    Rectangle mapsBoardBounds() {
        Rectangle panel = panelBounds();
        return new Rectangle(panel.x + 16, panel.y + 58, (int) (panel.width * 0.5), panel.height - 74);
    }

    Rectangle mapsDetailBounds() {
        Rectangle panel = panelBounds();
        Rectangle board = mapsBoardBounds();
        int x = board.x + board.width + 14;
        return new Rectangle(x, board.y, panel.x + panel.width - 16 - x, 210);
    }

    /** The portal briefing card of the route's next attempt, under the selection chips. */
    Rectangle mapsBriefingBounds() {
        Rectangle detail = mapsDetailBounds();
        return new Rectangle(detail.x, detail.y + detail.height + 10, detail.width, 112);
    }

    Rectangle mapsInventoryBounds() {
        Rectangle board = mapsBoardBounds();
        Rectangle briefing = mapsBriefingBounds();
        int y = briefing.y + briefing.height + 10;
        return new Rectangle(briefing.x, y, briefing.width, Math.max(80, board.y + board.height - y));
    }

    static final int MAPS_ROW_HEIGHT = 40;

    /** Height of the Portal Mods / Terrain Mods tab strip over the portal list. */
    static final int MAPS_TAB_STRIP = 44;

    int mapsVisibleRows() {
        return Math.max(1, (mapsInventoryBounds().height - 34 - MAPS_TAB_STRIP) / MAPS_ROW_HEIGHT);
    }

    Rectangle mapsInventoryRowBounds(int row) {
        Rectangle list = mapsInventoryBounds();
        return new Rectangle(list.x + 8, list.y + 30 + MAPS_TAB_STRIP + row * MAPS_ROW_HEIGHT, list.width - 16,
                MAPS_ROW_HEIGHT - 4);
    }

    /** The Terrain tab's panel under the tab strip: the Root Capsule and its hints, or a node's terrain report. */
    Rectangle mapsTerrainBounds() {
        Rectangle list = mapsInventoryBounds();
        return new Rectangle(list.x + 8, list.y + MAPS_TAB_STRIP + 20, list.width - 16,
                Math.max(40, list.height - MAPS_TAB_STRIP - 28));
    }

    /** The MAPS screen: recursion board, the selected attempt and the portal list. */
    void drawMapsScreen(Graphics2D g) {
        drawOverlay(g);
        drawPanelTitle(g, Text.t("binding.mapItems", "Portals"));
        Rectangle panel = panelBounds();
        drawSoftInfoCard(g, panel.x, panel.y, panel.width, panel.height, MapItemIconRenderer.color(MapItemType.PORTAL));
        drawRecursionBoard(g, mapsBoardBounds());
        drawMapsDetail(g, mapsDetailBounds());
        DecisionPreview preview = mapsModifierPreview();
        if (preview != null) {
            DecisionPreviewRenderer.drawExpanded(g, mapsBriefingBounds(), preview, uiAccentColor());
        } else {
            drawMapsBriefing(g, mapsBriefingBounds());
        }
        drawMapsInventory(g, mapsInventoryBounds());
        PortalWorkspaceSupport.drawModifierTabs(g, mapsInventoryBounds(), portal.workspace, portal.board.rootCapsules());
        if (portal.workspace.terrainTab) {
            withBoardProjection(() -> PortalWorkspaceSupport.drawTerrainPlacement(g, mapsBoardBounds(), mapsBoardBounds(),
                    portal.workspace, portal.board, false, key -> keyLabel(key == 1 ? KeyEvent.VK_ENTER : KeyEvent.VK_ESCAPE)));
        }
        RecursionBoard.Node node = mapsTargetNode();
        // The Details button and, while hovered or pinned, the attempt's detail cards and rewards.
        attemptPreviewRenderer.drawDetails(g, mapsDetailBounds(), panel, portal.board, node, mapsStagedPortal(node),
                mouseX, mouseY);
        drawFooterHint(g, "Enter " + Text.t("portal.action.context") + "    S Sort    " + bindingValue(15, 0) + " "
                + Text.t("portal.action.scrap") + "    ESC " + Text.t("button.back"), panelFooterY());
    }

    /** Board nodes laid out by their graph position, scaled to fit and moved by the board viewport. */
    void drawRecursionBoard(Graphics2D source, Rectangle area) {
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(area);
            g.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 200));
            g.fillRoundRect(area.x, area.y, area.width, area.height, 12, 12);
            RecursionBoard board = portal.board;
            List<RecursionBoard.Node> visible = new ArrayList<>();
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (RecursionBoard.Node node : board.nodes()) {
                if (!board.visible(node)) {
                    continue;
                }
                visible.add(node);
                minX = Math.min(minX, node.graphX);
                maxX = Math.max(maxX, node.graphX);
                minY = Math.min(minY, node.graphY);
                maxY = Math.max(maxY, node.graphY);
            }
            mapsNodePositions.clear();
            if (visible.isEmpty()) {
                drawCenteredText(g, Text.t("portal.depths.none"), area.y + area.height / 2, UiTheme.BODY,
                        UiTheme.TEXT_SECONDARY, area.x, area.width);
                return;
            }
            dev.branolio.ui.UiViewportState view = portal.workspace.recursionViewport;
            double spanX = Math.max(1, maxX - minX);
            double spanY = Math.max(1, maxY - minY);
            double scale = Math.min((area.width - 80) / spanX, (area.height - 80) / spanY) * view.zoom;
            double centerX = (minX + maxX) / 2.0;
            double centerY = (minY + maxY) / 2.0;
            // Screen = area origin + pan + graph * scale: the projection the first commit's board painters use.
            mapsBoardScale = scale;
            mapsBoardPanX = area.width / 2.0 - centerX * scale + view.panX;
            mapsBoardPanY = area.height / 2.0 - centerY * scale + view.panY;
            for (RecursionBoard.Node node : visible) {
                int sx = (int) Math.round(area.x + mapsBoardPanX + node.graphX * scale);
                int sy = (int) Math.round(area.y + mapsBoardPanY + node.graphY * scale);
                mapsNodePositions.put(node.id, new java.awt.Point(sx, sy));
            }
            java.awt.Point graphOrigin = new java.awt.Point((int) Math.round(area.x + mapsBoardPanX),
                    (int) Math.round(area.y + mapsBoardPanY));
            boardRegions.drawAtmosphere(g, area, graphOrigin, scale, frameCounter, !AccessibilitySettings.reducedMotion());
            boardRegions.drawTerritories(g, visible, board::visible, node -> mapsNodePositions.get(node.id), scale);
            boardRegions.drawAmbience(g, area, visible, board::visible, node -> mapsNodePositions.get(node.id), frameCounter);
            drawSignalFaultHalos(g, visible);
            g.setStroke(new BasicStroke(2f));
            for (RecursionBoard.Node node : visible) {
                java.awt.Point from = mapsNodePositions.get(node.parentId);
                java.awt.Point to = mapsNodePositions.get(node.id);
                if (from != null && to != null) {
                    g.setColor(node.cleared ? UiTheme.withAlpha(PortalWorkspaceSupport.recursionBoardNodeColor(node), 170)
                            : UiTheme.withAlpha(UiTheme.BORDER_SUBTLE, 200));
                    g.drawLine(from.x, from.y, to.x, to.y);
                }
            }
            RecursionBoard.Node target = mapsTargetNode();
            int radius = 14;
            for (RecursionBoard.Node node : visible) {
                java.awt.Point p = mapsNodePositions.get(node.id);
                boolean unlocked = board.unlocked(node);
                Color color = unlocked ? PortalWorkspaceSupport.recursionBoardNodeColor(node) : UiTheme.TEXT_MUTED;
                g.setColor(UiTheme.withAlpha(color, node.cleared ? 110 : 40));
                g.fillOval(p.x - radius, p.y - radius, radius * 2, radius * 2);
                g.setStroke(new BasicStroke(node == target ? 3f : 1.4f));
                g.setColor(node == target ? uiAccentColor() : color);
                g.drawOval(p.x - radius, p.y - radius, radius * 2, radius * 2);
                if (node.id == portal.mapSession.activeRecursionNodeId && !campaign.inNexus) {
                    g.setColor(UiTheme.withAlpha(UiTheme.TEXT_PRIMARY, 200));
                    g.drawOval(p.x - radius - 5, p.y - radius - 5, radius * 2 + 10, radius * 2 + 10);
                }
                PortalWorkspaceSupport.drawRecursionBoardNodeGlyph(g, node, p, radius, color);
                if (node.bestRank != null) {
                    PortalWorkspaceSupport.drawPortalRankIcon(g, node.bestRank, p.x + radius, p.y - radius, 10);
                }
                if (node.trunk && (node.depth == 1 || node.depth % 5 == 0 || node == target)) {
                    g.setFont(UiTheme.CAPTION);
                    g.setColor(UiTheme.TEXT_SECONDARY);
                    g.drawString("D" + node.depth, p.x + radius + 6, p.y + 4);
                }
            }
        } finally {
            g.dispose();
        }
    }

    final RecursionBiomeRegionRenderer boardRegions = new RecursionBiomeRegionRenderer();
    /** The board projection of the last MAPS frame: screen = board area origin + pan + graph * scale. */
    double mapsBoardScale = 1.0;
    double mapsBoardPanX;
    double mapsBoardPanY;

    /**
     * Runs a first-commit board painter or pointer (they read the workspace viewport as pan and zoom)
     * with the viewport set to the fitted projection MAPS draws with, and puts the player's viewport back.
     */
    void withBoardProjection(Runnable painter) {
        dev.branolio.ui.UiViewportState view = portal.workspace.recursionViewport;
        double zoom = view.zoom, panX = view.panX, panY = view.panY;
        view.zoom = mapsBoardScale;
        view.panX = mapsBoardPanX;
        view.panY = mapsBoardPanY;
        try {
            painter.run();
        } finally {
            view.zoom = zoom;
            view.panX = panX;
            view.panY = panY;
        }
    }

    /**
     * Halos around the board's fault nodes (Tessera Faults and the boss depths' relay gates): weak
     * upstream preservation amplifies them, and the entered and selected nodes keep theirs visible.
     */
    void drawSignalFaultHalos(Graphics2D g, List<RecursionBoard.Node> visible) {
        RecursionBoard.Node target = mapsTargetNode();
        RecursionConservationService conservation = new RecursionConservationService();
        for (RecursionBoard.Node node : visible) {
            boolean boss = node.kind == RecursionBoard.Kind.GATE;
            if (node.kind != RecursionBoard.Kind.TESSERA && !boss) {
                continue;
            }
            java.awt.Point p = mapsNodePositions.get(node.id);
            double intensity = conservation.influence(portal.board, node).faultAmplification() / 2.0;
            SignalFaultOverlayPolicy.Style style = SignalFaultOverlayPolicy.style(
                    PortalWorkspaceSupport.recursionBoardNodeColor(node), intensity, node.depth % 10 == 0,
                    node.id == portal.mapSession.activeRecursionNodeId && !campaign.inNexus, boss, node == target);
            int radius = 14 + style.edgeThickness();
            g.setColor(UiTheme.withAlpha(style.color(), style.edgeAlpha()));
            g.fillOval(p.x - radius, p.y - radius, radius * 2, radius * 2);
            g.setStroke(new BasicStroke(style.strokeWidth()));
            g.setColor(UiTheme.withAlpha(style.color(), Math.min(255, style.edgeAlpha() * 2)));
            g.drawOval(p.x - radius, p.y - radius, radius * 2, radius * 2);
        }
    }

    /** The portal item staged for this route (selected and bound to it), or null. */
    MapItemStack mapsStagedPortal(RecursionBoard.Node node) {
        MapItemStack stack = selectedMapPortal();
        return stack != null && node != null && nodeForPortal(stack) == node ? stack : null;
    }

    /** The selected route: title and the selection chips (depth, biome, mods, record, weather, entry). */
    void drawMapsDetail(Graphics2D g, Rectangle bounds) {
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 220));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
        RecursionBoard.Node node = mapsTargetNode();
        if (node == null) {
            drawWrappedText(g, Text.t("map.portalSummary.empty"), bounds.x + 16, bounds.y + 30, bounds.width - 32, 18, 4);
            return;
        }
        MapItemStack stack = mapsStagedPortal(node);
        boolean enterable = portal.board.unlocked(node);
        String status = stack == null || node.bestRecord == null ? ""
                : Text.t("portal.summary.targetLabel") + " " + PortalWorkspaceSupport.formatFramesAsClock(
                        (int) Math.round(PortalRunRank.sPlusTargetSeconds(node.bestRecord) * 60));
        Color accent = PortalWorkspaceSupport.recursionBoardNodeColor(node);
        attemptPreviewRenderer.drawSelectionTitle(g, bounds, node.displayName() + " · Depth " + node.depth, accent);
        attemptPreviewRenderer.drawSelectionChips(g, bounds, portal.board, node, stack, node.depth, enterable, status);
    }

    /**
     * The briefing of the route's next attempt: the staged portal, or the attempt a fresh portal
     * would make (the route's encounter and the board's influence applied).
     */
    void drawMapsBriefing(Graphics2D g, Rectangle bounds) {
        RecursionBoard.Node node = mapsTargetNode();
        if (node == null) {
            return;
        }
        MapItemStack stack = mapsStagedPortal(node);
        if (stack == null) {
            stack = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
            stack.baseDepth = node.depth;
            stack.portalTier = PortalService.tierForDepth(node.depth);
            stack.destinationName = node.name();
            PortalReplayService.applyEncounter(node, stack);
            portal.board.applyAttemptState(node, stack);
        }
        String rankTarget = node.bestRecord == null ? ""
                : Text.t("portal.summary.targetLabel") + " " + PortalWorkspaceSupport.formatFramesAsClock(
                        (int) Math.round(PortalRunRank.sPlusTargetSeconds(node.bestRecord) * 60));
        PortalBriefing briefing = PortalBriefing.from(worldPortalFor(stack, node, 0, 0), Math.max(1, campaign.mapDepth),
                rankTarget);
        portalBriefingRenderer.draw(g, bounds, briefing, PortalWorkspaceSupport.recursionBoardNodeColor(node), 1.0,
                selectedShape);
    }

    /** The portal list: staged attempts, tier portals and modifiers, scrolled by mapsInventoryScroll. */
    void drawMapsInventory(Graphics2D g, Rectangle bounds) {
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 220));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
        if (portal.workspace.terrainTab) {
            PortalWorkspaceSupport.drawTerrainInventory(g, mapsTerrainBounds(), portal.workspace,
                    portal.board.rootCapsules(), keyLabel(KeyEvent.VK_F2));
            return;
        }
        List<MapItemStack> items = inventory.mapInventory;
        g.setFont(UiTheme.LABEL);
        g.setColor(UiTheme.TEXT_SECONDARY);
        g.drawString(Text.f("portal.prepared.count", items.size()), bounds.x + 12, bounds.y + 20 + MAPS_TAB_STRIP);
        if (items.isEmpty()) {
            drawWrappedText(g, Text.t("portal.prepared.empty"), bounds.x + 12, bounds.y + 50, bounds.width - 24, 18, 2);
            return;
        }
        mapsInventoryScroll = Math.max(0, Math.min(mapsInventoryScroll, items.size() - mapsVisibleRows()));
        for (int row = 0; row < mapsVisibleRows() && mapsInventoryScroll + row < items.size(); row++) {
            int index = mapsInventoryScroll + row;
            MapItemStack stack = items.get(index);
            Rectangle r = mapsInventoryRowBounds(row);
            boolean selected = index == portal.workspace.selectedPortalIndex || index == portal.workspace.heldItemIndex;
            g.setColor(selected ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE_RAISED);
            g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
            if (selected) {
                g.setColor(uiAccentColor());
                g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
            }
            int iconSize = r.height - 8;
            if (stack.type == MapItemType.PORTAL) {
                drawPortalTierIcon(g, PortalService.normalizedTier(stack, Math.max(1, campaign.mapDepth)),
                        r.x + 4 + iconSize / 2, r.y + r.height / 2, iconSize);
            } else {
                drawMapItemIcon(g, stack.type, r.x + 4 + iconSize / 2, r.y + r.height / 2, iconSize);
            }
            String label = stack.type == MapItemType.PORTAL
                    ? PortalReplayService.displayName(portal.board, stack) + "  ·  T"
                            + PortalService.normalizedTier(stack, Math.max(1, campaign.mapDepth))
                    : stack.type.label();
            if (stack.count > 1) {
                label += "  ×" + stack.count;
            }
            g.setFont(UiTheme.BODY_STRONG);
            g.setColor(UiTheme.TEXT_PRIMARY);
            g.drawString(fitText(g, label, r.width - iconSize - 20), r.x + iconSize + 12, r.y + r.height / 2 + 5);
        }
    }

    /** The CONFIRM_PORTAL dialog over the world, naming the portal to open and its conditions. */
    void drawConfirmPortal(Graphics2D g) {
        MapItemStack stack = selectedMapPortal();
        drawConfirmation(g, Text.t("confirm.portal.title"), Text.t("confirm.portal.body"), Text.t("button.openPortal"),
                374, 434);
        if (stack == null) {
            return;
        }
        Rectangle panel = confirmationPanelBounds();
        int depth = Math.max(1, campaign.mapDepth);
        String line = PortalReplayService.displayName(portal.board, stack) + "  ·  " + Text.t("map.risk") + " "
                + PortalService.risk(stack, depth) + "%  ·  " + Text.t("map.reward") + " " + PortalService.reward(stack, depth) + "%";
        drawCenteredText(g, line, menuItemBounds(374).y - 14, UiTheme.BODY_STRONG, UiTheme.TEXT_PRIMARY, panel.x,
                panel.width);
    }

    /**
     * Pointer on MAPS (MenuInputRouter only consumes it): a board node selects its route, a list
     * row selects a portal or holds a modifier. Returns true when something was hit.
     */
    boolean handleMapsPointer(int x, int y) {
        PortalWorkspaceState workspace = portal.workspace;
        List<MapItemStack> items = inventory.mapInventory;
        if (PortalWorkspaceSupport.modifierTabsPointer(workspace, mapsInventoryBounds(), x, y)) {
            refreshTerrainState();
            playSelectionMoveCue();
            return true;
        }
        if (workspace.terrainTab && handleTerrainPointer(x, y)) {
            return true;
        }
        if (handleAttemptDetailsPointer(x, y)) {
            return true;
        }
        RecursionBoard.Node node = mapsNodeAt(x, y);
        if (node != null) {
            attemptPreviewRenderer.selectionChanged();
            workspace.selectedBoardNodeId = node.id;
            workspace.selectedPortalIndex = -1;
            for (int index = 0; index < items.size(); index++) {
                if (PortalReplayService.eligibleForOpen(node, items.get(index))) {
                    workspace.selectedPortalIndex = index;
                    break;
                }
            }
            workspace.screenCache.invalidate();
            playSelectionMoveCue();
            return true;
        }
        int index = workspace.terrainTab ? -1 : mapsInventoryIndexAt(x, y);
        if (index < 0) {
            return false;
        }
        MapItemStack stack = items.get(index);
        if (stack.type == MapItemType.PORTAL) {
            attemptPreviewRenderer.selectionChanged();
            workspace.selectedPortalIndex = index;
            RecursionBoard.Node bound = nodeForPortal(stack);
            if (bound != null) {
                workspace.selectedBoardNodeId = bound.id;
            }
        } else {
            workspace.heldItemIndex = workspace.heldItemIndex == index ? -1 : index;
        }
        workspace.screenCache.invalidate();
        playSelectionMoveCue();
        return true;
    }

    /**
     * The Terrain tab's clicks: the capsule button selects the Root Capsule; with it selected a board
     * node shows its terrain report and, when its section can take the capsule, the planting dialog,
     * whose buttons plant or cancel.
     */
    boolean handleTerrainPointer(int x, int y) {
        PortalWorkspaceState workspace = portal.workspace;
        boolean capsuleShown = workspace.rootPreview < 0 && !(workspace.rootArmed && workspace.terrainInspect >= 0);
        if (capsuleShown && PortalWorkspaceSupport.rootButton(mapsTerrainBounds()).contains(x, y)) {
            selectRootCapsule();
            return true;
        }
        refreshTerrainState();
        if (!portal.terrainPointer(x, y, mapsBoardBounds(), mapsBoardBounds(), mapsNodeAt(x, y), this::plantTerrain)) {
            return false;
        }
        workspace.screenCache.invalidate();
        playSelectionMoveCue();
        return true;
    }

    /** Which board sections can take the Root Capsule now, and each node's terrain report. */
    void refreshTerrainState() {
        portal.refreshTerrainBusy(inventory.mapInventory, gameWorld.worldPortals, portalDraft, campaign.inNexus);
    }

    /**
     * The Root Capsule key (F2 on MAPS) and the capsule button: opens the Terrain tab and selects the
     * capsule, or puts it down; while a node's report is shown it brings the capsule panel back.
     */
    public void selectRootCapsule() {
        PortalWorkspaceState workspace = portal.workspace;
        refreshTerrainState();
        if (!workspace.terrainTab) {
            workspace.terrainTab = true;
            workspace.heldItemIndex = -1;
            workspace.rootArmed = false;
        }
        if (workspace.rootArmed && workspace.terrainInspect >= 0) {
            workspace.terrainInspect = -1;
        } else {
            workspace.rootArmed = !workspace.rootArmed;
            workspace.terrainInspect = -1;
        }
        workspace.beginTerrainSelection();
        workspace.screenCache.invalidate();
        playSelectionMoveCue();
    }

    /** Enter in the planting dialog: plants the previewed section. False when no dialog is open. */
    public boolean confirmTerrainPlanting() {
        RecursionBoard.Node node = portal.board.node(portal.workspace.rootPreview);
        if (node == null) {
            return false;
        }
        plantTerrain("ROOT:" + node.uid);
        return true;
    }

    /** Escape in the planting dialog: closes it and puts the capsule down. False when no dialog is open. */
    public boolean cancelTerrainPlanting() {
        if (portal.workspace.rootPreview < 0) {
            return false;
        }
        portal.workspace.rootPreview = -1;
        portal.workspace.rootArmed = false;
        portal.workspace.screenCache.invalidate();
        return true;
    }

    /**
     * The planting dialog's board command ("ROOT:" + node uid). Played alone the player is the whole
     * roster, so the one vote plants the section: its future portals use Verdant terrain.
     */
    void plantTerrain(String command) {
        PortalWorkspaceState workspace = portal.workspace;
        RecursionBoard.Node node = portal.board.node(workspace.rootPreview);
        int capsules = portal.board.rootCapsules();
        List<String> roster = List.of(TERRAIN_VOTER);
        portal.partyCommand(command, TERRAIN_VOTER, roster, inventory.mapInventory, portalDraft, true);
        showStatus(portal.partyMessage);
        if (portal.board.rootCapsules() < capsules && node != null) {
            workspace.terrainPlanted(node.terrainTile.section());
            workspace.rootPreview = -1;
            workspace.rootArmed = false;
            workspace.terrainInspect = -1;
            refreshTerrainState();
            workspace.screenCache.invalidate();
            saveGame();
        }
    }

    /** The one voter of a board command played alone. */
    static final String TERRAIN_VOTER = "P1";
    final PartyPortalDraftService portalDraft = new PartyPortalDraftService();

    /**
     * The decision preview of the held portal modifier on the selected portal: its risk and reward
     * before and after, or why it cannot be applied. Null when no modifier is held.
     */
    DecisionPreview mapsModifierPreview() {
        int held = portal.workspace.heldItemIndex;
        List<MapItemStack> items = inventory.mapInventory;
        if (portal.workspace.terrainTab || held < 0 || held >= items.size() || !PortalService.isModifier(items.get(held).type)) {
            return null;
        }
        MapItemStack modifier = items.get(held);
        return PortalWorkspaceSupport.modifierPreview(selectedMapPortal(), modifier.type, modifier.rarity, modifier.count,
                Math.max(1, campaign.mapDepth), false, keyLabel(KeyEvent.VK_ENTER));
    }

    /**
     * The attempt details of the selected route: the Details button pins or closes the panel, a
     * selection chip opens it at its section, and a pinned panel takes its clicks (a first-clear
     * reward choice is claimed into the portal list); a click elsewhere closes it.
     */
    boolean handleAttemptDetailsPointer(int x, int y) {
        RecursionBoard.Node target = mapsTargetNode();
        if (target == null) {
            return false;
        }
        Rectangle detail = mapsDetailBounds();
        if (PortalAttemptPreviewRenderer.detailsButton(detail).contains(x, y)) {
            attemptPreviewRenderer.detailsPinned = !attemptPreviewRenderer.detailsPinned;
            playButtonActivationCue();
            return true;
        }
        if (attemptPreviewRenderer.detailsPinned) {
            Rectangle details = PortalAttemptPreviewRenderer.detailsBounds(detail, panelBounds());
            if (PortalReplayService.rewardReady(target)) {
                for (PortalReplayService.RewardChoice choice : PortalReplayService.RewardChoice.values()) {
                    if (PortalAttemptPreviewRenderer.rewardChoiceBounds(details, choice.ordinal()).contains(x, y)) {
                        String result = PortalReplayService.claimReward(portal.board, target, choice, inventory.mapInventory);
                        if (!result.isEmpty()) {
                            inventory.touchMapInventory();
                            portal.workspace.screenCache.invalidate();
                            showStatus(result);
                            saveGame();
                        }
                        return true;
                    }
                }
            }
            if (details.contains(x, y)) {
                return true;
            }
            attemptPreviewRenderer.detailsPinned = false;
        }
        if (attemptPreviewRenderer.selectionChipAt(x, y)) {
            attemptPreviewRenderer.selectChip(x, y);
            attemptPreviewRenderer.detailsPinned = true;
            return true;
        }
        return false;
    }

    /** Index in the portal list of the row under (x, y) on MAPS, or -1 (for tooltips). */
    int mapsInventoryIndexAt(int x, int y) {
        for (int row = 0; row < mapsVisibleRows(); row++) {
            int index = mapsInventoryScroll + row;
            if (index < inventory.mapInventory.size() && mapsInventoryRowBounds(row).contains(x, y)) {
                return index;
            }
        }
        return -1;
    }

    /** The board node drawn under (x, y) on MAPS, or null (for tooltips). */
    RecursionBoard.Node mapsNodeAt(int x, int y) {
        if (!mapsBoardBounds().contains(x, y)) {
            return null;
        }
        for (java.util.Map.Entry<Integer, java.awt.Point> entry : mapsNodePositions.entrySet()) {
            if (entry.getValue().distance(x, y) <= 18) {
                return portal.board.node(entry.getKey());
            }
        }
        return null;
    }

    /**
     * DelayedTooltipKeyRouter.Source (interface listed by area F): the MAPS tooltip targets under
     * the pointer, in this screen's layout. A held-modifier row gives {list index, type ordinal}.
     */
    @Override
    public int[] portalModifierChipAt(int mouseX, int mouseY) {
        int index = mapsInventoryIndexAt(mouseX, mouseY);
        if (index < 0 || !PortalService.isModifier(inventory.mapInventory.get(index).type)) {
            return null;
        }
        return new int[]{index, inventory.mapInventory.get(index).type.ordinal()};
    }

    /** The portal row under the pointer on MAPS, or -1. */
    @Override
    public int preparedPortalIndexAt(int mouseX, int mouseY) {
        int index = mapsInventoryIndexAt(mouseX, mouseY);
        return index >= 0 && inventory.mapInventory.get(index).type == MapItemType.PORTAL ? index : -1;
    }

    /** The board node under the pointer on MAPS as a depth index (depth - 1), or -1. */
    @Override
    public int portalDepthIndexAt(int mouseX, int mouseY) {
        RecursionBoard.Node node = mapsNodeAt(mouseX, mouseY);
        return node == null ? -1 : node.depth - 1;
    }

    /** Wheel on MAPS: zooms the board under the pointer, scrolls the list elsewhere. */
    void handleMapsWheel(int rotation) {
        if (attemptPreviewRenderer.detailsPinned) {
            attemptPreviewRenderer.detailsScroll = Math.max(0, attemptPreviewRenderer.detailsScroll + rotation);
        } else if (mapsBoardBounds().contains(mouseX, mouseY)) {
            dev.branolio.ui.UiViewportState view = portal.workspace.recursionViewport;
            view.zoom = Math.max(view.minimumZoom, Math.min(view.maximumZoom, view.zoom * (rotation < 0 ? 1.1 : 1 / 1.1)));
        } else {
            mapsInventoryScroll = Math.max(0, Math.min(Math.max(0, inventory.mapInventory.size() - mapsVisibleRows()),
                    mapsInventoryScroll + rotation));
        }
    }

    // =====================================================================================
    // NEXUS_PORTAL_SELECT: the nexus portal station
    // =====================================================================================

    /** Entry depths the station offers: 1, 11, 21, ... up to the deepest depth reached. */
    List<Integer> nexusPortalStationDepths() {
        int deepest = Math.max(1, campaign.mapDepth);
        for (RecursionBoard.Node node : portal.board.nodes()) {
            if (node.trunk && node.cleared) {
                deepest = Math.max(deepest, node.depth + 1);
            }
        }
        List<Integer> depths = new ArrayList<>();
        for (int depth = 1; depth <= deepest; depth += NEXUS_STATION_DEPTH_STEP) {
            depths.add(depth);
        }
        return depths;
    }

    @Override
    public int nexusPortalStationDepthCount() {
        return nexusPortalStationDepths().size();
    }

    /** Opens a fixed station portal to the selected entry depth beside the station. */
    @Override
    public void spawnSelectedNexusStationPortal() {
        List<Integer> depths = nexusPortalStationDepths();
        int depth = depths.get(Math.floorMod(ui.nexusPortalStationIndex, depths.size()));
        RecursionBoard.Node node = portal.board.trunkNodeAtDepth(depth);
        PortalDestinationProfile profile = PortalDestinationProfile.resolve(null, node, depth, true);
        String prefix = Text.t("nexus.station.portalPrefix");
        gameWorld.worldPortals.removeIf(existing -> existing.destinationName != null
                && existing.destinationName.startsWith(prefix));
        double x = campaign.inNexus ? nexusPortalStationX() : playerX;
        double y = campaign.inNexus ? nexusPortalStationY() + TILE_SIZE * 2.5 : playerY + TILE_SIZE * 2.5;
        if (mapCols > 0 && isBlockedWorld(x, y, 24.0)) {
            double[] open = nearestOpenWorldPoint(x, y, 24.0);
            x = open[0];
            y = open[1];
        }
        gameWorld.worldPortals.add(new WorldPortal(x, y, Text.f("nexus.station.portalName", depth), depth,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, node == null ? -1 : node.id,
                node == null ? null : portal.board.attemptWeather(node), null, profile.biome(), profile.mapSeed(),
                PortalWorkspaceSupport.nexusStationPortalColor(depth), false));
        sfx.playPortalPlacementSound();
        closeOverlayScreen();
        showStatus(Text.f("nexus.station.spawned", depth));
    }

    Rectangle nexusStationRowBounds(int row) {
        Rectangle panel = panelBounds();
        int width = Math.min(620, panel.width - 80);
        return new Rectangle(panel.x + (panel.width - width) / 2, panel.y + 96 + row * 76, width, 66);
    }

    void drawNexusPortalSelect(Graphics2D g) {
        drawOverlay(g);
        drawPanelTitle(g, Text.t("nexus.station.title"));
        Rectangle panel = panelBounds();
        drawSoftInfoCard(g, panel.x, panel.y, panel.width, panel.height, PortalWorkspaceSupport.nexusStationPortalColor(1));
        drawCenteredText(g, Text.t("nexus.station.subtitle"), panel.y + 60, UiTheme.BODY, UiTheme.TEXT_SECONDARY,
                panel.x, panel.width);
        List<Integer> depths = nexusPortalStationDepths();
        int selected = Math.floorMod(ui.nexusPortalStationIndex, depths.size());
        for (int row = 0; row < depths.size(); row++) {
            int depth = depths.get(row);
            Rectangle r = nexusStationRowBounds(row);
            Color color = PortalWorkspaceSupport.nexusStationPortalColor(depth);
            g.setColor(row == selected ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE);
            g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
            g.setStroke(new BasicStroke(row == selected ? 2.4f : 1.2f));
            g.setColor(row == selected ? color : UiTheme.BORDER_SUBTLE);
            g.drawRoundRect(r.x, r.y, r.width, r.height, 10, 10);
            drawPortalTierIcon(g, PortalService.tierForDepth(depth), r.x + 32, r.y + r.height / 2, 40);
            g.setFont(UiTheme.BODY_STRONG);
            g.setColor(UiTheme.TEXT_PRIMARY);
            g.drawString(Text.f("nexus.station.portalName", depth), r.x + 66, r.y + 28);
            g.setFont(UiTheme.CAPTION);
            g.setColor(UiTheme.TEXT_SECONDARY);
            g.drawString(fitText(g, PortalWorkspaceSupport.nexusPortalStationDepthDescription(depth), r.width - 80),
                    r.x + 66, r.y + 50);
        }
        drawFooterHint(g, Text.t("nexus.station.footer"), panelFooterY());
    }

    /** A click on a station row selects it and spawns its portal. */
    boolean handleNexusPortalSelectPointer(int x, int y) {
        int count = nexusPortalStationDepthCount();
        for (int row = 0; row < count; row++) {
            if (nexusStationRowBounds(row).contains(x, y)) {
                ui.nexusPortalStationIndex = row;
                playButtonActivationCue();
                spawnSelectedNexusStationPortal();
                return true;
            }
        }
        return false;
    }

    // =====================================================================================
    // ECHO_ARCHIVE (EchoArchiveScreenRenderer.Source): portal records and the chroma ledger
    // =====================================================================================

    /** The large centred panel the portal screens share. */
    @Override
    public Rectangle panelBounds() {
        int width = Math.min(1180, uiWidth() - 60);
        int top = scaledY(86);
        return new Rectangle((uiWidth() - width) / 2, top, width, Math.max(200, panelFooterY() - 34 - top));
    }

    @Override
    public void drawTabs(Graphics2D g, Rectangle panel) {
        String[] labels = {Text.t("archive.records"), Text.t("archive.chroma", "Chroma Ledger")};
        for (int tab = 0; tab < labels.length; tab++) {
            drawStaticMenuItem(g, labels[tab], PortalWorkspaceSupport.echoArchiveTabBounds(panel, tab), tab == selectedTab());
        }
    }

    @Override
    public Rectangle innerPanelBounds(Rectangle panel) {
        return PortalWorkspaceSupport.echoArchiveInnerPanelBounds(panel);
    }

    @Override
    public int selectedTab() {
        return ui.echoArchiveTab;
    }

    /** Archive rows through the deepest depth reached, filtered by the search text and sorted. */
    List<PortalArchiveRow> echoArchiveRows() {
        List<PortalArchiveRow> rows = new ArrayList<>();
        for (PortalArchiveRow row : portal.runHistory.archiveRowsThrough(Math.max(1, campaign.mapDepth))) {
            if (PortalWorkspaceSupport.portalArchiveRowMatchesSearch(row, ui.echoArchiveSearchText)) {
                rows.add(row);
            }
        }
        PortalArchiveSortService.sort(rows, ui.echoArchivePortalSort, ui.echoArchivePortalSortDescending);
        return rows;
    }

    static final String[] ARCHIVE_SORT_LABELS = {"Depth", "Rank", "Time", "Open"};

    Rectangle archiveSortBounds(Rectangle panel, int mode) {
        Rectangle view = PortalWorkspaceSupport.echoArchivePortalRecordViewportBounds(panel);
        return new Rectangle(view.x + mode * 96, panel.y + 52, 88, 24);
    }

    @Override
    public void drawPortalRecords(Graphics2D source, Rectangle inner) {
        Rectangle panel = panelBounds();
        List<PortalArchiveRow> rows = echoArchiveRows();
        int recorded = 0;
        for (PortalArchiveRow row : portal.runHistory.archiveRowsThrough(Math.max(1, campaign.mapDepth))) {
            if (row.record != null) {
                recorded++;
            }
        }
        EchoArchiveScreenRenderer.drawOverview(source, panel, recorded,
                Math.max(recorded, portal.runHistory.archiveRowsThrough(Math.max(1, campaign.mapDepth)).size()));
        Graphics2D g = (Graphics2D) source.create();
        try {
            Rectangle search = PortalWorkspaceSupport.echoArchivePortalSearchBoxBounds(panel);
            g.setColor(UiTheme.SURFACE);
            g.fillRoundRect(search.x, search.y, search.width, search.height, 8, 8);
            g.setColor(ui.echoArchiveSearchFocused ? uiAccentColor() : UiTheme.BORDER_SUBTLE);
            g.drawRoundRect(search.x, search.y, search.width, search.height, 8, 8);
            g.setFont(UiTheme.BODY);
            g.setColor(ui.echoArchiveSearchText.isEmpty() ? UiTheme.TEXT_MUTED : UiTheme.TEXT_PRIMARY);
            g.drawString(fitText(g, ui.echoArchiveSearchText.isEmpty() ? "Search" : ui.echoArchiveSearchText,
                    search.width - 20), search.x + 10, search.y + 20);
            for (int mode = 0; mode < ARCHIVE_SORT_LABELS.length; mode++) {
                Rectangle chip = archiveSortBounds(panel, mode);
                boolean active = mode == ui.echoArchivePortalSort;
                g.setColor(active ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE);
                g.fillRoundRect(chip.x, chip.y, chip.width, chip.height, 8, 8);
                g.setColor(active ? uiAccentColor() : UiTheme.BORDER_SUBTLE);
                g.drawRoundRect(chip.x, chip.y, chip.width, chip.height, 8, 8);
                g.setFont(UiTheme.CAPTION);
                g.setColor(UiTheme.TEXT_PRIMARY);
                g.drawString(ARCHIVE_SORT_LABELS[mode], chip.x + 10, chip.y + 17);
                if (active) {
                    PortalWorkspaceSupport.drawPortalSortDirection(g, chip, !ui.echoArchivePortalSortDescending,
                            uiAccentColor());
                }
            }
            Rectangle view = PortalWorkspaceSupport.echoArchivePortalRecordViewportBounds(panel);
            g.clip(view);
            if (rows.isEmpty()) {
                g.setFont(UiTheme.BODY);
                g.setColor(UiTheme.TEXT_SECONDARY);
                g.drawString(Text.t("archive.empty"), view.x + 12, view.y + 28);
                return;
            }
            int stride = PortalWorkspaceSupport.archiveRowHeight() + 8;
            ui.echoArchivePortalScroll = Math.max(0, Math.min(ui.echoArchivePortalScroll,
                    Math.max(0, rows.size() * stride - view.height)));
            for (int index = 0; index < rows.size(); index++) {
                int y = view.y + index * stride - ui.echoArchivePortalScroll;
                if (y + stride < view.y || y > view.y + view.height) {
                    continue;
                }
                PortalArchiveRow row = rows.get(index);
                Rectangle r = new Rectangle(view.x, y, view.width, PortalWorkspaceSupport.archiveRowHeight());
                boolean selected = row.depth == selectedArchiveDepth;
                g.setColor(selected ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE);
                g.fillRoundRect(r.x, r.y, r.width, r.height, 10, 10);
                if (row.record != null) {
                    PortalWorkspaceSupport.drawPortalRankIcon(g, row.record.rank, r.x + 36, r.y + r.height / 2, 26);
                }
                PortalWorkspaceSupport.drawArchiveRecordText(g, r, row.depth, row.record);
            }
        } finally {
            g.dispose();
        }
        PortalArchiveRow detail = null;
        for (PortalArchiveRow row : rows) {
            if (row.depth == selectedArchiveDepth) {
                detail = row;
            }
        }
        if (detail != null) {
            drawArchiveDetails(source, PortalWorkspaceSupport.echoArchivePortalRecordViewportBounds(panel), detail);
        }
    }

    /** The details card of the selected record, over the right half of the record list. */
    void drawArchiveDetails(Graphics2D g, Rectangle view, PortalArchiveRow row) {
        int width = Math.min(420, view.width / 2);
        Rectangle card = new Rectangle(view.x + view.width - width, view.y, width, view.height);
        drawSoftInfoCard(g, card.x, card.y, card.width, card.height,
                row.record == null ? UiTheme.BORDER_SUBTLE : PortalAttemptPreviewRenderer.recordAccent(row.record.rank));
        g.setFont(UiTheme.CAPTION);
        g.setColor(UiTheme.TEXT_PRIMARY);
        int y = card.y + 24;
        for (String line : PortalWorkspaceSupport.archiveRecordDetails(row).split("\n")) {
            if (y > card.y + card.height - 10) {
                break;
            }
            g.drawString(fitText(g, line, card.width - 28), card.x + 14, y);
            y += 17;
        }
    }

    @Override
    public void drawChromaLedger(Graphics2D source, Rectangle inner) {
        Rectangle view = PortalWorkspaceSupport.chromaLedgerViewportBounds(inner);
        List<ChromaProgressionLedger.Entry> entries = portal.chromaProgression.entriesNewestFirst();
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.setFont(UiTheme.HEADING);
            g.setColor(UiTheme.TEXT_PRIMARY);
            g.drawString(Text.t("archive.chroma", "Chroma Ledger"), inner.x + 18, inner.y + 60);
            g.setFont(UiTheme.BODY);
            g.setColor(UiTheme.TEXT_SECONDARY);
            g.drawString(entries.size() + " " + Text.t("archive.chroma.entries", "entries"), inner.x + 18, inner.y + 96);
            g.clip(view);
            if (entries.isEmpty()) {
                g.drawString(Text.t("archive.empty"), view.x + 12, view.y + 28);
                return;
            }
            int stride = 58;
            ui.echoArchiveChromaScroll = Math.max(0, Math.min(ui.echoArchiveChromaScroll,
                    Math.max(0, entries.size() * stride - view.height)));
            for (int index = 0; index < entries.size(); index++) {
                int y = view.y + index * stride - ui.echoArchiveChromaScroll;
                if (y + stride < view.y || y > view.y + view.height) {
                    continue;
                }
                ChromaProgressionLedger.Entry entry = entries.get(index);
                g.setColor(UiTheme.SURFACE);
                g.fillRoundRect(view.x, y, view.width, stride - 8, 10, 10);
                g.setFont(UiTheme.BODY_STRONG);
                g.setColor(UiTheme.TEXT_PRIMARY);
                g.drawString(fitText(g, entry.title() + "  ×" + entry.count(), view.width - 24), view.x + 12, y + 20);
                g.setFont(UiTheme.CAPTION);
                g.setColor(UiTheme.TEXT_SECONDARY);
                g.drawString(fitText(g, entry.reason(), view.width - 24), view.x + 12, y + 40);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Pointer on ECHO_ARCHIVE: tabs, the search box, sort chips (a second click flips the
     * direction) and record rows (their details toggle). Returns true when something was hit.
     */
    boolean handleEchoArchivePointer(int x, int y) {
        Rectangle panel = panelBounds();
        for (int tab = 0; tab < 2; tab++) {
            if (PortalWorkspaceSupport.echoArchiveTabBounds(panel, tab).contains(x, y)) {
                ui.echoArchiveTab = tab;
                ui.echoArchiveSearchFocused = false;
                playTabSwitchCue();
                return true;
            }
        }
        if (ui.echoArchiveTab == 1) {
            return false;
        }
        ui.echoArchiveSearchFocused = PortalWorkspaceSupport.echoArchivePortalSearchBoxBounds(panel).contains(x, y);
        if (ui.echoArchiveSearchFocused) {
            return true;
        }
        for (int mode = 0; mode < ARCHIVE_SORT_LABELS.length; mode++) {
            if (archiveSortBounds(panel, mode).contains(x, y)) {
                if (ui.echoArchivePortalSort == mode) {
                    ui.echoArchivePortalSortDescending = !ui.echoArchivePortalSortDescending;
                } else {
                    ui.echoArchivePortalSort = mode;
                    ui.echoArchivePortalSortDescending = false;
                }
                ui.echoArchivePortalScroll = 0;
                playSelectionMoveCue();
                return true;
            }
        }
        PortalArchiveRow row = PortalWorkspaceSupport.archiveRowAt(echoArchiveRows(),
                PortalWorkspaceSupport.echoArchivePortalRecordViewportBounds(panel), ui.echoArchivePortalScroll, x, y);
        if (row != null) {
            selectedArchiveDepth = selectedArchiveDepth == row.depth ? -1 : row.depth;
            playSelectionMoveCue();
            return true;
        }
        return false;
    }

    void handleEchoArchiveWheel(int rotation) {
        if (ui.echoArchiveTab == 1) {
            ui.echoArchiveChromaScroll = Math.max(0, ui.echoArchiveChromaScroll + rotation * 58);
        } else {
            ui.echoArchivePortalScroll = Math.max(0,
                    ui.echoArchivePortalScroll + rotation * (PortalWorkspaceSupport.archiveRowHeight() + 8));
        }
    }

    // =====================================================================================
    // ACHIEVEMENTS: earned cards and the field guide
    // =====================================================================================

    Rectangle achievementOverviewBounds() {
        Rectangle panel = panelBounds();
        return new Rectangle(panel.x + 18, panel.y + 58, 280, panel.height - 76);
    }

    Rectangle achievementListBounds() {
        Rectangle panel = panelBounds();
        Rectangle overview = achievementOverviewBounds();
        int x = overview.x + overview.width + 18;
        return new Rectangle(x, overview.y, panel.x + panel.width - 18 - x, overview.height);
    }

    /** Earned achievements, in definition order; locked ones stay hidden until earned. */
    List<AchievementDef> earnedAchievements() {
        List<AchievementDef> earned = new ArrayList<>();
        for (AchievementDef definition : achievements.definitions()) {
            if (unlockedAchievements().contains(definition.id)) {
                earned.add(definition);
            }
        }
        return earned;
    }

    int achievementContentHeight() {
        int width = achievementListBounds().width;
        int height = 0;
        for (AchievementDef definition : earnedAchievements()) {
            height += AchievementCardRenderer.height(definition, width) + 10;
        }
        return height;
    }

    /** Entries of the selected field guide category matching the guide search. */
    List<FieldGuideCatalog.Entry> fieldGuideEntries() {
        FieldGuideCatalog.Category category =
                FieldGuideCatalog.Category.values()[Math.floorMod(fieldGuideCategory, FieldGuideCatalog.Category.values().length)];
        List<FieldGuideCatalog.Entry> entries = new ArrayList<>();
        for (FieldGuideCatalog.Entry entry : FieldGuideCatalog.entries(ui.fieldGuideSearchText)) {
            if (entry.category() == category || !ui.fieldGuideSearchText.isBlank()) {
                entries.add(entry);
            }
        }
        return entries;
    }

    void drawAchievementsScreen(Graphics2D g) {
        drawOverlay(g);
        boolean guide = ui.achievementTab == 1;
        drawPanelTitle(g, guide ? Text.t("binding.achievements", "Field Guide") : Text.t("achievement.title"));
        Rectangle panel = panelBounds();
        drawSoftInfoCard(g, panel.x, panel.y, panel.width, panel.height, new Color(247, 205, 92));
        if (guide) {
            drawFieldGuide(g, panel);
        } else {
            drawEarnedAchievements(g);
        }
        drawFooterHint(g, Text.f("achievement.footer", bindingValue(16, 0)) + "    Tab", panelFooterY());
    }

    void drawEarnedAchievements(Graphics2D source) {
        AchievementDef[] definitions = achievements.definitions();
        AchievementCardRenderer.overview(source, achievementOverviewBounds(), definitions, unlockedAchievements());
        Rectangle list = achievementListBounds();
        List<AchievementDef> earned = earnedAchievements();
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(list);
            if (earned.isEmpty()) {
                g.setFont(UiTheme.BODY);
                g.setColor(UiTheme.TEXT_SECONDARY);
                g.drawString(Text.t("achievement.none"), list.x + 12, list.y + 28);
                return;
            }
            int y = list.y - ui.achievementScroll;
            for (AchievementDef definition : earned) {
                int height = AchievementCardRenderer.height(definition, list.width);
                if (y + height >= list.y && y <= list.y + list.height) {
                    AchievementCardRenderer.draw(g, new Rectangle(list.x, y, list.width, height), definition);
                }
                y += height + 10;
            }
        } finally {
            g.dispose();
        }
    }

    Rectangle fieldGuideCategoryBounds(Rectangle panel, int index) {
        int count = FieldGuideCatalog.Category.values().length;
        int width = (panel.width - 36 - (count - 1) * 8) / count;
        return new Rectangle(panel.x + 18 + index * (width + 8), panel.y + 58, width, 40);
    }

    Rectangle fieldGuideListBounds(Rectangle panel) {
        return new Rectangle(panel.x + 18, panel.y + 110, Math.min(360, panel.width / 3), panel.height - 128);
    }

    Rectangle fieldGuideDetailBounds(Rectangle panel) {
        Rectangle list = fieldGuideListBounds(panel);
        int x = list.x + list.width + 14;
        return new Rectangle(x, list.y, panel.x + panel.width - 18 - x, list.height);
    }

    final FieldGuideRenderer.Icon fieldGuideIcon = (g, entry, x, y, size) -> {
        g.setColor(UiTheme.withAlpha(uiAccentColor(), 90));
        g.fillOval(x, y, size, size);
        g.setColor(uiAccentColor());
        g.drawOval(x, y, size, size);
        return x + size + 10;
    };

    void drawFieldGuide(Graphics2D g, Rectangle panel) {
        FieldGuideCatalog.Category[] categories = FieldGuideCatalog.Category.values();
        int current = Math.floorMod(fieldGuideCategory, categories.length);
        for (int index = 0; index < categories.length; index++) {
            FieldGuideRenderer.category(g, fieldGuideCategoryBounds(panel, index), categories[index].label,
                    index == current, index, uiAccentColor());
        }
        List<FieldGuideCatalog.Entry> entries = fieldGuideEntries();
        Rectangle list = fieldGuideListBounds(panel);
        int rowHeight = FieldGuideRenderer.rowHeight();
        ui.fieldGuideIndex = entries.isEmpty() ? 0 : Math.max(0, Math.min(entries.size() - 1, ui.fieldGuideIndex));
        ui.fieldGuideScroll = Math.max(0, Math.min(ui.fieldGuideScroll, Math.max(0, entries.size() * rowHeight - list.height)));
        Graphics2D clipped = (Graphics2D) g.create();
        try {
            clipped.clip(list);
            for (int index = 0; index < entries.size(); index++) {
                int y = list.y + index * rowHeight - ui.fieldGuideScroll;
                if (y + rowHeight >= list.y && y <= list.y + list.height) {
                    FieldGuideRenderer.row(clipped, new Rectangle(list.x, y + 3, list.width, rowHeight - 8),
                            entries.get(index), index == ui.fieldGuideIndex, uiAccentColor(), fieldGuideIcon);
                }
            }
        } finally {
            clipped.dispose();
        }
        if (!entries.isEmpty()) {
            FieldGuideCatalog.Entry entry = entries.get(ui.fieldGuideIndex);
            FieldGuideRenderer.detail(g, fieldGuideDetailBounds(panel), entry, entry.body(), uiAccentColor(),
                    ui.fieldGuideDetailScroll, fieldGuideIcon);
        }
    }

    @Override
    public void openAchievementsScreen() {
        if (GameStateController.openAchievementsPanel(ui)) {
            ui.achievementScroll = 0;
            clearPressedKeys();
            playPanelOpenCue();
        }
    }

    @Override
    public void cycleAchievementTab() {
        ui.achievementTab = (ui.achievementTab + 1) % 2;
        ui.achievementScroll = 0;
        ui.fieldGuideDetailScroll = 0;
    }

    /** Left/Right on the field guide tab move between categories. */
    @Override
    public void cycleFieldGuideCategory(int direction) {
        if (ui.achievementTab != 1) {
            return;
        }
        fieldGuideCategory = Math.floorMod(fieldGuideCategory + direction, FieldGuideCatalog.Category.values().length);
        ui.fieldGuideIndex = 0;
        ui.fieldGuideScroll = 0;
        ui.fieldGuideDetailScroll = 0;
    }

    /** Up/Down: scroll the earned cards, or move through the guide entries. */
    @Override
    public void browseAchievements(int direction) {
        if (ui.achievementTab == 1) {
            int count = fieldGuideEntries().size();
            if (count > 0) {
                ui.fieldGuideIndex = Math.max(0, Math.min(count - 1, ui.fieldGuideIndex + direction));
                ui.fieldGuideDetailScroll = 0;
                int rowHeight = FieldGuideRenderer.rowHeight();
                int visible = Math.max(1, fieldGuideListBounds(panelBounds()).height / rowHeight);
                int firstVisible = ui.fieldGuideScroll / rowHeight;
                if (ui.fieldGuideIndex < firstVisible) {
                    ui.fieldGuideScroll = ui.fieldGuideIndex * rowHeight;
                } else if (ui.fieldGuideIndex >= firstVisible + visible) {
                    ui.fieldGuideScroll = (ui.fieldGuideIndex - visible + 1) * rowHeight;
                }
            }
            return;
        }
        ui.achievementScroll += direction * 64;
    }

    /** Page Up/Down: scroll the guide article, or page through the earned cards. */
    @Override
    public void scrollAchievementReading(int direction) {
        if (ui.achievementTab == 1) {
            List<FieldGuideCatalog.Entry> entries = fieldGuideEntries();
            if (!entries.isEmpty()) {
                FieldGuideCatalog.Entry entry = entries.get(Math.max(0, Math.min(entries.size() - 1, ui.fieldGuideIndex)));
                int max = FieldGuideRenderer.maxScroll(fieldGuideDetailBounds(panelBounds()), entry.body());
                ui.fieldGuideDetailScroll = Math.max(0, Math.min(max, ui.fieldGuideDetailScroll + direction * 180));
            }
            return;
        }
        ui.achievementScroll += direction * 180;
        clampAchievementScroll();
    }

    @Override
    public void clampAchievementScroll() {
        int max = Math.max(0, achievementContentHeight() - achievementListBounds().height);
        ui.achievementScroll = Math.max(0, Math.min(max, ui.achievementScroll));
    }

    /** Pointer on ACHIEVEMENTS: guide categories and entries (the guide tab). */
    boolean handleAchievementsPointer(int x, int y) {
        if (ui.achievementTab != 1) {
            return false;
        }
        Rectangle panel = panelBounds();
        for (int index = 0; index < FieldGuideCatalog.Category.values().length; index++) {
            if (fieldGuideCategoryBounds(panel, index).contains(x, y)) {
                cycleFieldGuideCategory(index - Math.floorMod(fieldGuideCategory, FieldGuideCatalog.Category.values().length));
                playTabSwitchCue();
                return true;
            }
        }
        int index = FieldGuideRenderer.indexAt(fieldGuideListBounds(panel), ui.fieldGuideScroll,
                fieldGuideEntries().size(), x, y);
        if (index >= 0) {
            ui.fieldGuideIndex = index;
            ui.fieldGuideDetailScroll = 0;
            playSelectionMoveCue();
            return true;
        }
        return false;
    }

    /**
     * Routes a press on the portal area's screens; handleMousePressed calls this before
     * MenuInputRouter (which only consumes clicks on these states).
     */
    boolean handlePortalScreenPointer(int x, int y) {
        return switch (ui.state) {
            case MAPS -> handleMapsPointer(x, y);
            case NEXUS_PORTAL_SELECT -> handleNexusPortalSelectPointer(x, y);
            case ECHO_ARCHIVE -> handleEchoArchivePointer(x, y);
            case ACHIEVEMENTS -> handleAchievementsPointer(x, y);
            default -> false;
        };
    }

    /** Routes the wheel on the portal area's screens; returns true when the state was one of them. */
    boolean handlePortalScreenWheel(int rotation) {
        switch (ui.state) {
            case MAPS -> handleMapsWheel(rotation);
            case ECHO_ARCHIVE -> handleEchoArchiveWheel(rotation);
            case ACHIEVEMENTS -> {
                browseAchievements(rotation);
                clampAchievementScroll();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    // =====================================================================================
    // Area F: HUD, minimap, skill bar, tooltips, HUD layout editor.
    // =====================================================================================

    // ---- area F fields --------------------------------------------------------------------------
    /** The HUD layer's narrow port; GameHudLayerRenderer only sees this adapter. */
    final HudRuntimePorts hudPorts = new HudRuntimePorts(this);
    final GameSkillBarRenderer skillBarRenderer = new GameSkillBarRenderer();
    final SkillBarChromeRenderer skillBarChrome = new SkillBarChromeRenderer();
    final MinimapRenderer minimapRenderer = new MinimapRenderer();
    /** Remembered enemy sightings for the minimap; updated once per simulated tick. */
    final MinimapEnemyMemoryService minimapMemory = new MinimapEnemyMemoryService();
    final ActionAvailabilityHudRenderer actionAvailabilityRenderer = new ActionAvailabilityHudRenderer();
    final SemanticInteractionHudRenderer semanticInteractionRenderer = new SemanticInteractionHudRenderer();
    final BossHudPresenter bossHud = new BossHudPresenter();
    final PortalObjectiveHudRenderer portalObjectiveRenderer = new PortalObjectiveHudRenderer();
    final ContextualNotificationRenderer notificationRenderer = new ContextualNotificationRenderer();
    final CombatLogRenderer combatLogRenderer = new CombatLogRenderer();
    final dev.branolio.tutorial.GameplayTourFocusRenderer tourFocusRenderer = new dev.branolio.tutorial.GameplayTourFocusRenderer();
    final dev.branolio.tutorial.HudCalloutConnectorRouter tourConnectorRouter = new dev.branolio.tutorial.HudCalloutConnectorRouter();
    /** Widgets the player hid in the layout editor (right click); persisted with the layout. */
    final java.util.EnumMap<dev.branolio.ui.HudLayoutService.Widget, Boolean> hudWidgetHidden =
            new java.util.EnumMap<>(dev.branolio.ui.HudLayoutService.Widget.class);
    boolean hudWidgetsRegistered;
    /** Modifiers (Ctrl for tooltip details) of the latest input event, in any state. */
    int lastInputModifiersEx;
    /** Delayed tooltips: the identity under the pointer and the frame it was first seen. */
    String tooltipHoverIdentity = "";
    long tooltipHoverSinceFrame;
    /** HUD layout editor state. */
    dev.branolio.ui.HudLayoutService.Widget hudEditorHovered;
    boolean hudEditorNamingProfile;
    final StringBuilder hudEditorDraftName = new StringBuilder();
    dev.branolio.ui.HudLayoutProfile hudLayoutProfile = dev.branolio.ui.HudLayoutProfile.DEFAULT;
    /** Saved named layouts in HudLayoutSnapshotService's catalog format, and the one shown. */
    String savedHudLayouts = "";
    int savedHudLayoutIndex;

    static final int HUD_MARGIN = 18;
    static final int BUFF_PANEL_ICONS = 6;
    static final int STATUS_ICON_SIZE = 30;
    static final int STATUS_ICON_STEP = 34;

    // =====================================================================================
    // HUD layer (HudRuntimePorts.Host = GameHudLayerRenderer.Source)
    // =====================================================================================

    /**
     * The HUD pass over the world: GamePanel's game-overlay layer calls this. Hidden
     * with the hide-UI binding; the minimap is drawn only while it is toggled on. The delayed
     * tooltip is drawn separately, at the end of the paint pass, so it sits above the panels.
     */
    void drawHudLayer(Graphics2D g) {
        if (uiHidden) {
            return;
        }
        ensureHudWidgets();
        hud.layerRenderer.draw(g, hudPorts, new dev.branolio.ui.GameHudLayerRenderer.Snapshot(
                minimapVisible && hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.MINIMAP)));
        drawIntroLesson(g);
    }

    /** Queues an introductory lesson at a world point in view; the Tutorials option gates the lessons. */
    void discoverIntroLesson(IntroductoryGameplayTour.Lesson lesson, double worldX, double worldY) {
        if (lesson != null && !introTour.seen(lesson) && isWorldVisible(worldX, worldY, 0.0, cameraX, cameraY)) {
            // The lessons hold the world, which a shared run cannot do: they are for single play.
            introTour.discover(lesson, options.tutorialsEnabled && !multiplayerHostActive() && !multiplayerReplicaActive()
                    && dedicatedFrontend == null, worldX, worldY);
        }
    }

    /**
     * The active introductory lesson (the world holds while it shows): the focus renderer veils the view
     * around its world point, and a connector ties the lesson card to the halo. Enter, Space or a click
     * continues (handleKeyPressed, handleMousePressed).
     */
    void drawIntroLesson(Graphics2D g) {
        IntroductoryGameplayTour.Prompt prompt = introTour.activePrompt();
        if (prompt == null) {
            return;
        }
        int width = viewportWidth();
        int height = viewportHeight();
        int focusX = (int) Math.round(prompt.focusWorldX() - cameraX);
        int focusY = (int) Math.round(prompt.focusWorldY() - cameraY);
        Color accent = uiAccentColor();
        tourFocusRenderer.draw(g, prompt, focusX, focusY, width, height, accent, frameCounter, options.reducedMotion);
        Object[] args = switch (prompt.lesson()) {
            case FLOOR_TYPES -> new Object[] {bindingValue(8, 0)};
            case SIGNAL_FAULT -> new Object[] {environment.effect() == null ? "" : environment.effect().label(),
                    bindingValue(12, 0)};
            case CHROMATIC_NODE -> new Object[] {bindingValue(PlayerActionIndex.INTERACT, 0)};
            case HOSTILE_PROJECTILE, HOSTILE_FIELD -> new Object[] {bindingValue(PlayerActionIndex.DASH, 0)};
            case WORLD_GEOMETRY -> new Object[0];
        };
        Graphics2D card = (Graphics2D) g.create();
        try {
            card.setComposite(AlphaComposite.SrcOver.derive(
                    (float) prompt.entranceProgress(frameCounter, options.reducedMotion ? 0 : 18)));
            card.setFont(UiTheme.BODY);
            List<String> lines = PresentationSupport.wrappedTextLines(card, Text.f(prompt.bodyKey(), args), 432);
            int cardHeight = 78 + lines.size() * 20;
            int halo = prompt.lesson() == IntroductoryGameplayTour.Lesson.CHROMATIC_NODE ? 106 : 62;
            // Below the halo when it clears the skill bar, otherwise above it, so the card never covers the focus.
            int below = focusY + halo + 28;
            Rectangle bounds = new Rectangle(width / 2 - 240, below + cardHeight <= height - 160 ? below
                    : Math.max(24, focusY - halo - 28 - cardHeight), 480, cardHeight);
            List<Point> path = tourConnectorRouter.route(bounds,
                    new Rectangle(focusX - halo, focusY - halo, halo * 2, halo * 2));
            card.setColor(accent);
            card.setStroke(new BasicStroke(2.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int index = 1; index < path.size(); index++) {
                card.drawLine(path.get(index - 1).x, path.get(index - 1).y, path.get(index).x, path.get(index).y);
            }
            NotificationChromeRenderer.drawSurface(card, bounds, accent, NotificationChromeRenderer.Kind.GUIDED);
            card.setFont(UiTheme.BODY_STRONG);
            card.setColor(NotificationChromeRenderer.titleColor(accent));
            card.drawString(Text.t(prompt.titleKey()), bounds.x + 24, bounds.y + 30);
            card.setFont(UiTheme.BODY);
            card.setColor(NotificationChromeRenderer.bodyColor());
            for (int index = 0; index < lines.size(); index++) {
                card.drawString(lines.get(index), bounds.x + 24, bounds.y + 56 + index * 20);
            }
            NotificationChromeRenderer.drawPrompt(card, Text.f("tutorial.continue", (Object) keyLabel(KeyEvent.VK_ENTER)),
                    bounds.x + 24, bounds.y + bounds.height - 14, accent);
        } finally {
            card.dispose();
        }
    }

    /** Threat edges and the centred threat label for conditions currently affecting the player. */
    @Override
    public void drawCombatReadabilityOverlay(Graphics2D g) {
        if (ui.state != GameState.PLAYING || playerDefeated) {
            return;
        }
        CombatThreatSnapshot threat = combatThreatSnapshot();
        if (threat.primaryKind() == null) {
            return;
        }
        Rectangle alerts = hudBounds(dev.branolio.ui.HudLayoutService.Widget.COMBAT_ALERTS,
                new Rectangle(viewportWidth() / 2 - 160, xpPanelBounds().y - 220, 320, 44));
        CombatReadabilityOverlayRenderer.draw(g, viewportWidth(), viewportHeight(), threat,
                gameTick * 1000L / 60L, alerts, "", options.damageWarningIntensityIndex / 2.0);
    }

    CombatThreatSnapshot combatThreatSnapshot() {
        return new CombatThreatSnapshot(shapeResource, Math.max(1.0, maxShape()), condition.viralStacks,
                condition.slowTimer > 0, condition.stunTimer > 0,
                condition.sunderTimer > 0 || condition.markTimer > 0,
                condition.healingSuppressionTimer > 0, "");
    }

    /**
     * The core HUD: event objective (colour trials), minions, combat log and the notification
     * stack. Each widget sits where the layout editor placed it and honours its hidden flag and
     * opacity.
     */
    @Override
    public void drawHud(Graphics2D g) {
        ensureHudWidgets();
        for (dev.branolio.ui.HudLayoutService.Widget widget : new dev.branolio.ui.HudLayoutService.Widget[]{
                dev.branolio.ui.HudLayoutService.Widget.COLOR_VITALS,
                dev.branolio.ui.HudLayoutService.Widget.EVENT_OBJECTIVE,
                dev.branolio.ui.HudLayoutService.Widget.MINIONS,
                dev.branolio.ui.HudLayoutService.Widget.COMBAT_LOG,
                dev.branolio.ui.HudLayoutService.Widget.MUSIC_INFO,
                dev.branolio.ui.HudLayoutService.Widget.FLOOR_TYPES,
                dev.branolio.ui.HudLayoutService.Widget.SIGNAL_FAULT,
                dev.branolio.ui.HudLayoutService.Widget.NOTIFICATIONS}) {
            drawHudWidget(g, widget);
        }
    }

    /** Draws one registered widget with its layout opacity applied. */
    void drawHudWidget(Graphics2D g, dev.branolio.ui.HudLayoutService.Widget widget) {
        if (!hudWidgetVisible(widget)) {
            return;
        }
        float opacity = hud.layout.opacity(widget);
        Graphics2D copy = (Graphics2D) g.create();
        try {
            if (opacity < 0.999f) {
                copy.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            }
            hud.widgets.draw(widget, copy);
        } finally {
            copy.dispose();
        }
    }

    void drawEventObjective(Graphics2D g) {
        ColorTrial trial = activeColorTrial();
        if (trial == null) {
            return;
        }
        ColorTrialMote next = null;
        for (ColorTrialMote mote : trial.motes) {
            if (!mote.collected) {
                next = mote;
                break;
            }
        }
        ColorTrialHudRenderer.draw(g, eventObjectiveBounds(), trial, next,
                formatFrames(trial.maxTimer - trial.timer), gameTick);
    }

    ColorTrial activeColorTrial() {
        for (ColorTrial trial : combat.runtime.colorTrials) {
            if (trial.active && !trial.completed) {
                return trial;
            }
        }
        return null;
    }

    Rectangle eventObjectiveBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.EVENT_OBJECTIVE,
                new Rectangle(viewportWidth() / 2 - 215, 88, 430, 72));
    }

    void drawMinionPanel(Graphics2D g) {
        hud.minions.draw(g, minionPanelBounds(), minionSnapshot());
    }

    MinionHudModel.Snapshot minionSnapshot() {
        return MinionHudModel.snapshot(semantics.activeEntities(), entity -> entity.minionLabel);
    }

    Rectangle minionPanelBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.MINIONS,
                new Rectangle(HUD_MARGIN, viewportHeight() / 2 - 96, 220, 192));
    }

    void drawCombatLog(Graphics2D g) {
        combatLogRenderer.draw(g, combatLogBounds(), uiAccentColor(), combat.runtime.combatLog,
                profiler.isOverlayVisible(), "");
    }

    Rectangle combatLogBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.COMBAT_LOG,
                new Rectangle(HUD_MARGIN, viewportHeight() - 300, 330, 170));
    }

    /** NOW PLAYING (Music Info option): the music player's track, tempo, mode and key, and section. */
    void drawMusicInfo(Graphics2D g) {
        dev.branolio.sound.MusicInfo info = music.info();
        Rectangle r = musicInfoBounds();
        drawSoftInfoCard(g, r.x, r.y, r.width, r.height, uiAccentColor());
        int x = r.x + 14;
        int width = r.width - 28;
        g.setFont(UiTheme.LABEL);
        g.setColor(uiAccentColor());
        g.drawString(fitText(g, Text.t("musicInfo.title"), width), x, r.y + 20);
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(UiTheme.TEXT_PRIMARY);
        g.drawString(fitText(g, info.title, width), x, r.y + 40);
        String key = info.transpose == 0 ? Text.t("musicInfo.keyNeutral")
                : String.format(Locale.ROOT, "%+d", info.transpose);
        g.setFont(UiTheme.CAPTION);
        g.setColor(UiTheme.TEXT_SECONDARY);
        g.drawString(fitText(g, Text.f("musicInfo.bpm", info.bpm) + "  \u00b7  " + info.mode + "  \u00b7  "
                + Text.f("musicInfo.key", key), width), x, r.y + 58);
        g.setColor(UiTheme.TEXT_MUTED);
        g.drawString(fitText(g, Text.t("musicInfo.layers") + ": " + info.currentSection, width), x, r.y + 76);
    }

    Rectangle musicInfoBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.MUSIC_INFO,
                new Rectangle(HUD_MARGIN, 224, 260, 88));
    }

    /** Chips naming the floor material under the Shape and, over explored open floor, under the cursor. */
    void drawFloorTypes(Graphics2D g) {
        if (campaign.inNexus) {
            return;
        }
        Rectangle r = floorTypesBounds();
        int width = (r.width - 6) / 2;
        g.setFont(UiTheme.CAPTION);
        drawFloorTypeChip(g, Text.t("character.tiles.present"), playerX, playerY, r.x, r.y, width);
        drawFloorTypeChip(g, Text.t("hud.floorTypes.cursor", "Cursor"), cameraX + mouseX, cameraY + mouseY, r.x + width + 6, r.y, width);
    }

    private void drawFloorTypeChip(Graphics2D g, String label, double worldX, double worldY, int x, int y, int width) {
        int row = (int) Math.floor(worldY / TILE_SIZE);
        int col = (int) Math.floor(worldX / TILE_SIZE);
        WorldFloorSubstrate.Property material = WorldMaterialTopology.materialAt(blockedTiles, tileVariant,
                currentBiome(), row, col);
        if (material != null && exploredTiles[row][col]) {
            WorldFloorInteractionCatalog.Entry entry = WorldFloorInteractionCatalog.forProperty(material);
            StatusEffectBrowserRenderer.drawChip(g, label + "  " + entry.name(), x, y, width, entry.color());
        }
    }

    Rectangle floorTypesBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.FLOOR_TYPES,
                new Rectangle(HUD_MARGIN, 148, 286, 26));
    }

    /** The map's signal fault: its glyph (bright while pulsing), its name and ACTIVE during a pulse phase. */
    void drawSignalFault(Graphics2D g) {
        EnvironmentDirector.Effect effect = environment.effect();
        if (campaign.inNexus || effect == null) {
            return;
        }
        Rectangle r = signalFaultBounds();
        Color color = environmentColor(effect);
        drawSoftInfoCard(g, r.x, r.y, r.width, r.height, color);
        SignalFaultVisualRecipe recipe = SignalFaultVisualRecipe.fromPrimitive(effect.pulsePrimitive);
        if (recipe != null) {
            Graphics2D glyph = (Graphics2D) g.create();
            try {
                glyph.clipRect(r.x + 4, r.y + 2, r.height, r.height - 4);
                recipe.paint(glyph, r.x + 4 + r.height / 2, r.y + r.height / 2, 24, 0,
                        environment.active() ? 1.0 : 0.4, effect.ordinal(), color, false);
            } finally {
                glyph.dispose();
            }
        }
        int x = r.x + r.height + 10;
        g.setFont(UiTheme.CAPTION);
        g.setColor(color);
        g.drawString(fitText(g, Text.t("portal.preview.signalFault"), r.width - r.height - 20), x, r.y + 14);
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(UiTheme.TEXT_PRIMARY);
        String state = environment.active() ? "  \u00b7  " + Text.t("hud.action.active") : "";
        g.drawString(fitText(g, effect.label() + state, r.width - r.height - 20), x, r.y + r.height - 8);
    }

    Rectangle signalFaultBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.SIGNAL_FAULT,
                new Rectangle(HUD_MARGIN, 180, 286, 38));
    }

    /**
     * The visible notices stacked downward from the NOTIFICATIONS slot, scaled about the slot's
     * centre by the widget's editor scale (the stack layout keeps the scaled cards on screen).
     */
    void drawNotifications(Graphics2D g) {
        List<ContextualNotificationService.VisibleNotice> visible = notices.visibleNotices();
        if (visible.isEmpty()) {
            return;
        }
        Rectangle slot = notificationBounds();
        double scale = hud.layout.scale(dev.branolio.ui.HudLayoutService.Widget.NOTIFICATIONS);
        List<Rectangle> stack = notificationRenderer.stackBounds(g, slot, viewportWidth(), viewportHeight(), 8,
                scale, visible);
        Graphics2D scaled = (Graphics2D) g.create();
        try {
            scaled.translate(slot.getCenterX(), slot.getCenterY());
            scaled.scale(scale, scale);
            scaled.translate(-slot.getCenterX(), -slot.getCenterY());
            for (int index = 0; index < visible.size() && index < stack.size(); index++) {
                ContextualNotificationService.VisibleNotice notice = visible.get(index);
                // Notices fade out over their last 20 frames.
                notificationRenderer.draw(scaled, stack.get(index), notice.notice(), uiAccentColor(),
                        Math.max(0.0, Math.min(1.0, notice.remainingFrames() / 20.0)));
            }
        } finally {
            scaled.dispose();
        }
    }

    Rectangle notificationBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.NOTIFICATIONS,
                new Rectangle(viewportWidth() / 2 - 230, 172, 460, 96));
    }

    // ---- boss, miniboss and elite bars ----------------------------------------------------

    @Override
    public void drawBossShapeBar(Graphics2D g) {
        if (boss == null || bossDefeated || boss.shapeValue <= 0 || campaign.inNexus
                || !hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.ENEMY_HEALTH)) {
            return;
        }
        bossHud.draw(g, enemyHealthBounds(), new BossHudPresenter.View(boss.name, boss.phase, boss.shapeValue,
                boss.maxShape, boss.color), hud.bossStatus.activeStatuses(boss), gameTick, hud.bossStatusRenderer,
                hud.statusRenderer, selectedShape);
    }

    /** The living miniboss of the map, unless a boss bar already occupies the slot. */
    @Override
    public void drawMinibossShapeBar(Graphics2D g) {
        if ((boss != null && !bossDefeated) || !hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.ENEMY_HEALTH)) {
            return;
        }
        Enemy miniboss = livingMiniboss();
        if (miniboss == null) {
            return;
        }
        bossHud.draw(g, enemyHealthBounds(), new BossHudPresenter.View(EnemyIdentityService.damageSource(miniboss),
                1, miniboss.shapeValue, miniboss.maxShape, shapeColor(miniboss.shape)), List.of(), gameTick,
                hud.bossStatusRenderer, hud.statusRenderer, selectedShape);
    }

    /** The hovered elite, shown below the boss slot while no boss or miniboss bar is up. */
    @Override
    public void drawEliteShapeBar(Graphics2D g) {
        if ((boss != null && !bossDefeated) || livingMiniboss() != null
                || !hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.ENEMY_HEALTH)) {
            return;
        }
        Enemy elite = hoveredEnemy;
        if (elite == null || elite.dead || !elite.elite || elite.shapeValue <= 0) {
            return;
        }
        bossHud.draw(g, enemyHealthBounds(), new BossHudPresenter.View(EnemyIdentityService.damageSource(elite),
                1, elite.shapeValue, elite.maxShape, shapeColor(elite.shape)), List.of(), gameTick,
                hud.bossStatusRenderer, hud.statusRenderer, selectedShape);
    }

    Enemy livingMiniboss() {
        for (Enemy enemy : combat.runtime.enemies) {
            if (enemy.miniboss && !enemy.dead && enemy.shapeValue > 0) {
                return enemy;
            }
        }
        return null;
    }

    Rectangle enemyHealthBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.ENEMY_HEALTH,
                new Rectangle(viewportWidth() / 2 - 260, 14, 520, 62));
    }

    // ---- skill bar --------------------------------------------------------------------------

    @Override
    public void drawSkillBar(Graphics2D g) {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.SKILL_BAR)) {
            return;
        }
        skillBarRenderer.draw(g, this);
    }

    /** The minimap at its layout place and editor opacity (toggled by its key through minimapVisible). */
    @Override
    public void drawMinimap(Graphics2D g) {
        if (mapCols <= 0 || mapRows <= 0) {
            return;
        }
        float opacity = hud.layout.opacity(dev.branolio.ui.HudLayoutService.Widget.MINIMAP);
        Graphics2D copy = (Graphics2D) g.create();
        try {
            if (opacity < 0.999f) {
                copy.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            }
            minimapRenderer.draw(copy, this);
        } finally {
            copy.dispose();
        }
    }

    /** The portal objective while a portal run is under way (not in the nexus). */
    @Override
    public void drawPortalTimerHud(Graphics2D g) {
        PortalObjectiveHudModel model = portalObjectiveModel();
        if (model == null || !hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.PORTAL_OBJECTIVE)) {
            return;
        }
        portalObjectiveRenderer.draw(g, portalObjectiveBounds(), model, uiAccentColor());
    }

    PortalObjectiveHudModel portalObjectiveModel() {
        if (multiplayerReplicaActive()) {
            // The host's objective, as its world snapshot carries it ("none": no earlier clear to beat).
            PortalObjectiveHudModel host = multiplayer.replicaWorld() == null ? null
                    : PortalObjectiveProjection.view(multiplayer.replicaWorld().entities(), bindingValue(12, 0));
            return host == null || !host.target().equals("none") ? host : new PortalObjectiveHudModel(host.elapsed(),
                    "", host.defeated(), host.activeEnemies(), host.pendingEnemies(), host.complete(), host.rank(),
                    host.continueControl());
        }
        if (campaign.inNexus || !portal.runSession.active() || mapCols <= 0) {
            return null;
        }
        int defeated = portal.runSession.enemiesKilled();
        int live = combat.runtime.enemies.size();
        int pending = PortalObjectiveProjection.enemyCountForCredits(director.spawnBudget());
        boolean complete = isMapComplete();
        PortalRunRecord best = portalObjectiveTargetRecord();
        String target = best == null ? "" : best.elapsedText();
        return new PortalObjectiveHudModel(formatFrames(portal.runSession.elapsedFrames()), target, defeated, live,
                pending, complete, complete && best != null ? best.rank.label : "", complete ? bindingValue(12, 0) : "");
    }

    /** The best earlier clear at this depth: the time the objective shows as the target. */
    PortalRunRecord portalObjectiveTargetRecord() {
        PortalRunRecord best = null;
        for (PortalRunRecord record : portal.runHistory.records()) {
            if (record.depth == campaign.mapDepth && (best == null || record.isBetterThan(best))) {
                best = record;
            }
        }
        return best;
    }

    Rectangle portalObjectiveBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.PORTAL_OBJECTIVE,
                new Rectangle(HUD_MARGIN, HUD_MARGIN, 286, 74));
    }

    /** The completion recap card after a portal is cleared, while the summary is toggled on. */
    @Override
    public void drawPortalSummaryOverlay(Graphics2D g) {
        if (!portal.runSession.summaryVisible()) {
            return;
        }
        String recap = portal.runSession.completionRecap();
        if (recap == null || recap.isBlank()) {
            return;
        }
        Rectangle card = new Rectangle(viewportWidth() / 2 - 165, viewportHeight() / 2 - 119, 330, 238);
        HudPanelFrameRenderer.draw(g, card, HudPanelFrameRenderer.Family.ARCHIVE, uiAccentColor());
        g.setFont(UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 12)));
        g.setColor(UiTheme.TEXT_PRIMARY);
        int y = card.y + 28;
        for (String line : PresentationSupport.wrappedTextLines(g, recap, card.width - 32)) {
            if (y > card.y + card.height - 12) {
                break;
            }
            g.drawString(line, card.x + 16, y);
            y += g.getFontMetrics().getHeight();
        }
    }

    // =====================================================================================
    // GameSkillBarRenderer.Source and SkillBarChromeRenderer.Source
    // =====================================================================================

    @Override
    public int slotSize() {
        return (int) Math.round(46 * UiTheme.textScale());
    }

    int skillBarGap() {
        return Math.max(4, slotSize() / 8);
    }

    /** The dash slot plus one slot per skill. */
    @Override
    public int totalWidth() {
        int slots = skillSlots.length + 1;
        return slots * slotSize() + (slots - 1) * skillBarGap();
    }

    Rectangle skillBarBounds() {
        int total = totalWidth();
        int slot = slotSize();
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.SKILL_BAR,
                new Rectangle((viewportWidth() - total) / 2, viewportHeight() - slot - 56, total, slot + 22));
    }

    @Override
    public int startX() {
        return skillBarBounds().x;
    }

    @Override
    public int y() {
        return skillBarBounds().y;
    }

    Rectangle dashSlotBounds() {
        return new Rectangle(startX(), y(), slotSize(), slotSize());
    }

    Rectangle skillSlotBounds(int index) {
        int slot = slotSize();
        return new Rectangle(startX() + (index + 1) * (slot + skillBarGap()), y(), slot, slot);
    }

    int skillSlotAt(int x, int y) {
        for (int index = 0; index < skillSlots.length; index++) {
            if (skillSlotBounds(index).contains(x, y)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public Rectangle xpPanelBounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.XP_PROGRESS,
                new Rectangle(startX() - 10, y() - 34, totalWidth() + 20, 26));
    }

    @Override
    public Rectangle xpBarBounds() {
        Rectangle panel = xpPanelBounds();
        return new Rectangle(panel.x + 10, panel.y + 8, Math.max(1, panel.width - 20), 10);
    }

    @Override
    public int resourceOrbRadius() {
        return (int) Math.round(34 * UiTheme.textScale());
    }

    int resourceOrbOffset() {
        return (int) Math.round(72 * UiTheme.textScale());
    }

    int resourceOrbCenterY() {
        return y() + (int) Math.round(30 * UiTheme.textScale());
    }

    boolean overResourceOrb(boolean colorOrb, int x, int y) {
        int centerX = colorOrb ? startX() + totalWidth() + resourceOrbOffset() : startX() - resourceOrbOffset();
        return Math.hypot(x - centerX, y - resourceOrbCenterY()) <= resourceOrbRadius();
    }

    /** Status panels grow with their icons (never below six slots) along their flow. */
    Rectangle statusPanelSize(dev.branolio.ui.HudLayoutService.Widget widget, int icons) {
        int slots = Math.max(BUFF_PANEL_ICONS, icons);
        if (hud.layout.flow(widget) == dev.branolio.ui.HudLayoutService.Flow.VERTICAL) {
            return new Rectangle(0, 0, STATUS_ICON_SIZE + 16, 24 + slots * STATUS_ICON_STEP);
        }
        return new Rectangle(0, 0, 16 + slots * STATUS_ICON_STEP - 4, 56);
    }

    @Override
    public Rectangle buffPanelBounds() {
        Rectangle xp = xpPanelBounds();
        Rectangle size = statusPanelSize(dev.branolio.ui.HudLayoutService.Widget.BUFFS,
                hud.playerStatus.buffs(gameTick, this::activeBuffIcons).size());
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.BUFFS,
                new Rectangle(viewportWidth() / 2 - 132 - size.width, xp.y - 10 - size.height, size.width, size.height));
    }

    @Override
    public Rectangle debuffPanelBounds() {
        Rectangle xp = xpPanelBounds();
        Rectangle size = statusPanelSize(dev.branolio.ui.HudLayoutService.Widget.DEBUFFS,
                hud.playerStatus.debuffs(gameTick, this::activeDebuffs).size());
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.DEBUFFS,
                new Rectangle(viewportWidth() / 2 + 100, xp.y - 10 - size.height, size.width, size.height));
    }

    Rectangle protectionRailBounds() {
        Rectangle xp = xpPanelBounds();
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.PROTECTION,
                new Rectangle(viewportWidth() / 2 - 143, xp.y - 112, 286, 40));
    }

    Rectangle buildEffectsRailBounds() {
        Rectangle protection = protectionRailBounds();
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.BUILD_EFFECTS,
                new Rectangle(viewportWidth() / 2 - 150, protection.y - 48, 300, 40));
    }

    /** Status icons run along the panel's flow: a row by default, a column when rotated. */
    Rectangle statusIconBounds(Rectangle panel, dev.branolio.ui.HudLayoutService.Widget widget, int index) {
        if (hud.layout.flow(widget) == dev.branolio.ui.HudLayoutService.Flow.VERTICAL) {
            return new Rectangle(panel.x + 8, panel.y + 20 + index * STATUS_ICON_STEP, STATUS_ICON_SIZE,
                    STATUS_ICON_SIZE);
        }
        return new Rectangle(panel.x + 8 + index * STATUS_ICON_STEP, panel.y + 20, STATUS_ICON_SIZE,
                STATUS_ICON_SIZE);
    }

    @Override
    public Color playerModelColor() {
        return shapeColor(selectedShape);
    }

    @Override
    public void drawBuffBar(Graphics2D g, int x, int y) {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.BUFFS)) {
            return;
        }
        Rectangle panel = buffPanelBounds();
        List<HudBuffIcon> buffs = hud.playerStatus.buffs(gameTick, this::activeBuffIcons);
        hud.playerStatus.drawBuffs(g, buffs, new Rectangle(x, y, panel.width, panel.height), uiAccentColor(),
                hud.buffIcons, this);
    }

    /** The local player's active buffs: tessera buffs, stride momentum and the temporary shield. */
    List<HudBuffIcon> activeBuffIcons() {
        List<HudBuffIcon> icons = new ArrayList<>();
        for (int type = 0; type < condition.tesseraBuffTimers.length; type++) {
            int frames = condition.tesseraBuffTimers[type];
            if (frames > 0) {
                icons.add(new HudBuffIcon("tessera." + type, "tessera." + type, TesseraBuffService.shortLabel(type),
                        TesseraBuffService.color(type), frames, TesseraBuffService.DURATION_FRAMES));
            }
        }
        StrideFeedback.addBuff(icons, movement.pigmentRoute);
        if (condition.temporaryShield > 0 && condition.temporaryShieldTimer > 0) {
            icons.add(new HudBuffIcon("shield.temporary", "shield.temporary",
                    String.valueOf((int) Math.ceil(condition.temporaryShield)), new Color(111, 224, 255),
                    condition.temporaryShieldTimer, Math.max(condition.temporaryShieldTimer, 300)));
        }
        addKeystoneBuffIcons(icons, combatStats());
        return icons;
    }

    /**
     * Build effects that are on (keystones, gear, shared techniques), with the ids
     * HudBuffTooltipService describes. Effects without a timer show as full (1 of 1 frames).
     */
    void addKeystoneBuffIcons(List<HudBuffIcon> icons, CompiledCombatStats stats) {
        Color red = AccessibilitySettings.primaryColor(PrimaryStat.RED);
        Color green = AccessibilitySettings.primaryColor(PrimaryStat.GREEN);
        Color blue = AccessibilitySettings.primaryColor(PrimaryStat.BLUE);
        Color yellow = AccessibilitySettings.primaryColor(PrimaryStat.YELLOW);
        if (stats.squareGuardianBarrier && guardStacks() > 0) {
            icons.add(new HudBuffIcon("guard.guardianBarrier", "G" + guardStacks(), yellow, guardTimer(),
                    Math.max(1, semanticStates.maxDuration("guard"))));
        }
        if (stats.squarePrismaticFoundry && guardStacks() > 0) {
            icons.add(new HudBuffIcon("guard.prismaticFoundry", "F" + guardStacks(), yellow, guardTimer(),
                    Math.max(1, semanticStates.maxDuration("guard"))));
        }
        if (stats.squareSeismicDebt && storedDamage() > 0) {
            icons.add(new HudBuffIcon("square.seismicDebt", String.valueOf((int) Math.round(storedDamage())), red,
                    (int) Math.round(Math.min(storedDamage(), storedDamageCap())), (int) Math.round(storedDamageCap())));
        }
        if (stats.squareQuarryHeart) {
            icons.add(new HudBuffIcon("square.quarryHeart", storedFragments() + "/4", red, storedFragments(), 4));
        }
        if (stats.squareIronWake) {
            icons.add(new HudBuffIcon("square.ironWake", "IW", red, 1, 1));
        }
        if (stats.triangleKineticApex) {
            icons.add(new HudBuffIcon("triangle.kineticApex", String.valueOf(starterKeystones.kineticApexHitCounter()),
                    blue, starterKeystones.kineticApexHitCounter(), Math.max(1, starterKeystones.kineticApexHitsToRelease())));
        }
        if (stats.triangleEvasiveAngles) {
            icons.add(new HudBuffIcon("triangle.evasiveAngles", "EA", blue, 1, 1));
        }
        if (stats.triangleNeedleIntake) {
            icons.add(new HudBuffIcon("triangle.needleIntake", String.valueOf(starterKeystones.prismaticCompressorBlades()),
                    blue, starterKeystones.prismaticCompressorBlades(),
                    Math.max(1, starterKeystones.prismaticCompressorMaxBlades())));
        }
        if (stats.triangleNeedleVelocity) {
            icons.add(new HudBuffIcon("triangle.needleVelocity", "NV", blue,
                    starterKeystones.needleVelocityHitCounter(), Math.max(1, starterKeystones.needleVelocityHitsToRelease())));
        }
        if (stats.triangleMirageSiphon) {
            icons.add(new HudBuffIcon("triangle.mirageSiphon", "MS", blue, 1, 1));
        }
        if (stats.triangleParallaxGate) {
            icons.add(new HudBuffIcon("triangle.parallaxGate", String.valueOf(starterKeystones.parallaxGateHitCounter()),
                    blue, starterKeystones.parallaxGateHitCounter(), Math.max(1, starterKeystones.parallaxGateHitsToRelease())));
            if (starterKeystones.movementChargeCount() > 0) {
                icons.add(new HudBuffIcon("triangle.parallaxGateCharge", String.valueOf(starterKeystones.movementChargeCount()),
                        blue, starterKeystones.movementChargeCount(), Math.max(1, starterKeystones.movementChargeMaxCharges())));
            }
        }
        if (stats.circleSporeChoir && starterKeystones.sporeChoirTimer() > 0) {
            icons.add(new HudBuffIcon("circle.sporeChoir", "SC", green, starterKeystones.sporeChoirTimer(),
                    Math.max(starterKeystones.sporeChoirTimer(), 60)));
        }
        if (stats.circleGerminationDebt) {
            icons.add(new HudBuffIcon("circle.germinationDebt", starterKeystones.germinationDebtProgress() + "/"
                    + starterKeystones.germinationDebtThreshold(), green, starterKeystones.germinationDebtProgress(),
                    Math.max(1, starterKeystones.germinationDebtThreshold())));
        }
        if (stats.circleSymbioticWard) {
            icons.add(new HudBuffIcon("circle.symbioticWard", "SW", green, 1, 1));
        }
        if (stats.circleLivingBoundary) {
            icons.add(new HudBuffIcon("circle.livingBoundary", "LB", green, 1, 1));
        }
        if (stats.circleMycelialMap) {
            icons.add(new HudBuffIcon("circle.mycelialMap", starterKeystones.myceliumNodeCount() + "/"
                    + starterKeystones.myceliumMaxNodes(), green, starterKeystones.myceliumNodeCount(),
                    Math.max(1, starterKeystones.myceliumMaxNodes())));
        }
        if (stats.circleBloomRotation) {
            int stage = starterKeystones.bloomRotationStage();
            icons.add(new HudBuffIcon("circle.bloomRotation", PresentationSupport.bloomRotationLabel(stage),
                    PresentationSupport.bloomRotationHudColor(stage), stage + 1,
                    Math.max(1, starterKeystones.bloomRotationStageCount())));
        }
        if (stats.passiveChromaticOverdraft && colorDebt() > 0) {
            icons.add(new HudBuffIcon("shared.chromaticOverdraft", String.valueOf((int) Math.ceil(colorDebt())), yellow,
                    (int) Math.ceil(colorDebt()), (int) Math.ceil(Math.max(colorDebt(), originalColorDebt()))));
        }
        if (stats.passiveConservationOfForm && sharedKeystones.hasConservedGeometry()) {
            icons.add(new HudBuffIcon("shared.conservationOfForm", "CF", uiAccentColor(), 1, 1));
        }
        if (sharedTechniques.equipped(SharedTechniqueCatalog.Id.RESERVE_LATTICE)) {
            icons.add(new HudBuffIcon("shared.reserveLattice", reserveCharges() + "/" + reserveMaximum(), uiAccentColor(),
                    reserveCharges(), Math.max(1, reserveMaximum())));
        }
        if (sharedTechniques.equipped(SharedTechniqueCatalog.Id.LASTING_GEOMETRY)) {
            icons.add(new HudBuffIcon("shared.lastingGeometry", String.valueOf(lastingGeometryRemnants()), uiAccentColor(),
                    lastingGeometryProgress(), lastingGeometryThreshold()));
        }
        if (stats.glanceReduction > 0) {
            icons.add(new HudBuffIcon("gear.glancingCharge", glanceCharges() + "/" + glanceMaxCharges(),
                    new Color(132, 231, 188), glanceCharges(), glanceMaxCharges()));
        }
    }

    @Override
    public void drawDebuffBar(Graphics2D g, int x, int y) {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.DEBUFFS)) {
            return;
        }
        Rectangle panel = debuffPanelBounds();
        hud.playerStatus.drawDebuffs(g, hud.playerStatus.debuffs(gameTick, this::activeDebuffs),
                new Rectangle(x, y, panel.width, panel.height), this);
    }

    List<PlayerStatusEffectService.ActiveEffect> activeDebuffs() {
        return PlayerStatusEffectService.activeDebuffs(condition.slowTimer, condition.sunderTimer,
                condition.markTimer, condition.viralTimer, condition.stunTimer, condition.healingSuppressionTimer,
                statusMaxFrames(PlayerStatusEffectService.Effect.SLOW),
                statusMaxFrames(PlayerStatusEffectService.Effect.SUNDER),
                statusMaxFrames(PlayerStatusEffectService.Effect.MARK),
                statusMaxFrames(PlayerStatusEffectService.Effect.VIRAL),
                statusMaxFrames(PlayerStatusEffectService.Effect.STUN),
                statusMaxFrames(PlayerStatusEffectService.Effect.HEALING_SUPPRESSION),
                false, false, false, false, false, false);
    }

    int statusMaxFrames(PlayerStatusEffectService.Effect effect) {
        return PlayerStatusEffectService.descriptor(effect).defaultMaxFrames();
    }

    @Override
    public void drawActionBarThemeMotion(Graphics2D g, int x, int y, int width, int slot) {
        ActionBarThemeRenderer.drawMotion(g, selectedShape, new Rectangle(x - 8, y - 6, width + 16, slot + 12),
                uiAccentColor(), gameTick, 0);
    }

    @Override
    public void drawXpProgressSpine(Graphics2D g, int x, int y, int width) {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.XP_PROGRESS)) {
            return;
        }
        skillBarChrome.drawXpProgressSpine(g, this, x, y, width);
    }

    @Override
    public void drawResourceOrbShell(Graphics2D g, int centerX, int centerY, int r, String label) {
        skillBarChrome.drawResourceOrbShell(g, this, centerX, centerY, r, label);
    }

    @Override
    public void drawResourceOrb(Graphics2D g, int centerX, int centerY, int r, String label, double value,
            double max, Color color) {
        skillBarChrome.drawResourceOrb(g, this, centerX, centerY, r, label, value, max, color);
    }

    /** The Color a hovered skill slot would spend, drawn as a band over the Color orb. */
    @Override
    public void drawHoveredColorCostPreview(Graphics2D g, int centerX, int centerY, int r) {
        int slot = skillSlotAt(mouseX, mouseY);
        if (slot < 0 || !mouseInside) {
            return;
        }
        double cost = skillSlots[slot].colorCost;
        skillBarChrome.drawColorCostPreview(g, this, centerX, centerY, r, colorResource, maxColor(), cost,
                colorResource + 1e-9 >= cost);
    }

    /** Protection layers (shield, guard, plating, glance) as one instrument rail. */
    @Override
    public void drawCombatConditionRail(Graphics2D g) {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.PROTECTION)) {
            return;
        }
        hud.combatHierarchy.draw(g, protectionRailBounds(), new CombatHudHierarchyRenderer.Snapshot(protectionLayers()),
                selectedShape);
    }

    List<CombatHudHierarchyRenderer.Layer> protectionLayers() {
        List<CombatHudHierarchyRenderer.Layer> layers = new ArrayList<>();
        if (condition.temporaryShield > 0) {
            layers.add(new CombatHudHierarchyRenderer.Layer(Text.t("hud.condition.shield"),
                    String.valueOf((int) Math.ceil(condition.temporaryShield)), new Color(111, 224, 255), "shield"));
        }
        if (stateCount("guard") > 0) {
            layers.add(new CombatHudHierarchyRenderer.Layer(Text.t("hud.condition.guard"),
                    stateCount("guard") + "/" + Math.max(1, stateMaxStacks("guard")), new Color(247, 205, 92),
                    "guard"));
        }
        if (stateCount("plating") > 0) {
            layers.add(new CombatHudHierarchyRenderer.Layer(Text.t("hud.condition.plating"),
                    String.valueOf(stateCount("plating")), new Color(188, 198, 210), "plating"));
        }
        if (glanceMaxCharges() > 0 && combatStats().glanceReduction > 0) {
            layers.add(new CombatHudHierarchyRenderer.Layer(Text.t("hud.condition.glance"),
                    glanceCharges() + "/" + glanceMaxCharges(), new Color(132, 231, 188), "glance"));
        }
        return layers;
    }

    /** Build-effect counters (keystone states such as guard, blades, nodes) as signal chips. */
    @Override
    public void drawSemanticInteractionRail(Graphics2D g) {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.BUILD_EFFECTS)) {
            return;
        }
        semanticInteractionRenderer.draw(g, buildEffectsRailBounds(), buildEffectIcons(), selectedShape,
                uiAccentColor());
    }

    List<HudBuffIcon> buildEffectIcons() {
        List<HudBuffIcon> icons = new ArrayList<>();
        for (PlayerSemanticStateService.ActiveState state : semanticStates.activeStates()) {
            if (state.count() <= 0) {
                continue;
            }
            icons.add(new HudBuffIcon("state." + state.effect(), "state." + state.effect(),
                    state.count() + (state.maxStacks() > 1 ? "/" + state.maxStacks() : ""),
                    uiAccentColor(), state.duration(),
                    Math.max(1, state.maxDuration())));
        }
        return icons;
    }

    /** The dash slot: its keycap, cooldown sweep and ready flash. */
    @Override
    public void drawDashSlot(Graphics2D g) {
        Rectangle bounds = dashSlotBounds();
        Color color = uiAccentColor();
        g.setColor(new Color(5, 8, 13, 210));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
        ActionBarThemeRenderer.drawPersistentOverlay(g, selectedShape, 0, bounds, color,
                movement.dashCooldown <= 0 ? 1.0 : 0.0);
        ActionGlyphIconRenderer.drawHotbarDashIcon(g, selectedShape, movement.dashTier10Choice,
                new Rectangle(bounds.x + 5, bounds.y + 3, bounds.width - 10, bounds.height - 18), color, false);
        int max = dashCooldownMax();
        if (movement.dashCooldown > 0) {
            ActionBarThemeRenderer.drawCooldown(g, selectedShape, bounds, color,
                    movement.dashCooldown / (double) max, 0, gameTick);
        }
        ActionKeycapRenderer.draw(g, bindingValue(17, 0), bounds.x + 3, bounds.y + bounds.height - 16,
                bounds.width - 6, color);
        g.setColor(isDashSlotHovered() ? UiTheme.TEXT_PRIMARY : new Color(color.getRed(), color.getGreen(),
                color.getBlue(), 170));
        g.setStroke(new BasicStroke(isDashSlotHovered() ? 2.5f : 1.5f));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
    }

    int dashCooldownMax() {
        return dashCooldownFrames();
    }

    /**
     * One slot per skill: icon, keycap, the cooldown sweep while the slot recharges, and the
     * availability badge (cooldown seconds, missing Color, locked).
     */
    @Override
    public void drawSkillSlots(Graphics2D g, int slot) {
        for (int index = 0; index < skillSlots.length; index++) {
            SkillSlot skill = skillSlots[index];
            Rectangle bounds = skillSlotBounds(index);
            boolean unlocked = isSkillUnlocked(index);
            Color color = skill.color == null ? uiAccentColor() : skill.color;
            g.setColor(new Color(5, 8, 13, 214));
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            ActionGlyphIconRenderer.drawHotbarActionIcon(g, selectedShape, index,
                    index < activeSkills.length ? activeSkills[index] : null,
                    new Rectangle(bounds.x + 5, bounds.y + 3, bounds.width - 10, bounds.height - 18), color, !unlocked,
                    skill.name, ActiveSkillMetadataService.skillTags(this, index));
            ActionAvailability availability = skillAvailability(index);
            if (availability.state() == ActionAvailability.State.COOLDOWN) {
                ActionBarThemeRenderer.drawCooldown(g, selectedShape, bounds, color,
                        skill.cooldownRemaining / (double) Math.max(1, skill.cooldownFrames), index, gameTick);
            } else if (availability.state() == ActionAvailability.State.READY) {
                ActionBarThemeRenderer.drawPersistentOverlay(g, selectedShape, index, bounds, color, 1.0);
            }
            actionAvailabilityRenderer.draw(g, bounds, availability, color);
            ActionKeycapRenderer.draw(g, skill.input, bounds.x + 3, bounds.y + bounds.height - 16,
                    bounds.width - 6, color);
            boolean hovered = mouseInside && bounds.contains(mouseX, mouseY);
            g.setColor(hovered ? UiTheme.TEXT_PRIMARY : new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    unlocked ? 190 : 90));
            g.setStroke(new BasicStroke(hovered ? 2.5f : 1.5f));
            g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
        }
    }

    /** What the slot badge shows: locked, recharging (seconds left), short of Color, or ready. */
    ActionAvailability skillAvailability(int index) {
        SkillSlot skill = skillSlots[index];
        int unlockLevel = ActiveSkillRuntime.unlockLevel(skillSlots, index);
        if (!isSkillUnlocked(index)) {
            return new ActionAvailability(ActionAvailability.State.LOCKED, 0.0, skill.colorCost, unlockLevel);
        }
        if (skill.cooldownRemaining > 0) {
            return new ActionAvailability(ActionAvailability.State.COOLDOWN, skill.cooldownRemaining / 60.0,
                    skill.colorCost, unlockLevel);
        }
        if (colorResource + 1e-9 < skill.colorCost) {
            return new ActionAvailability(ActionAvailability.State.NO_COLOR, 0.0, skill.colorCost, unlockLevel);
        }
        return new ActionAvailability(ActionAvailability.State.READY, 0.0, skill.colorCost, unlockLevel);
    }

    // ---- SkillBarChromeRenderer.Source ------------------------------------------------------

    int hudLevelCap() {
        return RuntimeBalanceConfig.intValue("Player", "Progression", "levelCap");
    }

    @Override
    public int skillSlotCount() {
        return skillSlots.length;
    }

    @Override
    public double totalShapeLeechQueued() {
        double total = 0.0;
        for (ShapeLeech leech : combat.runtime.shapeLeeches) {
            total += Math.max(0.0, leech.remaining);
        }
        return total;
    }

    @Override
    public int activeShapeLeechCount() {
        int count = 0;
        for (ShapeLeech leech : combat.runtime.shapeLeeches) {
            if (leech.remaining > 0 && leech.ticksLeft > 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public double temporaryShield() {
        return condition.temporaryShield;
    }

    @Override
    public int temporaryShieldTimer() {
        return condition.temporaryShieldTimer;
    }

    /** Recent damage as a 0..1 pulse that fades over 18 frames. */
    @Override
    public double playerDamagePulse() {
        return Math.max(0.0, Math.min(1.0, damageFlashTimer / 18.0));
    }

    @Override
    public Shape triangleShape(double cx, double cy, int width, int height, double rotation, int inset) {
        return orientedShape(new double[][]{{0.0, -0.5}, {0.5, 0.5}, {-0.5, 0.5}}, cx, cy, width, height, rotation,
                inset);
    }

    @Override
    public Shape orientedRectangleShape(double cx, double cy, int width, int height, double rotation, int inset) {
        return orientedShape(new double[][]{{-0.5, -0.5}, {0.5, -0.5}, {0.5, 0.5}, {-0.5, 0.5}}, cx, cy, width,
                height, rotation, inset);
    }

    /** Unit-box corners scaled to the inset size, rotated about the centre. */
    private Shape orientedShape(double[][] corners, double cx, double cy, int width, int height, double rotation,
            int inset) {
        double w = Math.max(1, width - inset * 2);
        double h = Math.max(1, height - inset * 2);
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
        for (int i = 0; i < corners.length; i++) {
            double px = corners[i][0] * w;
            double py = corners[i][1] * h;
            double x = cx + px * cos - py * sin;
            double y = cy + px * sin + py * cos;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    @Override
    public void drawPanelFrozenTexture(Graphics2D g, Rectangle rect, Color accent, boolean frozen) {
        PanelRenderer.drawFrozenTexture(g, rect, accent, frozen, selectedShape);
    }

    // ---- PlayerStatusHudPresenter.Painter ---------------------------------------------------

    @Override
    public Rectangle buffIconBounds(int index) {
        return statusIconBounds(buffPanelBounds(), dev.branolio.ui.HudLayoutService.Widget.BUFFS, index);
    }

    @Override
    public Rectangle debuffIconBounds(int index) {
        return statusIconBounds(debuffPanelBounds(), dev.branolio.ui.HudLayoutService.Widget.DEBUFFS, index);
    }

    @Override
    public void drawGroupPanel(Graphics2D g, String label, Rectangle bounds, Color accent, int alpha) {
        hud.statusRenderer.drawGroupPanel(g, label, bounds, accent, alpha, selectedShape);
    }

    @Override
    public void drawIcon(Graphics2D g, Rectangle bounds, Color fill, Color ring, String label, String iconId,
            int remainingFrames, int maxFrames) {
        hud.statusRenderer.drawIcon(g, bounds, fill, ring, label, iconId, remainingFrames, maxFrames, selectedShape);
    }

    @Override
    public String debuffLabel(PlayerStatusEffectService.Descriptor descriptor) {
        if (descriptor.effect() == PlayerStatusEffectService.Effect.VIRAL && condition.viralStacks > 1) {
            return descriptor.hudLabel() + condition.viralStacks;
        }
        return descriptor.hudLabel();
    }

    // =====================================================================================
    // MinimapRenderer.Source
    // =====================================================================================

    @Override
    public int screenWidth() {
        return viewportWidth();
    }

    @Override
    public Rectangle bounds() {
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.MINIMAP,
                new Rectangle(viewportWidth() - 286 - HUD_MARGIN, HUD_MARGIN + 40, 286, 292));
    }

    @Override
    public MapBiome mapBiome() {
        return currentBiome();
    }

    @Override
    public boolean isMapComplete() {
        return !campaign.inNexus && (boss == null || bossDefeated) && director.isMapComplete(this);
    }

    @Override
    public List<MinimapEnemyMemoryService.Pip> enemyPips() {
        return minimapMemory.pips();
    }

    @Override
    public long enemyPipRevision() {
        return minimapMemory.revision();
    }

    /** Remembers enemies seen this tick for the minimap (called once per simulated tick). */
    void updateMinimapMemory() {
        minimapMemory.update(combat.runtime.enemies, enemy -> isWorldVisible(enemy.x, enemy.y, enemy.size / 2.0,
                cameraX, cameraY));
    }

    /** Drops worth a pip of their own: rare and better gear. */
    @Override
    public boolean highlightGearDrop(GearDrop drop) {
        return drop != null && drop.item != null && drop.item.rarity.ordinal() >= Rarity.RARE.ordinal();
    }

    @Override
    public long activeMapModsRevision() {
        return portal.modifiers.activeRevision();
    }

    @Override
    public long activeMapItemRevision() {
        long revision = 1125899906842597L;
        for (MapItemStack stack : inventory.mapInventory) {
            revision = 31 * revision + stack.type.ordinal();
            revision = 31 * revision + stack.count;
            revision = 31 * revision + stack.totalMods();
        }
        return revision;
    }

    @Override
    public void drawActiveMapModTagsCompact(Graphics2D g, int x, int y, int width) {
        // The active counts go through a scratch stack so the catalogue's own per-modifier
        // accessors read them in catalogue order.
        MapItemStack active = new MapItemStack(MapItemType.PORTAL, Rarity.COMMON, 1);
        active.eliteMods = portal.modifiers.activeEliteMods;
        active.packMods = portal.modifiers.activePackMods;
        active.rarityMods = portal.modifiers.activeRarityMods;
        active.hazardMods = portal.modifiers.activeHazardMods;
        active.sizeMods = portal.modifiers.activeSizeMods;
        active.clutterMods = portal.modifiers.activeClutterMods;
        active.tesseraMods = portal.modifiers.activeTesseraMods;
        active.eventMods = portal.modifiers.activeEventMods;
        active.environmentMods = portal.modifiers.activeEnvironmentMods;
        active.minibossMods = portal.modifiers.activeMinibossMods;
        List<String> labels = new ArrayList<>();
        for (MapModifierCatalog.Entry modifier : MapModifierCatalog.entries()) {
            int count = modifier.value(active);
            if (count > 0) {
                labels.add(modifier.type.label() + " +" + count);
            }
        }
        if (labels.isEmpty()) {
            return;
        }
        g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 10)));
        g.setColor(UiTheme.TEXT_SECONDARY);
        g.drawString(PresentationSupport.fitText(g, String.join(" · ", labels), width), x, y);
    }

    @Override
    public Shape regularPolygonShape(int sides, double centerX, double centerY, int radiusX, int radiusY,
            double rotation, int skipIndex) {
        java.awt.geom.Path2D.Double path = new java.awt.geom.Path2D.Double();
        boolean first = true;
        for (int i = 0; i < sides; i++) {
            if (i == skipIndex) {
                continue;
            }
            double angle = rotation + i * Math.PI * 2.0 / Math.max(1, sides);
            double x = centerX + Math.cos(angle) * radiusX;
            double y = centerY + Math.sin(angle) * radiusY;
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    @Override
    public boolean isWorldPointExplored(double x, double y) {
        int col = (int) Math.floor(x / TILE_SIZE);
        int row = (int) Math.floor(y / TILE_SIZE);
        return row >= 0 && row < exploredTiles.length && col >= 0 && col < exploredTiles[row].length
                && exploredTiles[row][col];
    }

    // =====================================================================================
    // Tooltips: TooltipProvider.Source and the delayed presentation
    // =====================================================================================

    /**
     * The tooltip under the pointer once it has rested on the same control for the configured
     * delay (RuntimeBalanceConfig UI/Tooltip/hoverDelayFrames). Null while waiting or with
     * nothing hovered.
     */
    String currentDelayedTooltip() {
        if (!mouseInside || (uiHidden && ui.state == GameState.PLAYING)) {
            tooltipHoverIdentity = "";
            return null;
        }
        String text = TooltipProvider.currentTooltip(this);
        if (text == null || text.isBlank()) {
            tooltipHoverIdentity = "";
            return null;
        }
        String key = DelayedTooltipKeyRouter.key(this);
        String identity = key == null || key.isEmpty()
                ? "text:" + text.lines().findFirst().orElse("")
                : PresentationSupport.tooltipDelayIdentity(key);
        if (!identity.equals(tooltipHoverIdentity)) {
            tooltipHoverIdentity = identity;
            tooltipHoverSinceFrame = frameCounter;
        }
        int delay = RuntimeBalanceConfig.intValue("UI", "Tooltip", "hoverDelayFrames");
        return frameCounter - tooltipHoverSinceFrame >= delay ? text : null;
    }

    /** Paint-pass tooltip: drawn last, next to the pointer, once the hover delay has passed. */
    void drawDelayedTooltip(Graphics2D g) {
        String tooltip = currentDelayedTooltip();
        if (tooltip != null) {
            TooltipRenderer.draw(g, tooltip, mouseX, mouseY, viewportWidth(), viewportHeight(), uiAccentColor());
        }
    }

    @Override
    public String hoveredEventHudTooltip() {
        ColorTrial trial = activeColorTrial();
        if (trial == null || !hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.EVENT_OBJECTIVE)
                || !eventObjectiveBounds().contains(mouseX, mouseY)) {
            return null;
        }
        return HudProgressionTooltipService.colorTrial(trial.collected, trial.motes.size());
    }

    @Override
    public String hoveredHudColorStatTooltip() {
        int index = hudColorStatIndexAt(mouseX, mouseY);
        if (index < 0) {
            return null;
        }
        return primaryStatTooltip(PrimaryStat.colorValues()[index]);
    }

    /** The Color Vitals chip under the pointer (the HUD's only stat hover), or -1. */
    @Override
    public int hudColorStatIndexAt(int x, int y) {
        if (ui.state != GameState.PLAYING
                || !hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.COLOR_VITALS)) {
            return -1;
        }
        for (int index = 0; index < PrimaryStat.colorValues().length; index++) {
            if (colorVitalChipBounds(index).contains(x, y)) {
                return index;
            }
        }
        return -1;
    }

    /** Red, Green, Blue and Yellow chips with their current values (passives plus gear). */
    void drawColorVitals(Graphics2D g) {
        PrimaryStat[] stats = PrimaryStat.colorValues();
        for (int i = 0; i < stats.length; i++) {
            Rectangle chip = colorVitalChipBounds(i);
            CharacterColorProfileRenderer.drawHudStatChip(g, stats[i], chip, mouseInside && chip.contains(mouseX, mouseY),
                    primaryStat(stats[i]), options.redundantStateCues);
        }
    }

    /** A row of four chips by default; rotated in the layout editor, a column. */
    Rectangle colorVitalsBounds() {
        boolean vertical = hud.layout.flow(dev.branolio.ui.HudLayoutService.Widget.COLOR_VITALS)
                == dev.branolio.ui.HudLayoutService.Flow.VERTICAL;
        return hudBounds(dev.branolio.ui.HudLayoutService.Widget.COLOR_VITALS, vertical
                ? new Rectangle(HUD_MARGIN, HUD_MARGIN + 86, 78, 4 * 34)
                : new Rectangle(HUD_MARGIN, HUD_MARGIN + 86, 286, 34));
    }

    Rectangle colorVitalChipBounds(int index) {
        Rectangle vitals = colorVitalsBounds();
        if (vitals.height > vitals.width) {
            int row = vitals.height / 4;
            return new Rectangle(vitals.x, vitals.y + index * row, vitals.width, row - 6);
        }
        int column = vitals.width / 4;
        return new Rectangle(vitals.x + index * column, vitals.y, column - 6, vitals.height);
    }

    /** A primary colour stat: its value (passives plus gear) and what investing in it does. */
    String primaryStatTooltip(PrimaryStat stat) {
        return stat.label + "  " + primaryStat(stat) + "\n"
                + build.gearPrimaryStat(this, stat) + " from gear\n"
                + CharacterBuildInsightsRenderer.guidance(stat);
    }

    @Override
    public String hoveredDebuffTooltip() {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.DEBUFFS)) {
            return null;
        }
        List<PlayerStatusEffectService.ActiveEffect> debuffs = hud.playerStatus.debuffs(gameTick, this::activeDebuffs);
        for (int index = 0; index < debuffs.size(); index++) {
            if (debuffIconBounds(index).contains(mouseX, mouseY)) {
                PlayerStatusEffectService.ActiveEffect active = debuffs.get(index);
                PlayerStatusEffectService.Effect effect = active.descriptor().effect();
                return CombatHudTooltipService.statusEffect(effect, active.remainingFrames(),
                        effect == PlayerStatusEffectService.Effect.VIRAL ? condition.viralStacks : 0);
            }
        }
        return null;
    }

    @Override
    public String hoveredBuffTooltip() {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.BUFFS)) {
            return null;
        }
        List<HudBuffIcon> buffs = hud.playerStatus.buffs(gameTick, this::activeBuffIcons);
        for (int index = 0; index < buffs.size(); index++) {
            if (!buffIconBounds(index).contains(mouseX, mouseY)) {
                continue;
            }
            HudBuffIcon icon = buffs.get(index);
            String text = hud.buffTooltips.tooltip(icon, this);
            if (text != null) {
                return text;
            }
            if (icon.id.startsWith("tessera.")) {
                int type = TesseraBuffService.clampType(Integer.parseInt(icon.id.substring("tessera.".length())));
                return CombatHudTooltipService.tessera(TesseraBuffService.name(type), icon.remainingFrames,
                        TesseraBuffService.effectText(type));
            }
            if (icon.id.equals("shield.temporary")) {
                return CombatHudTooltipService.temporaryShield(condition.temporaryShield, maxShape(),
                        condition.temporaryShieldTimer);
            }
            return icon.label;
        }
        return null;
    }

    /** The pending passive (P) and glyph (A) point pips to the right of the XP spine. */
    @Override
    public String hoveredPointPipTooltip() {
        Rectangle xp = xpPanelBounds();
        int pointsX = xp.x + totalWidth() + 20 + 9;
        int pipY = xp.y + 14;
        if (availableSkillPoints() > 0 && Math.hypot(mouseX - (pointsX + 21), mouseY - pipY) <= 13) {
            return HudProgressionTooltipService.passivePoints(availableSkillPoints());
        }
        if (availableActiveModifierPoints() > 0 && Math.hypot(mouseX - (pointsX + 49), mouseY - pipY) <= 13) {
            return HudProgressionTooltipService.glyphPoints(availableActiveModifierPoints());
        }
        return null;
    }

    @Override
    public String hoveredXpTooltip() {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.XP_PROGRESS)
                || !xpPanelBounds().contains(mouseX, mouseY)) {
            return null;
        }
        return HudProgressionTooltipService.experience(level, hudLevelCap(), experience(), experienceToNextLevel(),
                availableSkillPoints(), availableActiveModifierPoints());
    }

    @Override
    public boolean isDashSlotHovered() {
        return mouseInside && ui.state == GameState.PLAYING
                && hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.SKILL_BAR)
                && dashSlotBounds().contains(mouseX, mouseY);
    }

    @Override
    public String dashTooltip() {
        return ActiveSkillTooltipService.dashSkillTooltip(new ActiveSkillTooltipService.DashSkillTooltipModel(
                bindingValue(17, 0), movement.dashCooldown / 60.0, movement.dashTier10Choice));
    }

    @Override
    public String hoveredResourceOrbTooltip() {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.SKILL_BAR)) {
            return null;
        }
        if (overResourceOrb(false, mouseX, mouseY)) {
            double leechPerSecond = 0.0;
            for (ShapeLeech leech : combat.runtime.shapeLeeches) {
                if (leech.ticksLeft > 0) {
                    leechPerSecond += leech.remaining / leech.ticksLeft * 60.0;
                }
            }
            return CombatHudTooltipService.shapeResource(new CombatHudTooltipService.ShapeResource(shapeResource,
                    maxShape(), condition.temporaryShield > 0, condition.temporaryShield, maxShape(),
                    condition.temporaryShieldTimer, totalShapeLeechQueued(), activeShapeLeechCount(),
                    leechPerSecond, shapeRegenPerSecond(), regenTickFrames() / 60.0,
                    options.showShapeRegenNumbers));
        }
        if (overResourceOrb(true, mouseX, mouseY)) {
            return CombatHudTooltipService.colorResource(new CombatHudTooltipService.ColorResource(colorResource,
                    maxColor(), colorRegenPerTick() * 60.0 / Math.max(1, regenTickFrames()),
                    regenTickFrames() / 60.0, options.showColorRegenNumbers));
        }
        return null;
    }

    @Override
    public String hoveredProtectionTooltip() {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.PROTECTION)) {
            return null;
        }
        Rectangle rail = protectionRailBounds();
        if (!rail.contains(mouseX, mouseY)) {
            return null;
        }
        List<CombatHudHierarchyRenderer.Layer> layers =
                new CombatHudHierarchyRenderer.Snapshot(protectionLayers()).layers();
        if (layers.isEmpty() || rail.width < 80) {
            return null;
        }
        int index = Math.min(layers.size() - 1, (mouseX - rail.x) / Math.max(1, rail.width / layers.size()));
        return CombatHudTooltipService.protection(layers.get(index));
    }

    @Override
    public String hoveredMinionTooltip() {
        if (!hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.MINIONS)
                || !minionPanelBounds().contains(mouseX, mouseY)) {
            return null;
        }
        MinionHudModel.Snapshot snapshot = minionSnapshot();
        return snapshot.totalHosts() <= 0 ? null : MinionHudModel.tooltip(snapshot);
    }

    /** Skill slot tooltips wait until no drag or held click is in progress. */
    @Override
    public boolean canShowSkillSlotTooltip() {
        return ui.state == GameState.PLAYING && !ui.mouseButtonsHeld[java.awt.event.MouseEvent.BUTTON1]
                && hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget.SKILL_BAR);
    }

    @Override
    public String hoveredSkillSlotTooltip() {
        int index = skillSlotAt(mouseX, mouseY);
        return index < 0 ? null : skillSlotTooltip(index);
    }

    String skillSlotTooltip(int index) {
        SkillSlot slot = skillSlots[index];
        boolean details = (inputModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
        ActiveSkill action = index < activeSkills.length ? activeSkills[index] : null;
        List<String> chips = new ArrayList<>();
        if (action != null) {
            for (int modifier = 0; modifier < action.modifiers.length; modifier++) {
                if (action.unlockedModifiers[modifier]) {
                    chips.add(action.modifiers[modifier]);
                }
            }
        }
        List<String> metrics = new ArrayList<>();
        metrics.add(String.format(Locale.ROOT, "Cooldown: %.1f sec", skillCooldown(index) / 60.0));
        metrics.add(String.format(Locale.ROOT, "Color cost: %.1f", skillColorCost(index)));
        if (slot.cooldownRemaining > 0) {
            metrics.add(String.format(Locale.ROOT, "Recharging: %.1f sec", slot.cooldownRemaining / 60.0));
        }
        String tooltip = ActiveSkillTooltipService.skillTooltip(new ActiveSkillTooltipService.SkillTooltipModel(slot,
                slot.input, isSkillUnlocked(index), ActiveSkillRuntime.unlockLevel(skillSlots, index), details,
                ActiveSkillMetadataService.skillTags(this, index), chips, metrics,
                ActiveSkillMetadataService.skillDataLine(this, index),
                ActiveSkillMetadataService.skillDescription(this, index),
                ActiveSkillMetadataService.skillScalingLine(this)));
        if (!isSkillUnlocked(index)) {
            return tooltip;
        }
        // States the action grants (plates, stored infection...) explain themselves with the
        // player's current stacks.
        StringBuilder states = new StringBuilder();
        for (ActionRuntimeCommand command : reachableCommands(index)) {
            if (command.type == ActionRuntimeCommand.Type.APPLY_STATE) {
                states.append("\n@divider|State\n").append(SemanticStateTooltipService.tooltip(command, this));
            }
        }
        return tooltip + states;
    }

    @Override
    public String hoveredGearModTooltip() {
        int index = gearModIndexAt(mouseX, mouseY);
        return index >= 0 && index < inventory.gearModInventory.size()
                ? HudProgressionTooltipService.gearMod(inventory.gearModInventory.get(index)) : null;
    }

    /** GEAR: what the hovered panel control does (bulk scraps name the items they would take). */
    @Override
    public String hoveredGearControlTooltip() {
        GearControlAction action = gearControlActionAt(mouseX, mouseY);
        if (action == null) {
            return null;
        }
        return switch (action) {
            case SCRAP_COMMON -> bulkScrapTooltip(Rarity.COMMON);
            case SCRAP_UNCOMMON -> bulkScrapTooltip(Rarity.UNCOMMON);
            case SCRAP_RARE -> bulkScrapTooltip(Rarity.RARE);
            case SCRAP_LEGENDARY -> bulkScrapTooltip(Rarity.LEGENDARY);
            case SCRAP_SELECTED -> Text.t("button.scrapItem") + "\nScraps the selected bag item for materials.";
            case APPLY_FORGE_MOD -> "Apply Mod\nApplies the held gear mod to the selected item.";
            case TOGGLE_RECOMMENDATIONS -> Text.t("gear.recommendations")
                    + "\nMarks bag items that would improve the equipped set.";
            case TOGGLE_SHAPE_FORGE -> "Shape Forge\nShows or hides the forge panel.";
            case SORT_MODS -> "Sort Mods\nOrders the gear mod stacks by type.";
            case SORT_GEAR -> "Sort Gear\nOrders the bag by slot and rarity.";
            case PREVIOUS_PAGE -> "Previous Lattice Page";
            case NEXT_PAGE -> "Next Lattice Page";
        };
    }

    String bulkScrapTooltip(Rarity rarity) {
        int count = 0;
        for (GearItem item : inventory()) {
            if (item != null && item.rarity == rarity) {
                count++;
            }
        }
        return GearControlTooltipService.bulkScrapTooltip(rarity, count);
    }

    /** The gear panel control under the pointer, through area E's control layout. */
    GearControlAction gearControlActionAt(int x, int y) {
        if (ui.state != GameState.GEAR) {
            return null;
        }
        for (GearControlAction action : GearControlAction.values()) {
            if (gearControlBounds(action).contains(x, y)) {
                return action;
            }
        }
        return null;
    }

    @Override
    public String hoveredInventoryGearTooltip() {
        boolean details = (inputModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
        int index = inventoryIndexAt(mouseX, mouseY);
        List<GearItem> bag = inventory();
        if (index >= 0 && index < bag.size()) {
            GearItem item = bag.get(index);
            GearItem equipped = equippedFor(item);
            String tooltip = GearTooltipService.tooltip(item, gearTooltipContext(), details, true);
            return equipped == null || equipped == item ? tooltip
                    : tooltip + "\n" + GearTooltipService.comparison(item, equipped, gearTooltipContext());
        }
        int slot = equipmentSlotAt(mouseX, mouseY);
        if (slot == -1 && equippedCore() != null) {
            return GearTooltipService.tooltip(equippedCore(), gearTooltipContext(), details, false);
        }
        GearItem[] peripherals = equippedPeripherals();
        if (slot >= 0 && slot < peripherals.length && peripherals[slot] != null) {
            return GearTooltipService.tooltip(peripherals[slot], gearTooltipContext(), details, false);
        }
        return null;
    }

    /** Gear tooltips read the live colour stats and passive investment from the build cache. */
    final GearTooltipService.Context gearTooltipContext = new GearTooltipService.Context() {
        @Override
        public int gearPrimaryStat(GearItem item, PrimaryStat stat) {
            return build.gearPrimaryStat(GamePanel.this, item, stat);
        }

        @Override
        public int primaryInvestmentWithoutGear(PrimaryStat stat) {
            return build.primaryInvestmentWithoutGear(GamePanel.this, stat);
        }
    };

    GearTooltipService.Context gearTooltipContext() {
        return gearTooltipContext;
    }

    /** The equipped item a bag item would replace: the core for cores, else its peripheral slot. */
    GearItem equippedFor(GearItem item) {
        if (item.type == GearType.CORE) {
            return equippedCore();
        }
        GearItem[] peripherals = equippedPeripherals();
        int slot = item.peripheralSlot == null ? -1 : item.peripheralSlot.ordinal();
        return slot >= 0 && slot < peripherals.length ? peripherals[slot] : null;
    }

    @Override
    public String hoveredStashGearTooltip() {
        boolean details = (inputModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
        int bag = stashBagIndexAt(mouseX, mouseY);
        List<GearItem> items = inventory();
        if (bag >= 0 && bag < items.size()) {
            return GearTooltipService.tooltip(items.get(bag), gearTooltipContext(), details, true);
        }
        int stash = stashIndexAt(mouseX, mouseY);
        if (stash >= 0 && stash < inventory.stashGear.size()) {
            return GearTooltipService.tooltip(inventory.stashGear.get(stash), gearTooltipContext(), details, true);
        }
        return null;
    }

    @Override
    public String hoveredNexusCraftingTooltip() {
        int index = recipeIndexAt(mouseX, mouseY);
        NexusCraftRecipe[] recipes = filteredRecipes();
        if (index < 0 || index >= recipes.length) {
            return null;
        }
        NexusCraftRecipe recipe = recipes[index];
        StringBuilder text = new StringBuilder(recipe.name).append('\n').append(recipe.description);
        text.append('\n').append(canCraft(recipe) ? Text.t("crafting.ready", "Ready to craft")
                : Text.t("crafting.missing", "Missing materials"));
        return text.toString();
    }

    @Override
    public String hoveredMapItemTooltip() {
        int index = mapsInventoryIndexAt(mouseX, mouseY);
        if (index >= 0 && index < inventory.mapInventory.size()) {
            return MapItemTooltipService.tooltip(inventory.mapInventory.get(index), this);
        }
        RecursionBoard.Node node = mapsNodeAt(mouseX, mouseY);
        if (node == null) {
            return null;
        }
        String summary = portal.board.environmentalSummary(node);
        return node.displayName() + "\nDepth " + node.depth
                + (node.cleared ? "\nCleared" + (node.bestRank == null ? "" : " · best " + node.bestRank) : "\nNot yet cleared")
                + (summary == null || summary.isBlank() ? "" : "\n" + summary);
    }

    @Override
    public String hoveredActiveSkillTooltip() {
        String key = DelayedTooltipKeyRouter.key(this);
        if (key == null || key.isEmpty()) {
            return null;
        }
        if (key.startsWith("active:dash")) {
            return dashTooltip();
        }
        if (key.startsWith("active:skill:")) {
            int index = PresentationSupport.tooltipSlotIndex(key, "active:skill:");
            return index >= 0 && index < skillSlots.length ? skillSlotTooltip(index) : null;
        }
        if (key.startsWith("active:future:")) {
            return ActiveSkillTooltipService.futureSkillTooltip();
        }
        if (key.startsWith("active:dashUpgrade:")) {
            int index = PresentationSupport.tooltipSlotIndex(key, "active:dashUpgrade:");
            DashUpgradeChoice[] choices = DashUpgradeChoice.values();
            if (index < 0 || index + 1 >= choices.length) {
                return null;
            }
            return ActiveSkillTooltipService.dashUpgradeTooltip(new ActiveSkillTooltipService.DashUpgradeTooltipModel(
                    choices[index + 1], movement.dashTier10Choice, level, 10));
        }
        if (key.startsWith("active:modifier:") || key.startsWith("active:boardGlyph:")) {
            String[] parts = key.split(":");
            int action = Integer.parseInt(parts[2]);
            int modifier = Integer.parseInt(parts[3]);
            if (action < 0 || action >= activeSkills.length || action >= skillSlots.length) {
                return null;
            }
            ActiveSkill skill = activeSkills[action];
            if (modifier < 0 || modifier >= skill.modifiers.length) {
                return null;
            }
            List<ActionRuntimeCommand> reachable = reachableCommands(action);
            return ActiveSkillTooltipService.modifierTooltip(new ActiveSkillTooltipService.ModifierTooltipModel(
                    skillSlots[action], skill.modifiers[modifier],
                    ActiveSkillMetadataService.modifierDescription(this, action, skill.modifiers[modifier]),
                    isSkillUnlocked(action), skill.unlockedModifiers[modifier],
                    ActiveSkillRuntime.unlockLevel(skillSlots, action), modifier + 1,
                    ActiveGlyphController.investment(activeSkills, action), availableActiveModifierPoints(),
                    ActiveGlyphController.openSocketCount(activeSkills, action, reachable, level),
                    ActiveGlyphController.modifierRequirementMet(activeSkills, action, modifier),
                    ActiveGlyphController.modifierImplemented(activeSkills, action, modifier, reachable, level),
                    ActiveSkillMetadataService.modifierTags(skill.modifiers[modifier])));
        }
        return null;
    }

    @Override
    public String hoveredCharacterStatTooltip() {
        String key = DelayedTooltipKeyRouter.key(this);
        if (key == null || key.isEmpty()) {
            return null;
        }
        if (key.equals("character:core")) {
            return equippedCore() == null ? null
                    : GearTooltipService.tooltip(equippedCore(), gearTooltipContext(), false, false);
        }
        if (key.startsWith("character:primary:")) {
            int index = PresentationSupport.tooltipSlotIndex(key, "character:primary:");
            PrimaryStat[] stats = {PrimaryStat.RED, PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.YELLOW};
            return index >= 0 && index < stats.length ? primaryStatTooltip(stats[index]) : null;
        }
        if (key.startsWith("character:tag:")) {
            int index = PresentationSupport.tooltipSlotIndex(key, "character:tag:");
            List<CharacterBuildInsight> insights = characterInsights();
            if (index < 0 || index >= insights.size()) {
                return null;
            }
            CharacterBuildInsight insight = insights.get(index);
            StringBuilder text = new StringBuilder(insight.stat.label).append("  ").append(insight.currentValue);
            for (CharacterBuildInsight.Signal signal : insight.signals) {
                text.append('\n').append(CharacterBuildInsightsRenderer.signalLabel(signal));
            }
            return text.append('\n').append(CharacterBuildInsightsRenderer.guidance(insight.stat)).toString();
        }
        if (key.startsWith("character:section:")) {
            double interval = regenTickFrames() / 60.0;
            int gearShape = build.gearShape(this);
            int gearColor = build.gearColor(this);
            return switch (PresentationSupport.tooltipSlotIndex(key, "character:section:")) {
                case 0 -> CharacterResourceTooltipService.shapeCapacity(shapeResource, maxShape(),
                        primaryStat(PrimaryStat.GREEN), gearShape, gearShape, 0.0);
                case 1 -> CharacterResourceTooltipService.colorCapacity(colorResource, maxColor(),
                        primaryStat(PrimaryStat.BLUE), gearColor, gearColor, 0.0);
                case 2 -> CharacterResourceTooltipService.shapeRecovery(shapeRegenPerSecond(), interval,
                        primaryStat(PrimaryStat.GREEN), 0.0);
                case 3 -> CharacterResourceTooltipService.colorRecovery(level,
                        colorRegenPerTick() / Math.max(interval, 1e-9), interval, primaryStat(PrimaryStat.BLUE), 0.0);
                default -> null;
            };
        }
        return null;
    }

    @Override
    public String hoveredPassiveNodeTooltip() {
        int index = passiveNodeAt(mouseX, mouseY);
        return index < 0 ? null : PassiveNodeTooltipService.tooltip(skillTree[index], this);
    }

    /** The passive board node whose projected centre lies under the pointer. */
    int passiveNodeAt(int x, int y) {
        if (!passiveTreeViewportBounds().contains(x, y)) {
            return -1;
        }
        double radius = Math.max(8.0, 14.0 * passiveZoom());
        for (int index = skillTree.length - 1; index >= 0; index--) {
            if (Math.hypot(x - passiveScreenX(index), y - passiveScreenY(index)) <= radius) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public String hoveredOptionsTooltip() {
        // optionRowBounds takes the setting index and is off-screen for rows of other tabs.
        for (int index : OptionsMenuModel.indices(ui.optionsTab)) {
            if (optionRowBounds(index).contains(mouseX, mouseY)) {
                return OptionsTooltipService.tooltip(index);
            }
        }
        return null;
    }

    // =====================================================================================
    // DelayedTooltipKeyRouter.Source (hit tests of the panels; -1 / null for no hit)
    // =====================================================================================

    /** Modifier keys of the latest key or mouse event (set by the input handlers). */
    @Override
    public int inputModifiersEx() {
        int modifiers = lastInputModifiersEx;
        if (pressedKeys.contains(KeyEvent.VK_CONTROL)) {
            modifiers |= InputEvent.CTRL_DOWN_MASK;
        }
        if (pressedKeys.contains(KeyEvent.VK_SHIFT)) {
            modifiers |= InputEvent.SHIFT_DOWN_MASK;
        }
        if (pressedKeys.contains(KeyEvent.VK_ALT)) {
            modifiers |= InputEvent.ALT_DOWN_MASK;
        }
        return modifiers;
    }

    @Override
    public String gearControlTooltipKey(int x, int y) {
        GearControlAction action = gearControlActionAt(x, y);
        return action == null ? "" : "gear:control:" + action.name();
    }

    /** The locked branches follow the action nodes in the same action grid. */
    @Override
    public Rectangle futureSkillNodeBounds(int index) {
        return activeSkillTreeNodeBounds(activeSkills.length + index);
    }

    /** The column of the selected action's modifier rows. */
    @Override
    public Rectangle activeSkillModifierPanelBounds() {
        Rectangle first = activeSkillModifierBounds(0);
        int rows = Math.max(1, selectedActiveSkillModifierCount());
        Rectangle last = activeSkillModifierBounds(rows - 1);
        return first.union(last);
    }

    /** A glyph etched into one of an action node's sockets, as {action, modifier}. */
    @Override
    public int[] activeBoardGlyphAt(int x, int y) {
        for (int action = 0; action < activeSkills.length; action++) {
            Rectangle icon = ActionGlyphIconRenderer.actionIconBounds(activeSkillTreeNodeBounds(action));
            int modifier = ActionGlyphIconRenderer.socketGlyphIndexAt(activeSkills[action], icon, x, y);
            if (modifier >= 0) {
                return new int[]{action, modifier};
            }
        }
        return null;
    }

    dev.branolio.ui.CharacterOverviewLayout characterLayout() {
        return new dev.branolio.ui.CharacterOverviewLayout(runPanelBounds());
    }

    /** The shape identity badge at the right end of the character hero card. */
    @Override
    public Rectangle characterHeaderCoreHoverBounds() {
        Rectangle hero = characterLayout().hero();
        return new Rectangle(hero.x + hero.width - 64, hero.y + 8, 56, Math.min(56, hero.height - 16));
    }

    /** The four colour columns of the colour profile card. */
    @Override
    public Rectangle characterPrimaryCardBounds(int index) {
        Rectangle colors = characterLayout().colors();
        int width = colors.width / 4;
        return new Rectangle(colors.x + index * width, colors.y, index == 3 ? colors.width - 3 * width : width,
                colors.height);
    }

    List<CharacterBuildInsight> characterInsights() {
        java.util.Map<PrimaryStat, Integer> investment = new java.util.EnumMap<>(PrimaryStat.class);
        for (PrimaryStat stat : new PrimaryStat[]{PrimaryStat.RED, PrimaryStat.GREEN, PrimaryStat.BLUE,
                PrimaryStat.YELLOW}) {
            investment.put(stat, primaryStat(stat));
        }
        return CharacterBuildInsightService.analyze(buildDescriptor(), investment);
    }

    /** The build-insight cells (at most four are drawn). */
    @Override
    public int characterTagHoverCount() {
        return Math.min(4, characterInsights().size());
    }

    @Override
    public Rectangle characterTagHoverBounds(int index) {
        return CharacterBuildInsightsRenderer.cellBounds(characterLayout().insights(), index, characterTagHoverCount());
    }

    @Override
    public Rectangle characterSectionBounds(int index) {
        return characterLayout().section(index);
    }

    // =====================================================================================
    // HudBuffTooltipService.Source (keystone/technique state behind the buff tooltips)
    // =====================================================================================

    @Override
    public int guardStacks() {
        return stateCount("guard");
    }

    @Override
    public int guardTimer() {
        return semanticStates.duration("guard");
    }

    @Override
    public double storedDamage() {
        return starterKeystones.storedDamageDebt();
    }

    /** StarterKeystoneRuntimeService caps the seismic debt at 45% of max Shape when it stores it. */
    @Override
    public double storedDamageCap() {
        return Math.max(1.0, maxShape() * 0.45);
    }

    @Override
    public int storedFragments() {
        return starterKeystones.storedShardFragments();
    }

    @Override
    public int glanceRechargeFrames() {
        return gearDefense.glanceRechargeFrames();
    }

    @Override
    public int glanceCharges() {
        return gearDefense.glanceCharges();
    }

    @Override
    public int glanceMaxCharges() {
        return Math.max(1, combatStats().glanceMaxCharges);
    }

    @Override
    public double glanceReduction() {
        return combatStats().glanceReduction;
    }

    @Override
    public int reserveCharges() {
        return sharedTechniques.reserveCharges();
    }

    @Override
    public int reserveMaximum() {
        return sharedTechniques.reserveMaximum();
    }

    @Override
    public int reserveGenerationCooldownFrames() {
        return sharedTechniques.reserveGenerationCooldownFrames();
    }

    @Override
    public int lastingGeometryRemnants() {
        return sharedTechniques.remnants().size();
    }

    @Override
    public int lastingGeometryProgress() {
        return sharedTechniques.fallbackActionProgress();
    }

    @Override
    public int lastingGeometryThreshold() {
        // Same key and default the runtime reads when it counts releases toward a fallback remnant.
        return Math.max(1, SharedTechniqueCatalog.current().profile(SharedTechniqueCatalog.Id.LASTING_GEOMETRY)
                .intValue("fallbackActionCount", 3));
    }

    @Override
    public double colorDebt() {
        return sharedKeystones.colorDebt();
    }

    @Override
    public double originalColorDebt() {
        return sharedKeystones.originalColorDebt();
    }

    @Override
    public String colorDebtActionLabel() {
        return sharedKeystones.colorDebtActionLabel();
    }

    @Override
    public String conservedGeometryLabelKey() {
        return sharedKeystones.conservedGeometryLabelKey();
    }

    // =====================================================================================
    // SemanticStateTooltipService.Context, PassiveNodeTooltipService.Context,
    // MapItemTooltipService.Context
    // =====================================================================================

    @Override
    public int passiveNodeIndex(SkillNode node) {
        for (int index = 0; index < skillTree.length; index++) {
            if (skillTree[index] == node) {
                return index;
            }
        }
        return -1;
    }

    /** {sockets purchased, sockets in the module} for a passive module. */
    @Override
    public int[] passiveModuleProgress(String moduleId) {
        int purchased = 0;
        int total = 0;
        for (SkillNode node : skillTree) {
            if (node.passiveRole == PassiveNodeRole.MODULE_SOCKET && node.passiveModuleId.equals(moduleId)) {
                total++;
                if (node.purchased) {
                    purchased++;
                }
            }
        }
        return new int[]{purchased, total};
    }

    @Override
    public boolean canBuyNode(int index) {
        return passiveBoard.canBuyNode(passiveSource, index, unspentSkillPoints);
    }

    @Override
    public int portalBaseDepthForNewItem() {
        return PortalService.baseDepthForNewItem(Math.max(1, campaign.mapDepth));
    }

    @Override
    public int portalTargetDepth(MapItemStack stack) {
        return PortalService.targetDepth(stack, portalBaseDepthForNewItem());
    }

    @Override
    public String portalTargetCompletionText(MapItemStack stack) {
        RecursionBoard.Node node = boardNodeNamed(stack.destinationName);
        if (node == null) {
            return "Completion: new destination";
        }
        return node.cleared ? "Completion: cleared" + (node.bestRank == null ? "" : " (best " + node.bestRank + ")")
                : "Completion: not yet cleared";
    }

    RecursionBoard.Node boardNodeNamed(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (RecursionBoard.Node node : portal.board.nodes()) {
            if (name.equals(node.displayName()) || name.equals(node.name()) || name.equals(node.uid)) {
                return node;
            }
        }
        return null;
    }

    @Override
    public String primaryActionBinding() {
        return bindingValue(PRIMARY_SKILL_BINDING, 0);
    }

    @Override
    public String secondaryActionBinding() {
        return bindingValue(SECONDARY_SKILL_BINDING, 0);
    }

    @Override
    public String interactBinding() {
        return interactKeyText();
    }

    // =====================================================================================
    // HudStartupPrewarmService.Source
    // =====================================================================================

    @Override
    public Rectangle overlayBounds() {
        return new Rectangle(0, 0, viewportWidth(), viewportHeight());
    }

    /** Fills the HUD render caches once before the first frame of a run. */
    void prewarmHud() {
        ensureHudWidgets();
        hud.startupPrewarm.prewarm(this);
    }

    // =====================================================================================
    // HUD widget registry, layout lookup and persistence
    // =====================================================================================

    /** Saved position (clamped to the view) or the default, through HudSubsystem's layout. */
    Rectangle hudBounds(dev.branolio.ui.HudLayoutService.Widget widget, Rectangle fallback) {
        return hud.bounds(widget, fallback, viewportWidth(), viewportHeight());
    }

    boolean hudWidgetVisible(dev.branolio.ui.HudLayoutService.Widget widget) {
        return !hudWidgetHidden.getOrDefault(widget, false);
    }

    /** Show/hide from the editor; the minimap, combat log and music info keep their own toggles (Tab, options). */
    void toggleHudWidget(dev.branolio.ui.HudLayoutService.Widget widget) {
        setHudWidgetShown(widget, !hud.widgets.visible(widget));
    }

    void setHudWidgetShown(dev.branolio.ui.HudLayoutService.Widget widget, boolean shown) {
        if (widget == dev.branolio.ui.HudLayoutService.Widget.MINIMAP) {
            minimapVisible = shown;
            hudWidgetHidden.remove(widget);
        } else if (widget == dev.branolio.ui.HudLayoutService.Widget.COMBAT_LOG) {
            combatLogVisible = shown;
            hudWidgetHidden.remove(widget);
        } else if (widget == dev.branolio.ui.HudLayoutService.Widget.MUSIC_INFO) {
            musicInfoVisible = shown;
            hudWidgetHidden.remove(widget);
        } else if (shown) {
            hudWidgetHidden.remove(widget);
        } else {
            hudWidgetHidden.put(widget, true);
        }
    }

    /**
     * Registers the movable HUD widgets once: their label and description keys, live bounds,
     * visibility and renderer, plus the editor capabilities (show/hide, opacity, scale, rotate).
     */
    void ensureHudWidgets() {
        if (hudWidgetsRegistered) {
            return;
        }
        hudWidgetsRegistered = true;
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.MINIMAP, "minimap", this::bounds,
                () -> minimapVisible, this::drawMinimap);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.SKILL_BAR, "skillBar", this::skillBarBounds,
                null, this::drawSkillBar);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.XP_PROGRESS, "xpProgress", this::xpPanelBounds,
                null, null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.BUFFS, "buffs", this::buffPanelBounds, null, null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.DEBUFFS, "debuffs", this::debuffPanelBounds, null,
                null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.PROTECTION, "protection",
                this::protectionRailBounds, null, null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.BUILD_EFFECTS, "buildEffects",
                this::buildEffectsRailBounds, null, null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.COLOR_VITALS, "vitals", this::colorVitalsBounds,
                null, this::drawColorVitals);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.ENEMY_HEALTH, "enemyHealth",
                this::enemyHealthBounds, null, null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.PORTAL_OBJECTIVE, "portalObjective",
                this::portalObjectiveBounds, null, null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.EVENT_OBJECTIVE, "eventObjective",
                this::eventObjectiveBounds, null, this::drawEventObjective);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.MINIONS, "minions", this::minionPanelBounds, null,
                this::drawMinionPanel);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.COMBAT_LOG, "combatLog", this::combatLogBounds,
                () -> combatLogVisible, this::drawCombatLog);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.MUSIC_INFO, "music", this::musicInfoBounds,
                () -> musicInfoVisible, this::drawMusicInfo);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.FLOOR_TYPES, "floorTypes", this::floorTypesBounds,
                null, this::drawFloorTypes);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.SIGNAL_FAULT, "signalFault",
                this::signalFaultBounds, null, this::drawSignalFault);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.COMBAT_ALERTS, "combatAlerts",
                () -> new Rectangle(viewportWidth() / 2 - 160, xpPanelBounds().y - 220, 320, 44), null, null);
        registerHudWidget(dev.branolio.ui.HudLayoutService.Widget.NOTIFICATIONS, "notifications",
                this::notificationBounds, null, this::drawNotifications);
        for (dev.branolio.ui.HudLayoutService.Widget widget : new dev.branolio.ui.HudLayoutService.Widget[]{
                dev.branolio.ui.HudLayoutService.Widget.BUFFS, dev.branolio.ui.HudLayoutService.Widget.DEBUFFS,
                dev.branolio.ui.HudLayoutService.Widget.COLOR_VITALS}) {
            hud.widgets.registerRotation(widget);
        }
        for (dev.branolio.ui.HudLayoutService.Widget widget : new dev.branolio.ui.HudLayoutService.Widget[]{
                dev.branolio.ui.HudLayoutService.Widget.NOTIFICATIONS, dev.branolio.ui.HudLayoutService.Widget.COMBAT_LOG,
                dev.branolio.ui.HudLayoutService.Widget.MINIMAP}) {
            hud.widgets.registerOpacity(widget);
        }
        // The notification stack applies its scale itself (NotificationHudLayoutService), so the
        // container must not scale it a second time.
        hud.widgets.registerRendererScale(dev.branolio.ui.HudLayoutService.Widget.NOTIFICATIONS);
    }

    private void registerHudWidget(dev.branolio.ui.HudLayoutService.Widget widget, String key,
            java.util.function.Supplier<Rectangle> bounds, java.util.function.BooleanSupplier visible,
            java.util.function.Consumer<Graphics2D> renderer) {
        java.util.function.BooleanSupplier shown = visible == null
                ? () -> hudWidgetVisible(widget)
                : () -> visible.getAsBoolean() && hudWidgetVisible(widget);
        hud.widgets.register(new HudWidgetContainer.Definition(widget, "hud.layout." + key,
                "hud.layout.description." + key, bounds, shown, renderer));
        hud.widgets.registerToggle(widget, () -> toggleHudWidget(widget));
    }

    /** Current layout as a snapshot string (positions, opacity, scale, flow and hidden widgets). */
    String captureHudLayout() {
        ensureHudWidgets();
        // Only the widget, its toggle and its visibility are captured, so no bounds are computed.
        List<HudLayoutEditorController.Entry> visibility = new ArrayList<>();
        for (dev.branolio.ui.HudLayoutService.Widget widget : dev.branolio.ui.HudLayoutService.Widget.values()) {
            if (hud.widgets.registered(widget)) {
                visibility.add(new HudLayoutEditorController.Entry(widget, widget.name(), "", new Rectangle(),
                        hud.widgets.visible(widget), hud.widgets.toggleable(widget), false, 100, false, 100));
            }
        }
        return HudLayoutSnapshotService.capture(hud.layout, visibility);
    }

    /** Applies a snapshot: layout overrides replace the current ones; toggles set hidden flags. */
    boolean applyHudLayoutSnapshot(String snapshot) {
        HudLayoutSnapshotService.Snapshot decoded = HudLayoutSnapshotService.decode(snapshot);
        if (!decoded.valid()) {
            return false;
        }
        hud.layout.decode(decoded.layout());
        hudWidgetHidden.clear();
        for (Map.Entry<dev.branolio.ui.HudLayoutService.Widget, Boolean> entry : decoded.visibility().entrySet()) {
            setHudWidgetShown(entry.getKey(), entry.getValue());
        }
        minimapRenderer.invalidate();
        return true;
    }

    /** Options persistence: written into the options model on every saveOptions(). */
    void writeHudLayoutOptions(OptionsPersistenceService.Model model) {
        model.hudLayout = captureHudLayout();
        model.savedHudLayout = savedHudLayouts;
        model.hudLayoutProfile = hudLayoutProfile.name();
    }

    /** ... and read back when the options are loaded (a new panel restores the layout). */
    void readHudLayoutOptions(OptionsPersistenceService.Model model) {
        hudLayoutProfile = dev.branolio.ui.HudLayoutProfile.parse(model.hudLayoutProfile);
        savedHudLayouts = model.savedHudLayout == null ? "" : model.savedHudLayout;
        if (model.hudLayout != null && !model.hudLayout.isBlank() && !applyHudLayoutSnapshot(model.hudLayout)) {
            // An older file stored the bare layout string without the snapshot wrapper.
            hud.layout.decode(model.hudLayout);
        }
    }

    // =====================================================================================
    // HUD layout editor (EDIT_HUD_LAYOUT), opened from the main menu or the pause menu
    // =====================================================================================

    List<HudLayoutEditorController.Entry> hudEditorEntries() {
        ensureHudWidgets();
        return hud.widgets.editorEntries();
    }

    List<HudLayoutSnapshotService.NamedProfile> savedHudProfiles() {
        return HudLayoutSnapshotService.profiles(savedHudLayouts);
    }

    HudLayoutSnapshotService.NamedProfile selectedSavedHudProfile() {
        List<HudLayoutSnapshotService.NamedProfile> profiles = savedHudProfiles();
        if (profiles.isEmpty()) {
            return null;
        }
        savedHudLayoutIndex = Math.floorMod(savedHudLayoutIndex, profiles.size());
        return profiles.get(savedHudLayoutIndex);
    }

    /** The EDIT_HUD_LAYOUT screen: preview stage, widget cards, palette and controls. */
    void drawHudLayoutEditor(Graphics2D g) {
        List<HudLayoutEditorController.Entry> entries = hudEditorEntries();
        HudLayoutEditorController.Entry hovered = hud.editor.entryAt(entries, mouseX, mouseY);
        dev.branolio.ui.HudLayoutService.Widget paletteHover = hud.editorRenderer.paletteWidgetAt(entries,
                viewportWidth(), mouseX, mouseY);
        hudEditorHovered = paletteHover != null ? paletteHover : hovered == null ? null : hovered.widget();
        HudLayoutSnapshotService.NamedProfile saved = selectedSavedHudProfile();
        hud.editorRenderer.draw(g, viewportWidth(), viewportHeight(), entries, hud.editor.selected(),
                hudEditorHovered, mouseX, mouseY, selectedShape, uiAccentColor(), Text.t(hudLayoutProfile.labelKey),
                saved != null, saved == null ? "" : saved.name(), hudEditorNamingProfile,
                hudEditorDraftName.toString());
    }

    /** Mouse press on the editor: buttons, palette rows, then a card to drag; right click hides. */
    boolean handleHudEditorPressed(int x, int y, int button) {
        int w = viewportWidth();
        int h = viewportHeight();
        List<HudLayoutEditorController.Entry> entries = hudEditorEntries();
        if (hudEditorNamingProfile) {
            return true;
        }
        if (hud.editorRenderer.doneBounds(w, h).contains(x, y)) {
            closeHudLayoutEditor();
            return true;
        }
        if (hud.editorRenderer.resetBounds(w, h).contains(x, y)) {
            hud.layout.resetAll();
            hudWidgetHidden.clear();
            minimapVisible = true;
            hudLayoutProfile = dev.branolio.ui.HudLayoutProfile.DEFAULT;
            minimapRenderer.invalidate();
            return true;
        }
        if (hud.editorRenderer.profileBounds(w, h).contains(x, y)) {
            applyHudLayoutProfile(hudLayoutProfile.nextPreset());
            return true;
        }
        if (hud.editorRenderer.previousProfileBounds(w, h).contains(x, y)) {
            savedHudLayoutIndex--;
            return true;
        }
        if (hud.editorRenderer.nextProfileBounds(w, h).contains(x, y)) {
            savedHudLayoutIndex++;
            return true;
        }
        if (hud.editorRenderer.saveBounds(w, h).contains(x, y)) {
            hudEditorNamingProfile = true;
            hudEditorDraftName.setLength(0);
            HudLayoutSnapshotService.NamedProfile saved = selectedSavedHudProfile();
            hudEditorDraftName.append(saved == null ? "Custom " + (savedHudProfiles().size() + 1) : saved.name());
            return true;
        }
        if (hud.editorRenderer.loadBounds(w, h).contains(x, y)) {
            HudLayoutSnapshotService.NamedProfile saved = selectedSavedHudProfile();
            if (saved != null && applyHudLayoutSnapshot(saved.snapshot())) {
                hudLayoutProfile = dev.branolio.ui.HudLayoutProfile.CUSTOM;
            }
            return true;
        }
        if (hud.editorRenderer.deleteBounds(w, h).contains(x, y)) {
            HudLayoutSnapshotService.NamedProfile saved = selectedSavedHudProfile();
            if (saved != null) {
                List<HudLayoutSnapshotService.NamedProfile> remaining = new ArrayList<>(savedHudProfiles());
                remaining.remove(saved);
                savedHudLayouts = HudLayoutSnapshotService.encodeProfiles(remaining);
            }
            return true;
        }
        if (hud.editorRenderer.togglePaletteAt(w, x, y)) {
            return true;
        }
        dev.branolio.ui.HudLayoutService.Widget paletteWidget = hud.editorRenderer.paletteWidgetAt(entries, w, x, y);
        if (paletteWidget != null) {
            if (button == java.awt.event.MouseEvent.BUTTON3) {
                hud.widgets.toggle(paletteWidget);
            } else {
                hud.editor.select(paletteWidget);
            }
            return true;
        }
        if (button == java.awt.event.MouseEvent.BUTTON3) {
            HudLayoutEditorController.Entry entry = hud.editor.entryAt(entries, x, y);
            if (entry != null) {
                hud.editor.select(entry.widget());
                if (!hud.widgets.rotate(entry.widget())) {
                    hud.widgets.toggle(entry.widget());
                }
            }
            return true;
        }
        return hud.editor.beginDrag(entries, x, y);
    }

    /** Dragging a card moves its widget; the layout clamps it to the view. */
    void handleHudEditorDragged(int x, int y) {
        Point position = hud.editor.dragPosition(x, y);
        dev.branolio.ui.HudLayoutService.Widget widget = hud.editor.dragging();
        if (position == null || widget == null) {
            return;
        }
        hud.widgets.move(widget, position, hud.widgets.bounds(widget), viewportWidth(), viewportHeight());
        hudLayoutProfile = dev.branolio.ui.HudLayoutProfile.CUSTOM;
        if (widget == dev.branolio.ui.HudLayoutService.Widget.MINIMAP) {
            minimapRenderer.invalidate();
        }
    }

    void handleHudEditorReleased() {
        hud.editor.endDrag();
    }

    /** Wheel over the selected (or hovered) widget: opacity; with Ctrl: scale. */
    void handleHudEditorWheel(int x, int y, double rotation, boolean ctrl) {
        dev.branolio.ui.HudLayoutService.Widget widget = hud.editor.selected();
        HudLayoutEditorController.Entry entry = hud.editor.entryAt(hudEditorEntries(), x, y);
        if (entry != null) {
            widget = entry.widget();
        }
        if (widget == null) {
            return;
        }
        boolean changed = ctrl ? hud.widgets.adjustScale(widget, rotation) : hud.widgets.adjustOpacity(widget, rotation);
        if (changed) {
            hudLayoutProfile = dev.branolio.ui.HudLayoutProfile.CUSTOM;
        }
    }

    /**
     * Editor keys: the profile name prompt takes Enter/Esc/Backspace; otherwise H hides the
     * controls, N toggles the selected widget's cue, arrows nudge the selection, Delete resets
     * it and Esc/Enter closes the editor.
     */
    boolean handleHudEditorKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (hudEditorNamingProfile) {
            if (code == KeyEvent.VK_ESCAPE) {
                hudEditorNamingProfile = false;
            } else if (code == KeyEvent.VK_ENTER) {
                saveNamedHudProfile(hudEditorDraftName.toString());
            } else if (code == KeyEvent.VK_BACK_SPACE && hudEditorDraftName.length() > 0) {
                hudEditorDraftName.setLength(hudEditorDraftName.length() - 1);
            }
            return true;
        }
        if (hud.editorRenderer.toggleControlsKey(code)) {
            return true;
        }
        dev.branolio.ui.HudLayoutService.Widget selected = hud.editor.selected();
        if (code == KeyEvent.VK_N && selected != null) {
            hud.widgets.toggleCue(selected);
            return true;
        }
        if (selected != null && (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP
                || code == KeyEvent.VK_DOWN)) {
            int step = (event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0 ? 16 : 4;
            Rectangle bounds = hud.widgets.bounds(selected);
            int dx = code == KeyEvent.VK_LEFT ? -step : code == KeyEvent.VK_RIGHT ? step : 0;
            int dy = code == KeyEvent.VK_UP ? -step : code == KeyEvent.VK_DOWN ? step : 0;
            hud.widgets.move(selected, new Point(bounds.x + dx, bounds.y + dy), bounds, viewportWidth(),
                    viewportHeight());
            hudLayoutProfile = dev.branolio.ui.HudLayoutProfile.CUSTOM;
            return true;
        }
        if ((code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) && selected != null) {
            hud.layout.reset(selected);
            hudWidgetHidden.remove(selected);
            return true;
        }
        if (code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_ENTER) {
            closeHudLayoutEditor();
            return true;
        }
        return false;
    }

    /** Printable characters go to the profile name while the prompt is open. */
    boolean handleHudEditorTyped(char typed) {
        if (!hudEditorNamingProfile || typed == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(typed)) {
            return false;
        }
        if (hudEditorDraftName.length() < 32) {
            hudEditorDraftName.append(typed);
        }
        return true;
    }

    void saveNamedHudProfile(String name) {
        String clean = HudLayoutSnapshotService.cleanName(name);
        if (clean.isBlank()) {
            return;
        }
        List<HudLayoutSnapshotService.NamedProfile> profiles = new ArrayList<>();
        int replaced = -1;
        for (HudLayoutSnapshotService.NamedProfile profile : savedHudProfiles()) {
            if (profile.name().equalsIgnoreCase(clean)) {
                replaced = profiles.size();
                profiles.add(new HudLayoutSnapshotService.NamedProfile(clean, captureHudLayout()));
            } else {
                profiles.add(profile);
            }
        }
        if (replaced < 0) {
            replaced = profiles.size();
            profiles.add(new HudLayoutSnapshotService.NamedProfile(clean, captureHudLayout()));
        }
        savedHudLayouts = HudLayoutSnapshotService.encodeProfiles(profiles);
        savedHudLayoutIndex = replaced;
        hudEditorNamingProfile = false;
        saveOptions();
    }

    /** A preset moves every widget to its place for the preset (presets never resize). */
    void applyHudLayoutProfile(dev.branolio.ui.HudLayoutProfile profile) {
        List<HudLayoutEditorController.Entry> entries = hudEditorEntries();
        if (profile == dev.branolio.ui.HudLayoutProfile.DEFAULT) {
            for (HudLayoutEditorController.Entry entry : entries) {
                hud.layout.reset(entry.widget());
            }
        } else {
            for (Map.Entry<dev.branolio.ui.HudLayoutService.Widget, Point> target
                    : hud.profiles.positions(profile, entries, viewportWidth(), viewportHeight()).entrySet()) {
                Rectangle bounds = hud.widgets.bounds(target.getKey());
                hud.widgets.move(target.getKey(), target.getValue(), bounds, viewportWidth(), viewportHeight());
            }
        }
        hudLayoutProfile = profile;
        minimapRenderer.invalidate();
    }

    /** Entering the editor (from openMenuPanel / openHudLayoutFromMainMenu): fresh interaction state. */
    void openHudLayoutEditor() {
        ensureHudWidgets();
        // The sample preview shows the live widgets during a run; from the main menu (no map)
        // the editor's own sample scenes stand in for them.
        hud.editorRenderer.useGameplayWidgets(mapCols > 0 ? hud.widgets : null);
        hud.editor.endDrag();
        hud.editorRenderer.showControls();
        hudEditorNamingProfile = false;
    }

    /** Leaving the editor saves the layout with the options and returns to where it was opened. */
    void closeHudLayoutEditor() {
        hud.editor.endDrag();
        hudEditorNamingProfile = false;
        saveOptions();
        GameStateController.closeMenuPanel(ui);
        clearPressedKeys();
    }

    // ---- small helpers ------------------------------------------------------------------------

    /** Frames at 60 per second as m:ss. */
    static String formatFrames(int frames) {
        int seconds = Math.max(0, frames) / 60;
        return seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    // =====================================================================================
    // Area H: headless attempts, the party bots (AuthoritativeBotController.Host), the local
    // player's autopilot, the DEV_MENU and the dedicated-server host API.
    // =====================================================================================

    /** Level cap of bots and of the dynamic player state (DynamicWorldSnapshot.PlayerState: 1..100). */
    static final int BOT_MAX_LEVEL = 100;
    /** Enemies beyond this distance are left for exploration; nearer ones become combat targets. */
    static final double BOT_ENGAGE_RANGE = 560.0;
    /** A bot with no objective of its own stays within this distance of the party leader. */
    static final double BOT_FOLLOW_DISTANCE = 150.0;
    /** Skill action indices by skill slot (PlayerActionIndex.skillSlot is the inverse). */
    static final int[] SKILL_ACTIONS = {
        PlayerActionIndex.PRIMARY_SKILL, PlayerActionIndex.SECONDARY_SKILL, PlayerActionIndex.SKILL_THREE,
        PlayerActionIndex.SKILL_FOUR, PlayerActionIndex.SKILL_FIVE, PlayerActionIndex.SKILL_SIX
    };
    /** Ticks a cleared map is held before a headless/auto-play party moves on when no portal opens. */
    static final int AUTO_PROGRESS_DELAY_TICKS = 90;
    /** Every n-th committed tick a dedicated host publishes its dynamic world (netHz 10 at 60 Hz). */
    static final int DEDICATED_PUBLISH_INTERVAL = 6;

    static final String[] DEV_ACTION_LABELS = {
        // PLAYER (0-5)
        "Level up", "Restore shape & color", "+5 passive points", "No-death", "Bot controls P1", "Defeat P1",
        // PORTALS (6-7)
        "Next depth", "Reveal map",
        // ENCOUNTERS (8-13)
        "Spawn pack", "Clear enemies", "Complete map", "Damage party 25%", "Add bot", "Remove bot",
        // VISUALS (14-18)
        "Profiler overlay", "Detailed timings", "Collision overlay", "Hide UI", "Combat log",
        // SYSTEM (19-24)
        "Save now", "Pause simulation", "Auto-play", "Copy run report", "Retry bot run", "Close"
    };

    // ---- party state ------------------------------------------------------------------------
    /** Party members other than the local player: bots P2-P4, or every remote player on a dedicated host. */
    final PlayerSimulationRoster<PlayerRuntimeState> partyRoster = new PlayerSimulationRoster<>();
    /** One brain per bot-driven player (TreeMap: deterministic iteration for the state hash). */
    final Map<PlayerId, BotBrain> botBrains = new TreeMap<>();
    final PartyReviveCoordinator<PlayerRuntimeState> partyRevives = new PartyReviveCoordinator<>();
    /** Members that moved by their own input in tick movingTick (part of the state hash). */
    final Set<PlayerId> movingMembers = new TreeSet<>();
    long movingTick = -1L;
    /** Compiles the party members' actions (the local player's go through its own skill path). */
    ActionRuntimeGameSystem partyActionSystem;
    /** The local player's stand-in for the bot helpers, which read a PlayerRuntimeState. */
    PlayerRuntimeState localMirror;

    // ---- local autopilot --------------------------------------------------------------------
    /** True while P1 is under bot control (headless attempts, DEV_MENU "Bot controls P1"). */
    boolean localAutopilot;
    AuthoritativeBotController.BotProfile localBotProfile = new AuthoritativeBotController.BotProfile(
            PlayerId.LOCAL, "P1", AuthoritativeBotController.BotShape.SQUARE,
            AuthoritativeBotController.AiStrength.AVERAGE, AuthoritativeBotController.Personality.SURVIVOR,
            false, 1, 0, GameplayBalanceModel.experienceToNextLevel(1));
    final BotCommandSource localBotCommands = new BotCommandSource();
    final BotBrain localBrain = new BotBrain();
    /** Build decisions of P1's bot; an observer (dev tools) receives each new review. */
    final BotBuildDecisionTrace localBuildTrace = new BotBuildDecisionTrace();
    String lastAutopilotPassive = "";
    /** The bot frame P1 plays this tick; read through autopilotCommands by LocalPlayerCommandAdapter. */
    PlayerCommandFrame localAutopilotFrame = PlayerCommandFrame.idle(PlayerId.LOCAL, 0L, 0L);
    long localAutopilotPreviousActions;
    final AutopilotCommands autopilotCommands = new AutopilotCommands();
    /** AUTO-PLAY: a cleared map is left for the next depth without a person choosing the portal. */
    boolean botAutoPlay;
    int mapClearedTicks;
    long partyMapSeed = Long.MIN_VALUE;

    // ---- headless attempt -------------------------------------------------------------------
    boolean headlessAttemptActive;
    long headlessAttemptTicks;
    int headlessPartySize = 1;

    // ---- dev menu ---------------------------------------------------------------------------
    final DevActionPanelRenderer devActionPanel = new DevActionPanelRenderer();
    final AuthoritativeBotPanelRenderer botPanel = new AuthoritativeBotPanelRenderer();
    boolean devNoDeath;

    // ---- dedicated host ---------------------------------------------------------------------
    /** Set on a headless panel that serves a dedicated session: no local player, remote commands only. */
    MultiplayerMenuFrontend dedicatedFrontend;
    long dedicatedSessionId;
    long dedicatedRunSeed;
    /** Map seed of the initial world last published; a new map publishes a new initial world. */
    long publishedMapSeed = Long.MIN_VALUE;

    // =====================================================================================
    // AuthoritativeBotController.Host
    // =====================================================================================

    /** A bot joins the roster beside the party leader, at full resources, with its own brain. */
    @Override
    public void connect(PlayerId playerId, AuthoritativeBotController.BotProfile profile) {
        joinPartyMember(playerId, GameConfigurationSupport.botShape(profile));
        botBrains.put(playerId, new BotBrain());
    }

    @Override
    public void disconnect(PlayerId playerId) {
        botBrains.remove(playerId);
        leavePartyMember(playerId);
    }

    /** Frames of players no longer in the roster are dropped: the coordinator rejects unrostered input. */
    @Override
    public void submit(PlayerCommandFrame frame) {
        if (frame != null && partyRoster.orderedIds().contains(frame.playerId())) {
            authoritative.submit(frame);
        }
    }

    @Override
    public AuthoritativeBotController.Intent intent(PlayerId playerId) {
        BotBrain brain = botBrains.get(playerId);
        if (brain == null || !partyRoster.orderedIds().contains(playerId)) {
            return AuthoritativeBotController.Intent.IDLE;
        }
        PlayerRuntimeState member = partyRoster.require(playerId).state();
        AuthoritativeBotController.BotProfile profile = bots.profile(playerId);
        return brain.intent(member, member.shapeResource / Math.max(1.0, member.maxShape()),
                member.colorResource / Math.max(1.0, member.maxColor()), profile.level(),
                profile.strength(), profile.personality());
    }

    /** Charge length of the skill behind the action, from the shape's balance tuning (0 = instant). */
    @Override
    public int chargeFrames(PlayerId playerId, int actionIndex) {
        int slot = PlayerActionIndex.skillSlot(actionIndex);
        PlayerRuntimeState member = partyMember(playerId);
        if (slot < 0 || member == null) {
            return 0;
        }
        return Math.max(0, ActiveSkillBalanceConfig.skill(member.shape, slot).chargeFrames);
    }

    /** A charge is held on only while the bot stands and nothing is about to hit where it stands. */
    @Override
    public boolean continueCharge(PlayerId playerId, int actionIndex, int chargeFrames, int maximumCharge) {
        PlayerRuntimeState member = partyMember(playerId);
        return member != null && !member.defeated
                && AutonomousChargeDecisionService.canFinish(member, maximumCharge, gameWorld.enemyTelegraphs,
                        combat.runtime.bossTelegraphs, semantics.activeEntities());
    }

    /** Shape changes reach the bot's body; level changes unlock its actions through the profile. */
    @Override
    public void profileChanged(AuthoritativeBotController.BotProfile profile) {
        PlayerRuntimeState member = partyMember(profile.playerId());
        if (member != null) {
            ShapeChoice shape = GameConfigurationSupport.botShape(profile);
            if (member.shape != shape) {
                member.shape = shape;
                member.shapeResource = Math.min(member.shapeResource, member.maxShape());
                member.colorResource = Math.min(member.colorResource, member.maxColor());
            }
        }
    }

    // =====================================================================================
    // Party roster: joining, command application, per-tick upkeep, hash
    // =====================================================================================

    PlayerRuntimeState partyMember(PlayerId playerId) {
        return playerId != null && partyRoster.orderedIds().contains(playerId)
                ? partyRoster.require(playerId).state() : null;
    }

    /** Registers a member (bot or remote player) beside the party leader; a rejoin replaces its old body. */
    PlayerRuntimeState joinPartyMember(PlayerId playerId, ShapeChoice shape) {
        leavePartyMember(playerId);
        PlayerRuntimeState member = new PlayerRuntimeState(playerId, shape);
        placeBesideLeader(member);
        partyRoster.register(playerId, member, frame -> applyPartyMemberFrame(member, frame),
                GamePanel::validatePartyMember);
        return member;
    }

    void leavePartyMember(PlayerId playerId) {
        if (partyRoster.orderedIds().contains(playerId)) {
            partyRoster.remove(playerId);
            if (dedicatedFrontend == null) {
                // The leaver's drops on the ground would have no one to pick them up: P1 takes them over.
                combat.runtime.reclaimGearDrops(playerId, PlayerId.LOCAL);
            }
        }
    }

    /** Members spread round the leader (P1, or the first member on a dedicated host) on open floor. */
    void placeBesideLeader(PlayerRuntimeState member) {
        double[] leader = partyLeaderPosition();
        double angle = member.id.value() * (Math.PI / 2.0);
        double[] open = mapCols > 0
                ? nearestOpenWorldPoint(leader[0] + Math.cos(angle) * 42.0, leader[1] + Math.sin(angle) * 42.0,
                        playerRadius)
                : null;
        member.x = open != null ? open[0] : leader[0];
        member.y = open != null ? open[1] : leader[1];
        member.movement.dashInvulnerabilityTimer = 0;
    }

    double[] partyLeaderPosition() {
        if (dedicatedFrontend == null) {
            return new double[] {playerX, playerY};
        }
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            if (member.x != 0.0 || member.y != 0.0) {
                return new double[] {member.x, member.y};
            }
        }
        return new double[] {playerX, playerY};
    }

    static void validatePartyMember(PlayerRuntimeState member) {
        if (!Double.isFinite(member.x) || !Double.isFinite(member.y)
                || !Double.isFinite(member.shapeResource) || !Double.isFinite(member.colorResource)) {
            throw new IllegalStateException("party member " + member.id.value() + " left the finite world");
        }
        if (member.shapeResource < 0.0 || member.colorResource < 0.0) {
            throw new IllegalStateException("party member " + member.id.value() + " has negative resources");
        }
    }

    /** Roster order of the authoritative step: P1 (unless dedicated) then the party in id order. */
    List<PlayerId> authoritativePlayerOrder() {
        List<PlayerId> members = partyRoster.orderedIds();
        if (dedicatedFrontend != null) {
            return members;
        }
        List<PlayerId> order = new ArrayList<>(members.size() + 1);
        order.add(PlayerId.LOCAL);
        for (PlayerId id : members) {
            if (!PlayerId.LOCAL.equals(id)) {
                order.add(id);
            }
        }
        return order;
    }

    /**
     * WorldPorts.applyPlayerCommand, first: frames of party members go to their roster context
     * (true: handled). P1's frame only feeds the revive hold here and stays with P1's own path.
     */
    boolean applyPartyMemberCommand(PlayerCommandFrame command) {
        if (!partyRoster.orderedIds().contains(command.playerId())) {
            if (PlayerId.LOCAL.equals(command.playerId()) && partyRoster.size() > 0) {
                PlayerRuntimeState revived = partyRevives.tick(command, partyParticipants());
                if (revived != null) {
                    onPartyMemberRevived(revived);
                }
            }
            return false;
        }
        partyRoster.apply(command);
        return true;
    }

    /**
     * One member's frame: revive holds, movement through the world's collision, dash, and the skill
     * actions. Bot frames carry instant casts as held bits and charges as repeated trigger bits
     * (BotCommandSource); a charge is released when its trigger stops.
     */
    void applyPartyMemberFrame(PlayerRuntimeState member, PlayerCommandFrame frame) {
        long reviveHeld = frame.actionPressed(PlayerActionIndex.REVIVE)
                ? PlayerCommandFrame.setAction(frame.heldActions(), PlayerActionIndex.REVIVE) : frame.heldActions();
        PlayerCommandFrame reviveFrame = new PlayerCommandFrame(frame.playerId(), frame.tick(), frame.sequence(),
                frame.moveXQuantized(), frame.moveYQuantized(), frame.aimWorldXQuantized(), frame.aimWorldYQuantized(),
                reviveHeld, frame.pressedActions());
        if (frame.tick() != movingTick) {
            movingMembers.clear();
            movingTick = frame.tick();
        }
        PlayerRuntimeState revived = partyRevives.tick(reviveFrame, partyParticipants());
        if (revived != null) {
            onPartyMemberRevived(revived);
        }
        if (member.defeated || member.condition.stunTimer > 0) {
            return;
        }
        movementCommands.update(frame, new MemberMovement(member));
        if (frame.actionHeld(PlayerActionIndex.DASH) && member.movement.dashCooldown <= 0) {
            dashPartyMember(member, frame.moveX(), frame.moveY());
        }
        BotBrain brain = botBrains.get(member.id);
        for (int slot = 0; slot < SKILL_ACTIONS.length; slot++) {
            int action = SKILL_ACTIONS[slot];
            if (frame.actionHeld(action) && !frame.actionPressed(action)) {
                castPartyMemberSkill(member, slot, frame.aimWorldX(), frame.aimWorldY(), 1.0);
            }
            if (brain == null) {
                if (frame.actionPressed(action)) {
                    castPartyMemberSkill(member, slot, frame.aimWorldX(), frame.aimWorldY(), 1.0);
                }
            } else if (frame.actionPressed(action)) {
                brain.chargeTicks[slot]++;
            } else if (brain.chargeTicks[slot] > 0) {
                int frames = Math.max(1, ActiveSkillBalanceConfig.skill(member.shape, slot).chargeFrames);
                castPartyMemberSkill(member, slot, frame.aimWorldX(), frame.aimWorldY(),
                        Math.min(1.0, brain.chargeTicks[slot] / (double) frames));
                brain.chargeTicks[slot] = 0;
            }
        }
    }

    /** A dash: a burst along the movement (or facing) with invulnerability, then the shape's cooldown. */
    void dashPartyMember(PlayerRuntimeState member, double moveX, double moveY) {
        double length = Math.hypot(moveX, moveY);
        double dirX = length > 0.01 ? moveX / length : member.facingX;
        double dirY = length > 0.01 ? moveY / length : member.facingY;
        MemberMovement mover = new MemberMovement(member);
        for (int step = 0; step < 8; step++) {
            mover.move(dirX * 9.0, dirY * 9.0);
        }
        member.movement.dashInvulnerabilityTimer = Math.max(member.movement.dashInvulnerabilityTimer, 14);
        member.movement.dashCooldown = 90;
    }

    /**
     * A party member's cast: the shape's action for the slot compiled by the action runtime, built
     * into semantic entities owned by that player. Needs the slot unlocked at the member's level,
     * the cooldown run out and the colour cost paid.
     */
    boolean castPartyMemberSkill(PlayerRuntimeState member, int slot, double aimX, double aimY, double chargeRatio) {
        if (slot < 0 || slot >= member.skillCooldowns.length || member.skillCooldowns[slot] > 0) {
            return false;
        }
        ActiveSkillBalanceConfig.SkillTuning tuning = ActiveSkillBalanceConfig.skill(member.shape, slot);
        if (partyMemberLevel(member.id) < tuning.unlockLevel || member.colorResource < tuning.colorCost) {
            return false;
        }
        if (partyActionSystem == null) {
            partyActionSystem = actionRuntime;
        }
        ActionRuntimeGameSystem.CompiledAction compiled = partyActionSystem.compilePlayerAction(member.shape, slot, null);
        if (!compiled.recipeFound || compiled.commands.isEmpty()) {
            return false;
        }
        double base = CharacterBuildSupport.startingStrikeDamage(member.shape,
                member.primaryValue(PrimaryStat.RED), 0, 0);
        double damage = ChargedActionRuntime.scaledDamage(tuning, base, chargeRatio);
        List<SemanticActionEntity> created = SemanticActionEntityFactory.createAll(compiled.commands,
                new MemberCast(member, compiled.actionId, aimX, aimY, damage, chargeRatio));
        for (SemanticActionEntity entity : created) {
            entity.sourcePlayerId = member.id;
            makeRoomFor(entity);
        }
        semantics.addAll(created);
        BotBrain brain = botBrains.get(member.id);
        if (brain != null) {
            brain.recordCast(slot, tuning.colorCost / Math.max(1.0, member.maxColor()));
        }
        member.colorResource = Math.max(0.0, member.colorResource - tuning.colorCost);
        member.skillCooldowns[slot] = Math.max(1, tuning.cooldownFrames);
        double fx = aimX - member.x;
        double fy = aimY - member.y;
        double length = Math.hypot(fx, fy);
        if (length > 1e-6) {
            member.facingX = fx / length;
            member.facingY = fy / length;
        }
        return !created.isEmpty();
    }

    int partyMemberLevel(PlayerId playerId) {
        PlayerRuntimeState member = partyMember(playerId);
        if (member != null && !botBrains.containsKey(playerId)) {
            return member.level;
        }
        for (AuthoritativeBotController.BotProfile profile : bots.profiles()) {
            if (profile.playerId().equals(playerId)) {
                return profile.level();
            }
        }
        return PlayerId.LOCAL.equals(playerId) ? level : 1;
    }

    /**
     * WorldPorts.simulateWorld (after the world step): cooldowns, regeneration, dash timers, the
     * revive/defeat bookkeeping and map changes of the party. Also moves a cleared map on in
     * headless attempts and under AUTO-PLAY.
     */
    void simulatePartyMembers(long simulationTick) {
        if (partyMapSeed != campaign.mapSeed) {
            // A new map: every member arrives beside the leader.
            partyMapSeed = campaign.mapSeed;
            mapClearedTicks = 0;
            for (PlayerRuntimeState member : partyRoster.orderedStates()) {
                placeBesideLeader(member);
            }
            for (BotBrain brain : botBrains.values()) {
                brain.clear();
            }
            localBrain.clear();
        }
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            for (int slot = 0; slot < member.skillCooldowns.length; slot++) {
                if (member.skillCooldowns[slot] > 0) {
                    member.skillCooldowns[slot]--;
                }
            }
            if (member.movement.dashCooldown > 0) {
                member.movement.dashCooldown--;
            }
            if (member.movement.dashInvulnerabilityTimer > 0) {
                member.movement.dashInvulnerabilityTimer--;
            }
            member.damageCooldown = Math.max(0, member.damageCooldown - 1);
            member.condition.tickTimers();
            member.gearDefense.tick(member.combatStats());
            if (viralTickDue(member.condition)) {
                damagePartyMember(member, member.maxShape() * 0.01 * member.condition.viralStacks);
            }
            if (!member.defeated) {
                if (member.condition.healingSuppressionTimer <= 0) {
                    member.shapeResource = Math.min(member.maxShape(),
                            member.shapeResource + PlayerResourceBalance.BASE_SHAPE_REGEN_PER_SECOND / 60.0);
                }
                member.colorResource = Math.min(member.maxColor(),
                        member.colorResource + PlayerResourceBalance.BASE_COLOR_REGEN_PER_SECOND / 60.0);
                world.dropPickups.collectNearbyGear(gameWorld.gearDrops, new MemberPickup(member), pickupRadius());
            }
            if (member.consumeDefeatEvent()) {
                showStatus(bots.displayName(member.id) + " is down");
            }
        }
        if ((headlessAttemptActive || botAutoPlay) && dedicatedFrontend == null) {
            progressClearedMap();
        }
        if (localAutopilotActive() && unspentSkillPoints > 0 && simulationTick % 60L == 0L) {
            spendAutopilotPassivePoint();
        }
    }

    /**
     * P1's bot spends a passive point: candidates ranked by BotPassiveUtility (doubled when P1
     * is hurt), bought through the passive board (first one it accepts); the review goes to the trace.
     */
    void spendAutopilotPassivePoint() {
        boolean defend = shapeResource < maxShape * 0.5;
        List<BotBuildDecisionTrace.BuildCandidate> candidates = new ArrayList<>();
        for (int index = 0; index < skillTree.length; index++) {
            SkillNode node = skillTree[index];
            if (node != null && !node.purchased) {
                candidates.add(new BotBuildDecisionTrace.BuildCandidate(index, node.name,
                        BotPassiveUtility.defensivePreference(node, defend)));
            }
        }
        candidates.sort((a, b) -> a.score() != b.score() ? Double.compare(b.score(), a.score())
                : Integer.compare(a.index(), b.index()));
        int before = unspentSkillPoints;
        int previousSelection = passiveWorkspace.selectedNode;
        for (BotBuildDecisionTrace.BuildCandidate candidate : candidates) {
            passiveWorkspace.selectedNode = candidate.index();
            buySelectedSkillNode();
            if (unspentSkillPoints < before) {
                localBuildTrace.build("passive", candidates, candidate.index(), candidates.get(0).score());
                lastAutopilotPassive = candidate.name();
                break;
            }
        }
        passiveWorkspace.selectedNode = previousSelection;
    }

    /** Damage to a party member from the combat area (enemies, hazards); defeat at zero shape. */
    void damagePartyMember(PlayerRuntimeState member, double amount) {
        if (member.defeated || amount <= 0.0 || member.movement.dashInvulnerabilityTimer > 0) {
            return;
        }
        // The member's own build defends as P1's does in takeEnemyDamage (P1's cues, log and Reserve Lattice aside).
        CompiledCombatStats stats = member.combatStats();
        double damage = incomingAfterGuard(amount, member.condition, member.semanticStates, stats);
        if (stats.negateChance > 0.0 && random.nextDouble() < stats.negateChance) {
            if (stats.negatedHitsRestoreShape && member.condition.healingSuppressionTimer <= 0) {
                member.shapeResource = Math.min(member.maxShape(), member.shapeResource + member.maxShape() * 0.01);
            }
            return;
        }
        damage = member.gearDefense.applyDefensiveCritical(damage, false, member.shapeResource / member.maxShape(),
                random::nextDouble, stats).damage();
        PlayerGearDefenseService.ShieldResult shield = member.gearDefense.absorbWithBarrierEfficiency(damage,
                member.condition.temporaryShield, stats.shieldedDamageReduction);
        member.condition.temporaryShield = shield.shield();
        damage = distributedShape.redirect(shield.damage(), member.x, member.y, member.maxShape(),
                stats.passiveDistributedShape, semantics.activeEntities()).playerDamage();
        if (damage <= 0.0) {
            return;
        }
        member.shapeResource = Math.max(0.0, member.shapeResource - damage);
        BotBrain brain = botBrains.get(member.id);
        if (brain != null) {
            brain.learning.taken(damage / Math.max(1.0, member.maxShape()));
        }
        if (member.shapeResource <= 0.0) {
            member.defeated = true;
        }
    }

    /** Everyone the revive coordinator may stand up or use as a reviver, P1 included. */
    List<PlayerRuntimeState> partyParticipants() {
        List<PlayerRuntimeState> participants = new ArrayList<>(partyRoster.size() + 1);
        if (dedicatedFrontend == null) {
            participants.add(syncLocalMirror());
        }
        participants.addAll(partyRoster.orderedStates());
        return participants;
    }

    void onPartyMemberRevived(PlayerRuntimeState revived) {
        if (revived == localMirror) {
            playerDefeated = false;
            shapeResource = maxShape * PartyReviveCoordinator.REVIVED_SHAPE_RATIO;
            colorResource = maxColor * PartyReviveCoordinator.REVIVED_COLOR_RATIO;
            movement.dashInvulnerabilityTimer = Math.max(movement.dashInvulnerabilityTimer,
                    PartyReviveCoordinator.REVIVE_PROTECTION_TICKS);
            if (ui.state == GameState.DYING) {
                ui.state = GameState.PLAYING;
            }
        }
        showStatus(bots.displayName(revived.id) + " is back up");
    }

    /** True once nobody of the party stands: the attempt (or run) is lost. */
    boolean partyDefeated() {
        boolean anyone = false;
        if (dedicatedFrontend == null) {
            if (!playerDefeated) {
                return false;
            }
            anyone = true;
        }
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            if (!member.defeated) {
                return false;
            }
            anyone = true;
        }
        return anyone;
    }

    /** Mixed into WorldPorts.authoritativeStateHash: every member's body, resources and cooldowns. */
    long partyStateHash(long hash) {
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            hash = DeterministicStateHash.mix(hash, member.id.value());
            hash = DeterministicStateHash.mix(hash, Double.doubleToLongBits(member.x));
            hash = DeterministicStateHash.mix(hash, Double.doubleToLongBits(member.y));
            hash = DeterministicStateHash.mix(hash, Double.doubleToLongBits(member.shapeResource));
            hash = DeterministicStateHash.mix(hash, Double.doubleToLongBits(member.colorResource));
            hash = DeterministicStateHash.mix(hash, member.defeated ? 1L : 0L);
            hash = DeterministicStateHash.mix(hash, movingMembers.contains(member.id) ? 1L : 0L);
            for (int cooldown : member.skillCooldowns) {
                hash = DeterministicStateHash.mix(hash, cooldown);
            }
        }
        hash = DeterministicStateHash.mix(hash, semantics.activeEntities().size());
        return DeterministicStateHash.mix(hash, playerDefeated ? 1L : 0L);
    }

    /**
     * The map counts as done when its boss fell (BossDefeatRuntime clears boss and sets bossDefeated),
     * or (no boss) when the director's budget and enemies are spent.
     */
    boolean currentMapComplete() {
        if (mapCols <= 0 || campaign.inNexus) {
            return false;
        }
        return bossDefeated || boss == null && director.isMapComplete(this);
    }

    WorldPortal forwardPortal() {
        WorldPortal best = null;
        for (WorldPortal candidate : gameWorld.worldPortals) {
            if (!candidate.nexusReturn && candidate.targetDepth > campaign.mapDepth
                    && (best == null || candidate.targetDepth < best.targetDepth)) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * A cleared map of a bot-run party: the autonomous portal progression opens the forward portal
     * and the bots walk into it (the brain's objective); if no portal can be opened, the party goes
     * one depth down after a short hold so the attempt never stalls on a cleared map.
     */
    void progressClearedMap() {
        if (!currentMapComplete() || ui.state != GameState.PLAYING) {
            mapClearedTicks = 0;
            return;
        }
        mapClearedTicks++;
        // Area G stages the next trunk route and opens its world portal beside P1, once per map;
        // P1's bot walks into it. Only when no portal could be opened does the party go down directly.
        updateAutonomousPortalProgression(true);
        WorldPortal exit = forwardPortal();
        if (exit == null && mapClearedTicks >= AUTO_PROGRESS_DELAY_TICKS) {
            advanceToNextDepth();
        } else if (exit != null && mapClearedTicks >= AUTO_PROGRESS_DELAY_TICKS * 8) {
            // A party that has not walked through its portal in twelve seconds is taken through.
            enterWorldPortal(exit);
        }
    }

    /** Generates the next depth (area B's map generation) and places the party at its start. */
    void advanceToNextDepth() {
        generateDepth(campaign.mapDepth + 1);
    }

    /** A fresh map at the depth from the run's map stream; the biome is drawn the way the first map's is. */
    void generateDepth(int depth) {
        long seed = mapRandom.nextLong();
        MapBiome biome = depth <= 1 ? MapBiome.PRISM_GALLERY
                : WorldMapGenerator.chooseMapBiome(new Random(seed ^ 0x42494f4d45L), true);
        generateMap(depth, seed, biome);
        mapClearedTicks = 0;
        updateCamera();
    }

    // =====================================================================================
    // The bot brain (report section 3)
    // =====================================================================================

    /**
     * One player's autonomy: escape from boss warnings and hazards, revive fallen members, pick a
     * combat target and an action (AutonomousCombatEvaluator), keep its preferred range or retreat
     * (BotRetreatPlanner, BotSpatialDefense), and otherwise travel: to the forward portal of a
     * cleared map, to unexplored rooms, or after the leader. Travel follows a tile path and gives
     * up on objectives that stall (BotNavigationProgress, BotExplorationProgress,
     * BotObjectiveCooldowns).
     */
    final class BotBrain {
        final BotSpatialDefense spatialDefense = new BotSpatialDefense();
        final BotRetreatPlanner retreat = new BotRetreatPlanner();
        final BotBossWarningResponse bossWarning = new BotBossWarningResponse();
        final BotNavigationProgress navigation = new BotNavigationProgress();
        final BotExplorationProgress exploration = new BotExplorationProgress();
        final BotObjectiveCooldowns objectives = new BotObjectiveCooldowns();
        final AutonomousCombatEvaluator.RuntimeContext combatContext =
                new AutonomousCombatEvaluator.RuntimeContext(SKILL_ACTIONS.length);
        final AutonomousCombatEvaluator.DecisionBuffer decision = new AutonomousCombatEvaluator.DecisionBuffer();
        final AutonomousCombatEvaluator.ActionProfile[] profiles =
                new AutonomousCombatEvaluator.ActionProfile[SKILL_ACTIONS.length];
        final int[] chargeTicks = new int[SKILL_ACTIONS.length];
        final BotOutcomeLearning learning = new BotOutcomeLearning();
        AutonomyPolicyWeights policy;
        AuthoritativeBotController.Personality policyPersonality;
        boolean learn;
        long brainTick;
        ShapeChoice profiledShape;
        int[] path = new int[0];
        int pathIndex;
        int pathGoal = -1;
        int pathAge;
        long objectiveKey = -1L;
        String objective = "idle";
        /** The enemy fought, the room explored and the enemy hunted: kept until done, so travel does not swing. */
        Enemy engaged;
        Rectangle exploreRoom;
        Enemy hunted;
        /** Beside the forward portal this tick: P1's bot presses ACTIVATE_PORTAL. */
        boolean atPortal;
        double strafeSign = 1.0;

        void clear() {
            retreat.clear();
            navigation.clear();
            exploration.clear();
            objectives.clear();
            java.util.Arrays.fill(chargeTicks, 0);
            if (policy != null) {
                learning.finishAll(policy, learn);
            }
            path = new int[0];
            pathIndex = 0;
            pathGoal = -1;
            objectiveKey = -1L;
            objective = "idle";
            engaged = null;
            exploreRoom = null;
            hunted = null;
            atPortal = false;
        }

        AuthoritativeBotController.Intent intent(PlayerRuntimeState self, double healthRatio, double colorRatio,
                int selfLevel, AuthoritativeBotController.AiStrength strength,
                AuthoritativeBotController.Personality personality) {
            objectives.advance();
            brainTick++;
            atPortal = false;
            if (policy == null || policyPersonality != personality) {
                policy = new AutonomyPolicyWeights(personality);
                policyPersonality = personality;
                learning.clear();
            }
            // Weaker bots keep their authored policy; average and stronger ones learn from outcomes.
            learn = strength != AuthoritativeBotController.AiStrength.NOVICE;
            learning.advance(brainTick, policy, learn);
            if (self.defeated) {
                objective = "down";
                return AuthoritativeBotController.Intent.IDLE;
            }
            List<SemanticActionEntity> hazards = semantics.activeEntities();
            double radius = ActorCollisionGeometry.boundingRadius(24.0, self.collisionSides());
            if (bossWarning.update(self.x, self.y, radius, combat.runtime.bossTelegraphs, hazards)) {
                objective = "evade";
                boolean dash = strength.ordinal() >= AuthoritativeBotController.AiStrength.EXPERT.ordinal()
                        && self.movement.dashCooldown <= 0;
                return new AuthoritativeBotController.Intent(bossWarning.moveX, bossWarning.moveY,
                        self.x + bossWarning.moveX * 96.0, self.y + bossWarning.moveY * 96.0, false, 0L, dash);
            }
            PlayerRuntimeState fallen = nearestFallenMate(self);
            Enemy target = nearestEnemy(self.x, self.y, BOT_ENGAGE_RANGE);
            // An enemy behind a wall with a long way round is left for later, not swung towards and away from.
            if (target != null && target != engaged && !withinWalkingReach(self, target)) {
                target = null;
            }
            // A fight goes on until its enemy falls, even where the path to it first leads out of range.
            if (target == null && engaged != null && engaged.shapeValue > 0.0 && !engaged.dead
                    && combat.runtime.enemies.contains(engaged)
                    && Math.hypot(engaged.x - self.x, engaged.y - self.y) <= BOT_ENGAGE_RANGE * 3.0) {
                target = engaged;
            }
            engaged = target;
            double targetX = target != null ? target.x : Double.NaN;
            double targetY = target != null ? target.y : Double.NaN;
            boolean bossTarget = false;
            if (boss != null && !bossDefeated && boss.shapeValue > 0.0
                    && (target == null || Math.hypot(boss.x - self.x, boss.y - self.y)
                            < Math.hypot(targetX - self.x, targetY - self.y))
                    && Math.hypot(boss.x - self.x, boss.y - self.y) <= BOT_ENGAGE_RANGE) {
                targetX = boss.x;
                targetY = boss.y;
                bossTarget = true;
            }
            if (fallen != null && (!Double.isFinite(targetX)
                    || Math.hypot(targetX - self.x, targetY - self.y) > 240.0)) {
                double distance = Math.hypot(fallen.x - self.x, fallen.y - self.y);
                objective = "revive P" + fallen.id.value();
                if (distance <= PartyReviveCoordinator.RANGE * 0.8) {
                    return new AuthoritativeBotController.Intent(0.0, 0.0, fallen.x, fallen.y, false, 0L, false, false,
                            true);
                }
                return travel(self, fallen.x, fallen.y, -1L, false);
            }
            if (Double.isFinite(targetX)) {
                return fight(self, healthRatio, colorRatio, selfLevel, strength, personality, targetX, targetY,
                        target, bossTarget, radius, hazards);
            }
            retreat.clear();
            return explore(self);
        }

        private AuthoritativeBotController.Intent fight(PlayerRuntimeState self, double healthRatio,
                double colorRatio, int selfLevel, AuthoritativeBotController.AiStrength strength,
                AuthoritativeBotController.Personality personality, double targetX, double targetY, Enemy target,
                boolean bossTarget, double radius, List<SemanticActionEntity> hazards) {
            double distance = Math.hypot(targetX - self.x, targetY - self.y);
            int nearby = 0;
            for (Enemy enemy : combat.runtime.enemies) {
                if (enemy.shapeValue > 0.0 && Math.hypot(enemy.x - self.x, enemy.y - self.y) <= 220.0) {
                    nearby++;
                }
            }
            int threatReasons = 0;
            double urgency = 0.0;
            for (EnemyTelegraph telegraph : gameWorld.enemyTelegraphs) {
                if (telegraph.windup > 0 && Math.hypot(telegraph.x - self.x, telegraph.y - self.y)
                        <= Math.max(telegraph.radius, telegraph.length) + radius + 24.0) {
                    threatReasons |= AutonomousCombatEvaluator.REASON_TELEGRAPH_PRESSURE;
                    urgency = Math.max(urgency, 0.7);
                }
            }
            for (SemanticActionEntity hazard : hazards) {
                // A field that carries nothing against players (an enemy's own bulwark) is no pressure.
                if (PlayerRuntimeState.isAutonomyHazard(hazard) && hazard.hasPlayerPayload()
                        && Math.hypot(hazard.x - self.x, hazard.y - self.y) <= Math.max(48.0, hazard.radius + 34.0)) {
                    threatReasons |= AutonomousCombatEvaluator.REASON_FIELD_PRESSURE;
                    urgency = Math.max(urgency, 0.85);
                }
            }
            if (healthRatio < 0.35) {
                threatReasons |= AutonomousCombatEvaluator.REASON_LOW_HEALTH;
            }
            urgency = Math.max(urgency, Math.min(1.0, nearby / 6.0));
            boolean priority = bossTarget || target != null && (target.elite || target.miniboss);
            combatContext.update(healthRatio, colorRatio, urgency, distance, nearby, priority, false, 0.0, 0.0, 0.0)
                    .survivability(self.movement.dashInvulnerabilityTimer > 0 ? 1.0 : 0.0, 0.0,
                            self.movement.dashCooldown <= 0)
                    .threatReasons(threatReasons)
                    .allowColorSpend(true);
            refreshProfiles(self);
            for (int slot = 0; slot < SKILL_ACTIONS.length; slot++) {
                ActiveSkillBalanceConfig.SkillTuning tuning = ActiveSkillBalanceConfig.skill(self.shape, slot);
                AutonomousCombatEvaluator.ActionProfile profile = profiles[slot];
                boolean inRange = profile != null && distance <= Math.max(48.0, profile.range() + 24.0);
                combatContext.actionState(slot, selfLevel >= tuning.unlockLevel,
                        self.skillCooldowns[slot] <= 0, self.colorResource >= tuning.colorCost, inRange);
            }
            AutonomousCombatEvaluator.evaluateInto(combatContext, profiles, strength, personality, policy, decision);
            long permitted = decision.hasAction() && decision.slot() >= 0 && decision.slot() < SKILL_ACTIONS.length
                    ? PlayerCommandFrame.setAction(0L, SKILL_ACTIONS[decision.slot()]) : 0L;
            double preferred = Math.max(48.0, decision.preferredRange());
            double moveX;
            double moveY;
            boolean dash = false;
            if (decision.stance() == AutonomousCombatEvaluator.Stance.RETREAT || healthRatio < 0.25) {
                objective = "retreat";
                double[] spot = retreat.select(collision, combat.runtime.currentRooms, combat.runtime.enemies,
                        objectives, self.x, self.y, self.facingX, self.facingY, TILE_SIZE, radius,
                        self.collisionSides());
                if (spot != null && Double.isFinite(spot[0]) && Double.isFinite(spot[1])) {
                    AuthoritativeBotController.Intent travel = travel(self, spot[0], spot[1], -1L, true);
                    moveX = travel.moveX();
                    moveY = travel.moveY();
                } else {
                    double away = Math.max(1e-6, distance);
                    moveX = (self.x - targetX) / away;
                    moveY = (self.y - targetY) / away;
                }
                dash = decision.pursuitDashRecommended() && self.movement.dashCooldown <= 0;
                // While retreating only a ready defensive or mobility action is worth its cost.
                permitted = 0L;
                for (int slot = 0; slot < SKILL_ACTIONS.length; slot++) {
                    if (selfLevel >= ActiveSkillBalanceConfig.skill(self.shape, slot).unlockLevel
                            && BotActionEligibility.retreat(profiles[slot], self.skillCooldowns[slot])) {
                        permitted = PlayerCommandFrame.setAction(0L, SKILL_ACTIONS[slot]);
                        break;
                    }
                }
            } else {
                objective = bossTarget ? "boss" : "fight";
                retreat.clear();
                double dx = (targetX - self.x) / Math.max(1e-6, distance);
                double dy = (targetY - self.y) / Math.max(1e-6, distance);
                if (distance > preferred) {
                    AuthoritativeBotController.Intent travel = travel(self, targetX, targetY, -1L, true);
                    moveX = travel.moveX();
                    moveY = travel.moveY();
                    dash = decision.pursuitDashRecommended() && self.movement.dashCooldown <= 0
                            && distance > preferred * 2.0;
                } else if (distance < preferred * 0.6) {
                    moveX = -dx;
                    moveY = -dy;
                } else {
                    // Circle the target; a wall in the way turns the circling round.
                    if (isBlockedWorld(self.x - dy * strafeSign * 24.0, self.y + dx * strafeSign * 24.0, radius)) {
                        strafeSign = -strafeSign;
                    }
                    moveX = -dy * strafeSign * 0.6;
                    moveY = dx * strafeSign * 0.6;
                }
            }
            AuthoritativeBotController.Intent intent = new AuthoritativeBotController.Intent(moveX, moveY,
                    targetX, targetY, true, permitted, dash);
            return spatialDefense.defend(self, intent, self.movement.dashCooldown <= 0 ? 2 : 0,
                    world.semanticInteractors, (x, y) -> !isBlockedWorld(x, y, radius));
        }

        /** True when the tile path to the enemy is at most twice the engage range (or either end is off the grid). */
        private boolean withinWalkingReach(PlayerRuntimeState self, Enemy enemy) {
            int start = tileIndex(self.x, self.y);
            int goal = tileIndex(enemy.x, enemy.y);
            if (start < 0 || goal < 0) {
                return true;
            }
            int steps = tilePath(start, goal).length;
            return steps > 0 && steps * (double) TILE_SIZE <= BOT_ENGAGE_RANGE * 2.0;
        }

        /** Action features of the shape's six slots, rebuilt when the shape changes. */
        private void refreshProfiles(PlayerRuntimeState self) {
            if (profiledShape == self.shape) {
                return;
            }
            profiledShape = self.shape;
            if (partyActionSystem == null) {
                partyActionSystem = actionRuntime;
            }
            double maxColor = Math.max(1.0, self.maxColor());
            for (int slot = 0; slot < SKILL_ACTIONS.length; slot++) {
                ActionRuntimeGameSystem.CompiledAction compiled = partyActionSystem.compilePlayerAction(self.shape, slot, null);
                profiles[slot] = compiled.recipeFound
                        ? ActiveSkillMetadataService.tacticalProfile(slot, compiled.commands,
                                ActiveSkillBalanceConfig.skill(self.shape, slot).colorCost, maxColor)
                        : null;
            }
        }

        /** No enemy in reach: the forward portal of a cleared map, then unexplored rooms, then the leader. */
        private AuthoritativeBotController.Intent explore(PlayerRuntimeState self) {
            WorldPortal exit = currentMapComplete() ? forwardPortal() : null;
            atPortal = false;
            if (exit != null) {
                objective = "portal";
                if (Math.hypot(exit.x - self.x, exit.y - self.y) <= TILE_SIZE * 1.5) {
                    atPortal = true;
                    return new AuthoritativeBotController.Intent(0.0, 0.0, exit.x, exit.y, false, 0L, false, true);
                }
                return travel(self, exit.x, exit.y, BotObjectiveCooldowns.key(BotObjectiveCooldowns.Kind.PORTAL,
                        exit.x, exit.y), false);
            }
            Rectangle room = nearestUnexploredRoom(self);
            exploreRoom = room;
            if (room != null) {
                double roomX = (room.getCenterX() + 0.5) * TILE_SIZE;
                double roomY = (room.getCenterY() + 0.5) * TILE_SIZE;
                long key = BotObjectiveCooldowns.key(BotObjectiveCooldowns.Kind.ROOM, roomX, roomY);
                objective = "explore";
                long explorationRevision = exploredTileCount();
                if (exploration.stalled(explorationRevision, combat.runtime.enemies.size(), key, true)) {
                    for (long stalled : exploration.objectives()) {
                        objectives.reject(stalled, BotObjectiveCooldowns.RETRY_TICKS * 2);
                    }
                    exploration.clear();
                }
                return travel(self, roomX, roomY, key, false);
            }
            // Every room seen and the map still open: go after the enemies (or the boss) left beyond engage
            // range, one at a time.
            if (hunted == null || hunted.dead || hunted.shapeValue <= 0.0 || !combat.runtime.enemies.contains(hunted)) {
                hunted = nearestEnemy(self.x, self.y, Double.MAX_VALUE);
            }
            if (hunted != null || boss != null && !bossDefeated && boss.shapeValue > 0.0) {
                objective = "hunt";
                return travel(self, hunted != null ? hunted.x : boss.x, hunted != null ? hunted.y : boss.y, -1L, false);
            }
            double[] leader = PlayerId.LOCAL.equals(self.id) || dedicatedFrontend != null
                    ? new double[] {self.x, self.y} : partyLeaderPosition();
            if (Math.hypot(leader[0] - self.x, leader[1] - self.y) > BOT_FOLLOW_DISTANCE) {
                objective = "follow";
                return travel(self, leader[0], leader[1], BotObjectiveCooldowns.key(
                        BotObjectiveCooldowns.Kind.FOLLOW, leader[0], leader[1]), false);
            }
            objective = "hold";
            return new AuthoritativeBotController.Intent(0.0, 0.0, self.x + self.facingX * 64.0,
                    self.y + self.facingY * 64.0, false);
        }

        /**
         * Moves along a breadth-first tile path to the goal (refreshed when the goal tile changes
         * or every 30 ticks); an objective whose travel stalls is put on cooldown.
         */
        private AuthoritativeBotController.Intent travel(PlayerRuntimeState self, double goalX, double goalY,
                long key, boolean urgent) {
            int goal = tileIndex(goalX, goalY);
            int start = tileIndex(self.x, self.y);
            if (goal >= 0 && start >= 0 && (goal != pathGoal || ++pathAge > 30 || pathIndex >= path.length)) {
                path = tilePath(start, goal);
                pathIndex = 0;
                pathGoal = goal;
                pathAge = 0;
            }
            double waypointX = goalX;
            double waypointY = goalY;
            while (pathIndex < path.length) {
                double wx = (path[pathIndex] % mapCols + 0.5) * TILE_SIZE;
                double wy = (path[pathIndex] / mapCols + 0.5) * TILE_SIZE;
                if (Math.hypot(wx - self.x, wy - self.y) > TILE_SIZE * 0.6 || pathIndex == path.length - 1) {
                    waypointX = wx;
                    waypointY = wy;
                    break;
                }
                pathIndex++;
            }
            if (pathIndex >= path.length - 1 && Math.hypot(goalX - self.x, goalY - self.y) < TILE_SIZE * 1.5) {
                waypointX = goalX;
                waypointY = goalY;
            }
            if (key >= 0L && !urgent && navigation.stalled(self.x, self.y, tileIndex(self.x, self.y), key, true)) {
                for (long stalled : navigation.objectives()) {
                    objectives.reject(stalled);
                }
                navigation.clear();
                path = new int[0];
                pathGoal = -1;
            }
            objectiveKey = key;
            double dx = waypointX - self.x;
            double dy = waypointY - self.y;
            double length = Math.hypot(dx, dy);
            if (length < 1e-6) {
                return new AuthoritativeBotController.Intent(0.0, 0.0, goalX, goalY, false);
            }
            return new AuthoritativeBotController.Intent(dx / length, dy / length, goalX, goalY, false);
        }

        private Rectangle nearestUnexploredRoom(PlayerRuntimeState self) {
            Rectangle best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Rectangle room : combat.runtime.currentRooms) {
                int col = (int) room.getCenterX();
                int row = (int) room.getCenterY();
                if (row < 0 || col < 0 || row >= exploredTiles.length || col >= exploredTiles[row].length
                        || exploredTiles[row][col]) {
                    continue;
                }
                double x = (col + 0.5) * TILE_SIZE;
                double y = (row + 0.5) * TILE_SIZE;
                if (objectives.contains(BotObjectiveCooldowns.key(BotObjectiveCooldowns.Kind.ROOM,
                        (room.getCenterX() + 0.5) * TILE_SIZE, (room.getCenterY() + 0.5) * TILE_SIZE))) {
                    continue;
                }
                if (room == exploreRoom) {
                    return room;
                }
                double distance = Math.hypot(x - self.x, y - self.y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = room;
                }
            }
            return best;
        }

        /** A cast the brain chose: opens or joins the slot's outcome window with the action's features. */
        void recordCast(int slot, double colorCostRatio) {
            AutonomousCombatEvaluator.ActionProfile profile = slot >= 0 && slot < profiles.length ? profiles[slot] : null;
            if (profile == null || policy == null) {
                return;
            }
            double[] features = {
                profile.damage(), profile.area(), profile.defense(), profile.control(), profile.mobility(),
                profile.knockback(), profile.geometry(), 1.0 - profile.colorCostRatio(), profile.firingLane(),
                profile.persistence(), profile.setup()
            };
            learning.cast(slot, brainTick, colorCostRatio, features, policy, learn);
        }

        String navigationText(PlayerRuntimeState self) {
            return objective + " at " + Math.round(self.x) + "," + Math.round(self.y)
                    + (objectiveKey >= 0L ? " goal " + Long.toHexString(objectiveKey) : "");
        }
    }

    /**
     * The party's other bodies (called from drawPlayer, under P1): the shape with its damage
     * cracks and facing, dimmed while down, with the member's name above it.
     */
    void drawPartyMembers(Graphics2D g, double cameraX, double cameraY) {
        g.setFont(new Font("Arial", Font.BOLD, 11));
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            if (!isWorldVisible(member.x, member.y, playerSize() + 24, cameraX, cameraY)) {
                continue;
            }
            double damage = clamp(1.0 - member.shapeResource / Math.max(1.0, member.maxShape()), 0.0, 1.0);
            Color color = shapeColor(member.shape);
            if (member.defeated) {
                color = new Color(color.getRed() / 2, color.getGreen() / 2, color.getBlue() / 2, 150);
            }
            shapeSprites.drawShape(g, member.shape, member.x - cameraX, member.y - cameraY, playerSize(), 1.0, 1.0,
                    color, Math.atan2(member.facingY, member.facingX), true, damage, false, gameTick);
            String name = dedicatedFrontend == null ? partyMemberName(member.id) : "P" + member.id.value();
            int width = g.getFontMetrics().stringWidth(name);
            g.setColor(new Color(235, 240, 245, member.defeated ? 130 : 220));
            g.drawString(name, (int) Math.round(member.x - cameraX - width / 2.0),
                    (int) Math.round(member.y - cameraY - playerSize() - 8));
        }
    }

    PlayerRuntimeState nearestFallenMate(PlayerRuntimeState self) {
        PlayerRuntimeState best = null;
        double bestDistance = Double.MAX_VALUE;
        for (PlayerRuntimeState mate : partyParticipants()) {
            if (mate == self || mate.id.equals(self.id) || !mate.defeated || !mate.availableForRevive()) {
                continue;
            }
            double distance = Math.hypot(mate.x - self.x, mate.y - self.y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = mate;
            }
        }
        return best;
    }

    Enemy nearestEnemy(double x, double y, double range) {
        Enemy best = null;
        double bestDistance = range;
        for (Enemy enemy : combat.runtime.enemies) {
            if (enemy.shapeValue <= 0.0) {
                continue;
            }
            double distance = Math.hypot(enemy.x - x, enemy.y - y);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = enemy;
            }
        }
        return best;
    }

    int tileIndex(double x, double y) {
        int col = (int) Math.floor(x / TILE_SIZE);
        int row = (int) Math.floor(y / TILE_SIZE);
        if (mapCols <= 0 || col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return -1;
        }
        return row * mapCols + col;
    }

    long exploredTileCount() {
        long count = 0L;
        for (boolean[] row : exploredTiles) {
            for (boolean explored : row) {
                if (explored) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Breadth-first path over open tiles (4-neighbour), start excluded; empty when unreachable. */
    int[] tilePath(int start, int goal) {
        if (start == goal || mapCols <= 0) {
            return new int[] {goal};
        }
        int size = mapCols * mapRows;
        int[] previous = new int[size];
        java.util.Arrays.fill(previous, -2);
        int[] queue = new int[size];
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        previous[start] = -1;
        int[] steps = {1, -1, mapCols, -mapCols};
        while (head < tail) {
            int current = queue[head++];
            if (current == goal) {
                break;
            }
            for (int step : steps) {
                int next = current + step;
                if (next < 0 || next >= size || previous[next] != -2
                        || (step == 1 && next % mapCols == 0) || (step == -1 && current % mapCols == 0)) {
                    continue;
                }
                int row = next / mapCols;
                int col = next % mapCols;
                if (next != goal && (row >= blockedTiles.length || blockedTiles[row][col])) {
                    continue;
                }
                previous[next] = current;
                queue[tail++] = next;
            }
        }
        if (previous[goal] == -2) {
            return new int[0];
        }
        int length = 0;
        for (int at = goal; at != start; at = previous[at]) {
            length++;
        }
        int[] path = new int[length];
        for (int at = goal, index = length - 1; at != start; at = previous[at], index--) {
            path[index] = at;
        }
        return path;
    }

    /** Movement context of one party member: the same movement system and collision as P1. */
    final class MemberMovement implements PlayerMovementCommandSystem.Context {
        private final PlayerRuntimeState member;

        MemberMovement(PlayerRuntimeState member) {
            this.member = member;
        }

        @Override public double playerX() { return member.x; }
        @Override public double playerY() { return member.y; }
        @Override public double moveSpeed() { return BASE_MOVE_SPEED * (member.condition.slowTimer > 0 ? 0.6 : 1.0); }
        /** Floor surfaces under the member's tile steer its momentum like P1's. */
        @Override
        public int solventIntensity() {
            return surfaceIntensity(WorldSurfaceRuntime.Kind.SOLVENT);
        }

        @Override
        public boolean onResin() {
            return surfaceIntensity(WorldSurfaceRuntime.Kind.RESIN) > 0;
        }

        @Override
        public int resinIntensity() {
            return surfaceIntensity(WorldSurfaceRuntime.Kind.RESIN);
        }

        private int surfaceIntensity(WorldSurfaceRuntime.Kind kind) {
            int row = (int) Math.floor(member.y / TILE_SIZE);
            int col = (int) Math.floor(member.x / TILE_SIZE);
            return row < 0 || col < 0 || row >= mapRows || col >= mapCols ? 0 : world.surfaces.intensity(row, col, kind);
        }

        @Override public double momentumX() { return member.movement.surfaceMomentumX; }
        @Override public double momentumY() { return member.movement.surfaceMomentumY; }

        @Override
        public void setMomentum(double x, double y) {
            member.movement.surfaceMomentumX = x;
            member.movement.surfaceMomentumY = y;
        }

        @Override
        public void move(double dx, double dy) {
            if (dx != 0.0 && !isBlockedWorld(member.x + dx, member.y, playerRadius)) {
                member.x += dx;
            }
            if (dy != 0.0 && !isBlockedWorld(member.x, member.y + dy, playerRadius)) {
                member.y += dy;
            }
        }

        @Override
        public void face(double x, double y) {
            double length = Math.hypot(x, y);
            if (length > 1e-9) {
                member.facingX = x / length;
                member.facingY = y / length;
            }
        }

        @Override
        public void markMoving() {
            movingMembers.add(member.id);
        }
    }

    /** Inputs of a party member's cast for SemanticActionEntityFactory. */
    static final class MemberCast implements SemanticActionEntityFactory.Context {
        private final PlayerRuntimeState member;
        private final String actionId;
        private final double aimX;
        private final double aimY;
        /** The unit direction to the aim point (the factory's aim), or the member's facing when it aims at itself. */
        private final double dirX;
        private final double dirY;
        private final double damage;
        private final double chargeRatio;

        MemberCast(PlayerRuntimeState member, String actionId, double aimX, double aimY, double damage,
                double chargeRatio) {
            this.member = member;
            this.actionId = actionId;
            this.aimX = aimX;
            this.aimY = aimY;
            double length = Math.hypot(aimX - member.x, aimY - member.y);
            this.dirX = length < 1e-6 ? member.facingX : (aimX - member.x) / length;
            this.dirY = length < 1e-6 ? member.facingY : (aimY - member.y) / length;
            this.damage = damage;
            this.chargeRatio = chargeRatio;
        }

        @Override public String actionId() { return actionId; }
        @Override public ShapeChoice selectedShape() { return member.shape; }
        @Override public double playerX() { return member.x; }
        @Override public double playerY() { return member.y; }
        @Override public double aimX() { return dirX; }
        @Override public double aimY() { return dirY; }
        @Override public double targetX() { return aimX; }
        @Override public double targetY() { return aimY; }
        @Override public double damage() { return damage; }
        @Override public double chargeRatio() { return chargeRatio; }
        @Override public boolean focusedBasic() { return false; }
        @Override public boolean reinforcedGuard() { return false; }
        @Override public int scaledProjectileDuration(int duration) { return duration; }
        @Override public String sourceName() { return "P" + member.id.value(); }
    }

    // =====================================================================================
    // The local player under bot control
    // =====================================================================================

    boolean localAutopilotActive() {
        return localAutopilot && dedicatedFrontend == null;
    }

    /** P1 as a PlayerRuntimeState for the bot helpers and the revive coordinator, synced from GamePanel's fields. */
    PlayerRuntimeState syncLocalMirror() {
        if (localMirror == null) {
            localMirror = new PlayerRuntimeState(PlayerId.LOCAL, selectedShape);
        }
        localMirror.shape = selectedShape;
        localMirror.x = playerX;
        localMirror.y = playerY;
        localMirror.facingX = facingX;
        localMirror.facingY = facingY;
        localMirror.defeated = playerDefeated;
        // The helpers compare against the mirror's own capacities, so the ratios carry over.
        localMirror.shapeResource = localMirror.maxShape() * (shapeResource / Math.max(1.0, maxShape));
        localMirror.colorResource = localMirror.maxColor() * (colorResource / Math.max(1.0, maxColor));
        localMirror.movement.dashCooldown = movement.dashCooldown;
        localMirror.movement.dashInvulnerabilityTimer = movement.dashInvulnerabilityTimer;
        for (int slot = 0; slot < localMirror.skillCooldowns.length; slot++) {
            localMirror.skillCooldowns[slot] = slot < skillSlots.length ? skillSlots[slot].cooldownRemaining : 0;
        }
        return localMirror;
    }

    /**
     * WorldPorts.captureLocalCommand under autopilot: the bot brain decides P1's intent for this
     * tick, BotCommandSource turns it into a frame (cadence, charges), and that frame becomes the
     * input LocalPlayerCommandAdapter reads; returns the actions pressed this tick (the capture's mask).
     */
    long prepareLocalAutopilotFrame(long tick) {
        PlayerRuntimeState self = syncLocalMirror();
        AuthoritativeBotController.BotProfile profile = new AuthoritativeBotController.BotProfile(PlayerId.LOCAL,
                localBotProfile.displayName(), localBotProfile.shape(), localBotProfile.strength(),
                localBotProfile.personality(), true, level, (int) Math.min(Integer.MAX_VALUE, experience),
                GameplayBalanceModel.experienceToNextLevel(level));
        AuthoritativeBotController.Intent intent = localBrain.intent(self, shapeResource / Math.max(1.0, maxShape),
                colorResource / Math.max(1.0, maxColor), level, profile.strength(), profile.personality());
        localAutopilotFrame = localBotCommands.capture(profile, tick, AuthoritativeBotController.BOT_SLOTS, intent,
                new BotCommandSource.ChargePolicy() {
                    @Override
                    public int chargeFrames(PlayerId playerId, int actionIndex) {
                        int slot = PlayerActionIndex.skillSlot(actionIndex);
                        return slot < 0 ? 0 : Math.max(0, ActiveSkillBalanceConfig.skill(selectedShape, slot).chargeFrames);
                    }

                    @Override
                    public boolean continueCharge(PlayerId playerId, int actionIndex, int elapsedFrames,
                            int requiredFrames) {
                        return !playerDefeated && AutonomousChargeDecisionService.canFinish(syncLocalMirror(),
                                requiredFrames, gameWorld.enemyTelegraphs, combat.runtime.bossTelegraphs,
                                semantics.activeEntities());
                    }
                });
        // A person holds a key for as long as an action (or a charge) lasts and presses it on the
        // first tick: the bot's held and trigger bits together are the keys down, their rising
        // edges the presses.
        long down = localAutopilotActions();
        long pressed = down & ~localAutopilotPreviousActions;
        localAutopilotPreviousActions = down;
        return pressed;
    }

    /** The bot's held actions plus its charge/revive triggers: the keys P1's bot keeps down this tick. */
    long localAutopilotActions() {
        return localAutopilotFrame.heldActions() | localAutopilotFrame.pressedActions()
                | (localBrain.atPortal ? PlayerCommandFrame.setAction(0L, PlayerActionIndex.ACTIVATE_PORTAL) : 0L);
    }

    /** LocalPlayerCommandAdapter.Source over the autopilot frame: the stick, aim and held actions of the bot. */
    final class AutopilotCommands implements LocalPlayerCommandAdapter.Source {
        @Override public int actionCount() { return 64; }
        @Override public boolean actionHeld(int actionIndex) {
            return (localAutopilotActions() & (1L << actionIndex)) != 0L;
        }
        @Override public double analogMoveX() { return localAutopilotFrame.moveX(); }
        @Override public double analogMoveY() { return localAutopilotFrame.moveY(); }
        @Override public double aimWorldX() { return localAutopilotFrame.aimWorldX(); }
        @Override public double aimWorldY() { return localAutopilotFrame.aimWorldY(); }
        @Override public double playerX() { return playerX; }
        @Override public double playerY() { return playerY; }
        @Override public double playerMoveSpeed() { return GamePanel.this.playerMoveSpeed(); }
    }

    /** Hands P1 to bot control or back; the brain starts afresh and any click destination is dropped. */
    void setLocalAutopilot(boolean enabled) {
        if (localAutopilot == enabled) {
            return;
        }
        localAutopilot = enabled;
        localBrain.clear();
        localAutopilotFrame = PlayerCommandFrame.idle(PlayerId.LOCAL, 0L, 0L);
        localAutopilotPreviousActions = 0L;
        commandAdapter.reset();
        clearPressedKeys();
        localBotProfile = new AuthoritativeBotController.BotProfile(PlayerId.LOCAL, localBotProfile.displayName(),
                AuthoritativeBotController.BotShape.valueOf(selectedShape.name()), localBotProfile.strength(),
                localBotProfile.personality(), enabled, level, (int) Math.min(Integer.MAX_VALUE, experience),
                GameplayBalanceModel.experienceToNextLevel(level));
        localBuildTrace.observer(enabled && devMode() ? review -> {
            if (review instanceof BotBuildDecisionTrace.BuildReview build && build.selected() >= 0
                    && build.selected() < skillTree.length) {
                showDevMessage("P1 bot: " + build.category() + " " + skillTree[build.selected()].name);
            }
        } : null);
        showStatus(enabled ? "P1 is under bot control" : "P1 is back under your control");
    }

    void cycleLocalBotStrength() {
        AuthoritativeBotController.AiStrength[] values = AuthoritativeBotController.AiStrength.values();
        localBotProfile = new AuthoritativeBotController.BotProfile(PlayerId.LOCAL, localBotProfile.displayName(),
                localBotProfile.shape(), values[(localBotProfile.strength().ordinal() + 1) % values.length],
                localBotProfile.personality(), localBotProfile.active(), localBotProfile.level(),
                localBotProfile.experience(), localBotProfile.nextLevelExperience());
    }

    void cycleLocalBotPersonality() {
        AuthoritativeBotController.Personality[] values = AuthoritativeBotController.Personality.values();
        localBotProfile = new AuthoritativeBotController.BotProfile(PlayerId.LOCAL, localBotProfile.displayName(),
                localBotProfile.shape(), localBotProfile.strength(),
                values[(localBotProfile.personality().ordinal() + 1) % values.length], localBotProfile.active(),
                localBotProfile.level(), localBotProfile.experience(), localBotProfile.nextLevelExperience());
    }

    /** Experience the party earns (enemy defeats, portal completions) also levels the bots. */
    void grantPartyExperience(int amount) {
        bots.grantExperience(amount, BOT_MAX_LEVEL, GameplayBalanceModel::experienceToNextLevel);
        // A remote player levels as the local one does (gainExperience): each level is a passive point.
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            if (botBrains.containsKey(member.id) || member.defeated || member.level >= LEVEL_CAP) {
                continue;
            }
            member.experience += amount;
            while (member.level < LEVEL_CAP
                    && member.experience >= GameplayBalanceModel.experienceToNextLevel(member.level)) {
                member.experience -= GameplayBalanceModel.experienceToNextLevel(member.level++);
                member.passivePoints++;
            }
            if (member.level >= LEVEL_CAP) {
                member.experience = 0L;
            }
        }
    }

    // =====================================================================================
    // Headless attempts (ProductionHeadlessLauncher, PackagedClientSmoke)
    // =====================================================================================

    /**
     * A run with no person: the shape's new-run path (area A's NewRunLifecycleCoordinator), guided
     * tours completed, straight into PLAYING with no transition, sound or saving; P1 under bot
     * control with the given strength and personality; partySize - 1 bots with the same profile.
     */
    void startHeadlessAttempt(int partySize, AuthoritativeBotController.BotShape shape,
            AuthoritativeBotController.AiStrength strength, AuthoritativeBotController.Personality personality) {
        if (partySize < 1 || partySize > AuthoritativeBotController.MAX_PLAYERS) {
            throw new IllegalArgumentException("party size must be between 1 and 4");
        }
        if (shape == null || strength == null || personality == null) {
            throw new IllegalArgumentException("attempt bot profile is required");
        }
        savesEnabled = false;
        headlessAttemptActive = true;
        headlessAttemptTicks = 0L;
        headlessPartySize = partySize;
        failure = "";
        bots.disconnectAll();
        ui.menuIndex = ShapeChoice.valueOf(shape.name()).ordinal();
        newRun.start(this);
        runInProgress = true;
        AutoplayGuidedTourCompletionService.complete(tutorial, introTour, inventory, nexus.stationTour);
        gameStartTransitionFrames = 0;
        ui.state = GameState.PLAYING;
        localBotProfile = new AuthoritativeBotController.BotProfile(PlayerId.LOCAL, "P1", shape, strength,
                personality, true, level, 0, GameplayBalanceModel.experienceToNextLevel(level));
        localAutopilot = false;
        setLocalAutopilot(true);
        statusMessageFrames = 0;
        for (int member = 1; member < partySize; member++) {
            PlayerId id = bots.connectNext();
            int slot = (int) id.value() - 2;
            while (bots.profile(slot).shape() != shape) {
                bots.cycleShape(slot);
            }
            while (bots.profile(slot).strength() != strength) {
                bots.cycleStrength(slot);
            }
            while (bots.profile(slot).personality() != personality) {
                bots.cyclePersonality(slot);
            }
        }
        partyMapSeed = campaign.mapSeed;
        updateCamera();
    }

    /** One fixed step of the whole frame (simulation, transitions, dying); an exception becomes the failure. */
    SimulationStepResult advanceHeadlessAttempt() {
        if (!headlessAttemptActive) {
            throw new IllegalStateException("no headless attempt is running");
        }
        headlessAttemptTicks++;
        try {
            SimulationStepResult result = orchestrator.tick(this);
            if (result == SimulationStepResult.FAILED && failure.isEmpty()) {
                RuntimeException cause = authoritative.failure();
                failure = cause == null ? "simulation failed" : String.valueOf(cause);
            }
            return result;
        } catch (RuntimeException exception) {
            failure = String.valueOf(exception);
            return SimulationStepResult.FAILED;
        }
    }

    /** Every field of the runner's snapshot, read from the live run. */
    HeadlessAttemptRunner.Snapshot headlessAttemptSnapshot() {
        RuntimeException runtimeFailure = authoritative.failure();
        String failureText = !failure.isEmpty() ? failure : runtimeFailure == null ? "" : String.valueOf(runtimeFailure);
        int living = playerDefeated ? 0 : 1;
        int defeated = playerDefeated ? 1 : 0;
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            if (member.defeated) {
                defeated++;
            } else {
                living++;
            }
        }
        boolean lost = partyDefeated() || ui.state == GameState.GAME_OVER;
        return new HeadlessAttemptRunner.Snapshot(headlessAttemptTicks, authoritative.lastCommittedStateHash(),
                Math.max(1, campaign.mapDepth), Math.max(1, level), living, defeated, combat.runtime.enemies.size(),
                currentMapComplete(), lost, failureText, playerX, playerY,
                localBrain.navigationText(syncLocalMirror()), headlessBuildText());
    }

    /** Compact build line: shape, level, unlocked actions, passives bought, gear equipped. */
    String headlessBuildText() {
        int unlocked = 0;
        for (int slot = 0; slot < SKILL_ACTIONS.length; slot++) {
            if (level >= ActiveSkillBalanceConfig.skill(selectedShape, slot).unlockLevel) {
                unlocked++;
            }
        }
        int passives = 0;
        for (SkillNode node : skillTree) {
            if (node != null && node.purchased) {
                passives++;
            }
        }
        return selectedShape.name() + " L" + level + " actions=" + unlocked + " passives=" + passives
                + " party=" + (1 + partyRoster.size())
                + (lastAutopilotPassive.isEmpty() ? "" : " last=" + lastAutopilotPassive);
    }

    /** Ends the attempt: bots leave, P1 returns to manual control and the panel's writers and input stop. */
    void closeHeadlessAttempt() {
        closeMultiplayer();
        headlessAttemptActive = false;
        bots.disconnectAll();
        localAutopilot = false;
        try {
            saveWriter.close();
        } catch (IOException exception) {
            if (failure.isEmpty()) {
                failure = exception.toString();
            }
        }
        input.close();
        if (loopTimer != null) {
            loopTimer.stop();
        }
    }

    // =====================================================================================
    // DEV_MENU (DevActionPanelRenderer + AuthoritativeBotPanelRenderer)
    // =====================================================================================

    /**
     * F10 (or Shift+F10) opens the developer panel in dev mode and closes it again; F10 with a
     * multiplayer admin session is the multiplayer area's.
     */
    @Override
    public boolean handleDevShortcut(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.VK_F10 || !devMode()) {
            return false;
        }
        if (ui.state == GameState.DEV_MENU) {
            closeDevMenu("Dev menu closed");
        } else if (GameStateController.canOpenRunPanel(ui.state) || ui.state == GameState.PAUSED) {
            ui.stateBeforeDevMenu = ui.state;
            if (ui.state == GameState.PLAYING) {
                invalidateFrozenFrame();
            }
            ui.state = GameState.DEV_MENU;
            clearPressedKeys();
        } else {
            return false;
        }
        event.consume();
        return true;
    }

    /** The 25 dev actions, then the bot panel's 19 controls. */
    @Override
    public int devMenuButtonCount() {
        return devMode() ? DevActionPanelRenderer.ACTION_COUNT + AuthoritativeBotPanelRenderer.CONTROL_COUNT : 0;
    }

    @Override
    public Rectangle devMenuButtonBounds(int index) {
        Rectangle panel = devPanelBounds();
        return index < DevActionPanelRenderer.ACTION_COUNT
                ? devActionPanel.buttonBounds(panel, index)
                : botPanel.controlBounds(panel, index - DevActionPanelRenderer.ACTION_COUNT);
    }

    Rectangle devPanelBounds() {
        int width = Math.min(uiWidth() - 40, 1240);
        int height = Math.min(uiHeight() - 40, 680);
        return new Rectangle((uiWidth() - width) / 2, (uiHeight() - height) / 2, width, height);
    }

    /** DEV_MENU screen: title, the action sections, the bot lab and the footer, over the frozen world. */
    void drawDevMenu(Graphics2D g) {
        drawOverlay(g);
        Rectangle panel = devPanelBounds();
        g.setColor(new Color(6, 10, 16, 228));
        g.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 14, 14);
        g.setColor(new Color(247, 226, 142, 170));
        g.drawRoundRect(panel.x, panel.y, panel.width, panel.height, 14, 14);
        g.setFont(new Font("Arial", Font.BOLD, 22));
        g.setColor(Color.WHITE);
        g.drawString(Text.t("dev.title"), panel.x + 24, panel.y + 40);
        g.setFont(new Font("Arial", Font.BOLD, 12));
        g.setColor(new Color(200, 210, 222));
        g.drawString(Text.t("dev.clickableHotkeys"), panel.x + 322, panel.y + 78);
        String[] lines = {
            "Depth " + campaign.mapDepth + "   Level " + level + "   Tick " + gameTick,
            "Enemies " + combat.runtime.enemies.size() + "   Map " + (currentMapComplete() ? "complete" : "open"),
            (devNoDeath ? Text.t("dev.noDeathOn") : Text.t("dev.noDeathOff")),
            Text.t("dev.debugPrefix").strip() + " "
                    + (debugCollisionOverlay ? Text.t("dev.debugVisible") : Text.t("dev.debugHidden")),
            "P1: " + (localAutopilot ? "bot (" + localBrain.objective + ")" : "player")
        };
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], panel.x + 24, panel.y + 92 + i * 22);
        }
        devActionPanel.draw(g, panel, DEV_ACTION_LABELS, this::devActionSelected, mouseX, mouseY);
        botPanel.draw(g, panel, localBotProfile, localAutopilot, bots.profiles(), botAutoPlay, mouseX, mouseY,
                new Color(81, 185, 218));
        g.setFont(new Font("Arial", Font.PLAIN, 12));
        g.setColor(new Color(170, 180, 192));
        g.drawString(Text.t("dev.footer"), panel.x + 24, panel.y + panel.height - 18);
    }

    /** Toggles show as selected while they are on. */
    boolean devActionSelected(int index) {
        return switch (index) {
            case 3 -> devNoDeath;
            case 4 -> localAutopilot;
            case 14 -> profiler.isOverlayVisible();
            case 15 -> profiler.isDetailedTimingsEnabled();
            case 16 -> debugCollisionOverlay;
            case 17 -> uiHidden;
            case 18 -> combatLogVisible;
            case 20 -> gameplayPaused;
            case 21 -> botAutoPlay;
            default -> false;
        };
    }

    void activateDevMenuAction(int index) {
        if (index >= DevActionPanelRenderer.ACTION_COUNT) {
            activateBotPanelControl(index - DevActionPanelRenderer.ACTION_COUNT);
            return;
        }
        switch (index) {
            case 0 -> {
                experience = 0L;
                if (!isLevelCapped()) {
                    levelUp();
                }
                showStatus("Level " + level);
            }
            case 1 -> {
                shapeResource = maxShape;
                colorResource = maxColor;
                for (PlayerRuntimeState member : partyRoster.orderedStates()) {
                    member.shapeResource = member.maxShape();
                    member.colorResource = member.maxColor();
                }
                showStatus("Party restored");
            }
            case 2 -> {
                unspentSkillPoints += 5;
                showStatus("+5 passive points");
            }
            case 3 -> {
                devNoDeath = !devNoDeath;
                showStatus(Text.t(devNoDeath ? "dev.noDeathOn" : "dev.noDeathOff"));
            }
            case 4 -> setLocalAutopilot(!localAutopilot);
            case 5 -> beginPlayerDeath("Dev", "Dev menu");
            case 6 -> {
                if (runActive()) {
                    advanceToNextDepth();
                    showStatus("Depth " + campaign.mapDepth);
                }
            }
            case 7 -> {
                for (boolean[] row : exploredTiles) {
                    java.util.Arrays.fill(row, true);
                }
                minimapRenderer.invalidateLayout();
                showStatus("Map revealed");
            }
            case 8 -> {
                if (runActive()) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double[] open = nearestOpenWorldPoint(playerX + Math.cos(angle) * 220.0,
                            playerY + Math.sin(angle) * 220.0, playerRadius);
                    if (open != null) {
                        director.spawnEnemyPack(this, open[0], open[1]);
                    }
                }
            }
            case 9 -> {
                combat.runtime.enemies.forEach(enemy -> enemy.dead = true);
                removeDeadEnemies();
                showStatus("Enemies cleared");
            }
            case 10 -> {
                combat.runtime.enemies.forEach(enemy -> enemy.dead = true);
                removeDeadEnemies();
                director.configureMap(0, 180);
                if (boss != null) {
                    bossDefeated = true;
                }
                showStatus("Map complete");
            }
            case 11 -> {
                if (!playerDefeated) {
                    shapeResource = Math.max(devNoDeath ? 1.0 : 0.0, shapeResource - maxShape * 0.25);
                    if (shapeResource <= 0.0) {
                        beginPlayerDeath("Dev", "Dev menu");
                    }
                }
                for (PlayerRuntimeState member : partyRoster.orderedStates()) {
                    damagePartyMember(member, member.maxShape() * 0.25);
                }
            }
            case 12 -> {
                if (bots.connectNext() == null) {
                    showStatus("The party is full");
                }
            }
            case 13 -> bots.disconnectLast();
            case 14 -> profiler.setOverlayVisible(!profiler.isOverlayVisible());
            case 15 -> profiler.setDetailedTimingsEnabled(!profiler.isDetailedTimingsEnabled());
            case 16 -> {
                debugCollisionOverlay = !debugCollisionOverlay;
                showStatus(Text.t("dev.debugPrefix").strip() + " "
                        + Text.t(debugCollisionOverlay ? "dev.debugVisible" : "dev.debugHidden"));
            }
            case 17 -> uiHidden = !uiHidden;
            case 18 -> combatLogVisible = !combatLogVisible;
            case 19 -> saveGame();
            case 20 -> gameplayPaused = !gameplayPaused;
            case 21 -> botAutoPlay = !botAutoPlay;
            case 22 -> copyRunReportToClipboard();
            case 23 -> retryBotRun();
            default -> closeDevMenu("Dev menu closed");
        }
    }

    /** Bot lab: 0-14 the three bot cards (shape, AI, style, active, +level), then P1's autoplay, AI, style, then AUTO-PLAY. */
    void activateBotPanelControl(int control) {
        if (control < AuthoritativeBotPanelRenderer.LOCAL_AUTOPLAY_CONTROL) {
            bots.activateBotControl(control / AuthoritativeBotPanelRenderer.CONTROLS_PER_BOT,
                    control % AuthoritativeBotPanelRenderer.CONTROLS_PER_BOT, BOT_MAX_LEVEL,
                    GameplayBalanceModel::experienceToNextLevel);
        } else if (control == AuthoritativeBotPanelRenderer.LOCAL_AUTOPLAY_CONTROL) {
            setLocalAutopilot(!localAutopilot);
        } else if (control == AuthoritativeBotPanelRenderer.LOCAL_STRENGTH_CONTROL) {
            cycleLocalBotStrength();
        } else if (control == AuthoritativeBotPanelRenderer.LOCAL_PERSONALITY_CONTROL) {
            cycleLocalBotPersonality();
        } else if (control == AuthoritativeBotPanelRenderer.AUTOPLAY_CONTROL) {
            botAutoPlay = !botAutoPlay;
        }
    }

    /**
     * Game-over "Retry Bot Run": a new run with the same shape, P1 under the same bot profile and
     * the same bots (a headless attempt restarts as a headless attempt).
     */
    void retryBotRun() {
        List<AuthoritativeBotController.BotProfile> party = new ArrayList<>();
        for (AuthoritativeBotController.BotProfile profile : bots.profiles()) {
            if (profile.active()) {
                party.add(profile);
            }
        }
        if (headlessAttemptActive) {
            startHeadlessAttempt(1 + party.size(), localBotProfile.shape(), localBotProfile.strength(),
                    localBotProfile.personality());
            return;
        }
        ui.menuIndex = selectedShape.ordinal();
        bots.disconnectAll();
        beginNewRun();
        for (AuthoritativeBotController.BotProfile profile : party) {
            bots.setActive((int) profile.playerId().value() - 2, true);
        }
        localAutopilot = false;
        setLocalAutopilot(true);
    }

    // =====================================================================================
    // Dedicated host API (DedicatedServerProcess, issue 14)
    // =====================================================================================

    /**
     * Makes this headless panel the authoritative world of a dedicated session: no local player
     * (P1 is the first remote joiner), saves off, remote commands only. The front end must already
     * host (startDedicatedHost).
     */
    void attachDedicatedFrontend(MultiplayerMenuFrontend frontend, long sessionId) {
        if (!headless) {
            throw new IllegalStateException("a dedicated session needs a headless panel");
        }
        if (frontend == null || sessionId <= 0L) {
            throw new IllegalArgumentException("dedicated front end and session are required");
        }
        dedicatedFrontend = frontend;
        dedicatedSessionId = sessionId;
        savesEnabled = false;
        localAutopilot = false;
        bots.disconnectAll();
    }

    /**
     * START_HOST of the front end: the run of its bootstrap's seed (area A's new-run path, no
     * intro), with every lobby member in the roster; the initial world goes out on the next tick.
     */
    void beginDedicatedRun() {
        if (dedicatedFrontend == null) {
            throw new IllegalStateException("no dedicated front end is attached");
        }
        MultiplayerSessionPacketCodec.RunBootstrap bootstrap = dedicatedFrontend.runBootstrap();
        if (bootstrap == null) {
            throw new IllegalStateException("the dedicated lobby has not started a run");
        }
        dedicatedRunSeed = bootstrap.runSeed();
        publishedMapSeed = Long.MIN_VALUE;
        mapRandom.setSeed(bootstrap.runSeed() ^ 0x4d41505f52414e44L);
        encounterRandom.setSeed(bootstrap.runSeed() ^ 0x454e434f554e5445L);
        newRun.start(this);
        runInProgress = true;
        gameStartTransitionFrames = 0;
        ui.state = GameState.PLAYING;
        for (MultiplayerSessionPacketCodec.LobbyMember member : bootstrap.members()) {
            joinPartyMember(member.playerId(), dedicatedShape(member.shapeId()));
        }
        partyMapSeed = campaign.mapSeed;
    }

    /**
     * A resumed session: the checkpoint's recursion board and depth replace the fresh run's (after
     * beginDedicatedRun); the party stands at the start of a map of that depth.
     */
    void resumeDedicatedRun(int depth, String recursionBoard) {
        if (dedicatedFrontend == null || !runInProgress) {
            throw new IllegalStateException("the dedicated run has not begun");
        }
        int target = Math.max(1, depth);
        if (target != campaign.mapDepth) {
            generateDepth(target);
        }
        portal.resetBoard(campaign.mapSeed, campaign.mapDepth, recursionBoard == null ? "" : recursionBoard);
        portal.workspace.screenCache.invalidate();
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            placeBesideLeader(member);
        }
        partyMapSeed = campaign.mapSeed;
        publishedMapSeed = Long.MIN_VALUE;
    }

    /** The recursion board for the dedicated checkpoint (RecursionBoard's own save text). */
    String dedicatedRecursionBoard() {
        return portal.board.encode();
    }

    /**
     * A player who joins a running session (catch-up) or drops out of it. An entering player gets
     * a fresh body, also where a kicked player who held its id left one until this portal.
     */
    void setDedicatedMember(PlayerId playerId, String shapeId, boolean present) {
        if (present) {
            joinPartyMember(playerId, dedicatedShape(shapeId));
        } else {
            leavePartyMember(playerId);
        }
    }

    /**
     * A returning profile's saved character on its entered body of the same shape: level,
     * experience, unspent passive points and the bought passives of its board, at full resources.
     */
    void restoreDedicatedMember(PlayerId playerId, dev.branolio.multiplayer.DedicatedPlayerRecord record) {
        PlayerRuntimeState member = partyMember(playerId);
        if (member == null || !member.shape.name().equals(record.shape())) {
            return;
        }
        member.level = Math.min(LEVEL_CAP, record.level());
        member.experience = member.level >= LEVEL_CAP ? 0L : record.experience();
        member.passivePoints = record.passivePoints();
        prepareMemberBoard(member);
        Set<String> bought = Set.copyOf(record.build().purchasedPassiveIds());
        for (SkillNode node : member.skillTree()) {
            node.purchased |= bought.contains(node.id);
        }
        passiveBoard.refreshModuleActivations(member);
        new MemberBuildTarget(member).rebuilt();
        member.shapeResource = member.maxShape();
        member.colorResource = member.maxColor();
    }

    static ShapeChoice dedicatedShape(String shapeId) {
        for (ShapeChoice shape : ShapeChoice.values()) {
            if (shape.name().equalsIgnoreCase(shapeId == null ? "" : shapeId.strip())) {
                return shape;
            }
        }
        return ShapeChoice.SQUARE;
    }

    /** WorldPorts.captureLocalCommand on a dedicated host: the remote frames, each acknowledged to its sender. */
    void captureDedicatedCommands(long activeTick) {
        dedicatedFrontend.drainRemoteCommands(frame -> {
            if (partyRoster.orderedIds().contains(frame.playerId())) {
                dedicatedFrontend.acknowledgeRemoteCommand(frame, authoritative.submit(frame));
            }
        });
        dedicatedFrontend.drainRemoteBuildCommands(this::applyMemberBuildCommand);
    }

    /**
     * One server tick: held while the session is paused or before the run starts; otherwise the
     * authoritative step, the host tick and (every DEDICATED_PUBLISH_INTERVAL ticks) the dynamic world.
     */
    SimulationStepResult advanceDedicatedTick() {
        if (dedicatedFrontend == null) {
            throw new IllegalStateException("no dedicated front end is attached");
        }
        if (!runInProgress || partyRoster.size() == 0 || dedicatedFrontend.sessionPaused()) {
            return SimulationStepResult.WAITING_FOR_INPUT;
        }
        if (publishedMapSeed != campaign.mapSeed && mapCols > 0) {
            dedicatedFrontend.publishInitialWorld(dedicatedInitialWorld(List.of()));
            publishedMapSeed = campaign.mapSeed;
        }
        SimulationStepResult result;
        try {
            result = orchestrator.tick(this);
        } catch (RuntimeException exception) {
            failure = String.valueOf(exception);
            return SimulationStepResult.FAILED;
        }
        if (result == SimulationStepResult.ADVANCED) {
            dedicatedFrontend.setAuthoritativeHostTick(gameTick);
            // A map entered in this tick goes out as a new initial world with the next tick first.
            if (gameTick % DEDICATED_PUBLISH_INTERVAL == 0L && publishedMapSeed == campaign.mapSeed) {
                dedicatedFrontend.publishDynamicWorld(dedicatedWorldSnapshot(List.of()));
                publishMemberBuilds(dedicatedFrontend, dedicatedSessionId);
            }
        }
        return result;
    }

    /**
     * The current map's topology for the clients: grid (row-major, index row * columns + col),
     * tile variants, rooms and, after the given spawns, the roster's positions as spawns.
     */
    InitialWorldSnapshot dedicatedInitialWorld(List<InitialWorldSnapshot.PlayerSpawn> leading) {
        boolean[] blocked = new boolean[mapCols * mapRows];
        int[] variants = new int[mapCols * mapRows];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                blocked[row * mapCols + col] = blockedTiles[row][col];
                variants[row * mapCols + col] = tileVariant[row][col];
            }
        }
        List<InitialWorldSnapshot.Room> rooms = new ArrayList<>();
        for (Rectangle room : combat.runtime.currentRooms) {
            rooms.add(new InitialWorldSnapshot.Room(room.x, room.y, Math.max(1, room.width), Math.max(1, room.height)));
        }
        List<InitialWorldSnapshot.PlayerSpawn> spawns = new ArrayList<>(leading);
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            spawns.add(new InitialWorldSnapshot.PlayerSpawn(member.id, member.x, member.y));
        }
        return new InitialWorldSnapshot(dedicatedSessionId, dedicatedRunSeed, campaign.mapSeed,
                Math.max(1, campaign.mapDepth), campaign.biome.name(), mapCols, mapRows, TILE_SIZE, blocked, variants,
                rooms, spawns);
    }

    /** The given players, the roster's bodies and the world's replicated entities at the current tick. */
    DynamicWorldSnapshot dedicatedWorldSnapshot(List<DynamicWorldSnapshot.PlayerState> leading) {
        List<DynamicWorldSnapshot.PlayerState> players = new ArrayList<>(leading);
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            double maxShapeValue = Math.max(1.0, member.maxShape());
            double maxColorValue = Math.max(1.0, member.maxColor());
            players.add(new DynamicWorldSnapshot.PlayerState(member.id, member.shape.ordinal(), member.x, member.y,
                    member.facingX, member.facingY, Math.min(maxShapeValue, Math.max(0.0, member.shapeResource)),
                    maxShapeValue, Math.min(maxColorValue, Math.max(0.0, member.colorResource)), maxColorValue,
                    Math.min(BOT_MAX_LEVEL, Math.max(1, partyMemberLevel(member.id))), List.of(), List.of(),
                    DynamicWorldSnapshot.PlayerActivityState.NONE, member.defeated ? 1 : 0,
                    dedicatedFrontend == null ? 0L : dedicatedFrontend.acknowledgedSequence(member.id)));
        }
        List<DynamicWorldSnapshot.EntityState> entities = new ArrayList<>();
        for (Enemy enemy : combat.runtime.enemies) {
            entities.add(enemy.multiplayerSnapshot());
        }
        for (int i = 0; i < gameWorld.enemyTelegraphs.size(); i++) {
            entities.add(gameWorld.enemyTelegraphs.get(i).multiplayerSnapshot(i));
        }
        for (int i = 0; i < gameWorld.damagePuddles.size(); i++) {
            entities.add(gameWorld.damagePuddles.get(i).multiplayerSnapshot(i));
        }
        for (int i = 0; i < gameWorld.worldPortals.size(); i++) {
            entities.add(gameWorld.worldPortals.get(i).multiplayerSnapshot(i));
        }
        for (int i = 0; i < gameWorld.chromaticNodes.size(); i++) {
            entities.add(gameWorld.chromaticNodes.get(i).multiplayerSnapshot(i));
        }
        PortalObjectiveHudModel objective = portalObjectiveModel();
        if (objective != null) {
            // A presentation takes no blank text: no earlier clear goes out as "none" (as a blank rank does).
            entities.add(PortalObjectiveProjection.multiplayerSnapshot(new PortalObjectiveHudModel(objective.elapsed(),
                    objective.target().isBlank() ? "none" : objective.target(), objective.defeated(),
                    objective.activeEnemies(), objective.pendingEnemies(), objective.complete(), objective.rank(),
                    objective.continueControl()), uiAccentColor()));
        }
        for (SemanticActionEntity entity : semantics.activeEntities()) {
            entities.add(entity.multiplayerSnapshot());
        }
        if (boss != null) {
            entities.add(boss.multiplayerSnapshot());
            for (int i = 0; i < combat.runtime.bossTelegraphs.size(); i++) {
                entities.add(combat.runtime.bossTelegraphs.get(i).multiplayerSnapshot(i));
            }
        }
        // In id order, as a client's delta rebuilds the list: the state hash covers that order.
        entities.sort(java.util.Comparator.comparing(DynamicWorldSnapshot.EntityState::entityId));
        return new DynamicWorldSnapshot(dedicatedSessionId, Math.max(1L, gameTick), Math.max(1, gameWorld.worldWidth),
                Math.max(1, gameWorld.worldHeight), players, entities);
    }

    /** Ends the dedicated world: the roster empties and the panel's writer and input stop. */
    void closeDedicatedHost() {
        for (PlayerId id : List.copyOf(partyRoster.orderedIds())) {
            leavePartyMember(id);
        }
        dedicatedFrontend = null;
        runInProgress = false;
        try {
            saveWriter.close();
        } catch (IOException exception) {
            if (failure.isEmpty()) {
                failure = exception.toString();
            }
        }
        input.close();
    }

    // =====================================================================================
    // Area M: the multiplayer client (MultiplayerMenuFrontend). Profiles, connect and lobby
    // screens; a listen host that runs the party's authoritative world; a joined client that
    // plays as a replica of the host's world; pause and removal votes; reconnect; administration.
    // =====================================================================================

    /** Front end of every multiplayer screen and of the session (host or replica). */
    final MultiplayerMenuFrontend multiplayer = new MultiplayerMenuFrontend(TILE_SIZE, multiplayerBiomes());
    /** Profiles file the front end was loaded from (the click and key handlers save to it). */
    java.nio.file.Path multiplayerProfilesPath;
    /** Local movement prediction of a replica, reconciled with the host's poses. */
    final AuthoritativeClientMovementPredictor replicaPredictor = new AuthoritativeClientMovementPredictor();
    /** The host's entities as client views (enemies, actions, hazards, portals, boss...). */
    final AuthoritativeClientEntityHydrator replicaHydrator = new AuthoritativeClientEntityHydrator();
    /** Topology the replica's map was built from; a new one rebuilds the map. */
    dev.branolio.simulation.InitialWorldSnapshot replicaTopology;
    /** Tick of the last dynamic snapshot hydrated into the replica's lists. */
    long replicaHydratedTick = -1L;
    /** Stage of the host's world transition as last received (COMPLETE when none is running). */
    MultiplayerSessionPacketCodec.WorldTransitionState.Stage replicaTransitionStage =
            MultiplayerSessionPacketCodec.WorldTransitionState.Stage.COMPLETE;
    /** Run bootstrap whose roster the host's last published initial world covers. */
    MultiplayerSessionPacketCodec.RunBootstrap hostPublishedBootstrap;
    /** Map seed of the host's last published initial world. */
    long hostPublishedMapSeed = Long.MIN_VALUE;
    /** savesEnabled before this panel became a replica (a replica never saves the host's world); null when not held. */
    Boolean savesBeforeReplica;
    /** Last diagnostics of the front end, newest last (shown by the profiler overlay). */
    final java.util.ArrayDeque<String> multiplayerDiagnostics = new java.util.ArrayDeque<>();
    /** The build last published to the owner of each remote body (host), and the last revision given out. */
    final Map<PlayerRuntimeState, dev.branolio.simulation.PlayerBuildSnapshot> publishedMemberBuilds =
            new java.util.IdentityHashMap<>();
    long memberBuildRevision;
    /** Sequence of the last pickup receipt given to any remote body (rising across bodies and rejoins). */
    long memberPickupSequence;
    /** Pickup receipts of this replica's builds already notified. */
    final OwnerPickupHistory replicaPickups = new OwnerPickupHistory();
    /** The host's build this replica's action bar and board were laid out from, and for which shape. */
    dev.branolio.simulation.PlayerBuildSnapshot replicaAppliedBuild;
    ShapeChoice replicaAppliedShape;

    /** Every biome a host may publish; the initial-world acceptance checks the biome id against it. */
    static Set<String> multiplayerBiomes() {
        Set<String> names = new java.util.TreeSet<>();
        for (MapBiome biome : MapBiome.values()) {
            names.add(biome.name());
        }
        return names;
    }

    /**
     * Loads the profile catalog and host preferences (constructor: the save folder's
     * multiplayer-profiles.properties). The front end's texts come from the game's text table,
     * which carries MultiplayerUiText's English entries.
     */
    void loadMultiplayerProfiles(java.nio.file.Path path) {
        multiplayerProfilesPath = path;
        multiplayer.setTextLookup(key -> Text.t(key, MultiplayerUiText.text(key)));
        multiplayer.setAdminAnnouncementListener(this::showStatus);
        multiplayer.load(path, "");
    }

    /** Build identity both sides of a session must share (the lobby refuses a different build). */
    String multiplayerBuildIdentity() {
        return versionLabel();
    }

    /** Content identity both sides must share: the digest of the semantic data files. */
    String multiplayerContentIdentity() {
        return dev.branolio.content.SemanticContentIdentity.current();
    }

    static MultiplayerMenuFrontend.Screen multiplayerScreen(GameState state) {
        return switch (state) {
            case MULTIPLAYER_PROFILES -> MultiplayerMenuFrontend.Screen.PROFILES;
            case MULTIPLAYER_CONNECT -> MultiplayerMenuFrontend.Screen.CONNECT;
            case MULTIPLAYER_LOBBY -> MultiplayerMenuFrontend.Screen.LOBBY;
            default -> null;
        };
    }

    /** The main menu's Multiplayer button goes to the connect screen once a profile exists, else to the profiles. */
    void openMultiplayerMenu(boolean profiles) {
        if (profiles || !multiplayer.hasProfile()) {
            multiplayer.openProfiles();
            setState(GameState.MULTIPLAYER_PROFILES);
        } else {
            multiplayer.openConnect(multiplayerBuildIdentity(), multiplayerContentIdentity());
            setState(GameState.MULTIPLAYER_CONNECT);
        }
    }

    /** A host that has started the party's run: its world is the authority. */
    boolean multiplayerHostActive() {
        return multiplayer.hostAuthority() && multiplayer.multiplayerRun();
    }

    /** A joined client inside a started run: it shows the host's world and sends commands. */
    boolean multiplayerReplicaActive() {
        return multiplayer.multiplayerRun() && !multiplayer.hostAuthority() && multiplayer.runBootstrap() != null;
    }

    // ---- every frame ------------------------------------------------------------------------

    /**
     * beginTickFrame: pumps the network, acts on the front end's action, plays its UI cues, keeps
     * its diagnostics and, on a replica, enters (or rebuilds) the host's world once it arrived.
     */
    void tickMultiplayer() {
        MultiplayerMenuFrontend.Action action = multiplayer.tickNetwork();
        if (action == MultiplayerMenuFrontend.Action.SHOW_CONNECT) {
            // The host ended the session (kick, shutdown, run over): the status says why, and
            // openConnect (the lobby's Back) would clear it.
            leaveMultiplayerRun();
            setState(GameState.MULTIPLAYER_CONNECT);
        } else {
            applyMultiplayerAction(action);
        }
        multiplayer.drainUiCues(cue -> {
            switch (cue) {
                case BUTTON -> playButtonActivationCue();
                case COUNTDOWN -> playSelectionMoveCue();
                case START -> playPanelOpenCue();
            }
        });
        multiplayer.drainNetworkDiagnostics(this::recordMultiplayerDiagnostic);
        if (multiplayerReplicaActive() && multiplayer.replicaReady()
                && multiplayer.initialWorld() != replicaTopology) {
            enterReplicaWorld(multiplayer.initialWorld());
        }
    }

    void recordMultiplayerDiagnostic(String message) {
        multiplayerDiagnostics.addLast(message);
        while (multiplayerDiagnostics.size() > 32) {
            multiplayerDiagnostics.removeFirst();
        }
        if (profiler.isOverlayVisible()) {
            showProfilerMessage(message);
        }
    }

    /** What each front-end action means for the screens and the run. */
    void applyMultiplayerAction(MultiplayerMenuFrontend.Action action) {
        switch (action) {
            case NONE -> { }
            case SHOW_CONNECT -> {
                // Back from the lobby: any replica or hosted run is over.
                leaveMultiplayerRun();
                multiplayer.openConnect(multiplayerBuildIdentity(), multiplayerContentIdentity());
                setState(GameState.MULTIPLAYER_CONNECT);
            }
            case SHOW_LOBBY -> setState(GameState.MULTIPLAYER_LOBBY);
            case START_HOST -> beginHostedMultiplayerRun();
            case CLIENT_DISCONNECTED -> {
                // The run stays on screen; the lobby screen offers Reconnect (its start button).
                clearPressedKeys();
                showStatus(multiplayer.disconnectReason().isBlank()
                        ? Text.t("network.feedback.disconnected", MultiplayerUiText.text("network.feedback.disconnected"))
                        : multiplayer.disconnectReason());
                setState(GameState.MULTIPLAYER_LOBBY);
            }
            case CLIENT_RECONNECTED -> {
                // The catch-up world follows the welcome; tickMultiplayer rebuilds the map from it.
                replicaTopology = null;
                if (runInProgress) {
                    setState(GameState.PLAYING);
                }
            }
            case CLOSE -> {
                leaveMultiplayerRun();
                setState(GameState.SELECT_SHAPE);
            }
        }
    }

    /**
     * In a party run the world does not stop for one player's menu ("the run keeps going for the
     * party"); a session pause holds it for everyone. Outside a party run the shell's policy applies.
     */
    @Override
    public dev.branolio.lifecycle.SessionExecutionPolicy executionPolicy() {
        GameState state = ui.state;
        if ((multiplayerHostActive() || multiplayerReplicaActive()) && runInProgress && mapCols > 0) {
            if (multiplayer.sessionPaused()) {
                return dev.branolio.lifecycle.SessionExecutionPolicy.waitingForCommands();
            }
            if (state == GameState.PLAYING || state == GameState.PAUSED || state == GameState.OPTIONS
                    || state == GameState.KEY_BINDINGS || state == GameState.EDIT_HUD_LAYOUT
                    || GameStateController.isOverlay(state)) {
                return dev.branolio.lifecycle.SessionExecutionPolicy.playing();
            }
        }
        return GameStateController.executionPolicy(state, gameplayPaused || introTour.active(), false);
    }

    /**
     * updatePlayingFrame, first: a replica plays its own frame (no local authority); a host holds
     * the world while the session is paused. Null: the local authoritative step runs as usual.
     */
    SimulationStepResult multiplayerPlayingFrame() {
        if (multiplayerReplicaActive()) {
            return updateReplicaFrame();
        }
        if (multiplayerHostActive() && multiplayer.sessionPaused()) {
            return SimulationStepResult.WAITING_FOR_INPUT;
        }
        return null;
    }

    // ---- host -------------------------------------------------------------------------------

    /**
     * START_HOST: the host's run with the party. The new run of the bootstrap's seed (area A's
     * new-run path, straight into PLAYING), the host as P1 with its lobby shape, and every other
     * lobby member as a body of the party roster beside P1 (area H). The initial world goes out
     * with the first committed tick.
     */
    void beginHostedMultiplayerRun() {
        MultiplayerSessionPacketCodec.RunBootstrap bootstrap = multiplayer.runBootstrap();
        if (bootstrap == null) {
            return;
        }
        PlayerId local = multiplayer.localPlayerId();
        if (!PlayerId.LOCAL.equals(local)) {
            // The host is admitted first, so it is P1; the authoritative step plays P1 as the local player.
            throw new IllegalStateException("the hosting player must be P1, not " + local);
        }
        bots.disconnectAll();
        localAutopilot = false;
        for (PlayerId id : List.copyOf(partyRoster.orderedIds())) {
            leavePartyMember(id);
        }
        ShapeChoice hostShape = ShapeChoice.SQUARE;
        for (MultiplayerSessionPacketCodec.LobbyMember member : bootstrap.members()) {
            if (member.playerId().equals(local)) {
                hostShape = dedicatedShape(member.shapeId());
            }
        }
        // The published worlds carry the session and the run seed of the bootstrap.
        dedicatedSessionId = bootstrap.sessionId();
        dedicatedRunSeed = bootstrap.runSeed();
        hostPublishedBootstrap = null;
        hostPublishedMapSeed = Long.MIN_VALUE;
        mapRandom.setSeed(bootstrap.runSeed() ^ 0x4d41505f52414e44L);
        encounterRandom.setSeed(bootstrap.runSeed() ^ 0x454e434f554e5445L);
        ui.menuIndex = hostShape.ordinal();
        newRun.start(this);
        runInProgress = true;
        gameStartTransitionFrames = 0;
        ui.state = GameState.PLAYING;
        clearPressedKeys();
        for (MultiplayerSessionPacketCodec.LobbyMember member : bootstrap.members()) {
            if (!member.playerId().equals(local)) {
                joinPartyMember(member.playerId(), dedicatedShape(member.shapeId()));
            }
        }
        partyMapSeed = campaign.mapSeed;
        showStatus(Text.t("network.loadingWorld", MultiplayerUiText.text("network.loadingWorld")));
    }

    /**
     * WorldPorts.captureLocalCommand, after P1's frame: every remote frame the front end admitted
     * goes into this tick's buffer and its acceptance is acknowledged to the sender.
     */
    void captureMultiplayerRemoteCommands() {
        if (!multiplayerHostActive()) {
            return;
        }
        multiplayer.drainRemoteCommands(frame -> {
            if (partyRoster.orderedIds().contains(frame.playerId())) {
                multiplayer.acknowledgeRemoteCommand(frame, authoritative.submit(frame));
            }
        });
        multiplayer.drainRemoteBuildCommands(this::applyMemberBuildCommand);
    }

    /**
     * updatePlayingFrame, after a committed tick: the host tick, a new initial world when the map
     * or the party changed, and every DEDICATED_PUBLISH_INTERVAL ticks the dynamic world.
     */
    void publishMultiplayerTick() {
        if (!multiplayerHostActive() || mapCols <= 0) {
            return;
        }
        MultiplayerSessionPacketCodec.RunBootstrap bootstrap = multiplayer.runBootstrap();
        try {
            syncHostedPartyRoster(bootstrap);
            boolean newWorld = hostPublishedMapSeed != campaign.mapSeed || hostPublishedBootstrap != bootstrap;
            if (newWorld) {
                multiplayer.publishInitialWorld(hostedInitialWorld(bootstrap));
                hostPublishedMapSeed = campaign.mapSeed;
                hostPublishedBootstrap = bootstrap;
            }
            multiplayer.setAuthoritativeHostTick(gameTick);
            if (newWorld || gameTick % DEDICATED_PUBLISH_INTERVAL == 0L) {
                multiplayer.publishDynamicWorld(hostedWorldSnapshot(bootstrap));
                publishMemberBuilds(multiplayer, bootstrap.sessionId());
            }
        } catch (RuntimeException publication) {
            // A world the replicas would refuse ends the session for them; the host's own run goes on.
            recordMultiplayerDiagnostic("Hosted world publication failed: " + publication);
            multiplayer.endHostedSession(MultiplayerSessionPacketCodec.EndReason.HOST_SHUTDOWN);
            leaveMultiplayerRun();
            showStatus(Text.t("network.feedback.endedSession", MultiplayerUiText.text("network.feedback.endedSession")));
        }
    }

    /**
     * Every bootstrap member other than P1 has a body (players activated at a portal join here);
     * a player the renegotiated roster left out (removed by vote) leaves the world.
     */
    void syncHostedPartyRoster(MultiplayerSessionPacketCodec.RunBootstrap bootstrap) {
        Set<PlayerId> negotiated = new java.util.HashSet<>();
        for (MultiplayerSessionPacketCodec.LobbyMember member : bootstrap.members()) {
            negotiated.add(member.playerId());
            if (!PlayerId.LOCAL.equals(member.playerId()) && partyMember(member.playerId()) == null) {
                joinPartyMember(member.playerId(), dedicatedShape(member.shapeId()));
            }
        }
        for (PlayerId id : List.copyOf(partyRoster.orderedIds())) {
            if (!negotiated.contains(id)) {
                leavePartyMember(id);
            }
        }
    }

    /** The current map for the clients: area H's topology with P1's spawn added. */
    dev.branolio.simulation.InitialWorldSnapshot hostedInitialWorld(MultiplayerSessionPacketCodec.RunBootstrap bootstrap) {
        dev.branolio.simulation.InitialWorldSnapshot party = dedicatedInitialWorld(List.of(
                new dev.branolio.simulation.InitialWorldSnapshot.PlayerSpawn(PlayerId.LOCAL,
                        clampToWorld(playerX, gameWorld.worldWidth), clampToWorld(playerY, gameWorld.worldHeight))));
        return new dev.branolio.simulation.InitialWorldSnapshot(bootstrap.sessionId(), bootstrap.runSeed(),
                party.mapSeed(), party.depth(), party.biomeId(), party.columns(), party.rows(), party.tileSize(),
                party.blockedTiles(), party.tileVariants(), party.rooms(), party.playerSpawns());
    }

    /**
     * The dynamic world for the clients: area H's entities and party bodies, P1 added, and each
     * player's acknowledged command sequence (a replica stops resending presses once they are
     * acknowledged). Exactly the bootstrap's roster, as the clients' acceptance demands.
     */
    dev.branolio.simulation.DynamicWorldSnapshot hostedWorldSnapshot(MultiplayerSessionPacketCodec.RunBootstrap bootstrap) {
        dev.branolio.simulation.DynamicWorldSnapshot party = dedicatedWorldSnapshot(
                List.of(localPlayerState(Math.max(1, gameWorld.worldWidth), Math.max(1, gameWorld.worldHeight))));
        Map<PlayerId, dev.branolio.simulation.DynamicWorldSnapshot.PlayerState> bodies = new java.util.HashMap<>();
        for (dev.branolio.simulation.DynamicWorldSnapshot.PlayerState body : party.players()) {
            bodies.put(body.playerId(), body);
        }
        List<dev.branolio.simulation.DynamicWorldSnapshot.PlayerState> players = new ArrayList<>();
        for (MultiplayerSessionPacketCodec.LobbyMember member : bootstrap.members()) {
            PlayerId id = member.playerId();
            dev.branolio.simulation.DynamicWorldSnapshot.PlayerState body = bodies.get(id);
            if (body != null) {
                players.add(new dev.branolio.simulation.DynamicWorldSnapshot.PlayerState(id, body.form(),
                        clampToWorld(body.x(), party.worldWidth()), clampToWorld(body.y(), party.worldHeight()),
                        body.facingX(), body.facingY(), body.shapeResource(), body.maxShape(), body.colorResource(),
                        body.maxColor(), body.level(), body.skills(), body.gear(), body.activity(), body.flags(),
                        multiplayer.acknowledgedSequence(id)));
            }
        }
        return new dev.branolio.simulation.DynamicWorldSnapshot(bootstrap.sessionId(), party.tick(),
                party.worldWidth(), party.worldHeight(), players, party.entities());
    }

    /** P1 (the host) as the clients see it. */
    dev.branolio.simulation.DynamicWorldSnapshot.PlayerState localPlayerState(int worldWidth, int worldHeight) {
        double shapeMax = Math.max(1.0, maxShape);
        double colorMax = Math.max(1.0, maxColor);
        return new dev.branolio.simulation.DynamicWorldSnapshot.PlayerState(PlayerId.LOCAL, selectedShape.ordinal(),
                clampToWorld(playerX, worldWidth), clampToWorld(playerY, worldHeight), facingX, facingY,
                Math.min(shapeMax, Math.max(0.0, shapeResource)), shapeMax,
                Math.min(colorMax, Math.max(0.0, colorResource)), colorMax,
                Math.min(BOT_MAX_LEVEL, Math.max(1, level)), List.of(), List.of(),
                dev.branolio.simulation.DynamicWorldSnapshot.PlayerActivityState.NONE, playerDefeated ? 1 : 0, 0L);
    }

    static double clampToWorld(double value, int extent) {
        return Math.max(0.0, Math.min(extent, value));
    }

    /**
     * A host-side presentation event (enemy defeated, player damaged...) for the replicas; the
     * front end ignores it outside a hosted run.
     */
    void queueMultiplayerPresentation(NativePresentationEvent event) {
        if (multiplayerHostActive()) {
            multiplayer.queuePresentationEvent(event);
        }
    }

    /** A host's portal transition, published to the replicas (STARTED, READY, COMPLETE). */
    void publishMultiplayerTransition(MultiplayerSessionPacketCodec.WorldTransitionState.Stage stage) {
        if (multiplayerHostActive()) {
            multiplayer.publishWorldTransition(stage, level);
        }
    }

    /**
     * Every sound the host starts is replicated (sfx is built with this observer): presets as
     * PRESET cues with their layers, sweeps as SWEEP cues (release ratio in the noise slot).
     */
    final class MultiplayerAudioRelay implements SoundEffectEngine.PlaybackObserver {
        @Override
        public void preset(SfxPreset preset, int priority, dev.branolio.sound.SfxBus bus, double spatialPan) {
            if (!multiplayerHostActive() || preset == null || bus == null || preset.layers.length == 0) {
                return;
            }
            List<NativeAudioCue.Layer> layers = new ArrayList<>();
            for (SfxLayer layer : preset.layers) {
                if (layers.size() == NativeAudioCue.MAX_LAYERS) {
                    break;
                }
                layers.add(new NativeAudioCue.Layer(layer.wave.ordinal(), layer.startHz, layer.endHz, layer.volume,
                        layer.attack, layer.decay, layer.releasePower, layer.noise, layer.noiseDecayPower,
                        layer.noiseSmoothing, Math.max(1, Math.min(16_384, layer.noiseHoldSamples)),
                        layer.startPortion, layer.durationPortion));
            }
            queueAudio(NativeAudioCue.Kind.PRESET, preset.durationMs, preset.volume, priority, bus, spatialPan,
                    0.0, 0.0, 0.0, layers);
        }

        @Override
        public void sweep(double start, double end, int durationMs, double volume, double releaseRatio,
                int priority, dev.branolio.sound.SfxBus bus, double spatialPan) {
            if (!multiplayerHostActive() || bus == null || start <= 0.0 || end <= 0.0) {
                return;
            }
            queueAudio(NativeAudioCue.Kind.SWEEP, durationMs, volume, priority, bus, spatialPan, start, end,
                    releaseRatio, List.of());
        }

        private void queueAudio(NativeAudioCue.Kind kind, int durationMs, double volume, int priority,
                dev.branolio.sound.SfxBus bus, double pan, double startHz, double endHz, double noise,
                List<NativeAudioCue.Layer> layers) {
            try {
                multiplayer.queueAudioCue(new NativeAudioCue(kind, Math.max(1, Math.min(10_000, durationMs)),
                        Math.max(0.0, Math.min(8.0, volume)), Math.max(1, Math.min(4, priority)), bus.ordinal(),
                        Math.max(-1.0, Math.min(1.0, pan)), startHz, endHz, noise, layers));
            } catch (IllegalArgumentException invalid) {
                // A sound the cue format cannot carry (non-finite values) stays local.
                recordMultiplayerDiagnostic("Audio cue not replicated: " + invalid.getMessage());
            }
        }
    }

    // ---- builds -----------------------------------------------------------------------------

    /**
     * The host keeps each member's build on its body; the owner gets a copy (its action bar and
     * board) when it enters and whenever the build changes.
     */
    void publishMemberBuilds(MultiplayerMenuFrontend frontend, long sessionId) {
        publishedMemberBuilds.keySet().retainAll(partyRoster.orderedStates());
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            prepareMemberBoard(member);
            dev.branolio.simulation.PlayerBuildSnapshot last = publishedMemberBuilds.get(member);
            if (last == null || !last.equals(memberBuildSnapshot(member, sessionId, last.revision()))) {
                dev.branolio.simulation.PlayerBuildSnapshot build =
                        memberBuildSnapshot(member, sessionId, ++memberBuildRevision);
                frontend.publishBuildSnapshot(build);
                publishedMemberBuilds.put(member, build);
            }
        }
    }

    /** A remote body enters with its shape's board, the root purchased (as a new run's, initializeSkills). */
    void prepareMemberBoard(PlayerRuntimeState member) {
        if (member.skillTree().length == 0) {
            member.loadout(PassiveTreeFactory.createSkillTree(member.shape), member.equippedCore(),
                    member.equippedPeripherals());
            passiveBoard.refundAll(member);
            new MemberBuildTarget(member).rebuilt();
        }
    }

    /**
     * Host: a remote player's build command (its client's sendBuildMutation) goes through the
     * character build's command path onto that player's body; publishMemberBuilds then returns the
     * changed build to its owner.
     */
    void applyMemberBuildCommand(dev.branolio.simulation.PlayerBuildCommand command) {
        PlayerRuntimeState member = partyMember(command.playerId());
        if (member != null && !botBrains.containsKey(member.id)) {
            prepareMemberBoard(member);
            member.applyBuildCommand(command, new MemberBuildTarget(member));
        }
    }

    /** A remote body's bag holds one page, P1's capacity without lattice tabs. */
    static final int MEMBER_BAG_SLOTS = INVENTORY_PAGE_SLOTS;

    /**
     * A remote body walking over its own gear drops (P1's pickup radius): each goes into the body's
     * bag while it has room, with the next pickup receipt. Map drops stay with P1's pickup.
     */
    final class MemberPickup implements WorldDropPickupSystem.Context {
        final PlayerRuntimeState member;

        MemberPickup(PlayerRuntimeState member) {
            this.member = member;
        }

        @Override public double playerX() { return member.x; }
        @Override public double playerY() { return member.y; }
        @Override public double pickupRadius() { return GamePanel.this.pickupRadius(); }

        @Override
        public boolean canCollectGearDrop(GearDrop drop) {
            return drop.belongsTo(member.id) && member.bag.size() < MEMBER_BAG_SLOTS;
        }

        /** The owner learns of a full bag on its own client (its inventory), not from the host. */
        @Override public boolean shouldReportRejectedGearDrop(GearDrop drop) { return false; }

        @Override
        public void showInventoryFullPickupMessage() {
            recordMultiplayerDiagnostic("P" + member.id.value() + " bag full");
        }

        @Override
        public void acceptGearDrop(GearDrop drop) {
            drop.item.setLatticeSlot(GearLatticeService.firstOpenSlot(member.bag, MEMBER_BAG_SLOTS));
            member.bag.add(drop.item);
            member.recordPickup(++memberPickupSequence, drop.item);
        }

        /** A body keeps no map items: the party's maps are the host's (P1's map inventory). */
        @Override
        public void acceptMapDrop(MapDrop drop) {
            GamePanel.this.acceptMapDrop(drop);
        }
    }

    /**
     * A remote body as the target of its build commands: the passive board's rules on the body's own
     * board, routes and points, and the gear rules on its bag and equipment. A body carries no glyph
     * sockets and no gear mods (see memberBuildSnapshot), so those commands find nothing to change on it.
     */
    final class MemberBuildTarget implements CharacterBuildState.MutationTarget, GearInventoryService.EquipmentSource {
        final PlayerRuntimeState member;

        MemberBuildTarget(PlayerRuntimeState member) {
            this.member = member;
        }

        @Override
        public void buySkillNode(int nodeIndex) {
            if (passiveBoard.purchaseNode(member, nodeIndex, member.passivePoints)
                    != PassiveBoardController.NodePurchaseResult.NONE) {
                member.passivePoints--;
                rebuilt();
            }
        }

        @Override
        public void refundPassiveBranch(int color) {
            refunded(passiveBoard.refundNodeBranch(member, color));
        }

        @Override
        public void refundAllPassivesNow() {
            refunded(passiveBoard.refundAll(member));
        }

        @Override
        public void applyPassivePortRoute(String patternId, int portIndex, String colorId, int lane) {
            if (passiveBoard.activatePortRoute(member, new PassivePortRouteSpec(patternId, portIndex, colorId, lane,
                    null), member.passivePoints)) {
                member.passivePoints--;
                rebuilt();
            }
        }

        void refunded(PassiveBoardController.RefundResult refund) {
            if (refund.changed()) {
                member.passivePoints += refund.pointsRefunded();
                rebuilt();
            }
        }

        /** The body's derived stats follow its board (PlayerRuntimeState.loadout). */
        void rebuilt() {
            member.loadout(member.skillTree(), member.equippedCore(), member.equippedPeripherals());
        }

        @Override public void openActiveGlyphSocket(int favoriteSlot) { notKept("glyph socket"); }
        @Override public void buyActiveModifier(int favoriteSlot, int socketSlot, int dirsTemperCost) { notKept("glyph"); }
        @Override public void removeActiveModifierEtch(int favoriteSlot, int socketSlot) { notKept("glyph"); }
        @Override public void applyHeldGearModToInventoryItem(int itemIndex, boolean identityShard) { notKept("gear mod"); }
        @Override public void applyHeldGearModToEquippedSlot(int slot, boolean identityShard) { notKept("gear mod"); }

        @Override
        public void equipInventoryItemToSlot(int itemIndex, int targetSlot) {
            GearInventoryService.equipInventoryItemToSlot(itemIndex, targetSlot, this);
        }

        /** As P1's: an unequipped item needs room in the bag. */
        @Override
        public void moveEquippedGearToBag(int slot) {
            if (member.bag.size() < MEMBER_BAG_SLOTS) {
                GearInventoryService.moveEquippedGearToBag(slot, this);
            }
        }

        @Override
        public void moveEquippedGearToSlot(int sourceSlot, int targetSlot) {
            GearInventoryService.moveEquippedGearToSlot(sourceSlot, targetSlot, this);
        }

        // GearInventoryService.EquipmentSource: the body's bag and loadout.
        @Override public List<GearItem> inventory() { return member.bag; }
        @Override public GearItem equippedCore() { return member.equippedCore(); }
        @Override public GearItem[] equippedPeripherals() { return member.equippedPeripherals(); }
        @Override public int inventoryCapacity() { return MEMBER_BAG_SLOTS; }
        /** The bag cursor is the owner's client's; the host keeps none for a body. */
        @Override public void setInventoryIndex(int index) { }
        @Override public void invalidateCharacterBuild() { rebuilt(); }

        @Override
        public void setEquippedCore(GearItem gear) {
            member.loadout(member.skillTree(), gear, member.equippedPeripherals());
        }

        @Override
        public void onEquipmentChanged(GearInventoryService.EquipmentChange change) {
            GearLatticeService.normalize(member.bag, MEMBER_BAG_SLOTS);
        }

        /** Glyph and gear edits have nothing to change on a remote body: the host notes the dropped edit. */
        void notKept(String what) {
            recordMultiplayerDiagnostic("P" + member.id.value() + " " + what + " edit not applied: the host keeps no "
                    + what + " state for remote players");
        }
    }

    /**
     * A body's build: its bag, actions in slot order, purchased passives, core then peripherals
     * equipped, and its latest pickup receipts.
     */
    static dev.branolio.simulation.PlayerBuildSnapshot memberBuildSnapshot(PlayerRuntimeState member, long sessionId,
            long revision) {
        List<dev.branolio.simulation.PlayerBuildSnapshot.ActionState> actions = new ArrayList<>();
        for (int slot = 0; slot < SKILL_ACTIONS.length; slot++) {
            ActiveSkillBalanceConfig.ActiveSkillId action = member.actionId(slot);
            if (action != null) {
                actions.add(new dev.branolio.simulation.PlayerBuildSnapshot.ActionState(action.name(), 0, List.of()));
            }
        }
        List<String> passives = new ArrayList<>();
        for (SkillNode node : member.skillTree()) {
            if (node.purchased) {
                passives.add(node.id);
            }
        }
        List<String> equipped = new ArrayList<>();
        equipped.add(SaveGameCodec.serializeGearItem(member.equippedCore()));
        GearItem[] peripherals = member.equippedPeripherals();
        for (int slot = 1; slot < dev.branolio.simulation.PlayerBuildSnapshot.EQUIPPED_SLOTS; slot++) {
            equipped.add(SaveGameCodec.serializeGearItem(slot <= peripherals.length ? peripherals[slot - 1] : null));
        }
        List<String> bag = new ArrayList<>();
        for (GearItem item : member.bag) {
            bag.add(SaveGameCodec.serializeGearItem(item));
        }
        return new dev.branolio.simulation.PlayerBuildSnapshot(sessionId, member.id, revision, bag, List.of(),
                "", equipped, "", "", actions, passives, "", List.of(), List.of(), List.copyOf(member.pickups));
    }

    /**
     * The host's copy of this player's build lays out the action bar and the board of the shape
     * being played: the build's purchased passives and action order (again when the shape changes).
     */
    void applyReplicaBuild() {
        dev.branolio.simulation.PlayerBuildSnapshot build = multiplayer.replicaBuildSnapshot();
        if (build == null || build == replicaAppliedBuild && selectedShape == replicaAppliedShape) {
            return;
        }
        replicaAppliedBuild = build;
        replicaAppliedShape = selectedShape;
        initializeSkills();
        progressionLoad.restorePurchasedPassives(String.join(",", build.purchasedPassiveIds()), this);
        ActionsWorkspaceState.restoreActionOrder(skillSlots, activeSkills, build.actions());
        inventory.inventory.clear();
        for (String item : build.inventoryItems()) {
            GearItem gear = SaveGameCodec.deserializeGear(item);
            if (gear != null) {
                inventory.inventory.add(gear);
            }
        }
        inventory.equippedCore = SaveGameCodec.deserializeGear(build.equippedItems().get(0));
        for (int slot = 0; slot < inventory.equippedPeripherals.length; slot++) {
            inventory.equippedPeripherals[slot] = SaveGameCodec.deserializeGear(build.equippedItems().get(slot + 1));
        }
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        invalidateBuild();
        invalidateGearPanels();
        replicaPickups.accept(build, notices);
    }

    // ---- replica ----------------------------------------------------------------------------

    /**
     * The host's map on this client: the map of the topology's seed, depth and biome (area B's
     * generator: floors, dressings and circuits to draw), with the host's blocked tiles and tile
     * variants laid over it; the host's entities replace the generated ones at the first snapshot.
     */
    void enterReplicaWorld(dev.branolio.simulation.InitialWorldSnapshot topology) {
        MapBiome biome = MapBiome.PRISM_GALLERY;
        for (MapBiome candidate : MapBiome.values()) {
            if (candidate.name().equals(topology.biomeId())) {
                biome = candidate;
            }
        }
        bots.disconnectAll();
        localAutopilot = false;
        if (savesBeforeReplica == null) {
            savesBeforeReplica = savesEnabled;
            // The player's progression in the party is the host's body's: it starts at level 1, no points.
            resetProgression();
        }
        savesEnabled = false;
        generateMap(topology.depth(), topology.mapSeed(), biome);
        if (mapCols != topology.columns() || mapRows != topology.rows()) {
            world.mapPreparation.prepareGrid(this, topology.rows(), topology.columns(),
                    new Random(topology.mapSeed()), biome, campaign.areaName, "");
        }
        boolean[] blocked = topology.blockedTiles();
        int[] variants = topology.tileVariants();
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                blockedTiles[row][col] = blocked[row * mapCols + col];
                tileVariant[row][col] = variants[row * mapCols + col];
            }
        }
        resetWorldEntities();
        gameWorld.mapClutters.clear();
        gameWorld.chromaticNodes.clear();
        boss = null;
        replicaHydrator.reset();
        replicaPredictor.reset();
        replicaHydratedTick = -1L;
        replicaTopology = topology;
        PlayerId local = multiplayer.localPlayerId();
        for (dev.branolio.simulation.InitialWorldSnapshot.PlayerSpawn spawn : topology.playerSpawns()) {
            if (spawn.playerId().equals(local)) {
                playerX = spawn.x();
                playerY = spawn.y();
            }
        }
        gameWorld.playerX = playerX;
        gameWorld.playerY = playerY;
        combat.runtime.worldSpatialIndex.markEnemiesDirty();
        markClutterDirty();
        clearWorldTileCaches();
        updateWorldVisibility();
        centerCameraOnPlayer();
        runInProgress = true;
        playerDefeated = false;
        gameStartTransitionFrames = 0;
        if (GameStateController.isPreRun(ui.state) || ui.state == GameState.MAP_TRANSITION) {
            ui.state = GameState.PLAYING;
            clearPressedKeys();
        }
    }

    /**
     * One frame of a replica: the host's latest snapshot hydrated into the client lists, this
     * frame's input staged and sent (captureReplicaMovement), the local body predicted through the
     * world's collision and surfaces, the other players and entities interpolated, and the host's
     * presentation events, audio cues and transitions played. WAITING while the world is still
     * synchronizing.
     */
    SimulationStepResult updateReplicaFrame() {
        dev.branolio.simulation.DynamicWorldSnapshot snapshot = multiplayer.replicaWorld();
        if (snapshot == null || replicaTopology == null || multiplayer.initialWorld() != replicaTopology) {
            pressedActionMask = 0L;
            return SimulationStepResult.WAITING_FOR_INPUT;
        }
        PlayerId local = multiplayer.localPlayerId();
        int sides = ActorCollisionGeometry.sides(selectedShape, 0);
        if (snapshot.tick() != replicaHydratedTick) {
            replicaHydratedTick = snapshot.tick();
            hydrateReplicaSnapshot(snapshot);
            dev.branolio.simulation.DynamicWorldSnapshot.PlayerState self = multiplayer.replicaPlayer();
            if (self != null) {
                replicaPredictor.reconcile(snapshot.tick(), self.x(), self.y(), self.acknowledgedCommandSequence(),
                        playerRadius, sides, 0, collision);
            }
        }
        applyReplicaBuild();
        if (!replicaPredictor.ready()) {
            pressedActionMask = 0L;
            return SimulationStepResult.WAITING_FOR_INPUT;
        }
        long pressed = pressedActionMask;
        pressedActionMask = 0L;
        multiplayer.stageReplicaPressedActions(pressed);
        try {
            multiplayer.captureReplicaMovement(commandAdapter, localCommands, uiWidth(), uiHeight(), mouseX, mouseY,
                    replicaPredictor.x(), replicaPredictor.y());
        } catch (IllegalStateException closedMidFrame) {
            // The host closed the connection after this frame's network pump (a kick, a shutdown): the
            // next tickNetwork drains its last packets and reports the end, as for any lost connection.
            recordMultiplayerDiagnostic("Commands not sent: " + closedMidFrame.getMessage());
            return SimulationStepResult.WAITING_FOR_INPUT;
        }
        PlayerCommandFrame intent = multiplayer.replicaMovementIntent();
        if (intent != null && !playerDefeated) {
            // Dash: the same 8 x 9 px burst the host gives a party member (area H's dashPartyMember).
            replicaPredictor.advance(intent, playerMoveSpeed(), playerRadius, sides, 0, 9.0, 8, collision,
                    new ReplicaMaterials());
        }
        multiplayer.consumeReplicaPredictionActions();
        playerMoving = intent != null && (intent.moveX() != 0.0 || intent.moveY() != 0.0);
        playerX = replicaPredictor.x();
        playerY = replicaPredictor.y();
        gameWorld.playerX = playerX;
        gameWorld.playerY = playerY;
        dev.branolio.simulation.DynamicSnapshotBuffer.Position presented = multiplayer.replicaPlayerPresentation(local);
        if (presented != null) {
            facingX = Math.cos(presented.rotation());
            facingY = Math.sin(presented.rotation());
        }
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            dev.branolio.simulation.DynamicSnapshotBuffer.Position position =
                    multiplayer.replicaPlayerPresentation(member.id);
            if (position != null) {
                member.x = position.x();
                member.y = position.y();
            }
        }
        replicaHydrator.advancePresentation();
        replicaHydrator.interpolatePresentation(multiplayer::replicaEntityPresentation);
        replicaHydrator.drainClutterBreaks(clutter -> markClutterDirty());
        multiplayer.drainPresentationEvents(this::playReplicaPresentationEvent);
        multiplayer.drainAudioCues(this::playReplicaAudioCue);
        multiplayer.drainWorldTransitionStates(this::applyReplicaTransition);
        gameTick = Math.max(gameTick, snapshot.tick());
        updateWorldVisibility();
        updateCamera();
        return SimulationStepResult.ADVANCED;
    }

    /** The snapshot's entities into the world's lists; its players into P1's resources and the roster's bodies. */
    void hydrateReplicaSnapshot(dev.branolio.simulation.DynamicWorldSnapshot snapshot) {
        boss = replicaHydrator.hydrate(snapshot, gameWorld.enemies, semantics.activeEntities(), gameWorld.damagePuddles,
                gameWorld.enemyTelegraphs, combat.runtime.bossTelegraphs, gameWorld.mapClutters, gameWorld.worldPortals,
                gameWorld.mapDrops, gameWorld.gearDrops, gameWorld.chromaticNodes, combat.runtime.mapTesserae,
                combat.runtime.worldRewardCaches, combat.runtime.recipePrisms, combat.runtime.shapeFragmentEvents,
                combat.runtime.colorTrials, gameWorld.ruinObstacles, gameWorld.enemyRayBeams,
                combat.runtime.floatingTexts, combat.runtime.combatPulseEffects, combat.runtime.venomChainEffects,
                combat.runtime.signalHunts, combat.runtime.mapHistory, combat.runtime.orbitingFacets, sharedTechniques,
                combat.runtime.bossParticles);
        combat.runtime.worldSpatialIndex.markEnemiesDirty();
        markClutterDirty();
        PlayerId local = multiplayer.localPlayerId();
        Set<PlayerId> present = new java.util.HashSet<>();
        for (dev.branolio.simulation.DynamicWorldSnapshot.PlayerState state : snapshot.players()) {
            ShapeChoice shape = ShapeChoice.values()[Math.max(0, Math.min(ShapeChoice.values().length - 1, state.form()))];
            if (state.playerId().equals(local)) {
                selectedShape = shape;
                maxShape = state.maxShape();
                maxColor = state.maxColor();
                shapeResource = state.shapeResource();
                colorResource = state.colorResource();
                // Each level the host's body gains is a passive point, as on the host (grantPartyExperience).
                unspentSkillPoints += Math.max(0, state.level() - level);
                level = state.level();
                playerDefeated = (state.flags() & 1) != 0;
                continue;
            }
            present.add(state.playerId());
            PlayerRuntimeState member = partyMember(state.playerId());
            if (member == null || member.shape != shape) {
                member = joinPartyMember(state.playerId(), shape);
                member.x = state.x();
                member.y = state.y();
            }
            member.facingX = state.facingX();
            member.facingY = state.facingY();
            member.shapeResource = Math.min(member.maxShape(), state.shapeResource() / Math.max(1.0, state.maxShape())
                    * member.maxShape());
            member.defeated = (state.flags() & 1) != 0;
        }
        for (PlayerId id : List.copyOf(partyRoster.orderedIds())) {
            if (!present.contains(id)) {
                leavePartyMember(id);
            }
        }
    }

    /** Surfaces under the predicted body, as the host's movement reads them. */
    final class ReplicaMaterials implements AuthoritativeClientMovementPredictor.Materials {
        @Override
        public int resin(double x, double y) {
            return surfaceIntensity(x, y, WorldSurfaceRuntime.Kind.RESIN);
        }

        @Override
        public int solvent(double x, double y) {
            return surfaceIntensity(x, y, WorldSurfaceRuntime.Kind.SOLVENT);
        }

        private int surfaceIntensity(double x, double y, WorldSurfaceRuntime.Kind kind) {
            int col = (int) Math.floor(x / TILE_SIZE);
            int row = (int) Math.floor(y / TILE_SIZE);
            if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
                return 0;
            }
            return world.surfaces.intensity(row, col, kind);
        }
    }

    /** The host's combat feedback on this client: hit and defeat sounds, defeat and revive notices. */
    void playReplicaPresentationEvent(NativePresentationEvent event) {
        PlayerId local = multiplayer.localPlayerId();
        boolean self = local != null && event.entityId() == local.value();
        String name = event.entityId() > 0L ? multiplayer.displayName(new PlayerId(event.entityId())) : "";
        switch (event.type()) {
            case ENTITY_DAMAGED -> sfx.playEnemyHitSound(false);
            case ENTITY_DEFEATED -> sfx.playEnemyDefeatSound(false);
            case PLAYER_DAMAGED -> {
                if (self) {
                    sfx.playPlayerHitSound(false);
                }
            }
            case PLAYER_DEFEATED -> {
                sfx.playPartyDefeatSound();
                showStatus(name + " is down");
            }
            case PLAYER_REVIVED -> {
                sfx.playPartyReviveSound();
                showStatus(name + " is back up");
            }
        }
    }

    /** A cue the host played, on this client's mixer (replicated sounds are not observed again). */
    void playReplicaAudioCue(NativeAudioCue cue) {
        dev.branolio.sound.SfxBus[] buses = dev.branolio.sound.SfxBus.values();
        dev.branolio.sound.SfxBus bus = buses[Math.max(0, Math.min(buses.length - 1, cue.bus()))];
        if (cue.kind() == NativeAudioCue.Kind.SWEEP) {
            sfx.playReplicatedSweep(cue.startHz(), cue.endHz(), cue.durationMs(), cue.volume(), cue.noise(),
                    cue.priority(), bus, cue.pan());
            return;
        }
        dev.branolio.sound.SfxWave[] waves = dev.branolio.sound.SfxWave.values();
        SfxLayer[] layers = new SfxLayer[cue.layers().size()];
        for (int i = 0; i < layers.length; i++) {
            NativeAudioCue.Layer layer = cue.layers().get(i);
            layers[i] = new SfxLayer(waves[Math.min(waves.length - 1, layer.wave())], layer.startHz(), layer.endHz(),
                    layer.volume(), layer.attack(), layer.decay(), layer.releasePower(), layer.noise(),
                    layer.noiseDecayPower(), layer.noiseSmoothing(), layer.noiseHoldSamples(), layer.startPortion(),
                    layer.durationPortion());
        }
        sfx.playReplicatedPreset(new SfxPreset(cue.durationMs(), cue.volume(), layers), cue.priority(), bus, cue.pan());
    }

    /** The host changes maps: input holds until its new world arrives (COMPLETE releases it). */
    void applyReplicaTransition(MultiplayerSessionPacketCodec.WorldTransitionState transition) {
        replicaTransitionStage = transition.stage();
        switch (transition.stage()) {
            case STARTED -> {
                clearPressedKeys();
                multiplayer.suspendReplicaGameplayInput();
                sfx.playMapTransitionSound();
                showStatus(Text.t("network.loadingWorld", MultiplayerUiText.text("network.loadingWorld")));
            }
            case READY -> sfx.playTransitionReadySound();
            case COMPLETE -> clearPressedKeys();
        }
    }

    // ---- leaving, closing -------------------------------------------------------------------

    /**
     * The party run ends for this client (back to the connect screen, closed menu, abandon or game
     * over): a host's run becomes a local one no longer published, a replica's borrowed world is
     * dropped. The front end's network state was already closed by the action that got here.
     */
    void leaveMultiplayerRun() {
        boolean replica = replicaTopology != null;
        for (PlayerId id : List.copyOf(partyRoster.orderedIds())) {
            leavePartyMember(id);
        }
        hostPublishedBootstrap = null;
        hostPublishedMapSeed = Long.MIN_VALUE;
        publishedMemberBuilds.clear();
        replicaAppliedBuild = null;
        replicaAppliedShape = null;
        replicaTopology = null;
        replicaHydratedTick = -1L;
        replicaTransitionStage = MultiplayerSessionPacketCodec.WorldTransitionState.Stage.COMPLETE;
        replicaHydrator.reset();
        replicaPredictor.reset();
        if (savesBeforeReplica != null) {
            savesEnabled = savesBeforeReplica;
            savesBeforeReplica = null;
        }
        if (replica) {
            resetWorldEntities();
            boss = null;
            runInProgress = false;
            mapCols = 0;
            mapRows = 0;
        }
    }

    /**
     * endRun, first (the run is left for the main menu: abandon, game over, exit): a host ends the
     * session for everyone, a replica disconnects (its lease stays for a later rejoin).
     */
    void endMultiplayerRun() {
        if (!multiplayer.multiplayerRun()) {
            return;
        }
        if (multiplayer.hostAuthority()) {
            multiplayer.endHostedSession(MultiplayerSessionPacketCodec.EndReason.HOST_RETURNED_TO_MENU);
        } else {
            multiplayer.close();
        }
        leaveMultiplayerRun();
    }

    /** Window closing / headless attempt closing: a host tells its replicas, a replica just disconnects. */
    void closeMultiplayer() {
        multiplayer.close();
        leaveMultiplayerRun();
    }

    // ---- painting ---------------------------------------------------------------------------

    /** The profiles, connect and lobby screens; the lobby of a dropped replica shows its world behind. */
    void drawMultiplayerScreen(Graphics2D g, GameState state) {
        MultiplayerMenuFrontend.Screen screen = multiplayerScreen(state);
        if (screen == null) {
            return;
        }
        if (runInProgress && mapCols > 0) {
            drawWorldFrame(g);
            drawOverlay(g);
        }
        multiplayer.draw(g, uiWidth(), uiHeight(), screen, this::drawMultiplayerPortrait, mouseX, mouseY);
        if (multiplayer.administrationOpen()) {
            multiplayer.drawAdministration(g, uiWidth(), uiHeight(), uiAccentColor(), mouseX, mouseY);
        }
    }

    /** Shape portraits of the lobby rows (shape ids are ShapeChoice names; blank before a pick). */
    void drawMultiplayerPortrait(Graphics2D g, String shapeId, double centerX, double centerY, int radius) {
        if (shapeId == null || shapeId.isBlank()) {
            g.setColor(UiTheme.BORDER_SUBTLE);
            g.drawOval((int) Math.round(centerX - radius / 2.0), (int) Math.round(centerY - radius / 2.0), radius, radius);
            return;
        }
        ShapeChoice shape = dedicatedShape(shapeId);
        drawShape(g, shape, centerX, centerY, radius, startingShapeColor(shape));
    }

    /** The main menu's Multiplayer button and profile summary (replaces the disabled placeholder). */
    @Override
    public void drawMainMultiplayerButton(Graphics2D d) {
        multiplayer.drawMainMenuControls(d, MainMenuLayout.multiplayer(uiWidth(), uiHeight()),
                MainMenuLayout.profile(uiWidth(), uiHeight()), mouseX, mouseY);
    }

    /**
     * Over every in-run screen of a party run: the session's pause/status banner, the party panel
     * of the pause menu (session pause, join code, removal votes) and the admin overlay.
     */
    void drawMultiplayerOverlay(Graphics2D g) {
        if (multiplayer.multiplayerRun() && runInProgress) {
            multiplayer.drawSessionOverlay(g, uiWidth(), uiHeight());
            if (ui.state == GameState.PAUSED) {
                drawMultiplayerPartyPanel(g);
            }
        }
        if (multiplayer.administrationOpen()) {
            multiplayer.drawAdministration(g, uiWidth(), uiHeight(), uiAccentColor(), mouseX, mouseY);
        }
    }

    /** Party panel beside the pause menu: row 0 the session pause, row 1 the join code (host), then one vote per absent player. */
    void drawMultiplayerPartyPanel(Graphics2D g) {
        List<String> labels = multiplayerPartyPanelLabels();
        Rectangle first = multiplayerPartyButtonBounds(0);
        drawSoftInfoCard(g, first.x - 14, first.y - 40, first.width + 28, labels.size() * (first.height + 10) + 52,
                uiAccentColor());
        g.setFont(UiTheme.LABEL);
        g.setColor(UiTheme.TEXT_SECONDARY);
        g.drawString(Text.t("network.menu.title", MultiplayerUiText.text("network.menu.title")), first.x, first.y - 16);
        for (int row = 0; row < labels.size(); row++) {
            drawStaticMenuItem(g, labels.get(row), multiplayerPartyButtonBounds(row), false);
        }
    }

    List<String> multiplayerPartyPanelLabels() {
        List<String> labels = new ArrayList<>();
        if (multiplayer.sessionPaused()) {
            labels.add(multiplayer.hostAuthority() ? Text.t("button.resume", "Resume") : Text.t("party.pause.paused"));
        } else if (multiplayer.pauseRequested()) {
            labels.add(Text.t("party.pause.pending"));
        } else {
            labels.add(multiplayer.hostAuthority() ? Text.t("party.pause.pause") : Text.t("party.pause.request"));
        }
        labels.add(multiplayer.hostAuthority() ? Text.t("party.code.copy") : multiplayer.displayName(multiplayer.localPlayerId()));
        for (MultiplayerMenuFrontend.RemovalVoteRow row : multiplayer.removalVoteRows()) {
            labels.add(Text.f(row.localApproved() ? "party.vote.undo" : "party.vote.remove", row.displayName(),
                    row.approvals(), row.required()));
        }
        return labels;
    }

    Rectangle multiplayerPartyButtonBounds(int row) {
        int width = 260;
        int height = 40;
        // Below the pause grid, right-aligned with its last cell (the grid spans the width above).
        Rectangle last = pauseMenuItemBounds(pauseMenuItemCount() - 1);
        return new Rectangle(last.x + last.width - width, last.y + last.height + 50 + row * (height + 10), width, height);
    }

    // ---- input ------------------------------------------------------------------------------

    /**
     * handleMousePressed, before the menu router: the admin overlay, the main menu's Multiplayer
     * and profile buttons, the three multiplayer screens and the pause menu's party panel.
     */
    boolean handleMultiplayerPointer(int x, int y, int button) {
        if (multiplayer.administrationOpen() && multiplayer.administrationPress(x, y, button)) {
            return true;
        }
        GameState state = ui.state;
        if (state == GameState.SELECT_SHAPE) {
            if (MainMenuLayout.profile(uiWidth(), uiHeight()).contains(x, y)) {
                playButtonActivationCue();
                openMultiplayerMenu(true);
                return true;
            }
            if (MainMenuLayout.multiplayer(uiWidth(), uiHeight()).contains(x, y)) {
                playButtonActivationCue();
                openMultiplayerMenu(false);
                return true;
            }
            return false;
        }
        MultiplayerMenuFrontend.Screen screen = multiplayerScreen(state);
        if (screen != null) {
            applyMultiplayerAction(multiplayer.click(multiplayerProfilesPath, uiWidth(), uiHeight(), screen, x, y,
                    multiplayerBuildIdentity(), multiplayerContentIdentity()));
            return true;
        }
        if (state == GameState.PAUSED && multiplayer.multiplayerRun() && runInProgress) {
            return activateMultiplayerPartyButton(x, y);
        }
        return false;
    }

    /** Row 0: the host pauses/resumes the session, a client requests a pause; row 1: copy the join code; then votes. */
    boolean activateMultiplayerPartyButton(int x, int y) {
        int rows = multiplayerPartyPanelLabels().size();
        for (int row = 0; row < rows; row++) {
            if (!multiplayerPartyButtonBounds(row).contains(x, y)) {
                continue;
            }
            playButtonActivationCue();
            if (row == 0) {
                if (multiplayer.hostAuthority()) {
                    multiplayer.setHostPaused(!multiplayer.sessionPaused());
                    showStatus(Text.t(multiplayer.sessionPaused() ? "party.pause.confirmed" : "button.resume"));
                } else {
                    multiplayer.requestPause();
                    showStatus(Text.t("party.pause.requested"));
                }
            } else if (row == 1) {
                if (multiplayer.hostAuthority()) {
                    multiplayer.copyHostedJoinCode();
                    showStatus(Text.t("party.code.copied"));
                }
            } else {
                List<MultiplayerMenuFrontend.RemovalVoteRow> votes = multiplayer.removalVoteRows();
                if (row - 2 < votes.size()) {
                    MultiplayerMenuFrontend.RemovalVoteRow vote = votes.get(row - 2);
                    multiplayer.toggleRemovalVote(vote.targetId());
                    showStatus(Text.f(vote.localApproved() ? "party.vote.withdrawn" : "party.vote.submitted",
                            vote.displayName()));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * handleKeyPressed, before KeyboardInputRouter: the admin overlay's keys, F10 (no Shift) toggles
     * the administration of a joined session, and the multiplayer screens' keys.
     */
    boolean handleMultiplayerKey(KeyEvent event) {
        if (multiplayer.administrationOpen() && multiplayer.administrationKey(event)) {
            return true;
        }
        if (event.getKeyCode() == KeyEvent.VK_F10 && !event.isShiftDown() && multiplayer.administrationConnected()) {
            multiplayer.openAdministration(this);
            clearPressedKeys();
            return true;
        }
        MultiplayerMenuFrontend.Screen screen = multiplayerScreen(ui.state);
        if (screen == null) {
            return false;
        }
        boolean shortcut = event.isControlDown() || event.isMetaDown();
        applyMultiplayerAction(multiplayer.keyPressed(multiplayerProfilesPath, screen, event.getKeyCode(), shortcut,
                event.isShiftDown()));
        event.consume();
        return true;
    }

    /** handleKeyTyped, first: typed text of the admin overlay and of the profile/connect fields. */
    boolean handleMultiplayerTyped(char typed) {
        if (typed == KeyEvent.CHAR_UNDEFINED) {
            return false;
        }
        if (multiplayer.administrationOpen() && multiplayer.administrationType(typed)) {
            return true;
        }
        MultiplayerMenuFrontend.Screen screen = multiplayerScreen(ui.state);
        if (screen == null) {
            return false;
        }
        multiplayer.type(screen, typed);
        return true;
    }

    /** handleMouseMoved: a held pointer extends the connect screen's text selection. */
    void multiplayerPointerDragged(int x, int y) {
        if (multiplayerScreen(ui.state) == MultiplayerMenuFrontend.Screen.CONNECT) {
            multiplayer.dragInputSelection(uiWidth(), uiHeight(), x, y);
        }
    }

    /** handleMouseReleased: ends a text selection and an overlay drag. */
    void multiplayerPointerReleased() {
        multiplayer.endInputSelection();
        if (multiplayer.administrationOpen()) {
            multiplayer.administrationRelease();
        }
    }

    /** handleMouseWheel, first: the admin overlay's lists and the profile list. */
    boolean handleMultiplayerWheel(int rotation) {
        if (multiplayer.administrationOpen() && multiplayer.administrationWheel(rotation)) {
            return true;
        }
        if (ui.state == GameState.MULTIPLAYER_PROFILES) {
            multiplayer.scrollProfiles(rotation);
            return true;
        }
        return false;
    }

    /** Name of a party member over its body: the lobby's display name in a party run, the bot's otherwise. */
    String partyMemberName(PlayerId playerId) {
        return multiplayer.multiplayerRun() ? multiplayer.displayName(playerId) : bots.displayName(playerId);
    }

    // =====================================================================================
    // Area E (gear, stash, scrap, etches, the nexus and nexus crafting).
    // Uses from area A (GamePanel.java): state(), setState(GameState), uiWidth(), uiHeight(), mouseX/mouseY,
    // showDevMessage(String), saveGame(), composeSaveSnapshot(), intProperty(...), playerX(), playerY(),
    // addFloatingText(FloatingText), maxShape(), maxColor(), resetCombatRuntime(), executionPolicy(), sfx,
    // overlayPanels, achievements, menuItemBounds(int), drawOverlay, confirmationPanelBounds(), drawSoftInfoCard,
    // drawCenteredText, drawWrappedText, drawOutlinedString, fitText, drawStaticMenuItem, drawFooterHint,
    // panelFooterY(), and the kept gear getters pending*(), clearPendingPermanentEtch(), inventoryIndex(),
    // inventorySize(), nexusCraftingIndex(), nexusCraftingTab(), bulkScrap*().
    // From area B: random(), playPickupSound(Rarity), addGearModItem(...), canAcceptGearMod(...),
    // inventoryCapacity(), INVENTORY_PAGE_SLOTS, centerCameraOnPlayer(), updateWorldVisibility(),
    // nearestOpenWorldPoint(...), isBlockedWorld(...), tileCenterX/Y(int), resetWorldEntities(),
    // clearWorldTileCaches(), markClutterDirty(), markRuinObstaclesDirty(), worldWidth(), worldHeight(),
    // mapStartCol/Row, semantics, gearIconRenderer, mapItemIconRenderer.
    // From area D: equippedCore(), equippedPeripherals() (CharacterBuildState.Source).
    // =====================================================================================

    // ---- area E fields --------------------------------------------------------------------------
    /** Extra inventory tabs the Echo Lattice recipe can unlock on top of the first page (4 pages in all). */
    static final int MAX_INVENTORY_LATTICE_TABS = 3;
    /** Bag lattice: 8 columns of 5 rows per page (INVENTORY_PAGE_SLOTS = 40). */
    static final int GEAR_BAG_COLUMNS = 8;
    /** Stash lattice: 10 columns of 12 rows, panned and zoomed like the bag. */
    static final int STASH_COLUMNS = 10;
    static final int STASH_CAPACITY = 120;
    /**
     * Nexus floor in tiles: the stations sit up to 340 px from its centre (NexusStationLayout), so the hall spans
     * about 720 px to each side and 680 px up and down, plus the wall ring (26 x 24 tiles at TILE_SIZE 64).
     */
    static final int NEXUS_COLS = 2 * ((720 + TILE_SIZE - 1) / TILE_SIZE) + 2;
    static final int NEXUS_ROWS = 2 * ((680 + TILE_SIZE - 1) / TILE_SIZE) + 2;
    /** A press that moves less than this many px is a click, not a drag. */
    static final int GEAR_DRAG_THRESHOLD = 6;

    final GearRuntimePorts gearPorts = new GearRuntimePorts(this);
    final GearModApplicationService gearModApplication = new GearModApplicationService();
    final GearScrapService gearScrap = new GearScrapService();
    final RecipeDiscoveryService recipeDiscovery = new RecipeDiscoveryService();
    final dev.branolio.lifecycle.NexusEntryLifecycleCoordinator nexusEntry =
            new dev.branolio.lifecycle.NexusEntryLifecycleCoordinator();
    final ContextualNotificationService notices = new ContextualNotificationService();
    final GearModIconRenderer gearModIconRenderer = new GearModIconRenderer();
    final WorkspaceNavigationRenderer workspaceNavigation = new WorkspaceNavigationRenderer();
    final NexusCraftingRecipeRenderer craftingRecipeRenderer = new NexusCraftingRecipeRenderer();
    final NexusCraftingOutputRenderer craftingOutputRenderer = new NexusCraftingOutputRenderer(
            (g, type, cx, cy, radius) -> this.gearModIconRenderer.draw(g, type, cx, cy, radius),
            (g, type, cx, cy, radius) -> this.mapItemIconRenderer.draw(g, type, cx, cy, radius),
            this.workspaceNavigation);
    final GearForgeArtifactRenderer forgeArtifactRenderer = new GearForgeArtifactRenderer(
            (g, item, cx, cy, size) -> this.gearIconRenderer.draw(g, item, cx, cy, size));
    final CollectionWorkspacePresenter<GearItem> gearCollectionPresenter = new CollectionWorkspacePresenter<>();

    /** Display order of the crafting output groups; the sort buttons reorder these. */
    GearModType[] craftingGearOutputOrder = GearWorkspaceSupport.nexusCraftingOutputGearTypes();
    MapItemType[] craftingMapOutputOrder = java.util.Arrays.stream(MapItemType.values())
            .filter(GearWorkspaceSupport::isNexusCraftingOutputMapType).toArray(MapItemType[]::new);
    /** Music selection for the music driver: context plus a variation seed picked on each area entry. */
    MusicContext musicContext = MusicContext.MENU;
    int musicVariation;
    /** Plays musicPlaybackContext() (area A's UI sounds); started with the window, never in headless panels. */
    final MusicPlayer music;

    // =====================================================================================
    // Gear state: GearRuntimePorts.Host / GearInventoryService.EquipmentSource
    // =====================================================================================

    @Override
    public List<GearItem> inventory() {
        return inventory.inventory;
    }

    @Override
    public void setEquippedCore(GearItem item) {
        inventory.equippedCore = item;
    }

    /** Selects a bag item; the page follows the selected item's lattice slot. */
    @Override
    public void setInventoryIndex(int index) {
        gearWorkspace.inventoryIndex = index;
        if (index >= 0 && index < inventory.inventory.size()) {
            int slot = inventory.inventory.get(index).latticeSlot();
            if (slot >= 0) {
                gearWorkspace.latticePage = Math.min(inventoryPageCount() - 1, slot / INVENTORY_PAGE_SLOTS);
            }
        }
        invalidateGearPanels();
    }

    @Override
    public int heldGearModIndex() {
        return gearWorkspace.heldModIndex;
    }

    @Override
    public void setHeldGearModIndex(int index) {
        gearWorkspace.heldModIndex = index < 0 || index >= inventory.gearModInventory.size() ? -1 : index;
        updateGearModTour(false);
        invalidateGearPanels();
    }

    @Override
    public List<GearModStack> gearModInventory() {
        return inventory.gearModInventory;
    }

    /** Gear changed: the compiled build (derived gear stats) must be rebuilt. */
    @Override
    public void invalidateCharacterBuild() {
        build.invalidate();
        GearTooltipService.clearCache();
        invalidateGearPanels();
    }

    /** Equip, unequip and rearrange: keep the bag lattice valid, give feedback and persist the change. */
    @Override
    public void onEquipmentChanged(GearInventoryService.EquipmentChange change) {
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        build.invalidate();
        invalidateGearPanels();
        if (change == GearInventoryService.EquipmentChange.EQUIPPED) {
            sfx.playPassiveNodeApplySound();
        } else {
            sfx.playPassivePointSound();
        }
        saveGame();
    }

    /** A Tangent Etch is permanent: park the target and ask through CONFIRM_TANGENT_ETCH. */
    @Override
    public void requestPermanentEtchConfirmation(int selectedSlot, int slotCount) {
        // GearModApplicationService passes (inventoryIndex, -99) for a bag item and (-1, slot) for an equipped slot.
        inventory.pendingPermanentEtchIndex = selectedSlot;
        inventory.pendingPermanentEtchEquipmentSlot = slotCount;
        ui.pauseMenuIndex = 0;
        setState(GameState.CONFIRM_TANGENT_ETCH);
    }

    @Override
    public void selectInventoryItem(int index) {
        setInventoryIndex(index);
        gearWorkspace.selectedEquipmentSlot = -99;
    }

    @Override
    public void selectEquippedSlot(int slotIndex) {
        gearWorkspace.selectedEquipmentSlot = slotIndex;
        gearWorkspace.inventoryIndex = -1;
        invalidateGearPanels();
    }

    @Override
    public void onGearModApplied(GearItem item) {
        build.invalidate();
        GearTooltipService.clearCache();
        invalidateGearPanels();
        sfx.playPassiveNodeApplySound();
        addFloatingText(new FloatingText(playerX(), playerY() - 96, item.name, item.rarity.color, 80, -0.3));
        updateGearModTour(true);
        saveGame();
    }

    @Override
    public void addCraftingMaterial(int materialIndex, int amount) {
        inventory.craftingMaterials.add(materialIndex, amount);
    }

    /** Items above rare ask before scrapping; KeyboardInputRouter/MenuActionDispatcher confirm it. */
    @Override
    public void requestSingleScrapConfirmation(int index) {
        inventory.pendingScrapIndex = index;
        inventory.pendingMapScrapIndex = -1;
        inventory.pendingBulkScrapRarity = null;
        ui.pauseMenuIndex = 0;
        setState(GameState.CONFIRM_SCRAP);
    }

    @Override
    public void requestBulkScrapConfirmation(Rarity rarity) {
        inventory.pendingBulkScrapRarity = rarity;
        inventory.pendingScrapIndex = -1;
        inventory.pendingMapScrapIndex = -1;
        ui.pauseMenuIndex = 0;
        setState(GameState.CONFIRM_SCRAP);
    }

    @Override
    public void onGearModAdded(GearModType type) {
        addFloatingText(new FloatingText(playerX(), playerY() - 70, "+ " + type.label(), type.color, 80, -0.3));
        TutorialService.Result result = tutorial.maybeBeginGearModTour(type, true, state(), type.label());
        applyTutorialResult(result);
    }

    @Override
    public void onGearScrapped(Rarity rarity) {
        afterScrap(rarity, 1);
    }

    @Override
    public void onBulkGearScrapped(Rarity rarity, int count) {
        afterScrap(rarity, count);
    }

    private void afterScrap(Rarity rarity, int count) {
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        invalidateGearPanels();
        sfx.playPickupSound(rarity);
        showDevMessage(Text.f("gear.feedback.scrapped", count, rarity.label));
        saveGame();
    }

    // =====================================================================================
    // Equipping, unequipping and mods (GearMouseInputRouter.Source, KeyboardInputRouter/MenuActionDispatcher
    // gear members, CharacterBuildState.MutationTarget gear members)
    // =====================================================================================

    /**
     * A build mutation is queued through CharacterBuildState while the simulation keeps advancing (a shared,
     * authoritative session); otherwise, or while the queue is draining, it is applied at once. A replica's
     * gear is the host's: the edit goes to the host, and its result comes back with the build (applyReplicaBuild).
     */
    private boolean deferGearMutation(dev.branolio.simulation.PlayerBuildCommand.Kind kind, int primary,
                                      int secondary, boolean confirmed) {
        if (multiplayerReplicaActive()) {
            multiplayer.sendBuildMutation(kind, "", "", primary, secondary, -1, confirmed);
            return true;
        }
        return build.deferSharedMutation(executionPolicy().advancesSimulation(), gameTick + 1, kind, primary, secondary,
                -1, confirmed);
    }

    public void equipInventoryItemToSlot(int itemIndex, int targetSlot) {
        if (deferGearMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.GEAR_EQUIP, itemIndex, targetSlot, true)) {
            return;
        }
        GearInventoryService.equipInventoryItemToSlot(itemIndex, targetSlot, gearPorts);
    }

    public void moveEquippedGearToBag(int slot) {
        if (deferGearMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.GEAR_UNEQUIP, slot, -1, true)) {
            return;
        }
        if (inventory.inventory.size() >= inventoryCapacity()) {
            showDevMessage(Text.t("gear.bagFull"));
            return;
        }
        GearInventoryService.moveEquippedGearToBag(slot, gearPorts);
        gearWorkspace.selectedEquipmentSlot = -99;
    }

    public void moveEquippedGearToSlot(int sourceSlot, int targetSlot) {
        if (deferGearMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.GEAR_MOVE, sourceSlot, targetSlot, true)) {
            return;
        }
        GearInventoryService.moveEquippedGearToSlot(sourceSlot, targetSlot, gearPorts);
    }

    public void applyHeldGearModToInventoryItem(int itemIndex, boolean confirmedPermanentEtch) {
        if (deferGearMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.GEAR_MODIFY_BAG, itemIndex, -1,
                confirmedPermanentEtch)) {
            return;
        }
        gearModApplication.applyHeldToInventoryItem(itemIndex, confirmedPermanentEtch, gearPorts);
    }

    public void applyHeldGearModToEquippedSlot(int slot, boolean confirmedPermanentEtch) {
        if (deferGearMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.GEAR_MODIFY_EQUIPPED, slot, -1,
                confirmedPermanentEtch)) {
            return;
        }
        gearModApplication.applyHeldToEquippedSlot(slot, confirmedPermanentEtch, gearPorts);
    }

    /** Mouse path: an unconfirmed Tangent Etch asks first (CONFIRM_TANGENT_ETCH). */
    @Override
    public void applyHeldGearModToInventoryItem(int index) {
        applyHeldGearModToInventoryItem(index, false);
    }

    @Override
    public void applyHeldGearModToEquippedSlot(int slot) {
        applyHeldGearModToEquippedSlot(slot, false);
    }

    @Override
    public GearItem gearInSlot(int slot) {
        return GearInventoryService.gearInSlot(slot, gearPorts);
    }

    /** Right click on a bag item: a core takes the core slot, a peripheral its own or the first free slot. */
    @Override
    public void quickEquipInventoryItem(int index) {
        if (index < 0 || index >= inventory.inventory.size()) {
            return;
        }
        GearItem item = inventory.inventory.get(index);
        int target;
        if (item.type == GearType.CORE) {
            target = -1;
        } else {
            target = GearInventoryService.firstOpenPeripheralSlot(item, gearPorts);
            if (target == -99) {
                // Every fitting slot is taken: swap with the designated slot, or with the first peripheral.
                target = item.peripheralSlot != null ? item.peripheralSlot.ordinal() : 0;
            }
        }
        if (!GearInventoryService.canEquipToSlot(item, target, gearPorts)) {
            showDevMessage(Text.t("gear.cannotEquip", "That gear does not fit this slot."));
            return;
        }
        equipInventoryItemToSlot(index, target);
    }

    /** KeyboardInputRouter (Enter on GEAR). */
    public void equipSelectedGear() {
        quickEquipInventoryItem(inventoryIndex());
    }

    @Override
    public void setSelectedEquippedSlot(int slot) {
        gearWorkspace.selectedEquipmentSlot = slot;
        invalidateGearPanels();
    }

    @Override
    public void markGearWorkbenchItemChosen() {
        tutorial.setGearModGuidedTourItemChosen(true);
        updateGearModTour(false);
    }

    // ---- scrap (KeyboardInputRouter / MenuActionDispatcher / MenuInputRouter) ------------

    public void scrapInventoryItem(int index) {
        gearScrap.scrapInventoryItem(index, gearPorts);
    }

    public void scrapInventoryItemsByRarity(Rarity rarity) {
        gearScrap.scrapInventoryItemsByRarity(rarity, gearPorts);
    }

    /** The scrap key on GEAR: scrap the selected bag item (above rare asks first). */
    public void requestScrapSelectedGear() {
        gearScrap.requestSelectedGear(gearPorts);
    }

    // ---- bag navigation (KeyboardInputRouter / MenuInputRouter / DelayedTooltipKeyRouter) --------

    int inventoryPageCount() {
        return 1 + Math.max(0, Math.min(MAX_INVENTORY_LATTICE_TABS, inventory.latticeTabs));
    }

    public void previousInventoryPage() {
        gearWorkspace.latticePage = Math.max(0, gearWorkspace.latticePage - 1);
        invalidateGearPanels();
    }

    public void nextInventoryPage() {
        gearWorkspace.latticePage = Math.min(inventoryPageCount() - 1, gearWorkspace.latticePage + 1);
        invalidateGearPanels();
    }

    /** Sorts by kind, slot, rarity and name, then lets the pickup filter's sections claim their items. */
    public void sortInventory() {
        GearItem selected = gearWorkspace.inventoryIndex >= 0 && gearWorkspace.inventoryIndex < inventory.inventory.size()
                ? inventory.inventory.get(gearWorkspace.inventoryIndex) : null;
        GearInventoryService.sortGear(inventory.inventory);
        GearLatticeService.compact(inventory.inventory);
        inventory.pickupFilter.organize(inventory.inventory, inventoryCapacity());
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        gearWorkspace.inventoryIndex = selected == null ? 0 : inventory.inventory.indexOf(selected);
        invalidateGearPanels();
    }

    public int inventoryPageStart() {
        return gearWorkspace.latticePage * INVENTORY_PAGE_SLOTS;
    }

    public int gearBagSlots() {
        return INVENTORY_PAGE_SLOTS;
    }

    public Rectangle inventoryCellBounds(int cell) {
        return gearBagLayout().cellBounds(cell);
    }

    public int gearModCount() {
        return inventory.gearModInventory.size();
    }

    public boolean hasEquippedCore() {
        return inventory.equippedCore != null;
    }

    public boolean hasEquippedPeripheral(int slot) {
        return slot >= 0 && slot < inventory.equippedPeripherals.length && inventory.equippedPeripherals[slot] != null;
    }

    /** DelayedTooltipKeyRouter bounds peripheral slot numbers with this, so it is the number of slots. */
    public int equippedPeripheralCount() {
        return inventory.equippedPeripherals.length;
    }

    // =====================================================================================
    // GEAR screen geometry
    // =====================================================================================

    /** Panel content below the build-workspace tab strip. */
    Rectangle gearPanelContentBounds() {
        int top = 24 + BuildWorkspaceRenderer.reservedHeight();
        return new Rectangle(24, top, Math.max(640, uiWidth() - 48), Math.max(420, uiHeight() - top - 24));
    }

    dev.branolio.ui.GearWorkspaceLayout gearLayout() {
        return new dev.branolio.ui.GearWorkspaceLayout(gearPanelContentBounds(), uiHeight() < 560);
    }

    dev.branolio.ui.CollectionViewportLayout gearBagLayout() {
        Rectangle lattice = gearLayout().lattice();
        Rectangle viewport = new Rectangle(lattice.x + 12, lattice.y + 40, lattice.width - 24, lattice.height - 52);
        return new dev.branolio.ui.CollectionViewportLayout(viewport, gearWorkspace.latticeViewport,
                INVENTORY_PAGE_SLOTS, GEAR_BAG_COLUMNS, fittedCellSize(viewport, GEAR_BAG_COLUMNS, INVENTORY_PAGE_SLOTS,
                gearWorkspace.latticeViewport), 8, 24, true);
    }

    /** Cell size at which a whole grid fits its viewport at the viewport's default zoom; wheel zoom scales from there. */
    static int fittedCellSize(Rectangle viewport, int columns, int capacity, dev.branolio.ui.UiViewportState state) {
        int rows = Math.max(1, (capacity + columns - 1) / columns);
        double gap = 8;
        double fitW = (viewport.width - 16) / (double) columns - gap;
        double fitH = (viewport.height - 16) / (double) rows - gap;
        return (int) Math.max(24, Math.min(96, Math.min(fitW, fitH) / state.defaultZoom));
    }

    /** Slot -1 is the core (centre); peripherals 0..3 sit above, right, below and left of it. */
    Rectangle equipmentSlotBounds(int slot) {
        Rectangle equipment = gearLayout().equipment();
        int size = Math.max(52, Math.min(84, equipment.width / 5));
        int cx = equipment.x + equipment.width / 2;
        int cy = equipment.y + 40 + Math.min(equipment.height - 80, size * 3) / 2;
        int step = size + 14;
        int dx = 0;
        int dy = 0;
        switch (slot) {
            case 0 -> dy = -step;
            case 1 -> dx = step;
            case 2 -> dy = step;
            case 3 -> dx = -step;
            default -> { }
        }
        return new Rectangle(cx + dx - size / 2, cy + dy - size / 2, size, size);
    }

    /** The comparison card under the equipment sockets. */
    Rectangle gearComparisonBounds() {
        Rectangle equipment = gearLayout().equipment();
        Rectangle south = equipmentSlotBounds(2);
        int y = south.y + south.height + 16;
        return new Rectangle(equipment.x + 10, y, equipment.width - 20, Math.max(0, equipment.y + equipment.height - y - 10));
    }

    /** Gear mod stacks are listed across the forge strip, left of the workbench card. */
    Rectangle gearModBounds(int index) {
        Rectangle forge = gearLayout().forge();
        Rectangle card = gearWorkbenchCardBounds();
        int size = 54;
        int gap = 8;
        int left = card.x + card.width + 18;
        int columns = Math.max(1, (forge.x + forge.width - 12 - left + gap) / (size + gap));
        int col = index % columns;
        int row = index / columns;
        return new Rectangle(left + col * (size + gap), forge.y + 30 + row * (size + gap), size, size);
    }

    /** The workbench shows the selected item; a held mod is applied by clicking it. */
    Rectangle gearWorkbenchCardBounds() {
        Rectangle forge = gearLayout().forge();
        Rectangle card = GearWorkspaceSupport.gearWorkbenchItemCardBounds(forge);
        return new Rectangle(card.x, card.y, Math.min(card.width, Math.max(220, forge.width / 3)), card.height);
    }

    /** Controls stack in the scrapper column; page buttons sit above the bag. */
    Rectangle gearControlBounds(GearControlAction action) {
        Rectangle scrapper = gearLayout().scrapper();
        Rectangle lattice = gearLayout().lattice();
        int h = 30;
        int gap = 6;
        int x = scrapper.x + 8;
        int w = scrapper.width - 16;
        return switch (action) {
            case SCRAP_SELECTED -> new Rectangle(x, scrapper.y + 36, w, h + 10);
            case SCRAP_COMMON -> new Rectangle(x, scrapper.y + 36 + (h + 10) + gap, w, h);
            case SCRAP_UNCOMMON -> new Rectangle(x, scrapper.y + 36 + (h + 10) + gap + (h + gap), w, h);
            case SCRAP_RARE -> new Rectangle(x, scrapper.y + 36 + (h + 10) + gap + 2 * (h + gap), w, h);
            case SCRAP_LEGENDARY -> new Rectangle(x, scrapper.y + 36 + (h + 10) + gap + 3 * (h + gap), w, h);
            case SORT_GEAR -> new Rectangle(x, scrapperLowerTop(scrapper, h, gap), w, h);
            case SORT_MODS -> new Rectangle(x, scrapperLowerTop(scrapper, h, gap) + h + gap, w, h);
            case TOGGLE_RECOMMENDATIONS -> new Rectangle(x, scrapperLowerTop(scrapper, h, gap) + 2 * (h + gap), w, h);
            case PREVIOUS_PAGE -> new Rectangle(lattice.x + lattice.width - 112, lattice.y + 6, 48, 26);
            case NEXT_PAGE -> new Rectangle(lattice.x + lattice.width - 58, lattice.y + 6, 48, 26);
            case APPLY_FORGE_MOD -> {
                Rectangle card = gearWorkbenchCardBounds();
                yield new Rectangle(card.x + 12, card.y + card.height - 40, card.width - 24, 30);
            }
            case TOGGLE_SHAPE_FORGE -> {
                Rectangle forge = gearLayout().forge();
                yield new Rectangle(forge.x + forge.width - 40, forge.y + 4, 32, 22);
            }
        };
    }

    /** Sort and recommendation buttons sit at the column's foot, but never over the five scrap buttons. */
    private static int scrapperLowerTop(Rectangle scrapper, int h, int gap) {
        int scrapBottom = scrapper.y + 36 + (h + 10) + gap + 4 * (h + gap);
        return Math.max(scrapBottom + gap, scrapper.y + scrapper.height - 3 * (h + gap));
    }

    private GearControlAction gearControlAt(int screenX, int screenY) {
        for (GearControlAction action : GearControlAction.values()) {
            if (action == GearControlAction.APPLY_FORGE_MOD && gearWorkspace.shapeForgeCollapsed) {
                continue;
            }
            if (gearControlBounds(action).contains(screenX, screenY)) {
                return action;
            }
        }
        return null;
    }

    @Override
    public int gearModIndexAt(int screenX, int screenY) {
        if (state() != GameState.GEAR && state() != GameState.CONFIRM_TANGENT_ETCH || gearWorkspace.shapeForgeCollapsed) {
            return -1;
        }
        for (int i = 0; i < inventory.gearModInventory.size(); i++) {
            if (gearModBounds(i).contains(screenX, screenY)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int inventoryIndexAt(int screenX, int screenY) {
        if (state() != GameState.GEAR) {
            return -1;
        }
        int cell = gearBagLayout().slotAt(screenX, screenY);
        return cell < 0 ? -1 : GearLatticeService.itemIndexAtSlot(inventory.inventory, inventoryPageStart() + cell);
    }

    @Override
    public int equipmentSlotAt(int screenX, int screenY) {
        if (state() != GameState.GEAR) {
            return -99;
        }
        for (int slot = -1; slot < inventory.equippedPeripherals.length; slot++) {
            if (equipmentSlotBounds(slot).contains(screenX, screenY)) {
                return slot;
            }
        }
        return -99;
    }

    @Override
    public int gearWorkbenchInventoryIndexAt(int screenX, int screenY) {
        if (gearWorkspace.shapeForgeCollapsed || gearWorkspace.selectedEquipmentSlot != -99
                || !gearWorkbenchCardBounds().contains(screenX, screenY)) {
            return -1;
        }
        int index = gearWorkspace.inventoryIndex;
        return index >= 0 && index < inventory.inventory.size() ? index : -1;
    }

    @Override
    public int gearWorkbenchEquipmentSlotAt(int screenX, int screenY) {
        int slot = gearWorkspace.selectedEquipmentSlot;
        if (gearWorkspace.shapeForgeCollapsed || slot == -99 || gearInSlot(slot) == null
                || !gearWorkbenchCardBounds().contains(screenX, screenY)) {
            return -99;
        }
        return slot;
    }

    public boolean gearControlHit(int mouseX, int mouseY) {
        return state() == GameState.GEAR && gearControlAt(mouseX, mouseY) != null;
    }

    /** The bag's search field, in the lattice header left of the page buttons. */
    Rectangle gearSearchBounds() {
        Rectangle lattice = gearLayout().lattice();
        int width = Math.max(120, Math.min(240, lattice.width / 3));
        return new Rectangle(lattice.x + lattice.width - 124 - width, lattice.y + 6, width, 26);
    }

    /** Runs the control under the pointer (the search field takes focus); false when the press hit no control. */
    @Override
    public boolean handleGearControlClick(int screenX, int screenY) {
        if (state() != GameState.GEAR) {
            return false;
        }
        gearWorkspace.searchFocused = gearSearchBounds().contains(screenX, screenY);
        if (gearWorkspace.searchFocused) {
            return true;
        }
        GearControlAction action = gearControlAt(screenX, screenY);
        if (action == null) {
            return false;
        }
        switch (action) {
            case SCRAP_SELECTED -> requestScrapSelectedGear();
            case SCRAP_COMMON -> gearScrap.requestBulkByRarity(Rarity.COMMON, gearPorts);
            case SCRAP_UNCOMMON -> gearScrap.requestBulkByRarity(Rarity.UNCOMMON, gearPorts);
            case SCRAP_RARE -> gearScrap.requestBulkByRarity(Rarity.RARE, gearPorts);
            case SCRAP_LEGENDARY -> gearScrap.requestBulkByRarity(Rarity.LEGENDARY, gearPorts);
            case TOGGLE_RECOMMENDATIONS -> campaign.itemRecommendationsEnabled = !campaign.itemRecommendationsEnabled;
            case TOGGLE_SHAPE_FORGE -> gearWorkspace.shapeForgeCollapsed = !gearWorkspace.shapeForgeCollapsed;
            case SORT_MODS -> {
                GearModStack held = heldGearModIndex() >= 0 ? inventory.gearModInventory.get(heldGearModIndex()) : null;
                GearInventoryService.sortGearMods(inventory.gearModInventory);
                gearWorkspace.heldModIndex = held == null ? -1 : inventory.gearModInventory.indexOf(held);
            }
            case PREVIOUS_PAGE -> previousInventoryPage();
            case NEXT_PAGE -> nextInventoryPage();
            case SORT_GEAR -> sortInventory();
            case APPLY_FORGE_MOD -> {
                if (heldGearModIndex() < 0) {
                    showDevMessage(Text.t("gear.mod.dropTarget"));
                } else if (gearWorkspace.selectedEquipmentSlot != -99) {
                    applyHeldGearModToEquippedSlot(gearWorkspace.selectedEquipmentSlot);
                } else if (gearWorkspace.inventoryIndex >= 0) {
                    applyHeldGearModToInventoryItem(gearWorkspace.inventoryIndex);
                }
            }
        }
        invalidateGearPanels();
        return true;
    }

    // ---- drag and drop (GEAR) -----------------------------------------------------------

    @Override
    public void beginGearModDrag(int index, int screenX, int screenY) {
        gearWorkspace.beginModDrag(index, screenX, screenY);
    }

    /** Starts dragging a bag item or an equipped item; on empty lattice space it starts a pan. */
    @Override
    public void beginGearDrag(int screenX, int screenY) {
        int bagIndex = inventoryIndexAt(screenX, screenY);
        int slot = equipmentSlotAt(screenX, screenY);
        gearWorkspace.clearDrag();
        gearWorkspace.dragStartX = screenX;
        gearWorkspace.dragStartY = screenY;
        if (bagIndex >= 0) {
            gearWorkspace.dragging = true;
            gearWorkspace.draggedGear = inventory.inventory.get(bagIndex);
            gearWorkspace.draggedInventoryIndex = bagIndex;
            selectInventoryItem(bagIndex);
            markGearWorkbenchItemChosen();
        } else if (slot != -99 && gearInSlot(slot) != null) {
            gearWorkspace.dragging = true;
            gearWorkspace.draggedGear = gearInSlot(slot);
            gearWorkspace.draggedEquipmentSlot = slot;
        } else {
            dev.branolio.ui.CollectionViewportLayout bag = gearBagLayout();
            if (bag.viewport().contains(screenX, screenY)) {
                bag.beginPan(screenX, screenY);
            }
        }
    }

    /** Mouse drag on GEAR: moves a drag past the threshold, or pans the bag lattice. */
    void gearPointerDragged(int screenX, int screenY) {
        if (state() != GameState.GEAR) {
            return;
        }
        if (gearWorkspace.dragging) {
            if (Math.abs(screenX - gearWorkspace.dragStartX) + Math.abs(screenY - gearWorkspace.dragStartY) >= GEAR_DRAG_THRESHOLD) {
                gearWorkspace.wasDragged = true;
            }
        } else {
            gearBagLayout().dragTo(screenX, screenY);
        }
        invalidateGearPanels();
    }

    /** Mouse release on GEAR: drops a dragged item or mod on its target; a short press on a mod picks it up. */
    void gearPointerReleased(int screenX, int screenY) {
        if (state() != GameState.GEAR) {
            gearWorkspace.clearDrag();
            return;
        }
        try {
            if (!gearWorkspace.dragging) {
                return;
            }
            if (gearWorkspace.draggedModIndex >= 0) {
                dropDraggedMod(screenX, screenY);
            } else if (gearWorkspace.wasDragged && gearWorkspace.draggedInventoryIndex >= 0) {
                dropDraggedBagItem(screenX, screenY);
            } else if (gearWorkspace.wasDragged && gearWorkspace.draggedEquipmentSlot != -99) {
                dropDraggedEquippedItem(screenX, screenY);
            }
        } finally {
            gearWorkspace.clearDrag();
            invalidateGearPanels();
        }
    }

    private void dropDraggedMod(int screenX, int screenY) {
        int mod = gearWorkspace.draggedModIndex;
        if (!gearWorkspace.wasDragged) {
            // A click on a mod picks it up (or puts it back when it is already held).
            setHeldGearModIndex(heldGearModIndex() == mod ? -1 : mod);
            clearPendingPermanentEtch();
            return;
        }
        setHeldGearModIndex(mod);
        int bagIndex = inventoryIndexAt(screenX, screenY);
        int workbenchIndex = gearWorkbenchInventoryIndexAt(screenX, screenY);
        int slot = equipmentSlotAt(screenX, screenY);
        int workbenchSlot = gearWorkbenchEquipmentSlotAt(screenX, screenY);
        if (bagIndex >= 0 || workbenchIndex >= 0) {
            int target = bagIndex >= 0 ? bagIndex : workbenchIndex;
            selectInventoryItem(target);
            applyHeldGearModToInventoryItem(target);
        } else if (slot != -99 && gearInSlot(slot) != null) {
            selectEquippedSlot(slot);
            applyHeldGearModToEquippedSlot(slot);
        } else if (workbenchSlot != -99) {
            applyHeldGearModToEquippedSlot(workbenchSlot);
        }
    }

    private void dropDraggedBagItem(int screenX, int screenY) {
        int index = gearWorkspace.draggedInventoryIndex;
        if (index < 0 || index >= inventory.inventory.size() || inventory.inventory.get(index) != gearWorkspace.draggedGear) {
            return;
        }
        int slot = equipmentSlotAt(screenX, screenY);
        if (slot != -99) {
            if (GearInventoryService.canEquipToSlot(gearWorkspace.draggedGear, slot, gearPorts)) {
                equipInventoryItemToSlot(index, slot);
            } else {
                showDevMessage(Text.t("gear.cannotEquip", "That gear does not fit this slot."));
            }
            return;
        }
        if (gearLayout().scrapper().contains(screenX, screenY)) {
            setInventoryIndex(index);
            requestScrapSelectedGear();
            return;
        }
        int cell = gearBagLayout().slotAt(screenX, screenY);
        if (cell >= 0 && GearLatticeService.moveOrSwap(inventory.inventory, index, inventoryPageStart() + cell, inventoryCapacity())) {
            setInventoryIndex(index);
        }
    }

    private void dropDraggedEquippedItem(int screenX, int screenY) {
        int fromSlot = gearWorkspace.draggedEquipmentSlot;
        int toSlot = equipmentSlotAt(screenX, screenY);
        if (toSlot != -99 && toSlot != fromSlot) {
            moveEquippedGearToSlot(fromSlot, toSlot);
        } else if (gearBagLayout().viewport().contains(screenX, screenY)) {
            moveEquippedGearToBag(fromSlot);
        }
    }

    /** Mouse wheel on GEAR zooms the bag lattice around the pointer. */
    boolean gearMouseWheel(int screenX, int screenY, double rotation) {
        if (state() != GameState.GEAR) {
            return false;
        }
        dev.branolio.ui.CollectionViewportLayout bag = gearBagLayout();
        if (!bag.viewport().contains(screenX, screenY)) {
            return false;
        }
        bag.zoomAt(screenX, screenY, rotation < 0 ? 1.1 : 1 / 1.1);
        invalidateGearPanels();
        return true;
    }

    // ---- screens -----------------------------------------------------------------------

    /** KeyboardInputRouter: the gear panel binding. */
    public void openGearScreen() {
        if (!GameStateController.openRunPanel(ui, GameState.GEAR)) {
            return;
        }
        gearWorkspace.clearDrag();
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        if (gearWorkspace.inventoryIndex >= inventory.inventory.size()) {
            gearWorkspace.inventoryIndex = inventory.inventory.isEmpty() ? -1 : 0;
        }
        invalidateGearPanels();
        updateGearModTour(false);
    }

    /**
     * The nexus station tour moves on when the player uses the station its current stage points at (stash, portal,
     * crafting, archive); the next stage is announced, and the finished tour is saved.
     */
    void advanceStationTour(NexusStationLayout.Station station) {
        NexusStationLayout.Station expected = switch (nexus.stationTour.stage()) {
            case 1 -> NexusStationLayout.Station.STASH;
            case 2 -> NexusStationLayout.Station.PORTAL;
            case 3 -> NexusStationLayout.Station.CRAFTING;
            case 4 -> NexusStationLayout.Station.ARCHIVE;
            default -> null;
        };
        if (expected == null || expected != station || !nexus.stationTour.advance(true, state())) {
            return;
        }
        if (nexus.stationTour.stage() > 0) {
            showTutorial(nexus.stationTour.label(), nexus.stationTour.hint());
        } else {
            saveGame();
        }
    }

    /** Interacting with the nexus stash station. */
    public void openStashScreen() {
        advanceStationTour(NexusStationLayout.Station.STASH);
        if (!GameStateController.openNexusPanel(ui, GameState.STASH, campaign.inNexus)) {
            return;
        }
        stashWorkspace.clearPointer();
        stashWorkspace.selectedGear = null;
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        GearLatticeService.normalize(inventory.stashGear, STASH_CAPACITY);
    }

    /** Interacting with the nexus crafting bench. */
    public void openNexusCraftingScreen() {
        advanceStationTour(NexusStationLayout.Station.CRAFTING);
        if (!GameStateController.openNexusPanel(ui, GameState.NEXUS_CRAFTING, campaign.inNexus)) {
            return;
        }
        nexus.craftingRules.invalidate();
        ui.nexusCraftingIndex = Math.max(0, Math.min(ui.nexusCraftingIndex, filteredRecipes().length - 1));
        clampOutputScroll();
    }

    void invalidateGearPanels() {
        gearWorkspace.panelCache.invalidate();
        gearWorkspace.comparisonCache.invalidate();
        gearWorkspace.equipmentCache.invalidate();
    }

    /** Feeds the guided item-mod tour with the current GEAR selection. */
    private void updateGearModTour(boolean applied) {
        GearModStack held = heldGearModIndex() >= 0 && heldGearModIndex() < inventory.gearModInventory.size()
                ? inventory.gearModInventory.get(heldGearModIndex()) : null;
        GearItem chosen = gearWorkspace.inventoryIndex >= 0 && gearWorkspace.inventoryIndex < inventory.inventory.size()
                ? inventory.inventory.get(gearWorkspace.inventoryIndex) : gearInSlot(gearWorkspace.selectedEquipmentSlot);
        TutorialService.Result result = tutorial.updateGearModTour(state(), tutorial.gearModGuidedTourItemChosen() && chosen != null,
                held != null, applied, chosen == null ? "" : chosen.name, held == null ? "" : held.type.label());
        applyTutorialResult(result);
    }

    private void applyTutorialResult(TutorialService.Result result) {
        if (result == null) {
            return;
        }
        if (result.hasNotification()) {
            showTutorial(result.notification().title(), result.notification().body());
        }
        if (result.action() == TutorialService.Action.SAVE_GAME) {
            saveGame();
        }
    }

    // =====================================================================================
    // STASH
    // =====================================================================================

    Rectangle stashPanelBounds() {
        return gearPanelContentBounds();
    }

    dev.branolio.ui.CollectionViewportLayout stashBagLayout() {
        Rectangle panel = stashPanelBounds();
        Rectangle viewport = new Rectangle(panel.x + 24, panel.y + 64, panel.width / 2 - 36, panel.height - 96);
        return new dev.branolio.ui.CollectionViewportLayout(viewport, stashWorkspace.bagViewport,
                inventoryCapacity(), GEAR_BAG_COLUMNS, fittedCellSize(viewport, GEAR_BAG_COLUMNS, inventoryCapacity(),
                stashWorkspace.bagViewport), 8, 24, true);
    }

    dev.branolio.ui.CollectionViewportLayout stashLayout() {
        Rectangle panel = stashPanelBounds();
        Rectangle viewport = new Rectangle(panel.x + panel.width / 2 + 12, panel.y + 64, panel.width / 2 - 36, panel.height - 96);
        return new dev.branolio.ui.CollectionViewportLayout(viewport, stashWorkspace.stashViewport,
                STASH_CAPACITY, STASH_COLUMNS, fittedCellSize(viewport, STASH_COLUMNS, STASH_CAPACITY,
                stashWorkspace.stashViewport), 8, 24, true);
    }

    public int stashBagIndexAt(int mouseX, int mouseY) {
        if (state() != GameState.STASH) {
            return -1;
        }
        int slot = stashBagLayout().slotAt(mouseX, mouseY);
        return slot < 0 ? -1 : GearLatticeService.itemIndexAtSlot(inventory.inventory, slot);
    }

    public int stashIndexAt(int mouseX, int mouseY) {
        if (state() != GameState.STASH) {
            return -1;
        }
        int slot = stashLayout().slotAt(mouseX, mouseY);
        return slot < 0 ? -1 : GearLatticeService.itemIndexAtSlot(inventory.stashGear, slot);
    }

    public int stashSize() {
        return inventory.stashGear.size();
    }

    /** The stash search field (it searches the bag and the stash), top right of the panel. */
    Rectangle stashSearchBounds() {
        Rectangle panel = stashPanelBounds();
        return new Rectangle(panel.x + panel.width - 300, panel.y + 12, 276, 28);
    }

    /** Press on STASH: focuses the search, picks an item up from either grid (a right press transfers it at once) or pans. */
    boolean stashPointerPressed(int mouseX, int mouseY, int button) {
        if (state() != GameState.STASH) {
            return false;
        }
        stashWorkspace.searchFocused = stashSearchBounds().contains(mouseX, mouseY);
        if (stashWorkspace.searchFocused) {
            return true;
        }
        int bagIndex = stashBagIndexAt(mouseX, mouseY);
        int stashIndex = stashIndexAt(mouseX, mouseY);
        if (button == java.awt.event.MouseEvent.BUTTON3) {
            if (bagIndex >= 0) {
                transferToStash(bagIndex, -1);
            } else if (stashIndex >= 0) {
                transferToBag(stashIndex, -1);
            }
            return true;
        }
        stashWorkspace.dragStartX = mouseX;
        stashWorkspace.dragStartY = mouseY;
        stashWorkspace.wasDragged = false;
        if (bagIndex >= 0) {
            stashWorkspace.draggedGear = inventory.inventory.get(bagIndex);
            stashWorkspace.draggedIndex = bagIndex;
            stashWorkspace.draggedFromStash = false;
            stashWorkspace.selectedGear = stashWorkspace.draggedGear;
        } else if (stashIndex >= 0) {
            stashWorkspace.draggedGear = inventory.stashGear.get(stashIndex);
            stashWorkspace.draggedIndex = stashIndex;
            stashWorkspace.draggedFromStash = true;
            stashWorkspace.selectedGear = stashWorkspace.draggedGear;
        } else if (stashBagLayout().viewport().contains(mouseX, mouseY)) {
            stashBagLayout().beginPan(mouseX, mouseY);
        } else if (stashLayout().viewport().contains(mouseX, mouseY)) {
            stashLayout().beginPan(mouseX, mouseY);
        }
        return true;
    }

    void stashPointerDragged(int mouseX, int mouseY) {
        if (state() != GameState.STASH) {
            return;
        }
        if (stashWorkspace.draggedGear != null) {
            if (Math.abs(mouseX - stashWorkspace.dragStartX) + Math.abs(mouseY - stashWorkspace.dragStartY) >= GEAR_DRAG_THRESHOLD) {
                stashWorkspace.wasDragged = true;
            }
            return;
        }
        stashBagLayout().dragTo(mouseX, mouseY);
        stashLayout().dragTo(mouseX, mouseY);
    }

    /** Release on STASH: a drag moves between or within the grids; a plain click transfers to the other side. */
    void stashPointerReleased(int mouseX, int mouseY) {
        if (state() != GameState.STASH) {
            stashWorkspace.clearPointer();
            return;
        }
        GearItem dragged = stashWorkspace.draggedGear;
        int index = stashWorkspace.draggedIndex;
        boolean fromStash = stashWorkspace.draggedFromStash;
        boolean moved = stashWorkspace.wasDragged;
        stashWorkspace.clearPointer();
        if (dragged == null) {
            return;
        }
        List<GearItem> source = fromStash ? inventory.stashGear : inventory.inventory;
        if (index < 0 || index >= source.size() || source.get(index) != dragged) {
            return;
        }
        int bagSlot = stashBagLayout().slotAt(mouseX, mouseY);
        int stashSlot = stashLayout().slotAt(mouseX, mouseY);
        if (!moved) {
            if (fromStash) {
                transferToBag(index, -1);
            } else {
                transferToStash(index, -1);
            }
        } else if (fromStash && stashSlot >= 0) {
            GearLatticeService.moveOrSwap(inventory.stashGear, index, stashSlot, STASH_CAPACITY);
        } else if (!fromStash && bagSlot >= 0) {
            GearLatticeService.moveOrSwap(inventory.inventory, index, bagSlot, inventoryCapacity());
        } else if (fromStash && bagSlot >= 0) {
            transferToBag(index, bagSlot);
        } else if (!fromStash && stashSlot >= 0) {
            transferToStash(index, stashSlot);
        }
    }

    boolean stashMouseWheel(int mouseX, int mouseY, double rotation) {
        if (state() != GameState.STASH) {
            return false;
        }
        double factor = rotation < 0 ? 1.1 : 1 / 1.1;
        if (stashBagLayout().viewport().contains(mouseX, mouseY)) {
            stashBagLayout().zoomAt(mouseX, mouseY, factor);
            return true;
        }
        if (stashLayout().viewport().contains(mouseX, mouseY)) {
            stashLayout().zoomAt(mouseX, mouseY, factor);
            return true;
        }
        return false;
    }

    /** Moves a bag item into the stash, at targetSlot when free (else the stash filter's or the first open slot). */
    void transferToStash(int bagIndex, int targetSlot) {
        if (bagIndex < 0 || bagIndex >= inventory.inventory.size()) {
            return;
        }
        if (inventory.stashGear.size() >= STASH_CAPACITY) {
            showDevMessage(Text.t("stash.full", "The Echo Stash is full."));
            return;
        }
        GearItem item = inventory.inventory.remove(bagIndex);
        int slot = targetSlot >= 0 && GearLatticeService.itemIndexAtSlot(inventory.stashGear, targetSlot) < 0
                ? targetSlot : inventory.stashFilter.preferredOpenSlot(item, inventory.stashGear, STASH_CAPACITY);
        item.setLatticeSlot(slot);
        inventory.stashGear.add(item);
        GearLatticeService.normalize(inventory.stashGear, STASH_CAPACITY);
        gearWorkspace.inventoryIndex = Math.min(gearWorkspace.inventoryIndex, inventory.inventory.size() - 1);
        stashWorkspace.selectedGear = item;
        sfx.playPickupSound(item.rarity);
        saveGame();
    }

    /** Moves a stash item into the bag, at targetSlot when free (else the pickup filter's or the first open slot). */
    void transferToBag(int stashIndex, int targetSlot) {
        if (stashIndex < 0 || stashIndex >= inventory.stashGear.size()) {
            return;
        }
        if (inventory.inventory.size() >= inventoryCapacity()) {
            showDevMessage(Text.t("gear.bagFull"));
            return;
        }
        GearItem item = inventory.stashGear.remove(stashIndex);
        int slot = targetSlot >= 0 && GearLatticeService.itemIndexAtSlot(inventory.inventory, targetSlot) < 0
                ? targetSlot : inventory.pickupFilter.preferredOpenSlot(item, inventory.inventory, inventoryCapacity());
        item.setLatticeSlot(slot);
        inventory.inventory.add(item);
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        stashWorkspace.selectedGear = item;
        sfx.playPickupSound(item.rarity);
        saveGame();
    }

    // =====================================================================================
    // Recipe prisms
    // =====================================================================================

    /** Interacting with a recipe prism discovers its recipe once. */
    void collectRecipePrism(RecipePrism prism) {
        if (prism == null || prism.collected) {
            return;
        }
        prism.collected = true;
        recipeDiscovery.discover(prism.recipeId, prism.label, this);
    }

    // =====================================================================================
    // RecipeDiscoveryService.Source
    // =====================================================================================

    @Override
    public java.util.Set<String> discoveredRecipes() {
        return run.discoveredRecipes;
    }

    @Override
    public void invalidateFilteredRecipes() {
        nexus.craftingRules.invalidate();
        ui.nexusCraftingIndex = Math.max(0, Math.min(ui.nexusCraftingIndex, filteredRecipes().length - 1));
    }

    @Override
    public String formatLocalized(String key, Object... args) {
        return Text.f(key, args);
    }

    @Override
    public void checkRecipeAchievements() {
        achievements.unlockRecipeAchievements(run.discoveredRecipes.size(), this);
    }

    /** NexusCraftingActionService, RecipeDiscoveryService and the nexus entry all post tutorials here. */
    @Override
    public void showTutorial(String title, String message) {
        if ((title == null || title.isBlank()) && (message == null || message.isBlank())) {
            return;
        }
        notices.post(ContextualNotificationService.Notice.tutorial(title == null ? "" : title,
                message == null ? "" : message));
    }

    // =====================================================================================
    // NEXUS_CRAFTING: NexusCraftingActionService.Source, NexusCraftingRules.OutputAvailability,
    // NexusCraftingPanelController.Source, NexusCraftingOutputRenderer.Source
    // =====================================================================================

    NexusCraftingLayout craftingLayout() {
        return new NexusCraftingLayout(gearPanelContentBounds());
    }

    /** The output search field, right of the "Created" header. */
    Rectangle craftingSearchBounds() {
        Rectangle output = craftingLayout().outputBounds();
        int width = Math.max(110, Math.min(220, output.width / 2 - 20));
        return new Rectangle(output.x + output.width - 18 - width, output.y + 8, width, 26);
    }

    /** Recipes carrying an id stay hidden until a prism reveals them (the event compass also by story unlock). */
    private boolean recipeRevealed(String recipeId) {
        return recipeDiscovery.isDiscovered(recipeId, this)
                || "recipe.eventCompass".equals(recipeId) && campaign.eventCompassRecipeUnlocked;
    }

    @Override
    public NexusCraftRecipe[] filteredRecipes() {
        return nexus.craftingRules.filteredRecipes(ui.nexusCraftingTab, this::recipeRevealed);
    }

    @Override
    public int selectedRecipeIndex() {
        return ui.nexusCraftingIndex;
    }

    @Override
    public void setSelectedRecipeIndex(int index) {
        int count = filteredRecipes().length;
        ui.nexusCraftingIndex = count == 0 ? 0 : Math.max(0, Math.min(count - 1, index));
        // Keep the selected card inside the recipe viewport.
        NexusCraftingLayout layout = craftingLayout();
        Rectangle card = layout.recipeBounds(ui.nexusCraftingIndex, ui.nexusCraftingScroll);
        Rectangle viewport = layout.recipeViewportBounds();
        if (card.y < viewport.y) {
            scrollRecipes(card.y - viewport.y);
        } else if (card.y + card.height > viewport.y + viewport.height) {
            scrollRecipes(card.y + card.height - viewport.y - viewport.height);
        }
    }

    @Override
    public boolean canCraft(NexusCraftRecipe recipe) {
        return nexus.craftingRules.canCraft(recipe, inventory.craftingMaterials.rawCounts(), this);
    }

    @Override
    public boolean outputAvailable(NexusCraftRecipe recipe) {
        return nexus.craftingRules.outputAvailable(recipe, this);
    }

    @Override
    public void spendCraftingMaterials(int[] costs) {
        inventory.craftingMaterials.spendCosts(costs);
    }

    @Override
    public int inventoryLatticeTabs() {
        return inventory.latticeTabs;
    }

    @Override
    public int maxInventoryLatticeTabs() {
        return MAX_INVENTORY_LATTICE_TABS;
    }

    @Override
    public void setInventoryLatticeTabs(int tabs) {
        inventory.latticeTabs = Math.max(0, Math.min(MAX_INVENTORY_LATTICE_TABS, tabs));
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        invalidateGearPanels();
    }

    /** Map items stack onto a bare stack of the same kind and tier, else open a new stack. */
    @Override
    public void addMapItem(MapItemType type, Rarity rarity, int count) {
        if (type == null || count <= 0) {
            return;
        }
        int baseDepth = PortalService.baseDepthForNewItem(campaign.mapDepth);
        for (MapItemStack stack : inventory.mapInventory) {
            if (stack.canStackWith(type, rarity, baseDepth)) {
                stack.count += count;
                inventory.touchMapInventory();
                return;
            }
        }
        MapItemStack stack = new MapItemStack(type, rarity, count);
        stack.baseDepth = baseDepth;
        inventory.mapInventory.add(stack);
    }

    @Override
    public void setOutputTab(int tab) {
        ui.nexusCraftingOutputTab = Math.max(0, Math.min(1, tab));
        ui.nexusCraftingOutputScroll = 0;
    }

    /** Modifiers always stack; a new kind needs a free slot on the 32-slot portal modifier lattice. */
    @Override
    public boolean canAcceptMapItem(MapItemType type, Rarity rarity) {
        int baseDepth = PortalService.baseDepthForNewItem(campaign.mapDepth);
        java.util.Set<MapItemType> kinds = java.util.EnumSet.noneOf(MapItemType.class);
        for (MapItemStack stack : inventory.mapInventory) {
            if (stack.canStackWith(type, rarity, baseDepth)) {
                return true;
            }
            if (PortalService.isModifier(stack.type)) {
                kinds.add(stack.type);
            }
        }
        return !PortalService.isModifier(type) || kinds.contains(type) || kinds.size() < PortalModifierLattice.SLOT_COUNT;
    }

    @Override
    public boolean isOpen() {
        return state() == GameState.NEXUS_CRAFTING;
    }

    @Override
    public int tabAt(int mouseX, int mouseY) {
        return craftingLayout().tabAt(mouseX, mouseY);
    }

    @Override
    public void setTab(int tab) {
        ui.nexusCraftingTab = Math.max(0, Math.min(NexusCraftingRules.TAB_COUNT - 1, tab));
        ui.nexusCraftingIndex = 0;
        ui.nexusCraftingScroll = 0;
    }

    @Override
    public int outputTabAt(int mouseX, int mouseY) {
        return craftingLayout().outputTabAt(mouseX, mouseY);
    }

    @Override
    public Rectangle outputSortBounds() {
        return craftingLayout().outputSortBounds();
    }

    @Override
    public int outputTab() {
        return ui.nexusCraftingOutputTab;
    }

    /** Sorts the gear-mod output cards: most owned first, then by name. */
    @Override
    public void sortGearOutput() {
        craftingGearOutputOrder = java.util.Arrays.stream(craftingGearOutputOrder)
                .sorted(java.util.Comparator.comparingInt((GearModType type) -> -ownedGearMods(type))
                        .thenComparing(GearModType::label))
                .toArray(GearModType[]::new);
    }

    @Override
    public void sortMapOutput() {
        craftingMapOutputOrder = java.util.Arrays.stream(craftingMapOutputOrder)
                .sorted(java.util.Comparator.comparingInt((MapItemType type) -> -ownedMapItems(type, null))
                        .thenComparing(MapItemType::label))
                .toArray(MapItemType[]::new);
    }

    @Override
    public void clampOutputScroll() {
        NexusCraftingLayout layout = craftingLayout();
        int max = Math.max(0, layout.outputContentHeight(outputItemCount()) - layout.outputViewportBounds().height);
        ui.nexusCraftingOutputScroll = Math.max(0, Math.min(max, ui.nexusCraftingOutputScroll));
    }

    @Override
    public int recipeIndexAt(int mouseX, int mouseY) {
        return craftingLayout().recipeIndexAt(mouseX, mouseY, ui.nexusCraftingScroll, filteredRecipes().length);
    }

    @Override
    public Rectangle craftButtonBounds() {
        return craftingLayout().craftButtonBounds();
    }

    @Override
    public void craftSelectedRecipe() {
        nexus.craftingActions.craftSelected(this);
    }

    @Override
    public Rectangle outputViewportBounds() {
        return craftingLayout().outputViewportBounds();
    }

    @Override
    public Rectangle recipeViewportBounds() {
        return craftingLayout().recipeViewportBounds();
    }

    @Override
    public void scrollOutput(int amount) {
        ui.nexusCraftingOutputScroll += amount;
        clampOutputScroll();
    }

    @Override
    public void scrollRecipes(int amount) {
        NexusCraftingLayout layout = craftingLayout();
        int max = Math.max(0, layout.recipeContentHeight(filteredRecipes().length) - layout.recipeViewportBounds().height);
        ui.nexusCraftingScroll = Math.max(0, Math.min(max, ui.nexusCraftingScroll + amount));
    }

    @Override
    public int outputItemCount() {
        return ui.nexusCraftingOutputTab == NexusCraftingRules.TAB_GEAR ? craftingGearOutputOrder.length : craftingMapOutputOrder.length;
    }

    @Override
    public Rectangle outputItemBounds(int index) {
        return craftingLayout().outputItemBounds(index, ui.nexusCraftingOutputScroll);
    }

    @Override
    public int outputContentHeight() {
        return craftingLayout().outputContentHeight(outputItemCount());
    }

    @Override
    public int outputScroll() {
        return ui.nexusCraftingOutputScroll;
    }

    @Override
    public GearModType outputGearModType(int index) {
        return craftingGearOutputOrder[index];
    }

    @Override
    public MapItemType outputMapItemType(int index) {
        return craftingMapOutputOrder[index];
    }

    @Override
    public int outputRarityCount(int index, Rarity rarity) {
        return ui.nexusCraftingOutputTab == NexusCraftingRules.TAB_GEAR
                ? ownedGearMods(craftingGearOutputOrder[index])
                : ownedMapItems(craftingMapOutputOrder[index], rarity);
    }

    @Override
    public String searchText() {
        return ui.craftingSearchText;
    }

    @Override
    public boolean isSearchActive(String text) {
        return text != null && !text.isBlank();
    }

    @Override
    public boolean outputGroupMatchesSearch(int index) {
        if (!isSearchActive(ui.craftingSearchText)) {
            return false;
        }
        String label = ui.nexusCraftingOutputTab == NexusCraftingRules.TAB_GEAR
                ? craftingGearOutputOrder[index].label() : craftingMapOutputOrder[index].label();
        return label.toLowerCase(java.util.Locale.ROOT).contains(ui.craftingSearchText.trim().toLowerCase(java.util.Locale.ROOT));
    }

    private int ownedGearMods(GearModType type) {
        int count = 0;
        for (GearModStack stack : inventory.gearModInventory) {
            if (stack.type == type) {
                count += stack.count;
            }
        }
        return count;
    }

    /** Counts owned map items of a type; a null rarity counts every rarity. */
    private int ownedMapItems(MapItemType type, Rarity rarity) {
        int count = 0;
        for (MapItemStack stack : inventory.mapInventory) {
            if (stack.type == type && (rarity == null || stack.rarity == rarity)) {
                count += stack.count;
            }
        }
        return count;
    }

    // ---- keyboard (KeyboardInputRouter.routeNexusCraftingKey) ----------------------------

    public void setNexusCraftingTab(int tab) {
        setTab(tab);
    }

    public void setNexusCraftingIndex(int index) {
        setSelectedRecipeIndex(index);
    }

    /** At least 1: KeyboardInputRouter steps the selection modulo this count (an empty Special tab would divide by 0). */
    public int filteredNexusCraftingRecipeCount() {
        return Math.max(1, filteredRecipes().length);
    }

    public void craftSelectedNexusRecipe() {
        craftSelectedRecipe();
    }

    // =====================================================================================
    // Nexus entry: NexusEntryLifecycleCoordinator.Source
    // =====================================================================================

    /** Enters the Echo Nexus (after a boss unlock, a death, a load, or through a nexus portal). */
    void enterNexus(String tutorialTitle, String tutorialMessage, boolean saveAfterEntry) {
        nexusEntry.enter(this, tutorialTitle, tutorialMessage, saveAfterEntry);
    }

    @Override
    public void markInNexus() {
        campaign.enterNexus();
        campaign.nexusUnlocked = true;
        campaign.biome = MapBiome.ECHO_NEXUS;
        campaign.areaName = Text.t("nexus.name");
        campaign.storyHint = Text.t("nexus.story");
        portal.mapSession.beginNexus();
    }

    @Override
    public void disableBuildMode() {
        nexus.resetBuildSession();
    }

    @Override
    public void clearPortalModifiers() {
        portal.modifiers.clearActive();
    }

    /**
     * Builds the nexus floor: an open octagonal hall inside a wall ring, ringed by pillars, with the
     * player's saved floor overrides applied on top of the ECHO_NEXUS substrate.
     */
    @Override
    public void generateNexus() {
        long seed = runSeed ^ 0x4E455855L;
        Random rng = new Random(seed);
        world.mapPreparation.prepareGrid(this, NEXUS_ROWS, NEXUS_COLS, rng, MapBiome.ECHO_NEXUS,
                Text.t("nexus.name"), Text.t("nexus.story"));
        world.mapPreparation.resetMinibossChamber(this);
        world.clearWorldObjects(this);
        world.clearGeneratedPresentation();
        resetWorldEntities();
        int centerCol = NEXUS_COLS / 2;
        int centerRow = NEXUS_ROWS / 2;
        int radiusCols = NEXUS_COLS / 2 - 2;
        int radiusRows = NEXUS_ROWS / 2 - 2;
        int cut = Math.min(radiusCols, radiusRows) / 2;
        for (int row = 1; row < NEXUS_ROWS - 1; row++) {
            for (int col = 1; col < NEXUS_COLS - 1; col++) {
                int dx = Math.abs(col - centerCol);
                int dy = Math.abs(row - centerRow);
                boolean inside = dx <= radiusCols && dy <= radiusRows && dx + dy <= radiusCols + radiusRows - cut;
                blockedTiles[row][col] = !inside;
            }
        }
        // Four pillars frame the centre; they stay clear of the stations' default positions.
        int pillarCol = radiusCols / 2;
        int pillarRow = radiusRows / 2;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                int col = centerCol + sx * pillarCol;
                int row = centerRow + sy * pillarRow;
                blockedTiles[row][col] = true;
            }
        }
        Rectangle hall = new Rectangle(centerCol - radiusCols, centerRow - radiusRows, radiusCols * 2 + 1, radiusRows * 2 + 1);
        combat.runtime.currentRooms.clear();
        combat.runtime.currentRooms.add(hall);
        world.floorLayouts.generate(MapBiome.ECHO_NEXUS, MapBiome.ECHO_NEXUS.ordinal(), seed, blockedTiles, tileVariant,
                List.of(hall));
        nexus.floorFeatures.apply(tileVariant, blockedTiles);
        // Every station must stand on open floor, whatever layout the player saved.
        for (NexusStationLayout.Station station : NexusStationLayout.Station.values()) {
            NexusStationLayout.Position position = nexus.stationLayout.position(station, selectedShape,
                    NEXUS_COLS * TILE_SIZE, NEXUS_ROWS * TILE_SIZE);
            int col = (int) Math.floor(position.x() / TILE_SIZE);
            int row = (int) Math.floor(position.y() / TILE_SIZE);
            for (int r = row - 1; r <= row + 1; r++) {
                for (int c = col - 1; c <= col + 1; c++) {
                    if (r > 0 && c > 0 && r < NEXUS_ROWS - 1 && c < NEXUS_COLS - 1) {
                        blockedTiles[r][c] = false;
                    }
                }
            }
        }
        mapStartCol = centerCol;
        mapStartRow = centerRow;
        gameWorld.resetEnemySession(seed);
        semantics.resetEntitySession(seed);
    }

    @Override
    public void randomizeMusic() {
        musicContext = campaign.inNexus ? MusicContext.NEXUS : MusicContext.GAME;
        musicVariation = random.nextInt(1 << 16);
    }

    /** The player reforms just south of the nexus centre, on the nearest open floor. */
    @Override
    public void positionPlayer() {
        playerX = tileCenterX(mapStartCol);
        playerY = tileCenterY(mapStartRow) + TILE_SIZE * 2;
        if (isBlockedWorld(playerX, playerY, playerRadius)) {
            double[] open = nearestOpenWorldPoint(playerX, playerY, playerRadius);
            playerX = open[0];
            playerY = open[1];
        }
        facingX = 0;
        facingY = -1;
    }

    /** Area A's run reset clears enemies, drops, effects and the player's combat conditions. */
    @Override
    public void clearTransientCombat() {
        resetTransientCombat();
        clearPlayerCombatState();
    }

    /** The nexus is fully lit: every tile is explored, then geometry and caches are rebuilt. */
    @Override
    public void prepareNexusGeometry() {
        for (int row = 0; row < mapRows; row++) {
            java.util.Arrays.fill(exploredTiles[row], true);
        }
        world.surfaces.reset(this);
        clearWorldTileCaches();
        markClutterDirty();
        markRuinObstaclesDirty();
        combat.runtime.worldSpatialIndex.markEnemiesDirty();
        updateWorldVisibility();
    }

    /** Long runs grow the gear tooltip cache and the transient effect lists; the nexus is a safe point to trim. */
    @Override
    public void trimCombatCachesIfNeeded() {
        if (GearTooltipService.cacheSize() > 512) {
            GearTooltipService.clearCache();
        }
        combat.runtime.worldSpatialIndex.rebuildEnemiesIfDirty(gameWorld.enemies, worldWidth(), worldHeight());
        combat.runtime.worldSpatialIndex.rebuildClutterIfDirty(gameWorld.mapClutters, worldWidth(), worldHeight());
        combat.runtime.worldSpatialIndex.rebuildRuinObstaclesIfDirty(gameWorld.ruinObstacles, worldWidth(), worldHeight());
    }

    @Override
    public void restorePlayerResources() {
        shapeResource = maxShape();
        colorResource = maxColor();
        playerDefeated = false;
    }

    @Override
    public void resetCamera() {
        centerCameraOnPlayer();
    }

    @Override
    public void enterPlayingState() {
        gameplayPaused = false;
        setState(GameState.PLAYING);
    }

    @Override
    public void beginStationTour() {
        nexus.stationTour.begin(campaign.nexusUnlocked);
        if (nexus.stationTour.stage() > 0) {
            showTutorial(nexus.stationTour.label(), nexus.stationTour.hint());
        }
    }

    // =====================================================================================
    // Save and load of area-E state (called by area A's saveGame / load apply)
    // =====================================================================================

    /** Fills the gear, stash, crafting and nexus parts of a save. */
    void writeGearSave(SaveSnapshot snapshot) {
        snapshot.inventory = List.copyOf(inventory.inventory);
        snapshot.stashGear = List.copyOf(inventory.stashGear);
        snapshot.equippedCore = inventory.equippedCore;
        snapshot.equippedPeripherals = inventory.equippedPeripherals.clone();
        snapshot.gearModInventory = List.copyOf(inventory.gearModInventory);
        snapshot.mapInventory = new java.util.ArrayList<>(inventory.mapInventory);
        snapshot.scrapMaterials = inventory.craftingMaterials.snapshot();
        snapshot.discoveredRecipes = java.util.Set.copyOf(run.discoveredRecipes);
        snapshot.inventoryLatticeTabs = inventory.latticeTabs;
        snapshot.gearLatticeSections = inventory.pickupFilter.encodeSections();
        snapshot.stashLatticeSections = inventory.stashFilter.encodeSections();
        snapshot.gearPickupRules = inventory.pickupFilter.encodePickupRules();
        snapshot.gearFilterProfileName = inventory.pickupFilter.name;
        snapshot.gearFilterTourComplete = inventory.filterTourComplete;
        snapshot.itemRecommendationsEnabled = campaign.itemRecommendationsEnabled;
        snapshot.shapeForgeCollapsed = gearWorkspace.shapeForgeCollapsed;
        snapshot.nexusUnlocked = campaign.nexusUnlocked;
        snapshot.eventCompassRecipeUnlocked = campaign.eventCompassRecipeUnlocked;
        snapshot.nexusStationLayout = nexus.stationLayout.encode();
        snapshot.nexusFloorFeatures = nexus.floorFeatures.encode();
        snapshot.nexusStationGuidedTourComplete = nexus.stationTour.isComplete();
    }

    /** Restores what writeGearSave wrote (property names of SaveSnapshot.toProperties). */
    void restoreGearSave(java.util.Properties properties) {
        inventory.clearInventoryState();
        inventory.latticeTabs = Math.max(0, Math.min(MAX_INVENTORY_LATTICE_TABS,
                intProperty(properties, "inventoryLatticeTabs", 0)));
        inventory.inventory.addAll(SaveGameCodec.deserializeGearList(properties.getProperty("inventory", "")));
        inventory.stashGear.addAll(SaveGameCodec.deserializeGearList(properties.getProperty("stashGear", "")));
        inventory.equippedCore = SaveGameCodec.deserializeGear(properties.getProperty("equippedCore", ""));
        for (int slot = 0; slot < inventory.equippedPeripherals.length; slot++) {
            inventory.equippedPeripherals[slot] = SaveGameCodec.deserializeGear(
                    properties.getProperty("equippedPeripheral" + slot, ""));
        }
        inventory.gearModInventory.addAll(SaveGameCodec.deserializeGearMods(properties.getProperty("gearMods", "")));
        inventory.mapInventory.addAll(SaveGameCodec.deserializeMapItems(properties.getProperty("mapInventory", ""),
                campaign.mapDepth));
        inventory.craftingMaterials.restore(properties.getProperty("scrapMaterials", ""));
        inventory.pickupFilter.decodeSections(properties.getProperty("gearLatticeSections", ""));
        inventory.stashFilter.decodeSections(properties.getProperty("stashLatticeSections", ""));
        inventory.pickupFilter.decodePickupRules(properties.getProperty("gearPickupRules", ""));
        String filterName = properties.getProperty("gearFilterProfileName", "");
        if (!filterName.isBlank()) {
            inventory.pickupFilter.name = filterName;
        }
        inventory.filterTourComplete = Boolean.parseBoolean(properties.getProperty("gearFilterTourComplete", "false"));
        campaign.itemRecommendationsEnabled = Boolean.parseBoolean(properties.getProperty("itemRecommendationsEnabled", "true"));
        gearWorkspace.shapeForgeCollapsed = Boolean.parseBoolean(properties.getProperty("shapeForgeCollapsed", "false"));
        campaign.nexusUnlocked = Boolean.parseBoolean(properties.getProperty("nexusUnlocked", "false"));
        campaign.eventCompassRecipeUnlocked = Boolean.parseBoolean(properties.getProperty("eventCompassRecipeUnlocked", "false"));
        nexus.stationLayout.restore(properties.getProperty("nexusStationLayout", ""));
        nexus.floorFeatures.restore(properties.getProperty("nexusFloorFeatures", ""));
        nexus.stationTour.setComplete(Boolean.parseBoolean(properties.getProperty("nexusStationGuidedTourComplete", "false")));
        GearLatticeService.normalize(inventory.inventory, inventoryCapacity());
        GearLatticeService.normalize(inventory.stashGear, STASH_CAPACITY);
        recipeDiscovery.restore(properties.getProperty("discoveredRecipes", ""), this);
        gearWorkspace.inventoryIndex = inventory.inventory.isEmpty() ? -1 : 0;
        gearWorkspace.heldModIndex = -1;
        gearWorkspace.selectedEquipmentSlot = -99;
        build.invalidate();
        GearTooltipService.clearCache();
        invalidateGearPanels();
    }

    // =====================================================================================
    // Pointer and typing entry points for the loop
    // =====================================================================================

    /** Mouse press on GEAR, NEXUS_CRAFTING or STASH; true when consumed (call before MenuInputRouter.route). */
    boolean areaEPointerPressed(int x, int y, int button) {
        return switch (state()) {
            case GEAR -> pressBuildTab(x, y) || GearMouseInputRouter.handlePressed(this, x, y, button);
            case NEXUS_CRAFTING -> {
                if (button != java.awt.event.MouseEvent.BUTTON1) {
                    yield false;
                }
                ui.craftingSearchFocused = craftingSearchBounds().contains(x, y);
                yield ui.craftingSearchFocused || nexus.craftingPanel.handleClick(this, x, y);
            }
            case STASH -> stashPointerPressed(x, y, button);
            default -> false;
        };
    }

    /** Mouse drag (button held) on GEAR or STASH. */
    void areaEPointerDragged(int x, int y) {
        gearPointerDragged(x, y);
        stashPointerDragged(x, y);
    }

    /** Mouse release: ends drags and pans on GEAR and STASH (both reset their drag state elsewhere). */
    void areaEPointerReleased(int x, int y) {
        gearPointerReleased(x, y);
        stashPointerReleased(x, y);
    }

    /** Mouse wheel on the area-E screens; true when consumed. */
    boolean areaEMouseWheel(int x, int y, double rotation) {
        return switch (state()) {
            case GEAR -> gearMouseWheel(x, y, rotation);
            case STASH -> stashMouseWheel(x, y, rotation);
            case NEXUS_CRAFTING -> nexus.craftingPanel.handleWheel(this, x, y, rotation);
            default -> false;
        };
    }

    /** A typed character for the focused gear, stash or crafting search field; true when taken. */
    boolean areaESearchTyped(char typed) {
        if (typed == java.awt.event.KeyEvent.CHAR_UNDEFINED || Character.isISOControl(typed)) {
            return false;
        }
        if (state() == GameState.GEAR && gearWorkspace.searchFocused && gearWorkspace.searchText.length() < 40) {
            gearWorkspace.searchText += typed;
            invalidateGearPanels();
            return true;
        }
        if (state() == GameState.STASH && stashWorkspace.searchFocused && stashWorkspace.searchText.length() < 40) {
            stashWorkspace.searchText += typed;
            return true;
        }
        if (state() == GameState.NEXUS_CRAFTING && ui.craftingSearchFocused && ui.craftingSearchText.length() < 40) {
            ui.craftingSearchText += typed;
            return true;
        }
        return false;
    }

    // =====================================================================================
    // Screens without a class of their own (report section 5): GEAR, STASH, NEXUS_CRAFTING,
    // CONFIRM_SCRAP and CONFIRM_TANGENT_ETCH. registerAreaEPanels() puts them on the OverlayPanelRouter.
    // =====================================================================================

    static final java.awt.Color GEAR_ACCENT = new java.awt.Color(111, 224, 255);
    static final java.awt.Color STASH_ACCENT = new java.awt.Color(132, 231, 188);
    static final java.awt.Color CRAFTING_ACCENT = new java.awt.Color(247, 205, 92);

    void registerAreaEPanels() {
        overlayPanels.register(GameState.GEAR, this::drawGearScreen);
        overlayPanels.register(GameState.STASH, this::drawStashScreen);
        overlayPanels.register(GameState.NEXUS_CRAFTING, this::drawNexusCraftingScreen);
        overlayPanels.register(GameState.CONFIRM_SCRAP, this::drawConfirmScrapScreen);
        overlayPanels.register(GameState.CONFIRM_TANGENT_ETCH, this::drawConfirmTangentEtchScreen);
    }

    private static Rectangle panelHeaderBounds(Rectangle panel) {
        return new Rectangle(panel.x + 10, panel.y + 6, panel.width - 20, 26);
    }

    private GearModStack heldGearModStack() {
        int held = heldGearModIndex();
        return held >= 0 && held < inventory.gearModInventory.size() ? inventory.gearModInventory.get(held) : null;
    }

    /** The item the workbench and the comparison card show: the selected bag item, else the selected equipped one. */
    GearItem gearWorkbenchItem() {
        if (gearWorkspace.selectedEquipmentSlot != -99) {
            return gearInSlot(gearWorkspace.selectedEquipmentSlot);
        }
        int index = gearWorkspace.inventoryIndex;
        return index >= 0 && index < inventory.inventory.size() ? inventory.inventory.get(index) : null;
    }

    /** The equipped item a bag item would replace: the core, its designated peripheral slot, or the first peripheral. */
    GearItem equippedCounterpart(GearItem item) {
        if (item == null) {
            return null;
        }
        if (item.type == GearType.CORE) {
            return inventory.equippedCore;
        }
        int slot = item.peripheralSlot != null ? item.peripheralSlot.ordinal()
                : GearInventoryService.firstOpenPeripheralSlot(item, gearPorts);
        return slot == -99 ? inventory.equippedPeripherals[0] : inventory.equippedPeripherals[slot];
    }

    /** Gains minus losses of the comparison card, the scale GearWorkspaceSupport's badge reads. */
    private double gearRecommendationScore(GearItem item) {
        GearComparisonCardModel.Card card = GearComparisonCardModel.compare(item, equippedCounterpart(item));
        if (card == null) {
            return 0;
        }
        double score = 0;
        for (GearComparisonCardModel.Delta delta : card.deltas()) {
            score += delta.gain() ? 1 : -1.5;
        }
        return score;
    }

    private boolean gearSearchMatches(GearItem item, String search) {
        if (item == null || search == null || search.isBlank()) {
            return false;
        }
        String needle = search.trim().toLowerCase(java.util.Locale.ROOT);
        return item.name.toLowerCase(java.util.Locale.ROOT).contains(needle)
                || item.rarity.label.toLowerCase(java.util.Locale.ROOT).contains(needle)
                || item.prefix.toLowerCase(java.util.Locale.ROOT).contains(needle)
                || item.suffix.toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    private int gearSearchMatchCount(List<GearItem> items, String search) {
        int count = 0;
        for (GearItem item : items) {
            if (gearSearchMatches(item, search)) {
                count++;
            }
        }
        return count;
    }

    private void drawGearCard(Graphics2D g, Rectangle r, GearItem item, boolean selected, GearLatticeSection section) {
        java.awt.Color border = item == null ? new java.awt.Color(60, 72, 86) : item.rarity.color;
        g.setColor(item == null ? new java.awt.Color(14, 19, 26, 200) : new java.awt.Color(22, 28, 36, 235));
        g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        g.setColor(new java.awt.Color(border.getRed(), border.getGreen(), border.getBlue(), item == null ? 90 : selected ? 255 : 170));
        g.setStroke(new java.awt.BasicStroke(selected ? 2.5f : 1.2f));
        g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
        if (item == null) {
            return;
        }
        gearIconRenderer.draw(g, item, r.x + r.width / 2, r.y + r.height / 2, Math.max(16, r.width - 18));
        GearModStack held = heldGearModStack();
        if (held != null && !gearModApplication.canApply(item, held)) {
            PresentationSupport.drawHeldModDimMask(g, r);
        }
        if (campaign.itemRecommendationsEnabled) {
            GearWorkspaceSupport.drawInventoryRecommendationBadge(g, r, gearRecommendationScore(item));
        }
    }

    private void drawPanelButton(Graphics2D g, Rectangle r, String label, java.awt.Color accent, boolean enabled) {
        dev.branolio.ui.UiControlState state = !enabled ? dev.branolio.ui.UiControlState.DISABLED
                : r.contains(mouseX, mouseY) ? dev.branolio.ui.UiControlState.HOVERED : dev.branolio.ui.UiControlState.IDLE;
        workspaceNavigation.drawCollectionButton(g, r, label, state, accent);
    }

    void drawGearScreen(Graphics2D graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            drawBuildWorkspaceFrame(g, GameState.GEAR);
            dev.branolio.ui.GearWorkspaceLayout layout = gearLayout();
            GearModStack held = heldGearModStack();

            // Shape array: the core and the four peripheral sockets, then the comparison card.
            Rectangle equipment = layout.equipment();
            UiVisualLanguage.drawPanel(g, equipment, UiVisualLanguage.Role.LOADOUT, GEAR_ACCENT);
            UiVisualLanguage.drawSectionHeader(g, panelHeaderBounds(equipment), Text.t("gear.equipped"),
                    UiVisualLanguage.Role.LOADOUT, GEAR_ACCENT);
            GearItem dragged = gearWorkspace.dragging && gearWorkspace.wasDragged ? gearWorkspace.draggedGear : null;
            for (int slot = -1; slot < inventory.equippedPeripherals.length; slot++) {
                Rectangle r = equipmentSlotBounds(slot);
                GearItem item = gearInSlot(slot);
                String label = slot == -1 ? Text.t("gear.slot.core") : GearWorkspaceSupport.peripheralSlotName(slot);
                boolean highlighted = dragged != null && GearInventoryService.canEquipToSlot(dragged, slot, gearPorts);
                boolean suppressed = held != null && item != null && !gearModApplication.canApply(item, held);
                EquipmentSocketRenderer.drawCell(g, r.x + r.width / 2, r.y + r.height / 2, r.width, item, label,
                        gearWorkspace.selectedEquipmentSlot == slot, r.contains(mouseX, mouseY), highlighted, suppressed,
                        gearIconRenderer);
            }
            Rectangle comparison = gearComparisonBounds();
            GearItem candidate = gearWorkspace.selectedEquipmentSlot == -99 ? gearWorkbenchItem() : null;
            if (candidate != null && comparison.height >= 60) {
                GearComparisonHudRenderer.draw(g, comparison, GearComparisonCardModel.compare(candidate,
                        equippedCounterpart(candidate)), true, GEAR_ACCENT);
            } else if (comparison.height >= 40) {
                PresentationSupport.drawCenteredText(g, Text.t("gear.inspection.empty"), comparison.y + 24,
                        UiTheme.BODY, UiTheme.TEXT_MUTED, comparison.x, comparison.width);
            }

            // Gear lattice (the bag), one page per lattice tab.
            Rectangle lattice = layout.lattice();
            UiVisualLanguage.drawPanel(g, lattice, UiVisualLanguage.Role.STORAGE, GEAR_ACCENT);
            UiVisualLanguage.drawSectionHeader(g, panelHeaderBounds(lattice), Text.t("gear.bag") + "  "
                    + inventory.inventory.size() + "/" + inventoryCapacity() + "   " + (gearWorkspace.latticePage + 1)
                    + "/" + inventoryPageCount(), UiVisualLanguage.Role.STORAGE, GEAR_ACCENT);
            drawPanelButton(g, gearControlBounds(GearControlAction.PREVIOUS_PAGE), "<", GEAR_ACCENT, gearWorkspace.latticePage > 0);
            drawPanelButton(g, gearControlBounds(GearControlAction.NEXT_PAGE), ">", GEAR_ACCENT,
                    gearWorkspace.latticePage < inventoryPageCount() - 1);
            String search = gearWorkspace.searchText;
            workspaceNavigation.drawSearchField(g, gearSearchBounds(), search, gearWorkspace.searchFocused,
                    Text.t("ui.search.inventory"), gearSearchMatchCount(inventory.inventory, search), GEAR_ACCENT, true);
            int selectedIndex = gearWorkspace.inventoryIndex;
            gearCollectionPresenter.draw(g, new CollectionWorkspacePresenter.Request<>(gearBagLayout(), inventory.inventory,
                    GearItem::latticeSlot, inventoryPageStart(),
                    slot -> GearWorkspaceSupport.sectionForSlot(inventory.pickupFilter, slot),
                    item -> selectedIndex >= 0 && selectedIndex < inventory.inventory.size()
                            && inventory.inventory.get(selectedIndex) == item,
                    slot -> false, item -> gearSearchMatches(item, search), isSearchActive(search),
                    gearWorkspace.sectionEditorOpen, gearWorkspace.selectedSectionSlots, GEAR_ACCENT, this::drawGearCard));

            // Scrapper column.
            Rectangle scrapper = layout.scrapper();
            UiVisualLanguage.drawPanel(g, scrapper, UiVisualLanguage.Role.WARNING, GEAR_ACCENT);
            UiVisualLanguage.drawSectionHeader(g, panelHeaderBounds(scrapper), Text.t("gear.scrapMods"),
                    UiVisualLanguage.Role.WARNING, GEAR_ACCENT);
            drawPanelButton(g, gearControlBounds(GearControlAction.SCRAP_SELECTED), Text.t("button.scrapItem"),
                    GEAR_ACCENT, gearWorkbenchItem() != null && gearWorkspace.selectedEquipmentSlot == -99);
            GearControlAction[] bulk = {GearControlAction.SCRAP_COMMON, GearControlAction.SCRAP_UNCOMMON,
                    GearControlAction.SCRAP_RARE, GearControlAction.SCRAP_LEGENDARY};
            for (int i = 0; i < bulk.length; i++) {
                Rarity rarity = Rarity.values()[i];
                int count = gearScrap.inventoryRarityCount(rarity, gearPorts);
                drawPanelButton(g, gearControlBounds(bulk[i]), rarity.label + " x" + count, rarity.color, count > 0);
            }
            drawPanelButton(g, gearControlBounds(GearControlAction.SORT_GEAR), Text.t("ui.sort"), GEAR_ACCENT, true);
            drawPanelButton(g, gearControlBounds(GearControlAction.SORT_MODS), Text.t("ui.sort") + " " + Text.t("crafting.tabGear"),
                    GEAR_ACCENT, !inventory.gearModInventory.isEmpty());
            drawPanelButton(g, gearControlBounds(GearControlAction.TOGGLE_RECOMMENDATIONS), Text.t("gear.recommendations"),
                    campaign.itemRecommendationsEnabled ? GEAR_ACCENT : UiTheme.TEXT_MUTED, true);

            // Shape forge: the workbench target and the gear mods.
            Rectangle forge = layout.forge();
            UiVisualLanguage.drawPanel(g, forge, UiVisualLanguage.Role.TRANSFORMATION, GEAR_ACCENT);
            UiVisualLanguage.drawSectionHeader(g, panelHeaderBounds(forge), Text.t("gear.shapeForge"),
                    UiVisualLanguage.Role.TRANSFORMATION, GEAR_ACCENT);
            drawPanelButton(g, gearControlBounds(GearControlAction.TOGGLE_SHAPE_FORGE),
                    gearWorkspace.shapeForgeCollapsed ? "+" : "-", GEAR_ACCENT, true);
            if (!gearWorkspace.shapeForgeCollapsed) {
                Rectangle card = gearWorkbenchCardBounds();
                GearItem target = gearWorkbenchItem();
                forgeArtifactRenderer.draw(g, card, target, GEAR_ACCENT);
                drawPanelButton(g, gearControlBounds(GearControlAction.APPLY_FORGE_MOD), Text.t("button.applyEtch"),
                        GEAR_ACCENT, held != null && target != null && gearModApplication.canApply(target, held));
                for (int i = 0; i < inventory.gearModInventory.size(); i++) {
                    Rectangle r = gearModBounds(i);
                    if (r.y + r.height > forge.y + forge.height) {
                        break;
                    }
                    GearModStack stack = inventory.gearModInventory.get(i);
                    g.setColor(new java.awt.Color(22, 28, 36, 235));
                    g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
                    g.setColor(stack.type.color);
                    g.setStroke(new java.awt.BasicStroke(i == heldGearModIndex() ? 3f : 1.2f));
                    g.drawRoundRect(r.x, r.y, r.width, r.height, 8, 8);
                    gearModIconRenderer.draw(g, stack.type, r.x + r.width / 2, r.y + r.height / 2 - 4, 22);
                    PresentationSupport.drawCenteredText(g, "x" + stack.count, r.y + r.height - 4, UiTheme.LABEL,
                            UiTheme.TEXT_PRIMARY, r.x, r.width);
                    if (i == heldGearModIndex()) {
                        CollectionWorkspacePresenter.drawReadyModifier(g, r, true);
                    }
                }
            }

            // Drag ghost follows the pointer.
            if (dragged != null) {
                gearIconRenderer.draw(g, dragged, mouseX, mouseY, 44);
            } else if (gearWorkspace.dragging && gearWorkspace.wasDragged && gearWorkspace.draggedModIndex >= 0
                    && gearWorkspace.draggedModIndex < inventory.gearModInventory.size()) {
                gearModIconRenderer.draw(g, inventory.gearModInventory.get(gearWorkspace.draggedModIndex).type, mouseX, mouseY, 22);
            }
        } finally {
            g.dispose();
        }
    }

    void drawStashScreen(Graphics2D graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            Rectangle panel = stashPanelBounds();
            UiVisualLanguage.drawPanel(g, panel, UiVisualLanguage.Role.STORAGE, STASH_ACCENT);
            PresentationSupport.drawCenteredText(g, Text.t("panel.stash"), panel.y + 30, UiTheme.HEADING,
                    UiTheme.TEXT_PRIMARY, panel.x, panel.width);
            dev.branolio.ui.CollectionViewportLayout bag = stashBagLayout();
            dev.branolio.ui.CollectionViewportLayout stash = stashLayout();
            Rectangle bagView = bag.viewport();
            Rectangle stashView = stash.viewport();
            PresentationSupport.drawCenteredText(g, Text.t("stash.bag") + "  " + inventory.inventory.size() + "/"
                    + inventoryCapacity(), bagView.y - 10, UiTheme.SUBHEADING, STASH_ACCENT, bagView.x, bagView.width);
            PresentationSupport.drawCenteredText(g, Text.t("stash.nexus") + "  " + inventory.stashGear.size() + "/"
                    + STASH_CAPACITY, stashView.y - 10, UiTheme.SUBHEADING, STASH_ACCENT, stashView.x, stashView.width);
            String search = stashWorkspace.searchText;
            workspaceNavigation.drawSearchField(g, stashSearchBounds(), search, stashWorkspace.searchFocused,
                    Text.t("ui.search.stash"), gearSearchMatchCount(inventory.inventory, search)
                            + gearSearchMatchCount(inventory.stashGear, search), STASH_ACCENT, true);
            GearItem selected = stashWorkspace.selectedGear;
            gearCollectionPresenter.draw(g, new CollectionWorkspacePresenter.Request<>(bag, inventory.inventory,
                    GearItem::latticeSlot, 0, slot -> GearWorkspaceSupport.sectionForSlot(inventory.pickupFilter, slot),
                    item -> item == selected, slot -> false, item -> gearSearchMatches(item, search), isSearchActive(search),
                    false, java.util.Set.of(), STASH_ACCENT, this::drawGearCard));
            gearCollectionPresenter.draw(g, new CollectionWorkspacePresenter.Request<>(stash, inventory.stashGear,
                    GearItem::latticeSlot, 0, slot -> GearWorkspaceSupport.sectionForSlot(inventory.stashFilter, slot),
                    item -> item == selected, slot -> false, item -> gearSearchMatches(item, search), isSearchActive(search),
                    stashWorkspace.sectionEditorOpen, java.util.Set.of(), STASH_ACCENT, this::drawGearCard));
            PresentationSupport.drawCenteredText(g, Text.t("stash.footer"), panel.y + panel.height - 10, UiTheme.LABEL,
                    UiTheme.TEXT_MUTED, panel.x, panel.width);
            if (stashWorkspace.draggedGear != null && stashWorkspace.wasDragged) {
                gearIconRenderer.draw(g, stashWorkspace.draggedGear, mouseX, mouseY, 44);
            }
        } finally {
            g.dispose();
        }
    }

    void drawNexusCraftingScreen(Graphics2D graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            NexusCraftingLayout layout = craftingLayout();
            NexusCraftRecipe[] recipes = filteredRecipes();
            int[] materials = inventory.craftingMaterials.rawCounts();
            String[] materialNames = nexus.craftingRules.materialNames();
            Rarity[] materialRarities = nexus.craftingRules.materialRarities();

            // Recipes: tabs, the material strip, and the scrolled recipe cards.
            Rectangle recipePanel = layout.recipePanelBounds();
            UiVisualLanguage.drawPanel(g, recipePanel, UiVisualLanguage.Role.TRANSFORMATION, CRAFTING_ACCENT);
            UiVisualLanguage.drawSectionHeader(g, panelHeaderBounds(recipePanel), Text.t("crafting.recipes"),
                    UiVisualLanguage.Role.TRANSFORMATION, CRAFTING_ACCENT);
            Rectangle strip = layout.materialsHeaderBounds();
            int chipWidth = Math.max(24, strip.width / Math.max(1, materials.length));
            for (int i = 0; i < materials.length; i++) {
                PresentationSupport.drawMaterialCountChip(g, i, materials[i], strip.x + i * chipWidth, strip.y,
                        chipWidth - 4, strip.height, materialRarities[i].color);
            }
            String[] tabLabels = {Text.t("crafting.tabGear"), Text.t("crafting.tabMap"), Text.t("crafting.tabSpecial")};
            for (int tab = 0; tab < NexusCraftingRules.TAB_COUNT; tab++) {
                drawPanelButton(g, layout.tabBounds(tab), tabLabels[tab], tab == ui.nexusCraftingTab ? CRAFTING_ACCENT
                        : UiTheme.TEXT_MUTED, true);
            }
            Rectangle recipeView = layout.recipeViewportBounds();
            java.awt.Shape clip = g.getClip();
            g.clip(recipeView);
            for (int i = 0; i < recipes.length; i++) {
                Rectangle r = layout.recipeBounds(i, ui.nexusCraftingScroll);
                if (r.y + r.height < recipeView.y || r.y > recipeView.y + recipeView.height) {
                    continue;
                }
                NexusCraftRecipe recipe = recipes[i];
                craftingRecipeRenderer.drawRecipe(g, r, recipe, i == ui.nexusCraftingIndex, canCraft(recipe),
                        nexus.craftingRules.craftableCount(recipe, materials, this), materials, materialNames,
                        materialRarities, (gg, type, cx, cy, radius) -> gearModIconRenderer.draw(gg, type, cx, cy, radius),
                        (gg, type, cx, cy, radius) -> mapItemIconRenderer.draw(gg, type, cx, cy, radius));
            }
            if (recipes.length == 0) {
                PresentationSupport.drawCenteredText(g, Text.t("crafting.empty"), recipeView.y + 40, UiTheme.BODY,
                        UiTheme.TEXT_MUTED, recipeView.x, recipeView.width);
            }
            g.setClip(clip);
            workspaceNavigation.drawScrollIndicator(g, recipeView, ui.nexusCraftingScroll,
                    layout.recipeContentHeight(recipes.length));

            // Selected recipe: costs against owned materials, then the craft button.
            Rectangle materialsPanel = layout.materialsBounds();
            UiVisualLanguage.drawPanel(g, materialsPanel, UiVisualLanguage.Role.DECISION, CRAFTING_ACCENT);
            UiVisualLanguage.drawSectionHeader(g, panelHeaderBounds(materialsPanel), Text.t("crafting.review"),
                    UiVisualLanguage.Role.DECISION, CRAFTING_ACCENT);
            NexusCraftRecipe selected = ui.nexusCraftingIndex >= 0 && ui.nexusCraftingIndex < recipes.length
                    ? recipes[ui.nexusCraftingIndex] : null;
            Rectangle craft = layout.craftButtonBounds();
            if (selected != null) {
                Rectangle detail = new Rectangle(materialsPanel.x + 18, materialsPanel.y + 44, materialsPanel.width - 36,
                        craft.y - materialsPanel.y - 56);
                boolean available = outputAvailable(selected);
                craftingRecipeRenderer.drawDetail(g, detail, selected, materials, materialNames, available,
                        nexus.craftingRules.craftableCount(selected, materials, this));
                String status = canCraft(selected) ? Text.t("crafting.ready")
                        : available ? Text.t("crafting.needMaterials") : Text.t("crafting.outputFull");
                drawPanelButton(g, craft, status, selected.color(), canCraft(selected));
            } else {
                drawPanelButton(g, craft, Text.t("crafting.empty"), CRAFTING_ACCENT, false);
            }

            // Outputs: what the player owns of each craftable kind.
            Rectangle output = layout.outputBounds();
            UiVisualLanguage.drawPanel(g, output, UiVisualLanguage.Role.STORAGE, CRAFTING_ACCENT);
            UiVisualLanguage.drawSectionHeader(g, panelHeaderBounds(output), Text.t("crafting.created"),
                    UiVisualLanguage.Role.STORAGE, CRAFTING_ACCENT);
            String[] outputLabels = {Text.t("crafting.output"), Text.t("crafting.outputMap")};
            for (int tab = 0; tab < 2; tab++) {
                drawPanelButton(g, layout.outputTabBounds(tab), outputLabels[tab], tab == ui.nexusCraftingOutputTab
                        ? CRAFTING_ACCENT : UiTheme.TEXT_MUTED, true);
            }
            drawPanelButton(g, layout.outputSortBounds(), Text.t("ui.sort"), CRAFTING_ACCENT, true);
            int outputMatches = 0;
            for (int i = 0; i < outputItemCount(); i++) {
                if (outputGroupMatchesSearch(i)) {
                    outputMatches++;
                }
            }
            workspaceNavigation.drawSearchField(g, craftingSearchBounds(), ui.craftingSearchText, ui.craftingSearchFocused,
                    Text.t("ui.search.crafting"), outputMatches, CRAFTING_ACCENT, true);
            craftingOutputRenderer.drawList(g, this);
        } finally {
            g.dispose();
        }
    }

    /**
     * The confirmation card of area A (drawOverlay, confirmationPanelBounds, drawSoftInfoCard); the two choices are
     * menuItemBounds(374) (cancel) and (434) (confirm), the rows MenuInputRouter hit-tests.
     */
    private void drawConfirmCard(Graphics2D g, String title, String body, GearItem item, java.awt.Color accent,
                                 String confirmLabel) {
        drawConfirmCard(g, title, body, item, null, accent, confirmLabel);
    }

    private void drawConfirmCard(Graphics2D g, String title, String body, GearItem item, String detail,
                                 java.awt.Color accent, String confirmLabel) {
        drawOverlay(g);
        Rectangle panel = confirmationPanelBounds();
        drawSoftInfoCard(g, panel.x, panel.y, panel.width, panel.height, accent);
        String heading = detail == null || detail.isBlank() ? title : title + "  " + detail;
        drawCenteredText(g, fitText(g, heading, panel.width - 40), panel.y + 48, UiTheme.HEADING, UiTheme.TEXT_PRIMARY,
                panel.x, panel.width);
        int bodyY = panel.y + 82;
        if (item != null) {
            // The item line sits between the title and the body, clear of the choices below.
            gearIconRenderer.draw(g, item, panel.x + 44, panel.y + 76, 32);
            drawOutlinedString(g, fitText(g, item.rarity.label + "  " + item.name, panel.width - 100), panel.x + 70,
                    panel.y + 82, UiTheme.BODY_STRONG, item.rarity.color, java.awt.Color.BLACK);
            bodyY = panel.y + 108;
        }
        g.setFont(UiTheme.BODY);
        drawWrappedText(g, body, panel.x + 28, bodyY, panel.width - 56, 20, 2);
        drawStaticMenuItem(g, Text.t("button.cancel"), menuItemBounds(374), ui.pauseMenuIndex == 0);
        drawStaticMenuItem(g, confirmLabel, menuItemBounds(434), ui.pauseMenuIndex == 1);
        drawFooterHint(g, "ESC " + Text.t("button.cancel"), panelFooterY());
    }

    /** CONFIRM_SCRAP over the frozen GEAR screen: a single item, or every item of one rarity. */
    void drawConfirmScrapScreen(Graphics2D graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            boolean map = inventory.pendingMapScrapIndex >= 0;
            if (!map) {
                drawGearScreen(g);
            }
            Rarity bulk = inventory.pendingBulkScrapRarity;
            if (bulk != null) {
                int count = gearScrap.inventoryRarityCount(bulk, gearPorts);
                drawConfirmCard(g, Text.t("confirm.scrapBulk.title"), Text.t("confirm.scrapBulk.body"), null,
                        "x" + count, bulk.color, Text.t("button.scrapBulk"));
                return;
            }
            int index = inventory.pendingScrapIndex;
            GearItem item = !map && index >= 0 && index < inventory.inventory.size() ? inventory.inventory.get(index) : null;
            drawConfirmCard(g, Text.t(map ? "confirm.scrapPortal.title" : "confirm.scrap.title"),
                    Text.t(map ? "confirm.scrapPortal.body" : "confirm.scrap.body"), item,
                    item == null ? UiTheme.DANGER : item.rarity.color, Text.t(map ? "button.scrapPortal" : "button.scrapItem"));
        } finally {
            g.dispose();
        }
    }

    /** CONFIRM_TANGENT_ETCH over the frozen GEAR screen. */
    void drawConfirmTangentEtchScreen(Graphics2D graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            drawGearScreen(g);
            int slot = inventory.pendingPermanentEtchEquipmentSlot;
            int index = inventory.pendingPermanentEtchIndex;
            GearItem target = slot != -99 ? gearInSlot(slot)
                    : index >= 0 && index < inventory.inventory.size() ? inventory.inventory.get(index) : null;
            drawConfirmCard(g, Text.t("confirm.etch.title"), Text.t("confirm.etch.body"), target,
                    GearModType.TANGENT_ETCH.color, Text.t("button.applyEtch"));
        } finally {
            g.dispose();
        }
    }

    // =====================================================================================
    // Area C (combat): enemies, minibosses, bosses, semantic actions, hazards, player damage,
    // death recap and the DYING -> GAME_OVER flow.
    // =====================================================================================

    // ---- area C fields --------------------------------------------------------------------------
    /** Frames the DYING state lasts before GAME_OVER (death shards fly for this long). */
    static final int DYING_FRAMES = 90;
    /** Pair checks per tick for enemy crowd separation. */
    static final int ENEMY_COLLISION_CHECK_BUDGET = 900;
    final CombatRuntimePorts combatPorts = new CombatRuntimePorts(this);
    final BossEncounterRuntime bossEncounter = new BossEncounterRuntime();
    final BossTelegraphRuntime bossTelegraphRuntime = new BossTelegraphRuntime();
    final BossTelegraphFireRuntime bossTelegraphFire = new BossTelegraphFireRuntime();
    final BossDamageRuntime bossDamage = new BossDamageRuntime();
    final BossStatusRuntimeService bossStatus = new BossStatusRuntimeService();
    final BossRuntimePrewarmService bossPrewarm = new BossRuntimePrewarmService();
    final EnemySilhouetteRuntime enemySilhouettes = new EnemySilhouetteRuntime();
    final MinibossSemanticActionRuntime minibossActions = new MinibossSemanticActionRuntime();
    final SemanticActionUpdateRuntime semanticUpdate = new SemanticActionUpdateRuntime();
    final MobilePayloadHostNavigationService hostNavigation = new MobilePayloadHostNavigationService();
    final MinionRelayService minionRelay = new MinionRelayService();
    final MinionProjectileWardService minionWard = new MinionProjectileWardService();
    final HostEcologyService hostEcology = new HostEcologyService();
    final SemanticStateTriggerRuntime semanticTriggers = new SemanticStateTriggerRuntime();
    final SemanticCombatFeedbackService semanticFeedback = new SemanticCombatFeedbackService(this);
    final SemanticKineticBodyCollisionService kineticBodyCollisions = new SemanticKineticBodyCollisionService();
    final TransientCombatResetService transientCombatReset = new TransientCombatResetService();
    final TransientVisualEffectSystem transientVisuals = new TransientVisualEffectSystem();
    final CombatCausalityTracker combatCausality = new CombatCausalityTracker();
    final DeathDamageRecapService deathRecap = new DeathDamageRecapService();
    final PlayerProtectionLayerService protectionLayerService = new PlayerProtectionLayerService();
    final PlayerGearDefenseService gearDefense = new PlayerGearDefenseService();
    final DistributedShapeService distributedShape = new DistributedShapeService();
    /** Per-tick spawn/change/despawn counts of enemies and semantic entities (profiler's entityDelta). */
    final dev.branolio.simulation.SimulationDeltaFrame entityDeltaFrame = new dev.branolio.simulation.SimulationDeltaFrame();
    final dev.branolio.simulation.SimulationDeltaTelemetry entityDeltas = new dev.branolio.simulation.SimulationDeltaTelemetry();
    final BossTelegraphRenderer bossTelegraphRenderer = new BossTelegraphRenderer();
    final EnemyCastBarRenderer enemyCastBarRenderer = new EnemyCastBarRenderer();
    final RunOutcomeRenderer runOutcomeRenderer = new RunOutcomeRenderer();
    final DeathDamageRecapRenderer deathRecapRenderer = new DeathDamageRecapRenderer();
    /** Inner adapters for the interfaces whose signatures clash with other areas (report 1.4). */
    final EnemyMotionPorts enemyMotion = new EnemyMotionPorts();
    final BossPorts bossPorts = new BossPorts();
    final BossFirePorts bossFirePorts = new BossFirePorts();
    final EnemyStatusRuntimeService enemyStatus = new EnemyStatusRuntimeService(new EnemyStatusPorts());
    /** ENEMY/BOSS/MINIBOSS recipe compiler, built on first use (the data file is parsed once). */
    ActionRuntimeGameSystem combatActionRuntime;
    /** Local player's combat timers (TransientCombatResetService setters). */
    int attackCooldown, damageCooldown, playerAttackSquashTimer, playerMoveSquashTimer, movementLockTimer;
    /** Attack lunge offsets and pending action presentation of the local player. */
    final PlayerActionPresentationState actionPresentation = new PlayerActionPresentationState();
    /** Enemy/boss/puddle/semantic cues through the shared SFX engine. */
    final SoundCueService combatSoundCues = new SoundCueService(this::playCombatCuePreset);
    /** Last combat audio caption (options.audioCueCaptions) and the tick it was shown. */
    String combatCaption = "";
    long combatCaptionTick;
    int collisionChecksThisTick;
    boolean starterKeystoneDamageResolving;
    /** Scratch lists reused every tick. */
    final List<SemanticActionEntity> triggeredSemanticEntities = new ArrayList<>();
    final List<Enemy> liveEnemyScratch = new ArrayList<>();
    final List<Enemy> enemyQueryScratch = new ArrayList<>();
    final List<Enemy> semanticQueryScratch = new ArrayList<>();
    final MutableVector2 enemySteering = new MutableVector2();
    /** The living party members enemies may target this tick (collectEnemyTargets). */
    final List<PlayerRuntimeState> enemyTargets = new ArrayList<>();
    /** Enemy contact and miniboss aim at a party member other than P1. */
    final MemberMotionPorts memberMotion = new MemberMotionPorts();
    final MinibossTargetPorts minibossTargetPorts = new MinibossTargetPorts();
    /** Semantic enemy-damage sub-phase timings for the profiler (reset every tick). */
    long semanticEnemyQueryNanos, semanticEnemyDamageNanos, semanticEnemyDefeatNanos, semanticProcNanos;
    /** Run statistics for the GAME_OVER screen and the death recap. */
    double runDamageDealt, runDamageTaken;
    int runEnemiesDefeated;
    long runStartTick;
    RunOutcomeSnapshot runOutcome;
    DeathDamageRecapService.Snapshot deathRecapSnapshot;
    String lastDamageType = "", lastDamageSource = "";

    // =====================================================================================
    // Per-tick combat step: GamePanel's simulated step calls updateCombat() once per tick,
    // after player movement/actions and after simulateWorldStep() (director spawns).
    // =====================================================================================

    /** One simulation tick of everything combat. */
    void updateCombat() {
        long started = System.nanoTime();
        if (combatActionRuntime == null) {
            combatActionRuntime();
        }
        combat.runtime.beginEntityTick(gameTick);
        semantics.beginEntityTick(gameTick);
        combat.enemies.beginTick();
        collisionChecksThisTick = 0;
        updatePlayerCombatTimers();
        updateMinibossChamber();
        long enemiesStarted = System.nanoTime();
        updateEnemies();
        profiler.recordFlowPhase("tick.enemies", System.nanoTime() - enemiesStarted);
        for (SemanticActionEntity geometry : semantics.reactiveGeometries()) {
            geometry.geometryReactionCooldown = Math.max(0, geometry.geometryReactionCooldown - 1);
        }
        // Semantic entities, damage puddles and enemy telegraphs, batched by ActiveEffectSimulation.
        combat.updateActiveEffects(combat.activeEffectPhases.context(combatPorts));
        long bossStarted = System.nanoTime();
        updateBossEncounter();
        profiler.recordFlowPhase("tick.boss", System.nanoTime() - bossStarted);
        removeDeadEnemies();
        updateCombatVisuals();
        combatSoundCues.flushPendingEnemyCues(gameTick);
        combat.runtime.captureEnemyChanges();
        semantics.captureEntityChanges();
        entityDeltas.record(entityDeltaFrame.bind(gameTick, combat.runtime.enemyLifecycleJournal(),
                semantics.lifecycleJournal()));
        if (!playerDefeated && shapeResource <= 0.0) {
            beginPlayerDeath(lastDamageType, lastDamageSource);
        } else if (playerDefeated && partyDefeated()) {
            enterDying(lastDamageSource);
        }
        profiler.recordFlowPhase("tick.combat", System.nanoTime() - started);
    }

    /** Counts the local player's combat timers down and applies the player's damage-over-time. */
    void updatePlayerCombatTimers() {
        attackCooldown = Math.max(0, attackCooldown - 1);
        damageCooldown = Math.max(0, damageCooldown - 1);
        playerAttackSquashTimer = Math.max(0, playerAttackSquashTimer - 1);
        playerMoveSquashTimer = Math.max(0, playerMoveSquashTimer - 1);
        movementLockTimer = Math.max(0, movementLockTimer - 1);
        // Semantic state durations and the condition timers are ticked by area D's player step.
        gearDefense.tick(combatStats());
        if (viralTickDue(condition)) {
            takeEnemyDamage(playerShapeCap() * 0.01 * condition.viralStacks, "Viral", "Viral infection");
        }
    }

    /** Viral on a player ticks every 30 frames for 1% of max shape per stack: true on those frames. */
    static boolean viralTickDue(PlayerConditionState condition) {
        if (condition.viralTimer > 0 && condition.viralStacks > 0) {
            if (--condition.viralTickTimer <= 0) {
                condition.viralTickTimer = 30;
                return true;
            }
        } else if (condition.viralTimer <= 0) {
            condition.viralStacks = 0;
        }
        return false;
    }

    /** SoundCueService.Output of the combat cues: presets go to the shared SFX engine. */
    void playCombatCuePreset(SfxPreset preset, dev.branolio.sound.SfxCuePriority priority) {
        sfx.playCuePreset(preset, priority);
    }

    /** The player's maximum shape (health) as a divisor: never below 1. */
    double playerShapeCap() {
        return Math.max(1.0, maxShape);
    }

    // =====================================================================================
    // Enemies: awareness, pathing, steering, casts, minibosses, statuses, collisions
    // =====================================================================================

    void updateEnemies() {
        liveEnemyScratch.clear();
        for (Enemy enemy : gameWorld.enemies) {
            if (enemy != null && !enemy.dead) {
                liveEnemyScratch.add(enemy);
            }
        }
        if (liveEnemyScratch.isEmpty()) {
            return;
        }
        collectEnemyTargets();
        for (Enemy enemy : liveEnemyScratch) {
            chooseEnemyTarget(enemy);
        }
        combat.runtime.rebuildEnemySpatialIndexIfDirty(worldWidth(), worldHeight());
        combat.runtime.packTactics.update(liveEnemyScratch, this::enemyTargetX, this::enemyTargetY, gameTick);
        for (Enemy enemy : liveEnemyScratch) {
            if (enemy.dead) {
                continue;
            }
            updateEnemy(enemy);
        }
        combat.enemies.resolveEnemyEnemyCollisions(liveEnemyScratch, enemyQueryScratch,
                (out, x, y, radius) -> nearbyEnemies(out, x, y, radius),
                (enemy, dx, dy) -> moveEnemy(enemy, dx, dy),
                enemyMotion, ENEMY_COLLISION_CHECK_BUDGET, gameTick);
    }

    /** One tick of one living enemy. */
    void updateEnemy(Enemy enemy) {
        enemyStatus.tickTimers(enemy);
        enemy.skillCooldown = Math.max(0, enemy.skillCooldown - 1);
        enemy.skillWindup = Math.max(0, enemy.skillWindup - 1);
        enemy.ruinCooldown = Math.max(0, enemy.ruinCooldown - 1);
        enemy.lessonDashCooldown = Math.max(0, enemy.lessonDashCooldown - 1);
        if (enemyStatus.updateBleed(enemy) || enemyStatus.updateViralStatus(enemy) || enemy.dead) {
            return;
        }
        if (enemy.spawnTimer > 0) {
            // Spawning enemies fade in and hold still.
            return;
        }
        PlayerRuntimeState target = enemyTarget(enemy);
        double targetX = enemyTargetX(enemy);
        double targetY = enemyTargetY(enemy);
        if (enemy.miniboss && enemySilhouettes.update(enemy, targetX, targetY, this)) {
            return;
        }
        boolean sees = target != null && combat.enemies.updateAwareness(enemy, targetX, targetY, gameTick,
                this::hasLineOfSight, combat.runtime.packWakeTicks, enemyQueryScratch,
                (out, x, y, radius) -> nearbyEnemies(out, x, y, radius));
        if (enemy.stunTimer > 0) {
            combat.enemies.updateMotion(enemy, enemyMotion, false);
            return;
        }
        if (enemy.trackingTimer > 0) {
            combat.enemies.updatePathTarget(enemy, this, mapCols, mapRows, this::isBlockedTile, random, TILE_SIZE);
        }
        boolean moved = steerEnemy(enemy, sees, targetX, targetY);
        combat.enemies.updateMotion(enemy, enemyMotion, moved);
        if (enemy.miniboss) {
            minibossActions.maybeUseAbility(enemy, sees, target == null || target == localMirror ? this
                    : minibossTargetPorts.aimedAt(target));
        } else if (enemy.trackingTimer > 0) {
            combat.enemies.maybeStartSkillCast(enemy, targetX, targetY, random, sees,
                    telegraph -> gameWorld.enemyTelegraphs.add(telegraph));
        }
        if (target == localMirror) {
            combat.enemies.resolvePlayerEnemyCollision(enemy, enemyMotion);
        } else if (target != null) {
            combat.enemies.resolvePlayerEnemyCollision(enemy, memberMotion.aimedAt(target));
        }
    }

    /** The living party this tick (P1's mirror first, then the roster in id order): what enemies may hunt. */
    void collectEnemyTargets() {
        enemyTargets.clear();
        for (PlayerRuntimeState participant : partyParticipants()) {
            if (!participant.defeated && !participant.disconnected()) {
                enemyTargets.add(participant);
            }
        }
    }

    /**
     * The nearest living party member becomes the enemy's target; it keeps its current one while
     * that one stands and is not much farther (ties go to the earlier member, so it is deterministic).
     */
    void chooseEnemyTarget(Enemy enemy) {
        PlayerRuntimeState nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        double currentDistance = Double.MAX_VALUE;
        for (PlayerRuntimeState candidate : enemyTargets) {
            double distance = Math.hypot(candidate.x - enemy.x, candidate.y - enemy.y);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
            if (candidate.id.equals(enemy.targetPlayerId)) {
                currentDistance = distance;
            }
        }
        if (nearest != null && currentDistance > nearestDistance * 1.25) {
            enemy.targetPlayerId = nearest.id;
        }
    }

    /** The living member the enemy hunts (localMirror for P1), or null when nobody (or not it) stands now. */
    PlayerRuntimeState enemyTarget(Enemy enemy) {
        for (PlayerRuntimeState candidate : enemyTargets) {
            if (candidate.id.equals(enemy.targetPlayerId)) {
                return candidate.defeated || candidate == localMirror && playerDefeated ? null : candidate;
            }
        }
        return null;
    }

    /** Where the enemy's target stands: P1's live position for P1 (or when nobody stands). */
    double enemyTargetX(Enemy enemy) {
        PlayerRuntimeState target = enemyTarget(enemy);
        return target == null || target == localMirror ? playerX : target.x;
    }

    double enemyTargetY(Enemy enemy) {
        PlayerRuntimeState target = enemyTarget(enemy);
        return target == null || target == localMirror ? playerY : target.y;
    }

    /**
     * Moves the enemy toward its path target. Casters hold a firing range and strafe, chargers
     * and blockers close in; pack tactics bend the direction toward the pack anchor.
     */
    boolean steerEnemy(Enemy enemy, boolean seesPlayer, double targetX, double targetY) {
        if (enemy.trackingTimer <= 0 || enemy.skillWindup > 0) {
            return false;
        }
        double dx = enemy.targetX - enemy.x;
        double dy = enemy.targetY - enemy.y;
        double distance = Math.hypot(dx, dy);
        double toPlayerX = targetX - enemy.x;
        double toPlayerY = targetY - enemy.y;
        double playerDistance = Math.max(1.0, Math.hypot(toPlayerX, toPlayerY));
        if (seesPlayer && enemy.role == EnemyRole.CASTER) {
            // Casters keep 220-320 px: back off when closer, strafe inside the band.
            double strafe = Math.sin(gameTick * EnemyRuntimeSupport.baseRoleStrafeRate(enemy) + enemy.wobbleSeed) >= 0 ? 1 : -1;
            double radial = playerDistance < 220 ? -1.0 : playerDistance > 320 ? 1.0 : 0.0;
            dx = toPlayerX / playerDistance * radial - toPlayerY / playerDistance * strafe * 0.6;
            dy = toPlayerY / playerDistance * radial + toPlayerX / playerDistance * strafe * 0.6;
            distance = Math.hypot(dx, dy);
        } else if (seesPlayer && playerDistance < 120) {
            dx = toPlayerX;
            dy = toPlayerY;
            distance = playerDistance;
        }
        if (distance < 2.0) {
            return false;
        }
        enemySteering.set(dx / distance, dy / distance);
        combat.runtime.packTactics.adjustMovement(enemy, enemySteering);
        double speed = enemy.speed * (enemy.slowTimer > 0 ? 0.55 : 1.0);
        if (enemy.role == EnemyRole.CHARGER && seesPlayer && playerDistance < 260) {
            speed *= 1.35;
        }
        double step = Math.min(speed, distance);
        double oldX = enemy.x;
        double oldY = enemy.y;
        combat.enemies.moveEnemyWithFallback(enemy, enemySteering.x * step, enemySteering.y * step, enemyMotion, gameTick);
        boolean moved = enemy.x != oldX || enemy.y != oldY;
        if (moved) {
            EnemyMotionDynamics.followMovement(enemy, enemy.x - oldX, enemy.y - oldY);
        }
        return moved;
    }

    /** Fills out with the living enemies within radius of (x, y) from the spatial index. */
    @Override
    public void nearbyEnemies(List<Enemy> out, double x, double y, double radius) {
        combat.runtime.nearbyEnemies(out, worldWidth(), worldHeight(), x, y, radius);
    }

    /** Line of sight over the tile grid (walls block, open floor does not). */
    public boolean hasLineOfSight(double x, double y, double targetX, double targetY) {
        double dx = targetX - x;
        double dy = targetY - y;
        double length = Math.hypot(dx, dy);
        int steps = Math.max(1, (int) Math.ceil(length / (TILE_SIZE * 0.5)));
        for (int i = 1; i < steps; i++) {
            double px = x + dx * i / steps;
            double py = y + dy * i / steps;
            if (isBlockedTile((int) Math.floor(px / TILE_SIZE), (int) Math.floor(py / TILE_SIZE))) {
                return false;
            }
        }
        return true;
    }

    /** Removes defeated enemies from the world, the spatial index and the telegraph list. */
    public void removeDeadEnemies() {
        boolean removed = false;
        for (int i = gameWorld.enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = gameWorld.enemies.get(i);
            if (enemy == null || enemy.dead) {
                if (enemy != null) {
                    combat.runtime.removeEnemyFromSpatialIndex(enemy);
                }
                gameWorld.enemies.remove(i);
                removed = true;
            }
        }
        if (removed) {
            gameWorld.enemyTelegraphs.removeIf(telegraph -> telegraph.source.dead);
            markEnemiesDirty();
        }
    }

    /** Ages every purely visual combat effect. */
    void updateCombatVisuals() {
        transientVisuals.updateCorpses(combat.runtime.corpses);
        transientVisuals.updateFloatingTexts(combat.runtime.floatingTexts);
        transientVisuals.updateClutterShards(combat.runtime.clutterShards);
        transientVisuals.updatePlayerMovementParticles(combat.runtime.playerMovementParticles);
        transientVisuals.updateEnemyHitParticles(gameWorld.enemyRayBeams, combat.runtime.enemyHitParticles);
        transientVisuals.updateWakeBubbles(combat.runtime.wakeBubbles, playerX, playerY);
        transientVisuals.updateCombatPulseEffects(combat.runtime.combatPulseEffects);
        transientVisuals.updateBossParticles(combat.runtime.bossParticles);
        transientVisuals.updateCursorTrails(combat.runtime.cursorTrails);
        combat.runtime.levelBursts.removeIf(burst -> --burst.life <= 0);
        transientVisuals.trimVisualEffects(() -> combatRenderBudgetTier() >= heavyBudgetTier(),
                combat.runtime.floatingTexts, combat.runtime.clutterShards, combat.runtime.playerMovementParticles,
                combat.runtime.enemyHitParticles, combat.runtime.wakeBubbles, combat.runtime.bossParticles,
                combat.runtime.combatPulseEffects, combat.runtime.corpses, combat.runtime.deathShards,
                effectCap("FloatingText"), effectCap("ClutterShard"), effectCap("EnemyHitParticle"),
                effectCap("WakeBubble"), effectCap("BossParticle"), effectCap("SquarePulse"), effectCap("EnemyCorpse"),
                effectCap("DeathShard"));
    }

    /** Cap of one transient effect list (runtime_balance.txt, scope Effects). */
    static int effectCap(String effect) {
        return RuntimeBalanceConfig.intValue("Effects", effect, "max");
    }

    // =====================================================================================
    // Damage to the local player: protection layers, glance, shield, recap, DYING
    // =====================================================================================

    /**
     * Every hostile hit on the local player ends here (enemy contact, telegraphs, semantic
     * entities, bosses, puddles). Dash invulnerability and dying/defeated players ignore it.
     */
    public void takeEnemyDamage(double amount, String engineTier, String sourceName) {
        if (playerDefeated || ui.state == GameState.DYING || ui.state == GameState.GAME_OVER
                || !(amount > 0.0) || movement.dashInvulnerabilityTimer > 0) {
            return;
        }
        String type = engineTier == null || engineTier.isBlank() ? "Damage" : engineTier;
        String source = sourceName == null || sourceName.isBlank() ? "Unknown" : sourceName;
        CompiledCombatStats stats = combatStats();
        double damage = incomingAfterGuard(amount, condition, semanticStates, stats);
        if (stats.negateChance > 0.0 && random.nextDouble() < stats.negateChance) {
            semanticFeedback.emit(SemanticCombatCue.NEGATE, gameTick);
            if (stats.negatedHitsRestoreShape) {
                restoreShape(playerShapeCap() * 0.01);
            }
            return;
        }
        // Reserve Lattice: a severe hit spends a charge, is reduced and arms the rejection of its status.
        SharedTechniqueRuntime.IncomingHit reserve = sharedTechniques.resolveIncomingHit(level, damage, playerShapeCap());
        damage = reserve.damage();
        if (reserve.reserveSpent()) {
            addFloatingText(Text.t("technique.reserve.name"), playerX, playerY - 40, new Color(205, 182, 255));
        }
        PlayerGearDefenseService.GlanceResult glance = gearDefense.applyDefensiveCritical(damage, false,
                shapeResource / playerShapeCap(), random::nextDouble, stats);
        damage = glance.damage();
        if (glance.glanced()) {
            semanticFeedback.emit(SemanticCombatCue.GLANCE, gameTick);
        }
        boolean shielded = false;
        if (condition.temporaryShield > 0.0) {
            PlayerGearDefenseService.ShieldResult shield = gearDefense.absorbWithBarrierEfficiency(damage,
                    condition.temporaryShield, stats.shieldedDamageReduction);
            condition.temporaryShield = shield.shield();
            damage = shield.damage();
            if (shield.absorbed() > 0.0) {
                shielded = true;
                sfx.playShieldAbsorbSound();
                semanticFeedback.emit(SemanticCombatCue.SHIELD, gameTick);
            }
            if (damage <= 0.0) {
                return;
            }
        }
        // Distributed Shape: the nearest destructible minion takes part of the post-mitigation damage.
        damage = distributedShape.redirect(damage, playerX, playerY, playerShapeCap(), stats.passiveDistributedShape,
                semantics.activeEntities()).playerDamage();
        int rounded = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, Math.round(damage)));
        runDamageTaken += Math.min(damage, shapeResource);
        portal.runSession.recordDamageTaken(damage, campaign.inNexus);
        shapeResource = Math.max(devNoDeath ? 1.0 : 0.0, shapeResource - damage);
        lastDamageType = type;
        lastDamageSource = source;
        deathRecap.record(combat.runtime.recentDamageEvents, rounded, type, source, gameTick);
        combat.runtime.combatLog.recordDamageTaken(rounded, type, source, (int) Math.round(shapeResource), gameTick);
        damageFlashTimer = Math.max(damageFlashTimer, 14);
        playerMoveSquashTimer = Math.max(playerMoveSquashTimer, 8);
        addScreenShake(Math.min(10, 2 + rounded / 6));
        sfx.playPlayerHitSound(rounded >= playerShapeCap() * 0.15);
        if (options.showPlayerDamageNumbers) {
            addFloatingText(new FloatingText(playerX + random.nextInt(17) - 8, playerY - 30, "-" + rounded,
                    new Color(255, 110, 110), 44, -0.6));
        }
        // Starter keystones and retaliation shards of the build react to the damage taken (area D).
        onPlayerDamaged(damage, playerX, playerY, shielded);
        if (shapeResource <= 0.0) {
            beginPlayerDeath(type, source);
        }
    }

    /** Key of the guard state granted by semantic actions (SemanticStateTriggerRuntime.grantGuard). */
    static final String GUARD_STATE = "guard";

    /** Mitigation from a player's semantic guard stacks (stacks x mitigation per stack, max 75%). */
    static double semanticGuardMitigation(PlayerSemanticStateService states) {
        return Math.min(0.75, Math.max(0.0, states.count(GUARD_STATE) * states.magnitude(GUARD_STATE)));
    }

    /**
     * A hit on any player before its chance defences: sunder raises it, mark lets it land harder,
     * the build's flat reduction and then the semantic guard stacks mitigate it.
     */
    static double incomingAfterGuard(double amount, PlayerConditionState condition, PlayerSemanticStateService states,
            CompiledCombatStats stats) {
        double damage = condition.sunderTimer > 0 ? amount * 1.2 : amount;
        damage = MarkedDamageService.apply(damage, condition.markTimer > 0, 0.15);
        damage *= Math.max(0.1, 1.0 - stats.incomingDamageReduction);
        return damage * Math.max(0.0, 1.0 - semanticGuardMitigation(states));
    }

    /** Enters DYING: freezes the run, bursts the player into shards and builds the recap. */
    void beginPlayerDeath(String type, String source) {
        if (playerDefeated) {
            return;
        }
        playerDefeated = true;
        shapeResource = 0.0;
        Color color = uiAccentColor();
        for (int i = 0; i < 26; i++) {
            double angle = Math.PI * 2 * i / 26 + random.nextDouble() * 0.3;
            double speed = 1.6 + random.nextDouble() * 3.2;
            combat.runtime.deathShards.add(new DeathShard(playerX, playerY, Math.cos(angle) * speed,
                    Math.sin(angle) * speed, 6 + random.nextInt(8), DYING_FRAMES, random.nextDouble() * Math.PI,
                    (random.nextDouble() - 0.5) * 0.3, color));
        }
        if (partyRoster.size() > 0 && !partyDefeated()) {
            // The party still stands: P1 lies down until a member revives it (PartyReviveCoordinator).
            return;
        }
        enterDying(source);
    }

    /** The run is lost: recap, outcome row and DYING (GAME_OVER follows when dyingFrames run out). */
    void enterDying(String source) {
        dyingFrames = DYING_FRAMES;
        deathRecapSnapshot = deathRecap.snapshot(combat.runtime.recentDamageEvents, gameTick, true);
        combat.runtime.deathDamageSummary.clear();
        combat.runtime.deathDamageSummary.addAll(deathRecapSnapshot.summaries());
        combat.runtime.deathCombatHint = deathRecapSnapshot.hint();
        runOutcome = new RunOutcomeSnapshot(campaign.mapDepth, formatRunTime(gameTick - runStartTick),
                runEnemiesDefeated, (int) Math.round(runDamageDealt), (int) Math.round(runDamageTaken),
                boss != null && !bossDefeated);
        if (boss != null && !bossDefeated) {
            stopwatch.failBoss(boss.kind, campaign.mapDepth, source);
        }
        gameWorld.enemyTelegraphs.clear();
        combat.runtime.bossTelegraphs.clear();
        deathRecapRenderer.reset();
        sfx.playGameOverSound();
        setState(GameState.DYING);
    }

    /** mm:ss of a tick count at 60 ticks a second. */
    static String formatRunTime(long ticks) {
        long seconds = Math.max(0L, ticks) / 60L;
        return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Combat part of the DYING frame (GameLoopOrchestrator.Context.updateDyingFrame counts
     * dyingFrames down and switches to GAME_OVER): shards fly and transient effects keep fading.
     */
    void updateDyingCombat() {
        transientVisuals.updateDeathShards(combat.runtime.deathShards);
        updateCombatVisuals();
        if (dyingFrames <= 1) {
            combat.runtime.deathShards.clear();
        }
    }

    /** Clears the per-run combat statistics; called when a new run starts. */
    void resetRunCombatStatistics() {
        runDamageDealt = 0.0;
        runDamageTaken = 0.0;
        runEnemiesDefeated = 0;
        runStartTick = gameTick;
        runOutcome = null;
        deathRecapSnapshot = null;
        lastDamageType = "";
        lastDamageSource = "";
        combat.runtime.recentDamageEvents.clear();
        combat.runtime.deathDamageSummary.clear();
        combat.runtime.deathCombatHint = "";
        combat.runtime.deathShards.clear();
        protectionLayerService.reset();
        gearDefense.reset();
        semanticStates.clear();
        playerDefeated = false;
        deathRecapRenderer.reset();
    }

    // ---- GAME_OVER screen ---------------------------------------------------------------

    /**
     * Area of the GAME_OVER screen for the outcome row and the damage recap. DeathDamageRecapRenderer
     * lays out from the top of these bounds (title +148, list +184..+352, hint +364..+446).
     */
    Rectangle gameOverRecapBounds() {
        int width = Math.min(760, Math.max(420, uiWidth() - 80));
        return new Rectangle((uiWidth() - width) / 2, scaledY(28), width, 446);
    }

    /** First y below the recap's hint box; the GAME_OVER buttons belong under it. */
    int gameOverButtonsTop() {
        Rectangle area = gameOverRecapBounds();
        return area.y + area.height + 12;
    }

    /**
     * Draws the run outcome (RunOutcomeRenderer) and the death damage recap
     * (DeathDamageRecapRenderer) of the GAME_OVER screen; drawGameOver calls it under its title.
     */
    void drawGameOverRecap(Graphics2D g) {
        Rectangle area = gameOverRecapBounds();
        Color accent = UiTheme.DANGER;
        if (runOutcome != null) {
            runOutcomeRenderer.draw(g, new Rectangle(area.x + 70, area.y + 72, area.width - 140, 48), runOutcome, accent);
        }
        List<DeathDamageSummary> summaries = deathRecapSnapshot == null ? List.of() : deathRecapSnapshot.summaries();
        String hint = deathRecapSnapshot == null ? "" : deathRecapSnapshot.hint();
        deathRecapRenderer.draw(g, area, summaries, hint, accent);
    }

    /** Scrolls the recap list by delta px (KeyboardInputRouter's scrollGameOverDamage). */
    void scrollGameOverRecap(int delta) {
        int rows = deathRecapSnapshot == null ? 0 : deathRecapSnapshot.summaries().size();
        deathRecapRenderer.scrollBy(gameOverRecapBounds(), rows, delta);
    }

    // =====================================================================================
    // Damage to enemies and their defeat (hits, hazards, statuses, semantic entities)
    // =====================================================================================

    /**
     * CombatHazardRuntime.Context and the player's hits: deals damage to one enemy and returns
     * what was dealt. Blockers' armour, sunder and mark apply; the hit wakes the enemy, shows a
     * number when asked, and defeats it at zero shape.
     */
    @Override
    public double damageEnemy(Enemy enemy, double damage, boolean showDamageNumber, boolean cameraPulse) {
        return applyEnemyDamage(enemy, damage, false, showDamageNumber && options.showEnemyDamageNumbers,
                cameraPulse, "Hit");
    }

    /** Core of every enemy hit; ignoreArmor skips the blocker reduction (damage over time). */
    double applyEnemyDamage(Enemy enemy, double raw, boolean ignoreArmor, boolean showNumber, boolean cameraPulse,
                            String label) {
        if (enemy == null || enemy.dead || !(raw > 0.0)) {
            return 0.0;
        }
        double damage = ignoreArmor ? raw : EnemyRuntimeSupport.adjustedEnemyIncomingDamage(enemy, raw);
        if (enemy.sunderTimer > 0) {
            damage *= 1.0 + 0.15 + combatStats().sunderedDamageBonus;
        }
        damage = MarkedDamageService.apply(damage, enemy.markTimer > 0, 0.2 + combatStats().markedDamageBonus);
        double dealt = Math.min(damage, Math.max(0.0, enemy.shapeValue));
        enemy.shapeValue -= damage;
        enemy.hurtTimer = Math.max(enemy.hurtTimer, 10);
        enemy.hitFlashTimer = Math.max(enemy.hitFlashTimer, 6);
        runDamageDealt += dealt;
        portal.runSession.recordDamageDealt(dealt, campaign.inNexus);
        enemySilhouettes.onDamaged(enemy, damage);
        wakeEnemy(enemy);
        int rounded = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, Math.round(damage)));
        combat.runtime.combatLog.recordDamageDealt(rounded, label == null ? "Hit" : label, gameTick);
        if (showNumber) {
            addFloatingText(new FloatingText(enemy.x + random.nextInt(17) - 8, enemy.y - enemy.size * 0.6,
                    String.valueOf(rounded), enemy.elite ? new Color(255, 214, 120) : new Color(236, 242, 248), 40, -0.55));
        }
        if (cameraPulse) {
            addScreenShake(enemy.elite || enemy.miniboss ? 3 : 1);
        }
        for (int i = 0; i < Math.min(6, 2 + rounded / 12); i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 0.8 + random.nextDouble() * 1.8;
            combat.runtime.enemyHitParticles.add(new EnemyHitParticle(enemy.x, enemy.y, Math.cos(angle) * speed,
                    Math.sin(angle) * speed, 2 + random.nextDouble() * 2.5, 18 + random.nextInt(10),
                    EnemyRuntimeSupport.enemyDisplayColor(enemy)));
        }
        gameWorld.enemies.markChanged(enemy);
        if (enemy.shapeValue <= 0.0) {
            defeatEnemy(enemy);
        }
        return dealt;
    }

    /**
     * Defeat of one enemy: corpse, counters, experience, sound, loot (gear by drop chance, map
     * items from the map's drop budget, the portal once the map is cleared) and miniboss rewards.
     */
    @Override
    public void defeatEnemy(Enemy enemy) {
        if (enemy == null || enemy.dead) {
            return;
        }
        enemy.dead = true;
        enemy.shapeValue = 0.0;
        enemy.skillWindup = 0;
        gameWorld.enemies.markChanged(enemy);
        combat.runtime.corpses.add(new EnemyCorpse(enemy));
        runEnemiesDefeated++;
        run.lifetimeEnemyKills++;
        portal.mapSession.defeatedEnemies++;
        portal.runSession.recordEnemyKilled(campaign.inNexus);
        queueMultiplayerPresentation(EnemyRuntimeSupport.enemyDefeatedPresentationEvent(enemy, enemy.miniboss));
        Color color = EnemyRuntimeSupport.enemyDisplayColor(enemy);
        spawnBossParticles(enemy.x, enemy.y, color, enemy.miniboss ? 48 : enemy.elite ? 22 : 10);
        sfx.playEnemyDefeatSound(enemy.elite || enemy.miniboss);
        awardCombatExperience(enemy.experienceValue);
        clearEnemyCastEffects(enemy);
        // Passive facets and keystones that feed on kills (area D).
        onPlayerDefeatedEnemy(enemy);
        dropEnemyLoot(enemy);
        if (enemy.miniboss) {
            addFloatingText(new FloatingText(enemy.x, enemy.y - enemy.size, EnemyRuntimeSupport.minibossDisplayName(enemy)
                    + " defeated", new Color(247, 205, 92), 110, -0.35));
            rewardMinibossDefeat(enemy);
        }
        markEnemiesDirty();
    }

    /** Gear by the enemy's drop chance, a map item from the map's budget, and the portal on a clear. */
    void dropEnemyLoot(Enemy enemy) {
        if (random.nextDouble() < enemy.dropChance) {
            Rarity forced = enemy.miniboss ? Rarity.RARE : Rarity.COMMON;
            dropGearItem(enemy.x, enemy.y, createGear(enemy, forced));
        }
        if (enemy.miniboss) {
            dropMapItem(enemy.x + 30, enemy.y + 18, MapItemType.MINIBOSS_COMPONENT, Rarity.RARE, 1);
        } else if (portal.mapSession.dropBudget > 0
                && random.nextDouble() < (enemy.elite ? 0.28 : 0.035)) {
            portal.mapSession.dropBudget--;
            MapItemType[] pool = bossModifierDropPool();
            dropMapItem(enemy.x + 20, enemy.y + 14, pool[random.nextInt(pool.length)],
                    enemy.elite ? Rarity.UNCOMMON : Rarity.COMMON, 1);
        }
        if (!portal.mapSession.portalDropped && !campaign.inNexus && boss == null && mapClearedBy(enemy)) {
            dropMapItem(enemy.x - 24, enemy.y + 20, MapItemType.PORTAL, Rarity.UNCOMMON, 1);
            portal.mapSession.markPortalDropped();
        }
    }

    /** True when this defeat leaves the map cleared: director budget spent and nobody else alive. */
    boolean mapClearedBy(Enemy defeated) {
        if (director.spawnBudget() > 0) {
            return false;
        }
        for (Enemy other : gameWorld.enemies) {
            if (other != defeated && other != null && !other.dead) {
                return false;
            }
        }
        return true;
    }

    /** Kill experience goes through the player's levelling (area D's gainExperience). */
    void awardCombatExperience(int amount) {
        if (amount > 0 && !playerDefeated) {
            gainExperience(amount);
        }
        if (amount > 0) {
            grantPartyExperience(amount);
        }
    }

    /** BossDefeatRuntime.Source: enough experience to reach the next level. */
    @Override
    public void awardExperienceToNextLevel() {
        awardCombatExperience((int) Math.max(1L, experienceToNextLevel() - experience));
    }

    /** Wakes one enemy (and its pack) toward the player's current position. */
    @Override
    public void wakeEnemy(Enemy enemy) {
        if (enemy == null || enemy.dead) {
            return;
        }
        combat.enemies.wakeEnemy(enemy, playerX, playerY, gameTick, combat.runtime.packWakeTicks, enemyQueryScratch,
                (out, x, y, radius) -> nearbyEnemies(out, x, y, radius));
    }

    /** CombatHazardRuntime.Context: venom puddles infect with one viral stack of the tick damage. */
    @Override
    public void applyViralStatus(Enemy enemy, double damage) {
        enemyStatus.applyViralInfection(enemy, damage, 1, 5, 240);
    }

    /**
     * Random gear for a drop. The rarity is a floor (null means no floor); item level and the
     * rarity bands grow with the map depth, and rarity map mods add rolls.
     */
    @Override
    public GearItem createGear(Enemy source, Rarity rarity) {
        return GearDropFactory.createGear(random, source, rarity == null ? Rarity.COMMON : rarity,
                Math.max(1, campaign.mapDepth), 0, 1 + Math.max(0, portal.modifiers.activeRarityMods));
    }

    @Override
    public void dropGearItem(double x, double y, GearItem gear) {
        if (gear == null) {
            return;
        }
        // Party loot is instanced: each drop goes to the next player of the party in turn.
        gameWorld.gearDrops.add(new GearDrop(x, y, gear, combat.runtime.nextGearDropOwner(
                partyRoster.size() == 0 ? List.of() : authoritativePlayerOrder())));
        playGearDropSound();
    }

    @Override
    public void dropMapItem(double x, double y, MapItemType type, Rarity rarity, int quantity) {
        gameWorld.mapDrops.add(new MapDrop(x, y, type, rarity, Math.max(1, quantity)));
    }

    @Override
    public void dropMapItem(double x, double y, MapItemType type, Rarity rarity, int quantity,
                            int playerPortalUpgradeTier, String playerPortalUpgradeTierId) {
        gameWorld.mapDrops.add(new MapDrop(x, y, type, rarity, Math.max(1, quantity),
                Math.max(0, playerPortalUpgradeTier), playerPortalUpgradeTierId));
    }

    /** Map modifiers a boss (or an elite) can drop. */
    @Override
    public MapItemType[] bossModifierDropPool() {
        return new MapItemType[] {MapItemType.ELITE_MOD, MapItemType.PACK_MOD, MapItemType.RARITY_MOD,
                MapItemType.HAZARD_MOD, MapItemType.SIZE_MOD, MapItemType.TESSERA_MOD};
    }

    @Override
    public void playGearDropSound() {
        sfx.playGearDropSound();
    }

    @Override
    public void playEnemyDefeatSound(boolean elite) {
        sfx.playEnemyDefeatSound(elite);
    }

    /** Burst of boss-style particles (also used for enemy deaths and casts). */
    @Override
    public void spawnBossParticles(double x, double y, Color color, int count) {
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 0.6 + random.nextDouble() * 3.4;
            combat.runtime.bossParticles.add(new BossParticle(x, y, Math.cos(angle) * speed, Math.sin(angle) * speed,
                    1.5 + random.nextDouble() * 3.5, 24 + random.nextInt(30), color));
        }
    }

    /** Short keyword above an enemy (status names, "Resist"). */
    @Override
    public void spawnKeyword(Enemy enemy, String text, Color color) {
        if (enemy == null || text == null) {
            return;
        }
        addFloatingText(new FloatingText(enemy.x, enemy.y - enemy.size * 0.75 - 8, text, color, 46, -0.42,
                FloatingTextStyle.KEYWORD));
    }

    @Override
    public void addCombatPulse(double x, double y, int radius, int life, Color color) {
        combat.runtime.combatPulseEffects.add(new CombatPulseEffect(x, y, radius, life, color, random.nextDouble()));
    }

    /** Puddle bubbles rise from a random point inside the puddle. */
    @Override
    public void spawnWakeBubble(DamagePuddle puddle) {
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = random.nextDouble() * puddle.radius * 0.8;
        Color color = puddle.kind == DamagePuddle.Kind.LASH_VENOM ? new Color(126, 232, 118, 180) : new Color(255, 142, 96, 180);
        combat.runtime.wakeBubbles.add(new WakeBubble(puddle.x + Math.cos(angle) * distance,
                puddle.y + Math.sin(angle) * distance, (random.nextDouble() - 0.5) * 0.3, -0.3 - random.nextDouble() * 0.4,
                2 + random.nextDouble() * 3, 26 + random.nextInt(20), color));
    }

    /** Cancels an enemy's wind-up and its pending telegraphs (stun, defeat). */
    public void clearEnemyCastEffects(Enemy enemy) {
        if (enemy == null) {
            return;
        }
        enemy.skillWindup = 0;
        gameWorld.enemyTelegraphs.removeIf(telegraph -> telegraph.source == enemy);
        gameWorld.enemyRayBeams.removeIf(beam -> beam.source == enemy);
    }

    // =====================================================================================
    // Semantic action entities: SemanticActionUpdateRuntime.Source (runs inside the
    // SEMANTIC_ACTION_ENTITIES phase of ActiveEffectSimulation)
    // =====================================================================================

    @Override
    public List<SemanticActionEntity> activeEntities() {
        return semantics.activeEntities();
    }

    @Override
    public List<SemanticActionEntity> triggeredEntities() {
        return triggeredSemanticEntities;
    }

    @Override
    public boolean detailedTimingsEnabled() {
        return profiler.isDetailedTimingsEnabled();
    }

    @Override
    public void resetEnemyDamagePhases() {
        semanticEnemyQueryNanos = 0L;
        semanticEnemyDamageNanos = 0L;
        semanticEnemyDefeatNanos = 0L;
    }

    @Override
    public void resetProcState() {
        semanticProcNanos = 0L;
        semanticTriggers.resetTick();
    }

    @Override
    public void beginEntityUpdate() {
        semantics.beginUpdate();
    }

    @Override
    public void endEntityUpdate() {
        semantics.endUpdate();
    }

    /**
     * SemanticActionUpdateRuntime.Source: opens the enemy query batch for the whole entity pass,
     * unless its phase already opened one (the one shared endEnemyQueryBatch closes it once).
     */
    @Override
    public void beginEnemyQueryBatch() {
        if (!combat.runtime.activeEffectEnemyQueryBatchOpen) {
            combat.runtime.beginEnemyQueryBatch(worldWidth(), worldHeight());
        }
    }

    /** ActiveEffectPhaseRuntime.Source (CombatRuntimePorts.Host): batch for one phase. */
    @Override
    public void beginEnemyQueryBatch(int worldWidth, int worldHeight) {
        combat.runtime.beginEnemyQueryBatch(worldWidth, worldHeight);
    }

    @Override
    public void endEnemyQueryBatch() {
        combat.runtime.endEnemyQueryBatch();
    }

    @Override
    public void flushPendingEntities() {
        semantics.flushPending();
    }

    @Override
    public void removeEntity(Iterator<SemanticActionEntity> iterator, SemanticActionEntity entity) {
        semantics.remove(iterator, entity);
    }

    /**
     * Expired entities linger a few frames as visuals (shatter/fade) before they are removed. The
     * expiry itself (once per entity, cancelled ones excluded) can leave a Lasting Geometry
     * remnant and seeds Conservation of Form; both runtimes pick their eligible entities.
     */
    @Override
    public void expireEntity(Iterator<SemanticActionEntity> iterator, SemanticActionEntity entity) {
        if (!entity.visualOnly() && !entity.encounterCancelled) {
            sharedTechniques.onSemanticEntityExpired(level, entity);
            sharedKeystones.conserveExpiredGeometry(combatStats().passiveConservationOfForm, entity);
            semantics.addAll(SemanticGeometryPayloadService.release(entity, entity.x, entity.y, 0.0));
            int linger = SemanticEntitySupport.semanticVisualLingerFrames(entity);
            if (linger > 0) {
                entity.beginVisualLinger(linger);
                return;
            }
        }
        semantics.remove(iterator, entity);
    }

    /** Entities attached to their source follow it: the casting enemy, the boss, or the player. */
    @Override
    public void updateAttachment(SemanticActionEntity entity) {
        if (entity.sourceEnemy != null) {
            if (entity.sourceEnemy.dead) {
                entity.life = 0;
                return;
            }
            entity.x = entity.sourceEnemy.x;
            entity.y = entity.sourceEnemy.y;
        } else if (entity.encounterOwner != null) {
            entity.x = entity.encounterOwner.x;
            entity.y = entity.encounterOwner.y;
        } else if (!entity.hostileToPlayer) {
            entity.x = playerX;
            entity.y = playerY;
        }
    }

    /** The introductory lesson an entity in view teaches: hostile projectiles and fields, world geometry; else null. */
    static IntroductoryGameplayTour.Lesson introLessonFor(SemanticActionEntity entity) {
        if (entity.hostileToPlayer) {
            return entity.kind == SemanticActionEntity.Kind.PROJECTILE ? IntroductoryGameplayTour.Lesson.HOSTILE_PROJECTILE
                    : entity.kind == SemanticActionEntity.Kind.FIELD ? IntroductoryGameplayTour.Lesson.HOSTILE_FIELD : null;
        }
        return "worldGeometry".equals(entity.runtimeGroup) ? IntroductoryGameplayTour.Lesson.WORLD_GEOMETRY : null;
    }

    /**
     * Movement that replaces straight travel: a projectile routed along a field boundary
     * (SharedPassiveKeystoneRuntime), and kinetic bodies sliding on their own velocity. Returns
     * true when it took the entity over this tick.
     */
    @Override
    public boolean updateAdvancedMovement(SemanticActionEntity entity) {
        discoverIntroLesson(introLessonFor(entity), entity.x, entity.y);
        updateMinion(entity);
        if (sharedKeystones.updateBoundaryTraversal(entity)) {
            return true;
        }
        if (entity.kineticBody && (Math.abs(entity.kineticVelocityX) > 0.01 || Math.abs(entity.kineticVelocityY) > 0.01)) {
            double radius = Math.max(4.0, entity.collisionBoundsRadius() * 0.6);
            double nextX = entity.x + entity.kineticVelocityX;
            double nextY = entity.y + entity.kineticVelocityY;
            if (!isBlockedWorld(nextX, entity.y, radius)) {
                entity.x = nextX;
            } else {
                entity.kineticVelocityX *= -Math.max(0.0, entity.kineticBodyRestitution);
            }
            if (!isBlockedWorld(entity.x, nextY, radius)) {
                entity.y = nextY;
            } else {
                entity.kineticVelocityY *= -Math.max(0.0, entity.kineticBodyRestitution);
            }
            double friction = Math.max(0.0, Math.min(1.0, 1.0 - entity.kineticFriction));
            entity.kineticVelocityX *= friction;
            entity.kineticVelocityY *= friction;
            entity.kineticRotation += entity.kineticAngularVelocity;
            entity.kineticAngularVelocity *= Math.max(0.0, 1.0 - entity.kineticAngularDamping);
            entity.kineticCollisionTimer = Math.max(0, entity.kineticCollisionTimer - 1);
        }
        return false;
    }

    /** Entities with a floor surface paint it onto each new tile they touch. */
    @Override
    public void infectSurfaceContact(SemanticActionEntity entity) {
        if (entity.floorSurface == null || entity.floorSurface.isBlank() || entity.floorSurfaceContactComplete) {
            return;
        }
        int col = (int) Math.floor(entity.x / TILE_SIZE);
        int row = (int) Math.floor(entity.y / TILE_SIZE);
        if (row == entity.floorSurfaceContactRow && col == entity.floorSurfaceContactCol) {
            return;
        }
        entity.floorSurfaceContactRow = row;
        entity.floorSurfaceContactCol = col;
        entity.floorSurfaceContactComplete = !depositSurface(entity, row, col,
                (int) Math.round(entity.floorSurfaceIntensity * hostEcology(entity).depositIntensityScale()));
    }

    /** Deposits the entity's floor surface on a tile; false when its surface names no kind. */
    boolean depositSurface(SemanticActionEntity entity, int row, int col, int intensity) {
        WorldSurfaceRuntime.Kind kind;
        try {
            kind = WorldSurfaceRuntime.Kind.valueOf(entity.floorSurface.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return false;
        }
        world.surfaces.deposit(new WorldSurfaceRuntime.Deposit(kind, row, col, Math.max(1, intensity),
                Math.max(1, entity.floorSurfaceDuration), Math.max(0, entity.floorSurfaceSpread), entity.color,
                entity.sourceShape, entity.hostileToPlayer));
        return true;
    }

    /** Host Ecology: a friendly minion adapts its defence, pace and deposits to the substrate under it. */
    HostEcologyService.Profile hostEcology(SemanticActionEntity entity) {
        if (!entity.semanticMinion || entity.hostileToPlayer || !combatStats().passiveHostEcology) {
            return HostEcologyService.Profile.NEUTRAL;
        }
        return hostEcology.profile(WorldMaterialTopology.materialAt(blockedTiles, tileVariant, currentBiome(),
                (int) Math.floor(entity.y / TILE_SIZE), (int) Math.floor(entity.x / TILE_SIZE)), true);
    }

    /**
     * Friendly minions act each tick: a mobile payload host (Patient Zero) hunts the nearest enemy
     * within its leash and sets a growth down on its cadence; a Relay minion re-deposits the surface
     * of the nearest minion in range between the two on its own cadence.
     */
    void updateMinion(SemanticActionEntity entity) {
        if (entity.hostileToPlayer || entity.life <= 0) {
            return;
        }
        if (entity.mobilePayloadHost) {
            hostNavigation.move(entity, nearestEnemy(entity.x, entity.y, Math.max(120.0, entity.hostLeash)), playerX,
                    playerY, gameTick, hostEcology(entity).movementScale(), collision);
            if (++entity.hostEmitTimer >= entity.hostEmitEvery) {
                entity.hostEmitTimer = 0;
                semantics.add(SemanticFieldDerivationService.hostedGrowth(entity, semantics.fields()));
            }
        }
        MinionRelayService.Emission emission = minionRelay.tick(entity, semantics.activeEntities());
        if (emission.active()) {
            depositSurface(emission.donor(), (int) Math.floor(emission.y() / TILE_SIZE),
                    (int) Math.floor(emission.x() / TILE_SIZE), emission.intensity());
        }
    }

    @Override
    public void resolveKineticBodyCollisions() {
        List<SemanticActionEntity> bodies = semantics.kineticBodies();
        if (bodies.size() > 1) {
            kineticBodyCollisions.resolve(bodies);
        }
    }

    /** Displacement tethers grab nearby enemies and pull them back toward the entity. */
    @Override
    public void updateDisplacementTether(SemanticActionEntity entity) {
        if (!entity.displacementTether || entity.hostileToPlayer) {
            return;
        }
        entity.tetherSnapTimer = Math.max(0, entity.tetherSnapTimer - 1);
        if (entity.tetherTargets == null || entity.tetherTargets.length < Math.max(1, entity.tetherMaxTargets)) {
            int capacity = Math.max(1, entity.tetherMaxTargets);
            entity.tetherTargets = new Enemy[capacity];
            entity.tetherTargetX = new double[capacity];
            entity.tetherTargetY = new double[capacity];
            entity.tetherTargetCount = 0;
        }
        if (--entity.tetherAcquireTimer <= 0 && entity.tetherTargetCount < entity.tetherTargets.length) {
            entity.tetherAcquireTimer = 10;
            semanticQueryScratch.clear();
            nearbyEnemies(semanticQueryScratch, entity.x, entity.y, entity.tetherRadius);
            for (Enemy enemy : semanticQueryScratch) {
                if (entity.tetherTargetCount >= entity.tetherTargets.length) {
                    break;
                }
                if (enemy.dead || isTethered(entity, enemy)) {
                    continue;
                }
                entity.tetherTargets[entity.tetherTargetCount++] = enemy;
            }
        }
        int kept = 0;
        for (int i = 0; i < entity.tetherTargetCount; i++) {
            Enemy enemy = entity.tetherTargets[i];
            if (enemy == null || enemy.dead) {
                continue;
            }
            double dx = entity.x - enemy.x;
            double dy = entity.y - enemy.y;
            double distance = Math.hypot(dx, dy);
            if (distance > entity.tetherRadius * 0.35 && distance > 0.001) {
                double pull = Math.min(distance, Math.max(0.0, entity.tetherReturnForce));
                moveEnemy(enemy, dx / distance * pull, dy / distance * pull);
            }
            if (entity.tetherSnapTimer == 0 && distance > entity.tetherRadius && entity.tetherDamage > 0) {
                applyEnemyDamage(enemy, entity.tetherDamage, false, options.showEnemyDamageNumbers, false,
                        SemanticEntitySupport.semanticDamageSource(entity));
                entity.tetherSnapTimer = Math.max(1, entity.tetherSnapCooldown);
            }
            entity.tetherTargets[kept] = enemy;
            entity.tetherTargetX[kept] = enemy.x;
            entity.tetherTargetY[kept] = enemy.y;
            kept++;
        }
        entity.tetherTargetCount = kept;
    }

    private static boolean isTethered(SemanticActionEntity entity, Enemy enemy) {
        for (int i = 0; i < entity.tetherTargetCount; i++) {
            if (entity.tetherTargets[i] == enemy) {
                return true;
            }
        }
        return false;
    }

    /**
     * A moving projectile meets geometry: hostile shots are blocked by friendly solid bodies
     * (absorbing up to their block capacity), friendly shots strike interactable geometry.
     */
    @Override
    public void interactProjectile(SemanticActionEntity entity, double previousX, double previousY) {
        // Custodian: a warding minion in range takes a hostile shot on its own shape (less on a hard substrate).
        MinionProjectileWardService.Result ward = minionWard.intercept(entity, semantics.activeEntities());
        if (ward.intercepted()) {
            ward.custodian().summonShape += ward.integritySpent() * (1.0 - hostEcology(ward.custodian()).incomingDamageScale());
            entity.life = 0;
            spawnParticles(entity.x, entity.y, ward.custodian().color, 6);
            return;
        }
        for (SemanticActionEntity geometry : semantics.interactableGeometries()) {
            if (geometry == entity || geometry.life <= 0 || geometry.visualOnly()) {
                continue;
            }
            double reach = geometry.collisionBoundsRadius() + Math.max(2.0, entity.radius * 0.5);
            if (Math.hypot(geometry.x - entity.x, geometry.y - entity.y) > reach) {
                continue;
            }
            if (entity.hostileToPlayer && !geometry.hostileToPlayer) {
                if (geometry.projectileBlocksRemaining > 0 || geometry.solidBody) {
                    if (geometry.projectileBlocksRemaining > 0) {
                        geometry.projectileBlocksRemaining--;
                    }
                    entity.life = 0;
                    spawnParticles(entity.x, entity.y, entity.color, 6);
                    return;
                }
            } else if (!entity.hostileToPlayer && !entity.hasHit(geometry)) {
                if (coreGeometry(entity, geometry)) {
                    continue;
                }
                SemanticGeometryImpactService.Result result = SemanticGeometryImpactService.impact(entity, geometry);
                if (result.impacted()) {
                    entity.markHit(geometry);
                    if (result.geometryDepleted()) {
                        geometry.life = 0;
                    }
                    if (result.attackConsumed()) {
                        entity.life = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Coring Principle: a piercing friendly shot extracts reactor geometry it passes instead of striking it,
     * and carries it until its next hit or expiry (SemanticGeometryPayloadService.release).
     */
    boolean coreGeometry(SemanticActionEntity shot, SemanticActionEntity geometry) {
        if (!SemanticGeometryPayloadService.capture(combatStats().projectileGeometryPayloadCapacity, shot, geometry)) {
            return false;
        }
        shot.markHit(geometry);
        return true;
    }

    /** Wall contact: sparks and the terrain thud; expiry or ricochet is decided by the runtime. */
    @Override
    public void projectileWallContact(SemanticActionEntity entity, boolean ricochetAvailable) {
        profiler.recordProjectileWallCheck();
        spawnParticles(entity.x, entity.y, entity.color, ricochetAvailable ? 4 : 7);
        if (!entity.hostileToPlayer) {
            sfx.playTerrainImpactSound(false);
        }
    }

    @Override
    public boolean readyToApply(SemanticActionEntity entity) {
        return SemanticEntitySupport.semanticEntityReadyToApply(entity);
    }

    /** Friendly pull fields drag enemies toward their centre. */
    @Override
    public void pulsePull(SemanticActionEntity entity) {
        semanticQueryScratch.clear();
        nearbyEnemies(semanticQueryScratch, entity.x, entity.y, entity.radius + 40);
        for (Enemy enemy : semanticQueryScratch) {
            if (enemy.dead || enemy.miniboss) {
                continue;
            }
            double dx = entity.x - enemy.x;
            double dy = entity.y - enemy.y;
            double distance = Math.hypot(dx, dy);
            if (distance < 6.0 || distance > entity.radius + collisionRadius(enemy)) {
                continue;
            }
            double pull = Math.min(distance - 4.0, entity.pullStrength * (enemy.elite ? 0.55 : 1.0));
            moveEnemy(enemy, dx / distance * pull, dy / distance * pull);
        }
    }

    /** True when the entity's shape (circle, box or triangle) touches a circle at (x, y). */
    boolean semanticTouches(SemanticActionEntity entity, double x, double y, double radius) {
        double relativeX = x - entity.x;
        double relativeY = y - entity.y;
        if (entity.width > 0 && entity.depth > 0 && Math.abs(Math.hypot(entity.dx, entity.dy) - 1.0) < 0.05) {
            return "TRIANGLE".equals(entity.visualPrimitive)
                    ? SemanticEntitySupport.semanticTriangleHits(entity, relativeX, relativeY, radius)
                    : SemanticEntitySupport.semanticOrientedBoxHits(entity, relativeX, relativeY, radius, entity.width,
                    entity.depth);
        }
        double reach = Math.max(entity.radius, entity.kind == SemanticActionEntity.Kind.PROJECTILE
                ? entity.radius : entity.collisionBoundsRadius()) + radius;
        return relativeX * relativeX + relativeY * relativeY <= reach * reach;
    }

    /** Hostile entity hits the player: damage once (or once per tick interval) plus its statuses. */
    @Override
    public void damagePlayer(SemanticActionEntity entity) {
        damageLocalPlayer(entity);
        damagePartyMembers(entity);
    }

    void damageLocalPlayer(SemanticActionEntity entity) {
        if (playerDefeated || !semanticTouches(entity, playerX, playerY, playerRadius)) {
            return;
        }
        if (entity.tickInterval <= 0 && entity.hasHitPlayer()) {
            return;
        }
        entity.markHitPlayer();
        // Only this hit's own resolveIncomingHit may arm the Reserve Lattice status rejection.
        sharedTechniques.finishIncomingPayload();
        if (entity.dealsDirectPlayerDamage() && entity.damage > 0.0) {
            takeEnemyDamage(entity.damage, SemanticEntitySupport.semanticPlayerDamageType(entity),
                    SemanticEntitySupport.semanticDamageSource(entity));
        }
        applyPlayerStatusPayload(entity);
        sharedTechniques.finishIncomingPayload();
        spendHostileHit(entity);
    }

    /** The same hit on every standing party member other than P1 inside the entity (damage and statuses). */
    void damagePartyMembers(SemanticActionEntity entity) {
        for (PlayerRuntimeState member : partyRoster.orderedStates()) {
            if (entity.life <= 0 || member.defeated || !semanticTouches(entity, member.x, member.y, playerRadius)
                    || entity.tickInterval <= 0 && entity.hasHitPlayer(member.id)) {
                continue;
            }
            entity.markHitPlayer(member.id);
            if (entity.dealsDirectPlayerDamage() && entity.damage > 0.0) {
                damagePartyMember(member, entity.damage);
            }
            applyStatusPayload(entity, member.condition, false);
            spendHostileHit(entity);
        }
    }

    /** A projectile spends pierce (or ends) on a player hit; consume-on-hit entities end. */
    void spendHostileHit(SemanticActionEntity entity) {
        if (entity.kind == SemanticActionEntity.Kind.PROJECTILE) {
            if (entity.pierceBudget > 0) {
                entity.pierceBudget--;
            } else {
                entity.life = 0;
            }
        } else if (entity.consumeOnHit) {
            entity.life = 0;
        }
    }

    /** Statuses a hostile entity puts on the player, filtered by the protection layers. */
    void applyPlayerStatusPayload(SemanticActionEntity entity) {
        // A hit that spent a Reserve Lattice charge brings no status.
        if (!sharedTechniques.consumeReserveStatusNegation()) {
            applyStatusPayload(entity, condition, true);
        }
    }

    /** The payload's statuses on one player's condition; P1's protection layers and logs only count for P1 (local). */
    void applyStatusPayload(SemanticActionEntity entity, PlayerConditionState condition, boolean local) {
        if (entity.slowStrength > 0.0 && !(local && blockedByProtection(PlayerStatusEffectService.Effect.SLOW))) {
            condition.slowTimer = Math.max(condition.slowTimer, Math.max(30, entity.statusDuration));
            recordPlayerStatus(PlayerStatusEffectService.Effect.SLOW, entity, condition, local);
        }
        if (entity.appliesSunder && !(local && blockedByProtection(PlayerStatusEffectService.Effect.SUNDER))) {
            condition.sunderTimer = Math.max(condition.sunderTimer, Math.max(30, entity.sunderDuration));
            recordPlayerStatus(PlayerStatusEffectService.Effect.SUNDER, entity, condition, local);
        }
        if (entity.appliesMark && !(local && blockedByProtection(PlayerStatusEffectService.Effect.MARK))) {
            condition.markTimer = Math.max(condition.markTimer, Math.max(30, entity.markDuration));
            recordPlayerStatus(PlayerStatusEffectService.Effect.MARK, entity, condition, local);
        }
        if (entity.appliesStun && !(local && blockedByProtection(PlayerStatusEffectService.Effect.STUN))) {
            condition.stunTimer = Math.max(condition.stunTimer, Math.max(6, entity.stunDuration / 3));
            recordPlayerStatus(PlayerStatusEffectService.Effect.STUN, entity, condition, local);
        }
        if (entity.appliesViral && !(local && blockedByProtection(PlayerStatusEffectService.Effect.VIRAL))) {
            condition.viralStacks = Math.min(Math.max(1, entity.maxStatusStacks), condition.viralStacks + Math.max(1, entity.statusStacks));
            condition.viralTimer = Math.max(condition.viralTimer, Math.max(60, entity.statusDuration));
            recordPlayerStatus(PlayerStatusEffectService.Effect.VIRAL, entity, condition, local);
        }
        if (entity.suppressesHealing && !(local && blockedByProtection(PlayerStatusEffectService.Effect.HEALING_SUPPRESSION))) {
            condition.healingSuppressionTimer = Math.max(condition.healingSuppressionTimer, Math.max(60, entity.statusDuration));
            recordPlayerStatus(PlayerStatusEffectService.Effect.HEALING_SUPPRESSION, entity, condition, local);
        }
    }

    /** Spends a matching protection layer charge; true when the status was blocked. */
    boolean blockedByProtection(PlayerStatusEffectService.Effect effect) {
        PlayerProtectionLayerService.Layer layer = protectionLayerService.consumeFor(effect);
        if (layer == null) {
            return false;
        }
        addFloatingText(new FloatingText(playerX, playerY - 36, "Blocked", new Color(198, 232, 255), 40, -0.45,
                FloatingTextStyle.KEYWORD));
        return true;
    }

    private void recordPlayerStatus(PlayerStatusEffectService.Effect effect, SemanticActionEntity entity,
                                    PlayerConditionState condition, boolean local) {
        condition.statusEffectAppliedAt.put(effect, ++condition.statusEffectApplicationSequence);
        if (local) {
            String source = SemanticEntitySupport.semanticDamageSource(entity);
            combatCausality.record(effect, source, gameTick);
            combat.runtime.combatLog.recordEffectTaken(effect.name(), source, entity.statusDuration / 60.0, gameTick);
        }
    }

    /** Status assimilators grow by each distinct status they find on enemies inside them. */
    @Override
    public void assimilateStatuses(SemanticActionEntity entity) {
        if (!entity.statusAssimilator || entity.assimilatedGrowth >= entity.assimilateMaxGrowth) {
            return;
        }
        semanticQueryScratch.clear();
        nearbyEnemies(semanticQueryScratch, entity.x, entity.y, entity.radius + 30);
        for (Enemy enemy : semanticQueryScratch) {
            if (enemy.dead || !semanticTouches(entity, enemy.x, enemy.y, collisionRadius(enemy))) {
                continue;
            }
            int mask = (enemy.slowTimer > 0 ? 1 : 0) | (enemy.sunderTimer > 0 ? 2 : 0) | (enemy.markTimer > 0 ? 4 : 0)
                    | (enemy.stunTimer > 0 ? 8 : 0) | (enemy.viralStatus.stacks > 0 ? 16 : 0) | (enemy.bleedTimer > 0 ? 32 : 0);
            int fresh = mask & ~entity.assimilatedStatusMask;
            if (fresh == 0) {
                continue;
            }
            entity.assimilatedStatusMask |= fresh;
            int growth = Integer.bitCount(fresh) * Math.max(0, entity.assimilateGrowthPerStatus);
            int applied = Math.min(growth, entity.assimilateMaxGrowth - entity.assimilatedGrowth);
            entity.assimilatedGrowth += applied;
            entity.radius += applied;
            if ((fresh & 1) != 0) entity.slowStrength = Math.max(entity.slowStrength, 0.25);
            if ((fresh & 2) != 0) entity.appliesSunder = true;
            if ((fresh & 4) != 0) entity.appliesMark = true;
            if ((fresh & 8) != 0) entity.appliesStun = true;
            if ((fresh & 16) != 0) entity.appliesViral = true;
            if (entity.assimilatedGrowth >= entity.assimilateMaxGrowth) {
                break;
            }
        }
    }

    @Override
    public boolean isStarterKeystoneEntity(SemanticActionEntity entity) {
        return SemanticEntitySupport.isStarterKeystoneSemanticEntity(entity);
    }

    @Override
    public boolean starterKeystoneDamageResolving() {
        return starterKeystoneDamageResolving;
    }

    @Override
    public void setStarterKeystoneDamageResolving(boolean resolving) {
        starterKeystoneDamageResolving = resolving;
    }

    /**
     * Friendly payloads set off reactive geometry they touch: explode (area hitbox), control and
     * viral pulses (statuses around it), move (knocked along the hit).
     */
    @Override
    public void triggerGeometryInteractions(SemanticActionEntity entity, List<SemanticActionEntity> triggered) {
        for (SemanticActionEntity geometry : semantics.reactiveGeometries()) {
            if (geometry == entity || geometry.life <= 0 || entity.hasHit(geometry) || geometry.geometryReactionCooldown > 0) {
                continue;
            }
            if (!semanticTouches(entity, geometry.x, geometry.y, geometry.collisionBoundsRadius())) {
                continue;
            }
            if (coreGeometry(entity, geometry)) {
                continue;
            }
            java.util.EnumSet<SemanticGeometryReactionService.Reaction> reactions =
                    SemanticGeometryReactionService.reactions(entity, geometry);
            if (reactions.isEmpty()) {
                continue;
            }
            entity.markHit(geometry);
            geometry.geometryReactionCooldown = 18;
            int radius = Math.max(24, geometry.geometryReactionRadius);
            if (reactions.contains(SemanticGeometryReactionService.Reaction.EXPLODE)) {
                damageEnemiesInCircle(geometry.x, geometry.y, radius, geometry.geometryExplosionDamage, geometry);
                addCombatPulse(geometry.x, geometry.y, radius, 22, geometry.color);
                geometry.life = 0;
            }
            if (reactions.contains(SemanticGeometryReactionService.Reaction.CONTROL_PULSE)) {
                geometry.geometryControlTimer = Math.max(geometry.geometryControlTimer, 30);
                semanticQueryScratch.clear();
                nearbyEnemies(semanticQueryScratch, geometry.x, geometry.y, radius);
                for (Enemy enemy : semanticQueryScratch) {
                    if (geometry.geometryControlsOnStun) enemyStatus.applyStun(enemy, Math.max(12, geometry.geometryStunDuration));
                    if (geometry.geometryControlsOnSlow) enemyStatus.applySlow(enemy, Math.max(30, geometry.geometrySlowDuration));
                    if (geometry.geometryControlDamage > 0) applyEnemyDamage(enemy, geometry.geometryControlDamage, false,
                            options.showEnemyDamageNumbers, false, SemanticEntitySupport.semanticDamageSource(geometry));
                }
                addCombatPulse(geometry.x, geometry.y, radius, 18, new Color(111, 224, 255));
            }
            if (reactions.contains(SemanticGeometryReactionService.Reaction.VIRAL_PULSE)) {
                geometry.geometryViralTimer = Math.max(geometry.geometryViralTimer, 30);
                semanticQueryScratch.clear();
                nearbyEnemies(semanticQueryScratch, geometry.x, geometry.y, radius);
                for (Enemy enemy : semanticQueryScratch) {
                    enemyStatus.applyViralInfection(enemy, Math.max(1.0, geometry.geometryViralDamage),
                            Math.max(1, geometry.geometryViralStacks), 5, Math.max(60, geometry.geometryViralDuration));
                }
                addCombatPulse(geometry.x, geometry.y, radius, 18, new Color(126, 232, 118));
            }
            if (reactions.contains(SemanticGeometryReactionService.Reaction.MOVE) && !geometry.geometrySelfMoveApplied) {
                kineticBodyCollisions.applyPayloadImpact(entity, geometry);
                geometry.geometrySelfMoveApplied = true;
            }
        }
    }

    /** Player attacks can strike friendly interactable geometry (breaking or moving it). */
    @Override
    public void interactPlayerHitWithGeometry(SemanticActionEntity entity) {
        if (entity.kind != SemanticActionEntity.Kind.HITBOX) {
            return;
        }
        for (SemanticActionEntity geometry : semantics.interactableGeometries()) {
            if (geometry == entity || entity.hasHit(geometry) || !SemanticGeometryImpactService.canPlayerHit(entity, geometry)) {
                continue;
            }
            if (!semanticTouches(entity, geometry.x, geometry.y, geometry.collisionBoundsRadius())) {
                continue;
            }
            entity.markHit(geometry);
            SemanticGeometryImpactService.Result result = SemanticGeometryImpactService.impact(entity, geometry);
            if (result.geometryDepleted()) {
                geometry.life = 0;
            }
        }
    }

    /**
     * Friendly entity vs enemies: hit test, damage, statuses, leech, knockback, then the
     * projectile's fork/chain/pierce budgets decide whether it continues.
     */
    @Override
    public void damageEnemies(SemanticActionEntity entity, List<SemanticActionEntity> triggered) {
        fireTurret(entity, triggered);
        long queryStarted = System.nanoTime();
        semanticQueryScratch.clear();
        nearbyEnemies(semanticQueryScratch, entity.x, entity.y, SemanticEntitySupport.semanticEntityQueryRadius(entity));
        semanticEnemyQueryNanos += System.nanoTime() - queryStarted;
        long damageStarted = System.nanoTime();
        boolean tickBased = entity.tickInterval > 0;
        List<Enemy> candidates = new ArrayList<>(semanticQueryScratch);
        for (Enemy enemy : candidates) {
            if (enemy.dead || entity.life <= 0) {
                continue;
            }
            if (entity.singleTargetEnemy != null && enemy != entity.singleTargetEnemy) {
                continue;
            }
            if (!tickBased && entity.hasHit(enemy)) {
                continue;
            }
            if (!semanticTouches(entity, enemy.x, enemy.y, collisionRadius(enemy))
                    || !SemanticTargetStatusService.meetsRequirement(entity, enemy)) {
                continue;
            }
            entity.markHit(enemy);
            hitEnemyWithSemantic(entity, enemy, triggered);
            if (entity.kind == SemanticActionEntity.Kind.PROJECTILE) {
                triggered.addAll(SemanticGeometryPayloadService.release(entity, enemy.x, enemy.y, collisionRadius(enemy)));
                if (entity.forkBudget > 0) {
                    entity.forkBudget--;
                    double heading = Math.atan2(entity.dy, entity.dx);
                    SemanticEntitySupport.addSemanticForkProjectile(entity, enemy, heading + 0.45, triggered);
                    SemanticEntitySupport.addSemanticForkProjectile(entity, enemy, heading - 0.45, triggered);
                }
                if (entity.chainBudget > 0 && redirectChain(entity, enemy)) {
                    entity.chainBudget--;
                    break;
                }
                if (entity.pierceBudget > 0) {
                    entity.pierceBudget--;
                } else {
                    entity.life = 0;
                    break;
                }
            } else if (entity.consumeOnHit) {
                entity.life = 0;
                break;
            }
        }
        semanticEnemyDamageNanos += System.nanoTime() - damageStarted;
    }

    /**
     * A targeting turret (Rift Sentinel, a Void Constellation apex) fires on its tick at the enemies
     * it selects: its payload projectile per target, or a direct cut (a constellation's field
     * leader, inside the triangle of its links); links and prioritised statuses raise the damage.
     */
    void fireTurret(SemanticActionEntity turret, List<SemanticActionEntity> triggered) {
        if (!turret.targetTurret) {
            return;
        }
        double linkScale = SemanticTargetTurretService.updateNetworkLinks(turret, semantics.turretNetworkMembers());
        if (turret.turretNetworkField
                && !SemanticTargetTurretService.isNetworkFieldLeader(turret, semantics.turretNetworkMembers())) {
            SemanticTargetTurretService.clearVisualTargets(turret);
            return;
        }
        List<Enemy> nearby = new ArrayList<>();
        nearbyEnemies(nearby, turret.x, turret.y, turret.targetTurretRange);
        for (Enemy enemy : SemanticTargetTurretService.selectTargets(turret, nearby)) {
            double scale = linkScale * (SemanticTargetStatusService.hasAnyStatus(enemy, turret.targetTurretPriorityStatuses)
                    ? turret.targetTurretStatusDamageMultiplier : 1.0);
            List<SemanticActionEntity> shots = SemanticActionEntityFactory.createTurretProjectiles(turret, enemy.x, enemy.y,
                    scale);
            if (!shots.isEmpty()) {
                triggered.addAll(shots);
            } else if (turret.targetTurretDamage > 0.0) {
                applyEnemyDamage(enemy, turret.targetTurretDamage * scale, false, options.showEnemyDamageNumbers, false,
                        SemanticEntitySupport.semanticDamageSource(turret));
            }
        }
    }

    /** A new cast entity retires the oldest of its full turret network or of its glyph's permanent-entity cap. */
    void makeRoomFor(SemanticActionEntity entity) {
        SemanticTargetTurretService.enforceNetworkLimit(entity, semantics.turretNetworkMembers());
        SemanticActionEntity replaced = SemanticPermanentEntityCapService.replacementFor(entity, semantics.activeEntities(),
                semantics.pendingEntities());
        if (replaced != null) {
            replaced.life = 0;
        }
    }

    /** One semantic hit on one enemy. */
    void hitEnemyWithSemantic(SemanticActionEntity entity, Enemy enemy, List<SemanticActionEntity> triggered) {
        double damage = entity.damage;
        if (entity.consumesGuardStacks && entity.guardDamagePerStack > 0) {
            int stacks = semanticStates.count(GUARD_STATE);
            if (stacks > 0 && semanticStates.spend(GUARD_STATE, stacks, 30)) {
                damage += stacks * entity.guardDamagePerStack;
            }
        }
        if (entity.appliesSunder && enemy.sunderTimer > 0) {
            damage *= 1.0 + Math.max(0.0, entity.sunderDamageBonus);
        }
        if (entity.markedDamageBonus > 0 && enemy.markTimer > 0) {
            damage *= 1.0 + entity.markedDamageBonus;
        }
        double dealt = 0.0;
        if (damage > 0.0) {
            boolean wasAlive = !enemy.dead;
            long hitStarted = System.nanoTime();
            dealt = applyEnemyDamage(enemy, damage, false, options.showEnemyDamageNumbers, entity.critical,
                    SemanticEntitySupport.semanticDamageSource(entity));
            if (wasAlive && enemy.dead) {
                semanticEnemyDefeatNanos += System.nanoTime() - hitStarted;
            }
            if (wasAlive && enemy.dead && entity.kind == SemanticActionEntity.Kind.PROJECTILE && entity.chainBudget > 0) {
                // A killing blow keeps a chaining projectile alive for its next jump.
                entity.pierceBudget = Math.max(entity.pierceBudget, 1);
            }
        }
        SemanticTargetStatusService.consumeRequirement(entity, enemy);
        if (!enemy.dead) {
            applyEnemyStatusPayload(entity, enemy);
            if (entity.knockbackStrength > 0.0 && !enemy.miniboss) {
                double[] direction = SemanticEntitySupport.semanticKnockbackDirection(entity, enemy);
                double force = entity.knockbackStrength * (enemy.elite ? 0.5 : 1.0);
                moveEnemy(enemy, direction[0] * force, direction[1] * force);
                EnemyMotionDynamics.strike(enemy, direction[0], direction[1], Math.min(2.0, force * 0.12));
            }
        }
        if (dealt > 0.0 && !entity.hostileToPlayer && !starterKeystoneDamageResolving) {
            // On-hit procs, keystones and build leech of a player hit (area D).
            onPlayerHitEnemy(enemy, dealt);
            // Failed Proof: a different action hitting a target a critical hit proved repeats that geometry there.
            SemanticActionEntity proof = enemy.dead ? null : sharedKeystones.resolveFailedProof(
                    combatStats().passiveFailedProof, enemy, enemy.x, enemy.y, entity, colorResource);
            if (proof != null) {
                triggered.add(proof);
            }
        }
        if (dealt > 0.0 && entity.leechPercent > 0.0) {
            restoreShape(dealt * entity.leechPercent);
        }
        if (dealt > 0.0 && entity.colorLeechPercent > 0.0) {
            colorResource += dealt * entity.colorLeechPercent;
        }
    }

    /** Statuses a friendly entity applies to an enemy, through EnemyStatusRuntimeService. */
    void applyEnemyStatusPayload(SemanticActionEntity entity, Enemy enemy) {
        if (entity.slowStrength > 0.0) {
            enemyStatus.applySlow(enemy, Math.max(30, entity.statusDuration));
        }
        if (entity.appliesSunder) {
            enemyStatus.applySunder(enemy, Math.max(30, entity.sunderDuration));
            semanticFeedback.emit(SemanticCombatCue.SUNDER, gameTick);
        }
        if (entity.appliesMark) {
            enemyStatus.applyMark(enemy, Math.max(30, entity.markDuration));
            semanticFeedback.emit(SemanticCombatCue.MARK, gameTick);
        }
        if (entity.appliesStun) {
            enemyStatus.applyStun(enemy, Math.max(6, entity.stunDuration));
        }
        if (entity.appliesViral) {
            enemyStatus.applyViralInfection(enemy, Math.max(1.0, entity.damage * 0.1), Math.max(1, entity.statusStacks),
                    Math.max(1, entity.maxStatusStacks), Math.max(60, entity.statusDuration));
            semanticFeedback.emit(SemanticCombatCue.VIRAL, gameTick);
        }
        if (entity.bleedDamage > 0.0 && entity.bleedDuration > 0) {
            enemyStatus.applyBleed(enemy, entity.bleedDamage, entity.bleedDuration);
        }
    }

    /** Points a chaining projectile at the nearest unhit enemy in chain range; false when none. */
    boolean redirectChain(SemanticActionEntity entity, Enemy from) {
        semanticQueryScratch.clear();
        nearbyEnemies(semanticQueryScratch, from.x, from.y, Math.max(60.0, entity.chainRange));
        Enemy best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Enemy candidate : semanticQueryScratch) {
            if (candidate == from || candidate.dead || entity.hasHit(candidate)) {
                continue;
            }
            double distance = Math.hypot(candidate.x - from.x, candidate.y - from.y);
            if (distance < bestDistance && hasLineOfSight(from.x, from.y, candidate.x, candidate.y)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        if (best == null) {
            return false;
        }
        SemanticEntitySupport.setSemanticProjectileDirection(entity, (best.x - entity.x) / Math.max(1.0, bestDistance),
                (best.y - entity.y) / Math.max(1.0, bestDistance));
        return true;
    }

    /** Area damage around a point (geometry explosions), attributed to the source entity. */
    void damageEnemiesInCircle(double x, double y, double radius, double damage, SemanticActionEntity source) {
        if (damage <= 0.0) {
            return;
        }
        List<Enemy> targets = new ArrayList<>();
        nearbyEnemies(targets, x, y, radius + 40);
        for (Enemy enemy : targets) {
            if (!enemy.dead && Math.hypot(enemy.x - x, enemy.y - y) <= radius + collisionRadius(enemy)) {
                applyEnemyDamage(enemy, damage, false, options.showEnemyDamageNumbers, false,
                        SemanticEntitySupport.semanticDamageSource(source));
            }
        }
    }

    /** Friendly entities chip map clutter they touch (once per entity per clutter). */
    @Override
    public void damageClutter(SemanticActionEntity entity) {
        if (entity.damage <= 0.0 || entity.hostileToPlayer) {
            return;
        }
        List<MapClutter> clutter = combat.runtime.areaClutterQuery;
        combat.runtime.nearbyClutter(clutter, worldWidth(), worldHeight(), entity.x, entity.y,
                SemanticEntitySupport.semanticEntityQueryRadius(entity));
        for (MapClutter piece : clutter) {
            if (piece.broken || entity.hasHit(piece) || !semanticTouches(entity, piece.x, piece.y, piece.size * 0.5)) {
                continue;
            }
            entity.markHit(piece);
            damageClutterPiece(piece, 1);
        }
    }

    /** Friendly entities damage the boss once (or once per tick interval) and apply statuses. */
    @Override
    public void damageBoss(SemanticActionEntity entity) {
        Boss boss = this.boss;
        if (boss == null || bossDefeated || entity.hostileToPlayer || entity.encounterOwner != null) {
            return;
        }
        if (entity.tickInterval <= 0 && entity.hitBoss) {
            return;
        }
        if (!semanticTouches(entity, boss.x, boss.y, boss.size * 0.46)) {
            return;
        }
        entity.hitBoss = true;
        if (entity.damage > 0.0) {
            damageBoss(entity.damage);
        }
        bossStatus.applyPayload(boss, entity, this::scaledDuration);
        if (entity.kind == SemanticActionEntity.Kind.PROJECTILE) {
            semantics.addAll(SemanticGeometryPayloadService.release(entity, boss.x, boss.y, boss.size * 0.46));
            if (entity.pierceBudget > 0) {
                entity.pierceBudget--;
            } else {
                entity.life = 0;
            }
        }
    }

    /**
     * Fields act on whoever stands in them: friendly fields heal, guard and shield the player;
     * hostile support fields (renewal, haste) heal and speed enemies; hostile slow fields slow
     * the player.
     */
    @Override
    public void applyFieldInteractions(SemanticActionEntity entity) {
        if (entity.kind != SemanticActionEntity.Kind.FIELD && entity.kind != SemanticActionEntity.Kind.TRAP) {
            return;
        }
        // Boundary Conditions: friendly projectiles inside a friendly field ride its boundary.
        sharedKeystones.routeProjectilesAlongBoundary(combatStats().passiveBoundaryConditions, gameTick, entity,
                semantics.activeEntities());
        boolean playerInside = semanticTouches(entity, playerX, playerY, playerRadius);
        if (!entity.hostileToPlayer) {
            if (!playerInside) {
                return;
            }
            if (entity.healPercent > 0.0 && condition.healingSuppressionTimer <= 0) {
                restoreShape(playerShapeCap() * entity.healPercent / 60.0);
            }
            if (entity.grantsGuard && entity.guardStacks > 0) {
                grantGuard(entity.guardStacks, entity.guardInitialStacks, entity.guardMaxStacks, entity.guardDuration,
                        entity.guardMitigationPerStack);
            }
            if (entity.grantsDamageShield && entity.damageShieldPercent > 0.0) {
                grantDamageShield(entity.damage, entity.damageShieldPercent);
            }
            return;
        }
        if (entity.allyHealPercent > 0.0) {
            semanticQueryScratch.clear();
            nearbyEnemies(semanticQueryScratch, entity.x, entity.y, entity.radius + 30);
            for (Enemy enemy : semanticQueryScratch) {
                if (!enemy.dead && semanticTouches(entity, enemy.x, enemy.y, collisionRadius(enemy))) {
                    enemy.shapeValue = Math.min(enemy.maxShape, enemy.shapeValue + enemy.maxShape * entity.allyHealPercent / 60.0);
                }
            }
        }
        if (playerInside && entity.slowStrength > 0.0 && !blockedByProtection(PlayerStatusEffectService.Effect.SLOW)) {
            condition.slowTimer = Math.max(condition.slowTimer, 12);
        }
    }

    @Override
    public void addTriggeredEntities(List<SemanticActionEntity> triggered) {
        semantics.addAll(triggered);
    }

    @Override
    public void removeDefeatedEnemies() {
        removeDeadEnemies();
    }

    @Override
    public void recordPhase(String phase, long elapsedNanos) {
        profiler.recordFlowPhase("tick.activeEffects.semanticActionEntities." + phase, elapsedNanos);
    }

    @Override
    public void recordEnemyDamagePhases() {
        recordPhase("enemies.query", semanticEnemyQueryNanos);
        recordPhase("enemies.damage", semanticEnemyDamageNanos);
        recordPhase("enemies.defeat", semanticEnemyDefeatNanos);
    }

    @Override
    public void recordProcPhases() {
        recordPhase("enemies.procs", semanticProcNanos);
    }

    // =====================================================================================
    // Bosses: spawn, per-tick encounter, telegraph firing, damage, defeat rewards
    // =====================================================================================

    /** Run stopwatch for boss splits (RunStopwatchService). */
    final RunStopwatchService stopwatch = new RunStopwatchService();

    /**
     * Places a boss of this kind at (x, y) for the current depth: BossBalanceConfig sizes it,
     * the map session and director switch to boss-map rules, and its actions are prewarmed.
     * Map generation calls it for boss depths.
     */
    void spawnBoss(BossKind kind, double x, double y) {
        BossBalanceConfig.KindTuning tuning = BossBalanceConfig.kind(kind);
        int depth = Math.max(1, campaign.mapDepth);
        Boss spawned = new Boss(kind, Text.t(tuning.titleKey), x, y, tuning.size, tuning.shapeForDepth(depth),
                tuning.damageForDepth(depth), tuning.color);
        spawned.phase = 1;
        spawned.attackCooldown = tuning.initialAttackCooldown;
        combat.runtime.bossTelegraphs.clear();
        combat.runtime.bossParticles.clear();
        setBoss(spawned);
        setBossDefeated(false);
        configureBossMap();
        stopwatch.beginBoss(kind, depth);
        bossPrewarm.prewarm(spawned, this);
    }

    /** One tick of the boss fight: statuses, movement/phases/attacks, then telegraphs that fire. */
    void updateBossEncounter() {
        if (boss != null && !bossDefeated) {
            bossPorts.target = bossTarget();
            bossStatus.tick(boss);
            bossEncounter.update(bossPorts);
            stopwatch.tickBoss(boss != null && !bossDefeated, playerDefeated);
        }
        bossTelegraphRuntime.update(combat.runtime.bossTelegraphs, this::fireBossTelegraph);
    }

    /** The living party member nearest the boss when it is not P1 (null: the boss fights P1 as before). */
    PlayerRuntimeState bossTarget() {
        collectEnemyTargets();
        PlayerRuntimeState nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (PlayerRuntimeState candidate : enemyTargets) {
            double distance = Math.hypot(candidate.x - boss.x, candidate.y - boss.y);
            if (distance < nearestDistance) {
                nearest = candidate;
                nearestDistance = distance;
            }
        }
        return nearest == localMirror ? null : nearest;
    }

    /** A boss telegraph whose wind-up ended becomes its semantic entities. */
    void fireBossTelegraph(BossTelegraph telegraph) {
        bossTelegraphFire.fire(telegraph, bossFirePorts);
    }

    /** Ends the fight through BossDefeatRuntime (flags, loot, save). */
    void defeatBoss() {
        bossEncounter.defeat(this);
    }

    @Override
    public Boss boss() {
        return boss;
    }

    @Override
    public boolean bossDefeated() {
        return bossDefeated;
    }

    /** BossDamageRuntime.Source: no boss left to hurt. */
    @Override
    public boolean defeated() {
        return boss == null || bossDefeated;
    }

    /** CombatHazardRuntime.Context and semantic hits: damage to the boss through BossDamageRuntime. */
    @Override
    public void damageBoss(double damage) {
        if (boss == null || bossDefeated || !(damage > 0.0)) {
            return;
        }
        double dealt = bossDamage.apply(this, damage);
        runDamageDealt += dealt;
        portal.runSession.recordDamageDealt(dealt, campaign.inNexus);
    }

    @Override
    public void recordDamage(double amount, String bossName) {
        combat.runtime.combatLog.recordDamageDealt(Math.max(1, (int) Math.round(amount)), bossName, gameTick);
    }

    /** Gear leech on boss hits heals a share of the damage dealt. */
    @Override
    public void applyLeech(double amount) {
        double percent = combatStats().colorSpentShapeLeechPercent;
        if (percent > 0.0 && amount > 0.0) {
            restoreShape(amount * percent);
        }
    }

    @Override
    public boolean showDamageNumber() {
        return options.showEnemyDamageNumbers;
    }

    @Override
    public int randomOffset(int range) {
        return random.nextInt(Math.max(1, range));
    }

    /** BossDamageRuntime.Source: shape reached zero. */
    @Override
    public void defeat() {
        defeatBoss();
    }

    @Override
    public void addStoryFlag(StoryFlag flag) {
        if (flag != null) {
            run.storyFlags.add(flag);
        }
    }

    @Override
    public void setPentagonMonstersUnlocked(boolean unlocked) {
        campaign.pentagonMonstersUnlocked = unlocked;
    }

    /** The Prism Warden's fall opens the Echo Nexus (its save point and stations). */
    @Override
    public void unlockEchoNexusSavePoint() {
        campaign.nexusUnlocked = true;
    }

    @Override
    public void unlockAchievement(String id) {
        if (id != null && !run.unlockedAchievements.contains(id) && achievements.definition(id) != null) {
            achievements.unlock(id, this);
        }
    }

    /** The Star Reaver leaves an event-compass recipe prism behind (collected like other prisms). */
    @Override
    public void spawnEventRecipePrism(double x, double y) {
        combat.runtime.recipePrisms.add(new RecipePrism(x, y, "recipe.eventCompass",
                MapItemType.EVENT_MOD.label(), new Color(247, 205, 92)));
    }

    @Override
    public void setPortalDroppedThisMap(boolean dropped) {
        if (dropped) {
            portal.mapSession.markPortalDropped();
        } else {
            portal.mapSession.portalDropped = false;
        }
    }

    /** Split, achievement and run record of a defeated boss. */
    @Override
    public void recordBossDefeat(Boss defeated) {
        stopwatch.completeBoss(defeated.kind, campaign.mapDepth);
        unlockAchievement(defeated.kind == BossKind.PRISM_WARDEN ? "warden" : "starReaver");
        combat.runtime.combatLog.recordDev("Boss defeated: " + defeated.name + " at depth " + campaign.mapDepth);
    }

    /** Cancels the boss's telegraphs and the semantic hazards it owns. */
    @Override
    public void clearBossHazards(Boss owner) {
        combat.runtime.bossTelegraphs.clear();
        BossEncounterState.clearHazards(owner, semantics.activeEntities());
        semantics.cancelEncounter(owner);
    }

    // ---- BossRuntimePrewarmService.Source ------------------------------------------------

    @Override
    public ActionRuntimeGameSystem.CompiledAction compile(BossKind kind, String actionId) {
        return combatActionRuntime().compileAction(ActionComponentBalanceConfig.OwnerType.BOSS, kind.name(), actionId);
    }

    @Override
    public SemanticActionEntityFactory.Context semanticContext(BossTelegraph telegraph, BossKind kind) {
        return bossSemanticContext(telegraph, kind);
    }

    @Override
    public void prewarmTelegraph(BossTelegraph telegraph) {
        bossTelegraphRenderer.prewarm(telegraph);
    }

    @Override
    public void prewarmEntity(SemanticActionEntity entity) {
        prewarmEntityBody(entity);
    }

    /**
     * Factory context for a boss telegraph's entities: they start at the telegraph, aim along
     * its angle, carry its damage and are hostile to the player.
     */
    SemanticActionEntityFactory.Context bossSemanticContext(BossTelegraph telegraph, BossKind kind) {
        Boss owner = boss;
        String sourceName = owner != null ? owner.name : Text.t(BossBalanceConfig.kind(kind).titleKey);
        return new SemanticActionEntityFactory.Context() {
            @Override public String actionId() { return telegraph.actionId; }
            @Override public ShapeChoice selectedShape() { return kind == BossKind.STAR_REAVER ? ShapeChoice.TRIANGLE : ShapeChoice.SQUARE; }
            @Override public double playerX() { return telegraph.x; }
            @Override public double playerY() { return telegraph.y; }
            @Override public double aimX() { return Math.cos(telegraph.angle); }
            @Override public double aimY() { return Math.sin(telegraph.angle); }
            @Override public double targetX() { return telegraph.x + Math.cos(telegraph.angle) * telegraph.length; }
            @Override public double targetY() { return telegraph.y + Math.sin(telegraph.angle) * telegraph.length; }
            @Override public double damage() { return telegraph.damage; }
            @Override public boolean focusedBasic() { return false; }
            @Override public boolean reinforcedGuard() { return false; }
            @Override public int scaledProjectileDuration(int fallback) { return fallback; }
            @Override public boolean hostileToPlayer() { return true; }
            @Override public String sourceName() { return sourceName; }
            @Override public int runtimeWidth() { return telegraph.width; }
            @Override public int runtimeDepth() { return telegraph.length; }
            @Override public int runtimeRadius() { return telegraph.radius; }
        };
    }

    /** ENEMY/BOSS/MINIBOSS recipes, compiled from the action data file on first use. */
    ActionRuntimeGameSystem combatActionRuntime() {
        if (combatActionRuntime == null) {
            combatActionRuntime = actionRuntime;
            combat.enemySemantics.useRuntime(combatActionRuntime, combatPorts);
        }
        return combatActionRuntime;
    }

    // ---- BossTelegraphRenderer.Context ---------------------------------------------------

    /** Draws boss telegraphs and enemy cast bars; the telegraph layer calls it after enemy telegraphs. */
    void drawCombatTelegraphs(Graphics2D g, double cameraX, double cameraY) {
        if (!combat.runtime.bossTelegraphs.isEmpty()) {
            bossTelegraphRenderer.draw(g, combat.runtime.bossTelegraphs, cameraX, cameraY, this);
        }
        if (!gameWorld.enemyTelegraphs.isEmpty()) {
            long started = System.nanoTime();
            enemyCastBarRenderer.draw(g, gameWorld.enemyTelegraphs, cameraX, cameraY, this);
            recordFlowPhase("paint.enemyCastBars", System.nanoTime() - started);
        }
    }

    /** Length of a ray from (x, y) along angle before it meets a wall, at most maxLength. */
    @Override
    public double blockedRayLength(double x, double y, double angle, double maxLength) {
        double dirX = Math.cos(angle);
        double dirY = Math.sin(angle);
        double step = TILE_SIZE * 0.25;
        double travelled = 0.0;
        while (travelled < maxLength) {
            double next = Math.min(maxLength, travelled + step);
            if (isBlockedTile((int) Math.floor((x + dirX * next) / TILE_SIZE),
                    (int) Math.floor((y + dirY * next) / TILE_SIZE))) {
                return travelled;
            }
            travelled = next;
        }
        return maxLength;
    }

    @Override
    public void recordTelegraphDraw() {
        profiler.recordTelegraphDraw();
    }

    // ---- Boss sounds and colours -------------------------------------------------------

    Color bossTelegraphColor() {
        return boss != null && boss.kind == BossKind.STAR_REAVER ? new Color(255, 92, 62) : new Color(255, 74, 108);
    }

    void playBossChargeSputterSound(int chargeStage) {
        sfx.playBossChargeSputterSound(chargeStage);
    }

    /** Fracture (entering phase two) and release (the transition ends) cues of the Prism Warden. */
    void presentPhaseTransition(boolean firstTime) {
        sfx.playCuePreset(firstTime ? BossEncounterPresentation.RELEASE : BossEncounterPresentation.FRACTURE,
                dev.branolio.sound.SfxCuePriority.IMPORTANT);
        addScreenShake(firstTime ? 6 : 10);
        if (boss != null) {
            addFloatingText(new FloatingText(boss.x, boss.y - boss.size * 0.7 - 30,
                    firstTime ? boss.name + " awakens" : boss.name + " fractures", new Color(255, 230, 154), 100, -0.3));
        }
    }

    /** Boss movement and attack speed after its slow/haste statuses. */
    double bossMovementMultiplier() {
        return boss == null ? 1.0 : bossStatus.movementMultiplier(boss);
    }

    double bossActionSpeedMultiplier() {
        return boss == null ? 1.0 : bossStatus.actionSpeedMultiplier(boss);
    }

    /**
     * BossRuntimeSystem.Source and BossAttackPlanner.Source. Separate because both want
     * double worldWidth()/worldHeight(), which clash with the int ones of the world area.
     */
    final class BossPorts implements BossRuntimeSystem.Source, BossAttackPlanner.Source {
        /** The party member other than P1 the boss fights this tick (null: P1). */
        PlayerRuntimeState target;

        @Override public Boss boss() { return boss; }
        @Override public boolean bossDefeated() { return bossDefeated; }
        @Override public double playerX() { return target == null ? playerX : target.x; }
        @Override public double playerY() { return target == null ? playerY : target.y; }
        @Override public double playerRadius() { return playerRadius; }
        @Override public double worldWidth() { return GamePanel.this.worldWidth(); }
        @Override public double worldHeight() { return GamePanel.this.worldHeight(); }
        @Override public int tileSize() { return TILE_SIZE; }
        @Override public long animationTick() { return gameTick; }
        @Override public Random random() { return random; }
        @Override public List<BossTelegraph> bossTelegraphs() { return combat.runtime.bossTelegraphs; }
        @Override public int damageCooldown() { return target == null ? damageCooldown : target.damageCooldown; }
        @Override public void setDamageCooldown(int cooldown) {
            if (target == null) {
                damageCooldown = cooldown;
            } else {
                target.damageCooldown = cooldown;
            }
        }
        @Override public boolean isBlockedWorld(double x, double y, double padding) {
            return GamePanel.this.isBlockedWorld(x, y, padding);
        }
        @Override public void movePlayer(double dx, double dy) {
            if (target == null) {
                GamePanel.this.movePlayer(dx, dy);
            } else {
                new MemberMovement(target).move(dx, dy);
            }
        }
        @Override public void takeEnemyDamage(double amount, String engineTier, String sourceName) {
            if (target == null) {
                GamePanel.this.takeEnemyDamage(amount, engineTier, sourceName);
            } else {
                damagePartyMember(target, amount);
            }
        }
        @Override public void queueBossAttack() { bossEncounter.queueAttack(this); }
        @Override public void queueStarHazard(boolean focused) { bossEncounter.queueHazard(this, focused); }
        @Override public void defeatBoss() { GamePanel.this.defeatBoss(); }
        @Override public BossTelegraph bossTelegraph(BossActionBalanceConfig.ActionTuning profile, double x, double y,
                                                     double angle, int windup) {
            return bossEncounter.telegraph(this, profile, x, y, angle, windup);
        }
        @Override public Color bossTelegraphColor() { return GamePanel.this.bossTelegraphColor(); }
        @Override public void addBossTelegraph(BossTelegraph telegraph) { combat.runtime.bossTelegraphs.add(telegraph); }
        @Override public void spawnBossParticles(double x, double y, Color color, int count) {
            GamePanel.this.spawnBossParticles(x, y, color, count);
        }
        @Override public void addFloatingText(FloatingText text) { GamePanel.this.addFloatingText(text); }
        @Override public void playBossChargeSputterSound(int chargeStage) {
            GamePanel.this.playBossChargeSputterSound(chargeStage);
        }
        @Override public double bossMovementMultiplier() { return GamePanel.this.bossMovementMultiplier(); }
        @Override public double bossActionSpeedMultiplier() { return GamePanel.this.bossActionSpeedMultiplier(); }
        @Override public void clearBossHazards(Boss owner) { GamePanel.this.clearBossHazards(owner); }
        @Override public void presentPhaseTransition(boolean firstTime) { GamePanel.this.presentPhaseTransition(firstTime); }
    }

    /** BossTelegraphFireRuntime.Source: separate for its int blockedRayLength (report 1.4). */
    final class BossFirePorts implements BossTelegraphFireRuntime.Source {
        @Override public Boss boss() { return boss; }
        @Override public boolean bossDefeated() { return bossDefeated; }
        @Override public Random random() { return random; }
        @Override public List<BossParticle> bossParticles() { return combat.runtime.bossParticles; }
        @Override public ActionRuntimeGameSystem.CompiledAction compileBossAction(BossKind kind, String actionId) {
            return compile(kind, actionId);
        }
        @Override public SemanticActionEntityFactory.Context semanticEntityContext(BossTelegraph telegraph, BossKind kind) {
            return bossSemanticContext(telegraph, kind);
        }
        @Override public void addSemanticActionEntities(List<SemanticActionEntity> entities) { semantics.addAll(entities); }
        @Override public int blockedRayLength(double x, double y, double angle, double maxLength) {
            return (int) Math.round(GamePanel.this.blockedRayLength(x, y, angle, maxLength));
        }
        @Override public void logDevCombat(String text) { GamePanel.this.logDevCombat(text); }
        @Override public void playBossAttackSound(BossTelegraphType type) { sfx.playBossAttackSound(type); }
    }

    // =====================================================================================
    // CombatRuntimePorts.Host (ActiveEffectPhaseRuntime, EnemyTelegraphRuntime and
    // EnemySemanticActionRuntime sources) and enemy movement helpers
    // =====================================================================================

    @Override
    public boolean hasSemanticActionEntities() {
        return !semantics.activeEntities().isEmpty();
    }

    @Override
    public boolean hasDamagePuddles() {
        return !gameWorld.damagePuddles.isEmpty();
    }

    @Override
    public void rebuildEnemySpatialIndexIfDirty() {
        combat.runtime.rebuildEnemySpatialIndexIfDirty(worldWidth(), worldHeight());
    }

    @Override
    public void updateSemanticActionEntities() {
        semanticUpdate.update(this);
    }

    @Override
    public void updateDamagePuddles() {
        combat.hazards.updateDamagePuddles(gameWorld.damagePuddles, gameWorld.enemies, this);
    }

    @Override
    public void updateEnemyTelegraphs() {
        combat.enemyTelegraphs.update(gameWorld.enemyTelegraphs, combatPorts);
    }

    /**
     * A wound-up enemy telegraph fires its ENEMY recipe (EnemySemanticActionRuntime); returns the
     * action id, which names the profiler phase.
     */
    @Override
    public String fireSemantic(EnemyTelegraph telegraph) {
        if (telegraph == null || telegraph.source == null || telegraph.source.dead) {
            return "cancelled";
        }
        combatActionRuntime();
        String actionId = EnemyActionId.skillName(telegraph.skillType);
        combat.enemySemantics.fire(telegraph.source, telegraph, actionId, combatPorts);
        profiler.recordEnemyProjectileSpawn(EnemySkillService.sparkProjectiles(telegraph.source));
        return actionId;
    }

    @Override
    public void addEntity(SemanticActionEntity entity) {
        semantics.add(entity);
    }

    /** Lays out the particle area of polygon bodies ahead of their first frame. */
    @Override
    public void prewarmEntityBody(SemanticActionEntity entity) {
        if (entity != null && SemanticAreaPolygonService.hasPolygon(entity)) {
            SemanticPolygonParticleLayout.configure(entity);
        }
    }

    @Override
    public void spawnCastSparks(Enemy enemy, Color color, int amount) {
        spawnEnemyCastSparks(enemy, color, amount);
    }

    /** Sparks around a casting enemy's rim. */
    public void spawnEnemyCastSparks(Enemy enemy, Color color, int intensity) {
        if (enemy == null || intensity <= 0) {
            return;
        }
        int count = Math.min(24, intensity);
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double rim = enemy.size * 0.5;
            combat.runtime.enemyHitParticles.add(new EnemyHitParticle(enemy.x + Math.cos(angle) * rim,
                    enemy.y + Math.sin(angle) * rim, Math.cos(angle) * 1.4, Math.sin(angle) * 1.4,
                    1.5 + random.nextDouble() * 2.0, 14 + random.nextInt(10), color));
        }
    }

    @Override
    public void playActionSound(Enemy enemy, String soundKey, boolean volley) {
        combatSoundCues.playEnemyAction(soundKey, enemy != null && enemy.elite, volley,
                EnemySkillService.sparkProjectiles(enemy), gameTick);
    }

    /** Moves an enemy with wall collision and keeps the spatial index current. */
    @Override
    public void moveEnemy(Enemy enemy, double dx, double dy) {
        if (enemy != null && !enemy.dead) {
            combat.enemies.moveEnemy(enemy, dx, dy, enemyMotion);
        }
    }

    /** Follow-up actions of an enemy recipe fire from the enemy's position along the same aim. */
    @Override
    public void fireSemanticFollowup(String followupId, Enemy enemy, EnemyTelegraph telegraph) {
        if (followupId == null || followupId.isBlank() || enemy == null || enemy.dead) {
            return;
        }
        EnemyTelegraph followup = new EnemyTelegraph(enemy, telegraph.type, telegraph.skillType, enemy.x, enemy.y,
                telegraph.angle, telegraph.width, telegraph.length, telegraph.radius, 1, telegraph.damage, telegraph.color);
        combat.enemySemantics.fire(enemy, followup, followupId, combatPorts);
    }

    /** Collision radius of an enemy for the current crowd size. */
    double collisionRadius(Enemy enemy) {
        return combat.enemies.collisionRadius(enemy, gameWorld.enemies.size());
    }

    public double enemyCollisionRadius(Enemy enemy) {
        return collisionRadius(enemy);
    }

    public void updateEnemySpatialCell(Enemy enemy) {
        if (enemy != null) {
            combat.runtime.updateEnemySpatialCell(enemy, worldWidth(), worldHeight());
            gameWorld.enemies.markChanged(enemy);
        }
    }

    public double[] nearestOpenPoint(double x, double y, double radius) {
        return nearestOpenWorldPoint(x, y, radius);
    }

    public void markEnemiesDirty() {
        combat.runtime.worldSpatialIndex.markEnemiesDirty();
    }

    // ---- EnemySystem.TileLocator ------------------------------------------------------------

    @Override
    public int tileCol(double x) {
        return Math.max(0, Math.min(Math.max(0, mapCols - 1), (int) Math.floor(x / TILE_SIZE)));
    }

    @Override
    public int tileRow(double y) {
        return Math.max(0, Math.min(Math.max(0, mapRows - 1), (int) Math.floor(y / TILE_SIZE)));
    }

    // ---- CombatHazardRuntime.Context ---------------------------------------------------

    @Override
    public double randomDouble() {
        return random.nextDouble();
    }

    @Override
    public int randomInt(int bound) {
        return random.nextInt(Math.max(1, bound));
    }

    /** Past six enemies hit by one puddle tick, numbers are summed into one label. */
    @Override
    public boolean shouldAggregatePuddleFeedback(int enemyCount) {
        return enemyCount > 6 || combatRenderPressure;
    }

    @Override
    public boolean showEnemyDamageNumbers() {
        return options.showEnemyDamageNumbers;
    }

    @Override
    public void playDamagePuddleTickSound(DamagePuddle.Kind kind, int hitCount) {
        combatSoundCues.playPuddleTick(kind, hitCount, gameTick);
    }

    @Override
    public void playDamagePuddleAmbientSound(DamagePuddle.Kind kind) {
        combatSoundCues.playPuddleAmbient(kind, gameTick);
    }

    /** Puddles and explosions chip clutter in a circle. */
    @Override
    public void damageClutterInCircle(double x, double y, double radius, int damage) {
        List<MapClutter> clutter = combat.runtime.areaClutterQuery;
        combat.runtime.nearbyClutter(clutter, worldWidth(), worldHeight(), x, y, radius + 40);
        for (MapClutter piece : clutter) {
            if (!piece.broken && Math.hypot(piece.x - x, piece.y - y) <= radius + piece.size * 0.5) {
                damageClutterPiece(piece, damage);
            }
        }
    }

    /** Takes shape from one clutter piece; a broken piece bursts into shards and is removed. */
    void damageClutterPiece(MapClutter piece, int damage) {
        if (piece.broken || damage <= 0) {
            return;
        }
        piece.shapeValue -= damage;
        piece.hurtTimer = 10;
        if (piece.shapeValue > 0) {
            return;
        }
        piece.broken = true;
        for (int i = 0; i < 8; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 1.0 + random.nextDouble() * 2.5;
            combat.runtime.clutterShards.add(new ClutterShard(piece.x, piece.y, Math.cos(angle) * speed,
                    Math.sin(angle) * speed, 3 + random.nextInt(4), 30 + random.nextInt(20), angle,
                    (random.nextDouble() - 0.5) * 0.3, piece.color));
        }
        gameWorld.mapClutters.remove(piece);
        markClutterDirty();
        director.addClutterSpawnBudget(1);
    }

    // ---- SemanticStateTriggerRuntime.Source --------------------------------------------

    @Override
    public double randomUnit() {
        return random.nextDouble();
    }

    @Override
    public int stateCount(String stateKey) {
        return semanticStates.count(stateKey);
    }

    @Override
    public int stateMaxStacks(String stateKey) {
        return semanticStates.maxStacks(stateKey);
    }

    @Override
    public void addStateStacks(String stateKey, int amount, int maximum, int initial) {
        semanticStates.grant(stateKey, amount, initial, maximum, Math.max(semanticStates.duration(stateKey), 0), 0.0);
    }

    @Override
    public boolean spendState(String stateKey, int amount, int removedStacks) {
        return semanticStates.spend(stateKey, Math.max(amount, removedStacks), 0);
    }

    @Override
    public double scaleDotDamage(double damage) {
        return damage * (1.0 + combatStats().dotDamageBonus);
    }

    @Override
    public void applySlow(Enemy enemy, int duration) {
        enemyStatus.applySlow(enemy, duration);
    }

    @Override
    public void applyViral(Enemy enemy, double strength, int stacks, int maximum, int duration) {
        enemyStatus.applyViralInfection(enemy, strength, stacks, maximum, duration);
    }

    @Override
    public void grantGuard(int stacks, int initial, int maximum, int duration, double mitigation) {
        semanticStates.grant(GUARD_STATE, stacks, initial, maximum, duration, mitigation);
        semanticFeedback.emit(SemanticCombatCue.GUARD, gameTick);
        starterKeystones.onDefensiveStackRefresh(this);
    }

    /** A temporary shield worth percent of the damage (or of max shape when damage is zero). */
    @Override
    public void grantDamageShield(double damage, double percent) {
        double amount = (damage > 0.0 ? damage : playerShapeCap()) * Math.max(0.0, percent);
        if (amount <= 0.0) {
            return;
        }
        condition.temporaryShield = Math.min(playerShapeCap(), condition.temporaryShield + amount);
        condition.temporaryShieldTimer = Math.max(condition.temporaryShieldTimer, 300);
        semanticFeedback.emit(SemanticCombatCue.SHIELD, gameTick);
    }

    /** Heals the player's shape (blocked while healing is suppressed). */
    @Override
    public void restoreShape(double amount) {
        if (amount <= 0.0 || playerDefeated || condition.healingSuppressionTimer > 0) {
            return;
        }
        shapeResource = Math.min(playerShapeCap(), shapeResource + amount);
    }

    @Override
    public void applySunder(Enemy enemy, int duration) {
        enemyStatus.applySunder(enemy, duration);
    }

    @Override
    public void applyMark(Enemy enemy, int duration) {
        enemyStatus.applyMark(enemy, duration);
    }

    @Override
    public void applyStun(Enemy enemy, int duration) {
        enemyStatus.applyStun(enemy, duration);
    }

    /** Shape leech arrives as a small orb that heals on the next tick. */
    @Override
    public void queueShapeLeech(double amount) {
        if (amount > 0.0) {
            restoreShape(amount);
        }
    }

    @Override
    public void applyBleed(Enemy enemy, double damagePerTick, int duration) {
        enemyStatus.applyBleed(enemy, damagePerTick, duration);
    }

    // ---- MinibossSemanticActionRuntime.Source ----------------------------------------------

    @Override
    public int activeMinibossMods() {
        return portal.modifiers.activeMinibossMods;
    }

    @Override
    public ActionRuntimeGameSystem.CompiledAction compileMinibossAction(MinibossKind kind, String actionId) {
        return combatActionRuntime().compileAction(ActionComponentBalanceConfig.OwnerType.MINIBOSS, kind.name(), actionId);
    }

    @Override
    public List<SemanticActionEntity> semanticActionEntities() {
        return semantics.activeEntities();
    }

    @Override
    public void addSemanticActionEntity(SemanticActionEntity entity) {
        semantics.add(entity);
    }

    @Override
    public void logDevCombat(String line) {
        combat.runtime.combatLog.recordDev(line);
    }

    @Override
    public void playEnemyNovaSound(boolean miniboss) {
        combatSoundCues.playEnemyNova(miniboss, gameTick);
    }

    @Override
    public void playEnemySlowFieldSound(boolean miniboss) {
        combatSoundCues.playEnemySlowField(miniboss, gameTick);
    }

    @Override
    public void playEnemyProjectileCastSound(Enemy enemy, boolean volley) {
        combatSoundCues.playEnemyProjectileCast(enemy != null && (enemy.elite || enemy.miniboss), volley,
                EnemySkillService.sparkProjectiles(enemy), gameTick);
    }

    // ---- SemanticCombatFeedbackService.Output ----------------------------------------------

    @Override
    public void playSound(SemanticCombatCue cue, long tick) {
        combatSoundCues.playSemanticCombatCue(cue, tick);
    }

    @Override
    public void showIndicator(String label, Color color) {
        addFloatingText(new FloatingText(playerX, playerY - 44, label, color, 48, -0.45, FloatingTextStyle.KEYWORD));
    }

    /** Audio captions (when enabled) show the last combat cue for two seconds. */
    @Override
    public void showCaption(String sourceId, String text, long tick) {
        if (options.audioCueCaptions && text != null && !text.isBlank()) {
            combatCaption = text;
            combatCaptionTick = tick;
        }
    }

    /** Draws the current combat caption (AudioCaptionHudRenderer) for 120 ticks after it was set. */
    void drawCombatCaption(Graphics2D g) {
        if (combatCaption.isEmpty() || gameTick - combatCaptionTick > 120) {
            return;
        }
        AudioCaptionHudRenderer.draw(g, new Rectangle(uiWidth() / 2 - 220, uiHeight() - 150, 440, 30), combatCaption);
    }

    // ---- EnemyDrawRenderer.DrawStats ------------------------------------------------------

    @Override
    public void recordEnemy() {
        profiler.recordEnemyDraw();
    }

    @Override
    public void recordOverlay() {
        profiler.recordEnemyOverlayDraw();
    }

    // ---- TransientCombatResetService.Source --------------------------------------------

    /** Clears all combat state of the previous area (map change, new run, nexus). */
    void resetTransientCombat() {
        transientCombatReset.reset(this);
    }

    @Override
    public List<EnemyTelegraph> enemyTelegraphs() {
        return gameWorld.enemyTelegraphs;
    }

    @Override
    public List<LevelBurst> levelBursts() {
        return combat.runtime.levelBursts;
    }

    @Override
    public List<FloatingText> floatingTexts() {
        return combat.runtime.floatingTexts;
    }

    @Override
    public CombatLogModel combatLog() {
        return combat.runtime.combatLog;
    }

    @Override
    public List<PlayerMovementParticle> playerMovementParticles() {
        return combat.runtime.playerMovementParticles;
    }

    @Override
    public List<EnemyHitParticle> enemyHitParticles() {
        return combat.runtime.enemyHitParticles;
    }

    @Override
    public Map<Integer, Long> packWakeTicks() {
        return combat.runtime.packWakeTicks;
    }

    /** Orbiting facets are the passive combat entities around the player. */
    @Override
    public void resetPassiveCombatEntities() {
        combat.runtime.orbitingFacets.clear();
    }

    @Override
    public void setHeldMapItemIndex(int heldMapItemIndex) {
        portal.workspace.heldItemIndex = heldMapItemIndex;
    }

    @Override
    public void setSelectedPortalIndex(int selectedPortalIndex) {
        portal.workspace.selectedPortalIndex = selectedPortalIndex;
    }

    @Override
    public void setAttackCooldown(int attackCooldown) {
        this.attackCooldown = attackCooldown;
    }

    @Override
    public void setDamageCooldown(int damageCooldown) {
        this.damageCooldown = damageCooldown;
    }

    @Override
    public void setDamageFlashTimer(int damageFlashTimer) {
        this.damageFlashTimer = damageFlashTimer;
    }

    @Override
    public void setPlayerAttackSquashTimer(int playerAttackSquashTimer) {
        this.playerAttackSquashTimer = playerAttackSquashTimer;
    }

    @Override
    public void setPlayerMoveSquashTimer(int playerMoveSquashTimer) {
        this.playerMoveSquashTimer = playerMoveSquashTimer;
    }

    @Override
    public void setMovementLockTimer(int movementLockTimer) {
        this.movementLockTimer = movementLockTimer;
    }

    @Override
    public void setPlayerSlowTimer(int playerSlowTimer) {
        condition.slowTimer = playerSlowTimer;
    }

    @Override
    public void setPlayerSunderTimer(int playerSunderTimer) {
        condition.sunderTimer = playerSunderTimer;
    }

    @Override
    public void setPlayerMarkTimer(int playerMarkTimer) {
        condition.markTimer = playerMarkTimer;
    }

    @Override
    public void setPlayerViralTimer(int playerViralTimer) {
        condition.viralTimer = playerViralTimer;
    }

    @Override
    public void setPlayerViralStacks(int playerViralStacks) {
        condition.viralStacks = playerViralStacks;
    }

    @Override
    public void setPlayerViralTickTimer(int playerViralTickTimer) {
        condition.viralTickTimer = playerViralTickTimer;
    }

    @Override
    public void setPlayerStunTimer(int playerStunTimer) {
        condition.stunTimer = playerStunTimer;
    }

    @Override
    public void setOnHitMovementTimer(int onHitMovementTimer) {
        condition.onHitMovementTimer = onHitMovementTimer;
    }

    @Override
    public void setHealingSuppressionTimer(int healingSuppressionTimer) {
        condition.healingSuppressionTimer = healingSuppressionTimer;
    }

    @Override
    public void setHungryBuffEatCooldown(int hungryBuffEatCooldown) {
        condition.hungryBuffEatCooldown = hungryBuffEatCooldown;
    }

    @Override
    public void setDashCooldown(int dashCooldown) {
        movement.dashCooldown = dashCooldown;
    }

    @Override
    public void setDashInvulnTimer(int dashInvulnTimer) {
        movement.dashInvulnerabilityTimer = dashInvulnTimer;
    }

    @Override
    public void setDashTrailTimer(int dashTrailTimer) {
        movement.dashTrailTimer = dashTrailTimer;
    }

    @Override
    public void setDashVelocityTimer(int dashVelocityTimer) {
        movement.dashVelocityTimer = dashVelocityTimer;
    }

    @Override
    public void setDashVelocity(double velocityX, double velocityY) {
        movement.dashVelocityX = velocityX;
        movement.dashVelocityY = velocityY;
    }

    /** Dash upgrade leftovers: echo, aegis, ricochet and quicksilver trace. */
    @Override
    public void clearDashUpgradeTransients() {
        movement.dashEcho = null;
        movement.clearAegis();
        movement.dashRicochetAvailable = false;
        movement.quicksilverTraceTimer = 0;
        movement.afterimageThreadReady = false;
        movement.dashReadyFlashTimer = 0;
    }

    @Override
    public void clearTesseraBuffs() {
        java.util.Arrays.fill(condition.tesseraBuffTimers, 0);
    }

    /** Utility visuals around the player: leech orbs, venom chains and cursor trails. */
    @Override
    public void clearUtilityEffects() {
        combat.runtime.shapeLeeches.clear();
        combat.runtime.venomChainEffects.clear();
        combat.runtime.cursorTrails.clear();
        condition.temporaryShield = 0.0;
        condition.temporaryShieldTimer = 0;
    }

    @Override
    public void resetSkillReadyFlashState() {
        java.util.Arrays.fill(skillReadyFlashTimers, 0);
        movement.dashReadyFlashTimer = 0;
    }

    @Override
    public void resetAttackVisualOffset() {
        actionPresentation.resetAttackVisuals();
    }

    /** Boss maps switch the director and the drop budget to boss rules. */
    @Override
    public void configureBossMap() {
        if (boss != null && !bossDefeated) {
            director.configureBossMap();
            portal.mapSession.beginBossMap();
        }
    }

    // =====================================================================================
    // Inner adapters (signature clashes, report 1.4)
    // =====================================================================================

    /**
     * EnemySystem.PlayerCollisionContext (so MovementContext) and CollisionContext: double
     * world size clashes with the world area's int worldWidth()/worldHeight().
     */
    class EnemyMotionPorts implements EnemySystem.PlayerCollisionContext, EnemySystem.CollisionContext {
        @Override public double worldWidth() { return GamePanel.this.worldWidth(); }
        @Override public double worldHeight() { return GamePanel.this.worldHeight(); }
        @Override public double collisionRadius(Enemy enemy) { return GamePanel.this.collisionRadius(enemy); }
        @Override public boolean isBlocked(double x, double y, double radius) { return isBlockedWorld(x, y, radius); }
        @Override public boolean isBlocked(double x, double y, double radius, int sides) {
            return collision.isBlockedWorld(x, y, radius, sides);
        }
        @Override public boolean isBlocked(double x, double y, double radius, int sides, int rotationBucket) {
            return collision.isBlockedWorld(x, y, radius, sides, rotationBucket);
        }
        @Override public WorldCollisionSystem.BodyRecovery recoverWallOverlap(double x, double y, double fromX,
                double fromY, double radius, int sides, int rotationBucket) {
            return collision.recoverBodyOverlap(x, y, fromX, fromY, radius, sides, rotationBucket);
        }
        @Override public void markEnemyMoved(Enemy enemy) { updateEnemySpatialCell(enemy); }
        @Override public double playerX() { return playerX; }
        @Override public double playerY() { return playerY; }
        @Override public double playerRadius() { return playerRadius; }
        @Override public int playerCollisionSides() { return ActorCollisionGeometry.sides(selectedShape, 0); }
        @Override public double knockbackForce() { return 6.0; }
        @Override public int damageCooldown() { return damageCooldown; }
        @Override public void setDamageCooldown(int value) { damageCooldown = value; }
        @Override public void movePlayer(double dx, double dy) { GamePanel.this.movePlayer(dx, dy); }
        @Override public void takeEnemyDamage(double damage, String label, String cause) {
            GamePanel.this.takeEnemyDamage(damage, label, cause);
        }
        @Override public String enemyDamageSource(Enemy enemy) {
            return enemy.miniboss ? EnemyRuntimeSupport.minibossDisplayName(enemy)
                    : enemy.elite ? EnemyRuntimeSupport.eliteDisplayName(enemy)
                    : Text.t("enemy.role." + enemy.role.name().toLowerCase(java.util.Locale.ROOT), enemy.role.name());
        }
        /** Far enemies (off screen by a margin) resolve crowding every other tick. */
        @Override public boolean shouldDefer(Enemy enemy) {
            return Math.abs(enemy.x - playerX) > viewportWidth() || Math.abs(enemy.y - playerY) > viewportHeight();
        }
        @Override public boolean shouldSkipPair(Enemy first, Enemy second) {
            return first.dead || second.dead || first.spawnTimer > 0 || second.spawnTimer > 0;
        }
        @Override public double crowdRadius(Enemy enemy) {
            return combat.enemies.crowdRadius(enemy, gameWorld.enemies.size());
        }
        @Override public void recordCollisionCheck() { collisionChecksThisTick++; }
    }

    /** The same ports with the player side on a party member other than P1: its body, cooldown and damage. */
    final class MemberMotionPorts extends EnemyMotionPorts {
        PlayerRuntimeState member;

        MemberMotionPorts aimedAt(PlayerRuntimeState target) {
            member = target;
            return this;
        }

        @Override public double playerX() { return member.x; }
        @Override public double playerY() { return member.y; }
        @Override public int playerCollisionSides() { return member.collisionSides(); }
        @Override public int damageCooldown() { return member.damageCooldown; }
        @Override public void setDamageCooldown(int value) { member.damageCooldown = value; }
        @Override public void movePlayer(double dx, double dy) { new MemberMovement(member).move(dx, dy); }
        @Override public void takeEnemyDamage(double damage, String label, String cause) {
            damagePartyMember(member, damage);
        }
    }

    /** MinibossSemanticActionRuntime.Source aimed at a party member other than P1; the rest is GamePanel's. */
    final class MinibossTargetPorts implements MinibossSemanticActionRuntime.Source {
        PlayerRuntimeState member;

        MinibossTargetPorts aimedAt(PlayerRuntimeState target) {
            member = target;
            return this;
        }

        @Override public double playerX() { return member.x; }
        @Override public double playerY() { return member.y; }
        @Override public Random random() { return random; }
        @Override public int activeMinibossMods() { return GamePanel.this.activeMinibossMods(); }
        @Override public ActionRuntimeGameSystem.CompiledAction compileMinibossAction(MinibossKind kind, String actionId) {
            return GamePanel.this.compileMinibossAction(kind, actionId);
        }
        @Override public List<SemanticActionEntity> semanticActionEntities() { return GamePanel.this.semanticActionEntities(); }
        @Override public void addSemanticActionEntity(SemanticActionEntity entity) {
            GamePanel.this.addSemanticActionEntity(entity);
        }
        @Override public double[] nearestOpenPoint(double x, double y, double radius) {
            return GamePanel.this.nearestOpenPoint(x, y, radius);
        }
        @Override public double enemyCollisionRadius(Enemy enemy) { return GamePanel.this.enemyCollisionRadius(enemy); }
        @Override public void updateEnemySpatialCell(Enemy enemy) { GamePanel.this.updateEnemySpatialCell(enemy); }
        @Override public void spawnBossParticles(double x, double y, Color color, int count) {
            GamePanel.this.spawnBossParticles(x, y, color, count);
        }
        @Override public void spawnEnemyCastSparks(Enemy enemy, Color color, int intensity) {
            GamePanel.this.spawnEnemyCastSparks(enemy, color, intensity);
        }
        @Override public void logDevCombat(String line) { GamePanel.this.logDevCombat(line); }
        @Override public void playEnemyNovaSound(boolean miniboss) { GamePanel.this.playEnemyNovaSound(miniboss); }
        @Override public void playEnemySlowFieldSound(boolean miniboss) { GamePanel.this.playEnemySlowFieldSound(miniboss); }
        @Override public void playEnemyProjectileCastSound(Enemy enemy, boolean volley) {
            GamePanel.this.playEnemyProjectileCastSound(enemy, volley);
        }
    }

    /** EnemyStatusRuntimeService.Source: its void damageEnemy(Enemy,double,boolean,boolean) clashes. */
    final class EnemyStatusPorts implements EnemyStatusRuntimeService.Source {
        @Override public CompiledCombatStats stats() { return combatStats(); }
        @Override public Random random() { return random; }
        @Override public int scaledDuration(int baseFrames) { return GamePanel.this.scaledDuration(baseFrames); }
        @Override public int scaledStatusDuration(int baseFrames, double afterHitDurationPercent) {
            return Math.max(1, (int) Math.round(baseFrames * (1.0 + Math.max(-0.9, afterHitDurationPercent))));
        }
        @Override public int scaledArea(int px) {
            return Math.max(1, (int) Math.round(px * (1.0 + combatStats().areaSizeBonus)));
        }
        @Override public void damageEnemy(Enemy enemy, double raw, boolean ignoreArmor, boolean evadable) {
            applyEnemyDamage(enemy, raw, ignoreArmor, options.showEnemyDamageNumbers && !evadable, false, "Status");
        }
        @Override public void defeatEnemy(Enemy enemy) { GamePanel.this.defeatEnemy(enemy); }
        @Override public void spawnStatusKeyword(Enemy enemy, String label, Color color) { spawnKeyword(enemy, label, color); }
        @Override public void logEffectApplied(String effect, Enemy enemy, int duration) {
            combat.runtime.combatLog.recordEffectApplied(effect, enemy == null ? "" : enemy.role.name(), duration / 60.0,
                    gameTick);
        }
        @Override public void clearEnemyCastEffects(Enemy enemy) { GamePanel.this.clearEnemyCastEffects(enemy); }
        /** Sunder detonates armour plating: a burst around the enemy for its plating stacks. */
        @Override public void detonateEnemyPlating(Enemy enemy) {
            if (enemy == null || enemy.platingStacks <= 0) {
                return;
            }
            int stacks = enemy.platingStacks;
            enemy.platingStacks = 0;
            enemy.platingTimer = 0;
            addCombatPulse(enemy.x, enemy.y, enemy.size + 24, 20, new Color(255, 132, 92));
            applyEnemyDamage(enemy, enemy.maxShape * 0.04 * stacks, true, options.showEnemyDamageNumbers, false, "Plating");
        }
        @Override public Iterable<Enemy> nearbyEnemies(double x, double y, double radius) {
            List<Enemy> out = new ArrayList<>();
            GamePanel.this.nearbyEnemies(out, x, y, radius);
            return out;
        }
        @Override public boolean hasLineOfSight(double x1, double y1, double x2, double y2) {
            return GamePanel.this.hasLineOfSight(x1, y1, x2, y2);
        }
        @Override public void presentViralSpread(Enemy source, Enemy target) {
            sfx.playStatusSpreadSound();
            combat.runtime.combatPulseEffects.add(new CombatPulseEffect(target.x, target.y, target.size, 16,
                    new Color(126, 232, 118), random.nextDouble()));
        }
    }

    // =====================================================================================
    // Miniboss chambers and depth bosses (spawned into maps that area B generated)
    // =====================================================================================

    /** Player range (px) at which a closed miniboss seal opens. */
    static final double MINIBOSS_SEAL_RANGE = 96.0;

    /**
     * Opens the miniboss chamber once the player reaches its seal and spawns the planned
     * miniboss inside (minibossPlan/minibossChamber come from map generation).
     */
    void updateMinibossChamber() {
        if (campaign.inNexus || minibossPlan == null || !minibossPlan.present() || minibossChamber.isOpen()
                || !minibossChamber.isNearSeal(playerX, playerY, MINIBOSS_SEAL_RANGE)) {
            return;
        }
        if (!minibossChamber.open(this)) {
            return;
        }
        clearWorldTileCaches();
        Rectangle room = minibossChamber.room();
        double x = tileCenterX(room.x + room.width / 2);
        double y = tileCenterY(room.y + room.height / 2);
        spawnMiniboss(minibossPlan.kind(), minibossPlan.intensity(), x, y);
    }

    /** A miniboss of this kind, tuned by MinibossBalanceConfig and scaled by its mod intensity. */
    Enemy spawnMiniboss(MinibossKind kind, int intensity, double x, double y) {
        MinibossBalanceConfig.KindTuning tuning = MinibossBalanceConfig.kind(kind);
        Enemy enemy = createEnemy(x, y, tuning.role, true, true, director.acquirePackId());
        enemy.miniboss = true;
        enemy.minibossKind = kind;
        enemy.shape = tuning.shape;
        enemy.affinity = tuning.affinity;
        enemy.visualSides = tuning.visualSides;
        enemy.caster = tuning.caster;
        enemy.skillCooldown = tuning.initialCooldown;
        enemy.maxShape *= EnemyRuntimeSupport.minibossShapeMultiplier(intensity);
        enemy.shapeValue = enemy.maxShape;
        enemy.experienceValue *= 3;
        enemy.size = Math.max(enemy.size, 64);
        EnemyRuntimeSupport.clampEnemyVisualSize(enemy, true);
        double[] open = nearestOpenWorldPoint(x, y, collisionRadius(enemy));
        enemy.x = open[0];
        enemy.y = open[1];
        enemy.targetX = enemy.x;
        enemy.targetY = enemy.y;
        gameWorld.enemies.add(enemy);
        markEnemiesDirty();
        wakeEnemy(enemy);
        spawnBossParticles(enemy.x, enemy.y, EnemyRuntimeSupport.enemyDisplayColor(enemy), 40);
        addFloatingText(new FloatingText(enemy.x, enemy.y - enemy.size, EnemyRuntimeSupport.minibossDisplayName(enemy),
                new Color(247, 205, 92), 120, -0.3));
        addScreenShake(6);
        return enemy;
    }

    /** Milestone flag and announcement of a defeated miniboss (MinibossProgressionRewardConfig). */
    void rewardMinibossDefeat(Enemy enemy) {
        MinibossProgressionRewardConfig.Reward reward = MinibossProgressionRewardConfig.rewardFor(enemy.minibossKind);
        if (reward == null) {
            return;
        }
        if (reward.milestone() != null) {
            addStoryFlag(reward.milestone());
        }
        if (reward.titleKey() != null && !reward.titleKey().isBlank()) {
            addFloatingText(new FloatingText(enemy.x, enemy.y - enemy.size - 28, Text.t(reward.titleKey()),
                    new Color(184, 142, 255), 140, -0.28));
        }
    }

    /**
     * Boss depths (positive multiples of ten) get their boss after map generation: the Prism
     * Warden at depth 10, the Star Reaver deeper. It stands in the room farthest from the start.
     */
    boolean spawnDepthBoss() {
        BossEncounterBriefing briefing = BossEncounterBriefing.forDepth(campaign.mapDepth);
        if (briefing == null || campaign.inNexus || boss != null) {
            return false;
        }
        BossKind kind = campaign.mapDepth >= 20 ? BossKind.STAR_REAVER : BossKind.PRISM_WARDEN;
        double bestX = playerX + 420.0;
        double bestY = playerY;
        double bestDistance = -1.0;
        for (Rectangle room : combat.runtime.currentRooms) {
            double x = tileCenterX(room.x + room.width / 2);
            double y = tileCenterY(room.y + room.height / 2);
            double distance = Math.hypot(x - playerX, y - playerY);
            if (distance > bestDistance) {
                bestDistance = distance;
                bestX = x;
                bestY = y;
            }
        }
        double[] open = nearestOpenWorldPoint(bestX, bestY, BossBalanceConfig.kind(kind).size / 2.0);
        spawnBoss(kind, open[0], open[1]);
        return true;
    }

    // =====================================================================================
    // Area D (player actions, character build, active skills, passive board).
    // =====================================================================================

    // ---- area D fields --------------------------------------------------------------------------
    /** Dash: distance per tick and duration; 13 px for 10 ticks is a 130 px burst. */
    static final double DASH_SPEED_PER_TICK = 13.0;
    static final int DASH_DURATION_TICKS = 10;
    /** Frames of one regeneration pulse at no tick-interval bonus (one pulse a second). */
    static final int BASE_REGEN_TICK_FRAMES = 60;
    static final int LEVEL_CAP = RuntimeBalanceConfig.intValue("Player", "Progression", "levelCap");
    static final int DASH_COOLDOWN_FRAMES = RuntimeBalanceConfig.intValue("Player", "Dash", "cooldownFrames");
    static final int MAX_PLAYER_PROJECTILES = RuntimeBalanceConfig.intValue("Projectile", "Player", "maxActive");
    static final int MAX_PLAYER_PROJECTILE_SPAWNS_PER_TICK =
            RuntimeBalanceConfig.intValue("Projectile", "Player", "maxSpawnsPerTick");
    /** Slot capacity of the action bar; every shape has this many action slots. */
    static final int ACTION_SLOT_CAPACITY = SharedActionLoadoutState.ACTION_BAR_SLOTS;

    final ActionRuntimeGameSystem actionRuntime = ActionRuntimeGameSystem.fromDataFile();
    final PlayerSkillTickSystem skillTicks = new PlayerSkillTickSystem();
    final PlayerHeldActionRuntime heldActions = new PlayerHeldActionRuntime();
    final PlayerResourceRecoverySystem resourceRecovery = new PlayerResourceRecoverySystem();
    final dev.branolio.simulation.PlayerCommandDispatcher commandDispatcher =
            new dev.branolio.simulation.PlayerCommandDispatcher();
    final StarterKeystoneRuntimeService starterKeystones = new StarterKeystoneRuntimeService();
    final SharedPassiveKeystoneRuntime sharedKeystones = new SharedPassiveKeystoneRuntime();
    final SharedTechniqueRuntime sharedTechniques = new SharedTechniqueRuntime();
    /** The glyphs etched on the shared techniques; their compiled commands configure sharedTechniques. */
    final SharedTechniqueGlyphLoadout sharedTechniqueGlyphs = new SharedTechniqueGlyphLoadout();
    final PassiveSemanticTriggerService passiveTriggers = new PassiveSemanticTriggerService();
    /** Built on first use: it shares CombatRuntime's facet list, which exists only after the constructor. */
    PassiveCombatEntityRuntimeService passiveCombat;
    final ActiveActionSemanticIndex actionSemantics = new ActiveActionSemanticIndex();
    final CombatStatsCompiler statsCompiler = new CombatStatsCompiler();
    final PlayerSemanticStateService semanticStates = new PlayerSemanticStateService();
    final TechniqueCombatContext techniqueContext = new TechniqueCombatContext();
    final BuildWorkspaceCoordinator buildWorkspace = new BuildWorkspaceCoordinator(this::buildWorkspaceState, this::openBuildTab);
    /** Action cast and charge cues (SoundCueService composes them from the compiled commands). */
    final SoundCueService actionSounds = new SoundCueService(this::playActionCuePreset);
    /** The command frame the player systems read this tick (PlayerHeldActionRuntime.Source.command()). */
    PlayerCommandFrame playerCommand = PlayerCommandFrame.idle(PlayerId.LOCAL, 0L, 0L);
    CompiledCombatStats compiledCombatStats = new CompiledCombatStats();
    PassiveEffectStatsQuery passiveStats = new PassiveEffectStatsQuery(new SkillNode[0]);
    int compiledStatsRevision = Integer.MIN_VALUE;
    boolean combatStatsDirty = true;
    int activeSkillPoints;
    final int[] skillReadyFlashTimers = new int[ACTION_SLOT_CAPACITY];
    final boolean[] skillWasAvailable = new boolean[ACTION_SLOT_CAPACITY];
    final long[] skillActivationTick = new long[ACTION_SLOT_CAPACITY];
    boolean skillReadyStateInitialized;
    boolean currentSkillCritical;
    final List<Enemy> areaDEnemyBuffer = new ArrayList<>();
    boolean buildWorkspaceRegistered;

    // =====================================================================================
    // Per-tick player step (WorldPorts.applyPlayerCommand calls this for the local player)
    // =====================================================================================

    /**
     * One simulation tick of the local player: queued build mutations, movement or dash, pressed
     * actions, held and charged actions, cooldowns, recovery, timers, keystones, techniques and
     * passive entities.
     */
    void applyLocalPlayerCommand(PlayerCommandFrame command) {
        playerCommand = command == null ? PlayerCommandFrame.idle(PlayerId.LOCAL, gameTick, 0L) : command;
        build.applyQueuedMutations(gameTick, this);
        refreshCombatStats();
        if (playerDefeated) {
            return;
        }
        playerMoving = false;
        double beforeX = playerX;
        double beforeY = playerY;
        if (movement.dashVelocityTimer > 0) {
            advanceDash();
        } else if (condition.stunTimer <= 0) {
            movementCommands.update(playerCommand, this);
        }
        if (Math.abs(playerX - beforeX) > 0.001 || Math.abs(playerY - beforeY) > 0.001) {
            semantics.addAll(sharedKeystones.onPlayerMoved(compiledCombatStats.passiveClosedPath, beforeX, beforeY,
                    playerX, playerY, strikeDamage() * 0.35, shapeColor(selectedShape), uiAccentColor()));
        }
        if (condition.stunTimer <= 0) {
            commandDispatcher.dispatchPressed(playerCommand, this);
            heldActions.update(this);
        }
        tickLocalPlayerSystems();
    }

    /** Cooldowns, recovery, status timers and the combat-side passive systems, once per tick. */
    void tickLocalPlayerSystems() {
        skillTicks.updateCooldowns(this);
        if (movement.dashCooldown > 0 && --movement.dashCooldown == 0) {
            movement.dashReadyFlashTimer = 24;
        }
        movement.dashInvulnerabilityTimer = Math.max(0, movement.dashInvulnerabilityTimer - 1);
        movement.tickPresentationTimers();
        condition.tickTimers();
        if (condition.temporaryShieldTimer > 0 && --condition.temporaryShieldTimer == 0) {
            condition.temporaryShield = 0.0;
        }
        semanticStates.tickDurations();
        resourceRecovery.apply(this);
        sharedTechniques.tick(level);
        starterKeystones.tick(this);
        PassiveCombatEntityRuntimeService passives = passiveCombat();
        passives.beginTick();
        passives.tick(this);
    }

    PassiveCombatEntityRuntimeService passiveCombat() {
        if (passiveCombat == null) {
            passiveCombat = new PassiveCombatEntityRuntimeService(passiveTriggers, combat.runtime.orbitingFacets);
        }
        return passiveCombat;
    }

    /** Moves the player along the active dash; a wall ends it or reflects it once (ricochet). */
    void advanceDash() {
        double fromX = playerX;
        double fromY = playerY;
        double stepX = movement.dashVelocityX;
        double stepY = movement.dashVelocityY;
        double length = Math.hypot(stepX, stepY);
        int samples = Math.max(1, (int) Math.ceil(length / Math.max(1.0, playerRadius * 0.5)));
        boolean collided = false;
        double normalX = 0.0;
        double normalY = 0.0;
        for (int i = 0; i < samples; i++) {
            double sx = stepX / samples;
            double sy = stepY / samples;
            boolean blockedX = isBlockedWorld(playerX + sx, playerY, playerRadius);
            boolean blockedY = isBlockedWorld(playerX, playerY + sy, playerRadius);
            if (!blockedX) {
                playerX += sx;
            }
            if (!blockedY) {
                playerY += sy;
            }
            if (blockedX || blockedY) {
                collided = true;
                normalX = blockedX ? -Math.signum(sx) : 0.0;
                normalY = blockedY ? -Math.signum(sy) : 0.0;
                break;
            }
        }
        gameWorld.playerX = playerX;
        gameWorld.playerY = playerY;
        double normalLength = Math.hypot(normalX, normalY);
        movement.completeDashStep(new WorldCollisionSystem.SweptMovement(playerX - fromX, playerY - fromY, collided,
                normalLength > 0 ? normalX / normalLength : 0.0, normalLength > 0 ? normalY / normalLength : 0.0));
        movement.dashLastOpenX = playerX;
        movement.dashLastOpenY = playerY;
        playerMoving = true;
    }

    // =====================================================================================
    // Derived build stats: primary stats, resources, compiled combat stats
    // =====================================================================================

    /** Recompiles the passive and gear stats when the build changed since the last compile. */
    void refreshCombatStats() {
        int revision = build.revision();
        if (!combatStatsDirty && revision == compiledStatsRevision) {
            return;
        }
        combatStatsDirty = false;
        compiledStatsRevision = revision;
        passiveStats = new PassiveEffectStatsQuery(skillTree);
        compiledCombatStats = statsCompiler.compile(this);
        maxShape = PlayerResourceBalance.maxShape(primaryStat(PrimaryStat.GREEN), build.gearShape(this),
                compiledCombatStats.maxShapeBonus);
        maxColor = PlayerResourceBalance.maxColor(primaryStat(PrimaryStat.BLUE), build.gearColor(this),
                compiledCombatStats.maxColorBonus);
        shapeResource = Math.min(shapeResource, maxShape);
        colorResource = Math.min(colorResource, maxColor);
        sharedTechniques.applyLoadout(actionsWorkspace.sharedActionLoadout);
        for (SharedTechniqueCatalog.Id technique : SharedTechniqueCatalog.Id.values()) {
            sharedTechniques.configure(technique, sharedTechniqueGlyphs.compiledCommands(actionRuntime, technique));
        }
    }

    /** Marks the build changed: passives, actions or gear. Stats recompile on the next read. */
    void invalidateBuild() {
        combatStatsDirty = true;
        build.invalidate();
    }

    int primaryStat(PrimaryStat stat) {
        return build.primaryStat(this, stat);
    }

    public double red() {
        return primaryStat(PrimaryStat.RED);
    }

    public double green() {
        return primaryStat(PrimaryStat.GREEN);
    }

    public double blue() {
        return primaryStat(PrimaryStat.BLUE);
    }

    double yellow() {
        return primaryStat(PrimaryStat.YELLOW);
    }

    public double gearPhysical() {
        return build.gearPhysical(this);
    }

    public double gearMagic() {
        return build.gearMagic(this);
    }

    /** Public (several Sources) and refreshed from the build. */
    public double maxShape() {
        refreshCombatStats();
        return maxShape;
    }

    public double maxColor() {
        refreshCombatStats();
        return maxColor;
    }

    public CompiledCombatStats combatStats() {
        refreshCombatStats();
        return compiledCombatStats;
    }

    public double shapeRegenPerSecond() {
        return PlayerResourceBalance.shapeRegenPerSecond(green(), combatStats().shapeRegenFlat);
    }

    double colorRegenPerSecond() {
        return PlayerResourceBalance.colorRegenPerSecond(level, blue(), combatStats().colorRegenFlat);
    }

    double critChance() {
        return Math.min(ColorSystemBalance.YELLOW_CRIT_CHANCE_CAP,
                CharacterBuildSupport.startingCritChance((int) Math.round(yellow())) + combatStats().critChanceBonus);
    }

    double critDamageMultiplier() {
        return 1.5 + yellow() * ColorSystemBalance.YELLOW_CRIT_DAMAGE_PER_POINT + combatStats().criticalDamageBonus;
    }

    /**
     * Base hit damage of the shape: the generic strike base plus the shape's scaling profile over
     * the colour points, gear power and resources, raised by the attack damage bonus.
     */
    public double strikeDamage() {
        SkillScalingProfile profile = activeSkillScaling();
        double base = profile.genericStrikeBase
                ? CharacterBuildSupport.startingStrikeDamage(selectedShape, (int) Math.round(red()), 0, level)
                : 0.0;
        double scaled = base
                + profile.redDamage * red()
                + profile.greenDamage * green()
                + profile.blueDamage * blue()
                + profile.physicalDamage * gearPhysical()
                + profile.magicDamage * gearMagic()
                + profile.maxShapeDamage * maxShape()
                + profile.shapeRegenDamage * shapeRegenPerSecond();
        return Math.max(1.0, scaled * (1.0 + combatStats().attackDamageBonus));
    }

    public SkillScalingProfile activeSkillScaling() {
        return SkillScalingProfile.forShape(selectedShape);
    }

    /** Damage of one hit of the slot's action at full charge. */
    public double activeSkillDamage(int slot) {
        if (slot < 0 || slot >= skillSlots.length) {
            return 0.0;
        }
        ActiveSkillBalanceConfig.SkillTuning tuning = ActiveSkillBalanceConfig.skill(skillSlots[slot].actionId);
        return ChargedActionRuntime.scaledDamage(tuning, strikeDamage(), 1.0) * (1.0 + combatStats().skillHitDamageBonus);
    }

    public int skillCooldown(int slot) {
        if (slot < 0 || slot >= skillSlots.length) {
            return 0;
        }
        CompiledCombatStats stats = combatStats();
        return ActiveSkillRuntime.cooldown(skillSlots, slot, selectedShape, build.gearCooldownReduction(this),
                (int) Math.round(blue()), stats.cooldownEffectCount, Math.abs(stats.activeCooldownReduction), 0.0);
    }

    public double skillColorCost(int slot) {
        return slot < 0 || slot >= skillSlots.length ? 0.0 : ActiveSkillRuntime.colorCost(skillSlots, slot);
    }

    public double scaledDotDamage(double damage) {
        return damage * (1.0 + combatStats().dotDamageBonus);
    }

    public int scaledArea(int radius) {
        double blueArea = Math.min(ColorSystemBalance.BLUE_FIELD_AREA_CAP, blue() * ColorSystemBalance.BLUE_FIELD_AREA_PER_POINT);
        return Math.max(1, (int) Math.round(radius * (1.0 + blueArea + combatStats().areaSizeBonus)));
    }

    public int scaledDuration(int duration) {
        double persistence = Math.min(ColorSystemBalance.GREEN_PERSISTENCE_CAP,
                green() * ColorSystemBalance.GREEN_PERSISTENCE_PER_POINT);
        return Math.max(1, (int) Math.round(duration * (1.0 + persistence + combatStats().durationBonus)));
    }

    /** Red points add impact force up to the red force cap; structural impacts also take the knockback bonus. */
    public double scaledImpactForce(double force, boolean structural) {
        double red = Math.min(ColorSystemBalance.RED_FORCE_CAP, red() * ColorSystemBalance.RED_FORCE_PER_POINT);
        double bonus = structural ? combatStats().hitKnockbackBonus : combatStats().projectileKnockbackBonus;
        return force * (1.0 + red + bonus);
    }

    public int semanticStackCount(String resourceId) {
        return semanticStates.count(resourceId);
    }

    /** Player movement speed per tick: base speed, gear and passive bonuses, slows and hit haste. */
    double moveSpeedPerTick() {
        CompiledCombatStats stats = combatStats();
        double bonus = build.gearMovementSpeed(this) + stats.movementSpeedBonus
                + (condition.onHitMovementTimer > 0 ? stats.onHitMovementSpeedBonus : 0.0);
        double slow = condition.slowTimer > 0 ? 0.6 : 1.0;
        return BASE_MOVE_SPEED * Math.max(0.2, 1.0 + bonus) * slow;
    }

    /** The speed the command adapter and movement use. */
    double playerMoveSpeed() {
        return moveSpeedPerTick();
    }

    int dashCooldownFrames() {
        double reduction = Math.min(0.6, Math.abs(combatStats().dashCooldownReduction));
        return Math.max(30, (int) Math.round(DASH_COOLDOWN_FRAMES * (1.0 - reduction)));
    }

    // =====================================================================================
    // CharacterBuildState.Source (selectedShape() and skillTree() are already on GamePanel)
    // =====================================================================================

    @Override
    public GearItem equippedCore() {
        return inventory.equippedCore;
    }

    @Override
    public GearItem[] equippedPeripherals() {
        return inventory.equippedPeripherals;
    }

    // =====================================================================================
    // CombatStatsCompiler.Source
    // =====================================================================================

    @Override
    public boolean gearHasEffect(GearEffectId gearEffectId) {
        return PlayerRuntimeState.anyGearHasEffect(build.equippedItems(this), gearEffectId);
    }

    @Override
    public double gearStat(GearRuntimeStatId gearRuntimeStatId) {
        return PlayerRuntimeState.gearStatTotal(build.equippedItems(this), gearRuntimeStatId);
    }

    @Override
    public double passiveSemanticValue(String semantic) {
        return passiveStats.semanticValue(semantic);
    }

    @Override
    public int passiveSemanticCount(String semantic) {
        return passiveStats.semanticCount(semantic);
    }

    // =====================================================================================
    // PlayerMovementCommandSystem.Context (replaces the inner MovementContext)
    // =====================================================================================

    @Override
    public double moveSpeed() {
        return moveSpeedPerTick();
    }

    /** Solvent on the floor under the player carries momentum (WorldSurfaceRuntime deposits). */
    @Override
    public int solventIntensity() {
        return world.surfaces.intensity((int) Math.floor(playerY / TILE_SIZE), (int) Math.floor(playerX / TILE_SIZE),
                WorldSurfaceRuntime.Kind.SOLVENT);
    }

    @Override
    public boolean onResin() {
        return resinIntensity() > 0;
    }

    @Override
    public int resinIntensity() {
        return world.surfaces.intensity((int) Math.floor(playerY / TILE_SIZE), (int) Math.floor(playerX / TILE_SIZE),
                WorldSurfaceRuntime.Kind.RESIN);
    }

    @Override
    public double momentumX() {
        return momentumX;
    }

    @Override
    public double momentumY() {
        return momentumY;
    }

    @Override
    public void setMomentum(double x, double y) {
        momentumX = x;
        momentumY = y;
        movement.surfaceMomentumX = x;
        movement.surfaceMomentumY = y;
    }

    @Override
    public void move(double dx, double dy) {
        movePlayer(dx, dy);
    }

    @Override
    public void face(double x, double y) {
        facePlayer(x, y);
    }

    @Override
    public void markMoving() {
        playerMoving = true;
    }

    // =====================================================================================
    // PlayerCommandDispatcher.Handler
    // =====================================================================================

    /**
     * Dash toward the movement input, or toward the pointer when standing still. Starter keystones
     * and the closed-path / afterimage shared keystones react to the dash line.
     */
    @Override
    public void dash() {
        if (movement.dashCooldown > 0 || movement.dashVelocityTimer > 0 || condition.stunTimer > 0 || playerDefeated) {
            return;
        }
        PlayerDashDirection.Direction direction = PlayerDashDirection.resolve(playerCommand.moveX(), playerCommand.moveY(),
                playerCommand.aimWorldX() - playerX, playerCommand.aimWorldY() - playerY);
        CompiledCombatStats stats = combatStats();
        double speed = DASH_SPEED_PER_TICK * (1.0 + Math.max(0.0, stats.quicksilverDashSpeed));
        double fromX = playerX;
        double fromY = playerY;
        double toX = playerX + direction.x() * speed * DASH_DURATION_TICKS;
        double toY = playerY + direction.y() * speed * DASH_DURATION_TICKS;
        movement.dashTraversalOriginX = fromX;
        movement.dashTraversalOriginY = fromY;
        movement.beginDash(direction.x(), direction.y(), speed, DASH_DURATION_TICKS, true);
        movement.dashInvulnerabilityTimer = DASH_DURATION_TICKS + 4;
        movement.dashTrailTimer = DASH_DURATION_TICKS + 8;
        movement.dashCooldown = dashCooldownFrames();
        facePlayer(direction.x(), direction.y());
        sfx.playDashSound();
        starterKeystones.onDash(this, fromX, fromY, toX, toY);
        boolean shiftHeld = pressedKeys.contains(KeyEvent.VK_SHIFT);
        semantics.addAll(sharedKeystones.onDash(stats.passiveClosedPath, shiftHeld && stats.passiveResidualSelf, gameTick,
                fromX, fromY, toX, toY, strikeDamage() * 0.5, shapeColor(selectedShape), uiAccentColor()));
    }

    /** Places a ready Parallax Gate movement charge toward the pointer (starter keystone). */
    @Override
    public void placeMovementEffect() {
        double dx = playerCommand.aimWorldX() - playerX;
        double dy = playerCommand.aimWorldY() - playerY;
        if (!starterKeystones.spendReadyMovementCharge(this, playerCommand.aimWorldX(), playerCommand.aimWorldY())
                && Math.hypot(dx, dy) > 0.001) {
            addFloatingText("No charge", playerX, playerY - 48.0, UiTheme.TEXT_MUTED);
        }
    }

    @Override
    public void activateSkill(int slotIndex, double aimWorldX, double aimWorldY) {
        activateSkillSlot(slotIndex, aimWorldX, aimWorldY, 1.0);
    }

    /** Charged actions fire on release from PlayerHeldActionRuntime, never on press. */
    @Override
    public boolean actionRequiresRelease(int slotIndex) {
        return chargeFrames(slotIndex) > 0;
    }

    /** Interacts with the nearest nexus station, or else enters the nearest world portal in reach. */
    @Override
    public void interact() {
        if (campaign.inNexus) {
            if (isNearNexusStash()) {
                openRunPanel(GameState.STASH);
                return;
            }
            if (isNearNexusCraftingStation()) {
                openRunPanel(GameState.NEXUS_CRAFTING);
                return;
            }
            if (isNearEchoArchiveStation()) {
                openRunPanel(GameState.ECHO_ARCHIVE);
                return;
            }
            if (isNearNexusPortalStation()) {
                openRunPanel(GameState.NEXUS_PORTAL_SELECT);
                return;
            }
        }
        activatePortal();
    }

    /** Picks up every collectible gear drop within four pickup radii. */
    @Override
    public void collectNearbyGear() {
        world.dropPickups.collectNearbyGear(gameWorld.gearDrops, this, pickupRadius() * 4.0);
    }

    /** Enters the nearest world portal within reach (the portal area owns the transition). */
    @Override
    public void activatePortal() {
        WorldPortal nearest = world.interactions.nearestWorldPortal(gameWorld.worldPortals, playerX, playerY);
        if (nearest != null && Math.hypot(nearest.x - playerX, nearest.y - playerY) <= TILE_SIZE * 3.0) {
            enterWorldPortal(nearest);
        }
    }

    // =====================================================================================
    // PlayerHeldActionRuntime.Source / PlayerSkillTickSystem.Source
    // =====================================================================================

    @Override
    public int primarySkillBindingIndex() {
        return PlayerActionIndex.PRIMARY_SKILL;
    }

    @Override
    public int secondarySkillBindingIndex() {
        return PlayerActionIndex.SECONDARY_SKILL;
    }

    @Override
    public PlayerCommandFrame command() {
        return playerCommand;
    }

    /** Walking keeps a charge; being stunned or mid-dash breaks it. */
    @Override
    public boolean chargeMovementPermitted() {
        return condition.stunTimer <= 0 && movement.dashVelocityTimer <= 0;
    }

    @Override
    public int chargeFrames(int skillIndex) {
        return skillIndex < 0 || skillIndex >= skillSlots.length
                ? 0 : ActiveSkillBalanceConfig.skill(skillSlots[skillIndex].actionId).chargeFrames;
    }

    @Override
    public double minimumChargeRatio(int skillIndex) {
        return skillIndex < 0 || skillIndex >= skillSlots.length
                ? 0.0 : ActiveSkillBalanceConfig.skill(skillSlots[skillIndex].actionId).minimumChargeRatio;
    }

    @Override
    public void onChargeCancelled(int skillIndex) {
        if (skillIndex >= 0 && skillIndex < skillSlots.length) {
            addFloatingText("Cancelled", playerX, playerY - 46.0, UiTheme.TEXT_MUTED);
        }
    }

    @Override
    public void onChargeStage(int skillIndex, double ratio, int stage) {
        PlayerSkillTickSystem.playChargeAudio(actionSounds, actionRuntime, skillSlots, activeSkills, selectedShape,
                skillIndex, ratio, stage, this::showDevMessage);
    }

    @Override
    public void activateChargedSkill(int skillIndex, double aimX, double aimY, double chargeRatio) {
        activateSkillSlot(skillIndex, aimX, aimY, ChargedActionRuntime.boundedRatio(chargeRatio));
    }

    @Override
    public boolean isSkillBarAvailable(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= skillSlots.length || !isSkillUnlocked(slotIndex)) {
            return false;
        }
        return skillSlots[slotIndex].cooldownRemaining <= 0 && condition.stunTimer <= 0
                && sharedKeystones.canAffordColor(combatStats().passiveChromaticOverdraft, colorResource,
                        skillColorCost(slotIndex));
    }

    @Override
    public boolean isSkillReadyStateInitialized() {
        return skillReadyStateInitialized;
    }

    @Override
    public void setSkillReadyStateInitialized(boolean initialized) {
        skillReadyStateInitialized = initialized;
    }

    @Override
    public int skillReadyFlashTimer(int slotIndex) {
        return hasSkillReadySlot(slotIndex) ? skillReadyFlashTimers[slotIndex] : 0;
    }

    @Override
    public void setSkillReadyFlashTimer(int slotIndex, int frames) {
        if (hasSkillReadySlot(slotIndex)) {
            skillReadyFlashTimers[slotIndex] = frames;
        }
    }

    @Override
    public boolean skillWasAvailable(int slotIndex) {
        return hasSkillReadySlot(slotIndex) && skillWasAvailable[slotIndex];
    }

    @Override
    public void setSkillWasAvailable(int slotIndex, boolean available) {
        if (hasSkillReadySlot(slotIndex)) {
            skillWasAvailable[slotIndex] = available;
        }
    }

    @Override
    public void onCooldownReady(int slotIndex) {
        if (options.cooldownReadySounds && isSkillUnlocked(slotIndex)) {
            sfx.playPassivePointSound();
        }
    }

    @Override
    public boolean hasSkillReadySlot(int slotIndex) {
        return slotIndex >= 0 && slotIndex < ACTION_SLOT_CAPACITY && slotIndex < skillSlots.length;
    }

    // =====================================================================================
    // Skill activation: compile through ActionRuntimeGameSystem into entities
    // =====================================================================================

    /**
     * Fires one action slot: unlock, cooldown and colour checks, compile, entity creation, player
     * states and movement, colour spend (with the overdraft keystone), cooldown, and the shared
     * keystone, technique and echo follow-ups. A slot holding a shared technique fires that
     * technique instead. Returns whether anything fired.
     */
    boolean activateSkillSlot(int slot, double aimWorldX, double aimWorldY, double chargeRatio) {
        if (slot < 0 || slot >= skillSlots.length || slot >= ACTION_SLOT_CAPACITY || playerDefeated
                || skillActivationTick[slot] == gameTick + 1) {
            return false;
        }
        SharedTechniqueCatalog.Id technique = actionsWorkspace.sharedActionLoadout.techniqueInSlot(slot);
        if (technique != null) {
            return activateTechnique(technique, slot, aimWorldX, aimWorldY);
        }
        SkillSlot skill = skillSlots[slot];
        if (!isSkillUnlocked(slot) || skill.cooldownRemaining > 0) {
            return false;
        }
        CompiledCombatStats stats = combatStats();
        double cost = skillColorCost(slot);
        if (!sharedKeystones.canAffordColor(stats.passiveChromaticOverdraft, colorResource, cost)) {
            addFloatingText("Not enough Color", playerX, playerY - 52.0, CombatFeedback.COLOR_REGEN);
            return false;
        }
        ActiveSkill active = slot < activeSkills.length ? activeSkills[slot] : null;
        ActionRuntimeGameSystem.CompiledAction compiled = actionRuntime.compilePlayerAction(skill.actionId, active);
        if (!compiled.hasCommands()) {
            logMissingAction(compiled.actionId);
            return false;
        }
        double dirX = aimWorldX - playerX;
        double dirY = aimWorldY - playerY;
        double length = Math.hypot(dirX, dirY);
        if (length <= 0.001) {
            dirX = facingX;
            dirY = facingY;
        } else {
            dirX /= length;
            dirY /= length;
        }
        facePlayer(dirX, dirY);
        ActiveSkillBalanceConfig.SkillTuning tuning = ActiveSkillBalanceConfig.skill(skill.actionId);
        boolean critical = random.nextDouble() < critChance();
        currentSkillCritical = critical;
        double damage = ChargedActionRuntime.scaledDamage(tuning, strikeDamage(), chargeRatio)
                * (1.0 + stats.skillHitDamageBonus) * (critical ? critDamageMultiplier() : 1.0);
        String actionId = skill.actionId.name();
        List<SemanticActionEntity> entities = SemanticActionEntityFactory.createAll(compiled.commands,
                new PlayerActionContext(actionId, playerX, playerY, dirX, dirY, aimWorldX, aimWorldY, damage,
                        chargeRatio, ActiveSkillRuntime.hasModifier(activeSkills, slot, 0)));
        for (SemanticActionEntity entity : entities) {
            entity.critical = critical;
            makeRoomFor(entity);
        }
        semantics.addAll(entities);
        applyPlayerStateCommands(compiled.commands);
        executePlayerMovementCommands(compiled.commands, dirX, dirY);
        if (cost > 0.0) {
            double before = colorResource;
            SharedPassiveKeystoneRuntime.SpendResult spend = sharedKeystones.spendColor(stats.passiveChromaticOverdraft,
                    colorResource, cost, actionId, aimWorldX, aimWorldY, damage, skill.name, slot,
                    selectedShape.name(), skill.color, shapeColor(selectedShape));
            colorResource = Math.max(0.0, spend.remainingColor());
            double spent = Math.max(0.0, before - colorResource);
            starterKeystones.onColorSpent(this, spent, dirX, dirY, cost);
            if (stats.colorSpentShapeLeechPercent > 0.0 && spent > 0.0) {
                restoreShape(spent * stats.colorSpentShapeLeechPercent, "leech");
            }
        }
        skill.cooldownRemaining = skillCooldown(slot);
        skillActivationTick[slot] = gameTick + 1;
        actionSounds.playPlayerAction(selectedShape, compiled.commands, gameTick);
        sharedKeystones.repeatFromAfterimage(stats.passiveResidualSelf, gameTick, this, actionId, playerX, playerY,
                aimWorldX, aimWorldY, damage, compiled.commands);
        SemanticActionEntity conserved = sharedKeystones.plantConservedGeometry(stats.passiveConservationOfForm,
                aimWorldX, aimWorldY, dirX, dirY);
        if (conserved != null) {
            semantics.add(conserved);
        }
        sharedTechniques.onAuthoredActionReleased(level, aimWorldX, aimWorldY, damage, skill.color, techniqueContext);
        sharedTechniques.onAuthoredActionCompleted(level);
        if (stats.activeSkillEchoChance > 0.0 && random.nextDouble() < stats.activeSkillEchoChance) {
            double echoDamage = damage * (0.5 + stats.echoedSkillEffectivenessBonus);
            semantics.addAll(SemanticActionEntityFactory.createAll(compiled.commands,
                    new PlayerActionContext(actionId, playerX, playerY, dirX, dirY, aimWorldX, aimWorldY, echoDamage,
                            chargeRatio, false)));
            addFloatingText("Echo", playerX, playerY - 60.0, skill.color);
        }
        return true;
    }

    /** A shared technique on the action bar: only techniques with an active effect fire. */
    boolean activateTechnique(SharedTechniqueCatalog.Id technique, int slot, double aimWorldX, double aimWorldY) {
        SharedTechniqueRuntime.Activation activation = sharedTechniques.activate(technique, level, aimWorldX, aimWorldY,
                strikeDamage(), shapeColor(selectedShape), techniqueContext);
        if (activation.activated()) {
            skillActivationTick[slot] = gameTick + 1;
        }
        return activation.activated();
    }

    /** APPLY_STATE commands without a visual body become stacks on the player (guard, haste, ...). */
    void applyPlayerStateCommands(List<ActionRuntimeCommand> commands) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.APPLY_STATE) {
                continue;
            }
            String key = PlayerSemanticStateService.stateKey(command);
            if (!key.isBlank()) {
                semanticStates.updateStacking(key, command);
            }
        }
    }

    /** Blink commands teleport to the nearest open point; other MOVE_ACTOR commands start a dash. */
    void executePlayerMovementCommands(List<ActionRuntimeCommand> commands, double dirX, double dirY) {
        SemanticMovementExecutor.execute(commands, new SemanticMovementExecutor.Context() {
            @Override public double aimX() { return dirX; }
            @Override public double aimY() { return dirY; }
            @Override
            public void blink(double directionX, double directionY, double distance, ActionRuntimeCommand command) {
                double[] open = nearestOpenWorldPoint(playerX + directionX * distance, playerY + directionY * distance,
                        playerRadius);
                playerX = open[0];
                playerY = open[1];
                gameWorld.playerX = playerX;
                gameWorld.playerY = playerY;
            }
            @Override
            public void record(String componentId, double progress) {
                profiler.recordFlowPhase("tick.player.movement." + componentId, (long) progress);
            }
        });
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.MOVE_ACTOR
                    || "blink".equals(command.componentId) || "blink".equals(command.parameters().get("motion"))) {
                continue;
            }
            int frames = Math.max(1, SemanticMovementExecutor.intParam(command, "duration", DASH_DURATION_TICKS));
            double distance = parseDouble(command.parameters().get("distance"),
                    parseDouble(command.parameters().get("length"), 0.0));
            if (distance > 0.0 && movement.dashVelocityTimer <= 0) {
                movement.beginDash(dirX, dirY, distance / frames, frames, false);
            }
        }
    }

    static double parseDouble(String text, double fallback) {
        try {
            return text == null || text.isBlank() ? fallback : Double.parseDouble(text.trim());
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /** SemanticActionEntityFactory.Context of a player-owned cast, scaled by the build. */
    final class PlayerActionContext implements SemanticActionEntityFactory.Context {
        private final String actionId;
        private final double originX;
        private final double originY;
        private final double aimX;
        private final double aimY;
        private final double targetX;
        private final double targetY;
        private final double damage;
        private final double chargeRatio;
        private final boolean focused;

        PlayerActionContext(String actionId, double originX, double originY, double aimX, double aimY,
                double targetX, double targetY, double damage, double chargeRatio, boolean focused) {
            this.actionId = actionId;
            this.originX = originX;
            this.originY = originY;
            this.aimX = aimX;
            this.aimY = aimY;
            this.targetX = targetX;
            this.targetY = targetY;
            this.damage = damage;
            this.chargeRatio = chargeRatio;
            this.focused = focused;
        }

        @Override public String actionId() { return actionId; }
        @Override public ShapeChoice selectedShape() { return selectedShape; }
        @Override public double playerX() { return originX; }
        @Override public double playerY() { return originY; }
        @Override public double aimX() { return aimX; }
        @Override public double aimY() { return aimY; }
        @Override public double targetX() { return targetX; }
        @Override public double targetY() { return targetY; }
        @Override public double damage() { return damage; }
        @Override public double chargeRatio() { return chargeRatio; }
        @Override public boolean focusedBasic() { return focused; }
        @Override public boolean reinforcedGuard() { return semanticStates.count("guard") > 0; }
        @Override public int semanticStackCount(String statusId) { return semanticStates.count(statusId); }
        @Override public int scaledProjectileDuration(int duration) {
            return Math.max(1, (int) Math.round(scaledDuration(duration) * (1.0 + combatStats().projectileDurationBonus)));
        }
        @Override public int scaledProjectileRadius(int radius) {
            return Math.max(1, (int) Math.round(radius * (1.0 + combatStats().projectileSizeBonus)));
        }
        @Override public double scaledProjectileSpeed(double speed) {
            return speed * (1.0 + combatStats().projectileSpeedBonus);
        }
        @Override public int scaledArea(int radius) { return GamePanel.this.scaledArea(radius); }
        @Override public int scaledDuration(int duration) { return GamePanel.this.scaledDuration(duration); }
        @Override public double scaledDotDamage(double value) { return GamePanel.this.scaledDotDamage(value); }
    }

    // =====================================================================================
    // ActiveActionSemanticIndex.Source (ActiveSkillMetadataService.Source is served by the
    // members above plus selectedShape(), skillSlots() and activeSkills())
    // =====================================================================================

    @Override
    public int slotCount() {
        return skillSlots.length;
    }

    @Override
    public boolean slotUnlocked(int index) {
        return isSkillUnlocked(index);
    }

    @Override
    public ActiveSkillBalanceConfig.ActiveSkillId actionId(int index) {
        return index >= 0 && index < skillSlots.length ? skillSlots[index].actionId : null;
    }

    @Override
    public ActiveSkill activeSkill(int index) {
        return index >= 0 && index < activeSkills.length ? activeSkills[index] : null;
    }

    @Override
    public ActionRuntimeGameSystem runtime() {
        return actionRuntime;
    }

    /** The slot's own unlock level from the balance config. */
    public boolean isSkillUnlocked(int skillId) {
        return ActiveSkillRuntime.isUnlocked(level, skillSlots, skillId);
    }

    // =====================================================================================
    // PassiveSemanticTriggerService.Source / PassiveCombatEntityRuntimeService.Source
    // =====================================================================================

    @Override
    public ActionRuntimeGameSystem.CompiledAction compileAction(String actionId) {
        return actionRuntime.compileAction(ActionComponentBalanceConfig.OwnerType.PASSIVE,
                ActionComponentBalanceConfig.GLOBAL_OWNER_ID, actionId);
    }

    @Override
    public SemanticActionEntityFactory.Context entityContext(String actionId, double x, double y, double directionX,
            double directionY, double baseDamage) {
        return new PlayerActionContext(actionId, x, y, directionX, directionY, Double.NaN, Double.NaN, baseDamage, 1.0,
                false);
    }

    @Override
    public void addOrbitingFacet(OrbitingFacet facet) {
        if (facet != null) {
            passiveCombat().addOrbitingFacet(facet);
        }
    }

    /** Passive status procs: sunder, slow, mark, stun and bleed go through the enemy status service. */
    @Override
    public void applyStatus(Enemy target, String statusId, int durationFrames) {
        if (target == null || target.dead || statusId == null || durationFrames <= 0) {
            return;
        }
        CompiledCombatStats stats = combatStats();
        switch (statusId.trim().toLowerCase(Locale.ROOT)) {
            case "sunder" -> enemyStatus.applySunder(target,
                    (int) Math.round(durationFrames * (1.0 + stats.sunderDurationBonus + stats.statusDurationBonus)));
            case "slow" -> enemyStatus.applySlow(target,
                    (int) Math.round(durationFrames * (1.0 + stats.slowDurationBonus + stats.statusDurationBonus)));
            case "mark" -> enemyStatus.applyMark(target,
                    (int) Math.round(durationFrames * (1.0 + stats.markDurationBonus + stats.statusDurationBonus)));
            case "stun" -> enemyStatus.applyStun(target, durationFrames);
            case "bleed" -> enemyStatus.applyBleed(target, scaledDotDamage(strikeDamage() * 0.12),
                    (int) Math.round(durationFrames * (1.0 + stats.bleedDurationBonus)));
            default -> logMissingAction("status:" + statusId);
        }
    }

    @Override
    public int forkBudget() {
        return combatStats().projectileForkAdditionalTimes;
    }

    @Override
    public int chainBudget() {
        return combatStats().projectileChainAdditionalTimes;
    }

    @Override
    public int ricochetBudget() {
        return combatStats().projectileRicochetAdditionalTimes;
    }

    @Override
    public void logMissingAction(String actionId) {
        showDevMessage("Missing action recipe: " + actionId);
    }

    @Override
    public double activeSkillBaseDamage() {
        return strikeDamage() * (1.0 + combatStats().skillHitDamageBonus);
    }

    @Override
    public boolean currentSkillCritical() {
        return currentSkillCritical;
    }

    @Override
    public int activeSemanticProjectileCount() {
        return semantics.entityCount(SemanticActionEntity.Kind.PROJECTILE, false);
    }

    @Override
    public int maxPlayerProjectiles() {
        return MAX_PLAYER_PROJECTILES;
    }

    @Override
    public int maxRetaliationProjectilesPerTick() {
        return Math.max(1, MAX_PLAYER_PROJECTILE_SPAWNS_PER_TICK / 6);
    }

    @Override
    public void collectNearbyEnemies(List<Enemy> output, double x, double y, double radius) {
        output.clear();
        combat.runtime.worldSpatialIndex.nearbyEnemies(output, gameWorld.enemies, worldWidth(), worldHeight(), x, y,
                radius);
    }

    @Override
    public double enemyTargetRadius(Enemy enemy) {
        return enemy == null ? 0.0 : enemy.size / 2.0;
    }

    /** PassiveCombatEntityRuntimeService's void hit: the full player-hit pipeline of area C. */
    @Override
    public void damageEnemy(Enemy enemy, double damage) {
        if (enemy != null && !enemy.dead && damage > 0.0) {
            damageEnemy(enemy, damage, false, false);
        }
    }

    @Override
    public void addKeywordText(double x, double y, String text, Color color) {
        combat.runtime.floatingTexts.add(new FloatingText(x, y, text, color, 48, -0.55));
    }

    /**
     * The passive reactions to a player hit: starter keystones and the on-hit status procs.
     * Area C's damage pipeline calls this for every hit the player deals.
     */
    void onPlayerHitEnemy(Enemy enemy, double damage) {
        if (enemy == null || damage <= 0.0) {
            return;
        }
        boolean previous = starterKeystoneDamageResolving;
        starterKeystoneDamageResolving = true;
        try {
            starterKeystones.onPlayerHitEnemy(this, enemy, damage);
        } finally {
            starterKeystoneDamageResolving = previous;
        }
        CompiledCombatStats stats = combatStats();
        triggerStatusProc("sunder", enemy, stats.onHitSunderChance, 180);
        triggerStatusProc("slow", enemy, stats.onHitSlowChance, 120);
        triggerStatusProc("mark", enemy, stats.onHitMarkChance, 240);
        if (stats.damageShapeLeechPercent > 0.0) {
            restoreShape(damage * stats.damageShapeLeechPercent * Math.max(0.1, stats.leechEffectivenessMultiplier + 1.0),
                    "leech");
        }
        if (stats.damageColorLeechPercent > 0.0) {
            restoreColor(damage * stats.damageColorLeechPercent);
        }
        condition.onHitMovementTimer = Math.max(condition.onHitMovementTimer, stats.onHitMovementSpeedBonus > 0 ? 90 : 0);
    }

    void triggerStatusProc(String statusId, Enemy enemy, double chance, int durationFrames) {
        if (chance > 0.0) {
            passiveTriggers.triggerStatus(this, new PassiveSemanticTriggerService.StatusProcRequest(statusId, enemy, chance,
                    random.nextDouble(), durationFrames));
        }
    }

    /** Area C calls this when the player's hit defeats an enemy (facet summons). */
    void onPlayerDefeatedEnemy(Enemy enemy) {
        if (enemy != null) {
            passiveCombat().onEnemyDefeated(this, enemy);
            sharedKeystones.clearTarget(enemy);
        }
    }

    /**
     * Area C calls this with the damage the player actually took: starter keystones react, and the
     * retaliation shards of the build are released (shielded hits add the shield shards).
     */
    void onPlayerDamaged(double actualDamage, double hitX, double hitY, boolean shielded) {
        if (actualDamage <= 0.0) {
            return;
        }
        starterKeystones.onPlayerDamaged(this, (int) Math.round(actualDamage), hitX, hitY);
        CompiledCombatStats stats = combatStats();
        int shards = stats.retaliationShardReleaseCount + (shielded ? stats.shieldedRetaliationShardCount : 0);
        if (shards > 0) {
            passiveCombat().releaseRetaliation(this, playerX, playerY, Math.max(actualDamage, activeSkillBaseDamage()),
                    shielded ? PassiveCombatEntityRuntimeService.RetaliationSource.SHIELD
                            : PassiveCombatEntityRuntimeService.RetaliationSource.HIT, shards);
        }
    }

    // =====================================================================================
    // SharedPassiveKeystoneRuntime.Source
    // =====================================================================================

    @Override
    public List<SemanticActionEntity> createActionEntities(String id, double playerX, double playerY, double targetX,
            double targetY, double rawMouseX, double rawMouseY, double power, List<ActionRuntimeCommand> commands) {
        double dx = targetX - playerX;
        double dy = targetY - playerY;
        double length = Math.hypot(dx, dy);
        if (length <= 0.001) {
            dx = rawMouseX - playerX;
            dy = rawMouseY - playerY;
            length = Math.hypot(dx, dy);
        }
        double dirX = length <= 0.001 ? facingX : dx / length;
        double dirY = length <= 0.001 ? facingY : dy / length;
        return SemanticActionEntityFactory.createAll(commands,
                new PlayerActionContext(id, playerX, playerY, dirX, dirY, targetX, targetY, power, 1.0, false));
    }

    @Override
    public void addEntities(List<SemanticActionEntity> entities) {
        if (entities != null && !entities.isEmpty()) {
            semantics.addAll(entities);
        }
    }

    // =====================================================================================
    // StarterKeystoneRuntimeService.Source (the members shared with SemanticWorldInteractorService
    // -- resolveKeystonePulse, addKeystonePulse, addFloatingText, addScreenShake, playKeystoneImpact,
    // spawnSemanticProjectile -- are area B's)
    // =====================================================================================

    /** Guard stacks on the player are the keystones' defensive stacks. */
    @Override
    public int defensiveStackCount() {
        return semanticStates.count("guard");
    }

    /** True while a keystone reaction is resolving a hit, so keystone damage cannot re-trigger keystones. */
    @Override
    public boolean isKeystoneDamageResolving() {
        return starterKeystoneDamageResolving;
    }

    @Override
    public void pushEnemiesNearPlayer(double radius, double push) {
        collectNearbyEnemies(areaDEnemyBuffer, playerX, playerY, radius + 48.0);
        for (Enemy enemy : areaDEnemyBuffer) {
            double dx = enemy.x - playerX;
            double dy = enemy.y - playerY;
            double distance = Math.hypot(dx, dy);
            if (enemy.dead || distance > radius + enemy.size / 2.0 || distance <= 0.001) {
                continue;
            }
            double strength = push * 6.0 * (1.0 - Math.min(1.0, distance / Math.max(1.0, radius + enemy.size / 2.0)) * 0.5);
            placeEnemyNear(enemy, enemy.x, enemy.y, Math.atan2(dy, dx), strength);
        }
    }

    /** Turns hostile projectiles near the player around; returns how many were reflected. */
    @Override
    public int reflectEnemyProjectilesNearPlayer(double radius, int maxReflects) {
        int reflected = 0;
        for (SemanticActionEntity entity : semantics.projectiles()) {
            if (reflected >= maxReflects) {
                break;
            }
            if (!entity.hostileToPlayer || entity.life <= 0
                    || Math.hypot(entity.x - playerX, entity.y - playerY) > radius + entity.radius) {
                continue;
            }
            entity.hostileToPlayer = false;
            entity.sourceEnemy = null;
            entity.dx = -entity.dx;
            entity.dy = -entity.dy;
            entity.damage = Math.max(entity.damage, strikeDamage() * 0.5);
            entity.life = Math.max(entity.life, 30);
            reflected++;
        }
        return reflected;
    }

    /** Spawns a passive action recipe (for example PASSIVE_IRON_WAKE) at the given point. */
    @Override
    public void spawnSemanticAction(String event, double targetX, double targetY, double directionX, double directionY,
            double power) {
        ActionRuntimeGameSystem.CompiledAction compiled = compileAction(event);
        if (!compiled.hasCommands()) {
            logMissingAction(event);
            return;
        }
        semantics.addAll(SemanticActionEntityFactory.createAll(compiled.commands,
                new PlayerActionContext(event, targetX, targetY, directionX, directionY, targetX, targetY, power, 1.0,
                        false)));
    }

    @Override
    public void addTerrainBlock(double x, double y, double normalX, double normalY, int life, int width, int solidity,
            double cargo, Color color, String key, String primitive, String label) {
        world.semanticInteractors.addTerrainBlock(x, y, normalX, normalY, life, width, solidity, color, key, primitive,
                label);
    }

    @Override
    public void addRefractionContract(double x1, double y1, double x2, double y2, int life, int charges, int diffraction,
            Color color, String chargeId, String quality, String label, String tag) {
        world.semanticInteractors.addRefractionContract(x1, y1, x2, y2, life, charges, diffraction, color, chargeId,
                quality, label, tag);
    }

    @Override
    public void addRefractionNode(double x, double y, double normalX, double normalY, int life, int charges, Color color,
            String chargeId, String quality, String label, String tag, int chainRange, int diffractionPasses,
            double diffractionDamageMultiplier) {
        world.semanticInteractors.addRefractionNode(x, y, normalX, normalY, life, charges, color, chargeId, quality,
                label, tag, chainRange, diffractionPasses, diffractionDamageMultiplier);
    }

    @Override
    public void addSpatialGate(double x, double y, double normalX, double normalY, int life, int tether, Color color,
            String chargeId, String quality, int charges) {
        world.semanticInteractors.addSpatialGate(x, y, normalX, normalY, life, tether, color, chargeId, quality, charges);
    }

    @Override
    public void restoreColor(double amount) {
        if (amount <= 0.0) {
            return;
        }
        SharedPassiveKeystoneRuntime.RecoveryResult recovery =
                sharedKeystones.recoverColor(combatStats().passiveChromaticOverdraft, amount);
        if (recovery.release() != null) {
            semantics.add(recovery.release());
        }
        colorResource = Math.min(maxColor(), colorResource + recovery.remainingRecovery());
    }

    /** Healing is blocked while suppressed and raised by the skill-healing bonus. */
    @Override
    public void restoreShape(double amount, String effect) {
        if (amount <= 0.0 || condition.healingSuppressionTimer > 0) {
            return;
        }
        double healed = amount * (1.0 + ("regen".equals(effect) ? 0.0 : combatStats().skillHealingBonus));
        double before = shapeResource;
        shapeResource = Math.min(maxShape(), shapeResource + healed);
        int whole = (int) Math.floor(shapeResource - before);
        if (whole > 0 && options.showShapeRegenNumbers) {
            combat.runtime.floatingTexts.add(CombatFeedback.shapeRegen(playerX - 18, playerY - 46, whole));
        }
    }

    @Override
    public boolean hasTemporaryShield() {
        return condition.temporaryShield > 0.0 && condition.temporaryShieldTimer > 0;
    }

    /** Shields stack up to half of max shape, scaled by the shield capacity bonus; the longer timer wins. */
    @Override
    public void grantTemporaryShield(double amount, int ttl) {
        if (amount <= 0.0 || ttl <= 0) {
            return;
        }
        double cap = maxShape() * 0.5 * (1.0 + combatStats().shieldCapacityBonus);
        condition.temporaryShield = Math.min(cap, condition.temporaryShield + amount * (1.0 + combatStats().barrierEfficiency));
        condition.temporaryShieldTimer = Math.max(condition.temporaryShieldTimer, ttl);
    }

    /** The player's own (friendly) semantic fields. */
    List<SemanticActionEntity> friendlyFields() {
        List<SemanticActionEntity> fields = new ArrayList<>();
        for (SemanticActionEntity field : semantics.fields()) {
            if (!field.hostileToPlayer && field.life > 0) {
                fields.add(field);
            }
        }
        return fields;
    }

    @Override
    public int friendlyFieldCount() {
        return friendlyFields().size();
    }

    @Override
    public boolean playerInFriendlyField() {
        for (SemanticActionEntity field : friendlyFields()) {
            if (Math.hypot(field.x - playerX, field.y - playerY) <= Math.max(field.radius, 1) + playerRadius) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean enemyInFriendlyField(Enemy enemy) {
        if (enemy == null) {
            return false;
        }
        for (SemanticActionEntity field : friendlyFields()) {
            if (Math.hypot(field.x - enemy.x, field.y - enemy.y) <= Math.max(field.radius, 1) + enemy.size / 2.0) {
                return true;
            }
        }
        return false;
    }

    /** Every friendly field pulses: enemies within its radius plus the pulse radius take the intensity as damage. */
    @Override
    public void pulseFriendlyFields(double intensity, int radius, Color color) {
        for (SemanticActionEntity field : friendlyFields()) {
            int reach = Math.max(field.radius, 1) + Math.max(0, radius);
            damageEnemiesInRadius(field.x, field.y, reach, intensity);
            addKeystonePulse(field.x, field.y, reach, 22, color, selectedShape.name());
        }
    }

    /** Enemies on a friendly field's edge take damage and are pushed back out of it. */
    @Override
    public void applyFriendlyFieldBoundaries(double intensity, int radius, double knockback, Color color) {
        for (SemanticActionEntity field : friendlyFields()) {
            int edge = Math.max(field.radius, 1);
            collectNearbyEnemies(areaDEnemyBuffer, field.x, field.y, edge + radius + 48.0);
            for (Enemy enemy : List.copyOf(areaDEnemyBuffer)) {
                double distance = Math.hypot(enemy.x - field.x, enemy.y - field.y);
                if (enemy.dead || Math.abs(distance - edge) > radius + enemy.size / 2.0) {
                    continue;
                }
                damageEnemy(enemy, intensity);
                placeEnemyNear(enemy, enemy.x, enemy.y, Math.atan2(enemy.y - field.y, enemy.x - field.x), knockback * 4.0);
            }
            addKeystonePulse(field.x, field.y, edge, 16, color, selectedShape.name());
        }
    }

    /** Fungal damage hits every enemy in the radius and slows it for the status duration. */
    @Override
    public void applyFungalDamage(double x, double y, int radius, double damage, int statusDuration, Color color) {
        for (Enemy enemy : damageEnemiesInRadius(x, y, radius, scaledDotDamage(damage))) {
            applyStatus(enemy, "slow", statusDuration);
        }
        spawnParticles(x, y, color, 6);
    }

    /** Damages the living enemies within radius of the point; returns those it hit. */
    List<Enemy> damageEnemiesInRadius(double x, double y, double radius, double damage) {
        List<Enemy> hit = new ArrayList<>();
        if (damage <= 0.0) {
            return hit;
        }
        collectNearbyEnemies(areaDEnemyBuffer, x, y, radius + 64.0);
        for (Enemy enemy : List.copyOf(areaDEnemyBuffer)) {
            if (!enemy.dead && Math.hypot(enemy.x - x, enemy.y - y) <= radius + enemy.size / 2.0) {
                damageEnemy(enemy, damage);
                hit.add(enemy);
            }
        }
        return hit;
    }

    /** Drifting spore motes in two colours, spread over the radius (count), more with intensity. */
    @Override
    public void spawnSporeParticles(double x, double y, int count, Color primary, Color secondary, int size,
            double intensity) {
        int motes = Math.max(1, Math.min(32, (int) Math.round(size * (0.5 + Math.max(0.0, intensity)))));
        for (int i = 0; i < motes; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = random.nextDouble() * Math.max(4, count);
            double speed = 0.3 + random.nextDouble() * (0.8 + intensity);
            combat.runtime.enemyHitParticles.add(new EnemyHitParticle(x + Math.cos(angle) * distance,
                    y + Math.sin(angle) * distance, Math.cos(angle) * speed, Math.sin(angle) * speed - 0.2,
                    2 + random.nextDouble() * 2.5, 24 + random.nextInt(18), i % 2 == 0 ? primary : secondary));
        }
    }

    @Override
    public void applyTemporaryState(String key, int stacks, int duration) {
        semanticStates.addStacks(key, Math.max(1, stacks), Math.max(1, stacks), Math.max(1, duration));
    }

    @Override
    public boolean isShapeAndColorFull() {
        return isShapeFull() && isColorFull();
    }

    @Override
    public boolean isShapeFull() {
        return shapeResource >= maxShape() - 0.001;
    }

    @Override
    public boolean isColorFull() {
        return colorResource >= maxColor() - 0.001;
    }

    @Override
    public void notifyMovementChargeReady(String label, int currentCharges, int maxCharges) {
        addFloatingText(label + " " + currentCharges + "/" + maxCharges, playerX, playerY - 70.0,
                new Color(118, 204, 255));
        sfx.playPassivePointSound();
    }

    @Override
    public void playNetworkPulseSound(boolean major) {
        sfx.playResonantImpactSound(major ? 196.0 : 294.0, major ? 320 : 180, major ? 0.45 : 0.7, 0.35, major ? 0.8 : 0.5);
    }

    @Override
    public void sustainCue(SfxCueId id, boolean active) {
        sfx.sustainCue(id, active);
    }

    // =====================================================================================
    // SharedTechniqueRuntime.CombatContext (inner adapter: damageEnemy/damageBoss return double here,
    // void on PassiveCombatEntityRuntimeService.Source and CombatHazardRuntime.Context; report 1.4)
    // =====================================================================================

    final class TechniqueCombatContext implements SharedTechniqueRuntime.CombatContext {
        @Override
        public List<SemanticActionEntity> semanticEntities() {
            return semantics.activeEntities();
        }

        @Override
        public void nearbyEnemies(List<Enemy> buffer, double x, double y, double range) {
            collectNearbyEnemies(buffer, x, y, range);
        }

        @Override
        public double damageEnemy(Enemy enemy, double damage) {
            return enemy == null || enemy.dead ? 0.0 : GamePanel.this.damageEnemy(enemy, damage, false, false);
        }

        /** A technique payload hits like its source entity: damage plus the entity's on-hit status. */
        @Override
        public void applyEnemyPayload(SemanticActionEntity entity, Enemy enemy, double damage) {
            double dealt = damageEnemy(enemy, damage);
            if (dealt > 0.0 && entity != null && entity.critical) {
                applyStatus(enemy, "mark", 90);
            }
        }

        @Override
        public boolean bossWithin(double x, double y, double range) {
            return boss != null && !bossDefeated && Math.hypot(boss.x - x, boss.y - y) <= range + boss.size / 2.0;
        }

        @Override
        public double damageBoss(double damage) {
            if (boss == null || bossDefeated || damage <= 0.0) {
                return 0.0;
            }
            double before = boss.shapeValue;
            GamePanel.this.damageBoss(damage);
            return Math.max(0.0, before - (boss == null ? 0.0 : boss.shapeValue));
        }

        @Override
        public void applyBossPayload(SemanticActionEntity entity, double damage) {
            damageBoss(damage);
        }

        /** The authored pulse is compiled into player entities at the pulse point. */
        @Override
        public boolean emitSemanticPulse(List<ActionRuntimeCommand> commands, double x, double y, int range, double damage,
                Color color) {
            if (commands == null || commands.isEmpty()) {
                return false;
            }
            List<SemanticActionEntity> entities = SemanticActionEntityFactory.createAll(commands,
                    new PlayerActionContext("SHARED_PULSE", x, y, facingX, facingY, x, y, damage, 1.0, false));
            semantics.addAll(entities);
            return !entities.isEmpty();
        }

        @Override
        public boolean chance(double probability) {
            return random.nextDouble() < probability;
        }

        @Override
        public void addPulse(double x, double y, int radius, int life, Color color) {
            addKeystonePulse(x, y, radius, life, color, selectedShape.name());
        }

        @Override
        public void addFeedback(double x, double y, String text, Color color) {
            addFloatingText(text, x, y, color);
        }

        @Override
        public void playResonanceSound(int pulseCount) {
            sfx.playResonantImpactSound(220.0 + pulseCount * 40.0, 220, 0.6, 0.3, Math.min(1.0, 0.4 + pulseCount * 0.1));
        }
    }

    // =====================================================================================
    // PlayerResourceRecoverySystem.Source
    // =====================================================================================

    /** One regeneration pulse a second, shortened by the tick-interval passives (never below 15 frames). */
    @Override
    public int regenTickFrames() {
        return Math.max(15, (int) Math.round(BASE_REGEN_TICK_FRAMES
                - combatStats().regenTickIntervalReductionSeconds * 60.0));
    }

    @Override
    public int healingSuppressionTimer() {
        return condition.healingSuppressionTimer;
    }

    @Override
    public double shapeValue() {
        return shapeResource;
    }

    @Override
    public void setShapeValue(double value) {
        shapeResource = Math.max(0.0, Math.min(maxShape(), value));
    }

    @Override
    public double colorValue() {
        return colorResource;
    }

    @Override
    public void setColorValue(double value) {
        colorResource = Math.max(0.0, Math.min(maxColor(), value));
    }

    /** Shape restored by one pulse: per-second rate times the pulse length, raised by the tick bonus. */
    @Override
    public double shapeRegenPerTick() {
        double perPulse = shapeRegenPerSecond() * regenTickFrames() / 60.0;
        return perPulse * (1.0 + combatStats().shapeRegenTickBonus);
    }

    @Override
    public double colorRegenPerTick() {
        double perPulse = colorRegenPerSecond() * regenTickFrames() / 60.0;
        return perPulse * (1.0 + combatStats().colorRegenTickBonus);
    }

    @Override
    public boolean showShapeRegenNumbers() {
        return options.showShapeRegenNumbers;
    }

    @Override
    public boolean showColorRegenNumbers() {
        return options.showColorRegenNumbers;
    }

    // =====================================================================================
    // Progression: experience, levels and points
    // =====================================================================================

    public int experienceToNextLevel() {
        return GameplayBalanceModel.experienceToNextLevel(level);
    }

    public boolean isLevelCapped() {
        return level >= LEVEL_CAP;
    }

    /** Passive points not yet spent on the board. */
    public int availableSkillPoints() {
        return Math.max(0, unspentSkillPoints);
    }

    /** Glyph socket points not yet spent on actions. */
    public int availableActiveModifierPoints() {
        return Math.max(0, activeSkillPoints);
    }

    /**
     * Adds experience and levels up as often as it covers the next requirement; at the level cap
     * experience stops accumulating.
     */
    void gainExperience(int amount) {
        if (amount <= 0 || isLevelCapped()) {
            return;
        }
        experience += amount;
        while (!isLevelCapped() && experience >= experienceToNextLevel()) {
            experience -= experienceToNextLevel();
            levelUp();
        }
        if (isLevelCapped()) {
            experience = 0L;
        }
    }

    /**
     * A level grants one passive point and one glyph socket point, refills shape and colour,
     * announces every action slot that unlocks at the new level, and plays the level burst.
     */
    void levelUp() {
        level++;
        unspentSkillPoints++;
        activeSkillPoints++;
        invalidateBuild();
        refreshCombatStats();
        shapeResource = maxShape;
        colorResource = maxColor;
        combat.runtime.levelBursts.add(new LevelBurst(playerX, playerY, "Level " + level, level % 5 == 0, 90));
        playLevelUpSound();
        for (int slot = 0; slot < skillSlots.length; slot++) {
            if (ActiveSkillRuntime.unlockLevel(skillSlots, slot) == level) {
                TutorialService.Result unlock = tutorial.registerActionUnlock(true, skillSlots[slot].name,
                        skillSlots[slot].input, level);
                if (unlock.hasNotification()) {
                    showStatus(Text.f("tutorial.skillUnlocked.title", skillSlots[slot].name));
                }
            }
        }
        skillReadyStateInitialized = false;
    }

    /** Level 1, no points, and resources from the shape's build. */
    @Override
    public void resetProgression() {
        level = 1;
        experience = 0L;
        unspentSkillPoints = 0;
        activeSkillPoints = 0;
        run.clearStoryRunState();
        activatedPassivePortRoutes.clear();
        playerDefeated = false;
        semanticStates.clear();
        invalidateBuild();
        refreshCombatStats();
        shapeResource = maxShape;
        colorResource = maxColor;
    }

    /**
     * The shape's board, action slots and actions, with the
     * root purchased, and every per-run action system reset.
     */
    @Override
    public void initializeSkills() {
        skillTree = PassiveTreeFactory.createSkillTree(selectedShape);
        skillSlots = CharacterBuildSupport.createSkillLoadout(selectedShape);
        activeSkills = CharacterBuildSupport.createActiveSkills(selectedShape);
        progressionLoad.restorePurchasedPassives("", this);
        passiveBoard.refreshModuleActivations(this);
        actionsWorkspace.selectedSkill = 0;
        actionsWorkspace.selectedModifier = -1;
        actionsWorkspace.sharedActionLoadout.clear();
        passiveWorkspace.selectedNode = 0;
        passiveWorkspace.resetViewport();
        passiveWorkspace.pendingPortRoute.clear();
        passiveWorkspace.pendingPortRouteConfirmation = null;
        java.util.Arrays.fill(skillReadyFlashTimers, 0);
        java.util.Arrays.fill(skillWasAvailable, false);
        java.util.Arrays.fill(skillActivationTick, 0L);
        skillReadyStateInitialized = false;
        heldActions.clear();
        resourceRecovery.reset();
        starterKeystones.clear();
        sharedKeystones.clear();
        sharedTechniques.reset();
        sharedTechniqueGlyphs.clear();
        passiveCombat().reset();
        movement.dashCooldown = 0;
        invalidateBuild();
    }

    // =====================================================================================
    // PassiveBoardController.Source (skillTree() and selectedShape() are already on GamePanel)
    // =====================================================================================

    @Override
    public Set<String> activatedPassivePortRoutes() {
        return activatedPassivePortRoutes;
    }

    // =====================================================================================
    // CharacterBuildState.MutationTarget (applyQueuedMutations drains these each tick; the UI
    // submits through submitBuildMutation so single player and peers take the same path).
    // The gear mutations (equipInventoryItemToSlot, moveEquippedGearToBag/ToSlot, applyHeldGearMod*)
    // are area E's public methods, which satisfy this interface.
    // =====================================================================================

    /**
     * Queues the mutation while a shared session is walking; otherwise applies it now. Queued
     * commands name the next tick: the running step has already drained the current one.
     */
    void submitBuildMutation(dev.branolio.simulation.PlayerBuildCommand.Kind kind, int primary, int secondary,
            int tertiary, Runnable applyNow) {
        // A replica's edit goes to the host, which applies it to its body and republishes the build.
        if (multiplayerReplicaActive() && !multiplayer.sendBuildMutation(kind, "", "", primary, secondary, tertiary, true)) {
            return;
        }
        if (!build.deferSharedMutation(authoritativeSessionActive(), gameTick + 1, kind, primary, secondary, tertiary, true)) {
            applyNow.run();
        }
    }

    /** True while bots or peers share the authoritative simulation, so build commands go through its buffer. */
    boolean authoritativeSessionActive() {
        return bots.connectedCount() > 0;
    }

    @Override
    public void buySkillNode(int nodeIndex) {
        if (nodeIndex < 0 || nodeIndex >= skillTree.length) {
            return;
        }
        PrimaryStat attunement = passiveWorkspace.socketAttunementFor(skillTree[nodeIndex]);
        PassiveBoardController.NodePurchaseResult result =
                passiveBoard.purchaseNode(this, nodeIndex, availableSkillPoints(), attunement);
        if (result == PassiveBoardController.NodePurchaseResult.NONE) {
            return;
        }
        unspentSkillPoints = Math.max(0, unspentSkillPoints - 1);
        passiveWorkspace.activationNode = nodeIndex;
        passiveWorkspace.activationMajor = result == PassiveBoardController.NodePurchaseResult.MODULE_MAJOR;
        passiveWorkspace.activationUntil = gameTick + 45;
        if (passiveWorkspace.activationMajor) {
            sfx.playPassiveMajorActivateSound();
        } else {
            sfx.playPassiveNodeApplySound();
        }
        invalidateBuild();
    }

    @Override
    public void refundPassiveBranch(int color) {
        PassiveBoardController.RefundResult refund = passiveBoard.refundNodeBranch(this, color);
        if (refund.changed()) {
            unspentSkillPoints += refund.pointsRefunded();
            invalidateBuild();
        }
    }

    @Override
    public void refundAllPassivesNow() {
        PassiveBoardController.RefundResult refund = passiveBoard.refundAll(this);
        if (refund.changed()) {
            unspentSkillPoints += refund.pointsRefunded();
            passiveWorkspace.refundAllConfirmUntil = 0L;
            invalidateBuild();
        }
    }

    /** Routes a port: pattern = owner node id of the start port, colorId = owner node id of the end port. */
    @Override
    public void applyPassivePortRoute(String patternId, int portIndex, String colorId, int lane) {
        PassivePortRouteSpec spec = new PassivePortRouteSpec(patternId, portIndex, colorId, lane, null);
        if (passiveBoard.activatePortRoute(this, spec, availableSkillPoints())) {
            unspentSkillPoints = Math.max(0, unspentSkillPoints - 1);
            passiveWorkspace.pendingPortRouteConfirmation = null;
            sfx.playPassivePortLinkSound();
            invalidateBuild();
        }
    }

    List<ActionRuntimeCommand> reachableCommands(int skillIndex) {
        if (skillIndex < 0 || skillIndex >= skillSlots.length) {
            return List.of();
        }
        return actionRuntime.compilePlayerAction(skillSlots[skillIndex].actionId,
                skillIndex < activeSkills.length ? activeSkills[skillIndex] : null).commands;
    }

    @Override
    public void openActiveGlyphSocket(int favoriteSlot) {
        int cost = ActiveGlyphController.nextSocketCost(activeSkills, favoriteSlot, reachableCommands(favoriteSlot), level);
        if (ActiveGlyphController.openSocket(activeSkills, favoriteSlot, isSkillUnlocked(favoriteSlot),
                availableActiveModifierPoints(), reachableCommands(favoriteSlot), level)) {
            activeSkillPoints = Math.max(0, activeSkillPoints - Math.max(1, cost));
            invalidateBuild();
        }
    }

    /** Etches modifier (socketSlot) of action favoriteSlot into socket dirsTemperCost (-1: first free). */
    @Override
    public void buyActiveModifier(int favoriteSlot, int socketSlot, int dirsTemperCost) {
        ActiveGlyphController.EtchResult result = ActiveGlyphController.toggleEtch(activeSkills, favoriteSlot, socketSlot,
                dirsTemperCost, isSkillUnlocked(favoriteSlot), reachableCommands(favoriteSlot), level);
        if (result == ActiveGlyphController.EtchResult.APPLIED || result == ActiveGlyphController.EtchResult.REMOVED) {
            actionsWorkspace.glyphFeedbackModifier = socketSlot;
            actionsWorkspace.glyphFeedbackRemoved = result == ActiveGlyphController.EtchResult.REMOVED;
            actionsWorkspace.glyphFeedbackUntil = gameTick + 40;
            invalidateBuild();
        } else {
            showStatus(PresentationSupport.titleCase(result.name().replace('_', ' ')));
        }
    }

    @Override
    public void removeActiveModifierEtch(int favoriteSlot, int socketSlot) {
        ActiveSkill skill = activeSkill(favoriteSlot);
        int modifier = skill == null ? -1 : skill.modifierAtSocket(socketSlot);
        if (modifier >= 0) {
            ActiveGlyphController.removeEtch(activeSkills, favoriteSlot, modifier);
            invalidateBuild();
        }
    }

    // ---- area A interface methods with build content (REPLACE the GamePanel.java versions) -----

    /** The purchase goes through the build mutation path. */
    @Override
    public void buySelectedSkillNode() {
        int index = passiveWorkspace.selectedNode;
        if (index < 0 || index >= skillTree.length) {
            return;
        }
        if (!passiveBoard.canBuyNode(this, index, availableSkillPoints())) {
            showStatus(availableSkillPoints() <= 0 ? Text.t("item.stat.skillPoints") + ": 0" : skillTree[index].name);
            return;
        }
        submitBuildMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.PASSIVE_PURCHASE, index, -1, -1,
                () -> buySkillNode(index));
    }

    /**
     * A click on a board port (PassiveBoardSupport.passivePortClickCode): with a source port chosen
     * it previews the link to this port for validation; otherwise a port that can route out becomes
     * the source, and any other port previews the shortest link to it. The source again cancels.
     */
    void activatePassivePortRoute(int portCode) {
        int node = PassiveBoardSupport.passivePortClickNodeIndex(portCode);
        int port = PassiveBoardSupport.passivePortClickPort(portCode);
        PendingPassivePortRoute source = passiveWorkspace.pendingPortRoute;
        passiveWorkspace.pendingPortRouteConfirmation = null;
        if (node >= skillTree.length || source.isSource(node, port)) {
            source.clear();
            return;
        }
        boolean chosen = source.isActive();
        PassivePortRouteSpec preview = chosen
                ? passiveBoard.computedPortRouteBetween(this, source.sourceNode(), source.sourcePort(), node, port) : null;
        if (preview == null && passiveBoard.canStartPortRoute(this, node, port)) {
            source.start(node, port);
            return;
        }
        preview = chosen ? preview : passiveBoard.computedPortRouteTo(this, skillTree[node], port);
        passiveWorkspace.pendingPortRouteConfirmation = preview;
        if (preview == null) {
            showStatus(PassivePortTooltipService.tooltip(chosen ? PassivePortTooltipService.Status.BLOCKED_DESTINATION
                    : PassivePortTooltipService.Status.LOCKED, null).split("\n")[2]);
        }
    }

    /** The Validate button of the link preview: routes it through the build mutation path. */
    void confirmPassivePortRoute() {
        PassivePortRouteSpec route = passiveWorkspace.pendingPortRouteConfirmation;
        passiveWorkspace.pendingPortRoute.clear();
        passiveWorkspace.pendingPortRouteConfirmation = null;
        if (route != null && multiplayerReplicaActive() && !multiplayer.sendBuildMutation(
                dev.branolio.simulation.PlayerBuildCommand.Kind.PASSIVE_PORT_ROUTE, route.fromOwnerId, route.toOwnerId,
                route.fromPort, route.toPort, -1, true)) {
            return;
        }
        if (route != null && !build.deferSharedMutation(authoritativeSessionActive(), gameTick + 1,
                dev.branolio.simulation.PlayerBuildCommand.Kind.PASSIVE_PORT_ROUTE, route.fromOwnerId, route.toOwnerId,
                route.fromPort, route.toPort)) {
            applyPassivePortRoute(route.fromOwnerId, route.fromPort, route.toOwnerId, route.toPort);
        }
    }

    /** Etches the selected glyph into the first free socket. */
    @Override
    public void buySelectedActiveModifier() {
        int skill = actionsWorkspace.selectedSkill;
        int modifier = actionsWorkspace.selectedModifier;
        if (activeSkill(skill) == null || modifier < 0) {
            return;
        }
        submitBuildMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.ACTION_GLYPH_ETCH, skill, modifier, -1,
                () -> buyActiveModifier(skill, modifier, -1));
    }

    void openSelectedActiveGlyphSocket() {
        int skill = actionsWorkspace.selectedSkill;
        submitBuildMutation(dev.branolio.simulation.PlayerBuildCommand.Kind.ACTION_GLYPH_SOCKET_OPEN, skill, -1, -1,
                () -> openActiveGlyphSocket(skill));
    }

    /** Refunds the last socket for its value. */
    void refundSelectedActiveGlyphSocket() {
        int skill = actionsWorkspace.selectedSkill;
        List<ActionRuntimeCommand> reachable = reachableCommands(skill);
        int value = ActiveGlyphController.socketRefundValue(activeSkills, skill, reachable, level);
        if (ActiveGlyphController.refundSocket(activeSkills, skill, isSkillUnlocked(skill), reachable, level)) {
            activeSkillPoints += Math.max(0, value);
            invalidateBuild();
        }
    }

    // =====================================================================================
    // PassiveBoardBackdropRenderer.Projection: board coordinates <-> SKILLS panel pixels, the same
    // mapping as passiveScreenX/Y (centre of the viewport, pan, zoom)
    // =====================================================================================

    @Override
    public int screenX(int worldX) {
        Rectangle viewport = passiveTreeViewportBounds();
        return (int) Math.round(viewport.x + viewport.width / 2.0 + passiveWorkspace.panX + worldX * passiveWorkspace.zoom);
    }

    @Override
    public int screenY(int worldY) {
        Rectangle viewport = passiveTreeViewportBounds();
        return (int) Math.round(viewport.y + viewport.height / 2.0 + passiveWorkspace.panY + worldY * passiveWorkspace.zoom);
    }

    @Override
    public int worldX(int screenX) {
        Rectangle viewport = passiveTreeViewportBounds();
        return (int) Math.round((screenX - viewport.x - viewport.width / 2.0 - passiveWorkspace.panX)
                / Math.max(0.05, passiveWorkspace.zoom));
    }

    @Override
    public int worldY(int screenY) {
        Rectangle viewport = passiveTreeViewportBounds();
        return (int) Math.round((screenY - viewport.y - viewport.height / 2.0 - passiveWorkspace.panY)
                / Math.max(0.05, passiveWorkspace.zoom));
    }

    @Override
    public double zoom() {
        return passiveWorkspace.zoom;
    }

    // =====================================================================================
    // Build workspace: CHARACTER, ACTIVE_SKILLS and SKILLS under the BuildWorkspaceRenderer strip
    // (registerBuildWorkspacePanels() runs in the constructor; mouse and typed keys of these
    // states go to buildWorkspace first)
    // =====================================================================================

    final ButtonChromeRenderer buildTabChrome = new ButtonChromeRenderer();
    final PassivePortChainRenderer passivePortChains = new PassivePortChainRenderer();
    final PassiveBoardNavigationOverlayRenderer passiveNavigation = new PassiveBoardNavigationOverlayRenderer();

    /** Registers the three build panels with the coordinator (input) and the overlay router (drawing). */
    void registerBuildWorkspacePanels() {
        if (buildWorkspaceRegistered) {
            return;
        }
        buildWorkspaceRegistered = true;
        for (WorkspacePanelFeature panel : List.of(new CharacterPanel(), new ActionsPanel(), new PassivePanel())) {
            buildWorkspace.register(panel);
            overlayPanels.register(panel);
        }
    }

    GameState buildWorkspaceState() {
        return ui.state;
    }

    void playActionCuePreset(SfxPreset preset, dev.branolio.sound.SfxCuePriority priority) {
        sfx.playCuePreset(preset, priority);
    }

    /** The coordinator's open callback: switching tabs keeps the state the panels return to. */
    void openBuildTab(GameState target) {
        if (BuildWorkspaceRenderer.contains(ui.state)) {
            ui.state = target;
        } else if (!runInProgress || !GameStateController.openRunPanel(ui, target)) {
            return;
        }
        clearPressedKeys();
        playPanelOpenCue();
    }

    /** The tab strip and panel backdrop shared by the build tabs. */
    void drawBuildWorkspaceFrame(Graphics2D g, GameState state) {
        drawOverlay(g);
        Rectangle panel = runPanelBounds();
        BuildWorkspaceRenderer.draw(g, panel, state, mouseX, mouseY, shapeColor(selectedShape), buildTabChrome,
                selectedShape, gameTick, availableActiveModifierPoints(), availableSkillPoints());
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 225));
        g.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 12, 12);
        g.setColor(UiTheme.BORDER_SUBTLE);
        g.drawRoundRect(panel.x, panel.y, panel.width, panel.height, 12, 12);
    }

    /** A press on the strip opens that tab (GEAR opens through the run panel path if no feature owns it). */
    boolean pressBuildTab(int x, int y) {
        GameState tab = BuildWorkspaceRenderer.stateAt(runPanelBounds(), x, y);
        if (tab == null) {
            return false;
        }
        if (tab != ui.state && !buildWorkspace.open(tab)) {
            openBuildTab(tab);
        }
        return true;
    }

    /** Build reading of the character: the actions in reach and the equipped gear. */
    SemanticDescriptor buildDescriptor() {
        List<SemanticDescriptor> parts = new ArrayList<>();
        for (int slot = 0; slot < skillSlots.length; slot++) {
            if (isSkillUnlocked(slot)) {
                parts.add(SemanticDescriptorService.forAction(selectedShape, skillSlots[slot].actionId));
            }
        }
        for (GearItem item : build.equippedItems(this)) {
            parts.add(SemanticDescriptorService.forGear(item));
        }
        return SemanticDescriptorService.aggregate(parts);
    }

    /** CHARACTER: identity, colour profile, derived stats and build insights. */
    final class CharacterPanel implements WorkspacePanelFeature {
        @Override
        public GameState state() {
            return GameState.CHARACTER;
        }

        @Override
        public void draw(Graphics2D g) {
            drawBuildWorkspaceFrame(g, GameState.CHARACTER);
            Rectangle panel = runPanelBounds();
            // CharacterOverviewLayout insets its body by (24, 126, 24, 20) from the overlay it is given.
            dev.branolio.ui.CharacterOverviewLayout layout = new dev.branolio.ui.CharacterOverviewLayout(
                    new Rectangle(panel.x - 8, panel.y - 110, panel.width + 16, panel.height + 114));
            Color accent = shapeColor(selectedShape);
            Rectangle hero = layout.hero();
            g.setFont(UiTheme.HEADING);
            g.setColor(UiTheme.TEXT_PRIMARY);
            g.drawString(PresentationSupport.fitText(g, CharacterBuildSupport.shapeIdentityTitle(selectedShape),
                    hero.width - 24), hero.x + 12, hero.y + 32);
            g.setFont(UiTheme.LABEL);
            g.setColor(UiTheme.TEXT_MUTED);
            g.drawString(Text.t("stat.level", "Level") + " " + level + "   XP " + experience + " / "
                    + experienceToNextLevel(), hero.x + 12, hero.y + 56);
            g.drawString(PresentationSupport.fitText(g, CharacterBuildSupport.shapeIdentityText(selectedShape),
                    hero.width - 24), hero.x + 12, hero.y + 78);
            PrimaryStat[] stats = {PrimaryStat.RED, PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.YELLOW};
            int[] values = new int[stats.length];
            String[] labels = new String[stats.length];
            Color[] colors = new Color[stats.length];
            java.util.Map<PrimaryStat, Integer> investment = new java.util.EnumMap<>(PrimaryStat.class);
            for (int i = 0; i < stats.length; i++) {
                values[i] = primaryStat(stats[i]);
                labels[i] = PresentationSupport.titleCase(stats[i].name());
                colors[i] = AccessibilitySettings.primaryColor(stats[i]);
                investment.put(stats[i], values[i]);
            }
            CharacterColorProfileRenderer.draw(g, layout.colors(), values, labels, colors, accent, selectedShape);
            String[] lines = {
                Text.t("stat.maxShape", "Max Shape") + "  " + Math.round(maxShape()),
                Text.t("stat.maxColor", "Max Color") + "  " + Math.round(maxColor()),
                "Shape regen  " + String.format(Locale.ROOT, "%.2f/s", shapeRegenPerSecond()),
                "Color regen  " + String.format(Locale.ROOT, "%.2f/s", colorRegenPerSecond()),
                "Strike  " + Math.round(strikeDamage()),
                "Critical  " + String.format(Locale.ROOT, "%.1f%%", critChance() * 100.0),
                "Move speed  " + String.format(Locale.ROOT, "%.2f", moveSpeedPerTick()),
                "Dash cooldown  " + String.format(Locale.ROOT, "%.1fs", dashCooldownFrames() / 60.0),
            };
            int row = CharacterBuildSupport.metricRowHeight();
            for (int i = 0; i < lines.length; i++) {
                Rectangle section = layout.section(i / 2);
                Rectangle chip = new Rectangle(section.x + 8, section.y + 8 + (i % 2) * row, section.width - 16, row - 4);
                CharacterBuildSupport.drawMetricChip(g, chip, lines[i], accent);
            }
            CharacterBuildInsightsRenderer.draw(g, layout.insights(),
                    CharacterBuildInsightService.analyze(buildDescriptor(), investment), selectedShape, accent);
            g.setFont(UiTheme.LABEL);
            g.setColor(UiTheme.TEXT_MUTED);
            g.drawString(PresentationSupport.fitText(g, CharacterBuildSupport.buildFavorTag(buildDescriptor()),
                    hero.width - 24), hero.x + 12, hero.y + 100);
        }

        @Override
        public boolean pointerPressed(int screenX, int screenY, int button) {
            return pressBuildTab(screenX, screenY);
        }

        @Override
        public boolean mouseWheel(int screenX, int screenY, double notches) {
            characterWorkspace.effectScroll = Math.max(0, characterWorkspace.effectScroll + (int) Math.signum(notches));
            return true;
        }
    }

    /** ACTIVE_SKILLS: action nodes, the selected action's glyphs, sockets and summary. */
    final class ActionsPanel implements WorkspacePanelFeature {
        @Override
        public GameState state() {
            return GameState.ACTIVE_SKILLS;
        }

        @Override
        public void draw(Graphics2D g) {
            drawBuildWorkspaceFrame(g, GameState.ACTIVE_SKILLS);
            for (int i = 0; i < activeSkills.length && i < skillSlots.length; i++) {
                Rectangle node = activeSkillTreeNodeBounds(i);
                boolean locked = !isSkillUnlocked(i);
                ActionGlyphIconRenderer.drawActionNode(g, selectedShape, i, activeSkills[i], node, skillSlots[i].color,
                        locked, skillSlots[i].input, locked ? "Level " + ActiveSkillRuntime.unlockLevel(skillSlots, i)
                                : skillSlots[i].name, ActiveSkillMetadataService.skillTags(GamePanel.this, i));
                if (i == actionsWorkspace.selectedSkill) {
                    CharacterBuildSupport.drawActiveSkillSelectionMarker(g, node, skillSlots[i].color);
                }
            }
            ActionGlyphIconRenderer.drawDashUpgradeNode(g, selectedShape, movement.dashTier10Choice, dashSkillNodeBounds(),
                    actionsWorkspace.selectedDashUpgrade < 0, movement.dashCooldown <= 0, false, "Dash");
            int selected = actionsWorkspace.selectedSkill;
            ActiveSkill skill = activeSkill(selected);
            if (skill == null || selected >= skillSlots.length) {
                return;
            }
            Color color = skillSlots[selected].color;
            List<ActionRuntimeCommand> reachable = reachableCommands(selected);
            for (int modifier = 0; modifier < skill.unlockedModifiers.length; modifier++) {
                Rectangle row = activeSkillModifierBounds(modifier);
                if (row.isEmpty()) {
                    continue;
                }
                boolean etched = skill.unlockedModifiers[modifier] && skill.socketForModifier(modifier) >= 0;
                boolean available = ActiveGlyphController.modifierImplemented(activeSkills, selected, modifier, reachable, level)
                        && ActiveGlyphController.modifierRequirementMet(activeSkills, selected, modifier);
                g.setColor(UiTheme.withAlpha(etched ? color : UiTheme.SURFACE_LOW, etched ? 90 : 210));
                g.fillRoundRect(row.x, row.y, row.width, row.height, 8, 8);
                g.setColor(modifier == actionsWorkspace.selectedModifier ? color : UiTheme.BORDER_SUBTLE);
                g.drawRoundRect(row.x, row.y, row.width, row.height, 8, 8);
                g.setFont(UiTheme.LABEL);
                g.setColor(available ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_MUTED);
                g.drawString(PresentationSupport.fitText(g, skill.modifiers[modifier], row.width - 24), row.x + 12,
                        row.y + row.height / 2 + 5);
            }
            Rectangle socket = activeGlyphSocketButtonBounds();
            int cost = ActiveGlyphController.nextSocketCost(activeSkills, selected, reachable, level);
            drawBuildButton(g, socket, "Open socket (" + cost + ")  " + ActiveGlyphController.openSocketCount(activeSkills,
                    selected, reachable, level) + "/" + ActiveGlyphController.socketCount(activeSkills, selected, reachable, level),
                    ActiveGlyphController.canOpenSocket(activeSkills, selected, isSkillUnlocked(selected),
                            availableActiveModifierPoints(), reachable, level), color);
            drawBuildButton(g, activeGlyphSocketRefundButtonBounds(), "Refund socket",
                    ActiveGlyphController.canRefundSocket(activeSkills, selected, isSkillUnlocked(selected), reachable, level),
                    color);
            Rectangle panel = runPanelBounds();
            Rectangle summary = new Rectangle(socket.x, panel.y + 8, panel.x + panel.width - socket.x - 12, 84);
            dev.branolio.ui.ActionSelectionSummaryRenderer.draw(g, summary,
                    new dev.branolio.ui.ActionSelectionSummaryRenderer.Summary(skillSlots[selected].name,
                            ActiveSkillMetadataService.skillDescription(GamePanel.this, selected), skillSlots[selected].input,
                            isSkillUnlocked(selected) ? ActiveSkillMetadataService.skillDataLine(GamePanel.this, selected)
                                    : "Level " + ActiveSkillRuntime.unlockLevel(skillSlots, selected),
                            availableActiveModifierPoints() + " socket points", ActiveSkillMetadataService.skillScalingLine(
                                    GamePanel.this)), color);
        }

        @Override
        public boolean pointerPressed(int screenX, int screenY, int button) {
            return pressBuildTab(screenX, screenY);
        }

        @Override
        public boolean mouseWheel(int screenX, int screenY, double notches) {
            ActiveSkill selected = activeSkill(actionsWorkspace.selectedSkill);
            int count = selected == null ? 0 : selected.unlockedModifiers.length;
            actionsWorkspace.glyphScroll = Math.max(0, Math.min(Math.max(0, count - 1),
                    actionsWorkspace.glyphScroll + (int) Math.signum(notches)));
            return true;
        }
    }

    /**
     * Glyph rows between the summary and the
     * socket buttons, scrolled by actionsWorkspace.glyphScroll; rows out of view are empty.
     */
    @Override
    public Rectangle activeSkillModifierBounds(int modifier) {
        Rectangle panel = runPanelBounds();
        Rectangle socket = activeGlyphSocketButtonBounds();
        int x = panel.x + (int) (panel.width * 0.6);
        int top = panel.y + 100;
        int rowHeight = 34;
        int visible = Math.max(1, (socket.y - 8 - top) / rowHeight);
        int row = modifier - actionsWorkspace.glyphScroll;
        if (row < 0 || row >= visible) {
            return new Rectangle(x, top, 0, 0);
        }
        return new Rectangle(x, top + row * rowHeight, (int) (panel.width * 0.38), rowHeight - 4);
    }

    /** A compact node inside the bottom of the actions panel. */
    @Override
    public Rectangle dashSkillNodeBounds() {
        Rectangle panel = actionsPanelBounds();
        return new Rectangle(panel.x + 24, panel.y + panel.height - 76, CharacterBuildSupport.activeSkillNodeWidth(), 64);
    }

    void drawBuildButton(Graphics2D g, Rectangle bounds, String label, boolean enabled, Color accent) {
        buildTabChrome.drawFrame(g, bounds.x, bounds.y, bounds.width, bounds.height,
                bounds.contains(mouseX, mouseY) && enabled, enabled ? accent : UiTheme.BORDER_SUBTLE);
        PresentationSupport.drawCenteredText(g, PresentationSupport.fitText(g, label, bounds.width - 16),
                bounds.y + bounds.height / 2 + 5, UiTheme.LABEL, enabled ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_MUTED,
                bounds.x, bounds.width);
    }

    /** SKILLS: the passive board with links, ports, nodes, the selection and the search field. */
    final class PassivePanel implements WorkspacePanelFeature {
        @Override
        public GameState state() {
            return GameState.SKILLS;
        }

        @Override
        public void draw(Graphics2D g) {
            drawBuildWorkspaceFrame(g, GameState.SKILLS);
            Rectangle viewport = passiveTreeViewportBounds();
            PassiveBoardBackdropRenderer.drawBoard(g, viewport, GamePanel.this);
            java.awt.Shape previousClip = g.getClip();
            g.clip(viewport);
            double zoom = passiveWorkspace.zoom;
            // Starter regions, then module outlines, then each module's power bus (sockets feeding the major).
            for (SkillNode root : skillTree) {
                String kind = PassiveBoardGeometry.ownerShape(root);
                // A region reaches out to its root's ports (port 0 sits straight above the root).
                Rectangle region = root.passiveRole == PassiveNodeRole.REGION_ROOT
                        ? passiveModuleScreenBounds(root, root.y - PassiveBoardGeometry.portWorldPoint(root, 0).y) : null;
                if (region != null && region.intersects(viewport)) {
                    PassiveBoardBackdropRenderer.drawStarterRegion(g, PassiveModuleShapeRenderer.silhouette(region, kind),
                            region, kind, root.stat.color, PassiveBoardSupport.passiveRegionBaseColor(kind), zoom);
                }
            }
            for (SkillNode major : skillTree) {
                String kind = PassiveBoardGeometry.ownerShape(major);
                Rectangle module = passiveModuleScreenBounds(major, PassiveBoardGeometry.moduleHalfSize(kind));
                if (major.passiveRole == PassiveNodeRole.MODULE_MAJOR && module.intersects(viewport)) {
                    PassiveBoardBackdropRenderer.drawModuleBoundary(g, module, kind, major.stat.color, major.purchased, zoom);
                }
            }
            SkillNode selectedNode = passiveWorkspace.selectedNode >= 0 && passiveWorkspace.selectedNode < skillTree.length
                    ? skillTree[passiveWorkspace.selectedNode] : null;
            for (SkillNode major : skillTree) {
                if (major.passiveRole != PassiveNodeRole.MODULE_MAJOR
                        || !passiveModuleScreenBounds(major, 220).intersects(viewport)) {
                    continue;
                }
                List<PassiveModulePowerBusRenderer.Input> inputs = new ArrayList<>();
                for (int index = 0; index < skillTree.length; index++) {
                    SkillNode socket = skillTree[index];
                    if (socket.passiveRole == PassiveNodeRole.MODULE_SOCKET && socket.passiveModuleId.equals(major.passiveModuleId)) {
                        inputs.add(new PassiveModulePowerBusRenderer.Input(passiveScreenX(index), passiveScreenY(index),
                                PassiveNodeAttunementService.effectiveStat(socket).color, socket.purchased));
                    }
                }
                PassiveModulePowerBusRenderer.draw(g, passiveModuleScreenBounds(major, 48), inputs, major.stat.color,
                        selectedNode != null && major.passiveModuleId.equals(selectedNode.passiveModuleId), zoom);
            }
            for (int index = 0; index < skillTree.length; index++) {
                SkillNode node = skillTree[index];
                if (node.prerequisites == null) {
                    continue;
                }
                for (int prerequisite : node.prerequisites) {
                    if (prerequisite < 0 || prerequisite >= skillTree.length) {
                        continue;
                    }
                    boolean lit = node.purchased && skillTree[prerequisite].purchased;
                    PassiveCircuitTraceRenderer.draw(g, passiveScreenX(prerequisite), passiveScreenY(prerequisite),
                            passiveScreenX(index), passiveScreenY(index), node.stat.color, UiTheme.BORDER_SUBTLE,
                            Math.max(1, (int) Math.round(3 * zoom)), lit, node.purchased || skillTree[prerequisite].purchased,
                            false);
                }
            }
            // Port links: the routed ones lit, the one waiting for validation unlit; then the ports.
            for (String routeId : activatedPassivePortRoutes) {
                drawPassivePortChain(g, passiveBoard.portRouteFromId(GamePanel.this, routeId), true);
            }
            drawPassivePortChain(g, passiveWorkspace.pendingPortRouteConfirmation, false);
            PendingPassivePortRoute pending = passiveWorkspace.pendingPortRoute;
            if (pending.isActive() && pending.sourceNode() < skillTree.length) {
                Point source = PassiveBoardGeometry.portWorldPoint(skillTree[pending.sourceNode()], pending.sourcePort());
                PassivePortLinkUiRenderer.drawRange(g, screenX(source.x), screenY(source.y),
                        (int) Math.round(PassiveBoardService.maxRouteLength() * zoom), skillTree[pending.sourceNode()].stat.color);
            }
            int hoveredPort = passivePortRouteAt(mouseX, mouseY);
            for (int index = 0; index < skillTree.length; index++) {
                SkillNode owner = skillTree[index];
                for (int port = 0; PassiveBoardService.isPortOwner(owner) && port < PassiveBoardGeometry.portCount(owner); port++) {
                    Point point = PassiveBoardGeometry.portWorldPoint(owner, port);
                    if (PassiveBoardSupport.isPassiveNodeVisible(viewport, screenX(point.x), screenY(point.y), 20)) {
                        PassivePortRenderer.draw(g, screenX(point.x), screenY(point.y), owner.stat.color,
                                pending.isSource(index, port), hoveredPort == PassiveBoardSupport.passivePortClickCode(index, port),
                                passiveBoard.portHasActivatedRoute(GamePanel.this, owner.id, port), zoom);
                    }
                }
            }
            String search = passiveWorkspace.searchText == null ? "" : passiveWorkspace.searchText.trim().toLowerCase(Locale.ROOT);
            int hovered = passiveNodeAt(mouseX, mouseY);
            for (int index = 0; index < skillTree.length; index++) {
                SkillNode node = skillTree[index];
                int x = passiveScreenX(index);
                int y = passiveScreenY(index);
                Rectangle bounds = passiveNodeScreenBounds(index);
                if (!PassiveBoardSupport.isPassiveNodeVisible(viewport, x, y, bounds.width)) {
                    continue;
                }
                boolean available = !node.purchased && passiveBoard.canBuyNode(GamePanel.this, index, Math.max(1, availableSkillPoints()));
                if (node.purchased) {
                    PassiveNodeBacklightRenderer.drawAllocation(g, bounds, node.stat.color, node.large, zoom);
                }
                drawPassiveNodeBody(g, node, bounds, available);
                boolean selected = index == passiveWorkspace.selectedNode;
                PassiveNodeIdentityRenderer.drawState(g, bounds, node.purchased, index == hovered, selected,
                        selected && PassiveNodeAttunementService.selectable(node), selectedShape, node.stat.color, frameCounter);
                if (available) {
                    PassiveBoardSupport.drawPassiveNodeAvailabilityBadge(g, x, y, bounds.width, availableSkillPoints() > 0);
                }
                if (!search.isEmpty() && (node.name.toLowerCase(Locale.ROOT).contains(search)
                        || node.description.toLowerCase(Locale.ROOT).contains(search))) {
                    g.setColor(UiTheme.ACCENT);
                    g.drawOval(bounds.x - 6, bounds.y - 6, bounds.width + 12, bounds.height + 12);
                }
            }
            // Navigation overlay: the focused node and, for a moment after a move, the trace from the previous one.
            if (selectedNode != null) {
                int selected = passiveWorkspace.selectedNode;
                int previous = passiveWorkspace.previousSelectedNode;
                passiveNavigation.drawNodeFocus(g, viewport, passiveNodeScreenBounds(selected), selectedNode.stat.color,
                        selected == hovered ? dev.branolio.ui.UiControlState.HOVERED : dev.branolio.ui.UiControlState.FOCUSED,
                        frameCounter);
                if (previous >= 0 && previous < skillTree.length && previous != selected
                        && passiveWorkspace.previousNodeTraceUntil > frameCounter) {
                    passiveNavigation.drawPreviousNodeTrace(g, viewport, new Point(passiveScreenX(previous), passiveScreenY(previous)),
                            new Point(passiveScreenX(selected), passiveScreenY(selected)),
                            (passiveWorkspace.previousNodeTraceUntil - frameCounter) / 40.0, selectedNode.stat.color);
                }
            }
            PassivePortRouteSpec preview = passiveWorkspace.pendingPortRouteConfirmation;
            SkillNode previewFrom = preview == null ? null : passiveBoard.nodeById(GamePanel.this, preview.fromOwnerId);
            SkillNode previewTo = preview == null ? null : passiveBoard.nodeById(GamePanel.this, preview.toOwnerId);
            if (previewFrom != null && previewTo != null) {
                PassivePortLinkUiRenderer.drawConfirmation(g, viewport, previewFrom.name, previewTo.name, preview.color.color);
            }
            g.setClip(previousClip);
            drawPassiveNodeDetail(g, viewport);
        }

        /** Opening the board with an untouched view centres it on the shape's root node. */
        @Override
        public void onOpen() {
            int root = nodeIndex(selectedShape.name() + ".root");
            if (root >= 0 && passiveWorkspace.panX == 0.0 && passiveWorkspace.panY == 0.0) {
                passiveWorkspace.panX = -skillTree[root].x * passiveWorkspace.zoom;
                passiveWorkspace.panY = -skillTree[root].y * passiveWorkspace.zoom;
            }
        }

        @Override
        public boolean pointerPressed(int screenX, int screenY, int button) {
            if (pressBuildTab(screenX, screenY)) {
                return true;
            }
            Rectangle viewport = passiveTreeViewportBounds();
            if (passiveWorkspace.pendingPortRouteConfirmation != null
                    && PassivePortLinkUiRenderer.panelBounds(viewport).contains(screenX, screenY)) {
                if (PassivePortLinkUiRenderer.confirmBounds(viewport).contains(screenX, screenY)) {
                    confirmPassivePortRoute();
                } else if (PassivePortLinkUiRenderer.cancelBounds(viewport).contains(screenX, screenY)) {
                    passiveWorkspace.pendingPortRouteConfirmation = null;
                    passiveWorkspace.pendingPortRoute.clear();
                }
                return true;
            }
            if (viewport.contains(screenX, screenY)) {
                passiveWorkspace.beginDrag(screenX, screenY, false);
            }
            // Node and port clicks are MenuInputRouter's (PASSIVE_NODE / PASSIVE_PORT_ROUTE).
            return false;
        }

        @Override
        public boolean pointerDragged(int screenX, int screenY) {
            if (!passiveWorkspace.dragging) {
                return false;
            }
            passiveWorkspace.panX += screenX - passiveWorkspace.dragPointerX;
            passiveWorkspace.panY += screenY - passiveWorkspace.dragPointerY;
            passiveWorkspace.dragPointerX = screenX;
            passiveWorkspace.dragPointerY = screenY;
            if (Math.hypot(screenX - passiveWorkspace.dragStartX, screenY - passiveWorkspace.dragStartY) > 6.0) {
                passiveWorkspace.wasDragged = true;
            }
            return true;
        }

        @Override
        public boolean pointerReleased(int screenX, int screenY, int button) {
            boolean dragged = passiveWorkspace.wasDragged;
            passiveWorkspace.dragging = false;
            return dragged;
        }

        /** Zooms about the pointer: the board point under it stays under it. */
        @Override
        public boolean mouseWheel(int screenX, int screenY, double notches) {
            int boardX = worldX(screenX);
            int boardY = worldY(screenY);
            double factor = notches < 0 ? 1.12 : 1.0 / 1.12;
            passiveWorkspace.zoom = Math.max(0.3, Math.min(2.0, passiveWorkspace.zoom * factor));
            passiveWorkspace.panX += screenX - screenX(boardX);
            passiveWorkspace.panY += screenY - screenY(boardY);
            return true;
        }

        /** Typed characters go to the board search while it has focus. */
        @Override
        public boolean keyTyped(KeyEvent event) {
            char c = event.getKeyChar();
            if (!passiveWorkspace.searchFocused || Character.isISOControl(c)) {
                return false;
            }
            String text = passiveWorkspace.searchText == null ? "" : passiveWorkspace.searchText;
            if (text.length() < 40) {
                passiveWorkspace.searchText = text + c;
                passiveWorkspace.searchCycleIndex = 0;
            }
            return true;
        }
    }

    /** A square of halfSize board units around the node, in SKILLS panel pixels. */
    Rectangle passiveModuleScreenBounds(SkillNode node, int halfSize) {
        int half = (int) Math.round(halfSize * passiveWorkspace.zoom);
        return new Rectangle(screenX(node.x) - half, screenY(node.y) - half, 2 * half, 2 * half);
    }

    Rectangle passiveNodeScreenBounds(int index) {
        int size = Math.max(14, (int) Math.round((skillTree[index].large ? 44 : 30) * passiveWorkspace.zoom));
        return new Rectangle(passiveScreenX(index) - size / 2, passiveScreenY(index) - size / 2, size, size);
    }

    /** A port link from port point to port point, as a chain of the player's shape (lit once routed). */
    void drawPassivePortChain(Graphics2D g, PassivePortRouteSpec route, boolean lit) {
        SkillNode from = route == null ? null : passiveBoard.nodeById(this, route.fromOwnerId);
        SkillNode to = route == null ? null : passiveBoard.nodeById(this, route.toOwnerId);
        if (from != null && to != null) {
            Point a = PassiveBoardGeometry.portWorldPoint(from, route.fromPort);
            Point b = PassiveBoardGeometry.portWorldPoint(to, route.toPort);
            passivePortChains.drawCached(g, selectedShape, screenX(a.x), screenY(a.y), screenX(b.x), screenY(b.y),
                    route.color.color, lit, passiveWorkspace.zoom, System.currentTimeMillis());
        }
    }

    /**
     * The node: a plate in its module's silhouette (PassiveBoardGeometry.ownerShape), filled with
     * the node's colour when purchased and outlined bright when it can be bought, under the
     * node's sigil from PassiveIconCatalog (the keystone sigil for module majors), lit when
     * purchased.
     */
    void drawPassiveNodeBody(Graphics2D g, SkillNode node, Rectangle bounds, boolean available) {
        Color color = node.stat.color;
        String shape = PassiveBoardGeometry.ownerShape(node);
        g.setColor(node.purchased ? UiTheme.withAlpha(color, 190) : new Color(12, 18, 26, 235));
        PassiveModuleShapeRenderer.fill(g, bounds, shape);
        g.setColor(available ? UiTheme.TEXT_PRIMARY : UiTheme.withAlpha(color, node.purchased ? 255 : 150));
        g.setStroke(new BasicStroke(node.large ? 2.4f : 1.6f));
        PassiveModuleShapeRenderer.draw(g, bounds, shape);
        g.setStroke(new BasicStroke(1f));
        if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR) {
            PassiveModuleShapeRenderer.drawKeystoneBadge(g, bounds, shape, node, color, node.purchased,
                    passiveWorkspace.zoom);
        } else {
            PassiveModuleShapeRenderer.drawBadge(g, bounds, shape, node, color, node.purchased, passiveWorkspace.zoom);
        }
    }

    /** The selected node's tooltip text in a box in the board's top-right corner. */
    void drawPassiveNodeDetail(Graphics2D g, Rectangle viewport) {
        int index = passiveWorkspace.selectedNode;
        if (index < 0 || index >= skillTree.length || passiveWorkspace.nodeInfoCollapsed) {
            return;
        }
        SkillNode node = skillTree[index];
        String text = PassiveNodeTooltipService.tooltip(node, new PassiveNodeTooltipService.Context() {
            @Override public int passiveNodeIndex(SkillNode candidate) { return nodeIndex(candidate.id); }
            @Override public int[] passiveModuleProgress(String moduleId) { return GamePanel.this.passiveModuleProgress(moduleId); }
            @Override public boolean canBuyNode(int nodeIndex) {
                return passiveBoard.canBuyNode(GamePanel.this, nodeIndex, availableSkillPoints());
            }
        });
        Rectangle box = new Rectangle(viewport.x + viewport.width - 332, viewport.y + 12, 320, 24);
        String[] lines = text.split("\n");
        box.height = 16 + lines.length * 18;
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 235));
        g.fillRoundRect(box.x, box.y, box.width, box.height, 8, 8);
        PassiveBoardSupport.drawDetailFrame(g, box, node.passiveRole, node.stat.color);
        g.setFont(UiTheme.LABEL);
        for (int i = 0; i < lines.length; i++) {
            g.setColor(i == 0 ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_MUTED);
            g.drawString(PresentationSupport.fitText(g, lines[i], box.width - 20), box.x + 10, box.y + 22 + i * 18);
        }
        g.setColor(UiTheme.TEXT_MUTED);
        g.drawString(Text.t("item.stat.skillPoints") + ": " + availableSkillPoints(), viewport.x + 12,
                viewport.y + viewport.height - 14);
    }
}
