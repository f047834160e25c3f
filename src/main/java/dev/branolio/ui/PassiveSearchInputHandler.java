/*
 * Decides how a key press is treated while a passive search mode may be active, changing query and
 * mode only through the caller's callbacks. Ctrl+F turns search on from any state, and while
 * search is off every other key is left alone (false). While it is on, Escape, Enter, Backspace
 * and Delete edit the query or act and then run consumeKey. Navigation keys and most other keys
 * report true without changing anything.
 */
package dev.branolio.ui;

import java.awt.event.KeyEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class PassiveSearchInputHandler {
    private PassiveSearchInputHandler() {
    }

    /**
     * Returns true when search claims the key. Only Ctrl+F, Escape, Enter, Backspace and Delete
     * also run consumeKey.
     */
    public static boolean handlePressed(
            KeyEvent event,
            Supplier<String> queryGetter,
            Consumer<String> querySetter,
            Supplier<Boolean> activeGetter,
            Consumer<Boolean> activeSetter,
            Runnable rebuildGallery,
            Runnable selectFirstResult,
            Runnable consumeKey) {
        int keyCode = event.getKeyCode();
        // Tested before the active check so the shortcut can switch search on while it is off.
        if (event.isControlDown() && keyCode == KeyEvent.VK_F) {
            activeSetter.accept(true);
            consumeKey.run();
            return true;
        }
        if (!activeGetter.get()) {
            return false;
        }
        // Escape works in two stages: a press with a non-blank query clears it and rebuilds, and a
        // press with a blank query such as "  " ends search and leaves the query as it is.
        if (keyCode == KeyEvent.VK_ESCAPE) {
            String query = queryGetter.get();
            if (!query.isBlank()) {
                querySetter.accept("");
                rebuildGallery.run();
            } else {
                activeSetter.accept(false);
            }
            consumeKey.run();
            return true;
        }
        if (keyCode == KeyEvent.VK_ENTER) {
            selectFirstResult.run();
            consumeKey.run();
            return true;
        }
        // Backspace on an empty query still consumes the key, but nothing is rebuilt.
        if (keyCode == KeyEvent.VK_BACK_SPACE) {
            String query = queryGetter.get();
            if (!query.isEmpty()) {
                querySetter.accept(query.substring(0, query.length() - 1));
                rebuildGallery.run();
            }
            consumeKey.run();
            return true;
        }
        if (keyCode == KeyEvent.VK_DELETE) {
            querySetter.accept("");
            rebuildGallery.run();
            consumeKey.run();
            return true;
        }
        // Navigation keys count as handled but run no callback, so the key is not consumed.
        if (keyCode == KeyEvent.VK_LEFT
                || keyCode == KeyEvent.VK_RIGHT
                || keyCode == KeyEvent.VK_UP
                || keyCode == KeyEvent.VK_DOWN
                || keyCode == KeyEvent.VK_TAB
                || keyCode == KeyEvent.VK_SPACE
                || keyCode == KeyEvent.VK_HOME
                || keyCode == KeyEvent.VK_END) {
            return true;
        }
        // Bare modifier presses return false, so holding Shift or Ctrl is not claimed by search.
        return keyCode != KeyEvent.VK_SHIFT
                && keyCode != KeyEvent.VK_CONTROL
                && keyCode != KeyEvent.VK_ALT
                && keyCode != KeyEvent.VK_META;
    }
}
