/*
 * Polls every connected provider on each `poll` call and merges their held controls by control
 * code. Only changes since the previous poll reach the emitter, as synthesized releases followed
 * by presses. Stick input takes the largest deflection across providers. Swapping, the radial
 * deadzone and aim-Y inversion from `configure` are then applied, and the result is stored for
 * `analogState`. Controller presses or stick motion set `controllerActive`, and
 * `noteKeyboardMouseInput` clears it. Providers report press and release events, so each
 * provider's held set persists between polls until a release arrives or the provider drops out.
 */
package dev.branolio.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Consumer;

/** Merges the input of every connected controller provider. */
public final class GameInputService implements AutoCloseable {
    /**
     * Copied at construction and may contain nulls, which `poll` and `status` skip.
     */
    private final List<GameInputProvider> providers;
    /**
     * Seeded with the standard gamepad names; overwritten by the latest label a provider sends for
     * a code, including on release events.
     */
    private final Map<Integer, String> labels = new HashMap<>();
    /**
     * Codes already emitted as pressed and not yet released; each poll diffs this set against the
     * merged pressed set.
     */
    private final Set<Integer> heldControls = new HashSet<>();
    /**
     * Identity-keyed, so two providers that compare equal still keep separate held sets. Removing
     * a provider's entry releases its controls on that same poll, because none of them reach
     * `allPressed`.
     */
    private final Map<GameInputProvider, Map<Integer, GameInputProvider.ControlEvent>> providerHeld =
            new IdentityHashMap<>();
    /**
     * Stick magnitude at or below this is zeroed; also the fallback for a non-finite configured
     * value.
     */
    private double deadzone = 0.18;
    private boolean swapSticks;
    private boolean invertAimY;

    /** Applies the stick deadzone (clamped to [0, 0.8]), stick swapping and aim-Y inversion. */
    public void configure(double configuredDeadzone, boolean swapSticks, boolean invertAimY) {
        // For example, 1.5 becomes 0.8, -0.2 becomes 0 and NaN becomes 0.18.
        this.deadzone = Double.isFinite(configuredDeadzone)
                ? Math.max(0, Math.min(0.80, configuredDeadzone)) : 0.18;
        this.swapSticks = swapSticks;
        this.invertAimY = invertAimY;
    }
    /**
     * Result of the last poll; IDLE before the first poll and after `close`.
     */
    private GameInputProvider.AnalogState analogState = GameInputProvider.AnalogState.IDLE;
    private boolean controllerActive;

    public GameInputService() {
        this(loadProviders());
    }

    public GameInputService(List<GameInputProvider> providers) {
        // A null list yields a service with no providers, so `poll` only releases nothing and
        // stays idle.
        this.providers = new ArrayList<>(providers == null ? List.of() : providers);
        labels.putAll(StandardGamepad.labels());
    }

    /**
     * Emits one edge transition per logical held control. Multiple providers are
     * deduplicated by stable control code, while analog state is the strongest
     * stick deflection from any connected provider.
     */
    public void poll(Consumer<GameInputProvider.ControlEvent> emitter) {
        if (emitter == null) {
            return;
        }
        // Starting at zero means a provider's stick replaces the running pair only when its vector
        // is strictly longer.
        double moveX = 0, moveY = 0, aimX = 0, aimY = 0;
        Map<Integer, GameInputProvider.ControlEvent> allPressed = new HashMap<>();
        for (GameInputProvider p : providers) {
            if (p == null) {
                continue;
            }
            // A disconnected provider loses its held state, so its controls are released on this
            // poll.
            if (!safeConnected(p)) {
                providerHeld.remove(p);
                continue;
            }
            var held = providerHeld.computeIfAbsent(p, ignored -> new HashMap<>());
            try {
                List<GameInputProvider.ControlEvent> events = p.poll();
                if (events != null) {
                    for (GameInputProvider.ControlEvent event : events) {
                        if (event == null) {
                            continue;
                        }
                        labels.put(event.controlCode(), event.label());
                        if (event.pressed()) {
                            held.put(event.controlCode(), event);
                        } else {
                            held.remove(event.controlCode());
                        }
                    }
                }
                GameInputProvider.AnalogState state = p.analogState();
                if (state != null) {
                    // The whole pair is taken, never single axes. With move (0.3, 0.4), length
                    // 0.5, from one provider and (0.6, 0), length 0.6, from another, the second
                    // pair wins.
                    if (Math.hypot(state.moveX(), state.moveY()) > Math.hypot(moveX, moveY)) {
                        moveX = state.moveX();
                        moveY = state.moveY();
                    }
                    if (Math.hypot(state.aimX(), state.aimY()) > Math.hypot(aimX, aimY)) {
                        aimX = state.aimX();
                        aimY = state.aimY();
                    }
                }
                // Runs only after a successful poll, so a provider that throws contributes neither
                // presses nor already-held controls. When two providers hold the same code, the
                // later provider's event is the one emitted.
                allPressed.putAll(held);
            } catch (RuntimeException ex) {
                // A failing provider must not interrupt keyboard/mouse gameplay.
                providerHeld.remove(p);
            }
        }
        // Iterates a copy because codes are removed while looping. Releases are rebuilt from the
        // stored label with navigation key 0, not taken from the provider's event.
        for (int code : Set.copyOf(heldControls)) {
            if (!allPressed.containsKey(code)) {
                heldControls.remove(code);
                emitter.accept(new GameInputProvider.ControlEvent(code, label(code), false, 0));
            }
        }
        for (Map.Entry<Integer, GameInputProvider.ControlEvent> entry : allPressed.entrySet()) {
            // `add` returns true only for a newly held code, so a control held across many polls
            // emits a single press.
            if (heldControls.add(entry.getKey())) {
                emitter.accept(entry.getValue());
                controllerActive = true;
            }
        }
        // Swapping happens before the deadzone and before inversion, so both apply to the sticks
        // as the game sees them.
        if (swapSticks) {
            double horizontal = moveX;
            double vertical = moveY;
            moveX = aimX;
            moveY = aimY;
            aimX = horizontal;
            aimY = vertical;
        }
        // The deadzone is radial and does not rescale. With deadzone 0.18, (0.1, 0.1) has length
        // about 0.141 and becomes zero, while (0.2, 0) passes unchanged.
        if (Math.hypot(moveX, moveY) <= deadzone) {
            moveX = 0;
            moveY = 0;
        }
        if (Math.hypot(aimX, aimY) <= deadzone) {
            aimX = 0;
            aimY = 0;
        }
        analogState = new GameInputProvider.AnalogState(moveX, moveY, aimX, invertAimY ? -aimY : aimY);
        // Uses a fixed 0.18 threshold rather than the configured deadzone. With deadzone 0, a 0.1
        // deflection still moves the stick but does not mark the controller active.
        if (Math.hypot(moveX, moveY) > 0.18 || Math.hypot(aimX, aimY) > 0.18) {
            controllerActive = true;
        }
    }

    public boolean isExternalControl(int code) {
        return code >= GameInputProvider.FIRST_EXTERNAL_CONTROL_CODE;
    }

    public boolean isHeld(int code) {
        return heldControls.contains(code);
    }

    public String label(int code) {
        return labels.getOrDefault(code, "Control " + code);
    }

    public GameInputProvider.AnalogState analogState() {
        return analogState;
    }

    public boolean controllerActive() {
        return controllerActive;
    }

    public void noteKeyboardMouseInput() {
        controllerActive = false;
    }

    /**
     * Connection checks are guarded, but `name()` is called directly on each connected provider.
     */
    public String status() {
        List<String> connected = new ArrayList<>();
        for (GameInputProvider provider : providers) {
            if (provider != null && safeConnected(provider)) {
                connected.add(provider.name());
            }
        }
        return connected.isEmpty()
                ? "No controller provider connected · keyboard / mouse emulation supported"
                : "Connected: " + String.join(", ", connected);
    }

    @Override
    public void close() {
        for (GameInputProvider provider : providers) {
            try {
                provider.close();
            } catch (Exception ignored) {
                // Closing one provider must not prevent closing the others.
            }
        }
        // Clearing without emitting means controls held at close time never produce release
        // events.
        heldControls.clear();
        providerHeld.clear();
        analogState = GameInputProvider.AnalogState.IDLE;
    }

    /**
     * A provider whose `connected` throws is treated as disconnected.
     */
    private static boolean safeConnected(GameInputProvider provider) {
        try {
            return provider.connected();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static List<GameInputProvider> loadProviders() {
        ArrayList<GameInputProvider> loaded = new ArrayList<>();
        // Providers are instantiated in the order the service loader yields them. That order
        // decides which provider's event wins for a shared code.
        ServiceLoader.load(GameInputProvider.class).forEach(loaded::add);
        return loaded;
    }
}
