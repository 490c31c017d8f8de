/*
 * Checks the small rules the jobs depend on. These cover how ImMessage reports its URLs and times,
 * what an ImChannel file keeps, and how ImHelper names media and reads video metadata. They also
 * cover when the messenger hides the input bar, which channel it opens first, when it skips the
 * server, when it sets read labels, and when it names authors. Most tests call the classes
 * directly, and the rest open activities through the shared test support.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.taldarel.support.FileHelper;
import com.taldarel.support.instantMessenger.FirebaseTextMessage;
import com.taldarel.support.instantMessenger.ImAuthor;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;
import com.taldarel.support.instantMessenger.ImMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessengerRulesTest extends MessengerTestSupport {

    @Test
    public void photoUrlIsLoadingUntilTheDeviceCopyExists() {
        ImMessage text = new ImMessage(new ImAuthor("1", "One"));
        text.setText("Hi");
        // A message with only text has no photo, so the result is null.
        assertNull(text.getImageUrl());
        ImMessage photo = new ImMessage(new ImAuthor("1", "One"));
        photo.setPhotoURL("http://127.0.0.1/media/a.jpg");
        // A photo without a device copy gets the loading marker.
        assertEquals("NOTSET", photo.getImageUrl());
        photo.setMediaDeviceURL("/data/a.jpg");
        assertEquals("/data/a.jpg", photo.getImageUrl());
        // A photo's device path is not given out as a video, because getVideoMediaUrl checks
        // videoURL first.
        assertNull(photo.getVideoMediaUrl());
        // Seconds times 1000 gives the Date's milliseconds.
        assertEquals(new Date(1700000000000L), ImMessage.timestampStringToDate("1700000000"));
    }

    @Test
    public void channelDetailsSurviveInTheirFile() {
        ImChannel fresh = new ImChannel(app, "file" + trainerId);
        // A new channel takes its id as its name, is one-to-one and enabled, has no last message
        // time, and does not exist for ImHelper until saved.
        assertEquals(fresh.id, fresh.name);
        assertFalse(fresh.isGroupChannel());
        assertTrue(fresh.getEnabled());
        assertNull(fresh.getLastMessageTime());
        assertFalse(new ImHelper(app).channelExists(fresh.id));
        fresh.name = "Team";
        fresh.group = true;
        fresh.enabled = false;
        fresh.setLastMessageTime(new Date(1700000000000L));
        fresh.saveToFile();
        // A fresh ImChannel for the same id reads back what saveToFile wrote.
        ImChannel read = new ImChannel(app, fresh.id);
        assertEquals("Team", read.name);
        assertTrue(read.isGroupChannel());
        assertFalse(read.getEnabled());
        assertEquals(new Date(1700000000000L), read.getLastMessageTime());
        assertTrue(new ImHelper(app).channelExists(fresh.id));
        // The ids depend on argument order, so callers must pass the two ids in a fixed order.
        assertFalse(ImChannel.buildChannelId(1, 2).equals(ImChannel.buildChannelId(2, 1)));
    }

    @Test
    public void mediaFileNamesAndTypes() {
        String withDot = ImHelper.generateMediaFilename(".jpg");
        // A leading dot is not doubled.
        assertTrue(withDot.endsWith(".jpg") && !withDot.contains(".."));
        // Without a dot, one is added.
        assertTrue(ImHelper.generateMediaFilename("mp4").endsWith(".mp4"));
        // Two calls give different names, so saved files do not overwrite each other.
        assertFalse(ImHelper.generateMediaFilename("mp4").equals(ImHelper.generateMediaFilename("mp4")));
        assertEquals("jpg", ImHelper.contentTypeToExt("image/jpeg"));
        assertEquals("png", ImHelper.contentTypeToExt("image/png"));
        assertEquals("mp4", ImHelper.contentTypeToExt("video/mp4"));
    }

    @Test
    public void videoLengthAndScaleComeFromItsMetadata() {
        Uri uri = Uri.parse("file:///sdcard/portrait.mp4");
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "95500");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1921");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1081");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // 95500 ms comes back as 95 seconds, with the fraction dropped.
        assertEquals(95, (int) ImHelper.getVideoLength(app, uri));
        // With a 90 degree rotation the axes are swapped, and 1921x1081 must come out as 360x640.
        assertEquals("360x640", ImHelper.getFFMPEGOutputScale(app, uri));
        Uri small = Uri.parse("file:///sdcard/small.mp4");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, small), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "321");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, small), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // 321x240 must come out as 320x240.
        assertEquals("320x240", ImHelper.getFFMPEGOutputScale(app, small));
    }

    @Test
    public void inputBarIsHiddenOnlyForTheClientOfADisabledChannel() throws Exception {
        ImChannel channel = new ImChannel(app, channelId);
        channel.enabled = false;
        channel.saveToFile();
        // In a disabled one-to-one channel, the client loses the input bar and the trainer keeps
        // it.
        assertEquals(View.GONE, open(clientId, false).messenger.inputBar.getVisibility());
        assertEquals(View.VISIBLE, open(trainerId, false).messenger.inputBar.getVisibility());
        channel.group = true;
        channel.saveToFile();
        // Once the channel is a group, the client gets the bar back even though the channel is
        // still disabled.
        assertEquals(View.VISIBLE, open(clientId, true).messenger.inputBar.getVisibility());
    }

    @Test
    public void initialChannelComesFromTheIntentOnlyWhenKnown() throws Exception {
        new ImChannel(app, "known" + trainerId).saveToFile();
        Intent known = new Intent().putExtra("channelId", "known" + trainerId);
        // A saved channel named by the "channelId" extra is the one opened.
        assertEquals("known" + trainerId, start(trainerId, false, known).get().messenger.currentChannel.getId());
        Intent unknown = new Intent().putExtra("channelId", "unknown" + trainerId);
        // An unknown id falls back to the client-trainer channel.
        assertEquals(channelId, start(trainerId, false, unknown).get().messenger.currentChannel.getId());
    }

    @Test
    public void withoutInternetTheServerIsNotAsked() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // postToServer returns "noInternet" without contacting the server.
        assertEquals("noInternet", new FileHelper(app).postToServer(Collections.singletonMap("rtype", "messengerSendAppNotification")));
        InstantMessengerMain trainer = open(trainerId, false);
        send(trainer, "Offline");
        waitFor(shows(trainer, "Offline"));
        // Gives any stray request time to arrive before asserting that none did.
        Thread.sleep(200);
        assertEquals(0, server.notifications().size());
    }

    @Test
    public void ownSeenEventsAndGroupChannelsLeaveTheTickOff() throws Exception {
        final InstantMessengerMain trainer = open(trainerId, true);
        send(trainer, "Mine");
        waitFor(shows(trainer, "Mine"));
        String key = trainer.messenger.currentChannel.messagesMap.keySet().iterator().next();
        // seenBy equal to the sender is its own event and must not set the label.
        trainer.messenger.addSeenToAblyMessage(new JSONObject().put("key", key).put("seenBy", trainerId));
        // With the channel marked as a group, the counterparty's seen event is ignored too.
        trainer.messenger.currentChannel.group = true;
        trainer.messenger.addSeenToAblyMessage(new JSONObject().put("key", key).put("seenBy", clientId));
        assertFalse(trainer.messenger.currentChannel.messagesMap.get(key).getSeenByCounterparty());
    }

    @Test
    public void incompleteFirebaseMessagesAreSkipped() throws Exception {
        // The null last argument makes this message incomplete.
        FirebaseTextMessage noName = new FirebaseTextMessage("Nameless", "1700000000", "5", null);
        firebaseMessages().push().setValue(noName);
        firebaseMessages().push().setValue(new FirebaseTextMessage("Named", "1700000000", "5", "Five"));
        final InstantMessengerMain client = open(clientId, false);
        waitFor(shows(client, "Named"));
        assertFalse(shown(client).contains("Nameless"));
    }

    @Test
    public void groupMessagesNameTheirAuthor() throws Exception {
        ImChannel channel = new ImChannel(app, channelId);
        channel.group = true;
        channel.saveToFile();
        InstantMessengerMain trainer = open(trainerId, false);
        InstantMessengerMain client = open(clientId, false);
        send(trainer, "To all");
        // The client's incoming row names the trainer as "User " followed by the id.
        waitFor(shows(client, "User " + trainerId));
        // The trainer's own outgoing row has no author label.
        assertFalse(shown(trainer).contains("User " + trainerId));
    }
}
