import dev.branolio.runtime.LauncherTelemetry;
import dev.branolio.runtime.ManualRunSeed;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** Client entry point: headless attempts or the game window holding one GamePanel. */
public final class ShapeRPG {
    private ShapeRPG() {
    }

    public static void main(String[] args) {
        // "--headless..." arguments never open a window; ProductionHeadlessLauncher runs the attempts.
        if (ProductionHeadlessLauncher.requested(args)) {
            ProductionHeadlessLauncher.run(args);
            return;
        }
        LauncherTelemetry.start();
        ManualRunSeed.configure(args);
        SwingUtilities.invokeLater(ShapeRPG::openWindow);
    }

    /** Builds the frame on the EDT, applies the stored display mode and starts the panel's loop. */
    private static void openWindow() {
        GamePanel panel = new GamePanel();
        JFrame frame = new JFrame(Text.t("game.title"));
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                panel.exitGame();
            }
        });
        GraphicsDevice device = DisplayStartupService.preferredDevice();
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        Dimension windowed = panel.windowedSize();
        panel.setPreferredSize(windowed);
        frame.getContentPane().add(panel);
        JFrame shown = DisplayModeController.apply(frame, panel, panel.displayModePreference(), device, devices, windowed);
        panel.attachFrame(shown);
        panel.requestFocusInWindow();
        panel.startLoop();
    }
}
