/*
 * Swing panel for assigning a world role to a known player. A read-only text area shows the role
 * rules and current assignments, and below it sit a player combo box, a role picker and an apply
 * button. Player rows and assignment text are pulled from the two suppliers on each refresh.
 * Applying sends an "admin-role <profile> <ROLE>" command string to the submit consumer rather
 * than changing roles itself. The constructor does not fill the list, so refresh must be called
 * before any player appears.
 */
package dev.branolio.multiplayer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class DedicatedRoleAdminPanel extends JPanel {
  private final Supplier<List<DedicatedPlayerAdministration.Row>> source;
  private final Supplier<String> assignments;
  final JComboBox<DedicatedPlayerAdministration.Row> players = new JComboBox<>();
  final JComboBox<AdminProtocol.Role> role = new JComboBox<>(AdminProtocol.Role.values());
  final JButton apply = new JButton("Set world role");
  private final JTextArea roles = new JTextArea();
  /**
   * The last list shown. refresh compares against it to skip rebuilding the combo box when nothing
   * changed.
   */
  private List<DedicatedPlayerAdministration.Row> previous = List.of();

  public DedicatedRoleAdminPanel(Consumer<String> submit,
      Supplier<List<DedicatedPlayerAdministration.Row>> source,
      Supplier<String> assignments) {
    super(new BorderLayout(8, 8));
    this.source = source; this.assignments = assignments;
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    roles.setEditable(false); roles.setLineWrap(true); roles.setWrapStyleWord(true);
    add(new JScrollPane(roles), BorderLayout.CENTER);
    players.setEditable(false); players.setName("rolePlayer"); role.setName("worldRole");
    // Each row is shown as name | character | access | profile, with the same text as its tooltip.
    // With nothing selected, the placeholder depends on whether any players are loaded.
    players.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(
            JList<?> list, Object value, int index, boolean selected, boolean focused) {
          super.getListCellRendererComponent(list, value, index, selected, focused);
          if (value instanceof DedicatedPlayerAdministration.Row row) {
            setText(row.name() + " | " + row.character() + " | "
                + row.access() + " | " + row.profile());
            setToolTipText(getText());
          } else setText(players.getItemCount() == 0
              ? "No known players" : "Select a player...");
          return this;
        }
      });
    JPanel form = new JPanel(new BorderLayout(8, 8));
    form.add(new JLabel("Player (current and stored profiles):"), BorderLayout.NORTH);
    form.add(players, BorderLayout.CENTER);
    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    actions.add(role); actions.add(apply); form.add(actions, BorderLayout.SOUTH);
    add(form, BorderLayout.SOUTH);
    // Apply is enabled only while a row is selected. It starts disabled because the list is empty
    // until refresh.
    players.addActionListener(event -> apply.setEnabled(players.getSelectedItem() != null));
    apply.setEnabled(false);
    apply.addActionListener(event -> {
      // The click-time check matches on profile rather than whole-row equality, so a player whose
      // name or access changed since the last refresh is still accepted.
      DedicatedPlayerAdministration.Row row =
          (DedicatedPlayerAdministration.Row) players.getSelectedItem();
      // Only submit for a player that is still known to the source
      if (row != null && source.get().stream().anyMatch(
          candidate -> candidate.profile().equals(row.profile())))
        submit.accept("admin-role " + row.profile() + " " + role.getSelectedItem());
    });
  }
  public void refresh() {
    // The assignment text is rewritten on every call, even when the player list is unchanged.
    roles.setText("PLAYER removes privileges. MODERATOR: status, approvals, kick. "
        + "ADMIN: moderation, pause, save, announcement.\n" + assignments.get());
    // Sorting by name ignoring case, with ties broken by profile, keeps the order stable so the
    // equality check against previous is meaningful.
    List<DedicatedPlayerAdministration.Row> rows = source.get().stream()
        .sorted(Comparator.comparing(DedicatedPlayerAdministration.Row::name,
                String.CASE_INSENSITIVE_ORDER)
            .thenComparing(DedicatedPlayerAdministration.Row::profile)).toList();
    // Returning early avoids clearing the combo box, which would reset the user's current
    // selection.
    if (rows.equals(previous)) return;
    DedicatedPlayerAdministration.Row selected =
        (DedicatedPlayerAdministration.Row) players.getSelectedItem();
    players.removeAllItems();
    rows.forEach(players::addItem);
    // Adding the first item to an empty model selects it automatically. This clears that, so the
    // old selection is restored by profile only if that player is still listed.
    players.setSelectedIndex(-1);
    if (selected != null) rows.stream().filter(row -> row.profile().equals(selected.profile()))
        .findFirst().ifPresent(players::setSelectedItem);
    previous = List.copyOf(rows);
    // Re-syncs the button after the programmatic selection changes.
    apply.setEnabled(players.getSelectedItem() != null);
  }
}
