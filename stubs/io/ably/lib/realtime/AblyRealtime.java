// Stand-in for Ably's realtime client: "connects" to in-process channels shared by every client here,
// and calls its listeners on a daemon thread of its own.
package io.ably.lib.realtime;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AblyRealtime {
    public final Connection connection = new Connection();
    public final Channels channels = new Channels();
    final String clientId;
    private final ExecutorService delivery;

    public AblyRealtime(ClientOptions options) throws AblyException {
        // Only clientId is read here, so options without a key don't throw as they do in Ably.
        clientId = options.clientId;
        delivery = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ably-" + clientId);
            t.setDaemon(true);
            return t;
        });
    }

    public void close() {
        synchronized (Channel.LOCK) {
            connection.state = ConnectionState.closed;
            delivery.shutdown();
        }
    }

    // Called under Channel.LOCK, so it never races with close().
    void deliver(Runnable task) {
        if (connection.state != ConnectionState.closed) {
            delivery.execute(task);
        }
    }

    public class Channels {
        private final Map<String, Channel> byName = new HashMap<>();

        public synchronized Channel get(String name) {
            return byName.computeIfAbsent(name, n -> new Channel(AblyRealtime.this, n));
        }
    }
}
