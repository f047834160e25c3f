/*
 * Runs a virtual thread that reads standard input as UTF-8 and hands each line to the admin
 * controller until input ends or the thread is interrupted.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads operator commands from standard input and forwards them to the admin controller. */
final class DedicatedServerCommandConsole implements AutoCloseable {
    private final DedicatedServerAdminController controller;
    private final Thread reader;

    DedicatedServerCommandConsole(DedicatedServerAdminController controller) {
        this.controller = controller;
        // The reader starts during construction, so no separate start call is needed.
        reader = Thread.ofVirtual().name("eoc-dedicated-console").start(this::readCommands);
    }

    private void readCommands() {
        try (BufferedReader consoleReader = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            // The interrupt flag is checked only between lines, so close takes effect once
            // readLine returns.
            while (!Thread.currentThread().isInterrupted() && (line = consoleReader.readLine()) != null) {
                controller.submit(line);
            }
        } catch (IOException exception) {
            // An error after close is expected and stays silent.
            if (!Thread.currentThread().isInterrupted()) {
                System.err.println("Dedicated console input stopped: " + exception.getMessage());
            }
        }
    }

    @Override
    public void close() {
        // Signals the reader thread to stop; it neither waits for the thread nor closes standard
        // input.
        reader.interrupt();
    }
}
