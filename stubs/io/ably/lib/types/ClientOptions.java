// Stand-in for Ably's ClientOptions: the key is not checked; clientId names the publisher.
package io.ably.lib.types;

public class ClientOptions {
    public String key;
    public String clientId;
}
