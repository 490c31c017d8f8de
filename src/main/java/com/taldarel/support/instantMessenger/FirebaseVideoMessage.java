/*
 * Holds a video message's date, sender and seen-by map, with both the video and thumbnail URLs set
 * to the NOTSET marker. The constructor puts the sender in seenBy as true.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

/** A video message; both URLs stay "NOTSET" until their uploads finish. */
public class FirebaseVideoMessage {
    public String videoURL = "NOTSET";
    public String videoThumbURL = "NOTSET";
    public String date;
    public String senderId;
    public String senderName;
    public Map<String, Boolean> seenBy = new HashMap<>();

    public FirebaseVideoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
        seenBy.put(senderId, true);
    }
}
