/*
 * Groups the HUD's renderers, notification queues, status and boss presenters, buff icon and
 * tooltip services, and the layout service with the widget registry, profile service and layout
 * editor built around it. The widget container gets the same layout instance that bounds()
 * delegates to, so positions resolved here and through the registry read one shared layout state.
 * Two small nested drawers sit alongside: a minion panel that caches its static chrome and its
 * meter images separately, and a centered button drawn only while nearby loot exists.
 */
import dev.branolio.cache.RenderCache;
import dev.branolio.hud.autonomy.AutonomyTelemetryHudRenderer;
import dev.branolio.ui.BuildDecisionNotificationQueue;
import dev.branolio.ui.GameHudLayerRenderer;
import dev.branolio.ui.HudLayoutService;
import dev.branolio.ui.NotificationHudLayoutService;
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Owns the HUD presentation services, widget registry, layout and layout editor UI. */
final class HudSubsystem {
    final GameHudLayerRenderer layerRenderer = new GameHudLayerRenderer();
    final CombatHudHierarchyRenderer combatHierarchy = new CombatHudHierarchyRenderer();
    final HudInspectionRenderer inspection = new HudInspectionRenderer();
    final HudStartupPrewarmService startupPrewarm = new HudStartupPrewarmService();
    final NotificationHudLayoutService notifications = new NotificationHudLayoutService();
    final BuildDecisionNotificationQueue buildDecisionNotifications = new BuildDecisionNotificationQueue();
    final PersistentHudPanelPresenter persistentPanels = new PersistentHudPanelPresenter();

    final HudLayoutService layout = new HudLayoutService();
    /**
     * Field initializers run in declaration order, so layout must stay declared above this line or
     * the container would receive null.
     */
    final HudWidgetContainer widgets = new HudWidgetContainer(layout);
    final HudLayoutProfileService profiles = new HudLayoutProfileService();
    final HudLayoutEditorController editor = new HudLayoutEditorController();
    final HudLayoutEditorRenderer editorRenderer = new HudLayoutEditorRenderer();
    final PlayerStatusHudPresenter playerStatus = new PlayerStatusHudPresenter();
    final StatusHudRenderer statusRenderer = new StatusHudRenderer();
    final HudBuffIconService buffIcons = new HudBuffIconService();
    final HudBuffTooltipService buffTooltips = new HudBuffTooltipService();
    final BossStatusHudService bossStatus = new BossStatusHudService();
    final BossStatusHudRenderer bossStatusRenderer = new BossStatusHudRenderer();
    final AutonomyTelemetryHudRenderer autonomy = new AutonomyTelemetryHudRenderer();
    final MinionPanel minions = new MinionPanel();
    final NearbyLootButton nearbyLoot = new NearbyLootButton();

    Rectangle bounds(HudLayoutService.Widget widget, Rectangle fallback, int width, int height) {
        return layout.bounds(widget, fallback, width, height);
    }

    static final class MinionPanel {

        private static final Color SHAPE = new Color(117, 230, 166);
        private static final Color DURATION = new Color(174, 116, 255);
        private static final Color CHARGE = new Color(119, 202, 255);
        private static final Font FONT = new Font("Arial", Font.BOLD, 11);
        private final PanelImageCache chrome = new PanelImageCache();
        /**
         * Cache key for a meter image: the ratio is quantized to a whole percent, so each size and
         * colour yields at most 101 distinct images, and the colour is packed as ARGB.
         */
        private record MeterKey(int width, int height, int ratioStep, int color) {}
        /**
         * Meter images are built on demand by meter() and shared by every row whose bar has the
         * same size, fill step and colour.
         */
        private final RenderCache<MeterKey, BufferedImage> meters =
                new RenderCache<>("minionHudMeters", 384, 600_000L);

        /**
         * Maps a ratio to 0..100. NaN and non-positive values give 0, and 1 or more gives 100.
         * Anything in between is rounded and clamped to 1..99, so a tiny positive ratio still
         * shows a sliver and a nearly full one never looks complete: 0.004 rounds to 0 and becomes
         * 1, and 0.996 rounds to 100 and becomes 99.
         */
        static int meterStep(double ratio) {
            if (!(ratio > 0)) return 0;
            if (ratio >= 1) return 100;
            return Math.max(1, Math.min(99, (int) Math.round(ratio * 100d)));
        }

        void draw(Graphics2D g, Rectangle panel, MinionHudModel.Snapshot snapshot) {
            // Bails out with no hosts, a panel too narrow for the 12-pixel margins on both sides,
            // or zero height.
            if (snapshot.totalHosts() <= 0 || panel.width <= 24 || panel.height <= 0) return;
            // Up to four groups get rows, but with more than four only three are shown so the
            // fourth slot can hold the "+N more" line: 5 groups give 3 rows, 4 give 4 and 2 give
            // 2.
            int rows = Math.min(snapshot.groups().size(), snapshot.groups().size() > 4 ? 3 : 4);
            // The key covers everything the chrome callback draws, including the accessibility
            // version. Each label is prefixed with its length so labels containing ':' or '|'
            // cannot produce the same key for different content.
            StringBuilder cacheKey = new StringBuilder()
                    .append(AccessibilitySettings.version()).append('|')
                    .append(snapshot.totalHosts()).append('|')
                    .append(snapshot.hiddenHosts());
            for (int row = 0; row < rows; row++) {
                MinionHudModel.Group group = snapshot.groups().get(row);
                cacheKey.append('|').append(group.label().length()).append(':')
                        .append(group.label()).append(':').append(group.count());
            }
            // Only values captured in cacheKey are drawn inside this callback; the meters change
            // every frame and are painted afterwards, outside it.
            chrome.draw(g, panel, cacheKey.toString(), true, cg -> {
                UiVisualLanguage.drawPanel(cg, panel, UiVisualLanguage.Role.LOADOUT, SHAPE);
                cg.setFont(FONT);
                cg.setColor(new Color(190, 214, 205));
                cg.drawString("HOSTS · " + snapshot.totalHosts(),
                        panel.x + 12, panel.y + 17);
                for (int row = 0; row < rows; row++) {
                    MinionHudModel.Group group = snapshot.groups().get(row);
                    String name = group.label()
                            + (group.count() > 1 ? " ×" + group.count() : "");
                    cg.setColor(Color.WHITE);
                    cg.drawString(PresentationSupport.fitText(cg, name, panel.width - 24),
                            panel.x + 12, panel.y + 36 + row * 44);
                }
                // This footer appears exactly when rows was capped at 3, so it lands below the
                // third row.
                if (snapshot.groups().size() > 4) {
                    cg.setColor(new Color(190, 214, 205));
                    cg.drawString(PresentationSupport.fitText(cg,
                            "+" + snapshot.hiddenHosts() + " more · hover for details",
                            panel.width - 24), panel.x + 12, panel.y + 174);
                }
            });
            // Meters are painted directly over the cached chrome on every call, one block per row
            // at 44-pixel spacing.
            for (int row = 0; row < rows; row++) {
                MinionHudModel.Group group = snapshot.groups().get(row);
                int x = panel.x + 12;
                int y = panel.y + 27 + row * 44;
                int width = panel.width - 24;
                // A negative shapeRatio means the group has no shape bar, so a single duration bar
                // sits lower; otherwise a shape bar is drawn with a thinner duration bar beneath
                // it. A negative cooldownRatio likewise omits the charge bar.
                if (group.shapeRatio() >= 0) {
                    meter(g, x, y + 14, width, 7, group.shapeRatio(), SHAPE);
                    meter(g, x, y + 24, width, 5, group.durationRatio(), DURATION);
                } else {
                    meter(g, x, y + 17, width, 7, group.durationRatio(), DURATION);
                }
                if (group.cooldownRatio() >= 0) {
                    meter(g, x, y + 33, width, 4, group.cooldownRatio(), CHARGE);
                }
            }
        }

        private void meter(Graphics2D g, int x, int y, int width, int height,
                double ratio, Color color) {
            MeterKey key = new MeterKey(width, height, meterStep(ratio), color.getRGB());
            BufferedImage image = meters.getOrCreate(key, () -> {
                BufferedImage meter = RenderImageFactory.translucent(width, height);
                Graphics2D mg = meter.createGraphics();
                try {
                    mg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    mg.setColor(new Color(17, 22, 27, 210));
                    // Using the height as the arc size gives the track fully rounded ends.
                    mg.fillRoundRect(0, 0, width, height, height, height);
                    mg.setColor(color);
                    // Step 0 draws nothing and step 100 fills the width; any other step is rounded
                    // and held between 1 and width-1, so a partial bar never looks empty or full.
                    // Width 40 at step 99 gives 39.6, which rounds to 40 and is clamped to 39.
                    int fill = key.ratioStep() == 0 ? 0
                            : key.ratioStep() == 100 ? width
                            : Math.max(1, Math.min(width - 1, (int) Math.round(
                            width * key.ratioStep() / 100d)));
                    mg.fillRoundRect(0, 0, fill, height, height, height);
                } finally {
                    // Released in finally so the image's graphics context is freed even when
                    // drawing fails.
                    mg.dispose();
                }
                return meter;
            });
            g.drawImage(image, x, y, null);
        }
    }

    static final class NearbyLootButton {
        void draw(Graphics2D g, Rectangle bounds, int count, boolean hovered) {
            // With nothing nearby the button is not drawn at all.
            if (count <= 0) return;
            Color authority = new Color(132, 231, 188);
            UiVisualLanguage.drawCard(g, bounds, UiVisualLanguage.Role.STORAGE,
                    authority, hovered ? UiControlState.HOVERED : UiControlState.AVAILABLE);
            g.setFont(UiTheme.scaledFont(new Font("Arial", Font.BOLD, 10)));
            g.setColor(UiTheme.TEXT_PRIMARY);
            String label = "COLLECT NEARBY  ·  " + count;
            // The label is centered using the metrics of the scaled font just set, with its
            // baseline 19 pixels below the card's top.
            g.drawString(label, bounds.x + (bounds.width
                            - g.getFontMetrics().stringWidth(label)) / 2,
                    bounds.y + 19);
        }
    }
}
