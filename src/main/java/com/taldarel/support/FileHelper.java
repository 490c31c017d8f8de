/*
 * Provides device file helpers and server calls. It sends form-encoded POSTs to a server URL taken
 * from default preferences, makes files under the app's external files folder, writes JPEGs, and
 * turns a content Uri into a readable file path. postToServer blocks on the network, so callers
 * run it off the main thread, as ImHelper.sendAppNotification does.
 */
package com.taldarel.support;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Files on the device and form posts to the app server. */
public class FileHelper {
    /**
     * Preference key whose value, when set, replaces the built-in server URL.
     */
    public static final String APP_SERVER_URL_SETTING = "app_server_url";
    private final Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    public static String getAppServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(APP_SERVER_URL_SETTING, "https://app-server.example/app_server_android.php");
    }

    /** Returns the response body, "noInternet" without a connected network, "" on failure. */
    public String postToServer(Map<String, String> params) {
        // Checked first so an offline device gets the "noInternet" marker without opening a
        // connection.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "noInternet";
        }
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Keys and values are URL-encoded and joined with &. For example, {a: "x y"} gives
                // a=x+y, and a null value is sent as the text "null" because of String.valueOf.
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(getAppServerUrl(context)).openConnection();
            // setDoOutput makes HttpURLConnection send a POST, with the form as its body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            StringBuilder response = new StringBuilder();
            // Reading the body waits for the server's reply; an error status or network failure
            // lands in the catch and yields "".
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                // Lines are joined with \n, so any trailing line break of the body is dropped.
                response.append(response.length() > 0 ? "\n" : "").append(line);
            }
            reader.close();
            conn.disconnect();
            return response.toString();
        } catch (IOException e) {
            Log.e("FileHelper", "postToServer: " + e);
            return "";
        }
    }

    /** The folder is made; the file is left to its writer (ffmpeg will not overwrite). */
    public File createFile(String name, String folder) {
        // Placed under the app's external files folder: for example, createFile("a.mp4", "videos")
        // gives <external files>/videos/a.mp4. mkdirs simply returns false when the folder already
        // exists.
        File dir = new File(context.getExternalFilesDir(null), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    public void bitmapToFile(Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            // Always written as JPEG at quality 90, whatever the file's extension.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            Log.e("FileHelper", "bitmapToFile: " + e);
        }
    }

    /** The file's path, a provider's _data column, or else a copy in the cache folder. */
    public static String getFilePath(Context context, Uri uri) throws URISyntaxException {
        // A file: Uri already names a path, so no lookup is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            int column = cursor.getColumnIndex("_data");
            // The _data column is read only when the provider has it and returned a row; otherwise
            // path stays null and the copy below is made.
            String path = column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
            cursor.close();
            if (path != null) {
                return path;
            }
        }
        try {
            // The copy gets a unique name in the cache folder and is not deleted here.
            File copy = File.createTempFile("media", null, context.getCacheDir());
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            return copy.getAbsolutePath();
        } catch (IOException e) {
            // Read failures are rethrown as URISyntaxException, so callers handle a single checked
            // exception type.
            throw new URISyntaxException(uri.toString(), "Unreadable: " + e);
        }
    }

    public static void deleteFileAtUri(Uri uri) {
        // Only file: Uris are deleted; content Uris and the cache copies made by getFilePath are
        // left alone.
        if ("file".equals(uri.getScheme())) {
            new File(uri.getPath()).delete();
        }
    }
}
