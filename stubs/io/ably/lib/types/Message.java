// Stand-in for Ably's Message.
package io.ably.lib.types;

public class Message {
    public String id;
    public String name;
    public String clientId;
    public Object data;
    public long timestamp;
}
