/*
 * Collects the messenger's support work. It registers a named Firebase app from string resources
 * and signs in anonymously, and lists channels from the im_channels folder that
 * ImChannel.saveToFile fills. It posts app notifications to the server on a background thread. It
 * also provides media helpers for file names, extensions, storage URLs, and video length and
 * output size. configureFirebaseIfNeeded must run before sign-in, because sign-in looks the app up
 * by name.
 */
package com.taldarel.support.instantMessenger;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.taldarel.PTDUser;
import com.taldarel.R;
import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Firebase set-up, known channels, app notifications and media file helpers of the messenger. */
public class ImHelper {
    /**
     * In seconds, the same unit getVideoLength returns.
     */
    public static Integer MAX_VIDEO_LENGTH = 180;
    private Context context;

    public ImHelper(Context context) {
        this.context = context;
    }

    public static void configureFirebaseIfNeeded(Context context) {
        try {
            // getInstance throws IllegalStateException when no app by this name exists, which is
            // the cue to create it; later calls find it and do nothing.
            FirebaseApp.getInstance("loaded");
        } catch (IllegalStateException e) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(context.getString(R.string.firebase_application_id))
                    .setApiKey(context.getString(R.string.firebase_api_key))
                    .setDatabaseUrl(context.getString(R.string.firebase_database_url))
                    .setStorageBucket(context.getString(R.string.firebase_storage_bucket))
                    .build();
            FirebaseApp.initializeApp(context, options, "loaded");
        }
    }

    /** Calls onSignedIn on the main thread once signed in; never from inside this call. */
    public static void signInToFirebase(final Activity activity, final Callable<Boolean> onSignedIn) {
        // The named app must already be registered, or getInstance throws here. Only success is
        // handled, so a failed sign-in never calls onSignedIn.
        FirebaseAuth.getInstance(FirebaseApp.getInstance("loaded")).signInAnonymously().addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                // A result that arrives after the activity started finishing is ignored.
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // The callable's return value is not used.
                    onSignedIn.call();
                } catch (Exception e) {
                    Log.e("ImHelper", "Sign-in callback failed: " + e);
                }
            }
        });
    }

    public static String getFirebaseStorageBucket(Context context) {
        return context.getString(R.string.firebase_storage_bucket);
    }

    public boolean channelExists(String id) {
        // A channel exists when its saved file does, whatever the file holds.
        return new File(new File(context.getFilesDir(), "im_channels"), id).exists();
    }

    public List<String> getKnownChannelIds() {
        // list() gives null when the folder has not been made yet, meaning no channel was ever
        // saved.
        String[] ids = new File(context.getFilesDir(), "im_channels").list();
        if (ids == null) {
            return new ArrayList<>();
        }
        // Sorted as strings so lists keep a stable order; for example, "pt7c12" comes before
        // "pt7c3".
        Arrays.sort(ids);
        return new ArrayList<>(Arrays.asList(ids));
    }

    public void sendAppNotification(String senderId, String channelId, String text) {
        final Map<String, String> params = new HashMap<>();
        params.put("rtype", "messengerSendAppNotification");
        params.put("uid", senderId);
        // The token is read fresh from preferences for each notification.
        params.put("token", new PTDUser(context).getToken());
        params.put("channel_id", channelId);
        params.put("text", text);

        // postToServer blocks on the network, so it runs on its own thread; its reply, including
        // noInternet, is discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new FileHelper(context).postToServer(params);
            }
        }).start();
    }

    public String adjustFirebaseStorageUrlForProject(String url) {
        if (!url.startsWith("gs://")) {
            return url;
        }
        int pathStart = url.indexOf('/', 5);
        return "gs://" + getFirebaseStorageBucket(context) + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    public static String contentTypeToExt(String contentType) {
        // image/png -> png and video/mp4 -> mp4 follow from the subtype; only jpeg differs.
        return contentType.equals("image/jpeg") ? "jpg" : contentType.substring(contentType.indexOf('/') + 1);
    }

    /** Takes "jpg" or ".jpg" and gives "IM_<millis>_<random>.jpg". */
    public static String generateMediaFilename(String ext) {
        // A leading dot is stripped, so both forms end up with exactly one dot.
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        // The six random letters or digits make names generated in the same millisecond differ.
        return "IM_" + System.currentTimeMillis() + "_" + Helper.getRandomString(6) + "." + ext;
    }

    /** Length in whole seconds, 0 when it cannot be read. */
    public static Integer getVideoLength(Context context, Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            // Duration metadata is in milliseconds and the division truncates, so 2999 ms gives 2.
            // A missing value makes parseLong throw, and the catch returns 0.
            return (int) (Long.parseLong(duration) / 1000L);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Even "WxH" as displayed (rotation applied), longest side at most 640, never upscaled. */
    public static String getFFMPEGOutputScale(Context context, Uri uri) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, uri);
            int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            // Rotated videos swap width and height so the scale matches how they are shown.
            if ("90".equals(rotation) || "270".equals(rotation)) {
                int swap = width;
                width = height;
                height = swap;
            }
            // The scale only shrinks: a 1920x1080 source gives 640/1920 = 0.333, while a 320x240
            // source keeps 1.0.
            double scale = Math.min(1.0, 640.0 / Math.max(width, height));
            // Each side is truncated to an even number of at least 2. For example, 1920x1080 gives
            // 640x360, and 1000x563 at scale 0.64 gives 640x360 because 360.32 truncates to 360.
            return Math.max(2, (int) (width * scale) / 2 * 2) + "x" + Math.max(2, (int) (height * scale) / 2 * 2);
        } catch (Exception e) {
            // Any read or parse failure falls back to 640x360.
            return "640x360";
        }
    }
}
