// Stand-in for Ably's realtime Channel: history and subscribers kept per channel name, shared in the process.
package io.ably.lib.realtime;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.Message;
import io.ably.lib.types.PaginatedResult;
import io.ably.lib.types.Param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Channel {
    static final Object LOCK = new Object();
    private static final Map<String, List<Message>> HISTORY = new HashMap<>();
    private static final Map<String, List<Channel>> OPEN = new HashMap<>();
    private static long lastId;

    public final Presence presence = new Presence(this);
    final AblyRealtime client;
    private final String name;
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    public interface MessageListener {
        void onMessage(Message message);
    }

    Channel(AblyRealtime client, String name) {
        this.client = client;
        this.name = name;
        synchronized (LOCK) {
            OPEN.computeIfAbsent(name, k -> new ArrayList<>()).add(this);
        }
    }

    public void publish(String name, Object data) throws AblyException {
        Message message = new Message();
        message.name = name;
        message.clientId = client.clientId;
        message.data = data;
        message.timestamp = System.currentTimeMillis();
        synchronized (LOCK) {
            message.id = "m" + ++lastId;
            HISTORY.computeIfAbsent(this.name, k -> new ArrayList<>()).add(message);
            broadcast(c -> c.listeners.forEach(l -> l.onMessage(message)));
        }
    }

    public void subscribe(MessageListener listener) throws AblyException {
        listeners.add(listener);
    }

    // Oldest first; params are not used.
    public PaginatedResult<Message> history(Param[] params) throws AblyException {
        // Ably itself returns history newest first by default.
        synchronized (LOCK) {
            return new PaginatedResult<>(HISTORY.getOrDefault(name, new ArrayList<>()).toArray(new Message[0]));
        }
    }

    // Queues the action on the delivery thread of every open client's channel of this name (the caller's too).
    void broadcast(Consumer<Channel> action) {
        synchronized (LOCK) {
            OPEN.get(name).removeIf(c -> c.client.connection.state == ConnectionState.closed);
            for (Channel c : OPEN.get(name)) {
                c.client.deliver(() -> action.accept(c));
            }
        }
    }
}
