/*
 * Picks how the game starts. A single --packaged-smoke argument runs a short headless render
 * check. Otherwise the saved memory preference decides whether ShapeRPG runs in this JVM or in a
 * relaunched child process. If a child cannot be launched, the game falls back to running
 * in-process with automatic sizing.
 */
import dev.branolio.launcher.PackagedClientSmoke;
import dev.branolio.simulation.AuthoritativeBotController;
import dev.branolio.simulation.SimulationStepResult;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/** Understands command line arguments and runs the client smoke in the packaged runtime. */
public final class BranoLioLauncher {
    private BranoLioLauncher() {
    }

    public static void main(String[] args) {
        // Only an exact single-argument match triggers the smoke run; any extra argument sends
        // control to normal startup.
        if (args.length == 1 && args[0].equals("--packaged-smoke")) {
            PackagedClientSmoke.run(BranoLioLauncher::renderPackagedSmoke);
            return;
        }
        JvmMemoryLimit preferredLimit = RuntimeMemorySettings.preferredLimit();
        // No relaunch happens when sizing is left automatic or when isActive reports that the
        // chosen limit already applies to this JVM.
        if (preferredLimit == JvmMemoryLimit.AUTOMATIC
            || RuntimeMemorySettings.isActive(preferredLimit)) {
            ShapeRPG.main(args);
            return;
        }
        List<String> command = RuntimeMemorySettings.childCommand(preferredLimit, args);
        try {
            // inheritIO lets the child share this console, and waitFor blocks until it exits; an
            // exit code of zero simply lets main return.
            int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
            if (exitCode != 0) {
                System.exit(exitCode);
            }
        } catch (IOException exception) {
            System.err.println("Could not apply the selected memory limit; starting with automatic memory sizing.");
            exception.printStackTrace(System.err);
            ShapeRPG.main(args);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before exiting with status 1, since the child's result
            // is unknown.
            Thread.currentThread().interrupt();
            System.exit(1);
        }
    }

    /**
     * Steps a one-bot attempt with a fixed seed 30 times and paints each frame into one 960x720
     * image, so the image returned shows the last frame; a FAILED step throws instead.
     */
    private static BufferedImage renderPackagedSmoke() {
        GamePanel panel = new GamePanel(true, 24_301L);
        try {
            panel.startHeadlessAttempt(
                1,
                AuthoritativeBotController.BotShape.CIRCLE,
                AuthoritativeBotController.AiStrength.AVERAGE,
                AuthoritativeBotController.Personality.BALANCED);
            panel.setSize(960, 720);
            BufferedImage image = new BufferedImage(960, 720, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            try {
                for (int frame = 0; frame < 30; frame++) {
                    if (panel.advanceHeadlessAttempt() == SimulationStepResult.FAILED) {
                        throw new IllegalStateException("packaged simulation failed");
                    }
                    panel.paint(graphics);
                }
            } finally {
                graphics.dispose();
            }
            return image;
        } finally {
            panel.closeHeadlessAttempt();
        }
    }
}
