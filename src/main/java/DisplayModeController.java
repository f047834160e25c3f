/*
 * Switches a game frame between a decorated window, a borderless window the size of a monitor, and
 * exclusive full-screen on a chosen monitor. If the frame ends up hidden, minimized or off screen,
 * it falls back to a plain decorated window. apply releases any full-screen hold on the frame and
 * moves the game into a new frame when the target monitor differs. It then configures that frame
 * and schedules two later visibility checks. presentationMatches and coversTarget let callers test
 * whether the frame already shows the requested mode. Callers must keep the frame returned by
 * apply, since it may be a new JFrame that now holds the game component.
 */
import dev.branolio.render.DisplayModePreference;
import dev.branolio.render.WindowPlacementService;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class DisplayModeController {
    /**
     * Delay in milliseconds before the second, timer-driven visibility check that apply schedules.
     */
    private static final int VISIBILITY_RECOVERY_DELAY_MS = 350;

    private DisplayModeController() {
    }

    /**
     * Reports support only when the os.name property starts with "linux", ignoring case. A missing
     * property becomes an empty string and yields false.
     */
    static boolean liveMonitorSwitchSupported() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux");
    }

    /**
     * Returns the frame that holds the game after the switch, which is a new JFrame when the
     * target monitor needs one. A RuntimeException during configuration is not rethrown; the frame
     * is rebuilt as a decorated window instead.
     */
    static JFrame apply(JFrame frame, Component game, DisplayModePreference preference,
                        GraphicsDevice targetDevice, GraphicsDevice[] devices, Dimension windowedSize) {
        // Any device must give up full-screen use of this frame before it is replaced, disposed or
        // resized below.
        releaseFullScreenOwnership(frame, devices);
        frame = frameForTargetDevice(frame, game, targetDevice);
        try {
            configureFrame(frame, game, preference, targetDevice, devices, windowedSize);
        } catch (RuntimeException exception) {
            recoverVisibleFrame(frame, game, targetDevice, devices, windowedSize);
        }
        // Scheduled whether configuration succeeded or fell back, so both paths get the later
        // visibility checks.
        scheduleVisibilityRecovery(frame, game, preference, targetDevice, devices, windowedSize);
        return frame;
    }

    private static void configureFrame(JFrame frame, Component game, DisplayModePreference preference,
                                       GraphicsDevice targetDevice, GraphicsDevice[] devices, Dimension windowedSize) {
        // Modes that cover the monitor use an undecorated frame, and windowed mode uses a
        // decorated one.
        boolean monitorPresentation = preference.coversMonitor();
        frame.setExtendedState(Frame.NORMAL);
        boolean decorationChanged = frame.isUndecorated() != monitorPresentation;
        // AWT rejects setUndecorated on a displayable frame, so the frame is disposed first
        // whenever the decoration has to flip. Setting an unchanged value is skipped, which avoids
        // a needless dispose.
        if (frame.isDisplayable() && decorationChanged) {
            frame.dispose();
        }
        if (decorationChanged) {
            frame.setUndecorated(monitorPresentation);
        }
        // Only windowed mode lets the user resize the frame; borderless and full-screen frames
        // keep the monitor size.
        frame.setResizable(preference == DisplayModePreference.WINDOWED);
        frame.setExtendedState(Frame.NORMAL);
        Rectangle targetBounds = targetDevice.getDefaultConfiguration().getBounds();
        // The windowed size is centered in the monitor's usable area and then pulled back on
        // screen against all devices. The preferred size is set before pack so the content fits,
        // and setBounds afterwards fixes the final frame rectangle.
        if (preference == DisplayModePreference.WINDOWED) {
            Rectangle usable = WindowPlacementService.usableBounds(targetDevice.getDefaultConfiguration());
            Rectangle bounds = WindowPlacementService.ensureVisible(
                    WindowPlacementService.centered(usable, windowedSize.width, windowedSize.height), usable, devices);
            game.setPreferredSize(new Dimension(bounds.width, bounds.height));
            frame.pack();
            frame.setBounds(bounds);
        } else {
            // Borderless and full-screen modes both size the frame to the whole monitor bounds,
            // not just the usable area.
            game.setPreferredSize(new Dimension(targetBounds.width, targetBounds.height));
            frame.setBounds(targetBounds);
        }
        frame.setVisible(true);
        frame.validate();
        // Exclusive full-screen is requested only for FULLSCREEN and only where the device
        // supports it. Otherwise the frame stays as the borderless, monitor-sized window set up
        // above.
        if (preference == DisplayModePreference.FULLSCREEN && targetDevice.isFullScreenSupported()) {
            try {
                targetDevice.setFullScreenWindow(frame);
            } catch (RuntimeException ignored) {
                // A borderless monitor-sized window remains visible and recoverable.
            }
        }
    }

    /**
     * Queues one check on the event thread right after pending events, plus a single-shot Swing
     * timer check 350 ms later. A frame that becomes hidden, minimized or moved off screen shortly
     * after the switch is therefore rebuilt. Both run on the event dispatch thread.
     */
    private static void scheduleVisibilityRecovery(JFrame frame, Component game, DisplayModePreference preference,
                                                   GraphicsDevice targetDevice, GraphicsDevice[] devices,
                                                   Dimension windowedSize) {
        SwingUtilities.invokeLater(() ->
                ensurePresentationVisible(frame, game, preference, targetDevice, devices, windowedSize));
        Timer timer = new Timer(VISIBILITY_RECOVERY_DELAY_MS, event ->
                ensurePresentationVisible(frame, game, preference, targetDevice, devices, windowedSize));
        timer.setRepeats(false);
        timer.start();
    }

    private static void ensurePresentationVisible(JFrame frame, Component game, DisplayModePreference preference,
                                                  GraphicsDevice targetDevice, GraphicsDevice[] devices,
                                                  Dimension windowedSize) {
        // Returns early when the game component now sits in a different frame, for example after a
        // later apply replaced this one, so a stale check never reconfigures a discarded frame.
        if (frame == null || targetDevice == null || SwingUtilities.getWindowAncestor(game) != frame) {
            return;
        }
        boolean iconified = (frame.getExtendedState() & Frame.ICONIFIED) != 0;
        boolean visibleOnDesktop = WindowPlacementService.hasVisibleArea(frame.getBounds(), devices);
        // Rebuilds the frame only if it is not displayable, hidden, minimized, or has no visible
        // area on any device. In every other case it is just raised and focused.
        if (!frame.isDisplayable() || !frame.isVisible() || iconified || !visibleOnDesktop) {
            releaseFullScreenOwnership(frame, devices);
            try {
                configureFrame(frame, game, preference, targetDevice, devices, windowedSize);
            } catch (RuntimeException exception) {
                recoverVisibleFrame(frame, game, targetDevice, devices, windowedSize);
            }
        }
        frame.toFront();
        game.requestFocusInWindow();
    }

    /**
     * Last-resort path that ignores the requested mode. The frame always ends up decorated,
     * resizable and not minimized, at the windowed size centered on the target monitor's usable
     * area.
     */
    private static void recoverVisibleFrame(JFrame frame, Component game, GraphicsDevice targetDevice,
                                            GraphicsDevice[] devices, Dimension windowedSize) {
        releaseFullScreenOwnership(frame, devices);
        // The frame is disposed before setUndecorated(false) for the same reason as in
        // configureFrame: decoration cannot change while the frame is displayable.
        if (frame.isDisplayable()) {
            frame.dispose();
        }
        frame.setUndecorated(false);
        frame.setResizable(true);
        frame.setExtendedState(Frame.NORMAL);
        Rectangle usable = WindowPlacementService.usableBounds(targetDevice.getDefaultConfiguration());
        Rectangle bounds = WindowPlacementService.ensureVisible(
                WindowPlacementService.centered(usable, windowedSize.width, windowedSize.height), usable, devices);
        game.setPreferredSize(new Dimension(bounds.width, bounds.height));
        frame.pack();
        frame.setBounds(bounds);
        frame.setVisible(true);
        frame.validate();
        frame.toFront();
        game.requestFocusInWindow();
    }

    /**
     * A JFrame is tied to the GraphicsConfiguration it was built with, so moving to another
     * monitor needs a new frame. The game is moved into it, and only the title, close operation,
     * icons and component orientation are copied. The old frame is then disposed.
     */
    private static JFrame frameForTargetDevice(JFrame frame, Component game, GraphicsDevice targetDevice) {
        GraphicsConfiguration targetConfiguration = targetDevice.getDefaultConfiguration();
        if (!requiresPeerReplacement(frame.getGraphicsConfiguration(), targetConfiguration)) {
            return frame;
        }
        frame.getContentPane().remove(game);
        JFrame replacement = new JFrame(frame.getTitle(), targetConfiguration);
        replacement.setDefaultCloseOperation(frame.getDefaultCloseOperation());
        replacement.setIconImages(frame.getIconImages());
        replacement.setComponentOrientation(frame.getComponentOrientation());
        replacement.getContentPane().add(game);
        frame.dispose();
        return replacement;
    }

    /**
     * Compares monitors by device ID string. Two null configurations need no replacement, while
     * exactly one null forces one.
     */
    private static boolean requiresPeerReplacement(GraphicsConfiguration current, GraphicsConfiguration target) {
        if (current == null || target == null) {
            return current != target;
        }
        return !current.getDevice().getIDstring().equals(target.getDevice().getIDstring());
    }

    /**
     * Acts only on decorated frames and leaves monitor-covering frames alone. The current bounds
     * are kept unless ensureVisible moves them, so setBounds runs only when something actually
     * changes.
     */
    static void ensureWindowedVisible(JFrame frame, GraphicsDevice targetDevice, GraphicsDevice[] devices) {
        if (frame == null || targetDevice == null || frame.isUndecorated()) {
            return;
        }
        Rectangle usable = WindowPlacementService.usableBounds(targetDevice.getDefaultConfiguration());
        Rectangle bounds = WindowPlacementService.ensureVisible(frame.getBounds(), usable, devices);
        if (!bounds.equals(frame.getBounds())) {
            frame.setBounds(bounds);
        }
    }

    /**
     * True only when the frame is displayable, visible, showing, not minimized, and on screen,
     * with decoration matching the mode. Monitor-covering modes must also line up with the target
     * monitor within 2 pixels; windowed mode accepts any size or position.
     */
    static boolean presentationMatches(JFrame frame, DisplayModePreference preference,
                                       GraphicsDevice targetDevice, GraphicsDevice[] devices) {
        if (frame == null || preference == null || targetDevice == null) {
            return false;
        }
        boolean iconified = (frame.getExtendedState() & Frame.ICONIFIED) != 0;
        if (!frame.isDisplayable() || !frame.isVisible() || !frame.isShowing() || iconified) {
            return false;
        }
        if (!WindowPlacementService.hasVisibleArea(frame.getBounds(), devices)) {
            return false;
        }
        if (frame.isUndecorated() != preference.coversMonitor()) {
            return false;
        }
        if (!preference.coversMonitor()) {
            return true;
        }
        Rectangle target = targetDevice.getDefaultConfiguration().getBounds();
        return coversTarget(frame.getBounds(), target);
    }

    /**
     * Every one of x, y, width and height must be within 2 pixels; the long casts keep the
     * subtraction from overflowing. Example: actual (1919,0,1922,1080) against target
     * (1920,0,1920,1080) differs by 1,0,2,0, so it is true, but a width of 1923 differs by 3 and
     * fails.
     */
    static boolean coversTarget(Rectangle actual, Rectangle target) {
        int tolerance = 2;
        return Math.abs((long) actual.x - target.x) <= tolerance
                && Math.abs((long) actual.y - target.y) <= tolerance
                && Math.abs((long) actual.width - target.width) <= tolerance
                && Math.abs((long) actual.height - target.height) <= tolerance;
    }

    static void forceWindowed(JFrame frame, Component game, GraphicsDevice current,
                              GraphicsDevice[] devices, Dimension size) {
        recoverVisibleFrame(frame, game, current, devices, size);
    }

    /**
     * Clears full-screen on each device whose current full-screen window is this window. A null
     * array does nothing, and null entries are skipped.
     */
    static void releaseFullScreenOwnership(Window window, GraphicsDevice[] devices) {
        if (devices == null) {
            return;
        }
        for (GraphicsDevice device : devices) {
            try {
                if (device != null && device.getFullScreenWindow() == window) {
                    device.setFullScreenWindow(null);
                }
            } catch (RuntimeException ignored) {
                // Release is best effort; failures on one device are ignored.
            }
        }
    }
}
