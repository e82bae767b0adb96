// Stand-in for the gRPC Discovery server that DiscoveryClient queries: serves LocalService,
// StateService and NationalService on localhost from the listings in stubs/listings.txt, filtered
// by city (local only) and category, ignoring case. Not part of client-all.jar.
// Start from the project's root: java -cp target/client-all.jar stubs/DiscoveryServer.java [port]
package stubs;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import resource.discovery.Listing;
import resource.discovery.ListingList;
import resource.discovery.LocalServiceGrpc;
import resource.discovery.NationalServiceGrpc;
import resource.discovery.ResourceRequest;
import resource.discovery.StateServiceGrpc;

public class DiscoveryServer {

    /**
     * Starts the three services on localhost at the given port.
     *
     * @param port The port to listen on.
     * @return The running server.
     */
    public static Server start(int port) throws IOException {
        // Each row is scope|city|category|name|description|address.
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs/listings.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|", -1));
            }
        }
        return NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port))
                .addService(new LocalServiceGrpc.LocalServiceImplBase() {
                    @Override
                    public void queryResources(ResourceRequest request, StreamObserver<ListingList> reply) {
                        answer(rows, "local", request, reply);
                    }
                })
                .addService(new StateServiceGrpc.StateServiceImplBase() {
                    @Override
                    public void queryResources(ResourceRequest request, StreamObserver<ListingList> reply) {
                        answer(rows, "state", request, reply);
                    }
                })
                .addService(new NationalServiceGrpc.NationalServiceImplBase() {
                    @Override
                    public void queryResources(ResourceRequest request, StreamObserver<ListingList> reply) {
                        answer(rows, "national", request, reply);
                    }
                })
                .build()
                .start();
    }

    private static void answer(List<String[]> rows, String scope, ResourceRequest request,
                               StreamObserver<ListingList> reply) {
        ListingList.Builder response = ListingList.newBuilder();
        for (String[] row : rows) {
            if (row[0].equals(scope) && row[2].equalsIgnoreCase(request.getCategory())
                    && (!scope.equals("local") || row[1].equalsIgnoreCase(request.getCity()))) {
                response.addListings(Listing.newBuilder()
                        .setName(row[3])
                        .setDescription(row[4])
                        .setAddress(row[5]));
            }
        }
        reply.onNext(response.build());
        reply.onCompleted();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9002;
        Server server = start(port);
        System.out.println("Discovery stand-in listening on localhost:" + server.getPort());
        server.awaitTermination();
    }
}
