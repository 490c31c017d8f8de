package com.taldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, each from InstantMessengerMain with two signed-in users. */
@RunWith(RobolectricTestRunner.class)
public class MessengerJobsTest extends MessengerTestSupport {

    @Test
    public void opensTheClientTrainerChannel() throws Exception {
        InstantMessengerMain main = open(trainerId, false);
        assertEquals(channelId, main.messenger.currentChannel.getId());
        assertEquals(View.VISIBLE, main.messenger.inputBar.getVisibility());
        assertEquals(channelId, ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) main.tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void textReachesBothUsersOnFirebase() throws Exception {
        textReachesBothUsers(false);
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
        waitFor(shows(client, "Hello"));
        waitFor(shows(trainer, "Hello"));
    }
}
