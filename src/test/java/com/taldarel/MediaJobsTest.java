/*
 * Robolectric tests that send photos and videos through the trainer's attachment chooser on either
 * transport, then wait for the client's ImMessage to carry a local file. The shared path is
 * choose, which taps the attachment button, picks an item and returns the intent it started. The
 * test then plays the camera or gallery by writing a file and feeding a result back to the
 * activity. Videos are rendered by a real ffmpeg process and described to the shadow metadata
 * retriever, because that shadow reports only values registered for a data source. The trainer
 * field keeps the sending activity so later steps can inspect its own copy.
 */
package com.taldarel;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.instantMessenger.ImHelper;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.ImMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/** Jobs 4 to 7: photos and videos from the trainer's chooser to the client's device and full screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends MessengerTestSupport {
    /**
     * Set by the photo and video helpers so a test can still inspect the sender after they return.
     * receivedPhotoIsDownloadedOnce waits on it.
     */
    InstantMessengerMain trainer;

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its roots in a static map, but each test has folders of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField plus setAccessible reach the static field whatever its access, and
        // get(null) reads it without an instance. Without the clear, a URI built in one test could
        // resolve against an earlier test's folder.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void cameraPhotoReachesClientOnFirebase() throws Exception {
        // In these helpers the first argument picks Ably over Firebase, and the second picks the
        // camera over the library.
        photoReachesClient(false, true);
    }

    @Test
    public void cameraPhotoReachesClientOnAbly() throws Exception {
        photoReachesClient(true, true);
    }

    @Test
    public void libraryPhotoReachesClientOnFirebase() throws Exception {
        photoReachesClient(false, false);
    }

    @Test
    public void libraryPhotoReachesClientOnAbly() throws Exception {
        photoReachesClient(true, false);
    }

    @Test
    public void cameraVideoReachesClientOnFirebase() throws Exception {
        videoReachesClient(false, true);
    }

    @Test
    public void libraryVideoReachesClientOnAbly() throws Exception {
        videoReachesClient(true, false);
    }

    @Test
    public void videoOverMaxLengthIsRefused() throws Exception {
        trainer = open(trainerId, false);
        // takeVideo records and describes a clip one second longer than ImHelper.MAX_VIDEO_LENGTH.
        // The result carries null data because the camera writes to EXTRA_OUTPUT instead.
        shadowOf(trainer).receiveResult(takeVideo(trainer, ImHelper.MAX_VIDEO_LENGTH + 1), Activity.RESULT_OK, null);
        // Idling runs the posted result handling, so the toast and any message exist before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Video must be less than 3 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(trainer.messenger.currentChannel.messagesMap.isEmpty());
        // No VideoConversion folder shows that the too-long video never reached conversion.
        assertFalse(new File(app.getExternalFilesDir(null), "VideoConversion").exists());
    }

    @Test
    public void receivedPhotoIsDownloadedOnce() throws Exception {
        final ActivityController<InstantMessengerMain> client = photoReachesClient(false, true);
        // Kept so the restarted client's message can be compared with it by identity.
        final ImMessage before = media(client.get());
        // Both users share this process's database, and the sender downloads its own photo too.
        waitFor(() -> media(trainer) != null);
        // Maps the client's device path back to the remote URL the photo was fetched from.
        Cursor row = PTDDatabase.getDatabase(app).query("SELECT url FROM im_media_urls WHERE deviceURL = ?", new Object[]{before.getImageUrl()});
        assertTrue(row.moveToFirst());
        String url = row.getString(0);
        row.close();
        // Two rows, one per user's download, since both users write to this database.
        assertEquals(2, PTDDatabase.getDatabase(app).ImMediaUrlsModel().getImMediaUrls(url).size());

        // Cycles the client through stop and start. The wait below then needs a different
        // ImMessage object with media, not the one held in before.
        client.pause().stop().start().resume();
        waitFor(() -> media(client.get()) != null && media(client.get()) != before);
        // The same device path after the reload means the cached file was reused rather than
        // downloaded again.
        assertEquals(before.getImageUrl(), media(client.get()).getImageUrl());
        assertEquals(2, client.get().messenger.adapter.getItemCount()); // the day header and the photo
        // Still two rows, so the reload added no cache entry.
        assertEquals(2, PTDDatabase.getDatabase(app).ImMediaUrlsModel().getImMediaUrls(url).size());
    }

    @Test
    public void failedAblyDownloadIsNotCached() throws Exception {
        InstantMessengerMain client = open(clientId, true);
        // Binding to port 0 lets the system choose a free port, and only its number is kept once
        // the socket closes.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + gone.getLocalPort() + "/lost.jpg";
        gone.close(); // nothing answers there, so the download fails with a network error
        // Delivers the message as the Ably listener would, with the sender in seenBy and a
        // photoURL at the dead port.
        client.messenger.insertNewMessageCurrentChannelAbly(new JSONObject().put("key", "lost").put("senderId", trainerId)
                .put("date", Integer.toString(TimeHelper.currentTimestamp())).put("seenBy", "[" + trainerId + "]").put("photoURL", url));
        // Pumps the main looper every 20 ms for one second, so the callbacks posted by the failed
        // download get to run.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Not cached, so the photo is fetched again the next time the message arrives.
        assertTrue(PTDDatabase.getDatabase(app).ImMediaUrlsModel().getImMediaUrls(url).isEmpty());
        // No message received a device copy either.
        assertNull(media(client));
    }

    @Test
    public void photoTapShowsItFullScreen() throws Exception {
        InstantMessengerMain client = photoReachesClient(false, false).get();
        // photoReachesClient returns the controller, and get() gives the client activity.
        tapShowsAndTapHides(client, client.messenger.imFullScreenImage);
    }

    @Test
    public void videoTapPlaysItFullScreen() throws Exception {
        InstantMessengerMain client = videoReachesClient(false, true);
        tapShowsAndTapHides(client, client.messenger.imFullScreenVideoHolder);
    }

    private ActivityController<InstantMessengerMain> photoReachesClient(boolean ably, boolean camera) throws Exception {
        // open returns the activity while start returns its controller, so the client's lifecycle
        // can be cycled afterwards.
        trainer = open(trainerId, ably);
        ActivityController<InstantMessengerMain> client = start(clientId, ably, new Intent());
        File photo;
        if (camera) {
            // The camera item starts an intent whose EXTRA_OUTPUT names the file to fill. The test
            // writes the JPEG there as a camera would and returns no data.
            Intent capture = choose(trainer, "Take Photo");
            photo = fileBehind(capture);
            writeJpeg(photo);
            shadowOf(trainer).receiveResult(capture, Activity.RESULT_OK, null);
        } else {
            // The library path instead returns a FileProvider content URI, for a file the test
            // made, as the data of the result intent.
            photo = new File(app.getExternalFilesDir(null), "library.jpg");
            writeJpeg(photo);
            Uri picked = FileProvider.getUriForFile(app, "com.example.messenger.provider", photo);
            shadowOf(trainer).receiveResult(choose(trainer, "Choose from Library"), Activity.RESULT_OK, new Intent().setData(picked));
        }
        final InstantMessengerMain receiver = client.get();
        // This needs the receiver to have a message with a local file.
        waitFor(() -> media(receiver) != null);
        // The downloaded copy must be a non-empty file.
        assertTrue(new File(media(receiver).getImageUrl()).length() > 0);
        // The camera's capture file is gone once the photo is sent, while a library original is
        // left in place.
        assertEquals(!camera, photo.exists());
        return client;
    }

    private InstantMessengerMain videoReachesClient(boolean ably, boolean camera) throws Exception {
        trainer = open(trainerId, ably);
        final InstantMessengerMain client = open(clientId, ably);
        if (camera) {
            // A two-second clip, rendered at ten frames a second by record.
            shadowOf(trainer).receiveResult(takeVideo(trainer, 2), Activity.RESULT_OK, null);
        } else {
            File video = new File(app.getExternalFilesDir(null), "library.mp4");
            record(video, 2);
            Uri picked = FileProvider.getUriForFile(app, "com.example.messenger.provider", video);
            // Metadata is registered for the content URI the app will read, not for the file path.
            describeVideo(DataSource.toDataSource(app, picked), 2);
            shadowOf(trainer).receiveResult(choose(trainer, "Choose from Library"), Activity.RESULT_OK, new Intent().setData(picked));
        }

        // ffmpeg's output appears at its start; its onSuccess makes the thumbnail only once the looper runs.
        File folder = new File(app.getExternalFilesDir(null), "VideoConversion");
        // The test fails if conversion writes nothing within 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; folder.list() == null || folder.list().length == 0; Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Describes the converted file, which is a different data source from the input.
        DataSource output = DataSource.toDataSource(new File(folder, folder.list()[0]).getPath());
        describeVideo(output, 2);
        // Registers a 320x240 frame at 1,000,000 microseconds, one second in, so the thumbnail
        // taken from the converted file has a frame to return.
        ShadowMediaMetadataRetriever.addFrame(output, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        View progress = trainer.messenger.videoProcessingProgress;
        // Runs one task at a time so the progress view is caught while visible, before later tasks
        // hide it again.
        while (progress.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        waitFor(() -> media(client) != null);
        // Hidden again once the client has the video.
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(new File(media(client).getVideoMediaUrl()).length() > 0);
        return client;
    }

    /** Taps the attachment button and picks an item of the chooser; returns the started intent. */
    private static Intent choose(InstantMessengerMain main, String item) {
        // Child 0 of the input bar is the attachment button. The item is located by its label, so
        // reordering the chooser does not break this.
        main.messenger.inputBar.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        // Returns the intent the chosen item started for a result, which tests later feed back
        // with receiveResult.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Records a real video of the given length as the camera would, as the device describes it. */
    private Intent takeVideo(InstantMessengerMain main, int seconds) throws Exception {
        // The capture intent is returned so the caller decides when to deliver its result.
        Intent capture = choose(main, "Take Video");
        File video = fileBehind(capture);
        record(video, seconds);
        describeVideo(DataSource.toDataSource(app, Uri.fromFile(video)), seconds);
        return capture;
    }

    /**
     * Runs ffmpeg from the PATH to render a 320x240 test pattern of the given length. Clips longer
     * than two seconds use one frame a second, and others use ten. inheritIO sends ffmpeg's errors
     * to the test output, and a non-zero exit fails the test.
     */
    private static void record(File video, int seconds) throws Exception {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=" + seconds
                + ":size=320x240:rate=" + (seconds > 2 ? 1 : 10), "-pix_fmt", "yuv420p", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
    }

    /**
     * Duration is in milliseconds, so 2 seconds registers "2000". Width and height match what
     * record renders.
     */
    private static void describeVideo(DataSource video, int seconds) {
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, Integer.toString(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "240");
    }

    /**
     * Uses only the last path segment of EXTRA_OUTPUT, so it assumes the capture file sits
     * directly in the external files folder.
     */
    private File fileBehind(Intent capture) {
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return new File(app.getExternalFilesDir(null), uri.getLastPathSegment());
    }

    /**
     * A 64x48 RGB image with one filled circle. ImageIO.write returns false when no writer handles
     * the format, which the assert catches.
     */
    private static void writeJpeg(File file) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillOval(8, 8, 32, 32);
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    /** The message whose media is on this device, or null. */
    private static ImMessage media(InstantMessengerMain main) {
        // Returns the first match in the map's iteration order, so with several media messages the
        // result depends on that order.
        for (ImMessage message : main.messenger.currentChannel.messagesMap.values()) {
            if (message.getMediaDeviceURL() != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * Taps the row at adapter position 0 and expects the given full-screen view to appear, then
     * taps that view and expects it to be GONE.
     */
    private static void tapShowsAndTapHides(InstantMessengerMain main, View fullScreen) {
        shown(main);
        main.messenger.mainMessageView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        fullScreen.performClick();
        assertEquals(View.GONE, fullScreen.getVisibility());
    }
}
