/*
 * Handles key input for search queries stored by the caller, reading and writing each query
 * through a SearchTarget. handlePressed deals with the editing keys Escape, Backspace and Delete.
 * handleTyped appends printable characters up to a fixed length. Every change is followed by
 * onChange.
 */
package dev.branolio.ui;

import java.awt.event.KeyEvent;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class SearchInputHandler {
    private static final int MAX_SEARCH_LENGTH = 48;

    private SearchInputHandler() {
    }

    /**
     * Escape runs onChange in both stages, whether it clears the query or deactivates the target.
     * Backspace runs onChange only if a character was removed. Only bare modifier keys return
     * false, so unlisted keys also count as handled.
     */
    public static boolean handlePressed(
            int keyCode,
            SearchTarget target,
            Function<SearchTarget, String> queryGetter,
            BiConsumer<SearchTarget, String> querySetter,
            BiConsumer<SearchTarget, Boolean> activeSetter,
            Runnable onChange) {
        if (keyCode == KeyEvent.VK_ESCAPE) {
            String query = queryGetter.apply(target);
            if (!query.isBlank()) {
                querySetter.accept(target, "");
            } else {
                activeSetter.accept(target, false);
            }
            onChange.run();
            return true;
        }
        if (keyCode == KeyEvent.VK_BACK_SPACE) {
            String query = queryGetter.apply(target);
            if (!query.isEmpty()) {
                querySetter.accept(target, query.substring(0, query.length() - 1));
                onChange.run();
            }
            return true;
        }
        if (keyCode == KeyEvent.VK_DELETE) {
            querySetter.accept(target, "");
            onChange.run();
            return true;
        }
        return keyCode != KeyEvent.VK_SHIFT
                && keyCode != KeyEvent.VK_CONTROL
                && keyCode != KeyEvent.VK_ALT
                && keyCode != KeyEvent.VK_META;
    }

    /**
     * A null target and control characters return false. Once the query is 48 characters long,
     * further characters are dropped, but the method still returns true so the key stays claimed.
     */
    public static boolean handleTyped(
            char character,
            SearchTarget target,
            Function<SearchTarget, String> queryGetter,
            BiConsumer<SearchTarget, String> querySetter,
            Runnable onChange) {
        if (target == null || Character.isISOControl(character)) {
            return false;
        }
        String query = queryGetter.apply(target);
        if (query.length() < MAX_SEARCH_LENGTH) {
            querySetter.accept(target, query + character);
            onChange.run();
        }
        return true;
    }
}
