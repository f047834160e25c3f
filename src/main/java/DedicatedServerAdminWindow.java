/*
 * Runs a Swing control window for a dedicated game server, where every button, spinner and field
 * turns into a plain text command passed to `controller.submit`. `open` builds the window on the
 * event dispatch thread and waits for it to finish. After that, a 500 ms timer calls `refresh`,
 * which pulls a status snapshot and several status strings from the controller and rewrites the
 * labels, text areas and the rebuilt player and join lists. Output lines from the controller reach
 * the log area through `invokeLater`. `close` stops the timer and disposes the frame, while
 * closing the window by its title bar only sends "stop".
 */
import dev.branolio.multiplayer.DedicatedPlayerAdminPanel;
import dev.branolio.multiplayer.DedicatedRoleAdminPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

final class DedicatedServerAdminWindow implements AutoCloseable {
    /**
     * Sole link to the server: every view reads from it and every action sends a command string
     * through it.
     */
    private final DedicatedServerAdminController controller;
    private final JFrame frame = new JFrame("Echoes of Color Dedicated Server");
    private final JLabel summary = new JLabel("Starting dedicated server...");
    private final JLabel world = new JLabel("World: default");
    /**
     * Read-only; its text is replaced on each refresh, so the copy button copies whatever code was
     * last shown.
     */
    private final JTextField joinCode = new JTextField();
    /**
     * Holds one row per player; it is emptied and refilled by `refreshPlayers`, and `BoxLayout`
     * stacks the rows vertically.
     */
    private final JPanel players = new JPanel();
    /**
     * Holds one row per pending join request, refilled by `refreshPendingJoins` in the same way as
     * the players list.
     */
    private final JPanel pendingJoins = new JPanel();
    private final JTextArea telemetry = new JTextArea();
    private final JTextArea health = new JTextArea();
    private final DedicatedRoleAdminPanel rolePanel;
    private final DedicatedServerTelemetryPanel telemetryPanel = new DedicatedServerTelemetryPanel();
    private final JTextArea log = new JTextArea();
    private final JButton pause = new JButton("Pause");
    private final JLabel persistence = new JLabel();
    private final JLabel intake = new JLabel();
    private final JLabel maintenance = new JLabel();
    /**
     * A `javax.swing.Timer` runs its action on the event dispatch thread, so `refresh` may touch
     * components directly; only `close` stops it.
     */
    private final Timer refreshTimer;
    private final DedicatedPlayerAdminPanel storedPlayers;
    /**
     * `invokeAndWait` blocks the caller until the constructor has finished on the event dispatch
     * thread; the one-slot array lets the lambda hand the instance back. An interrupt restores the
     * thread's flag and becomes an `IllegalStateException`, and a constructor failure is rethrown
     * with its underlying cause.
     */
    static DedicatedServerAdminWindow open(DedicatedServerAdminController controller) {
        DedicatedServerAdminWindow[] windows = new DedicatedServerAdminWindow[1];
        try { SwingUtilities.invokeAndWait(() -> windows[0] = new DedicatedServerAdminWindow(controller)); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IllegalStateException("admin window startup interrupted", e); }
        catch (InvocationTargetException e) { throw new IllegalStateException("could not open admin window", e.getCause()); }
        // Set whenever `invokeAndWait` returned normally, because the lambda assigns it as its
        // only step.
        return windows[0];
    }

    /**
     * Must run on the event dispatch thread. It fills the frame's north (status and join
     * controls), center (tabs) and south (server buttons, maintenance, log) regions.
     */
    private DedicatedServerAdminWindow(DedicatedServerAdminController controller) {
        this.controller = controller;
        // The panel gets suppliers rather than data, so each of its own `refresh` calls fetches
        // current players and bans, and its actions go through the same `submit`.
        storedPlayers = new DedicatedPlayerAdminPanel(controller::submit, controller::storedPlayers, controller::bannedAddresses);
        rolePanel = new DedicatedRoleAdminPanel(controller::submit, controller::storedPlayers, controller::roles);
        // Paired with the listener below, the close box does not hide or dispose the frame; it
        // asks the server to stop, and the frame stays until `close` runs.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) { controller.submit("stop"); } });
        frame.setMinimumSize(new Dimension(960, 780));
        frame.setLayout(new BorderLayout(8, 8));
        JPanel root = new JPanel(new BorderLayout(8, 8)); root.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        JPanel titleRow = new JPanel(new BorderLayout(8, 0)); titleRow.add(world, BorderLayout.WEST); titleRow.add(summary, BorderLayout.CENTER);
        root.add(titleRow, BorderLayout.NORTH);
        root.add(persistence, BorderLayout.CENTER);
        JPanel joinRow = new JPanel(new BorderLayout(8, 0));
        joinRow.add(intake, BorderLayout.NORTH);
        joinCode.setEditable(false); JButton copyJoinCodeButton = new JButton("Copy join code");
        // A `null` owner means no callback when another program later replaces the clipboard
        // contents.
        copyJoinCodeButton.addActionListener(event -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(joinCode.getText()), null));
        joinRow.add(joinCode, BorderLayout.CENTER); joinRow.add(copyJoinCodeButton, BorderLayout.EAST);
        JPanel passwordRow = new JPanel(new FlowLayout(FlowLayout.LEFT)); JPasswordField passwordField = new JPasswordField(18);
        JButton setPasswordButton = new JButton("Set password"); JButton clearPasswordButton = new JButton("Clear password");
        passwordRow.add(new JLabel("Join password:")); passwordRow.add(passwordField); passwordRow.add(setPasswordButton); passwordRow.add(clearPasswordButton);
        passwordRow.setToolTipText("Runtime only. Applies to new joins; existing players and reconnect leases remain valid.");
        setPasswordButton.addActionListener(event -> {
            // The char array is zeroed and the field emptied in the `finally` block whether or not
            // `submit` throws. An empty field sends "password set " with nothing after it.
            char[] password = passwordField.getPassword();
            try { controller.submit("password set " + new String(password)); }
            finally { Arrays.fill(password, '\0'); passwordField.setText(""); }
        });
        clearPasswordButton.addActionListener(event -> { controller.submit("password clear"); passwordField.setText(""); });
        joinRow.add(passwordRow, BorderLayout.SOUTH);
        root.add(joinRow, BorderLayout.SOUTH);
        frame.add(root, BorderLayout.NORTH);
        // `BoxLayout` must be given the same container it lays out, which is why `players` is
        // passed to its own layout.
        players.setLayout(new BoxLayout(players, BoxLayout.Y_AXIS));
        pendingJoins.setLayout(new BoxLayout(pendingJoins, BoxLayout.Y_AXIS));
        telemetry.setEditable(false); telemetry.setLineWrap(true); telemetry.setWrapStyleWord(true);
        JPanel sessionPanel = new JPanel(new BorderLayout(8, 8));
        sessionPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        JScrollPane playersScroll = new JScrollPane(players);
        playersScroll.setBorder(BorderFactory.createTitledBorder("Players"));
        // A preferred width of 0 is overridden by the stretching `BorderLayout`; only the height
        // of 115 takes effect.
        playersScroll.setPreferredSize(new Dimension(0, 115));
        JScrollPane telemetryScroll = new JScrollPane(telemetry);
        telemetryScroll.setBorder(BorderFactory.createTitledBorder("Raw network counters")); telemetryScroll.setPreferredSize(new Dimension(0, 70));
        JPanel playersAndJoins = new JPanel(new BorderLayout(4, 4));
        playersAndJoins.add(playersScroll, BorderLayout.NORTH);
        JScrollPane pendingJoinsScroll = new JScrollPane(pendingJoins);
        pendingJoinsScroll.setBorder(BorderFactory.createTitledBorder("Join approval"));
        pendingJoinsScroll.setPreferredSize(new Dimension(0, 100));
        playersAndJoins.add(pendingJoinsScroll, BorderLayout.CENTER);
        sessionPanel.add(playersAndJoins, BorderLayout.NORTH);
        sessionPanel.add(telemetryPanel, BorderLayout.CENTER);
        sessionPanel.add(telemetryScroll, BorderLayout.SOUTH);
        JTabbedPane tabs = new JTabbedPane();
        health.setEditable(false); health.setLineWrap(true); health.setWrapStyleWord(true);
        tabs.addTab("Session", sessionPanel);
        tabs.addTab("Stored Players", storedPlayers);
        tabs.addTab("Admin Roles", rolePanel);
        tabs.addTab("Health", new JScrollPane(health));
        tabs.setSelectedIndex(0);
        frame.add(tabs, BorderLayout.CENTER);
        JPanel serverButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The toggle reads `paused()` from a fresh status at click time rather than from the
        // button label, so it sends "resume" even if the label is up to one timer tick out of
        // date.
        pause.addActionListener(event -> controller.submit(controller.status().paused() ? "resume" : "pause"));
        JButton saveButton = new JButton("Save world and characters");
        saveButton.setToolTipText("Waits until shared progress, character builds, and approvals are durable.");
        saveButton.addActionListener(event -> controller.submit("save"));
        JButton stopButton = new JButton("Stop server"); stopButton.addActionListener(event -> controller.submit("stop"));
        serverButtons.add(pause); serverButtons.add(saveButton); serverButtons.add(stopButton);
        JButton closeConnectionsButton = new JButton("Close connections");
        JButton openConnectionsButton = new JButton("Open connections");
        closeConnectionsButton.setToolTipText("Stops new connections and pending requests; admitted players remain connected.");
        closeConnectionsButton.addActionListener(event -> controller.submit("connections close"));
        openConnectionsButton.addActionListener(event -> controller.submit("connections open"));
        serverButtons.add(closeConnectionsButton); serverButtons.add(openConnectionsButton);
        log.setEditable(false); log.setRows(7);
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        JPanel maintenanceRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        // Default 60, minimum 10, maximum 3600, step 10; the spinner holds whole seconds.
        JSpinner delaySpinner = new JSpinner(new SpinnerNumberModel(60, 10, 3600, 10));
        JButton scheduleMaintenanceButton = new JButton("Schedule maintenance");
        JButton cancelCountdownButton = new JButton("Cancel countdown");
        scheduleMaintenanceButton.setToolTipText("Closes intake now; at the deadline pauses and saves. Does not stop the server.");
        // The spinner value is concatenated directly, so the default sends "maintenance 60".
        scheduleMaintenanceButton.addActionListener(event -> controller.submit("maintenance " + delaySpinner.getValue()));
        cancelCountdownButton.addActionListener(event -> controller.submit("maintenance cancel"));
        maintenanceRow.add(new JLabel("Delay (seconds):")); maintenanceRow.add(delaySpinner);
        maintenanceRow.add(scheduleMaintenanceButton); maintenanceRow.add(cancelCountdownButton);
        // One column with as many rows as components added, here three rows of equal height.
        JPanel maintenancePanel = new JPanel(new GridLayout(0, 1));
        maintenancePanel.add(serverButtons); maintenancePanel.add(maintenanceRow); maintenancePanel.add(maintenance);
        bottomPanel.add(maintenancePanel, BorderLayout.NORTH);
        bottomPanel.add(new JScrollPane(log), BorderLayout.CENTER);
        frame.add(bottomPanel, BorderLayout.SOUTH);
        // The listener may be called from any thread, so the append is moved onto the event
        // dispatch thread. Moving the caret to the end keeps the newest line scrolled into view.
        controller.addOutputListener(line -> SwingUtilities.invokeLater(() -> { log.append(line + System.lineSeparator()); log.setCaretPosition(log.getDocument().getLength()); }));
        // The direct `refresh` call fills every view before `pack`, so the first size is computed
        // from real content instead of the placeholder text.
        refreshTimer = new Timer(500, event -> refresh()); refreshTimer.start(); refresh();
        frame.pack(); frame.setLocationByPlatform(true); frame.setVisible(true);
    }

    /**
     * One status snapshot feeds the world name, summary, join code, counters, telemetry panel and
     * both lists, so those all agree with each other. Health, persistence, maintenance and intake
     * text come from separate controller calls on the same tick.
     */
    private void refresh() {
        DedicatedServerStatus status = controller.status();
        world.setText("World: " + status.worldName());
        frame.setTitle("Echoes of Color Dedicated Server — " + status.worldName());
        summary.setText(status.summary()); joinCode.setText(status.joinCode()); telemetry.setText(status.telemetry());
        health.setText(controller.health());
        rolePanel.refresh();
        // The telemetry panel receives each snapshot in turn as the timer fires.
        telemetryPanel.accept(status);
        refreshPlayers(status);
        refreshPendingJoins(status);
        pause.setText(status.paused() ? "Resume" : "Pause");
        persistence.setText(controller.persistenceStatus());
        maintenance.setText(controller.maintenanceStatus());
        // Only the admission state and password flag come from the controller; the cutoff part is
        // fixed text.
        intake.setText("New connections: " + controller.connectionAdmissionState()
                + " | Password: " + (controller.passwordProtected() ? "enabled" : "disabled")
                + " | Cutoff: 1000 attempts/60s");
        // Refreshing the stored-player tab every tick keeps it current even while another tab is
        // selected.
        storedPlayers.refresh();
    }

    /**
     * Rebuilds the whole list on every refresh, except while one of its buttons is held down, so a
     * button always carries the request id of the snapshot it was built from. An empty list shows a
     * placeholder label in place of rows.
     * revalidate and repaint are needed after removeAll/add, or the panel keeps its old layout.
     */
    private void refreshPendingJoins(DedicatedServerStatus status) {
        if (hasPressedButton(pendingJoins)) return;
        pendingJoins.removeAll();
        if (status.pendingJoins().isEmpty()) {
            JLabel label = new JLabel("No join requests are awaiting approval.");
            label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            pendingJoins.add(label);
        } else for (DedicatedServerStatus.PendingJoin join : status.pendingJoins()) {
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            row.add(new JLabel(join.label()), BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            JButton approveButton = new JButton("Approve");
            approveButton.addActionListener(event -> controller.submit("approve " + join.requestId()));
            JButton denyButton = new JButton("Deny");
            denyButton.addActionListener(event -> controller.submit("deny " + join.requestId()));
            buttons.add(approveButton); buttons.add(denyButton); row.add(buttons, BorderLayout.EAST);
            pendingJoins.add(row);
        }
        pendingJoins.revalidate(); pendingJoins.repaint();
    }

    /**
     * Skipped while a button in the list is held down, like the join list, so a click always acts
     * on the player id of the row it was built from. Each row's buttons are enabled from the same
     * snapshot: Replace needs a started run, Kick a connected player, Resync both. For example, a
     * disconnected player before the run starts gets all three disabled.
     */
    private void refreshPlayers(DedicatedServerStatus status) {
        if (hasPressedButton(players)) return;
        players.removeAll();
        if (status.players().isEmpty()) {
            JLabel label = new JLabel("No players are connected.");
            label.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            players.add(label);
        } else for (DedicatedServerStatus.Player player : status.players()) {
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
            row.add(new JLabel(player.label()), BorderLayout.CENTER);
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            // The player id appears in the label, for example "Replace P3", so two rows can be
            // told apart by their buttons alone.
            JButton replaceButton = new JButton("Replace P" + player.id());
            replaceButton.setToolTipText("Revoke this seat; the next valid join chooses a fresh shape and enters at the next portal.");
            replaceButton.setEnabled(status.runStarted());
            replaceButton.addActionListener(event -> controller.submit("replace " + player.id()));
            JButton kickButton = new JButton("Kick P" + player.id()); kickButton.setEnabled(player.connected());
            kickButton.addActionListener(event -> controller.submit("kick " + player.id()));
            buttons.add(replaceButton); buttons.add(kickButton);
            JButton resyncButton = new JButton("Resync");
            resyncButton.setEnabled(player.connected() && status.runStarted());
            resyncButton.setToolTipText("Send a fresh authoritative snapshot; does not move or reset the character.");
            resyncButton.addActionListener(event -> controller.submit("resync " + player.id()));
            buttons.add(resyncButton); row.add(buttons, BorderLayout.EAST);
            players.add(row);
        }
        // As in the join list, `revalidate` and `repaint` after `removeAll`/`add` make the new
        // rows show.
        players.revalidate(); players.repaint();
    }

    /**
     * Searches depth-first, since the buttons sit two levels down (list, then row, then button
     * panel). `isPressed` holds between mouse press and release, so a rebuild cannot swap a button
     * out from under a click in progress.
     */
    private static boolean hasPressedButton(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JButton && ((JButton) component).getModel().isPressed()) return true;
            if (component instanceof Container && hasPressedButton((Container) component)) return true;
        }
        return false;
    }

    /**
     * Posts the shutdown to the event dispatch thread and returns without waiting; it sends no
     * command to the server.
     */
    @Override public void close() { SwingUtilities.invokeLater(() -> { refreshTimer.stop(); frame.dispose(); }); }
    }
