/*
 * Reads the signed-in user's ids, name, token and Ably flag from private preferences once, in the
 * constructor. An existing instance never sees later changes to the preferences, so callers build
 * a new one when they need current values.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in user, as the app's sign-in keeps it in the "PTDUser" preferences. */
public class PTDUser {
    public int clientId;
    public int trainerId;
    private int userId;
    private String userName;
    private String token;
    private Boolean usingAblyMessenger;

    public PTDUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PTDUser", Context.MODE_PRIVATE);
        // Missing keys give 0, empty strings and false, so a user who never signed in has id 0 and
        // Ably off.
        userId = prefs.getInt("userId", 0);
        userName = prefs.getString("userName", "");
        token = prefs.getString("token", "");
        clientId = prefs.getInt("clientId", 0);
        trainerId = prefs.getInt("trainerId", 0);
        usingAblyMessenger = prefs.getBoolean("usingAblyMessenger", false);
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    public int getClientId() {
        return clientId;
    }

    public Boolean getUsingAblyMessenger() {
        return usingAblyMessenger;
    }
}
