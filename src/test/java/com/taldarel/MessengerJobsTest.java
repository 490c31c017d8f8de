/*
 * Runs each messenger job end to end under Robolectric. Tests open the trainer's and client's
 * InstantMessengerMain on the same channel, act through the real views, and wait for the other
 * side to reflect the action. Most jobs run twice through a private body whose boolean picks Ably
 * over Firebase. Conditions are written as Callables and handed to waitFor.
 */
package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.taldarel.support.instantMessenger.FirebaseTextMessage;
import com.taldarel.support.instantMessenger.ImChannel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job, each from InstantMessengerMain with two signed-in users. */
@RunWith(RobolectricTestRunner.class)
public class MessengerJobsTest extends MessengerTestSupport {

    @Test
    public void opensTheClientTrainerChannel() throws Exception {
        // false selects Firebase.
        InstantMessengerMain main = open(trainerId, false);
        assertEquals(channelId, main.messenger.currentChannel.getId());
        assertEquals(View.VISIBLE, main.messenger.inputBar.getVisibility());
        // A channel without a saved name is titled with its id, the default that
        // MessengerRulesTest checks for channel files.
        assertEquals(channelId, tabTitle(main));
    }

    private static String tabTitle(InstantMessengerMain main) {
        // Walks from the tab strip to the first tab and then to its child 1, the title TextView.
        // Any change to the tab view layout breaks this path.
        return ((TextView) ((ViewGroup) ((ViewGroup) main.tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void textReachesBothUsersOnFirebase() throws Exception {
        textReachesBothUsers(false);
        // Only the Firebase variant checks that the test server got exactly one notification for
        // the one message.
        assertEquals(1, server.notifications().size());
    }

    @Test
    public void textReachesBothUsersOnAbly() throws Exception {
        textReachesBothUsers(true);
    }

    private void textReachesBothUsers(boolean ably) throws Exception {
        InstantMessengerMain trainer = open(trainerId, ably);
        InstantMessengerMain client = open(clientId, ably);
        send(trainer, "Hello");
        // The receiver is awaited first, and then the sender's own row.
        waitFor(shows(client, "Hello"));
        waitFor(shows(trainer, "Hello"));
    }

    @Test
    public void ablyHistoryComesFromTheAppServer() throws Exception {
        InstantMessengerMain trainer = open(trainerId, true);
        // Sent and shown before the client opens, so the client can only get it from history.
        send(trainer, "Before you came");
        waitFor(shows(trainer, "Before you came"));
        InstantMessengerMain client = open(clientId, true);
        waitFor(shows(client, "Before you came"));
        // The channel file's last message time must equal the history message's createdAt, and a
        // new ImChannel reads that file.
        assertEquals(new ImChannel(app, channelId).getLastMessageTime(), client.messenger.currentChannel.messagesMap.values().iterator().next().getCreatedAt());
    }

    @Test
    public void firebaseShowsTheNewestHundred() throws Exception {
        DatabaseReference messages = firebaseMessages();
        // i from 0 to 100 inclusive pushes 101 messages with the same timestamp, so only push
        // order tells them apart.
        for (int i = 0; i <= 100; i++) {
            messages.push().setValue(new FirebaseTextMessage("m" + i, "1700000000", "5", "Five"));
        }
        final InstantMessengerMain client = open(clientId, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly 100 must be loaded.
                return client.messenger.currentChannel.messagesMap.size() == 100;
            }
        });
        // m0, the first message pushed, is the one left out.
        assertFalse(shown(client).contains("m0"));
    }

    @Test
    public void typingShowsOnFirebase() throws Exception {
        typingShows(false);
    }

    @Test
    public void typingShowsOnAbly() throws Exception {
        typingShows(true);
    }

    private void typingShows(boolean ably) throws Exception {
        InstantMessengerMain trainer = open(trainerId, ably);
        final InstantMessengerMain client = open(clientId, ably);
        // One character in the trainer's input raises the client's indicator, and clearing the
        // input must hide it again.
        trainer.messenger.inputBar.getInputEditText().setText("H");
        waitFor(indicatorIs(client, View.VISIBLE));
        trainer.messenger.inputBar.getInputEditText().setText("");
        waitFor(indicatorIs(client, View.GONE));
    }

    /**
     * main and visibility are final so the anonymous class can capture them.
     */
    private static Callable<Boolean> indicatorIs(final InstantMessengerMain main, final int visibility) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return main.messenger.typingIndicator.getVisibility() == visibility;
            }
        };
    }

    @Test
    public void readReceiptsOnFirebase() throws Exception {
        readReceipts(false);
    }

    @Test
    public void readReceiptsOnAbly() throws Exception {
        readReceipts(true);
    }

    private void readReceipts(boolean ably) throws Exception {
        InstantMessengerMain trainer = open(trainerId, ably);
        final InstantMessengerMain client = open(clientId, ably);
        send(trainer, "Read me");
        // The client is on page 0, so the message counts as read at once.
        waitFor(shows(trainer, "Seen"));
        // Page 1 takes the messenger out of view, so the next message is queued rather than marked
        // read.
        client.viewPager.setCurrentItem(1);
        send(trainer, "Later");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return client.messenger.messagesToMarkAsReadWhenMessengerVisible.size() == 1;
            }
        });
        // Still one "Seen" on the trainer's side, because the queued message was not reported.
        assertEquals(1, Collections.frequency(shown(trainer), "Seen"));
        // Returning to page 0 releases the queue, and the second label must appear.
        client.viewPager.setCurrentItem(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(shown(trainer), "Seen") == 2;
            }
        });
    }

    @Test
    public void dateHeadersSayTodayYesterdayOrTheDate() throws Exception {
        DatabaseReference messages = firebaseMessages();
        // Seconds, the same unit ImMessage.timestampStringToDate takes.
        long now = System.currentTimeMillis() / 1000;
        messages.push().setValue(new FirebaseTextMessage("Old", "1700000000", "5", "Five"));
        // 86400 seconds before now is one day earlier, which the header must call Yesterday.
        messages.push().setValue(new FirebaseTextMessage("Yesterday's", Long.toString(now - 86400), "5", "Five"));
        messages.push().setValue(new FirebaseTextMessage("Today's", Long.toString(now), "5", "Five"));
        InstantMessengerMain client = open(clientId, false);
        waitFor(shows(client, "Today's"));
        List<String> shown = shown(client);
        // The oldest message's header is its full date, formatted in the default locale and time
        // zone.
        String date = new SimpleDateFormat("d MMMM yyyy").format(new Date(1700000000000L));
        // Each message row is its text and its time.
        assertEquals(Arrays.asList(date, "Old", "Yesterday", "Yesterday's", "Today", "Today's"), Arrays.asList(shown.get(0), shown.get(1), shown.get(3), shown.get(4), shown.get(6), shown.get(7)));
    }

    @Test
    public void switchingChannelDetachesTheOldOne() throws Exception {
        // Saving the file makes the group channel known, so it is listed in the client's channel
        // page.
        ImChannel team = new ImChannel(app, "team" + trainerId);
        team.name = "Team";
        team.group = true;
        team.saveToFile();
        InstantMessengerMain trainer = open(trainerId, false);
        InstantMessengerMain client = open(clientId, false);
        // Page 1 holds the channel list, and idling lets it fill before it is read.
        client.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView channels = (ListView) client.findViewById(android.R.id.list);
        // The adapter holds channel ids, so getPosition finds the team row. Clicking it switches
        // channel and returns to page 0.
        channels.performItemClick(null, ((ArrayAdapter) channels.getAdapter()).getPosition(team.id), 0);
        assertEquals(0, client.viewPager.getCurrentItem());
        assertEquals("Team", tabTitle(client));
        // Sent to the client-trainer channel, which the client has just left.
        send(trainer, "Not for the team");
        waitFor(shows(trainer, "Not for the team"));
        // The client, now on the team channel, must no longer receive it.
        assertFalse(shown(client).contains("Not for the team"));
    }

    @Test
    public void attachingAsksForPermissionsFirst() throws Exception {
        // Both permissions are denied, so the first tap must ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        InstantMessengerMain trainer = open(trainerId, false);
        trainer.messenger.inputBar.getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(trainer).getLastRequestedPermission();
        // Requested in this order: storage first, then camera.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // No chooser is shown while the permissions are pending.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Feeds back a grant for both, as the system would after the user agrees, and the chooser
        // must then open.
        trainer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void stoppedActivityCatchesUpOnStart() throws Exception {
        InstantMessengerMain trainer = open(trainerId, false);
        ActivityController<InstantMessengerMain> client = start(clientId, false, new Intent());
        // Stopped but not destroyed.
        client.pause().stop();
        send(trainer, "While away");
        waitFor(shows(trainer, "While away"));
        // Nothing is delivered while the activity is stopped.
        assertFalse(client.get().messenger.currentChannel.messagesMap.values().iterator().hasNext());
        client.start().resume();
        waitFor(shows(client.get(), "While away"));
    }
}
