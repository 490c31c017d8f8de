/*
 * Sets up one messenger test at a time: each instance takes a fresh trainer and client id pair and
 * the channel id built from them. Before each test it starts an AppServer, stores its URL in the
 * default preferences and grants camera and storage permissions. A test then calls start or open
 * once per user, which writes that user's sign-in preferences and builds InstantMessengerMain,
 * returning only after the messenger has a current channel. waitFor idles the main looper in a
 * loop until a condition holds, so callbacks posted from other threads get to run; shown and shows
 * turn the message list into text for such conditions, and send drives the input bar.
 */
package com.taldarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taldarel.support.FileHelper;
import com.taldarel.support.instantMessenger.ImHelper;
import com.taldarel.support.instantMessenger.ImChannel;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import appserver.AppServer;

/** Two users of one channel in one process, the app server stand-in, and waiting on the main looper. */
abstract class MessengerTestSupport {
    // The stand-ins keep their state for the whole run, so every test gets ids of its own.
    private static int lastId = (int) (System.currentTimeMillis() % 100000) * 10;
    Application app = RuntimeEnvironment.getApplication();
    AppServer server;
    /**
     * JUnit builds a new instance per test, so each test moves lastId on by 10: with lastId at
     * 123450, trainerId becomes 123460 and clientId 123461, and the next test gets 123470 and
     * 123471.
     */
    int trainerId = lastId += 10;
    int clientId = trainerId + 1;
    /**
     * Field initializers run in order, so both ids are already set when the channel id is built.
     */
    String channelId = ImChannel.buildChannelId(clientId, trainerId);

    @Before
    public void startAppServer() {
        server = AppServer.start();
        // commit, not apply, so the URL is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(FileHelper.APP_SERVER_URL_SETTING, server.url()).commit();
        // Robolectric's shadow grants these up front, so permission checks for the camera and
        // external storage pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopAppServer() {
        server.stop();
    }

    /** Signs userId in as the app's sign-in would, then starts the activity. */
    ActivityController<InstantMessengerMain> start(int userId, boolean ably, Intent intent) throws Exception {
        // Both users write the same clientId and trainerId, the pair the channelId field is built
        // from; only userId, userName and token differ.
        app.getSharedPreferences("PTDUser", 0).edit().putInt("userId", userId).putString("userName", "User " + userId)
                .putString("token", "t" + userId).putInt("clientId", clientId).putInt("trainerId", trainerId)
                .putBoolean("usingAblyMessenger", ably).commit();
        // setup drives the activity through create, start, resume and becoming visible.
        final ActivityController<InstantMessengerMain> controller = Robolectric.buildActivity(InstantMessengerMain.class, intent).setup();
        // Blocks until the messenger has picked a channel, or fails after 30 seconds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().messenger.currentChannel != null;
            }
        });
        return controller;
    }

    InstantMessengerMain open(int userId, boolean ably) throws Exception {
        return start(userId, ably, new Intent()).get();
    }

    /** The current channel's messages node, as the app's Firebase settings name it. */
    DatabaseReference firebaseMessages() {
        // Runs first because getInstance("loaded") throws IllegalStateException when no app of
        // that name has been initialized.
        ImHelper.configureFirebaseIfNeeded(app);
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance("loaded")).getReference().child("channels/" + channelId + "/messages");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each pass runs what is queued on the main looper, including callbacks posted there
            // from other threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The texts that the message list shows, top to bottom. */
    static List<String> shown(InstantMessengerMain main) {
        ViewGroup list = main.messenger.mainMessageView;
        // Rows have no position until the list is measured and laid out, here at a fixed 1080 by
        // 5000 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        // Keyed by each row's top so rows come out in screen order whatever their child index; two
        // rows with the same top keep only the later one.
        TreeMap<Integer, View> rows = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.put(list.getChildAt(i).getTop(), list.getChildAt(i));
        }
        List<String> texts = new ArrayList<>();
        for (View row : rows.values()) {
            collect(row, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Only the TextView's own visibility is checked, so text inside a hidden container is
        // still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static Callable<Boolean> shows(final InstantMessengerMain main, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Lays the list out again on every call and needs an exact match of one whole
                // text.
                return shown(main).contains(text);
            }
        };
    }

    /** Types into the input bar and presses send. */
    static void send(InstantMessengerMain main, String text) {
        main.messenger.inputBar.getInputEditText().setText(text);
        // Clicks the input bar's third child as the send button; a change to the bar's child order
        // breaks this.
        main.messenger.inputBar.getChildAt(2).performClick();
    }
}
