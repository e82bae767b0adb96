package discovery;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Launcher for the Community Client application.
 * <p>
 * If run from command line, it immediately executes the interactive CLI.
 * If double-clicked from a macOS GUI, it displays a launcher window
 * that opens the CLI in Terminal using a custom-bundled JRE.
 * </p>
 *
 * <h2>Design Overview</h2>
 * <ul>
 *     <li>Detects whether running in a terminal (System.console != null).</li>
 *     <li>If console is present, runs {@link DiscoveryClient#main(String[])} directly.</li>
 *     <li>If console is not present (double-click, Finder, etc), shows a GUI with a button to launch CLI in Terminal.</li>
 * </ul>
 */
public class Launcher extends Application {

    /**
     * Handles launching the CLI in macOS Terminal using a custom JRE.
     * <ul>
     *     <li>Constructs paths to the bundled Java runtime and the JAR.</li>
     *     <li>Builds and executes an AppleScript command to run the CLI in Terminal.</li>
     *     <li>Automatically closes the launcher window after execution.</li>
     * </ul>
     */
    private static void handleLaunchCLI() {
        try {
            // ✅ Resolve paths relative to the directory holding this JAR
            URI uri = Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            // The code source location is the JAR itself, so its parent is the directory that
            // holds it.
            File jarDir = new File(uri).getParentFile();           // .app/Contents/Resources
            File contentsDir = jarDir.getParentFile();             // .app/Contents

            // ✅ Bundled JRE and JAR
            File javaBin = new File(contentsDir, "runtime/Contents/Home/bin/java");
            // The launcher expects the client JAR to sit next to its own JAR under this exact
            // name.
            File jarFile = new File(jarDir, "client-all.jar");

            // ✅ Escape paths with spaces
            String escapedJava = javaBin.getAbsolutePath().replace(" ", "\\\\ ");
            // The Java literal yields two backslashes and a space. AppleScript turns the two
            // backslashes into one, so the shell in Terminal receives "\ ". For example,
            // "/Applications/My App.app" reaches the shell as "/Applications/My\ App.app".
            String escapedJar = jarFile.getAbsolutePath().replace(" ", "\\\\ ");

            // ✅ Compose AppleScript to run in Terminal
            String appleScript = "tell application \"Terminal\" to do script \"" +
                    escapedJava + " -jar " + escapedJar +
                    " --host 203.0.113.10 --port 9002\"";

            // Passing an array gives osascript the whole script as one argument. The process is
            // neither awaited nor read, and the host and port are fixed here rather than taken
            // from the launcher's arguments.
            Runtime.getRuntime().exec(new String[]{
                    "osascript", "-e", appleScript
            });

            // Exits as soon as osascript is started, without waiting for Terminal to open.
            Platform.exit();  // ✅ Close app window after launching CLI

        } catch (IOException | URISyntaxException e) {
            // On failure the error is only printed and the window stays open, so the user can
            // click again.
            e.printStackTrace();
        }
    }

    /**
     * Starts the GUI launcher window.
     * <ul>
     *     <li>Shows a label and button for launching the CLI.</li>
     *     <li>Calls {@link #handleLaunchCLI()} when the button is pressed.</li>
     * </ul>
     *
     * @param stage The primary stage for the JavaFX application.
     */
    @Override
    public void start(Stage stage) {
        Label label = new Label(
                "Community Client is a command-line tool.\n" +
                        "Click below to run it in Terminal."
        );

        Button launchBtn = new Button("Run CLI");
        Label tipLabel = new Label("Tip: You can close this window or Finder now.");

        // The handler runs on the JavaFX application thread, which Platform.exit inside it
        // expects.
        launchBtn.setOnAction(e -> handleLaunchCLI());

        VBox layout = new VBox(20, label, tipLabel, launchBtn);
        layout.setStyle("-fx-padding: 30; -fx-alignment: center; -fx-font-size: 13px;");

        stage.setScene(new Scene(layout));
        stage.setTitle("Community Client Launcher");
        stage.setResizable(false);
        stage.show();
    }

    /**
     * Main entry point for the Launcher class.
     * <ul>
     *     <li>If a terminal is present, runs the CLI directly.</li>
     *     <li>If no terminal (double-click, Finder), launches GUI window.</li>
     * </ul>
     *
     * @param args Command-line arguments passed to the application.
     */
    public static void main(String[] args) {
        // System.console() is null when the JVM has no interactive console, for example when
        // started from Finder or with input or output redirected; those cases open the GUI
        // instead.
        if (System.console() != null) {
            // ✅ Running from terminal — run CLI directly
            DiscoveryClient.main(args);
        } else {
            // ✅ Running from GUI (e.g. double-click) — show launcher window
            Application.launch(args);
        }
    }
}
