// Stand-in for Ably's realtime Connection: connected from the start, closed by AblyRealtime.close().
package io.ably.lib.realtime;

public class Connection {
    public volatile ConnectionState state = ConnectionState.connected;
}
