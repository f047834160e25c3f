/*
 * Renders a three-screen multiplayer menu (profile picker, connection form, lobby) with Java2D
 * from an immutable View snapshot, plus a main-menu button pair and an in-game session overlay.
 * The main draw fills the backdrop, paints the panel and title, and hands off to one per-screen
 * painter. On every screen except profiles it then draws a status card with ready counts and any
 * countdown. Each rectangle the painters use comes from a public bounds method offset from
 * panelBounds, so callers can hit-test against the same geometry. Mutable state is the text lookup
 * and the profile scroll offset, which profileRowBounds reads and drawProfiles reclamps each
 * frame.
 */
package dev.branolio.multiplayer;

import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class MultiplayerMenuRenderer {
	public enum Screen { PROFILES, CONNECT, LOBBY }
	/**
	 * The local flag marks the one row the viewer may edit (shape cycle and ready button). Only
	 * connected rows count toward the lobby's ready and total figures.
	 */
	public record PartyRow(long playerId, String displayName, String shapeId, boolean ready, boolean connected, boolean local) { }
	/**
	 * inputAnchor and inputCaret are shared by the text fields; passwordFocused and
	 * hostPortFocused pick which field applies them.
	 */
	public record View(Screen screen, List<PlayerProfileCatalog.Profile> profiles, int selectedProfile, String draftName,
			String address, String password, String hostPort, String joinCode, boolean joinCodeRevealed, String status,
			List<PartyRow> partyRows, boolean canStart, boolean hostMode, boolean canReconnect, int countdown,
			boolean joinCodeMode, boolean passwordFocused, boolean hostPortFocused,
			boolean connecting, int inputAnchor, int inputCaret) { }
	/**
	 * Draws a portrait centred on (cx, cy) with the given radius; the lobby always passes 42.
	 */
	@FunctionalInterface public interface ShapePortraitPainter { void draw(Graphics2D g, String shapeId, double cx, double cy, int radius); }

	/**
	 * Index of the first visible profile row; four rows show at once, and scrollProfiles keeps it
	 * within 0..max(0, count - 4).
	 */
	private int profileScroll;
	/**
	 * Clamps the new offset. For example, count 6, scroll 1 and delta 5 give min(2, 6) = 2; with
	 * count 3 the upper bound is 0, so the offset is always 0.
	 */
	public void scrollProfiles(int delta, int count) {
		profileScroll = Math.max(0, Math.min(Math.max(0, count - 4), profileScroll + delta));
	}

	/**
	 * Moves the window the least amount that shows index. For example, index 7 with scroll 2 fails
	 * 7 < 6, so scroll becomes 4, showing rows 4..7. The final clamp corrects an index past count.
	 */
	public void revealProfile(int index, int count) {
		if (index < profileScroll) profileScroll = index;
		if (index >= profileScroll + 4) profileScroll = index - 3;
		scrollProfiles(0, count);
	}
	/**
	 * Four rows of 38 px at a 44 px pitch span 3 * 44 + 38 = 170 px, which fits inside this 176 px
	 * height.
	 */
	public Rectangle profileViewport(Rectangle panel) { return new Rectangle(panel.x + 34, panel.y + 105, 692, 176); }

	/**
	 * The scroll arrows sit right of the rows, which end at panel.x + 726.
	 */
	public Rectangle profileUpBounds(Rectangle panel) {
		return new Rectangle(panel.x + 738, panel.y + 105, 48, 70);
	}

	public Rectangle profileDownBounds(Rectangle panel) {
		return new Rectangle(panel.x + 738, panel.y + 191, 48, 70);
	}

	private final MultiplayerConnectionCard connectionCard = new MultiplayerConnectionCard();
	private Function<String, String> text = MultiplayerUiText::text;
	/**
	 * requireNonNull rejects a null lookup, so every later text.apply call has a function to run.
	 */
	public void setTextLookup(Function<String, String> lookup) { text = Objects.requireNonNull(lookup); }

	/**
	 * Derives the connection state from the view: connecting wins, the lobby counts as connected,
	 * and anything else is idle.
	 */
	public void draw(Graphics2D g, int screenWidth, int screenHeight, View view, ShapePortraitPainter painter, int mx, int my) {
		draw(g, screenWidth, screenHeight, view, painter, mx, my,
				view.connecting() ? MultiplayerMenuFrontend.ConnectionState.CONNECTING
						: view.screen() == Screen.LOBBY ? MultiplayerMenuFrontend.ConnectionState.CONNECTED
						: MultiplayerMenuFrontend.ConnectionState.IDLE);
	}
	public void draw(Graphics2D g, int screenWidth, int screenHeight, View view, ShapePortraitPainter painter,
			int mx, int my, MultiplayerMenuFrontend.ConnectionState connectionState) {
		// Layering matters: backdrop, then panel, then title, then screen content, and the status
		// card is painted last so it sits on top.
		g.setColor(UiTheme.BACKDROP);
		g.fillRect(0, 0, screenWidth, screenHeight);
		Rectangle panel = panelBounds(screenWidth, screenHeight);
		g.setColor(UiTheme.SURFACE);
		g.fillRoundRect(panel.x, panel.y, panel.width, panel.height, 24, 24);
		g.setColor(UiTheme.ACCENT);
		g.setStroke(new BasicStroke(2f));
		g.drawRoundRect(panel.x, panel.y, panel.width, panel.height, 24, 24);
		// The title key depends on the screen, and in the lobby on whether this side hosts or
		// joined.
		centered(g, view.screen() == Screen.PROFILES ? text.apply("network.menu.profilesTitle") : view.screen() == Screen.CONNECT ? text.apply("network.menu.title")
				: view.hostMode() ? text.apply("network.menu.hostTitle") : text.apply("network.menu.joinedTitle"), panel.y + 52,
				UiTheme.HEADING, UiTheme.TEXT_PRIMARY, panel);
		if (view.screen() == Screen.PROFILES) drawProfiles(g, panel, view, mx, my);
		else if (view.screen() == Screen.CONNECT) drawConnect(g, panel, view, mx, my);
		else drawLobby(g, panel, view, painter, mx, my);
		if (view.screen() != Screen.PROFILES) {
			// Both counts skip disconnected rows. For example, three connected rows with two ready
			// replace {0} with 2 and {1} with 3.
			long totalPlayers = view.partyRows().stream().filter(PartyRow::connected).count();
			long readyPlayers = view.partyRows().stream().filter(r -> r.connected() && r.ready()).count();
			String subtitle = view.screen() == Screen.LOBBY
					? text.apply("network.card.partyReady").replace("{0}",
							Long.toString(readyPlayers)).replace("{1}", Long.toString(totalPlayers)) : "";
			// The host flag reaches the card only in the lobby. The countdown line is null unless
			// countdown is positive.
			connectionCard.draw(g, statusBounds(panel), connectionState, view.hostMode()
							&& view.screen() == Screen.LOBBY, view.status(), subtitle, text,
					view.countdown() > 0
							? text.apply("network.menu.countdown").replace("{0}",
									Integer.toString(view.countdown()))
							: null);
		}
	}

	private void drawProfiles(Graphics2D g, Rectangle panel, View view, int mx, int my) {
		g.setFont(UiTheme.BODY);
		g.setColor(UiTheme.TEXT_SECONDARY);
		g.drawString(text.apply("network.menu.identityHint"), panel.x + 34, panel.y + 84);
		// Reclamps the offset against the current list size, in case the list shrank since the
		// last scroll call.
		scrollProfiles(0, view.profiles().size());
		// The max(1, size) bound makes an empty list still draw one placeholder row. For example,
		// size 0 with scroll 0 loops over row 0 only and shows the noProfiles label.
		for (int row = profileScroll; row < Math.min(profileScroll + 4, Math.max(1, view.profiles().size())); row++) {
			Rectangle bounds = profileRowBounds(panel, row);
			// The row < size test keeps the placeholder row from ever being drawn as selected.
			boolean selected = row == view.selectedProfile() && row < view.profiles().size();
			frame(g, bounds, selected ? new Color(132, 231, 188) : UiTheme.BORDER_NEUTRAL, bounds.contains(mx, my), true);
			String label = row < view.profiles().size() ? view.profiles().get(row).displayName() : text.apply("network.menu.noProfiles");
			g.setFont(selected ? UiTheme.BODY_STRONG : UiTheme.BODY);
			g.setColor(selected ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY);
			g.drawString(fit(g, label, bounds.width - 32), bounds.x + 16, bounds.y + 25);
		}
		// Up is enabled once the list is scrolled. Down is enabled only while profiles remain
		// below the four shown. For example, 6 profiles at scroll 2 give 6 < 6, so down is
		// disabled.
		button(g, profileUpBounds(panel), "↑", UiTheme.ACCENT, profileScroll > 0, mx, my);
		button(g, profileDownBounds(panel), "↓", UiTheme.ACCENT, profileScroll + 4 < view.profiles().size(), mx, my);
		Rectangle input = profileInputBounds(panel);
		frame(g, input, UiTheme.ACCENT, false, true);
		g.setFont(UiTheme.BODY);
		// A blank draft shows the newProfile placeholder in the muted colour.
		g.setColor(view.draftName().isBlank() ? UiTheme.TEXT_MUTED : UiTheme.TEXT_PRIMARY);
		g.drawString(fit(g, view.draftName().isBlank() ? text.apply("network.menu.newProfile") : view.draftName(), input.width - 28), input.x + 14, input.y + 25);
		button(g, createProfileBounds(panel), text.apply("network.menu.createProfile"), UiTheme.ACCENT, true, mx, my);
		button(g, backBounds(panel), text.apply("network.menu.back"), UiTheme.ACCENT, true, mx, my);
		// The status appears at the panel's foot in a warm warning colour, and only when it is
		// non-blank.
		if (!view.status().isBlank()) centered(g, view.status(), panel.y + panel.height - 22, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 13)), new Color(255, 142, 116), panel);
	}

	private void drawConnect(Graphics2D g, Rectangle panel, View view, int mx, int my) {
		g.setFont(UiTheme.BODY);
		g.setColor(UiTheme.TEXT_SECONDARY);
		g.drawString(text.apply("network.menu.connectHint"), panel.x + 34, panel.y + 98);
		// Hosting and pasting are disabled while a connection attempt is running.
		button(g, hostBounds(panel), text.apply("network.menu.host"), new Color(132, 231, 188),
				!view.connecting(), mx, my);
		button(g, ipModeBounds(panel), text.apply("network.menu.ipMode"), UiTheme.ACCENT, !view.joinCodeMode(), mx, my);

		button(g, codeModeBounds(panel), text.apply("network.menu.codeMode"), new Color(247, 205, 92),
				view.joinCodeMode(), mx, my);
		Rectangle address = addressBounds(panel);
		frame(g, address, UiTheme.ACCENT, address.contains(mx, my), true);
		// When the address is blank the placeholder depends on the join mode. The anchor and caret
		// are then 0, so no selection is drawn over the placeholder.
		drawTextInput(g, address, view.address().isBlank()
				? (view.joinCodeMode() ? text.apply("network.menu.pasteCode") : text.apply("network.menu.endpointHint")) : view.address(),
				view.passwordFocused() || view.address().isBlank() ? 0 : view.inputAnchor(), view.passwordFocused() || view.address().isBlank() ? 0 : view.inputCaret());
		button(g, pasteBounds(panel), text.apply("network.menu.paste"), new Color(247, 205, 92),
				!view.connecting(), mx, my);
		g.setFont(UiTheme.LABEL);
		g.setColor(UiTheme.TEXT_SECONDARY);
		g.drawString(text.apply("network.menu.passwordHeading"), panel.x + 34, panel.y + 322);
		g.drawString(text.apply("network.menu.portHeading"), panel.x + 350, panel.y + 322);
		Rectangle password = passwordBounds(panel);
		frame(g, password, UiTheme.ACCENT, password.contains(mx, my), true);
		// The password is masked with one bullet per character, so caret indices from the real
		// value map onto the masked string one to one.
		drawTextInput(g, password, view.password().isBlank() ? text.apply("network.menu.password") : "•".repeat(view.password().length()),
				view.passwordFocused() ? view.inputAnchor() : 0, view.passwordFocused() ? view.inputCaret() : 0);
		Rectangle port = hostPortBounds(panel);
		frame(g, port, new Color(132, 231, 188), port.contains(mx, my), true);
		drawTextInput(g, port, view.hostPort().isBlank() ? text.apply("network.menu.auto") : view.hostPort(),
				view.hostPortFocused() ? view.inputAnchor() : 0, view.hostPortFocused() ? view.inputCaret() : 0);
		// While connecting, the join button turns into cancel and stays enabled. Otherwise it
		// needs a non-blank address.
		button(g, joinBounds(panel), view.connecting() ? text.apply("network.menu.cancel")
				: (view.joinCodeMode() ? text.apply("network.menu.joinCode") : text.apply("network.menu.joinDirect")), UiTheme.ACCENT, view.connecting() || !view.address().isBlank(), mx, my);
		button(g, backBounds(panel), text.apply("network.menu.back"), UiTheme.ACCENT, true, mx, my);
		drawJoinPolicy(g, panel);
	}

	private void drawJoinPolicy(Graphics2D g, Rectangle panel) {
		g.setFont(UiTheme.BODY);
		g.setColor(UiTheme.TEXT_SECONDARY);
		String[] lines = { "network.policy.loot", "network.policy.character", "network.policy.restart" };
		// The three policy lines are spaced by the font height plus 5 px, starting at panel.y +
		// 403.
		for (int i = 0; i < lines.length; i++) g.drawString(text.apply(lines[i]), panel.x + 34, panel.y + 403 + i * (g.getFontMetrics().getHeight() + 5));
	}

	private void drawLobby(Graphics2D g, Rectangle panel, View view, ShapePortraitPainter painter, int mx, int my) {
		g.setFont(UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 14)));
		g.setColor(UiTheme.TEXT_SECONDARY);
		g.drawString(text.apply("network.menu.lobbyHint"), panel.x + 34, panel.y + 78);
		// The join code block appears only for a host holding a non-blank code. The code itself is
		// drawn only after it has been revealed.
		if (view.hostMode() && !view.joinCode().isBlank()) {
			Rectangle code = joinCodeDisplayBounds(panel);
			frame(g, code, new Color(247, 205, 92), false, true);
			if (view.joinCodeRevealed()) drawBearerCode(g, code, view.joinCode());
			else centered(g, text.apply("network.menu.hiddenCode"), code.y + 26, new Font("Monospaced", Font.BOLD, 12), new Color(247, 205, 92), code);
			button(g, revealJoinCodeBounds(panel), view.joinCodeRevealed() ? text.apply("network.menu.hideCode") : text.apply("network.menu.revealCode"), UiTheme.ACCENT, true, mx, my);
			button(g, copyJoinCodeBounds(panel), text.apply("network.menu.copyCode"), new Color(247, 205, 92), true, mx, my);
		}
		// Always paints four slots. Slots beyond partyRows show the waitingPlayer placeholder.
		for (int slot = 0; slot < 4; slot++) {
			Rectangle row = lobbyRowBounds(panel, slot);
			boolean occupied = slot < view.partyRows().size();
			PartyRow party = occupied ? view.partyRows().get(slot) : null;
			// Border colour priority: local row green, other occupied rows blue-grey, empty slots
			// dark.
			frame(g, row, party != null && party.local() ? new Color(132, 231, 188)
					: occupied ? new Color(88, 134, 153) : new Color(54, 70, 84), false, true);
			g.setFont(new Font("Arial", occupied ? Font.BOLD : Font.PLAIN, 16));
			g.setColor(occupied && party.connected() ? UiTheme.TEXT_PRIMARY : new Color(110,126,140));
			// Name and id are drawn on a clipped copy so long text cannot run under the shape and
			// ready controls. The clip ends at row.x + 410, before the shape box at row.x + 422,
			// and disposing the copy leaves g's clip unchanged.
			Graphics2D clipped = (Graphics2D) g.create();
			try {
				clipped.clipRect(row.x + 16, row.y + 4, row.width - 358,
						row.height - 8);
				clipped.setFont(UiTheme.BODY_STRONG);
				clipped.drawString(fit(clipped, occupied ? party.displayName() : text.apply("network.menu.waitingPlayer"),
						row.width - 366), row.x + 18, row.y + 25);
				if (occupied) {
					clipped.setFont(UiTheme.LABEL);
					clipped.setColor(UiTheme.TEXT_SECONDARY);
					// Shows "P" plus the player id, with the localized "you" tag added on the
					// local row.
					clipped.drawString("P" + party.playerId() + (party.local() ? " · " + text.apply("network.card.you") : ""),
							row.x + 18, row.y + 47);
				}
			} finally {
				clipped.dispose();
			}
			// The local row gets the shape selector and the ready button. Ready stays disabled
			// until a shape is chosen, and once ready the selector is drawn in its disabled style.
			if (party != null && party.local()) {
				Rectangle shape = shapeCycleBounds(panel, slot);
				frame(g, shape, UiTheme.ACCENT, shape.contains(mx, my), !party.ready());
				// The padded arrow string leaves its centre free for the portrait drawn at the box
				// centre.
				centered(g, party.shapeId().isBlank() ? text.apply("network.menu.choose") : "‹                         ›", shape.y + 27, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 12)),
						party.ready() ? UiTheme.TEXT_DISABLED : UiTheme.TEXT_PRIMARY, shape);
				if (!party.shapeId().isBlank()) painter.draw(g, party.shapeId(), shape.getCenterX(), shape.getCenterY(), 42);
				button(g, rowReadyBounds(panel, slot), party.ready() ? text.apply("network.menu.readyChecked") : text.apply("network.menu.ready"), new Color(247, 205, 92), !party.shapeId().isBlank(), mx, my);
			} else if (party != null) {
				// Remote rows show their portrait at a fixed offset and a coloured status badge.
				// Offline overrides ready, which overrides choosing.
				if (!party.shapeId().isBlank()) painter.draw(g, party.shapeId(), row.x + row.width - 214, row.getCenterY(), 42);
				Rectangle state = rowReadyBounds(panel, slot);
				Color stateColor = !party.connected() ? UiTheme.TEXT_MUTED : party.ready() ? UiTheme.POSITIVE : UiTheme.WARNING;
				frame(g, state, stateColor, false, true);
				centered(g, text.apply(partyStatusKey(party)), row.y + 34,
						UiTheme.LABEL, stateColor, state);
			}
		}
		// Label precedence is reconnect, then countdown, then start for a host, then start or
		// waitingParty for a guest depending on canStart.
		String action = view.canReconnect() ? text.apply("network.menu.reconnect")
				: view.countdown() > 0 ? text.apply("network.menu.countdown").replace("{0}", Integer.toString(view.countdown()))
				: view.hostMode() ? text.apply("network.menu.start") : (view.canStart() ? text.apply("network.menu.start") : text.apply("network.menu.waitingParty"));
		// The button is enabled only by canReconnect or canStart, so a host can see Start while it
		// is still disabled.
		button(g, startBounds(panel), action, new Color(132, 231, 188),
				view.canReconnect() || view.canStart(), mx, my);
		// A host closes the session and a guest leaves it; both labels use the same warning
		// colour.
		button(g, backBounds(panel), view.hostMode()
						? text.apply("network.menu.close") : text.apply("network.menu.leave"),
				new Color(255, 142, 116), true, mx, my);
	}

	/**
	 * Offline is checked first, so a disconnected player who was ready still reports offline.
	 */
	public static String partyStatusKey(PartyRow party) {
		return !party.connected() ? "network.card.offline" : party.ready()
				? "network.menu.readyChecked" : "network.menu.choosing";
	}

	/**
	 * Centres a fixed 820 by 660 panel. On a smaller screen x or y goes negative, so the panel
	 * spills off the edges.
	 */
	public Rectangle panelBounds(int screenWidth, int screenHeight) { return new Rectangle((screenWidth - 820) / 2, (screenHeight - 660) / 2, 820, 660); }
	public Rectangle statusBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 512, p.width - 68, 130); }
	/**
	 * Hidden rows get an empty Rectangle, whose contains is always false, so clicks on
	 * scrolled-out rows miss. The result depends on the current profileScroll.
	 */
	public Rectangle profileRowBounds(Rectangle p, int row) {
		return row < profileScroll || row >= profileScroll + 4
				? new Rectangle()
				: new Rectangle(p.x + 34, p.y + 105 + (row - profileScroll) * 44, 692, 38);
	}
	public Rectangle profileInputBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 310, 430, 40); }
	public Rectangle createProfileBounds(Rectangle p) { return new Rectangle(p.x + 478, p.y + 310, 248, 40); }
	public Rectangle hostBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 145, 692, 52); }
	public Rectangle ipModeBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 212, 126, 34); }
	public Rectangle codeModeBounds(Rectangle p) { return new Rectangle(p.x + 170, p.y + 212, 126, 34); }
	public Rectangle addressBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 258, 354, 44); }
	public Rectangle pasteBounds(Rectangle p) { return new Rectangle(p.x + 398, p.y + 258, 84, 44); }
	public Rectangle passwordBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 330, 304, 44); }
	public Rectangle hostPortBounds(Rectangle p) { return new Rectangle(p.x + 350, p.y + 330, 132, 44); }
	public Rectangle joinBounds(Rectangle p) { return new Rectangle(p.x + 500, p.y + 258, 226, 44); }
	public Rectangle joinCodeDisplayBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 92, 430, 42); }

	public Rectangle revealJoinCodeBounds(Rectangle p) {
		return new Rectangle(p.x + 474, p.y + 95, 142, 36);
	}

	public Rectangle copyJoinCodeBounds(Rectangle p) {
		return new Rectangle(p.x + 626, p.y + 95, 160, 36);
	}

	/**
	 * The shape box and the ready box are placed from the right edge of the same lobby row, which
	 * keeps them aligned with the row's clip region.
	 */
	public Rectangle shapeCycleBounds(Rectangle p, int slot) {
		Rectangle row = lobbyRowBounds(p, slot);
		return new Rectangle(row.x + row.width - 330, row.y + 10, 180, 38);
	}

	public Rectangle rowReadyBounds(Rectangle p, int slot) {
		Rectangle row = lobbyRowBounds(p, slot);
		return new Rectangle(row.x + row.width - 136, row.y + 10, 120, 38);
	}

	public Rectangle startBounds(Rectangle p) { return new Rectangle(p.x + 34, p.y + 450, 364, 46); }
	public Rectangle backBounds(Rectangle p) { return new Rectangle(p.x + 422, p.y + 450, 364, 46); }
	/**
	 * Rows are 60 px tall at a 72 px pitch. Slot 3 spans y + 362 to y + 422, above the start and
	 * back buttons at y + 450.
	 */
	public Rectangle lobbyRowBounds(Rectangle p, int slot) { return new Rectangle(p.x + 34, p.y + 146 + slot * 72, 752, 60); }

	public void drawMainMenuControls(Graphics2D g, Rectangle joinMenu, Rectangle createMenu,
			String joinLabel, String createLabel, boolean canHost, int mx, int my) {
		// Without canHost the join button is disabled, and hovering it swaps the label for the
		// profileRequired hint.
		button(g, joinMenu, !canHost && joinMenu.contains(mx, my)
				? text.apply("network.menu.profileRequired") : joinLabel,
				UiTheme.ACCENT, canHost, mx, my);
		button(g, createMenu, createLabel, new Color(132, 231, 188), true, mx, my);
	}

	public void drawSessionOverlay(Graphics2D g, int screenWidth, int screenHeight, String status,
			boolean modalMultiplayerMenu, boolean offerClipboardReconnect, String joinCode,
			boolean joinCodeRevealed) {
		// Nothing is drawn for a null or blank status. A modal menu also dims the whole screen
		// first.
		if (status == null || status.isBlank()) return;
		if (modalMultiplayerMenu) {
			g.setColor(new Color(2, 5, 9, 112));
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		Rectangle bounds = new Rectangle((screenWidth - 460) / 2, 34, 460, 66);
		g.setColor(new Color(4, 8, 13, 236));
		g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
		g.setColor(modalMultiplayerMenu ? UiTheme.ACCENT : new Color(132, 231, 188));
		g.setStroke(new BasicStroke(2f));
		g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
		centered(g, status, bounds.y + 28, UiTheme.scaledFont(new Font("Arial", Font.BOLD, 15)), UiTheme.TEXT_PRIMARY, bounds);
		centered(g, modalMultiplayerMenu ? text.apply("network.menu.resumeHint") : text.apply("network.menu.pauseHint"),
				bounds.y + 49, UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 12)), new Color(190, 207, 220), bounds);
		// The reconnect box appears only when it is offered and a non-blank code exists. The code
		// is drawn only when revealed; otherwise a hint line replaces it.
		if (offerClipboardReconnect && joinCode != null && !joinCode.isBlank()) {
			Rectangle code = new Rectangle((screenWidth - 520) / 2, bounds.y + bounds.height + 10, 520, 72);
			g.setColor(new Color(4, 8, 13, 242));
			g.fillRoundRect(code.x, code.y, code.width, code.height, 12, 12);
			g.setColor(new Color(247, 205, 92));
			g.setStroke(new BasicStroke(2f));
			g.drawRoundRect(code.x, code.y, code.width, code.height, 12, 12);
			centered(g, text.apply("network.menu.reconnectHint"), code.y + 20,
					UiTheme.scaledFont(new Font("Arial", Font.BOLD, 12)), new Color(247, 205, 92), code);
			if (joinCodeRevealed) drawBearerCode(g, new Rectangle(code.x + 10, code.y + 26, code.width - 20, 40), joinCode);
			else centered(g, text.apply("network.menu.hiddenCodeHint"), code.y + 48,
					UiTheme.scaledFont(new Font("Arial", Font.PLAIN, 12)), new Color(190, 207, 220), code);
		}
	}

	private void drawBearerCode(Graphics2D g, Rectangle bounds, String code) {
		String[] lines = splitBearerCode(code);
		Font font = new Font("Monospaced", Font.BOLD, 11);
		// A single line is centred at bounds.y + 26. Two lines are placed at +16 and +32 so they
		// share the same box.
		if (lines.length == 1) centered(g, lines[0], bounds.y + 26, font, UiTheme.TEXT_PRIMARY, bounds);
		else {
			centered(g, lines[0], bounds.y + 16, font, UiTheme.TEXT_PRIMARY, bounds);
			centered(g, lines[1], bounds.y + 32, font, UiTheme.TEXT_PRIMARY, bounds);
		}
	}

	// Long codes are split into two lines, preferably after a hyphen near the middle.
	static String[] splitBearerCode(String code) {
		// A null code becomes empty and surrounding whitespace is stripped before measuring.
		String value = code == null ? "" : code.strip();
		if (value.length() <= 38) return new String[] { value };
		// For example, a 40-character value gives split 20. A hyphen found at 19 (at least 12)
		// moves split to 19. Otherwise the first hyphen from the midpoint is used, provided it is
		// at least 12 and not the last character; failing both, the cut stays at the midpoint.
		int split = value.length() / 2;
		int previousHyphen = value.lastIndexOf('-', split);
		if (previousHyphen >= 12) split = previousHyphen;
		else {
			int nextHyphen = value.indexOf('-', split);
			if (nextHyphen >= 12 && nextHyphen < value.length() - 1) split = nextHyphen;
		}
		// A hyphen at the cut is kept at the end of the first line. With no hyphen the two parts
		// split exactly at split and no character is lost.
		return new String[] { value.substring(0, split + (value.charAt(split) == '-' ? 1 : 0)),
				value.substring(split + (value.charAt(split) == '-' ? 1 : 0)) };
	}

	/**
	 * Drops one code point at a time, so surrogate pairs are never split, until text plus the
	 * ellipsis fits. If nothing fits, it returns just the ellipsis.
	 */
	private static String fit(Graphics2D g, String text, int maxWidth) {
		if (g.getFontMetrics().stringWidth(text) <= maxWidth) return text;
		while (!text.isEmpty() && g.getFontMetrics().stringWidth(text + "…") > maxWidth)
			text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
		return text + "…";
	}

	private void button(Graphics2D g, Rectangle bounds, String label, Color accent, boolean enabled, int mx, int my) {
		// Disabled buttons get a grey border and never show hover.
		frame(g, bounds, enabled ? accent : new Color(65, 73, 82), enabled && bounds.contains(mx, my), enabled);
		Font font = UiTheme.CONTROL;
		g.setFont(font);
		// Leaves 10 px padding on each side. The trimming loop below follows the same rule as fit.
		int maxWidth = Math.max(0, bounds.width - 20);
		if (g.getFontMetrics().stringWidth(label) > maxWidth) {
			while (!label.isEmpty() && g.getFontMetrics().stringWidth(label + "…") > maxWidth)
				label = label.substring(0, label.offsetByCodePoints(label.length(), -1));
			label += "…";
		}
		// Centres the text vertically by placing the baseline here. For example, height 46, font
		// height 20 and ascent 15 put it at y + 13 + 15.
		centered(g, label, bounds.y + (bounds.height - g.getFontMetrics().getHeight()) / 2
				+ g.getFontMetrics().getAscent(), font,
				enabled ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_DISABLED, bounds);
	}

	private void drawTextInput(Graphics2D source, Rectangle b, String value, int anchor, int caret) {
		// Works on a copy so the field's clip does not stay on the caller's graphics.
		Graphics2D g = (Graphics2D) source.create();
		try {
			drawClippedTextInput(g, b, value, anchor, caret);
		} finally {
			g.dispose();
		}
	}

	private void drawClippedTextInput(Graphics2D g, Rectangle b, String value, int anchor, int caret) {
		// Width is held at least 1 so a very narrow field still gets a valid clip.
		g.clipRect(b.x + 8, b.y + 4, Math.max(1, b.width - 16), b.height - 8);
		String text = value == null ? "" : value;
		// Clamping anchor and caret to 0..length stops stale indices from making substring throw.
		int start = Math.max(0, Math.min(text.length(), anchor));
		int end = Math.max(0, Math.min(text.length(), caret));
		g.setFont(UiTheme.BODY);
		FontMetrics fm = g.getFontMetrics();
		// Scrolls the text left so the caret stays inside the field.
		int caretX = b.x + 14 - Math.max(0, fm.stringWidth(text.substring(0, end))
				- (b.width - 32));
		int textY = b.y + (b.height - fm.getHeight()) / 2 + fm.getAscent();
		int selectionStart = Math.min(start, end);
		int selectionEnd = Math.max(start, end);
		// A selection is drawn only when anchor and caret differ, and is at least 2 px wide.
		if (selectionStart != selectionEnd) {
			int x = caretX + fm.stringWidth(text.substring(0, selectionStart));
			int width = fm.stringWidth(text.substring(selectionStart, selectionEnd));
			g.setColor(new Color(94, 91, 168, 190));
			g.fillRect(x, b.y + 8, Math.max(2, width), 25);
		}
		g.setColor(UiTheme.TEXT_PRIMARY);
		g.drawString(text, caretX, textY);
		int caretPixels = caretX + fm.stringWidth(text.substring(0, end));
		g.setColor(new Color(226, 236, 246));
		g.drawLine(caretPixels, b.y + 8, caretPixels, b.y + 34);
	}

	private void frame(Graphics2D g, Rectangle b, Color color, boolean highlighted, boolean enabled) {
		// The fill turns to the selected surface only when the frame is both highlighted and
		// enabled.
		g.setColor(highlighted && enabled ? UiTheme.SURFACE_SELECTED : UiTheme.SURFACE_LOW);
		g.fillRoundRect(b.x, b.y, b.width, b.height, 10, 10);
		// Keeps the given colour's RGB but forces the alpha to 245 when highlighted and 165
		// otherwise, with a thicker stroke when highlighted.
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), highlighted ? 245 : 165));
		g.setStroke(new BasicStroke(highlighted ? 2.5f : 1.5f));
		g.drawRoundRect(b.x, b.y, b.width, b.height, 10, 10);
	}

	private void centered(Graphics2D g, String text, int y, Font font, Color color, Rectangle b) {
		g.setFont(font);
		g.setColor(color);
		// y is the baseline. Text wider than b gets a negative offset and starts left of b.
		g.drawString(text, b.x + (b.width - g.getFontMetrics().stringWidth(text)) / 2, y);
	}
}
