// Stand-in for Ably's channel Presence: each update is sent to the presence subscribers of every client.
package io.ably.lib.realtime;

import io.ably.lib.types.AblyException;
import io.ably.lib.types.PresenceMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Presence {
    private final Channel channel;
    private final List<PresenceListener> listeners = new CopyOnWriteArrayList<>();
    private boolean entered;

    public interface PresenceListener {
        void onPresenceMessage(PresenceMessage message);
    }

    Presence(Channel channel) {
        this.channel = channel;
    }

    /**
     * Unlike Ably, where the server can reject an update through onError, this stub only ever
     * reports success.
     */
    public void update(Object data, CompletionListener listener) throws AblyException {
        PresenceMessage message = new PresenceMessage();
        message.clientId = channel.client.clientId;
        message.data = data;
        synchronized (Channel.LOCK) {
            message.action = entered ? PresenceMessage.Action.update : PresenceMessage.Action.enter;
            entered = true;
            channel.broadcast(c -> c.presence.listeners.forEach(l -> l.onPresenceMessage(message)));
            if (listener != null) {
                channel.client.deliver(listener::onSuccess);
            }
        }
    }

    public void subscribe(PresenceListener listener) {
        listeners.add(listener);
    }
}
