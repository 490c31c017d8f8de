/*
 * Runs the app once as user 2, the client of trainer 1, against a fresh AppServer, then prints
 * what the screen shows; it asserts nothing, so it fails only on an exception. The example.ably
 * system property sets the usingAblyMessenger preference and the printed back end.
 */
package com.taldarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/** The host's part: app server, signed-in user, then the activity; prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServer server = AppServer.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(FileHelper.APP_SERVER_URL_SETTING, server.url()).commit();
        // Boolean.getBoolean is true only when the property is set to "true" in any case, so it is
        // false when unset.
        app.getSharedPreferences("PTDUser", 0).edit().putInt("userId", 2).putString("userName", "Client").putString("token", "t2")
                .putInt("clientId", 2).putInt("trainerId", 1).putBoolean("usingAblyMessenger", Boolean.getBoolean("example.ably")).commit();

        InstantMessengerMain main = Robolectric.buildActivity(InstantMessengerMain.class).setup().get();
        // A fixed 100 rounds of idling and 20 ms sleeps, at least two seconds, with no condition
        // checked.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Reads the title as the second child of the first tab's view; a different tab layout
        // makes this throw.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) main.tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(1);
        System.out.println("Back end: " + (Boolean.getBoolean("example.ably") ? "Ably" : "Firebase"));
        System.out.println("First tab: " + title.getText());
        System.out.println("Input bar shows: " + (main.messenger.inputBar.getVisibility() == View.VISIBLE));
        System.out.println("Rows in the message list: " + main.messenger.adapter.getItemCount());
        server.stop();
    }
}
