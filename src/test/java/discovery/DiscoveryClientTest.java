/*
 * Drives DiscoveryClient's command-line loop with scripted standard input, captures what it prints
 * into the two buffers below, and checks the messages for bad input, for local, state and national
 * queries against a DiscoveryServer on a free port, and for a port where nothing listens. runCli
 * expects main to end only by throwing NoSuchElementException once the scripted input runs out.
 */
package discovery;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import stubs.DiscoveryServer;

class DiscoveryClientTest {

    /**
     * Both buffers collect everything printed during one test, across every runCli call in it;
     * JUnit makes a new instance per test method, so each test starts with them empty.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    /** Runs the CLI on the given input until the input ends, capturing what it prints. */
    private void runCli(String input, String... args) {
        // The real streams are kept so the finally block can restore them; otherwise later tests
        // would print into these buffers.
        InputStream in = System.in;
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            // assertThrows also fails the test if main returns or throws anything else.
            assertThrows(NoSuchElementException.class, () -> DiscoveryClient.main(args));
        } finally {
            System.setIn(in);
            System.setOut(stdout);
            System.setErr(stderr);
        }
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed before returning, so nothing
     * listens there until a server binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void rejectsInvalidInput() {
        // The script feeds a non-number, a blank city, a blank category and an unknown choice.
        runCli("x\n1\n\n2\n\n7\nfood\n");
        String errors = err.toString(StandardCharsets.UTF_8);
        assertTrue(errors.contains("Invalid input. Please enter 0, 1, 2, or 3."), errors);
        assertTrue(errors.contains("City is required for local queries."), errors);
        assertTrue(errors.contains("Category cannot be blank."), errors);
        assertTrue(errors.contains("Invalid query type."), errors);
    }

    @Test
    void queriesLocalStateAndNational() throws Exception {
        Server server = DiscoveryServer.start(freePort());
        try {
            // Four queries: local "merced"/"FOOD" matches two rows despite case, state "legal" and
            // national "medical" match one each, and local "Hilmar"/"legal" matches none.
            runCli("1\nmerced\nFOOD\n2\nlegal\n3\nmedical\n1\nHilmar\nlegal\n",
                    "--host", "localhost", "--port", String.valueOf(server.getPort()));
        } finally {
            // Shut down in finally so the port is freed even when the CLI run fails.
            server.shutdownNow();
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        // Whole blocks including newlines are matched, so both the order and the format of each
        // listing line are checked.
        assertTrue(printed.contains("[CLIENT] Received 2 listings:\n"
                + "- Merced Community Pantry (Free groceries Mon-Fri): 120 W Main St, Merced, CA\n"
                + "- Westside Soup Kitchen (Hot lunch daily): 455 R St, Merced, CA\n"), printed);
        assertTrue(printed.contains("[CLIENT] Received 1 listings:\n"
                + "- California Legal Aid Network (Free civil legal help): San Francisco, CA\n"), printed);
        assertTrue(printed.contains("[CLIENT] Received 1 listings:\n"
                + "- National Health Center Locator (Low-cost clinics near you): Rockville, MD\n"), printed);
        assertTrue(printed.contains("[CLIENT] No listings found."), printed);
    }

    @Test
    void reportsUnreachableServer() throws Exception {
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            // queryLocal is called directly, with no input needed; the failure must be reported on
            // stderr, not thrown.
            new DiscoveryClient("localhost", freePort()).queryLocal("Merced", "food");
        } finally {
            System.setErr(stderr);
        }
        String errors = err.toString(StandardCharsets.UTF_8);
        // Only the prefix is fixed, since the text after the status varies.
        assertTrue(errors.startsWith("[ERROR] Local query failed: UNAVAILABLE - "), errors);
    }
}
