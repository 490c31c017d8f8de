/*
 * Holds a photo message's fields as public values. The constructor puts the sender's id in seenBy
 * as true, so a new message starts out seen by its sender only.
 */
package com.taldarel.support.instantMessenger;

import java.util.HashMap;
import java.util.Map;

/** A photo message; photoURL stays "NOTSET" until the upload's URL is written over it. */
public class FirebasePhotoMessage {
    public String photoURL = "NOTSET";
    public String date;
    public String senderId;
    public String senderName;
    public Map<String, Boolean> seenBy = new HashMap<>();

    public FirebasePhotoMessage(String date, String senderId, String senderName) {
        this.date = date;
        this.senderId = senderId;
        this.senderName = senderName;
        seenBy.put(senderId, true);
    }
}
