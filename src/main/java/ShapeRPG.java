import dev.branolio.runtime.LauncherTelemetry;
import dev.branolio.runtime.ManualRunSeed;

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
        // The render backend option and safe mode take effect only before the first window.
        RenderPipelineConfig.configureEarly();
        LauncherTelemetry.start();
        ManualRunSeed.configure(args);
        // The window is built on the EDT, and main returns straight after scheduling it.
        SwingUtilities.invokeLater(ShapeRPG::openWindow);
    }

    /** Builds the frame on the EDT, applies the stored display mode and starts the panel's loop. */
    private static void openWindow() {
        GamePanel panel = new GamePanel();
        JFrame frame = new JFrame(Text.t("game.title"));
        // Closing does nothing by itself; the listener routes it through panel.exitGame.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                panel.exitGame();
            }
        });
        frame.getContentPane().add(panel);
        // The display mode is applied before focus is requested and the loop starts.
        panel.presentWindow(frame, DisplayStartupService.preferredDevice());
        panel.requestFocusInWindow();
        panel.startLoop();
    }
}
