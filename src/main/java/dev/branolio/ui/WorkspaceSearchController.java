/*
 * Keeps one Binding per SearchTarget and routes focus, text and key events to them. Focus is
 * exclusive: focus() tells every registered binding whether it is the chosen target. Text reads
 * and writes go through the bindings, and each write runs that binding's onChanged callback. Key
 * handling is delegated to SearchInputHandler, which receives this controller's accessors.
 */
package dev.branolio.ui;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Routes search focus, text and key input to the registered search bindings. */
public final class WorkspaceSearchController {
    private final Map<SearchTarget, Binding> bindings = new EnumMap<>(SearchTarget.class);
    private final Runnable repaint;

    public WorkspaceSearchController(Runnable repaint) {
        this.repaint = repaint;
    }

    /**
     * Registering the same target again replaces the earlier binding.
     */
    public void register(SearchTarget target, Binding binding) {
        bindings.put(target, binding);
    }

    public void focus(SearchTarget target) {
        // A null or unregistered target unfocuses every binding.
        for (Map.Entry<SearchTarget, Binding> entry : bindings.entrySet())
            entry.getValue().focused().accept(entry.getKey() == target);
        repaint.run();
    }

    public void clear(SearchTarget target) {
        setText(target, "");
        focus(target);
    }

    public void setFocused(SearchTarget target, boolean focused) {
        // Changes only this binding and does not repaint, unlike focus().
        Binding binding = bindings.get(target);
        if (binding != null) binding.focused().accept(focused);
    }

    public boolean isFocused(SearchTarget target) {
        Binding binding = bindings.get(target);
        return binding != null && binding.isFocused().getAsBoolean();
    }

    public SearchTarget focusedTarget() {
        // EnumMap iterates in declaration order, so if several bindings report focus the earliest
        // constant wins; null when none do.
        for (Map.Entry<SearchTarget, Binding> entry : bindings.entrySet())
            if (entry.getValue().isFocused().getAsBoolean()) return entry.getKey();
        return null;
    }

    public boolean handlePressed(int keyCode, SearchTarget target) {
        // Null or unregistered targets return false without reaching the handler.
        if (target == null || !bindings.containsKey(target)) return false;
        return SearchInputHandler.handlePressed(keyCode, target,
                this::text, this::setText, this::setFocused, repaint);
    }

    public boolean handleTyped(char character) {
        return SearchInputHandler.handleTyped(character, focusedTarget(),
                this::text, this::setText, repaint);
    }

    public boolean handleTyped(char character, SearchTarget target) {
        return SearchInputHandler.handleTyped(character, target, this::text, this::setText, repaint);
    }

    private String text(SearchTarget target) {
        Binding binding = bindings.get(target);
        // Unregistered targets read as empty text.
        return binding == null ? "" : binding.getter().get();
    }

    private void setText(SearchTarget target, String text) {
        Binding binding = bindings.get(target);
        if (binding == null) return;
        binding.setter().accept(text);
        // Runs after the setter so the callback sees the new text.
        binding.onChanged().run();
    }

    public record Binding(
            Supplier<String> getter,
            Consumer<String> setter,
            BooleanSupplier isFocused,
            Consumer<Boolean> focused,
            Runnable onChanged) {}
}
