/*
 * Models one chat channel. Its display name, group and enabled flags and last message time are
 * loaded from a JSON file named after the id when the object is built, and are written back only
 * by saveToFile. It also carries the in-memory message map and the Firebase references and
 * listeners the messenger attaches. It wraps Ably publish and presence updates for the Ably
 * channel with the same id.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.types.AblyException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A chat channel; name, flags and last message time are kept as JSON in files/im_channels/<id>. */
public class ImChannel {
    public String id;
    public String name;
    public Boolean group = false;
    public Boolean enabled = true;
    public Map<String, ImMessage> messagesMap = new HashMap<>();
    public DatabaseReference channelRef;
    public DatabaseReference firebaseMessagesRef;
    public DatabaseReference firebaseUserIsTypingRef;
    public DatabaseReference firebaseAllUsersAreTypingRef;
    public ChildEventListener firebaseMessageEventListener;
    public ValueEventListener firebaseAllUsersAreTypingListener;
    private File file;
    private Date lastMessageTime;

    public ImChannel(Context context, String id) {
        this.id = id;
        name = id;
        // The path is fixed at construction; the folder itself is made only by saveToFile.
        file = new File(new File(context.getFilesDir(), "im_channels"), id);

        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                // Each missing key keeps its default: name falls back to the id, group to false
                // and enabled to true.
                name = json.has("name") ? json.get("name").getAsString() : id;
                group = json.has("group") && json.get("group").getAsBoolean();
                enabled = !json.has("enabled") || json.get("enabled").getAsBoolean();
                if (json.has("lastMessageTime")) {
                    // Stored in seconds and converted to milliseconds for Date.
                    lastMessageTime = new Date(json.get("lastMessageTime").getAsLong() * 1000L);
                }
            } catch (Exception e) {
                // A corrupt file is logged, and any fields read before the error stay set.
                Log.e("ImChannel", "Could not read channel " + id + ": " + e);
            }
        }
    }

    public static String buildChannelId(int clientId, int trainerId) {
        // For example, clientId 12 and trainerId 7 give "pt7c12"; InstantMessengerMain adds this
        // id to every channel list.
        return "pt" + trainerId + "c" + clientId;
    }

    public String getId() {
        return id;
    }

    public Boolean isGroupChannel() {
        return group;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public void saveToFile() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("group", group);
        json.addProperty("enabled", enabled);
        if (lastMessageTime != null) {
            // Saved as whole seconds, so milliseconds are dropped and a reload rounds down.
            json.addProperty("lastMessageTime", lastMessageTime.getTime() / 1000L);
        }

        // Creates im_channels on the first save; ImHelper.getKnownChannelIds lists exactly these
        // files.
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            writer.write(json.toString());
        } catch (IOException e) {
            Log.e("ImChannel", "Could not save channel " + id + ": " + e);
        }
    }

    public void publishAblyData(AblyRealtime realtime, JsonObject data) throws AblyException {
        // Published under the event name "message" on the Ably channel with this id. The payload
        // is JSON text, which the subscribers in InstantMessengerMain parse by its action field.
        realtime.channels.get(id).publish("message", data.toString());
    }

    public void setPresenceOnAblyChannels(AblyRealtime realtime, JsonObject data) {
        // Typing state is best effort: it is dropped when Ably is not connected yet.
        try {
            // The presence data is JSON text; InstantMessengerMain reads its currentChannelId and
            // typing fields.
            realtime.channels.get(id).presence.update(data.toString(), null);
        } catch (Exception e) {
            Log.e("ImChannel", "Presence update failed: " + e);
        }
    }
}
