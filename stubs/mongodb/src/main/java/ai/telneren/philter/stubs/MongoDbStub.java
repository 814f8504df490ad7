// Stand-in for the MongoDB server: an in-memory mongo-java-server on 127.0.0.1, for running and testing Philter with STORAGE_TYPE=mongodb.
package ai.telneren.philter.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.concurrent.CountDownLatch;

/**
 * Serves the MongoDB wire protocol from memory on 127.0.0.1 until the process is stopped. Nothing
 * is kept after it stops. It has no sessions or transactions.
 *
 * <p>Usage: {@code MongoDbStub [port]}, port 27017 by default. Point Philter at it with
 * {@code MONGODB_CONNECTION_STRING=mongodb://127.0.0.1:<port>}.
 */
public final class MongoDbStub {

    private static final String HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 27017;

    private MongoDbStub() {
    }

    public static void main(final String[] args) throws InterruptedException {

        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;

        final MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(HOST, port);

        // Stopping the process (Ctrl-C) shuts the server down and drops the data.
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdownNow();
            stopped.countDown();
        }));

        System.out.println("MongoDB stand-in (mongo-java-server, in memory) listening on mongodb://" + HOST + ":" + port);

        stopped.await();

    }

}
