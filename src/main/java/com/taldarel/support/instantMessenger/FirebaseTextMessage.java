/*
 * Holds a text message's text, date, sender and seen-by map as public fields. The constructor adds
 * the sender to seenBy as true, so a new message starts out seen by its sender only.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

/** A text message as stored under a channel's messages node (public fields are the stored values). */
public class FirebaseTextMessage {
    public String text;
    public String date;
    public String senderId;
    public String senderName;
    public Map<String, Boolean> seenBy = new HashMap<>();

    public FirebaseTextMessage(String text, String date, String senderId, String senderName) {
        this.text = text;
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
        seenBy.put(senderId, true);
    }
}
