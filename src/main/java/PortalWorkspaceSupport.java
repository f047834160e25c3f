/*
 * Static helpers for a portal workspace screen. They gate and preview portal modifiers, compute
 * layout rectangles for tabs, buttons, dialogs and archive panels, and paint terrain-capsule
 * controls, rank icons, recursion-board glyphs and weather pulses. The class keeps no state of its
 * own. Pointer and drawing methods read and write fields of the PortalWorkspaceState passed in:
 * the terrain tab flag, the armed capsule, the previewed node, the cached wrapped report and its
 * scroll offset. Hit-testing and painting call the same rectangle functions, so both use identical
 * geometry. Several draw methods work on a create() copy of the Graphics2D and dispose it in
 * finally, so their clips, fonts and strokes do not reach the caller.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

/** Presentation and rendering helpers. */
final class PortalWorkspaceSupport {
    /**
     * Blocks instantiation; every member is static.
     */
    private PortalWorkspaceSupport() {
    }

    /**
     * Returns the first block reason found, checked in this order: network portal, none owned, no
     * prepared portal selected, tessera depth rule, biome rule. The empty string means the
     * modifier may be applied, and modifierPreview tests for exactly that. The tessera message key
     * is formatted with the literal 5.
     */
    static String modifierBlockReason(
            MapItemStack portal,
            MapItemType type,
            int available,
            int depth,
            boolean networkPortal
    ) {
        if (networkPortal) return Text.t("party.portal.modify");
        if (available <= 0) {
            return Text.f("decision.portal.unavailable", type.label());
        }
        // The network and availability checks above never touch portal. A null portal therefore
        // still reports those reasons first, and only reaches this check when both pass.
        if (portal == null || portal.type != MapItemType.PORTAL) {
            return "Select a prepared portal first.";
        }
        if (type == MapItemType.TESSERA_MOD && !PortalService.canApplyTesseraModifier(portal, depth)) {
            return Text.f("map.modFail.tesseraDepth", 5);
        }
        if (PortalService.isBiomeModifier(type) && !PortalService.canApplyBiomeModifier(portal, depth)) {
            return Text.t("map.modFail.biomeBoss");
        }
        return "";
    }

    /**
     * Builds the hover preview for applying one modifier of the given rarity. A blocked case
     * returns the reason with no detail lines and BLOCKED tone. Otherwise, power is applied to the
     * object returned by portal.singleCopy(). Risk and reward are then read from both portal and
     * that object, giving before and after figures.
     */
    static DecisionPreview modifierPreview(
            MapItemStack portal,
            MapItemType type,
            Rarity rarity,
            int available,
            int depth,
            boolean networkPortal,
            String actionHint
    ) {
        String blockReason = modifierBlockReason(portal, type, available, depth, networkPortal);
        if (!blockReason.isEmpty()) {
            return new DecisionPreview(type.label(), blockReason, List.of(), DecisionPreview.Tone.BLOCKED);
        }
        // Non-empty blockReason already returned above, so portal is known to be a non-null PORTAL
        // stack here.
        MapItemStack applied = portal.singleCopy();
        PortalService.applyModifierPower(applied, type, PortalService.modifierPower(rarity));
        // When the modified portal fails the risk/reward rule, the message switches to the balance
        // text and the tone to BLOCKED. The before/after lines are still shown, so the player sees
        // why.
        boolean valid = PortalService.isRiskRewardAllowed(applied, depth);
        return new DecisionPreview(
                type.label(),
                valid
                        ? actionHint + " · Apply 1 (" + available + " owned)"
                        : Text.t("decision.portal.balance"),
                List.of(
                        Text.f("decision.portal.risk", PortalService.risk(portal, depth), PortalService.risk(applied, depth)),
                        Text.f("decision.portal.reward", PortalService.reward(portal, depth), PortalService.reward(applied, depth))
                ),
                valid ? DecisionPreview.Tone.POSITIVE : DecisionPreview.Tone.BLOCKED
        );
    }

    /**
     * Tab width is half of what remains after reserving 124 px, capped at 124 and floored at 1.
     * Width 400 gives (400-124)/2=138, capped to 124, with tabs stepping 130 px. Width 200 gives
     * 38. Any width of 125 or less gives 1.
     */
    static Rectangle navigationBounds(Rectangle content, int index) {
        int width = Math.max(1, Math.min(124, (content.width - 124) / 2));
        return new Rectangle(content.x + 8 + index * (width + 6), content.y + 8, width, 24);
    }

    /**
     * Two tabs side by side with 16 px outer margins and a 6 px gap, which uses up the 38 px.
     * Content width 438 gives two 200 px tabs at x+16 and x+222.
     */
    static Rectangle modifierTab(Rectangle content, int index) {
        int width = (content.width - 38) / 2;
        return new Rectangle(content.x + 16 + index * (width + 6), content.y + 12, width, 30);
    }

    /**
     * The capsule button is at most 168 px wide and 110 px tall. drawTerrainInventory paints it
     * from this same rectangle.
     */
    static Rectangle rootButton(Rectangle content) {
        return new Rectangle(content.x + 8, content.y + 4, Math.min(168, content.width - 16), 110);
    }

    /**
     * Returns true when the click hit one of the two tabs. Any tab click resets capsule arming,
     * drag state, the held item and mod-view focus, even when it hits the tab already active. The
     * screen cache is then invalidated so the next paint reflects the reset.
     */
    static boolean modifierTabsPointer(
            PortalWorkspaceState state,
            Rectangle content,
            int x,
            int y
    ) {
        for (int index = 0; index < 2; index++) {
            if (modifierTab(content, index).contains(x, y)) {
                // Index 1 is the terrain tab and index 0 the portal-mods tab, matching the labels
                // drawn in drawModifierTabs.
                state.terrainTab = index == 1;
                state.rootArmed = false;
                state.clearDrag();
                state.heldItemIndex = -1;
                state.modView.focused = false;
                state.screenCache.invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Paints both tabs from modifierTab geometry. The terrain label carries the current capsule
     * count.
     */
    static void drawModifierTabs(
            Graphics2D g,
            Rectangle content,
            PortalWorkspaceState state,
            int rootCapsules
    ) {
        for (int index = 0; index < 2; index++) {
            Rectangle bounds = modifierTab(content, index);
            // A tab is active when the terrainTab flag equals whether this tab is the terrain one
            // (index 1).
            boolean active = state.terrainTab == (index == 1);
            g.setColor(active ? new Color(32, 65, 59) : new Color(18, 25, 32));
            g.fill(bounds);
            g.setColor(active ? new Color(139, 221, 174) : new Color(166, 181, 197));
            g.draw(bounds);
            g.setFont(new Font("Arial", Font.BOLD, 13));
            String label = index == 0
                    ? "Portal Mods"
                    : "Terrain Mods  /  " + rootCapsules;
            g.drawString(label, bounds.x + 12, bounds.y + 20);
        }
    }

    /**
     * While a capsule is armed and an inspected node has a report, the report replaces the
     * inventory view. Otherwise it paints the capsule button with a small glyph, its count and
     * select hint, plus a column of help lines to its right.
     */
    static void drawTerrainInventory(
            Graphics2D g,
            Rectangle content,
            PortalWorkspaceState state,
            int rootCapsules,
            String selectionKey
    ) {
        // terrainInspect below zero means nothing is inspected. containsKey ensures
        // drawTerrainReport never fetches a missing list.
        if (state.rootArmed && state.terrainInspect >= 0 && state.terrainReports.containsKey(state.terrainInspect)) {
            drawTerrainReport(g, content, state, selectionKey);
            return;
        }
        Rectangle source = rootButton(content);
        g.setColor(new Color(16, 37, 31));
        g.fill(source);
        g.setColor(state.rootArmed ? new Color(224, 246, 161) : new Color(139, 221, 174));
        g.draw(source);
        // The glyph is an oval with three lines below it, all centered on the button's horizontal
        // midpoint.
        int cx = source.x + source.width / 2;
        g.drawOval(cx - 12, source.y + 12, 24, 32);
        g.drawLine(cx, source.y + 39, cx, source.y + 58);
        g.drawLine(cx, source.y + 49, cx - 16, source.y + 60);
        g.drawLine(cx, source.y + 49, cx + 16, source.y + 60);
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.drawString("Root Capsule x" + rootCapsules, source.x + 12, source.y + 80);
        g.setFont(new Font("Arial", Font.PLAIN, 12));
        g.drawString(state.rootArmed ? "Selected / choose a node" : "Select  [" + selectionKey + "]", source.x + 12, source.y + 99);

        // The text column starts 18 px right of the button. Its width is clamped to at least 1
        // before fitText trims each line.
        int textX = source.x + source.width + 18;
        int textY = source.y + 20;
        int textWidth = Math.max(1, content.x + content.width - textX);
        // The last hint depends on state. With zero capsules it shows the earn hint. An armed
        // capsule shows the highlight hint. Otherwise it shows the select-then-node instruction.
        String[] lines = {
                "Plants Verdant terrain.",
                "One capsule edits one section.",
                "Ranks and progress remain.",
                rootCapsules == 0
                        ? "First earned at depth 6."
                        : state.rootArmed ? "Highlighted nodes accept it." : "Select the capsule, then a node."
        };
        for (String line : lines) {
            g.drawString(PresentationSupport.fitText(g, line, textWidth), textX, textY);
            textY += 22;
        }
    }

    /**
     * Word-wraps the inspected node's report, caches the wrapped lines in state, clamps the scroll
     * offset, and draws a header above the content area. The text below the header is clipped and
     * scrolled.
     */
    private static void drawTerrainReport(
            Graphics2D g,
            Rectangle content,
            PortalWorkspaceState state,
            String cancelLabel
    ) {
        List<String> lines = state.terrainReports.get(state.terrainInspect);
        int wrapWidth = Math.max(40, content.width - 24);
        Graphics2D report = (Graphics2D) g.create();
        try {
            // The font is set before wrapping so widths are measured in the same font used to draw
            // the lines.
            report.setFont(new Font("Arial", Font.PLAIN, 13));
            // The cache check compares the list by reference, not content. A different list object
            // or a changed width forces a rewrap. A list changed in place keeps the cached lines.
            if (lines != state.terrainWrappedSource || wrapWidth != state.terrainWrapWidth) {
                ArrayList<String> wrapped = new ArrayList<>();
                for (String line : lines) {
                    String current = "";
                    // Greedy wrap on single spaces. A word wider than wrapWidth sits alone on its
                    // line unbroken, because a break needs a non-empty current line. An empty
                    // source line still adds one empty entry.
                    for (String word : line.split(" ")) {
                        String candidate = current.isEmpty() ? word : current + " " + word;
                        if (!current.isEmpty()
                                && report.getFontMetrics().stringWidth(candidate) > wrapWidth) {
                            wrapped.add(current);
                            current = word;
                        } else {
                            current = candidate;
                        }
                    }
                    wrapped.add(current);
                }
                // Stored as an unmodifiable list together with the source reference and width that
                // produced it.
                state.terrainWrapped = List.copyOf(wrapped);
                state.terrainWrappedSource = lines;
                state.terrainWrapWidth = wrapWidth;
            }
            // Lines are 18 px apart. For example, 20 wrapped lines make 360 px; with
            // content.height 230 the visible height is 200, so the scroll can reach at most 160.
            int visibleHeight = Math.max(24, content.height - 30);
            int contentHeight = state.terrainWrapped.size() * 18;
            // The scroll is clamped into 0 through max(0, contentHeight - visibleHeight) and
            // written back to state. An out-of-range scroll from input is therefore corrected on
            // the next paint.
            state.terrainReportScroll = Math.max(
                    0,
                    Math.min(state.terrainReportScroll, Math.max(0, contentHeight - visibleHeight))
            );
            report.setColor(new Color(192, 224, 202));
            // The header sits 10 px above content.y and is drawn before the clip is set, so the
            // clip does not cut it off.
            report.drawString(
                    "Choose another node / " + cancelLabel + " reselects capsule / Scroll for details",
                    content.x + 4,
                    content.y - 10
            );
            // Clipping is set after the header so that scrolled lines cannot spill below the
            // visible height.
            report.clipRect(content.x, content.y, content.width, visibleHeight);
            int y = content.y + 16 - state.terrainReportScroll;
            // The text is green when the inspected node is eligible and orange otherwise.
            report.setColor(state.terrainEligible.contains(state.terrainInspect)
                    ? new Color(166, 232, 184)
                    : new Color(255, 191, 133));
            for (String line : state.terrainWrapped) {
                report.drawString(line, content.x + 8, y);
                y += 18;
            }
        } finally {
            report.dispose();
        }
    }

    /**
     * A fixed 520x280 dialog centered on the board. A board smaller than the dialog gives it
     * negative offsets, so it overhangs the board.
     */
    static Rectangle rootDialog(Rectangle board) {
        return new Rectangle(board.x + (board.width - 520) / 2, board.y + (board.height - 280) / 2, 520, 280);
    }

    /**
     * Confirm and cancel share y = dialog.y+228 and a 230 px width. Confirm spans 22 to 252 and
     * cancel 268 to 498, leaving a 16 px gap and 22 px side margins.
     */
    static Rectangle rootConfirm(Rectangle board) {
        Rectangle dialog = rootDialog(board);
        return new Rectangle(dialog.x + 22, dialog.y + 228, 230, 32);
    }

    static Rectangle rootCancel(Rectangle board) {
        Rectangle dialog = rootDialog(board);
        return new Rectangle(dialog.x + 268, dialog.y + 228, 230, 32);
    }

    /**
     * Paints the terrain overlays in three layers. A fading pulse marks a freshly planted section
     * for 1.6 seconds. Rings mark eligible nodes while a capsule is armed and no node is chosen.
     * When a node is previewed, the board dims, its section is outlined and a confirmation dialog
     * is drawn. Graph coordinates map to screen as bounds.x + round(panX + graphX * zoom), and the
     * same for y.
     */
    static void drawTerrainPlacement(
            Graphics2D g,
            Rectangle bounds,
            Rectangle board,
            PortalWorkspaceState state,
            RecursionBoard recursionBoard,
            boolean partyPortal,
            IntFunction<String> keyName
    ) {
        Graphics2D board2D = (Graphics2D) g.create();
        try {
            // Seconds elapsed since terrainPlantStarted, measured with nanoTime. A negative age is
            // skipped by the check below.
            double age = (System.nanoTime() - state.terrainPlantStarted) / 1_000_000_000.0;
            if (state.terrainPlantSection >= 0 && age >= 0.0 && age < 1.6) {
                Graphics2D pulse = (Graphics2D) board2D.create();
                try {
                    pulse.clip(bounds);
                    // Alpha falls linearly from 190 to 0 over 1.6 seconds; at age 0.8 it is 95.
                    pulse.setColor(new Color(164, 245, 162, (int) (190.0 * (1.0 - age / 1.6))));
                    pulse.setStroke(new BasicStroke(2f));
                    // The ring radius grows as 20 + age*38, so age 1.0 gives 58. With reduced
                    // motion it stays at 24.
                    int radius = AccessibilitySettings.reducedMotion() ? 24 : 20 + (int) (age * 38.0);
                    for (RecursionBoard.Node node : recursionBoard.nodes()) {
                        // Only nodes in the planted section get a ring.
                        if (node.terrainTile.section() != state.terrainPlantSection) continue;
                        pulse.drawOval(
                                bounds.x + (int) Math.round(state.recursionViewport.panX + node.graphX * state.recursionViewport.zoom) - radius,
                                bounds.y + (int) Math.round(state.recursionViewport.panY + node.graphY * state.recursionViewport.zoom) - radius,
                                radius * 2,
                                radius * 2
                        );
                    }
                    pulse.setFont(new Font("Arial", Font.BOLD, 14));
                    pulse.drawString("Verdant terrain planted", bounds.x + 14, bounds.y + 58);
                } finally {
                    pulse.dispose();
                }
            }
            // Eligibility rings appear only before a node is picked; a rootPreview below zero
            // means no node is previewed.
            if (state.rootArmed && state.rootPreview < 0) {
                Graphics2D eligible = (Graphics2D) board2D.create();
                try {
                    eligible.clip(bounds);
                    eligible.setColor(new Color(175, 245, 152));
                    eligible.setStroke(new BasicStroke(2f));
                    for (RecursionBoard.Node node : recursionBoard.nodes()) {
                        if (!state.terrainEligible.contains(node.id)) continue;
                        eligible.drawOval(
                                bounds.x + (int) Math.round(state.recursionViewport.panX + node.graphX * state.recursionViewport.zoom) - 19,
                                bounds.y + (int) Math.round(state.recursionViewport.panY + node.graphY * state.recursionViewport.zoom) - 19,
                                38,
                                38
                        );
                    }
                } finally {
                    eligible.dispose();
                }
            }
            // The dialog layer runs only for a previewed node that the board can resolve. An id
            // unknown to the board returns here without drawing the dialog.
            if (state.rootPreview < 0) return;
            RecursionBoard.Node target = recursionBoard.node(state.rootPreview);
            if (target == null) return;
            // The dimming fills the whole board rectangle, not just bounds, and is not clipped.
            board2D.setColor(new Color(0, 0, 0, 180));
            board2D.fill(board);
            Graphics2D sectionClip = (Graphics2D) board2D.create();
            try {
                sectionClip.clip(bounds);
                sectionClip.setColor(new Color(139, 221, 174));
                sectionClip.setStroke(new BasicStroke(2f));
                for (RecursionBoard.Node node : recursionBoard.nodes()) {
                    if (node.terrainTile.section() != target.terrainTile.section()) continue;
                    int marker = bounds.x + (int) Math.round(state.recursionViewport.panX + node.graphX * state.recursionViewport.zoom);
                    int markerY = bounds.y + (int) Math.round(state.recursionViewport.panY + node.graphY * state.recursionViewport.zoom);
                    // Marker squares scale with zoom and never drop below 18 px. Zoom 0.5 gives
                    // 70; zoom 0.1 gives 14, which is raised to 18.
                    int size = Math.max(18, (int) Math.round(140.0 * state.recursionViewport.zoom));
                    sectionClip.drawRect(marker - size / 2, markerY - size / 2, size, size);
                }
            } finally {
                sectionClip.dispose();
            }
            Rectangle dialog = rootDialog(board);
            board2D.setColor(new Color(12, 25, 29));
            board2D.fill(dialog);
            board2D.setColor(new Color(139, 221, 174));
            board2D.draw(dialog);
            board2D.setFont(new Font("Arial", Font.BOLD, 18));
            board2D.drawString("Plant Verdant terrain", dialog.x + 22, dialog.y + 32);
            board2D.setFont(new Font("Arial", Font.PLAIN, 13));
            // Sections are zero-based internally. Section 2 reads "Section 3 / Depths 7-9",
            // because each section spans three depths starting at section*3+1.
            String[] copy = {
                    "Section " + (target.terrainTile.section() + 1)
                            + " / Depths " + (target.terrainTile.section() * 3 + 1)
                            + "-" + (target.terrainTile.section() * 3 + 3),
                    "Consumes 1 Root Capsule. This is a permanent world edit.",
                    "Node identities, cleared progress and historical records remain.",
                    partyPortal
                            ? "Every active player must confirm this same section."
                            : "Future portals here use Verdant terrain as their base biome.",
                    "Prism ground becomes Verdant Mosaic"
            };
            // Each line is trimmed to the dialog width minus 44 px of margins. Lines are 23 px
            // apart from y+58, so the fifth line lands at y+150.
            for (int lineIndex = 0; lineIndex < copy.length; lineIndex++) {
                board2D.drawString(
                        PresentationSupport.fitText(board2D, copy[lineIndex], dialog.width - 44),
                        dialog.x + 22,
                        dialog.y + 58 + lineIndex * 23
                );
            }
            // A non-empty rootFailure shows the failure text here. It also greys out the confirm
            // button below.
            if (!state.rootFailure.isEmpty()) {
                board2D.setColor(new Color(255, 185, 124));
                board2D.drawString("Cannot plant this section", dialog.x + 22, dialog.y + 181);
                String failure = state.rootFailure;
                // The split is the last space at or before index 64. Messages over 64 characters
                // with such a space break there and drop the space. An 80-character message with
                // its last early space at 60 prints characters 0-59 and 61-79 on two lines.
                // Anything else prints on one line.
                int split = failure.lastIndexOf(' ', Math.min(64, failure.length() - 1));
                if (failure.length() > 64 && split > 0) {
                    board2D.drawString(failure.substring(0, split), dialog.x + 22, dialog.y + 199);
                    board2D.drawString(failure.substring(split + 1), dialog.x + 22, dialog.y + 215);
                } else {
                    board2D.drawString(failure, dialog.x + 22, dialog.y + 201);
                }
            }
            // Button 0 is confirm and button 1 is cancel, using the same rectangles as rootConfirm
            // and rootCancel. Confirm reads Vote on a party portal and Plant otherwise. keyName is
            // called with 1 for confirm and 0 for cancel.
            for (int buttonIndex = 0; buttonIndex < 2; buttonIndex++) {
                Rectangle button = buttonIndex == 0 ? rootConfirm(board) : rootCancel(board);
                board2D.setColor(buttonIndex == 0 && !state.rootFailure.isEmpty()
                        ? new Color(37, 39, 43)
                        : new Color(28, 61, 55));
                board2D.fill(button);
                board2D.setColor(buttonIndex == 0 && !state.rootFailure.isEmpty()
                        ? new Color(140, 140, 145)
                        : new Color(190, 228, 206));
                board2D.draw(button);
                String label = buttonIndex == 0
                        ? partyPortal
                        ? "Vote / " + keyName.apply(1)
                        : "Plant / " + keyName.apply(1)
                        : "Cancel / " + keyName.apply(0);
                board2D.drawString(label, button.x + 12, button.y + 21);
            }
        } finally {
            board2D.dispose();
        }
    }

    /**
     * Only positive values are listed; zero and negative counts add nothing.
     */
    static void addPortalModifierSummary(List<String> lines, String label, int value) {
        if (value > 0) {
            lines.add(label + " +" + value);
        }
    }

    /**
     * Returns a message only when the change from before to after crosses 20 or 10. The 20 check
     * runs first, so a jump from 5 to 25 reports only completion. An unchanged value returns the
     * empty string.
     */
    static String shapeFragmentRewardLine(int before, int after) {
        if (after >= 20 && before < 20) {
            return Text.t("fragment.music.complete");
        }
        if (after >= 10 && before < 10) {
            return Text.t("fragment.music.first");
        }
        return "";
    }

    /**
     * Tiers by entry depth: 21 and up, 11 to 20, and below 11, which uses the standard portal icon
     * color.
     */
    static Color nexusStationPortalColor(int entryDepth) {
        if (entryDepth >= 21) return new Color(255, 184, 82);
        if (entryDepth >= 11) return new Color(184, 142, 255);
        return MapItemIconRenderer.color(MapItemType.PORTAL);
    }

    /**
     * Folds the seed, target depth (shifted into the high 32 bits) and node id (shifted left 1)
     * together with XOR. A nexus-return portal gets all bits inverted, so the same destination
     * yields a different token with and without the flag.
     */
    static long portalReadinessToken(WorldPortal firstPortal) {
        long first = firstPortal.mapSeed
                ^ ((long) firstPortal.targetDepth << 32)
                ^ ((long) firstPortal.recursionNodeId << 1);
        return firstPortal.nexusReturn ? ~first : first;
    }

    /**
     * Rebuilds a single rare PORTAL stack from a world portal: depth, destination name, each
     * modifier count and the biome override. Any other field keeps whatever the constructor set.
     */
    static MapItemStack mapItemForWorldPortal(WorldPortal worldPortal) {
        MapItemStack prepared = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
        prepared.baseDepth = worldPortal.targetDepth;
        prepared.destinationName = worldPortal.destinationName;
        prepared.eliteMods = worldPortal.eliteMods;
        prepared.packMods = worldPortal.packMods;
        prepared.rarityMods = worldPortal.rarityMods;
        prepared.hazardMods = worldPortal.hazardMods;
        prepared.sizeMods = worldPortal.sizeMods;
        prepared.clutterMods = worldPortal.clutterMods;
        prepared.tesseraMods = worldPortal.tesseraMods;
        prepared.eventMods = worldPortal.eventMods;
        prepared.environmentMods = worldPortal.environmentMods;
        prepared.minibossMods = worldPortal.minibossMods;
        prepared.biomeOverride = worldPortal.biomeOverride;
        return prepared;
    }

    /**
     * The continue button takes the left half of the summary area. 24 px of margins plus an 8 px
     * gap are removed before halving, so width 332 gives 150. It sits 28 px below the top with 8
     * px of bottom margin.
     */
    static Rectangle portalCompleteContinueButtonBounds(Rectangle summaryButtons) {
        int width = (summaryButtons.width - 24 - 8) / 2;
        return new Rectangle(summaryButtons.x + 8, summaryButtons.y + 28, width, summaryButtons.height - 36);
    }

    /**
     * Uses the same depth thresholds, 21 and 11, as nexusStationPortalColor.
     */
    static String nexusPortalStationDepthDescription(int depth) {
        if (depth >= 21) {
            return Text.t("nexus.station.depth21");
        }
        if (depth >= 11) {
            return Text.t("nexus.station.depth11");
        }
        return Text.t("nexus.station.depth1");
    }

    /**
     * F, D and C draw one, two or three half-size squares; C arranges its three as a triangle. B
     * draws a diamond (a square turned 45 degrees), A an upright pentagon, and S and above a
     * five-point star. S_PLUS and S_PLUS_PLUS get a fixed two-color gradient; other polygon ranks
     * shade from a lighter to a darker tint of their rank color.
     */
    static void drawPortalRankIcon(Graphics2D g, PortalRunRank rank, int cx, int cy, int size) {
        Color color = portalRankColor(rank);
        if (rank == PortalRunRank.F) { drawRankSquare(g, cx, cy, size / 2, color); return; }
        if (rank == PortalRunRank.D) { drawRankSquare(g, cx - size / 5, cy, size / 2, color); drawRankSquare(g, cx + size / 5, cy, size / 2, color); return; }
        if (rank == PortalRunRank.C) {
            drawRankSquare(g, cx, cy - size / 5, size / 2, color);
            drawRankSquare(g, cx - size / 5, cy + size / 5, size / 2, color);
            drawRankSquare(g, cx + size / 5, cy + size / 5, size / 2, color);
            return;
        }
        Shape shape = rank == PortalRunRank.B
                ? PresentationSupport.regularPolygon(cx, cy, size / 2.2, 4, Math.PI / 4.0)
                : rank == PortalRunRank.A
                ? PresentationSupport.regularPolygon(cx, cy, size / 2.0, 5, -Math.PI / 2.0)
                : PresentationSupport.starPolygon(cx, cy, size / 2.0, size / 4.0, 5);
        // Both gradients run from the icon's top-left corner to its bottom-right.
        if (rank == PortalRunRank.S_PLUS || rank == PortalRunRank.S_PLUS_PLUS) {
            g.setPaint(new GradientPaint(cx - size / 2, cy - size / 2, new Color(255, 112, 116), cx + size / 2, cy + size / 2, new Color(132, 231, 188)));
        } else {
            g.setPaint(new GradientPaint(
                    cx - size / 2, cy - size / 2, PresentationSupport.blendColor(color, Color.WHITE, 0.34),
                    cx + size / 2, cy + size / 2, PresentationSupport.blendColor(color, Color.BLACK, 0.32)
            ));
        }
        // The shape is filled first and then outlined in translucent white at 1 px.
        g.fill(shape);
        g.setColor(new Color(245, 248, 255, 220));
        g.setStroke(new BasicStroke(1f));
        g.draw(shape);
    }

    /**
     * size is the full side length, centered on cx,cy. The fill shades from 18% lighter to 30%
     * darker, then gets a translucent white outline. The paint and color are left changed on g.
     */
    static void drawRankSquare(Graphics2D g, int cx, int cy, int size, Color color) {
        int half = size / 2;
        g.setPaint(new GradientPaint(cx - half, cy - half, PresentationSupport.blendColor(color, Color.WHITE, 0.18), cx + half, cy + half, PresentationSupport.blendColor(color, Color.BLACK, 0.30)));
        g.fillRect(cx - half, cy - half, size, size);
        g.setColor(new Color(245, 248, 255, 180));
        g.drawRect(cx - half, cy - half, size, size);
    }

    /**
     * F and D share grey, and A and S share gold. The switch covers every rank, with no default
     * branch.
     */
    static Color portalRankColor(PortalRunRank rank) {
        return switch (rank) {
            case F, D -> new Color(160, 166, 174);
            case C -> new Color(255, 112, 116);
            case B -> new Color(111, 171, 255);
            case A, S -> new Color(247, 205, 92);
            case S_PLUS -> new Color(132, 231, 188);
            case S_PLUS_PLUS -> new Color(255, 138, 224);
        };
    }

    /**
     * Each weather card is 58 px tall with a 7 px gap between cards and none after the last. Ten
     * weather values would give 10*58 + 9*7 = 643.
     */
    static int portalWeatherReferenceContentHeight() {
        int count = RecursionBoard.Weather.values().length;
        return count * 58 + Math.max(0, count - 1) * 7;
    }

    /**
     * Draws three faint ticks pointing off the node's side. floorMod(id, 4) picks the side: 0 up,
     * 1 right, 2 down, 3 left; negative ids also land in 0 to 3. Ticks start radius+5 px out, 4 px
     * apart sideways. The middle tick is 7 px long and the outer two 10 px (7 + 1*3).
     */
    static void drawRecursionFrontierContacts(Graphics2D g, RecursionBoard.Node node, Point point, int radius, Color color) {
        int side = Math.floorMod(node.id, 4);
        int outwardX = side == 1 ? 1 : side == 3 ? -1 : 0;
        int outwardY = side == 0 ? -1 : side == 2 ? 1 : 0;
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 74));
        g.setStroke(new BasicStroke(1f));
        for (int contact = -1; contact <= 1; contact++) {
            int lateralX = outwardY * contact * 4;
            // The lateral step is the outward direction turned 90 degrees, so the ticks spread
            // across the outward direction rather than along it.
            int lateralY = -outwardX * contact * 4;
            int startX = point.x + outwardX * (radius + 5) + lateralX;
            int startY = point.y + outwardY * (radius + 5) + lateralY;
            g.drawLine(startX, startY,
                    startX + outwardX * (7 + contact * contact * 3),
                    startY + outwardY * (7 + contact * contact * 3));
        }
    }

    /**
     * Three colored dots sit 120 degrees apart and rotate slowly with age. Their orbit is 20 + 5
     * per layer plus up to 5 from phase, squashed vertically to 0.65. Each dot has a 12 px tick
     * along its angle. Alpha drops by 10 per layer, never below 16.
     */
    static void drawRecursionChromaticPulse(Graphics2D g, RecursionBoard.Node node, Point point, int alpha, double phase, double age) {
        Color[] palette = {new Color(238, 102, 112), new Color(102, 225, 150), new Color(105, 177, 247)};
        for (int layer = 0; layer < palette.length; layer++) {
            Color color = palette[layer];
            double angle = node.id * 0.41 + layer * Math.PI * 2.0 / 3.0 + age * 0.12;
            int offset = 20 + layer * 5 + (int) Math.round(phase * 5.0);
            int x = point.x + (int) Math.round(Math.cos(angle) * offset);
            int y = point.y + (int) Math.round(Math.sin(angle) * offset * 0.65);
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(16, alpha - layer * 10)));
            g.fillOval(x - 4, y - 3, 8, 6);
            g.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(x, y, x + (int) Math.round(Math.cos(angle) * 12), y + (int) Math.round(Math.sin(angle) * 7));
        }
    }

    /**
     * Five ellipses around the node; even-indexed ones drift at +0.08 rad per unit of age and odd
     * ones at -0.06, so they move in opposite directions. The major axis is 7 to 14 px from the
     * node id plus up to 3 from phase; the minor axis is half of that, at least 4.
     */
    static void drawRecursionSolventPulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        for (int index = 0; index < 5; index++) {
            double drift = index % 2 == 0 ? 0.08 : -0.06;
            double angle = node.id * 0.83 + index * 2.17 + age * drift;
            int offset = 19 + index * 3;
            int x = point.x + (int) Math.round(Math.cos(angle) * offset);
            int y = point.y + (int) Math.round(Math.sin(angle) * offset * 0.72);
            int major = 7 + Math.floorMod(node.id * 7 + index * 5, 8) + (int) Math.round(phase * 3.0);
            int minor = Math.max(4, major / 2);
            // Alpha falls by 8 per ellipse, floored at 8.
            g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(),
                    Math.max(8, alpha - index * 8)));
            g.fillOval(x - major / 2, y - minor / 2, major, minor);
        }
    }

    /**
     * Four rounded beads at angles set by node id and index alone, so they do not orbit. Their
     * size grows with index and phase, and each is drawn 3 px taller than wide. A line joins each
     * bead to the point halfway back toward the node.
     */
    static void drawRecursionResinPulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        for (int index = 0; index < 4; index++) {
            double angle = node.id * 0.29 + index * 1.71;
            int orbit = 18 + index * 4;
            int x = point.x + (int) Math.round(Math.cos(angle) * orbit);
            int y = point.y + (int) Math.round(Math.sin(angle) * orbit * 0.75);
            int beadSize = 5 + index + (int) Math.round(phase * 3.0);
            g.fillRoundRect(
                    x - beadSize / 2,
                    y - beadSize / 2,
                    beadSize,
                    beadSize + 3,
                    beadSize,
                    beadSize
            );
            g.setStroke(new BasicStroke(1.2f));
            g.drawLine(x, y, point.x + (x - point.x) / 2, point.y + (y - point.y) / 2);
        }
    }

    /**
     * Five curved strands spaced 72 degrees apart, each swaying up to 0.1 rad with a sine of age.
     * Reach is 23 + 8*phase + 0 to 6 depending on node id and strand. Each curve starts 15 px out
     * and bends through a point at 72% of reach. It ends at full reach with a 4 px dot. The stroke
     * widens from 1 to 1.8 with phase.
     */
    static void drawRecursionFilamentPulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.setStroke(new BasicStroke(
                (float) (1.0 + phase * 0.8),
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND
        ));
        for (int filament = 0; filament < 5; filament++) {
            double angle = node.id * 0.47 + filament * (Math.PI * 2.0 / 5.0)
                    + Math.sin(age * 0.7 + filament) * 0.1;
            double reach = 23.0 + phase * 8.0 + Math.floorMod(node.id + filament * 11, 7);
            double startX = point.x + Math.cos(angle) * 15.0;
            double startY = point.y + Math.sin(angle) * 15.0;
            double sideX = point.x + Math.cos(angle + 0.2) * reach * 0.72;
            double sideY = point.y + Math.sin(angle + 0.2) * reach * 0.72;
            double endX = point.x + Math.cos(angle - 0.12) * reach;
            double endY = point.y + Math.sin(angle - 0.12) * reach;
            Path2D.Double path = new Path2D.Double();
            path.moveTo(startX, startY);
            path.curveTo(sideX, sideY, sideX, sideY, endX, endY);
            g.draw(path);
            // Branches alternate 0.48 rad to either side, each 8 px long from the curve's bend
            // point.
            double branchAngle = angle + (filament % 2 == 0 ? 0.48 : -0.48);
            g.drawLine(
                    (int) Math.round(sideX),
                    (int) Math.round(sideY),
                    (int) Math.round(sideX + Math.cos(branchAngle) * 8.0),
                    (int) Math.round(sideY + Math.sin(branchAngle) * 8.0)
            );
            g.fillOval((int) Math.round(endX) - 2, (int) Math.round(endY) - 2, 4, 4);
        }
    }

    /**
     * Four spokes at right angles turn slowly with age. Each runs from 16 px out to 25 + 6*phase
     * px. A 9 px hook at the outer end alternates 0.72 rad left and right, and a 4 px ring marks
     * the tip.
     */
    static void drawRecursionLatticePulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.setStroke(new BasicStroke(
                (float) (0.9 + phase * 0.7),
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_MITER
        ));
        for (int index = 0; index < 4; index++) {
            double angle = node.id * 0.31 + index * Math.PI / 2.0 + age * 0.035;
            int innerX = point.x + (int) Math.round(Math.cos(angle) * 16.0);
            int innerY = point.y + (int) Math.round(Math.sin(angle) * 16.0);
            int outerX = point.x + (int) Math.round(Math.cos(angle) * (25.0 + phase * 6.0));
            int outerY = point.y + (int) Math.round(Math.sin(angle) * (25.0 + phase * 6.0));
            g.drawLine(innerX, innerY, outerX, outerY);
            double bendAngle = angle + (index % 2 == 0 ? 0.72 : -0.72);
            g.drawLine(
                    outerX,
                    outerY,
                    outerX + (int) Math.round(Math.cos(bendAngle) * 9.0),
                    outerY + (int) Math.round(Math.sin(bendAngle) * 9.0)
            );
            g.drawOval(outerX - 2, outerY - 2, 4, 4);
        }
    }

    /**
     * Draws a wave across the node as a polyline. It starts at the left end 10 px below center,
     * then passes through seven points spaced width/3 apart from -width to +width. Their heights
     * follow a sine of index, age and node id, with amplitude 8. Dots mark the even points, four
     * in all. Width grows from 28 to 38 with phase.
     */
    static void drawRecursionViralPulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.setStroke(new BasicStroke(
                (float) (1.0 + phase * 0.6),
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND
        ));
        Path2D.Double path = new Path2D.Double();
        int width = 28 + (int) Math.round(phase * 10.0);
        path.moveTo(point.x - width, point.y + 10);
        for (int index = 0; index <= 6; index++) {
            // Index 6 gives point.x - width + 2*width, the right end of the wave.
            double x = point.x - width + index * width / 3.0;
            double y = point.y + Math.sin(index * 1.45 + age * 0.8 + node.id) * 8.0;
            path.lineTo(x, y);
            if ((index & 1) == 0) g.fillOval((int) x - 2, (int) y - 2, 4, 4);
        }
        g.draw(path);
    }

    /**
     * Five small triangles at angles stepping 1.31 rad. The apex of each lies on a ring of 20 +
     * 3*index + up to 5 from phase. The two other corners are 7 px from the apex, 0.8 rad to
     * either side.
     */
    static void drawRecursionFacetPulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.setStroke(new BasicStroke(1.1f));
        for (int index = 0; index < 5; index++) {
            double angle = node.id * 0.37 + index * 1.31 + age * 0.025;
            int radius = 20 + index * 3 + (int) Math.round(phase * 5.0);
            int x = point.x + (int) Math.round(Math.cos(angle) * radius);
            int y = point.y + (int) Math.round(Math.sin(angle) * radius);
            g.drawPolygon(
                    new int[]{
                            x,
                            x + (int) Math.round(Math.cos(angle + 0.8) * 7.0),
                            x + (int) Math.round(Math.cos(angle - 0.8) * 7.0)
                    },
                    new int[]{
                            y,
                            y + (int) Math.round(Math.sin(angle + 0.8) * 7.0),
                            y + (int) Math.round(Math.sin(angle - 0.8) * 7.0)
                    },
                    3
            );
        }
    }

    /**
     * Three concentric partial arcs, 8 px apart, breathing outward by up to 6 px as beatPhase
     * cycles 0 to 79. Each ring's start angle comes from the node id, and its sweep widens from
     * 190 to 245 degrees with phase.
     */
    static void drawRecursionEchoPulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        g.setStroke(new BasicStroke(1f));
        // The long cast keeps the product in range before floorMod wraps it into 0 to 79.
        int beatPhase = Math.floorMod((long) (age * 18.0 + node.id * 7), 80);
        for (int ring = 0; ring < 3; ring++) {
            int radius = 17 + ring * 8 + beatPhase / 12;
            int start = Math.floorMod(node.id * 37 + ring * 83, 360);
            g.drawArc(
                    point.x - radius,
                    point.y - radius,
                    radius * 2,
                    radius * 2,
                    start,
                    190 + (int) (phase * 55.0)
            );
        }
    }

    /**
     * A horizontal bar sweeps up and down within 22 px of the node as age advances. The wide soft
     * stroke uses half the alpha, at least 18. A thin dark line, 2 px longer at each end, is drawn
     * over it at alpha+45, capped at 180.
     */
    static void drawRecursionNullPulse(
            Graphics2D g,
            RecursionBoard.Node node,
            Point point,
            Color color,
            int alpha,
            double phase,
            double age
    ) {
        // floorMod into 0 to 43, shifted down by 22, gives offsets from -22 to 21.
        int offset = Math.floorMod((int) Math.round(age * 12.0 + node.id * 9), 44) - 22;
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(18, alpha / 2)));
        g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawLine(point.x - 32, point.y + offset, point.x + 32, point.y + offset);
        g.setColor(new Color(9, 15, 22, Math.min(180, alpha + 45)));
        g.setStroke(new BasicStroke(2f));
        g.drawLine(point.x - 34, point.y + offset, point.x + 34, point.y + offset);
    }

    /**
     * Each node kind gets an outline glyph sized r-6, at least 5. PORTAL is a diamond, CACHE a
     * rounded box, AMPLIFIER two stacked chevrons and EVENT a ring with a dot. TESSERA is a cross
     * with a small square, MINIBOSS a triangle with a dot and GATE a double ring with a bar.
     */
    static void drawRecursionBoardNodeGlyph(
            Graphics2D g,
            RecursionBoard.Node node,
            Point p,
            int r,
            Color color
    ) {
        int size = Math.max(5, r - 6);
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 220));
        g.setStroke(new BasicStroke(1.6f));
        switch (node.kind) {
            case PORTAL -> {
                g.drawLine(p.x, p.y - size, p.x + size, p.y);
                g.drawLine(p.x + size, p.y, p.x, p.y + size);
                g.drawLine(p.x, p.y + size, p.x - size, p.y);
                g.drawLine(p.x - size, p.y, p.x, p.y - size);
            }
            case CACHE -> g.drawRoundRect(p.x - size, p.y - size + 1, size * 2, size * 2 - 2, 3, 3);
            case AMPLIFIER -> {
                g.drawLine(p.x - size, p.y + size / 2, p.x, p.y - size / 2);
                g.drawLine(p.x, p.y - size / 2, p.x + size, p.y + size / 2);
                g.drawLine(p.x - size, p.y + size, p.x, p.y);
                g.drawLine(p.x, p.y, p.x + size, p.y + size);
            }
            case EVENT -> {
                g.drawOval(p.x - size, p.y - size, size * 2, size * 2);
                g.fillOval(p.x - 2, p.y - 2, 4, 4);
            }
            case TESSERA -> {
                g.drawLine(p.x - size, p.y, p.x + size, p.y);
                g.drawLine(p.x, p.y - size, p.x, p.y + size);
                g.drawRect(p.x - 3, p.y - 3, 6, 6);
            }
            case MINIBOSS -> {
                g.drawPolygon(new int[]{p.x, p.x + size, p.x - size}, new int[]{p.y - size, p.y + size, p.y + size}, 3);
                g.fillOval(p.x - 1, p.y + size / 3, 3, 3);
            }
            case GATE -> {
                g.drawOval(p.x - size, p.y - size, size * 2, size * 2);
                g.drawOval(p.x - size / 2, p.y - size / 2, size, size);
                g.drawLine(p.x - size, p.y, p.x + size, p.y);
            }
        }
    }

    /**
     * Fixed color per node kind; the switch has no default, so each kind needs a case.
     */
    static Color recursionBoardNodeColor(RecursionBoard.Node node) {
        return switch (node.kind) {
            case PORTAL -> new Color(105, 222, 179);
            case CACHE -> new Color(237, 196, 91);
            case AMPLIFIER -> new Color(116, 196, 255);
            case EVENT -> new Color(255, 159, 92);
            case TESSERA -> new Color(113, 221, 214);
            case MINIBOSS -> new Color(239, 115, 126);
            case GATE -> new Color(184, 142, 255);
        };
    }

    static Color recursionResidueColor(RecursionBoard.Residue residue) {
        return switch (residue) {
            case SOLVENT -> new Color(82, 190, 218);
            case FILAMENT -> new Color(96, 224, 151);
            case LATTICE -> new Color(177, 126, 238);
        };
    }

    static Color recursionWeatherColor(RecursionBoard.Weather weather) {
        return switch (weather) {
            case CHROMATIC_DRIFT -> new Color(224, 111, 208);
            case SOLVENT_RAIN -> new Color(92, 207, 232);
            case RESIN_PRESSURE -> new Color(238, 192, 82);
            case FILAMENT_BLOOM -> new Color(111, 232, 151);
            case LATTICE_RESONANCE -> new Color(190, 139, 255);
            case VIRAL_TIDE -> new Color(102, 221, 128);
            case FACET_STORM -> new Color(116, 199, 255);
            case ECHO_STATIC -> new Color(224, 215, 255);
            case NULL_FRONT -> new Color(174, 198, 207);
            case PRISMATIC_SHEAR -> new Color(244, 132, 190);
        };
    }

    /**
     * A null weather returns null instead of reaching the switch. Several weathers map to an
     * effect with a different name, such as SOLVENT_RAIN to SOLVENT_CONDENSATION and ECHO_STATIC
     * to RESONANCE_CYCLE.
     */
    static EnvironmentDirector.Effect environmentEffect(RecursionBoard.Weather weather) {
        if (weather == null) return null;
        return switch (weather) {
            case CHROMATIC_DRIFT -> EnvironmentDirector.Effect.CHROMATIC_DRIFT;
            case SOLVENT_RAIN -> EnvironmentDirector.Effect.SOLVENT_CONDENSATION;
            case RESIN_PRESSURE -> EnvironmentDirector.Effect.STATIC_PRESSURE;
            case FILAMENT_BLOOM -> EnvironmentDirector.Effect.SPORE_INTERVAL;
            case LATTICE_RESONANCE -> EnvironmentDirector.Effect.COMPRESSION_FRONT;
            case VIRAL_TIDE -> EnvironmentDirector.Effect.VIRAL_TIDE;
            case FACET_STORM -> EnvironmentDirector.Effect.FACET_STORM;
            case ECHO_STATIC -> EnvironmentDirector.Effect.RESONANCE_CYCLE;
            case NULL_FRONT -> EnvironmentDirector.Effect.NULL_FRONT;
            case PRISMATIC_SHEAR -> EnvironmentDirector.Effect.PRISMATIC_SHEAR;
        };
    }

    /**
     * A missing record gives the no-score text. Otherwise the total is grouped with Locale.ROOT
     * separators, so 1234567 becomes "1,234,567".
     */
    static String formattedPortalScore(PortalRunRecord record) {
        return record == null
                ? Text.t("portal.summary.noScore")
                : Text.f("portal.summary.score", String.format(Locale.ROOT, "%,d", PortalRunScoreService.totalScore(record)));
    }

    /**
     * Scores of one million or more show millions with one decimal, so 1,500,000 becomes "1.5m".
     * Scores from 10,000 show thousands, so 12,345 becomes "12.3k". Smaller scores print whole, so
     * 9,999 stays "9999", and negative scores print as "0".
     */
    static String compactPortalScore(int score) {
        if (score >= 1_000_000) return String.format(Locale.ROOT, "%.1fm", score / 1_000_000.0);
        if (score >= 10_000) return String.format(Locale.ROOT, "%.1fk", score / 1_000.0);
        return Integer.toString(Math.max(0, score));
    }

    /**
     * Guardian shape reduction takes priority, then fault amplification, and only when neither is
     * positive the plain upstream text. Integrity is included in all three.
     */
    static String portalConservationInfluenceText(RecursionConservationService.Influence influence) {
        int integrity = influence.upstream().integrityPercent();
        if (influence.guardianShapeReductionPercent() > 0) {
            return Text.f(
                    "portal.conservation.guardian",
                    integrity,
                    influence.guardianShapeReductionPercent()
            );
        }
        if (influence.faultAmplification() > 0) {
            return Text.f(
                    "portal.conservation.faultPressure",
                    integrity,
                    influence.faultAmplification()
            );
        }
        return Text.f("portal.conservation.upstream", integrity);
    }

    /**
     * Counts catalog entries from nextIndex to the end whose value on the portal is positive. A
     * nextIndex at or past the end returns 0.
     */
    static int remainingPositivePortalMods(MapItemStack portal, MapModifierCatalog.Entry[] entries, int nextIndex) {
        int count = 0;
        for (int index = nextIndex; index < entries.length; index++) {
            if (entries[index].value(portal) > 0) count++;
        }
        return count;
    }

    /**
     * Reward 37 requires at least ceil(29.6) = 30 risk; a negative reward is treated as 0.
     */
    static int minimumRiskForReward(int reward) {
        return (int) Math.ceil(Math.max(0, reward) * 0.8);
    }

    /**
     * The inverse of minimumRiskForReward, since 1.25 = 1/0.8. Risk 30 allows floor(37.5) = 37
     * reward; a negative risk allows 0.
     */
    static int maximumRewardForRisk(int risk) {
        return (int) Math.floor(Math.max(0, risk) * 1.25);
    }

    /**
     * Only risk strictly above 100 gets the critical label; exactly 100 keeps the normal one.
     */
    static String riskLabel(int risk) {
        return risk > 100 ? Text.t("portal.summary.criticalRisk") : Text.t("map.risk");
    }

    /**
     * Converts at 60 frames per second, rounding to the nearest second, so 3725 frames is 62.08
     * seconds and prints "1:02". Negative counts print "0:00", and minutes are not wrapped into
     * hours.
     */
    static String formatFramesAsClock(int totalFrames) {
        int seconds = Math.max(0, (int) Math.round(totalFrames / 60.0));
        int minutes = seconds / 60;
        int secondsPart = seconds % 60;
        return String.format(Locale.ROOT, "%d:%02d", minutes, secondsPart);
    }

    /**
     * Inset 16 px at the sides and bottom and 58 px at the top, which together remove 74 px of
     * height.
     */
    static Rectangle echoArchiveInnerPanelBounds(Rectangle modalBounds) {
        return new Rectangle(modalBounds.x + 16, modalBounds.y + 58, modalBounds.width - 32, modalBounds.height - 74);
    }

    /**
     * Tabs are 130 px wide and step 142 px, leaving 12 px gaps.
     */
    static Rectangle echoArchiveTabBounds(Rectangle modalBounds, int tabIndex) {
        return new Rectangle(modalBounds.x + 18 + tabIndex * 142, modalBounds.y + 18, 130, 30);
    }

    /**
     * Maps a pointer inside the view to a row. It adds the scroll offset and divides by the row
     * stride of row height plus 8 px. With row height 60 the stride is 68, so localY 130 is index
     * 1 with remainder 62. That lands in the gap, so no row is returned. An index past the list
     * also returns null.
     */
    static PortalArchiveRow archiveRowAt(List<PortalArchiveRow> rows, Rectangle viewBounds, int scrollY, int mx, int my) {
        if (!viewBounds.contains(mx, my)) return null;
        int localY = my - viewBounds.y + scrollY;
        int stride = archiveRowHeight() + 8;
        int index = localY / stride;
        if (localY % stride >= archiveRowHeight() || index < 0 || index >= rows.size()) return null;
        return rows.get(index);
    }

    /**
     * Builds multi-line detail text for a row. Unrecorded rows get two fixed lines. Recorded rows
     * list header, score, conditions, risk and reward, modifiers, preserved color, activity and
     * damage. Entries that begin with a newline produce blank separator lines once everything is
     * joined with newlines.
     */
    static String archiveRecordDetails(PortalArchiveRow row) {
        if (row.record == null) {
            return "Depth " + row.depth + " · Unrecorded\nComplete a portal here to add a record.";
        }
        PortalRunRecord record = row.record;
        ArrayList<String> lines = new ArrayList<>();
        lines.add("Depth " + row.depth + " · " + record.rank.label + " · " + record.elapsedText());
        lines.add("Saved archive record · " + PortalRunScoreService.totalScore(record) + " points");
        lines.add("\nConditions\n" + record.conditionLabel());
        lines.add("Risk " + record.risk + "% · Reward " + record.reward + "%");
        lines.add("\nModifiers");
        // A temporary common PORTAL stack carries the record's modifier counts so that catalog
        // entries, which read values from a stack, can report them.
        MapItemStack applied = new MapItemStack(MapItemType.PORTAL, Rarity.COMMON, 1);
        applied.eliteMods = record.eliteMods;
        applied.packMods = record.packMods;
        applied.rarityMods = record.rarityMods;
        applied.hazardMods = record.hazardMods;
        applied.sizeMods = record.sizeMods;
        applied.clutterMods = record.clutterMods;
        applied.tesseraMods = record.tesseraMods;
        applied.eventMods = record.eventMods;
        applied.minibossMods = record.minibossMods;
        applied.environmentMods = record.environmentMods;
        int appliedLines = 0;
        for (MapModifierCatalog.Entry entry : MapModifierCatalog.entries()) {
            // Biome modifiers and zero counts are skipped. If nothing remains, the fallback line
            // is added instead.
            if (PortalService.isBiomeModifier(entry.type) || entry.value(applied) <= 0) continue;
            lines.add(entry.type.label() + " ×" + entry.value(applied) + " — " + entry.type.description());
            appliedLines++;
        }
        if (appliedLines == 0) lines.add("No applied modifiers.");
        lines.add("\nPreserved color\n" + new RecursionBoardPreservationRenderer().channelSummary(record.chromaticPreservation()));
        // The clutter total is destroyed plus remaining, so 12 destroyed and 8 remaining shows "12
        // / 20".
        lines.add("\nActivity\nEnemies defeated: " + record.enemiesKilled
                + "\nEvents completed: " + record.eventsCompleted
                + "\nClutter destroyed: " + record.clutterDestroyed + " / " + (record.clutterDestroyed + record.clutterRemaining));
        lines.add("Damage dealt: " + record.damageDealt + "\nDamage taken: " + record.damageTaken);
        return String.join("\n", lines);
    }

    /**
     * Row height is 24 px of padding, plus 1.5 times the body font size, plus twice 1.5 times the
     * caption size, each rounded up. Sizes 14 and 11 give 24 + 21 + 2*17 = 79. archiveRowAt uses
     * the same value.
     */
    static int archiveRowHeight() {
        int body = (int) Math.ceil(UiTheme.BODY_STRONG.getSize2D() * 1.5);
        int caption = (int) Math.ceil(UiTheme.CAPTION.getSize2D() * 1.5);
        return 24 + body + caption * 2;
    }

    /**
     * Draws one archive row's text clipped to the row, starting 72 px in. Line one is the depth
     * with rank and time. Below it, an unrecorded row shows a hint and returns early. A recorded
     * row shows three chips: risk, reward and details.
     */
    static void drawArchiveRecordText(Graphics2D g2, Rectangle row, int depth, PortalRunRecord record) {
        Graphics2D g = (Graphics2D) g2.create();
        try {
            g.clip(row);
            int textX = row.x + 72;
            int maxWidth = Math.max(1, row.width - 90);
            int y = row.y + 12;
            g.setFont(UiTheme.BODY_STRONG);
            g.setColor(record == null ? new Color(176, 188, 202) : Color.WHITE);
            // The baseline is set one ascent below y, so the top of the text sits at y; the next
            // line starts descent + 6 px below that baseline.
            int baseline = y + g.getFontMetrics().getAscent();
            g.drawString(PresentationSupport.fitText(g, "Depth " + depth + "  ·  "
                    + (record == null ? "Unrecorded" : record.rank.label + "  ·  " + record.elapsedText()), maxWidth), textX, baseline);
            y = baseline + g.getFontMetrics().getDescent() + 6;
            g.setFont(UiTheme.CAPTION);
            if (record == null) {
                g.setColor(new Color(164, 181, 197));
                g.drawString(PresentationSupport.fitText(g, "Complete a portal here to add a record.", maxWidth), textX, y + g.getFontMetrics().getAscent());
                return;
            }
            String[] chips = {"Risk " + record.risk + "%", "Reward " + record.reward + "%", "Details ›"};
            // Three equal chips with 6 px gaps share the width, so (maxWidth - 12) / 3 each. Only
            // the details chip is outlined in the rank's accent color.
            int chipWidth = Math.max(1, (maxWidth - 12) / 3);
            int h = g.getFontMetrics().getHeight() + 10;
            for (int index = 0; index < chips.length; index++) {
                int x = textX + index * (chipWidth + 6);
                g.setColor(new Color(12, 25, 33));
                g.fillRoundRect(x, y, chipWidth, h, 8, 8);
                g.setColor(index == 2 ? PortalAttemptPreviewRenderer.recordAccent(record.rank) : new Color(137, 210, 220));
                g.drawRoundRect(x, y, chipWidth, h, 8, 8);
                g.drawString(PresentationSupport.fitText(g, chips[index], Math.max(1, chipWidth - 12)), x + 6, y + 5 + g.getFontMetrics().getAscent());
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * A 300 px search box whose right edge sits 28 px in from the modal's right edge.
     */
    static Rectangle echoArchivePortalSearchBoxBounds(Rectangle modalBounds) {
        return new Rectangle(modalBounds.x + modalBounds.width - 328, modalBounds.y + 14, 300, 30);
    }

    static Rectangle chromaLedgerViewportBounds(Rectangle panel) {
        return new Rectangle(panel.x + 18, panel.y + 200, panel.width - 36, panel.height - 218);
    }

    /**
     * Draws a small arrow 10 px from the box's right edge. Ascending gives direction 1: the shaft
     * runs from cy-4 to cy+4 with the head at cy+4, pointing down on screen. Descending mirrors it
     * to point up. The head strokes run back 3 px to each side.
     */
    static void drawPortalSortDirection(Graphics2D g, Rectangle box, boolean ascending, Color color) {
        int cx = box.x + box.width - 10;
        int cy = box.y + box.height / 2;
        int direction = ascending ? 1 : -1;
        g.setColor(color);
        g.setStroke(new BasicStroke(2f));
        g.drawLine(cx, cy - direction * 4, cx, cy + direction * 4);
        g.drawLine(cx, cy + direction * 4, cx - 3, cy + direction);
        g.drawLine(cx, cy + direction * 4, cx + 3, cy + direction);
    }

    /**
     * Starts 258 px right of and 82 px below the panel origin, leaving 18 px on the right and at
     * the bottom.
     */
    static Rectangle echoArchivePortalRecordViewportBounds(Rectangle panel) {
        return new Rectangle(panel.x + 258, panel.y + 82, panel.width - 276, panel.height - 100);
    }

    /**
     * A row matches only when every search term is a substring of its lowercased text; no terms
     * matches all rows. The text always begins with "depth N". Typing 12 therefore matches depth
     * 12, depth 112, and any record whose rank, time, risk, reward, mod summary or area contains
     * 12.
     */
    static boolean portalArchiveRowMatchesSearch(PortalArchiveRow row, String search) {
        List<String> terms = SearchMatcher.terms(search);
        if (terms.isEmpty()) return true;
        StringBuilder backing = new StringBuilder();
        backing.append("depth ").append(row.depth).append(' ');
        if (row.record == null) {
            backing.append("missing open unrecorded incomplete undone");
        } else {
            PortalRunRecord record = row.record;
            backing.append("complete recorded ")
                    .append(record.rank.label).append(' ')
                    .append(record.elapsedText()).append(' ')
                    .append(record.risk).append(' ')
                    .append(record.reward).append(' ')
                    .append(record.modSummary()).append(' ')
                    .append(record.areaName);
        }
        String haystack = backing.toString().toLowerCase(Locale.ROOT);
        for (String term : terms) {
            if (!haystack.contains(term)) return false;
        }
        return true;
    }

    /**
     * Half of size scaled to 0.45, but never under 10: size 40 gives 18, size 20 gives 9, raised
     * to 10.
     */
    static double clutterClearance(int clutterSize) {
        return Math.max(10.0, clutterSize * 0.45);
    }

    /**
     * A fixed radius per station kind; the switch has no default, so each station needs a case.
     */
    static double nexusStationPlacementRadius(NexusStationLayout.Station station) {
        return switch (station) {
            case STASH -> 58.0;
            case CRAFTING -> 62.0;
            case ARCHIVE -> 66.0;
            case PORTAL -> 76.0;
        };
    }

    static int mapInfoModsY(Rectangle panel) {
        return panel.y + 108;
    }

    /**
     * Appends the prefix, label and description only for a positive count. The leading space keeps
     * consecutive appends separated.
     */
    static void appendAppliedMapModSearchText(
            StringBuilder builder,
            int value,
            String prefix,
            MapItemType type
    ) {
        if (value <= 0) {
            return;
        }
        builder.append(' ').append(prefix).append(' ').append(type.label())
                .append(' ').append(type.description());
    }
}
