// Stand-in for Ably's PresenceMessage.
package io.ably.lib.types;

public class PresenceMessage {
    public enum Action { absent, present, enter, leave, update }

    public Action action;
    public String clientId;
    public Object data;
}
