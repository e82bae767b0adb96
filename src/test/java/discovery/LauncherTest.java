/*
 * Starts JavaFX, shows the Launcher window, clicks its button and checks that the command written
 * to the OSASCRIPT_LOG file runs client-all.jar with the bundled Java runtime and a fixed host and
 * port, and that the window then closes.
 */
package discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** Needs a display (xvfb-run) and stubs/ first on PATH, which the build sets for the tests. */
class LauncherTest {

    @Test
    void runCliButtonAsksTerminalToRunTheClient() throws Exception {
        Path log = Path.of(System.getenv("OSASCRIPT_LOG"));
        // Deleting first means the wait below only sees a file written by this click.
        Files.deleteIfExists(log);
        // Passes the stage from the JavaFX thread back to the test thread.
        CompletableFuture<Stage> shown = new CompletableFuture<>();
        Platform.startup(() -> {
            Stage stage = new Stage();
            new Launcher().start(stage);
            shown.complete(stage);
        });
        Stage stage = shown.get();
        // Firing must happen on the JavaFX thread.
        Platform.runLater(() -> ((Button) stage.getScene().lookup(".button")).fire());
        // Waits up to about ten seconds, 100 checks of 100 ms.
        for (int i = 0; i < 100 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        // Expected paths derive from the working directory's target folder.
        Path target = Path.of("target").toAbsolutePath();
        assertEquals(List.of("tell application \"Terminal\" to do script \""
                        + target.getParent() + "/runtime/Contents/Home/bin/java -jar "
                        + target + "/client-all.jar --host 203.0.113.10 --port 9002\""),
                Files.readAllLines(log));
        assertFalse(stage.isShowing());
    }
}
