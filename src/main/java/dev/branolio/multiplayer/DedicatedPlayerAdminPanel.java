/*
 * Swing admin view over player rows and IP bans taken from two suppliers. Each action becomes a
 * "command target" string passed to the submit callback instead of being applied here. refresh()
 * pulls the current rows and banned addresses and rebuilds a list only when its data changed.
 * rebuildPlayers() filters the cached rows by access label and case-insensitive name, sorts them,
 * and restores the selection by profile. Player actions and IP bans ask for confirmation first;
 * unbanning a selected IP does not.
 */
package dev.branolio.multiplayer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Swing panel listing known players and IP bans. Every action is sent as a
 * command string through the submit callback.
 */
public final class DedicatedPlayerAdminPanel extends JPanel {
    /**
     * submit receives finished command strings; source and addresses are read only by refresh().
     */
    private final Consumer<String> submit; private final Supplier<List<DedicatedPlayerAdministration.Row>> source;
    private final Supplier<Set<String>> addresses;
    /**
     * Holds a filtered, sorted view of previous, not the supplier's rows directly.
     */
    private final DefaultListModel<DedicatedPlayerAdministration.Row> model = new DefaultListModel<>();
    final JList<DedicatedPlayerAdministration.Row> players = new JList<>(model);
    final JTextField search = new JTextField(22);
    /**
     * Item order matters: rebuildPlayers maps indices 1–4 to access labels, so reordering or
     * inserting items here requires changing that switch.
     */
    final JComboBox<String> accessFilter = new JComboBox<>(new String[]{"All access", "Approved",
            "Approval required", "Not approved / declined", "Banned"});
    /**
     * rebuildPlayers reads these indices: 0 sorts by name ascending, 1 by name descending, 2 by
     * access label and then name.
     */
    final JComboBox<String> sort = new JComboBox<>(new String[]{"Name A–Z", "Name Z–A", "Access status"});
    private final JLabel matches = new JLabel();
    private final DefaultListModel<String> ipModel = new DefaultListModel<>(); private final JList<String> ips = new JList<>(ipModel);
    /**
     * previous caches the last rows from source and is what filtering runs against. previousIps
     * lets refresh skip rebuilding an unchanged IP list.
     */
    private List<DedicatedPlayerAdministration.Row> previous = List.of(); private Set<String> previousIps = Set.of();

    public DedicatedPlayerAdminPanel(Consumer<String> submit,
            Supplier<List<DedicatedPlayerAdministration.Row>> source, Supplier<Set<String>> addresses) {
        super(new BorderLayout(8, 8));
        this.submit = submit; this.source = source; this.addresses = addresses;
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        players.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel playerTop = new JPanel(new BorderLayout(6, 6));
        playerTop.add(new JLabel("Stored characters and known profiles. Select a row to manage it."), BorderLayout.NORTH);
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        search.setName("playerSearch"); accessFilter.setName("accessFilter"); sort.setName("playerSort");
        search.setToolTipText("Search player names, ignoring case");
        accessFilter.setToolTipText("Declined requests are recorded as Not approved, not a separate rejection history.");
        controls.add(new JLabel("Name:")); controls.add(search); controls.add(accessFilter); controls.add(sort); controls.add(matches);
        playerTop.add(controls, BorderLayout.CENTER); add(playerTop, BorderLayout.NORTH);
        // Each edit of the search text re-filters at once from the cached rows, without calling
        // the supplier.
        search.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent event) { rebuildPlayers(); }
            public void removeUpdate(javax.swing.event.DocumentEvent event) { rebuildPlayers(); }
            public void changedUpdate(javax.swing.event.DocumentEvent event) { rebuildPlayers(); }
        });
        accessFilter.addActionListener(event -> rebuildPlayers()); sort.addActionListener(event -> rebuildPlayers());
        add(new JScrollPane(players), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(6, 6));
        JPanel playerActions = new JPanel(new GridLayout(0, 3, 6, 6));
        // Each of these buttons sends its command with the selected row's profile. The warning
        // serves as both tooltip and dialog text.
        addAction(playerActions, "Reset character", "reset-player", "Reset to level 1 with an empty starting build? Access approval is retained.");
        addAction(playerActions, "Delete character", "delete-player", "Delete this world's saved character? Next join uses normal new-character rules. Access approval is retained.");
        addAction(playerActions, "Revoke access", "revoke-player", "Disconnect and require administrator approval before joining again?");
        addAction(playerActions, "Ban profile", "ban-player", "Disconnect and ban this profile on this server?");
        addAction(playerActions, "Unban profile", "unban-player", "Remove this profile ban? Revoked approval still requires a new approval.");
        JButton lastIp = new JButton("Ban last IP");
        lastIp.addActionListener(event -> {
            DedicatedPlayerAdministration.Row row = players.getSelectedValue();
            // Uses the address last recorded for the selected player; a row with no known address
            // does nothing.
            if (row != null && !row.address().isBlank()) confirm("ban-ip", row.address(),
                    "Ban this IP and disconnect every matching connection? Everyone sharing this IP will be affected.");
        });
        playerActions.add(lastIp); bottom.add(playerActions, BorderLayout.NORTH);

        JPanel ipPanel = new JPanel(new BorderLayout(6, 6));
        ipPanel.setBorder(BorderFactory.createTitledBorder("Server IP bans (numeric addresses; shared IPs affect multiple people)"));
        JScrollPane ipScroll = new JScrollPane(ips); ipScroll.setPreferredSize(new Dimension(0, 100)); ipPanel.add(ipScroll, BorderLayout.CENTER);
        JPanel ipControls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JTextField ipField = new JTextField(25);
        JButton ban = new JButton("Ban IP"), unban = new JButton("Unban selected IP");
        // The typed text is only stripped, and validation is left to whatever handles the command.
        // An empty field is dropped by confirm().
        ban.addActionListener(event -> confirm("ban-ip", ipField.getText().strip(), "Ban this IP for all profiles? Everyone sharing this IP will be affected."));
        // Sends at once without a confirmation dialog, using the address exactly as listed.
        unban.addActionListener(event -> { if (ips.getSelectedValue() != null) submit.accept("unban-ip " + ips.getSelectedValue()); });
        ipControls.add(ipField); ipControls.add(ban); ipControls.add(unban); ipPanel.add(ipControls, BorderLayout.SOUTH);
        bottom.add(ipPanel, BorderLayout.CENTER); add(bottom, BorderLayout.SOUTH);
    }

    private void addAction(JPanel actions, String label, String command, String warning) {
        JButton button = new JButton(label); button.setToolTipText(warning);
        // Without a selection the button does nothing.
        button.addActionListener(event -> { DedicatedPlayerAdministration.Row row = players.getSelectedValue();
            if (row != null) confirm(command, row.profile(), warning); }); actions.add(button);
    }

    private void confirm(String command, String target, String warning) {
        // A blank target, such as an empty IP field, is ignored without showing a dialog.
        if (target.isBlank()) return;
        if (JOptionPane.showConfirmDialog(this, warning + "\n" + target, "Confirm player administration",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
            // Produces, for example, "ban-player " followed by the profile, with one space between
            // command and target.
            submit.accept(command + " " + target);
        }
    }

    public void refresh() {
        List<DedicatedPlayerAdministration.Row> rows = source.get();
        // Rebuilding only on change keeps the list from being cleared and refilled on every poll.
        if (!rows.equals(previous)) {
            previous = List.copyOf(rows);
            rebuildPlayers();
        }
        Set<String> blocked = addresses.get();
        if (!blocked.equals(previousIps)) {
            // The selected address is captured before clearing and re-applied after the list is
            // refilled.
            String selected = ips.getSelectedValue(); ipModel.clear(); blocked.stream().sorted().forEach(ipModel::addElement);
            ips.setSelectedValue(selected, true); previousIps = Set.copyOf(blocked);
        }
    }

    private void rebuildPlayers() {
        DedicatedPlayerAdministration.Row selected = players.getSelectedValue();
        String query = search.getText().strip().toLowerCase(Locale.ROOT);
        // Index 3, shown as "Not approved / declined", filters on the label "Not approved".
        // Matching below ignores case.
        String requiredAccess = switch (accessFilter.getSelectedIndex()) {
            case 1 -> "Approved";
            case 2 -> "Approval required";
            case 3 -> "Not approved";
            case 4 -> "BANNED";
            default -> "";
        };
        Comparator<DedicatedPlayerAdministration.Row> order = Comparator
                .comparing(DedicatedPlayerAdministration.Row::name, String.CASE_INSENSITIVE_ORDER);
        if (sort.getSelectedIndex() == 1) order = order.reversed();
        // Access sorting compares the label strings, so "Approval required" comes before
        // "Approved", then "BANNED", then "Not approved"; name order breaks ties.
        if (sort.getSelectedIndex() == 2) order = Comparator.comparing(DedicatedPlayerAdministration.Row::access).thenComparing(order);
        model.clear();
        previous.stream()
                .filter(row -> requiredAccess.isEmpty() || row.access().equalsIgnoreCase(requiredAccess))
                .filter(row -> row.name().toLowerCase(Locale.ROOT).contains(query))
                .sorted(order.thenComparing(DedicatedPlayerAdministration.Row::profile))
                .forEach(model::addElement);
        // Selection is restored by profile, not by row equality, so a player whose name or access
        // changed stays selected.
        if (selected != null) for (int i = 0; i < model.size(); i++) {
            if (model.get(i).profile().equals(selected.profile())) players.setSelectedIndex(i);
        }
        // Shows visible rows over total cached rows, for example "3 / 12".
        matches.setText(model.size() + " / " + previous.size());
    }
}
