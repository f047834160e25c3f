/*
 * Runs an in-game administration panel for a remote connection. Key, character, mouse and wheel
 * events edit a target field and a message field, or trigger one of twelve operations through the
 * Sender. Responses passed to accept update the caller's role, a status report and a result line.
 * The caller must run tick regularly: while the panel is open it sends a STATUS poll about every
 * 1.1 s and drops a request left unanswered for 5 s. Only one request is tracked at a time, by the
 * sequence held in pending. draw paints the panel, records the screen size the hit tests use, and
 * shows a timed announcement banner even when the panel is closed.
 */
package dev.branolio.multiplayer;

import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

final class MultiplayerAdminOverlay {
    /** Submits one administration operation and returns its request sequence, or 0 if nothing was sent. */
    interface Sender { long send(AdminProtocol.Operation operation, String target, String value); }

    /**
     * A return of 0 means nothing was sent, and execute reports that as not submitted; tick
     * discards the value returned for STATUS polls.
     */
    private final Sender sender;
    /**
     * Checked by tick, execute and draw; while it reports false, tick wipes the role, the report
     * and any pending request.
     */
    private final BooleanSupplier connected;
    /**
     * Readings are nanoseconds; each delay below (250 ms cooldown, 1.1 s poll, 5 s timeout, 12 s
     * banner) is added to them as a nanosecond constant.
     */
    private final LongSupplier clock;
    /**
     * Every displayed string and every stored result goes through this lookup, so replacing it
     * changes later text but not a result already stored.
     */
    private Function<String, String> text = MultiplayerUiText::text;

    /** Replaces the lookup used to turn text keys into displayed strings. */
    void setTextLookup(Function<String, String> lookup) {
        text = Objects.requireNonNull(lookup);
    }

    /**
     * Fills only the {0} placeholder; text without one is shown unchanged.
     */
    private String formatted(String key, String first) {
        return text.apply(key).replace("{0}", first);
    }

    private boolean open;
    /**
     * Set by Ctrl+A in a field. The next typed character, Backspace or Delete replaces the whole
     * field, and Tab or clicking a field clears the flag.
     */
    private boolean selectAll;
    /**
     * Records that a press landed while the panel was open, so release still consumes the matching
     * release after a click on the close button has shut the panel.
     */
    private boolean capturedPress;
    /**
     * 0 is the target field, 1 the message field, and 2 to 13 select ACTIONS entry focus - 2; the
     * panel starts on the message field.
     */
    private int focus = 1;
    /**
     * Index of the first visible report row.
     */
    private int scroll;
    /**
     * Last screen size passed to draw; bounds and every hit test use it, so a click before the
     * first draw is tested against 960 by 720.
     */
    private int width = 960;
    private int height = 720;
    private String target = "";
    private String message = "";
    private String result = "";
    private String announcement = "";
    /**
     * Wrapped rows of cachedReport for the width in reportWidth; a reportWidth of -1 forces draw
     * to wrap the text again.
     */
    private String[] report = new String[0];
    private String cachedReport = "";
    private String cachedAnnouncement = "";
    private int reportWidth = -1;
    /**
     * announcementWidth and cachedAnnouncement key the announcementLines cache in the same way.
     */
    private int announcementWidth = -1;
    private List<String> announcementLines = List.of();
    private AdminProtocol.Role role = AdminProtocol.Role.PLAYER;
    /**
     * Sequence of the outstanding request, or 0 if there is none; while it is nonzero, new actions
     * and STATUS polls are held back.
     */
    private long pending;
    private long pendingSince;
    /**
     * Clock readings before which no poll is sent and no new action runs; the banner shows while
     * the clock is below announcementUntil.
     */
    private long nextPoll;
    private long nextAction;
    private long announcementUntil;
    /**
     * This order fixes the button layout and the focus numbers: 0 to 4 are player actions that
     * need a target, 5 is ANNOUNCE, and 6 to 11 are session actions.
     */
    private static final List<AdminProtocol.Operation> ACTIONS = List.of(
            AdminProtocol.Operation.APPROVE, AdminProtocol.Operation.DENY,
            AdminProtocol.Operation.KICK, AdminProtocol.Operation.BAN,
            AdminProtocol.Operation.REVOKE, AdminProtocol.Operation.ANNOUNCE,
            AdminProtocol.Operation.PAUSE, AdminProtocol.Operation.RESUME,
            AdminProtocol.Operation.SAVE, AdminProtocol.Operation.RESYNC,
            AdminProtocol.Operation.MAINTENANCE,
            AdminProtocol.Operation.CANCEL_MAINTENANCE);

    MultiplayerAdminOverlay(Sender sender, BooleanSupplier connected) {
        // System.nanoTime matches the nanosecond constants used throughout.
        this(sender, connected, System::nanoTime);
    }

    MultiplayerAdminOverlay(Sender sender, BooleanSupplier connected, LongSupplier clock) {
        this.sender = sender;
        this.connected = connected;
        this.clock = clock;
    }

    boolean open() { return open; }

    void toggle() {
        open = !open;
        // Opening starts from the player role and an empty report until the server answers;
        // nextPoll 0 lets the next tick poll at once.
        if (open) {
            role = AdminProtocol.Role.PLAYER;
            clearReport();
            nextPoll = 0L;
            scroll = 0;
        }
    }

    /**
     * Closes the panel and clears the pending request, the fields, the result and the banner;
     * focus, scroll and poll timing keep their values.
     */
    void reset() {
        open = false;
        capturedPress = false;
        pending = 0L;
        role = AdminProtocol.Role.PLAYER;
        clearReport();
        announcement = "";
        result = "";
        message = "";
        target = "";
        announcementUntil = 0L;
    }

    private void clearReport() {
        report = new String[0];
        cachedReport = "";
        reportWidth = -1;
    }

    void accept(AdminProtocol.Response response) {
        // Every response sets the role, including replies to polls and to older requests.
        role = response.role();
        // Only changed report text invalidates the wrapping, so a repeated identical status does
        // not make draw wrap again.
        if (!cachedReport.equals(response.report())) {
            cachedReport = response.report();
            reportWidth = -1;
        }
        // The reply to the outstanding request unblocks new actions, and a blank result still gets
        // a generic acknowledgement. Other replies overwrite the result line only when they carry
        // text.
        if (response.sequence() == pending) {
            pending = 0L;
            result = response.result().isBlank()
                    ? text.apply("network.admin.response")
                    : response.result();
        } else if (!response.result().isBlank()) {
            result = response.result();
        }
    }

    void announcement(String value) {
        announcement = value;
        // The banner lasts 12 s from the latest call; a new announcement replaces the text and
        // restarts the timer.
        announcementUntil = clock.getAsLong() + 12_000_000_000L;
    }

    String result() { return result; }

    void tick() {
        // Nothing is polled while the panel is closed.
        if (!open) return;
        long now = clock.getAsLong();
        // While disconnected, each tick clears privileges and the report again and skips polling.
        if (!connected.getAsBoolean()) {
            role = AdminProtocol.Role.PLAYER;
            clearReport();
            pending = 0L;
            result = text.apply("network.admin.disconnected");
            return;
        }
        // A request left unanswered for too long is dropped before polling resumes.
        if (pending != 0 && now - pendingSince > 5_000_000_000L) {
            pending = 0L;
            result = text.apply("network.admin.timeout");
        }
        // Example: after opening at time t, the first tick polls at once and the next poll comes
        // no earlier than t + 1.1 s.
        if (pending != 0 || now < nextPoll) return;
        nextPoll = now + 1_100_000_000L;
        // The returned sequence is not kept, so status replies never clear pending.
        sender.send(AdminProtocol.Operation.STATUS, "", "");
    }

    private void execute(AdminProtocol.Operation operation) {
        long now = clock.getAsLong();
        // draw uses the same guards to enable buttons, so pressing a disabled button does nothing.
        if (!connected.getAsBoolean() || pending != 0 || now < nextAction
                || !DedicatedRemoteAdministration.permitted(role, operation)) return;
        // An empty announcement is refused before sending, and focus moves to the message field so
        // the user can type it.
        if (operation == AdminProtocol.Operation.ANNOUNCE && message.isBlank()) {
            result = text.apply("network.admin.emptyAnnouncement");
            focus = 1;
            return;
        }
        // Player actions need a target.
        if ((operation == AdminProtocol.Operation.APPROVE
                || operation == AdminProtocol.Operation.DENY
                || operation == AdminProtocol.Operation.KICK
                || operation == AdminProtocol.Operation.BAN
                || operation == AdminProtocol.Operation.REVOKE)
                && target.isBlank()) {
            result = text.apply("network.admin.emptyTarget");
            focus = 0;
            return;
        }
        try {
            // For MAINTENANCE the target field holds a delay. A non-number raises
            // NumberFormatException, which is an IllegalArgumentException, so "5" and "soon" both
            // end at the range message below, while "600" is sent.
            if (operation == AdminProtocol.Operation.MAINTENANCE) {
                int delay = Integer.parseInt(target.strip());
                if (delay < 10 || delay > 3600) throw new IllegalArgumentException();
            }
            // ANNOUNCE sends an empty target with the message as its value; every other operation
            // sends the stripped target and also passes the message field as the value.
            pending = sender.send(operation,
                    operation == AdminProtocol.Operation.ANNOUNCE ? "" : target.strip(), message);
            pendingSince = now;
            // Starts a 250 ms action cooldown and pushes the next STATUS poll 1.1 s away.
            nextAction = now + 250_000_000L;
            nextPoll = now + 1_100_000_000L;
            result = pending == 0
                    ? text.apply("network.admin.notSubmitted")
                    : formatted("network.admin.requested", label(operation));
        } catch (IllegalArgumentException exception) {
            pending = 0;
            result = operation == AdminProtocol.Operation.MAINTENANCE
                    ? text.apply("network.admin.maintenanceRange")
                    : text.apply("network.admin.invalid");
        } catch (RuntimeException exception) {
            pending = 0L;
            nextAction = now + 1_100_000_000L;
            result = text.apply("network.admin.interrupted");
        }
    }

    /**
     * Returns whether the key is consumed. While the panel is open every key is consumed except
     * Shift+F10, which closes the panel but lets the key pass on.
     */
    boolean keyPressed(KeyEvent event) {
        if (!open) return false;
        int key = event.getKeyCode();
        if (key == KeyEvent.VK_ESCAPE || key == KeyEvent.VK_F10) {
            open = false;
            return key != KeyEvent.VK_F10 || !event.isShiftDown();
        }
        if (key == KeyEvent.VK_TAB) {
            // There are 14 focus slots, two fields plus twelve actions; floorMod makes Shift+Tab
            // wrap from 0 to 13.
            focus = Math.floorMod(focus + (event.isShiftDown() ? -1 : 1), ACTIONS.size() + 2);
            selectAll = false;
        } else if (focus < 2 || key != KeyEvent.VK_ENTER && key != KeyEvent.VK_SPACE) {
            if (focus < 2) {
                if (key == KeyEvent.VK_A && event.isControlDown()) selectAll = true;
                else if (key == KeyEvent.VK_BACK_SPACE || key == KeyEvent.VK_DELETE) {
                    String value = focus == 0 ? target : message;
                    // Backspace and Delete both remove the last code point, so a surrogate pair
                    // goes in one step; with everything selected the field empties.
                    value = selectAll ? "" : value.isEmpty() ? "" : value.substring(0,
                            value.offsetByCodePoints(value.length(), -1));
                    if (focus == 0) target = value; else message = value;
                    selectAll = false;
                }
            }
        } else execute(ACTIONS.get(focus - 2));
        return true;
    }

    boolean type(char character) {
        if (!open) return false;
        // Typed characters are swallowed while an action has focus.
        if (focus >= 2) return true;
        if (!Character.isISOControl(character)) {
            String value = focus == 0 ? target : message;
            if (selectAll) value = "";
            // Limits count UTF-16 units: a 79-unit target accepts one more char and an 80-unit
            // target drops it. With selectAll set, the field is emptied first.
            int limit = focus == 0 ? 80 : 160;
            if (value.length() < limit) value += character;
            if (focus == 0) target = value; else message = value;
            selectAll = false;
        }
        return true;
    }

    boolean press(int x, int y, int button) {
        if (!open) return false;
        capturedPress = true;
        // Only the primary button acts, but presses of other buttons are still consumed.
        if (button != 1) return true;
        if (closeBounds().contains(x, y)) {
            open = false;
            return true;
        }
        if (targetBounds().contains(x, y)) { focus = 0; selectAll = false; return true; }
        if (messageBounds().contains(x, y)) { focus = 1; selectAll = false; return true; }
        // Clicking an action both focuses it and runs it.
        for (int index = 0; index < ACTIONS.size(); index++) {
            if (actionBounds(index).contains(x, y)) {
                focus = index + 2;
                execute(ACTIONS.get(index));
                return true;
            }
        }
        return true;
    }

    boolean release() {
        boolean consumed = open || capturedPress;
        capturedPress = false;
        return consumed;
    }

    boolean wheel(double units) {
        if (!open) return false;
        // Each wheel event moves three rows in the direction of units' sign, capped here at the
        // last row; draw then tightens the cap so the final page stays full.
        scroll = Math.max(0, Math.min(Math.max(0, report.length - 1), scroll + (int) Math.signum(units) * 3));
        return true;
    }

    Rectangle bounds() {
        // Example at 960 by 720: the panel is 920 by 540 at (20, 140), centred and then shifted 50
        // px down.
        int panelWidth = Math.min(980, width - 40);
        int panelHeight = Math.min(600, height - 180);
        return new Rectangle((width - panelWidth) / 2, (height - panelHeight) / 2 + 50,
                panelWidth, panelHeight);
    }

    Rectangle closeBounds() {
        Rectangle bounds = bounds();
        return new Rectangle(bounds.x + bounds.width - 46, bounds.y + 12, 30, 30);
    }

    Rectangle reportBounds() {
        Rectangle bounds = bounds();
        // Fills the space above the fields: 200 px tall at panel height 540, and never less than
        // 24.
        return new Rectangle(bounds.x + 20, bounds.y + 66, bounds.width - 40,
                Math.max(24, bounds.height - 340));
    }

    Rectangle targetBounds() {
        Rectangle bounds = bounds();
        return new Rectangle(bounds.x + 20, bounds.y + bounds.height - 258, bounds.width - 40, 30);
    }

    Rectangle messageBounds() {
        Rectangle bounds = bounds();
        // Leaves 250 px on the right for the ANNOUNCE button placed at width - 220.
        return new Rectangle(bounds.x + 20, bounds.y + bounds.height - 208,
                bounds.width - 250, 32);
    }

    Rectangle actionBounds(int index) {
        Rectangle bounds = bounds();
        // ANNOUNCE sits alone on the message row; the rest fill two labelled column groups.
        if (index == 5) {
            return new Rectangle(bounds.x + bounds.width - 220, bounds.y + bounds.height - 208, 200, 32);
        }
        // Entries 0 to 4 fill columns 0 and 1, and entries 6 to 11 fill columns 2 and 3, two per
        // row. Example with a 920-wide panel at x 20: RESUME, index 7, gets within 1, column 3,
        // row 0, so x = 20 + 20 + 3 * 222 = 706.
        int column = index < 5 ? 0 : 2;
        int within = index < 5 ? index : index - 6;
        column += within % 2;
        int row = within / 2;
        // 64 covers two 20 px margins and three 8 px gaps between four buttons; at width 920 each
        // button is 214 px.
        int buttonWidth = (bounds.width - 64) / 4;
        return new Rectangle(bounds.x + 20 + column * (buttonWidth + 8),
                bounds.y + bounds.height - 145 + row * 38, buttonWidth, 30);
    }

    void draw(Graphics2D source, int screenWidth, int screenHeight, Color accent,
              int mouseX, int mouseY) {
        // Hit tests use this size until the next draw.
        width = screenWidth;
        height = screenHeight;
        // With the panel closed and no live banner there is nothing to paint.
        if (!open && clock.getAsLong() >= announcementUntil) return;
        // Works on a copy so colour, font, stroke and clip changes do not reach the caller's
        // graphics.
        Graphics2D g = (Graphics2D) source.create();
        try {
            if (open) {
                Rectangle panel = bounds();
                g.setColor(new Color(0, 0, 0, 90));
                g.fillRect(0, 0, screenWidth, screenHeight);
                panel(g, panel, accent);
                g.setFont(new Font("Arial", Font.BOLD, 20));
                g.setColor(Color.WHITE);
                g.drawString(text.apply("network.admin.title"), panel.x + 20, panel.y + 30);
                g.setFont(new Font("Arial", Font.PLAIN, 12));
                g.setColor(accent);
                g.drawString(formatted("network.admin.roleHint",
                                text.apply("network.admin.role." + role.name())),
                        panel.x + 20, panel.y + 50);
                button(g, closeBounds(), "X", true, accent, mouseX, mouseY);
                Rectangle reportBounds = reportBounds();
                g.setColor(new Color(5, 10, 18, 230));
                g.fillRoundRect(reportBounds.x, reportBounds.y, reportBounds.width,
                        reportBounds.height, 6, 6);
                Graphics2D clipped = (Graphics2D) g.create();
                try {
                    clipped.clip(reportBounds);
                    clipped.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
                    clipped.setColor(new Color(209, 222, 237));
                    // Wraps again only when the report width changes or accept or clearReport has
                    // set reportWidth to -1.
                    if (reportWidth != reportBounds.width) {
                        reportWidth = reportBounds.width;
                        ArrayList<String> lines = new ArrayList<>();
                        // Limit -1 keeps trailing empty lines. Blank lines are added directly
                        // because wrap returns no rows for an empty string.
                        for (String line : cachedReport.split("\\R", -1)) {
                            if (line.isEmpty()) lines.add("");
                            else lines.addAll(wrap(line, clipped.getFontMetrics(),
                                    reportBounds.width - 20));
                        }
                        report = lines.toArray(String[]::new);
                    }
                    if (report.length == 0) {
                        clipped.drawString(text.apply("network.admin.waiting"),
                                reportBounds.x + 10, reportBounds.y + 20);
                    }
                    // Rows are 18 px apart. Example: a 200 px report shows (200 - 12) / 18 = 10
                    // rows, and with 25 rows scroll is capped at 15.
                    int rows = Math.max(1, (reportBounds.height - 12) / 18);
                    scroll = Math.min(scroll, Math.max(0, report.length - rows));
                    for (int row = scroll; row < Math.min(report.length, scroll + rows); row++) {
                        clipped.drawString(report[row], reportBounds.x + 10,
                                reportBounds.y + 20 + (row - scroll) * 18);
                    }
                } finally { clipped.dispose(); }
                field(g, targetBounds(), text.apply("network.admin.target"), target,
                        focus == 0, accent);
                field(g, messageBounds(), text.apply("network.admin.message"), message,
                        focus == 1, accent);
                // Label the player and session action groups.
                g.setFont(UiTheme.LABEL);
                g.setColor(UiTheme.TEXT_SECONDARY);
                g.drawString(text.apply("network.admin.players"), actionBounds(0).x,
                        panel.y + panel.height - 155);
                g.drawString(text.apply("network.admin.session"), actionBounds(6).x,
                        panel.y + panel.height - 155);
                for (int index = 0; index < ACTIONS.size(); index++) {
                    AdminProtocol.Operation operation = ACTIONS.get(index);
                    // The enabled test repeats execute's first guards; blank fields are not
                    // checked here, so those buttons can look enabled.
                    button(g, actionBounds(index), label(operation),
                            connected.getAsBoolean() && pending == 0
                            && clock.getAsLong() >= nextAction
                            && DedicatedRemoteAdministration.permitted(role, operation), accent,
                            mouseX, mouseY);
                }
                if (focus >= 2) {
                    Rectangle selected = actionBounds(focus - 2);
                    g.setColor(UiTheme.TEXT_PRIMARY);
                    g.setStroke(new BasicStroke(2f));
                    g.drawRoundRect(selected.x - 2, selected.y - 2, selected.width + 4,
                            selected.height + 4, 8, 8);
                }
                g.setFont(UiTheme.LABEL);
                g.setColor(UiTheme.WARNING);
                // While a request is pending, its notice hides any older result.
                g.drawString(fit(g, pending != 0 ? text.apply("network.admin.pending")
                                : result.isBlank() ? text.apply("network.admin.selectAction")
                                        : result,
                                panel.width - 40),
                        panel.x + 20, panel.y + panel.height - 13);
            }
            if (clock.getAsLong() < announcementUntil) {
                // The font is set before wrapping so the metrics match the 14 pt bold text drawn
                // below.
                g.setFont(new Font("Arial", Font.BOLD, 14));
                // The banner is at most 760 px wide with 16 px padding on each side, so lines wrap
                // 32 px narrower.
                int lineWidth = Math.min(760, screenWidth - 40) - 32;
                if (announcementWidth != lineWidth || !cachedAnnouncement.equals(announcement)) {
                    announcementWidth = lineWidth;
                    cachedAnnouncement = announcement;
                    announcementLines = wrap(announcement, g.getFontMetrics(), lineWidth);
                }
                List<String> lines = announcementLines;
                // Height is a 38 px heading area plus 20 px per wrapped line.
                Rectangle banner = new Rectangle(Math.max(20, (screenWidth - 760) / 2), 14,
                        Math.min(760, screenWidth - 40), 38 + lines.size() * 20);
                panel(g, banner, accent);
                g.setFont(new Font("Arial", Font.BOLD, 15));
                g.setColor(accent);
                g.drawString(text.apply("network.admin.announcementHeading"),
                        banner.x + 16, banner.y + 23);
                g.setFont(new Font("Arial", Font.BOLD, 14));
                g.setColor(Color.WHITE);
                for (int line = 0; line < lines.size(); line++) {
                    g.drawString(lines.get(line), banner.x + 16, banner.y + 46 + line * 20);
                }
            }
        } finally { g.dispose(); }
    }

    /**
     * Greedy wrap by pixel width that breaks at any code point, not at spaces. Each line grows
     * while the measured prefix fits. The length > start test accepts the first code point even
     * when it alone is too wide, so each pass advances and the loop ends. Empty input gives an
     * empty list.
     */
    static List<String> wrap(String value, FontMetrics metrics, int width) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        while (start < value.length()) {
            int length = 0;
            int index = start;
            while (index < value.length()) {
                int next = index + Character.charCount(value.codePointAt(index));
                if (length > start && metrics.stringWidth(value.substring(start, next)) > width) break;
                length = next;
                index = next;
            }
            lines.add(value.substring(start, length));
            start = length;
        }
        return lines;
    }

    private String label(AdminProtocol.Operation operation) {
        return text.apply("network.admin.action." + operation.name());
    }

    private static void panel(Graphics2D g, Rectangle rectangle, Color accent) {
        g.setColor(new Color(8, 15, 25, 246));
        g.fillRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 12, 12);
        g.setColor(accent);
        g.setStroke(new BasicStroke(1.5f));
        g.drawRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 12, 12);
    }

    private static void button(Graphics2D g, Rectangle rectangle, String label, boolean enabled,
                               Color accent, int mouseX, int mouseY) {
        // The hover highlight shows only on enabled buttons.
        g.setColor(enabled && rectangle.contains(mouseX, mouseY) ? new Color(42, 69, 90)
                : new Color(18, 30, 44));
        g.fillRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 6, 6);
        g.setColor(enabled ? accent : new Color(66, 78, 90));
        g.drawRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 6, 6);
        g.setFont(UiTheme.LABEL);
        g.setColor(enabled ? Color.WHITE : UiTheme.TEXT_SECONDARY);
        String shown = fit(g, label, rectangle.width - 14);
        // Centres the fitted label: the text top sits at (height - font height) / 2, and the
        // ascent is added to get the baseline.
        g.drawString(shown, rectangle.x + (rectangle.width - g.getFontMetrics().stringWidth(shown)) / 2,
                rectangle.y + (rectangle.height - g.getFontMetrics().getHeight()) / 2
                + g.getFontMetrics().getAscent());
    }

    private void field(Graphics2D g, Rectangle rectangle, String label, String value, boolean focused,
                       Color accent) {
        g.setFont(new Font("Arial", Font.PLAIN, 12));
        g.setColor(new Color(186, 202, 220));
        g.drawString(label, rectangle.x, rectangle.y - 4);
        g.setColor(new Color(4, 10, 18));
        g.fillRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 5, 5);
        g.setColor(focused ? accent : new Color(69, 86, 104));
        g.drawRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 5, 5);
        g.setFont(new Font("Arial", Font.PLAIN, 14));
        // Drops leading characters until the text fits, keeping the end, where typing happens,
        // visible; the 30 px leaves room for padding and the caret.
        while (!value.isEmpty() && g.getFontMetrics().stringWidth(value) > rectangle.width - 30) {
            value = value.substring(1);
        }
        // Accent-coloured text shows that the whole field is selected.
        g.setColor(focused && selectAll ? accent : Color.WHITE);
        g.drawString(value + (focused ? "|" : ""), rectangle.x + 10, rectangle.y + 21);
    }

    /**
     * Returns the value unchanged if it fits. Otherwise it trims one char at a time from the end
     * until the value plus an ellipsis fits, down to a bare ellipsis.
     */
    private static String fit(Graphics2D g, String value, int width) {
        if (g.getFontMetrics().stringWidth(value) <= width) return value;
        while (!value.isEmpty() && g.getFontMetrics().stringWidth(value + "…") > width) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "…";
    }
}
