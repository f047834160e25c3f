/*
 * Draws other party members in the world, charge indicators for each player, a party HUD panel and
 * standalone resource bars with Java2D. The world pass turns each position into screen coordinates
 * by subtracting the camera and skips players far outside the view. It then paints the layers in a
 * fixed order, so later ones cover earlier ones: dash ring, cooldown aura, shadow, body, gear
 * sprite, name tag, the two resource bars and revive progress. The HUD pass lays players out
 * inside a given rectangle and reuses the same bar and gear-sprite helpers. Null providers fall
 * back to built-in defaults, and the shorter overloads pass null or default values.
 */
import dev.branolio.simulation.PartyReviveCoordinator;
import dev.branolio.simulation.PlayerId;
import dev.branolio.ui.HudLayoutService;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

final class PlayerWorldResourceRenderer {
    private static final Font REPLICA_HUD_ROW_FONT = new Font("Arial", Font.BOLD, 10);
    /**
     * One charge renderer per instance, reused for every indicator that drawPartyChargeIndicators
     * paints.
     */
    private final PlayerChargePresentationRenderer chargeRenderer = new PlayerChargePresentationRenderer();
    /**
     * Simplest overload: skips PlayerId.LOCAL, shows no revive overlay and uses the default body,
     * name and colour.
     */
    void drawAuthoritativePlayers(Graphics2D g, List<PlayerRuntimeState> players, double cameraX,
                                  double cameraY, long frame, int viewWidth, int viewHeight) {
        drawAuthoritativePlayers(g, players, PlayerId.LOCAL, cameraX, cameraY, frame, viewWidth,
                viewHeight, null, null, "V", null, null, null);
    }

    /**
     * Same as the simplest overload, but defeated players also get revive progress and a prompt
     * that uses reviveKey.
     */
    void drawAuthoritativePlayers(Graphics2D g, List<PlayerRuntimeState> players, double cameraX,
                                  double cameraY, long frame, int viewWidth, int viewHeight,
                                  PartyReviveCoordinator<PlayerRuntimeState> revive,
                                  PlayerRuntimeState localPlayer, String reviveKey) {
        drawAuthoritativePlayers(g, players, PlayerId.LOCAL, cameraX, cameraY, frame,
                viewWidth, viewHeight, revive, localPlayer, reviveKey, null, null, null);
    }

    void drawAuthoritativePlayers(Graphics2D g, List<PlayerRuntimeState> players,
                                  PlayerId localPlayerId, double cameraX, double cameraY,
                                  long frame, int viewWidth, int viewHeight,
                                  PartyReviveCoordinator<PlayerRuntimeState> revive,
                                  PlayerRuntimeState localPlayer, String reviveKey,
                                  BodyPainter bodyPainter, Function<PlayerId, String> nameProvider,
                                  Function<PlayerRuntimeState, Color> colorProvider) {
        // Only players other than localPlayerId are drawn by this loop.
        for (PlayerRuntimeState player : players) {
            if (player.id.equals(localPlayerId)) continue;
            int sx = (int)Math.round(player.x - cameraX);
            int sy = (int)Math.round(player.y - cameraY);
            // A player is skipped when its centre lies more than 50 px outside the view, or 60 px
            // above it. With viewWidth 800, sx 850 is still drawn and sx 851 is skipped.
            if (sx < -50 || sy < -60 || sx > viewWidth + 50 || sy > viewHeight + 50) continue;
            // A side count of 0 means a round body: poly stays null and every body or shadow call
            // below draws ovals instead.
            int sides = ActorCollisionGeometry.sides(player.shape, 0);
            double facingAngle = Math.atan2(player.facingY, player.facingX);
            // polygon() puts vertex k at offset + k·2π/sides, so passing facingAngle makes the
            // first vertex point in the facing direction.
            Polygon poly = sides == 0 ? null : polygon(sx, sy, 18, sides, facingAngle);
            // The default hue is id·0.19 wrapped to [0,1). Ids 1 to 3 get 0.19, 0.38 and 0.57, and
            // id 6 wraps to 0.14.
            Color c = colorProvider == null
                    ? Color.getHSBColor((float)((player.id.value() * 0.19) % 1.0), 0.58f, 0.92f)
                    : colorProvider.apply(player);
            if (player.movement.dashTrailTimer > 0) {
                // Alpha scales the trail timer so that 18 maps to 120, clamped to 18..120. A timer
                // of 9 gives 60, a timer of 1 gives 6 raised to 18, and 30 gives 200 capped at
                // 120.
                int alpha = Math.max(18, Math.min(120, player.movement.dashTrailTimer * 120 / 18));
                // The ring radius grows from 25 to 33 as dashVelocityTimer rises, capped at 8
                // extra pixels.
                int trailSize = 25 + Math.min(8, player.movement.dashVelocityTimer);
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
                g.setStroke(new BasicStroke(3f));
                g.drawOval(sx - trailSize, sy - trailSize, trailSize * 2, trailSize * 2);
            }
            // The aura shows while slot 0's cooldown is above 34 or slot 1's is above 82. Its
            // radius swings between 24 and 30 with the frame, and the phase is offset by the
            // player id, so different players pulse out of step.
            if (player.skillCooldowns[0] > 34 || player.skillCooldowns[1] > 82) {
                int aura = 27 + (int)Math.round(Math.sin(frame * 0.32 + player.id.value()) * 3);
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 90));
                g.setStroke(new BasicStroke(3f));
                g.drawOval(sx - aura, sy - aura, aura * 2, aura * 2);
            }
            // The translucent shadow is painted before the body so the body covers most of it.
            // Only the part shifted down and right stays visible: the oval is centred near (sx+5,
            // sy+8) and the polygon at (sx+5, sy+7).
            g.setColor(new Color(0, 0, 0, 120));
            if (poly == null) g.fillOval(sx - 14, sy - 11, 38, 38);
            else g.fillPolygon(polygon(sx + 5, sy + 7, 19, sides, facingAngle));
            // Defeated players are drawn in a fixed translucent grey instead of their colour.
            Color bodyColor = player.defeated ? new Color(74, 78, 84, 180)
                    : new Color(c.getRed(), c.getGreen(), c.getBlue(), 215);
            // A custom painter replaces only the body fill and gets 36, the default body's
            // diameter, as its radius argument.
            if (bodyPainter == null) {
                g.setColor(bodyColor);
                if (poly == null) g.fillOval(sx - 18, sy - 18, 36, 36);
                else g.fillPolygon(poly);
            } else
                bodyPainter.draw(g, player, sx, sy, 36, bodyColor, facingAngle);
            // Gear is painted after the body so its sprite overlays it.
            drawEquippedGear(g, player, sx, sy, c, facingAngle);
            g.setColor(new Color(240, 247, 255, 220));
            g.setFont(new Font("Arial", Font.BOLD, 10));
            String tag = (nameProvider == null ? "P" + player.id.value() : nameProvider.apply(player.id))
                    + (player.defeated ? Text.t("party.hud.downSuffix") : "");
            g.drawString(tag, sx - 34, sy - 34);
            // The shape bar sits above the colour bar. The colour bar uses the inverted player
            // colour and a centre tick.
            drawBar(g, sx - 30, sy - 29, 60, ratio(player.shapeResource, player.maxShape()), c, false);
            drawBar(g, sx - 30, sy - 22, 60, ratio(player.colorResource, player.maxColor()), negative(c), true);
            // The revive check only runs when a coordinator is given. The simpler overload passes
            // a null revive, so its null localPlayer never reaches drawReviveProgress.
            if (player.defeated && revive != null) drawReviveProgress(g, player, localPlayer, revive, reviveKey, sx, sy);
        }
    }

    /**
     * Unlike the world pass, this loop includes every player and uses a wider 90 px margin for
     * skipping off-screen players.
     */
    void drawPartyChargeIndicators(Graphics2D g, List<PlayerRuntimeState> players,
                                   PlayerId localPlayerId, double cameraX, double cameraY,
                                   long frame, int viewWidth, int viewHeight) {
        for (PlayerRuntimeState player : players) {
            int sx = (int)Math.round(player.x - cameraX);
            int sy = (int)Math.round(player.y - cameraY);
            if (sx < -90 || sy < -90 || sx > viewWidth + 90 || sy > viewHeight + 90) continue;
            PlayerHeldActionRuntime.ChargeSnapshot charge = player.chargeSnapshot();
            // While a charge is active, the presentation comes from the skill bound to the
            // charging slot. Otherwise GRADIENT is used.
            ActiveSkillBalanceConfig.ChargePresentation presentation = charge.active()
                    ? ActiveSkillBalanceConfig.skill(player.actionId(charge.slotIndex()))
                    .chargePresentation
                    : ActiveSkillBalanceConfig.ChargePresentation.GRADIENT;
            chargeRenderer.draw(g, charge, presentation, sx, sy, frame);
        }
    }

    /**
     * Vertical layout overload: every player counts as present and the default colours are used.
     */
    void drawPartyHud(Graphics2D g, List<PlayerRuntimeState> players, Rectangle hudArea,
                      Function<PlayerId, String> nameProvider,
                      Predicate<PlayerId> readyProvider, GearItem core,
                      GearItem[] peripherals) {
        drawPartyHud(g, players, PlayerId.LOCAL, hudArea, HudLayoutService.Flow.VERTICAL, nameProvider, readyProvider,
                playerId -> true, core, peripherals, null);
    }

    /**
     * Same as the vertical overload, but the caller chooses the layout flow.
     */
    void drawPartyHud(Graphics2D g, List<PlayerRuntimeState> players, Rectangle hudArea,
                      HudLayoutService.Flow flow, Function<PlayerId, String> nameProvider,
                      Predicate<PlayerId> readyProvider, GearItem core,
                      GearItem[] peripherals) {
        drawPartyHud(g, players, PlayerId.LOCAL, hudArea, flow, nameProvider, readyProvider,
                playerId -> true, core, peripherals, null);
    }

    /**
     * For the local player, the core and peripherals come from the arguments; for everyone else,
     * from their own equipped gear.
     */
    void drawPartyHud(Graphics2D g, List<PlayerRuntimeState> players, PlayerId localPlayerId,
                      Rectangle hudArea, HudLayoutService.Flow flow,
                      Function<PlayerId, String> nameProvider,
                      Predicate<PlayerId> readyProvider,
                      Predicate<PlayerId> presenceProvider,
                      GearItem core, GearItem[] peripherals,
                      Function<PlayerRuntimeState, Color> colorProvider) {
        // The panel is only drawn when there is a party of at least two players and an area to
        // draw in.
        if (players == null || players.size() <= 1 || hudArea == null) return;
        int width = hudArea.width;
        int rowHeight = 58;
        int height = hudArea.height;
        int hudX = hudArea.x;
        int hudY = hudArea.y;
        g.setColor(new Color(5, 11, 17, 218));
        g.fillRoundRect(hudX, hudY, width, height, 12, 12);
        g.setColor(new Color(112, 190, 216, 175));
        g.setStroke(new BasicStroke(1.4f));
        g.drawRoundRect(hudX, hudY, width, height, 12, 12);
        // HORIZONTAL uses one column per player, GRID uses two and any other flow uses one.
        // cellWidth uses integer division: width 300 with 4 horizontal players gives 75 px cells.
        int columns = flow == HudLayoutService.Flow.HORIZONTAL ? players.size()
                : flow == HudLayoutService.Flow.GRID ? 2 : 1;
        int cellWidth = width / columns;
        for (int i = 0; i < players.size(); i++) {
            PlayerRuntimeState player = players.get(i);
            boolean connected = presenceProvider == null || presenceProvider.test(player.id);
            // Row-major placement. In GRID, index 3 lands in column 1, row 1, with its baseline at
            // hudY + 35 + 58. Rows are a fixed 58 px apart regardless of hudArea.height.
            int column = i % columns;
            int row = i / columns;
            int px = hudX + column * cellWidth;
            int py = hudY + 11 + row * rowHeight + 24;
            int portraitX = px + 28;
            Color color = colorProvider == null
                    ? Color.getHSBColor((float)((player.id.value() * 0.19) % 1.0), 0.58f, 0.92f)
                    : colorProvider.apply(player);
            // Offline players, and colour providers that return null, fall back to a neutral grey.
            if (!connected || color == null) color = new Color(112, 118, 126);
            drawPortrait(g, player, portraitX, py, color,
                    localPlayerId.equals(player.id) ? core : player.equippedCore(),
                    localPlayerId.equals(player.id) ? peripherals : player.equippedPeripherals());
            g.setFont(new Font("Arial", Font.BOLD, 11));
            g.setColor(!connected || player.defeated ? new Color(180, 184, 190) : Color.WHITE);
            // Suffix priority is offline, then defeated, then ready, then nothing.
            String suffix = !connected ? Text.t("party.hud.offlineSuffix")
                    : player.defeated ? Text.t("party.hud.defeatedSuffix")
                    : readyProvider != null && readyProvider.test(player.id) ? Text.t("party.hud.readySuffix") : "";
            g.drawString((nameProvider == null ? "P" + player.id.value() : nameProvider.apply(player.id)) + suffix,
                    px + 54, py - 13);
            // Bars start 54 px into the cell and leave a 14 px right margin.
            drawBar(g, px + 54, py - 6, cellWidth - 68, ratio(player.shapeResource, player.maxShape()), color, false);
            drawBar(g, px + 54, py + 4, cellWidth - 68, ratio(player.colorResource, player.maxColor()), negative(color), true);
        }
    }

    /**
     * Draws a smaller body of radius 16 with a 34 px gear sprite. Round shapes become an oval and
     * the rest become a polygon facing the player's direction.
     */
    private void drawPortrait(Graphics2D g, PlayerRuntimeState player, int x, int y, Color color,
                              GearItem core, GearItem[] peripherals) {
        int sides = ActorCollisionGeometry.sides(player.shape, 0);
        if (sides == 0) {
            g.setColor(color);
            g.fillOval(x - 16, y - 16, 32, 32);
        } else {
            g.setColor(color);
            g.fillPolygon(polygon(x, y, 16, sides, Math.atan2(player.facingY, player.facingX)));
        }
        drawGearVisuals(g, player.shape, gearVisuals(core, peripherals), x, y, 34, color,
                Math.atan2(player.facingY, player.facingX));
    }

    /**
     * The progress bar sits under the body and only appears once progress is positive. The prompt
     * needs the viewer to be in range according to the coordinator. A null or blank key falls back
     * to "V".
     */
    private void drawReviveProgress(Graphics2D g, PlayerRuntimeState downed, PlayerRuntimeState viewer,
                                    PartyReviveCoordinator<PlayerRuntimeState> revive, String reviveKey, int x, int y) {
        double progress = revive.progressFor(downed.id);
        if (progress > 0) drawBar(g, x - 30, y + 27, 60, progress, new Color(132, 231, 188), false);
        if (!PartyReviveCoordinator.inRange(viewer, downed)) return;
        String prompt = Text.f("party.revive.prompt", reviveKey == null || reviveKey.isBlank() ? "V" : reviveKey);
        g.setFont(new Font("Arial", Font.BOLD, 11));
        FontMetrics fm = g.getFontMetrics();
        // The text is centred on x by its measured width. A dark copy is drawn 1 px right and down
        // first, to act as a shadow.
        int promptX = x - fm.stringWidth(prompt) / 2;
        g.setColor(new Color(4, 9, 14, 205));
        g.drawString(prompt, promptX + 1, y + 47);
        g.setColor(new Color(224, 244, 232, 235));
        g.drawString(prompt, promptX, y + 46);
    }

    private void drawEquippedGear(Graphics2D g, PlayerRuntimeState player, int x, int y, Color color,
                                  double facingAngle) {
        drawGearVisuals(g, player.shape, gearVisuals(player.equippedCore(), player.equippedPeripherals()), x, y, 36,
                color, facingAngle);
    }

    /**
     * The core gets slot index -1 and each peripheral its array index. Null entries are skipped
     * without shifting indices, so peripherals[2] keeps slot 2 even when [1] is empty.
     */
    private static List<GearVisualRecipe> gearVisuals(GearItem core, GearItem[] peripherals) {
        ArrayList<GearVisualRecipe> visuals = new ArrayList<>(5);
        if (core != null) visuals.add(GearVisualRecipe.from(core, -1));
        if (peripherals != null) {
            for (int i = 0; i < peripherals.length; i++) {
                if (peripherals[i] != null) visuals.add(GearVisualRecipe.from(peripherals[i], i));
            }
        }
        return visuals;
    }

    private void drawGearVisuals(Graphics2D g, ShapeChoice shape,
                                 List<GearVisualRecipe> visuals,
                                 int x, int y, int rSize, Color c, double facingAngle) {
        // No gear means no sprite is built or drawn.
        if (visuals.isEmpty()) return;
        // The switch has no default, so every ShapeChoice constant needs a mask here or the code
        // won't compile.
        EquippedGearSpriteRenderer.ShapeMaskFactory shapeMaskFactory = switch (shape) {
            case SQUARE -> SQUARE_MASK;
            case CIRCLE -> CIRCLE_MASK;
            case TRIANGLE -> TRIANGLE_MASK;
        };
        BufferedImage stack = equippedGearRenderer.image(shape, rSize, facingAngle, c, visuals, shapeMaskFactory);
        // Centres the composed sprite on (x, y).
        g.drawImage(stack, x - stack.getWidth() / 2, y - stack.getHeight() / 2, null);
    }

    /**
     * Lets callers replace the default body fill. It receives the screen centre, the size, the
     * resolved colour (grey when defeated) and the facing angle.
     */
    interface BodyPainter {
        void draw(Graphics2D graphics, PlayerRuntimeState player, double x, double y, int radius,
                  Color color, double angle);
    }

    private final EquippedGearSpriteRenderer equippedGearRenderer =
            new EquippedGearSpriteRenderer();
    /**
     * A square whose circumradius is r/2, turned by a quarter of π so its edges follow the
     * rotation rather than its corners.
     */
    private static final EquippedGearSpriteRenderer.ShapeMaskFactory SQUARE_MASK = (cx, cy, r, rotation, upright) ->
            polygonShape(cx, cy, r / 2.0, 4, rotation + Math.PI / 4.0);
    /**
     * Shifting the triangle by −π/2 makes it point up on screen at rotation 0, since y grows
     * downward.
     */
    private static final EquippedGearSpriteRenderer.ShapeMaskFactory TRIANGLE_MASK = (cx, cy, r, rotation, upright) ->
            polygonShape(cx, cy, r / 2.0, 3, rotation - Math.PI / 2.0);
    /**
     * A circle of diameter r centred on (cx, cy), unaffected by rotation.
     */
    private static final EquippedGearSpriteRenderer.ShapeMaskFactory CIRCLE_MASK = (cx, cy, r, rotation, upright) ->
            new Ellipse2D.Double(cx - r / 2.0, cy - r / 2.0, r, r);

    /**
     * Draws a 62 px bar pair centred on x, starting 45 px above y. The colour bar's tint is the
     * inverse of the adjusted shape tint, adjusted again; a null base uses a default green.
     */
    void draw(Graphics2D g, double x, double y, double shapeResource, double maxShape, double colorResource, double maxColor,
                     Color base) {
        int width = 62;
        int sx = (int)Math.round(x - width / 2.0);
        int sy = (int)Math.round(y - 45.0);
        Color shape = accessible(base == null ? new Color(136, 218, 172) : base);
        Color color = accessible(negative(shape));
        drawBar(g, sx, sy, width, ratio(shapeResource, maxShape), shape, false);
        drawBar(g, sx, sy + 7, width, ratio(colorResource, maxColor), color, true);
    }

    private void drawBar(Graphics2D g, int x, int y, int width, double value, Color color, boolean centerRight) {
        // The fill spans width−2 inside a 1 px inset. For width 60 and value 0.5 it is round(29) =
        // 29 px; at 0 the fill is skipped entirely.
        int fill = (int)Math.round((width - 2) * value);
        g.setColor(new Color(4, 9, 14, 205));
        g.fillRoundRect(x, y, width, 5, 4, 4);
        if (fill > 0) {
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 225));
            g.fillRoundRect(x + 1, y + 1, fill, 3, 3, 3);
        }
        g.setStroke(new BasicStroke(1f));
        g.setColor(new Color(222, 232, 224, 155));
        g.drawRoundRect(x, y, width, 5, 4, 4);
        // The optional tick marks the bar's midpoint.
        if (centerRight) {
            g.setColor(new Color(235, 239, 230, 180));
            g.drawLine(x + width / 2, y + 1, x + width / 2, y + 4);
        }
    }

    /**
     * The denominator is at least 1, so a max of 0 cannot divide by zero. 30 of 120 gives 0.25,
     * and 5 of max 0 gives 5, clamped to 1.
     */
    static double ratio(double value, double max) {
        return Math.max(0, Math.min(1, value / Math.max(1, max)));
    }

    /**
     * Inverts each RGB channel and drops alpha: (200,100,50) becomes (55,155,205), fully opaque.
     */
    static Color negative(Color color) {
        return new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
    }

    private static Color accessible(Color color) {
        return AccessibilitySettings.accessibleColor(color);
    }

    /**
     * Integer vertices for AWT drawing: vertex k sits at angle offset + k·2π/sides, rounded to
     * whole pixels.
     */
    private static Polygon polygon(int cx, int cy, int radius, int sides, double offset) {
        Polygon poly = new Polygon();
        for (int k = 0; k < sides; k++) {
            double a = offset + k * Math.PI * 2 / sides;
            poly.addPoint(cx + (int)Math.round(Math.cos(a) * radius),
                    cy + (int)Math.round(Math.sin(a) * radius));
        }
        return poly;
    }

    /**
     * Double-precision, closed-path version of polygon(), used for sprite masks.
     */
    private static Shape polygonShape(double cx, double cy, double radius, int sides, double offset) {
        Path2D path = new Path2D.Double();
        for (int k = 0; k < sides; k++) {
            double a = offset + k * Math.PI * 2 / sides;
            double px = cx + Math.cos(a) * radius;
            double py = cy + Math.sin(a) * radius;
            if (k == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        path.closePath();
        return path;
    }

}
