package discovery;

import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.net.InetSocketAddress;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import resource.discovery.Listing;
import resource.discovery.ListingList;
import resource.discovery.LocalServiceGrpc;
import resource.discovery.NationalServiceGrpc;
import resource.discovery.ResourceRequest;
import resource.discovery.StateServiceGrpc;

/**
 * Client for querying community listings from three services: Local, State, and National.
 *
 * Usage via CLI:
 * <pre>
 *   java -jar client-all.jar --host &lt;host&gt; --port 9002
 * </pre>
 */
public class DiscoveryClient {
    /**
     * Host and port are fixed for the client's lifetime; every query opens its own channel to
     * them.
     */
    private final String host;
    private final int port;

    /**
     * Constructs a DiscoveryClient with the given gRPC server host and port.
     *
     * @param host The hostname or IP address of the gRPC Discovery server.
     * @param port The port number on which the server is listening.
     */
    public DiscoveryClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Creates and returns a new gRPC ManagedChannel using plaintext (no TLS).
     *
     * @return A configured ManagedChannel instance.
     */
    private ManagedChannel createChannel() {
        // Each call builds a new channel that the caller must shut down; every query method does
        // so in its finally block.
        return NettyChannelBuilder.forAddress(new InetSocketAddress(host, port))
                .usePlaintext() // No TLS
                .build();
    }

    /**
     * Performs a local-level resource query.
     *
     * @param city     The name of the city to search within.
     * @param category The category of service to search for.
     */
    public void queryLocal(String city, String category) {
        System.out.printf("[CLIENT] Preparing local query for city: %s, category: %s%n", city, category);
        System.out.flush();
        // Starts as null so the finally block can tell whether createChannel got far enough to
        // need shutting down.
        ManagedChannel channel = null;
        try {
            channel = createChannel();
            // The 5-second deadline is set on this stub only; a slower reply surfaces as a
            // StatusRuntimeException with DEADLINE_EXCEEDED.
            LocalServiceGrpc.LocalServiceBlockingStub localStub =
                    LocalServiceGrpc.newBlockingStub(channel).withDeadlineAfter(5, TimeUnit.SECONDS);
            // Only local queries carry a city; the state and national requests leave it unset.
            ResourceRequest request = ResourceRequest.newBuilder()
                    .setScope("local")
                    .setCity(city)
                    .setCategory(category)
                    .build();
            System.out.println("[CLIENT] Sending local query for city: " + city + ", category: " + category);
            // Blocks until the server answers, the deadline passes or the call fails.
            ListingList response = localStub.queryResources(request);
            handleResponse(response);
        } catch (StatusRuntimeException e) {
            System.err.println("[ERROR] Local query failed: " + e.getStatus().getCode() + " - " + e.getMessage());
        } catch (Exception e) {
            // Catches other failures, such as the NullPointerException that protobuf setters throw
            // for a null city or category.
            System.err.println("[ERROR] Could not complete local query: " + e.getMessage());
        } finally {
            if (channel != null) {
                try {
                    // shutdownNow cancels any call still in flight; the wait is capped at 1 second
                    // and its result is not checked.
                    channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.err.println("[WARN] Channel shutdown interrupted.");
                }
            }
        }
    }

    /**
     * Performs a state-level resource query.
     *
     * @param category The category of service to search for.
     */
    public void queryState(String category) {
        System.out.printf("[CLIENT] Preparing state query for category: %s%n", category);
        System.out.flush();
        ManagedChannel channel = null;
        try {
            channel = createChannel();
            StateServiceGrpc.StateServiceBlockingStub stateStub =
                    StateServiceGrpc.newBlockingStub(channel).withDeadlineAfter(5, TimeUnit.SECONDS);
            ResourceRequest request = ResourceRequest.newBuilder()
                    .setScope("state")
                    .setCategory(category)
                    .build();
            System.out.println("[CLIENT] Sending state query for category: " + category);
            ListingList response = stateStub.queryResources(request);
            handleResponse(response);
        } catch (StatusRuntimeException e) {
            System.err.println("[ERROR] State query failed: " + e.getStatus().getCode() + " - " + e.getMessage());
        } catch (Exception e) {
            System.err.println("[ERROR] Could not complete state query: " + e.getMessage());
        } finally {
            if (channel != null) {
                try {
                    channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.err.println("[WARN] Channel shutdown interrupted.");
                }
            }
        }
    }

    /**
     * Performs a national-level resource query.
     *
     * @param category The category of service to search for.
     */
    public void queryNational(String category) {
        System.out.printf("[CLIENT] Preparing national query for category: %s%n", category);
        System.out.flush();
        ManagedChannel channel = null;
        try {
            channel = createChannel();
            NationalServiceGrpc.NationalServiceBlockingStub nationalStub =
                    NationalServiceGrpc.newBlockingStub(channel).withDeadlineAfter(5, TimeUnit.SECONDS);
            ResourceRequest request = ResourceRequest.newBuilder()
                    .setScope("national")
                    .setCategory(category)
                    .build();
            System.out.println("[CLIENT] Sending national query for category: " + category);
            ListingList response = nationalStub.queryResources(request);
            handleResponse(response);
        } catch (StatusRuntimeException e) {
            System.err.println("[ERROR] National query failed: " + e.getStatus().getCode() + " - " + e.getMessage());
        } catch (Exception e) {
            System.err.println("[ERROR] Could not complete national query: " + e.getMessage());
        } finally {
            if (channel != null) {
                try {
                    channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.err.println("[WARN] Channel shutdown interrupted.");
                }
            }
        }
    }

    /**
     * Prints the contents of a ListingList response to the console.
     *
     * @param response The ListingList response returned from a query.
     */
    private static void handleResponse(ListingList response) {
        // An empty list gets its own message, so the user never sees "Received 0 listings".
        if (response.getListingsCount() == 0) {
            System.out.println("[CLIENT] No listings found.");
        } else {
            System.out.println("[CLIENT] Received " + response.getListingsCount() + " listings:");
            for (Listing listing : response.getListingsList()) {
                // Each listing prints as "- name (description): address".
                System.out.printf("- %s (%s): %s%n", listing.getName(), listing.getDescription(), listing.getAddress());
            }
        }
    }

    /**
     * The main entry point for the DiscoveryClient. Parses CLI arguments for host and port,
     * then prompts the user to enter query scope and category.
     *
     * Example CLI usage:
     * <pre>
     *   java -jar client-all.jar --host &lt;host&gt; --port 9002
     * </pre>
     *
     * @param args CLI arguments containing optional --host and --port.
     */
    public static void main(String[] args) {
        System.out.println("\ud83d\udc4b Welcome to Community Client!");
        System.out.flush();

        // Show a loading message and pause briefly
        System.out.println("Loading... please wait.");
        System.out.flush();
        try {
            // The 3-second pause runs before the arguments are parsed, so every start waits this
            // long.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // These defaults apply unless --host or --port overrides them.
        String host = "203.0.113.10";
        int port = 9002;

        // Parse optional CLI flags (can still override host/port)
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--host")) host = args[i + 1];
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }

        System.out.printf("\ud83d\udd17 Always connecting to remote gRPC server at %s:%d%n", host, port);
        System.out.flush();

        // One client serves every query in the loop, since it only holds the host and port.
        DiscoveryClient client = new DiscoveryClient(host, port);
        Scanner scanner = new Scanner(System.in);

        // Interactive loop
        System.out.println("Choose search type: 1) Local  2) State  3) National  0) Exit");
        System.out.print("> ");
        System.out.flush();

        while (true) {
            // If standard input ends, nextLine throws NoSuchElementException, which leaves main.
            String input = scanner.nextLine().trim();
            if (input.equals("0")) {
                System.out.println("Goodbye!");
                scanner.close();
                System.exit(0);
                return;
            }

            int scopeNum;
            try {
                // Non-numeric input loops back without printing the menu or the "> " prompt again.
                scopeNum = Integer.parseInt(input);
            } catch (NumberFormatException e) {
                System.err.println("Invalid input. Please enter 0, 1, 2, or 3.");
                continue;
            }

            // City stays empty unless scope 1 is chosen, and only queryLocal sends it.
            String city = "";
            if (scopeNum == 1) {
                // The city list is for display only; any non-empty text is sent as typed.
                System.out.println("Available cities: Merced, Los Banos, Livingston, Hilmar");
                System.out.print("Choose city: ");
                System.out.flush();
                city = scanner.nextLine().trim();
                if (city.isEmpty()) {
                    System.err.println("City is required for local queries.");
                    continue;
                }
            }

            // The categories are shown as guidance only; the typed text is not checked against
            // them and is sent unchanged.
            String[] categories = {
                    "food", "shelter", "medical", "employment", "housing", "legal",
                    "transportation", "education", "clothing", "childcare", "financial",
                    "technology", "civic participation", "family services", "public safety",
                    "recreation", "immigration services", "food stamps/wic",
                    "senior services", "youth programs"
            };

            System.out.println("Available categories:");
            for (String cat : categories) {
                System.out.println(" - " + cat);
            }
            System.out.print("Choose category: ");
            System.out.flush();
            String category = scanner.nextLine().trim();
            if (category.isEmpty()) {
                System.err.println("Category cannot be blank.");
                continue;
            }

            // Numbers other than 1–3 still go through the category prompt before they are rejected
            // here.
            switch (scopeNum) {
                case 1 -> client.queryLocal(city, category);
                case 2 -> client.queryState(category);
                case 3 -> client.queryNational(category);
                default -> System.err.println("Invalid query type.");
            }
            // This prints even after a failed query, because each query method catches and reports
            // its own errors.
            System.out.println("\u2705 Request complete.");
            System.out.flush();
            System.out.println("Choose search type: 1) Local  2) State  3) National  0) Exit");
            System.out.print("> ");
            System.out.flush();
        }
    }
}
