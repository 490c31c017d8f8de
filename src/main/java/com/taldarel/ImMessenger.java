/*
 * Runs a chat screen as a fragment that shows one channel's messages in a chatkit list and sends
 * text, photos and videos through one of two backends, chosen by user.getUsingAblyMessenger() at
 * each branch. One backend publishes JSON events and loads history from the app server; the other
 * uses a Firebase realtime database node and Firebase Storage. Media messages go out first with a
 * placeholder URL, and the upload result later patches the URL under the same message key.
 * Received media is downloaded once, recorded by URL in the Room ImMediaUrls table, and attached
 * to the cached ImMessage in currentChannel.messagesMap. Read receipts wait until the messenger
 * page of the view pager is showing.
 */
package com.taldarel;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.taldarel.roomSql.ImMediaUrls;
import com.taldarel.roomSql.PTDDatabase;
import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;
import com.taldarel.support.MultipartUtility;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.FirebasePhotoMessage;
import com.taldarel.support.instantMessenger.FirebaseTextMessage;
import com.taldarel.support.instantMessenger.FirebaseVideoMessage;
import com.taldarel.support.instantMessenger.ImAuthor;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;
import com.taldarel.support.instantMessenger.ImIncomimgImageMessageViewHolder;
import com.taldarel.support.instantMessenger.ImIncomimgVideoMessageViewHolder;
import com.taldarel.support.instantMessenger.ImIncomingMessageViewHolder;
import com.taldarel.support.instantMessenger.ImMessage;
import com.taldarel.support.instantMessenger.ImOutgoingImageMessageViewHolder;
import com.taldarel.support.instantMessenger.ImOutgoingMessageViewHolder;
import com.taldarel.support.instantMessenger.ImOutgoingVideoMessageViewHolder;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.udevel.widgetlab.TypingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps everything about the open channel in currentChannel. onViewCreated builds the views,
 * FFmpeg and the backend link, onStart re-attaches the Firebase listeners, and onStop and
 * onDestroy detach them. Sending, receiving, media download and read receipts all branch on the
 * same user flag, so a change to one backend path usually needs a matching change in the other.
 */
public class ImMessenger extends Fragment {
    Context mContext;
    PTDUser user;
    PTDDatabase database;
    FFmpeg ffmpeg;
    /**
     * Compiled once in the constructor and reused by getProgress for every FFmpeg output line. The
     * group captures the run of digits, letters and colons after "time=", so "time=00:01:05.32"
     * yields "00:01:05" because the dot ends the match.
     */
    Pattern pattern;
    ImHelper imHelper;
    ImChannel currentChannel;
    FileHelper fileHelper;
    VideoView imFullScreenVideo;
    MediaController mediaController;
    ImageView imFullScreenImage;
    /**
     * Filled in by setUpMessagesListAdapter from the system display metrics. The list image loader
     * uses a third of it for thumbnails, and the full-screen image is scaled down to it.
     */
    Integer screenWidth;
    MessagesList mainMessageView;
    MessageInput inputBar;
    TypingIndicatorView typingIndicator;
    View fragmentView;
    ViewGroup imFullScreenVideoHolder;
    ViewGroup videoProcessingProgress;
    ContentLoadingProgressBar videoProcessingProgressBar;
    MessagesListAdapter<ImMessage> adapter;
    TimeHelper timeHelper = new TimeHelper();
    String senderId = "";
    String senderName = "";
    /**
     * The last typing state that was published, so setUserIsTyping can drop repeats and send only
     * real changes.
     */
    Boolean userIsTyping = false;
    /**
     * Starts false and becomes true only when the FFmpeg binary reports a successful load.
     * compressAndSendChosenVideo refuses to compress while it is false, so a video picked before
     * the load finishes gets the "not supported" toast.
     */
    Boolean ffmpegSupported = false;
    /**
     * Keys of received messages whose read receipt is held back because the messenger page was not
     * showing. The list can hold the same key more than once; markPendingAsRead removes duplicates
     * before sending.
     */
    ArrayList<String> messagesToMarkAsReadWhenMessengerVisible = new ArrayList<>();
    private String storageBucketUrl = "";
    private StorageReference storageRef;
    private DatabaseReference mDatabase;
    private FirebaseStorage storage;
    /**
     * The file that the camera app writes into. chooseMediaForMessage sets it and onActivityResult
     * reads it, so it has to stay the same between those two calls.
     */
    private File mediaFile;
    private static final int SELECT_FILE = 2;
    /**
     * The same field is passed to requestPermissions and compared in onRequestPermissionsResult,
     * so the two sides always agree on the request code.
     */
    public static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CAMERA_VIDEO = 3;

    public ImMessenger() {
        // Builds the pattern that getProgress uses to find the elapsed-time field in FFmpeg log
        // lines.
        pattern = Pattern.compile("time=([\\d\\w:]+)");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every helper built in onViewCreated takes this context, so nothing below can work before
        // onCreate has run.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so onViewCreated can look up the child views.
        fragmentView = inflater.inflate(R.layout.im_messenger, container, false);
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // User, helpers and senderId must exist before the adapter is built, because the adapter
        // uses senderId to tell outgoing messages from incoming ones.
        user = new PTDUser(mContext);
        fileHelper = new FileHelper(mContext);
        database = PTDDatabase.getDatabase(mContext);
        imHelper = new ImHelper(mContext);
        senderId = Integer.toString(user.getUserId());
        senderName = user.getUserName();
        mainMessageView = fragmentView.findViewById(R.id.im_messages_list);
        inputBar = fragmentView.findViewById(R.id.im_input_bar);
        typingIndicator = fragmentView.findViewById(R.id.typingIndicator);
        imFullScreenImage = fragmentView.findViewById(R.id.imFullScreenImage);
        imFullScreenVideo = fragmentView.findViewById(R.id.imFullScreenVideo);
        imFullScreenVideoHolder = fragmentView.findViewById(R.id.imFullScreenVideoHolder);
        videoProcessingProgress = fragmentView.findViewById(R.id.videoProcessingProgress);
        videoProcessingProgressBar = fragmentView.findViewById(R.id.videoProcessingProgressBar);

        // Starts loading the FFmpeg binary in the background; ffmpegSupported changes only when
        // the load callback fires.
        setupFfmpeg();

        // For the Ably path the adapter is built first, because setInitialChannel leads to
        // loadAblyMessageHistoryForCurrentChannel, and that calls clearMessages on the adapter.
        if (user.getUsingAblyMessenger()){
            setUpMessagesListAdapter();
            setInitialChannel();
        } else {
            ImHelper.configureFirebaseIfNeeded(mContext);
            // Database and storage references exist only after this sign-in callback runs. Until
            // then, storage-based downloads and uploads have nothing to work with.
            ImHelper.signInToFirebase(getActivity(), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        // Prefers the Firebase app registered under the name "loaded" and derives
                        // the bucket URL from ImHelper. If that app is missing, the catch block
                        // falls back to the default app and a fixed bucket.
                        FirebaseApp mainApplication = FirebaseApp.getInstance("loaded");
                        mDatabase = FirebaseDatabase.getInstance(mainApplication).getReference();
                        storage = FirebaseStorage.getInstance(mainApplication);
                        storageBucketUrl = "gs://" + ImHelper.getFirebaseStorageBucket(mContext);
                        storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                    } catch (Exception e) {
                        mDatabase = FirebaseDatabase.getInstance().getReference();
                        storage = FirebaseStorage.getInstance();
                        storageBucketUrl = "gs://storage-bucket.example";
                        storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                    }

                    // setInitialChannel already attaches both observers through setCurrentChannel.
                    // The two calls below attach them again, but each one first removes the
                    // listener stored on currentChannel, so the channel ends up with one message
                    // listener and one typing listener.
                    setInitialChannel();

                    observeMessages();
                    observeTyping();

                    return true;
                }
            });

            setUpMessagesListAdapter();
        }

        extraStyling();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-attaches the Firebase listeners that onStop removed. It depends on currentChannel
        // having been set by an earlier setCurrentChannel call, because observeMessages and
        // observeTyping read their references from it.
        if (!user.getUsingAblyMessenger()) {
            ImHelper.configureFirebaseIfNeeded(mContext);
            ImHelper.signInToFirebase(getActivity(), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try {
                        FirebaseApp mainApplication = FirebaseApp.getInstance("loaded");
                        mDatabase = FirebaseDatabase.getInstance(mainApplication).getReference();
                        storage = FirebaseStorage.getInstance(mainApplication);
                        storageBucketUrl = "gs://" + ImHelper.getFirebaseStorageBucket(mContext);
                        storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                    } catch (Exception e) {
                        mDatabase = FirebaseDatabase.getInstance().getReference();
                        storage = FirebaseStorage.getInstance();
                        storageBucketUrl = "gs://storage-bucket.example";
                        storageRef = storage.getReferenceFromUrl(storageBucketUrl);
                    }

                    observeMessages();
                    observeTyping();

                    return true;
                }
            });
        }
    }

    public void setMessengerTabTitle(String title){
        // Walks the tab view tree: the tab layout's first child is the tab strip, its first child
        // is the first tab, and child 1 of that tab is the title TextView. The activity must be an
        // InstantMessengerMain, and the tab's child order must stay the same or the casts fail.
        LinearLayout linearLayout = (LinearLayout)((ViewGroup)((InstantMessengerMain) getActivity()).tabLayout.getChildAt(0)).getChildAt(0);
        TextView messengerTabTitle = (TextView) linearLayout.getChildAt(1);
        messengerTabTitle.setText(title);
    }

    private void extraStyling(){
        // Context.getColor exists from API 23 (M). Older devices read the same colour through
        // Resources, so the progress bar is tinted the same on both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoProcessingProgressBar.getProgressDrawable().setColorFilter(CustomColors.colorToColorFilter(mContext.getColor(R.color.ptd_red)));
        } else {
            videoProcessingProgressBar.getProgressDrawable().setColorFilter(CustomColors.colorToColorFilter(mContext.getResources().getColor(R.color.ptd_red)));
        }
    }

    private void setupFfmpeg(){
        // loadBinary is asynchronous. onSuccess and onFailure set the flag later, and
        // FFmpegNotSupportedException covers devices whose CPU the library rejects at once.
        ffmpeg = FFmpeg.getInstance(mContext);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFailure() {
                    ffmpegSupported = false;
                }

                @Override
                public void onSuccess() {
                    ffmpegSupported = true;
                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegNotSupportedException e) {
            ffmpegSupported = false;
        }
    }

    private void setUpMessagesListAdapter() {
        // Measures the whole screen rather than this fragment's width, so every size below is a
        // fraction of the device width.
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url) {
                // "NOTSET" is the placeholder URL that sendPhotoMessage and sendVideoMessage
                // publish before the upload finishes. It shows the loading drawable; any other
                // value is treated as a local file path.
                if(url.equals("NOTSET")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        imageView.setImageDrawable(mContext.getDrawable(R.drawable.im_image_loading));
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.im_image_loading));
                    }
                } else {
                    // With a 1080-pixel screen, thumbnails are resized to 360 pixels wide; a
                    // height of 0 tells Picasso to keep the aspect ratio.
                    int desiredWidth = screenWidth / 3;
                    Picasso.with(mContext).load(new File(url)).resize(desiredWidth, 0).into(imageView);
                }
            }
        };

        MessageHolders.ContentChecker<ImMessage> contentChecker = new MessageHolders.ContentChecker<ImMessage>() {
            @Override
            public boolean hasContentFor(ImMessage message, byte type) {
                // Byte 5 is the custom content type registered below for video holders. Only
                // messages that carry a video URL are drawn with those holders; all others fall
                // back to the text and image holders.
                if (type != 5) {
                    return false;
                }

                if (message.getVideoURL() != null) {
                    return true;
                }

                return false;
            }
        };

        MessagesListAdapter.HoldersConfig holdersConfig = new MessagesListAdapter.HoldersConfig();
        // Replaces chatkit's default text and image holders with the app's own layouts. The video
        // holders are added as custom content type 5, which uses the checker above.
        holdersConfig.setIncomingTextConfig(ImIncomingMessageViewHolder.class, R.layout.im_incoming_text_message);
        holdersConfig.setOutcomingTextConfig(ImOutgoingMessageViewHolder.class, R.layout.im_outgoing_text_message);
        holdersConfig.setIncomingImageConfig(ImIncomimgImageMessageViewHolder.class, R.layout.im_incoming_image_message);
        holdersConfig.setOutcomingImageConfig(ImOutgoingImageMessageViewHolder.class, R.layout.im_outgoing_image_message);
        holdersConfig.registerContentType((byte)5,ImIncomimgVideoMessageViewHolder.class, R.layout.im_incoming_video_message,ImOutgoingVideoMessageViewHolder.class,R.layout.im_outgoing_video_message, contentChecker);

        // The adapter compares each message author's id with senderId to decide whether the
        // outgoing or the incoming holder is used.
        adapter = new MessagesListAdapter<>(senderId, holdersConfig, imageLoader);
        mainMessageView.setAdapter(adapter);
        adapter.setOnMessageClickListener(new MessagesListAdapter.OnMessageClickListener<ImMessage>(){

            @Override
            public void onMessageClick(ImMessage message) {
                // Both checks run independently: image messages open full screen and video
                // messages open the player. Each show method checks again that the media has been
                // downloaded.
                if(message.getImageUrl() != null){
                    showImageFullscreen(message);
                }

                if(message.getVideoURL() != null) {
                    showVideo(message);
                }
            }
        });

        // Tapping the full-screen image dismisses it.
        imFullScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFullScreenImage();
            }
        });

        // Tapping the video holder stops playback and hides the player.
        imFullScreenVideoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideVideo();
            }
        });

        inputBar.setInputListener(new MessageInput.InputListener() {
            @Override
            public boolean onSubmit(CharSequence input) {
                // Returning true tells chatkit that the input was accepted, so the text box is
                // cleared.
                sendMessage(input.toString());
                return true;
            }
        });

        inputBar.setAttachmentsListener(new MessageInput.AttachmentsListener() {
            @Override
            public void onAddAttachments() {
                // Returns true when a permission dialog was shown. In that case the chooser opens
                // later from onRequestPermissionsResult instead of here.
                Boolean permissionRequested = requestPermissionToReadExternalStorageAndUseCamera();

                if(!permissionRequested){
                    chooseMediaForMessage();
                }
            }
        });

        inputBar.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text counts as typing, and an empty box counts as not typing,
                // including the clearing that follows a submit. setUserIsTyping ignores repeats,
                // so typing each character does not publish again.
                if (s.length() > 0) {
                    setUserIsTyping(true);
                } else {
                    setUserIsTyping(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Date headers between message groups use the formatter below.
        adapter.setDateHeadersFormatter(headerDateFormatter());
    }

    private void setupMediaController(){
        // A new controller is made each time a video is shown and dropped again in hideVideo, so
        // controls from an earlier video never stay attached.
        mediaController = new MediaController(mContext);
        mediaController.setMediaPlayer(imFullScreenVideo);
        imFullScreenVideo.setMediaController(mediaController);
    }

    private void showVideo(ImMessage message){
        // Plays only once the video has a local copy (mediaDeviceURL is set by applyMediaIfSaved).
        // The source is getVideoMediaUrl. The holder is made visible before start so the surface
        // exists; otherwise the player is closed.
        if(message.getVideoURL() != null && message.getMediaDeviceURL() != null){
            imFullScreenVideo.setVideoURI(Uri.parse(message.getVideoMediaUrl()));
            imFullScreenVideoHolder.setVisibility(View.VISIBLE);
            setupMediaController();
            imFullScreenVideo.start();
        } else {
            hideVideo();
        }
    }

    private void hideVideo(){
        imFullScreenVideo.stopPlayback();
        imFullScreenVideoHolder.setVisibility(View.GONE);
        // Clearing the URI and controller resets the view so the next showVideo starts from a
        // clean state.
        imFullScreenVideo.setVideoURI(null);
        imFullScreenVideo.setMediaController(null);
        mediaController = null;
    }

    private void showImageFullscreen(ImMessage message) {
        if(message.getImageUrl() != null && message.getMediaDeviceURL() != null) {
            // The image URL is read as a local file path, scaled to the screen width.
            // onlyScaleDown keeps smaller images at their own size instead of enlarging them.
            Picasso.with(mContext).load(new File(message.getImageUrl())).resize(screenWidth, 0).onlyScaleDown().into(imFullScreenImage);
            imFullScreenImage.setVisibility(View.VISIBLE);
        } else {
            hideFullScreenImage();
        }
    }

    private void hideFullScreenImage(){
        imFullScreenImage.setVisibility(View.GONE);
        // Replaces the bitmap with transparent, so a later opening does not briefly show the
        // previous image while Picasso loads.
        imFullScreenImage.setImageResource(android.R.color.transparent);
    }

    private DateFormatter.Formatter headerDateFormatter(){
        return new DateFormatter.Formatter() {
            @Override
            public String format(Date date) {
                // A message from today gets the "today" string, one from the day before gets
                // "yesterday", and older ones get a day, month and year string.
                if (DateFormatter.isToday(date)) {
                    return getResources().getString(R.string.im_today);
                } else if (DateFormatter.isYesterday(date)) {
                    return getResources().getString(R.string.im_yesterday);
                } else {
                    return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
                }
            }
        };
    }

    /**
     * Both branches build a new ImChannel, set the tab title, decide whether to show the input
     * bar, and then load the channel's messages. The Ably branch fetches history from the server,
     * while the Firebase branch attaches live listeners.
     */
    public void setCurrentChannel(String channelId){
        if (user.getUsingAblyMessenger()){
            currentChannel = new ImChannel(mContext, channelId);
            setMessengerTabTitle(currentChannel.name);

            // The input bar is shown for group channels, for enabled channels, or when the user's
            // own id differs from user.getClientId(). It is hidden only when all three tests fail.
            if (currentChannel.isGroupChannel() || currentChannel.getEnabled() || (Integer.parseInt(this.senderId) != user.getClientId())) {
                showInputBar();
            } else {
                hideInputBar();
            }

            loadAblyMessageHistoryForCurrentChannel();
        } else {

            // The observers must be removed before currentChannel is replaced, because the remove
            // methods read the old channel's references and listeners from currentChannel.
            removeMessagesObserver();
            removeTypingObserver();

            // mDatabase is still null if a channel is chosen before the sign-in callback has run.
            // This repeats that callback's choice of named app, falling back to the default app.
            if(mDatabase == null){
                try {
                    FirebaseApp mainApplication = FirebaseApp.getInstance("loaded");
                    mDatabase = FirebaseDatabase.getInstance(mainApplication).getReference();
                } catch(Exception e){
                    mDatabase = FirebaseDatabase.getInstance().getReference();
                }
            }

            currentChannel = new ImChannel(mContext, channelId);
            // Database layout used below: channels/<id>/messages holds the messages, and
            // channels/<id>/typingIndicator/<userId> holds one boolean per user.
            currentChannel.channelRef = mDatabase.child("channels/" + currentChannel.id);
            currentChannel.firebaseMessagesRef = currentChannel.channelRef.child("messages");
            currentChannel.firebaseUserIsTypingRef = currentChannel.channelRef.child("typingIndicator").child(this.senderId);
            currentChannel.firebaseAllUsersAreTypingRef = currentChannel.channelRef.child("typingIndicator");
            setMessengerTabTitle(currentChannel.name);

            if (currentChannel.isGroupChannel() || currentChannel.getEnabled() || (Integer.parseInt(this.senderId) != user.getClientId())) {
                showInputBar();
            } else {
                hideInputBar();
            }

            observeMessages();
            observeTyping();
        }
    }

    public void setInitialChannel(){
        Intent intent = getActivity().getIntent();
        String channelId;

        // Uses the channel passed in the launching intent only if imHelper knows it. A missing or
        // unknown id falls back to the channel built from the user's client and trainer ids.
        if (intent.hasExtra("channelId")){
            channelId = intent.getStringExtra("channelId");
            if(! imHelper.channelExists(channelId)){
                channelId = ImChannel.buildChannelId(user.clientId, user.trainerId);
            }
        } else {
            channelId = ImChannel.buildChannelId(user.clientId, user.trainerId);
        }

        setCurrentChannel(channelId);
    }

    private void setUserIsTyping(Boolean typing){
        // Publishes only real changes. For example, false to true sends once, and further true
        // calls while typing send nothing.
        if(typing != userIsTyping){
            userIsTyping = typing;

            if (user.getUsingAblyMessenger()) {
                JsonObject typingMessage = new JsonObject();
                typingMessage.addProperty("typing", typing);
                typingMessage.addProperty("currentChannelId", currentChannel.getId());

                // The Ably path sends the flag as presence data that also names the channel. The
                // Firebase path below writes a plain boolean to this user's own typingIndicator
                // node.
                currentChannel.setPresenceOnAblyChannels(((InstantMessengerMain) getActivity()).realtime, typingMessage);
            } else {
                currentChannel.firebaseUserIsTypingRef.setValue(typing);
            }
        }
    }

    private void observeTyping(){
        // Asks the server to delete this user's typing flag if the connection drops, so other
        // users do not see a typing indicator that never clears.
        currentChannel.firebaseUserIsTypingRef.onDisconnect().removeValue();
        removeTypingObserver();

        // Only flags that are currently true reach the listener, so an empty snapshot means nobody
        // is typing.
        Query query = currentChannel.firebaseAllUsersAreTypingRef.orderByValue().equalTo(true);

        currentChannel.firebaseAllUsersAreTypingListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Boolean otherIsTyping = false;

                if(dataSnapshot.getChildrenCount() > 0){
                    for(DataSnapshot userIsTyping : dataSnapshot.getChildren()) {
                        // Skips this user's own key; the indicator shows if any other user's flag
                        // is true.
                        if(!senderId.equals(userIsTyping.getKey()) && userIsTyping.getValue().equals(true)){
                            otherIsTyping = true;
                            break;
                        }
                    }
                }

                if(otherIsTyping){
                    showTypingIndicator();
                } else {
                    hideTypingIndicator();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        query.addValueEventListener(currentChannel.firebaseAllUsersAreTypingListener);
    }

    private void loadAblyMessageHistoryForCurrentChannel(){
        // The list is cleared before the request goes out. The server reply is then parsed by
        // loadMessageHistoryData on the UI thread once the background task finishes.
        clearMessages();

        Map<String, String> params = new HashMap<String, String>();
        params.put("rtype", "messengerAblyLoadMessageHistory");
        params.put("uid", Integer.toString(user.getUserId()));
        params.put("token", user.getToken());
        params.put("channel_id", currentChannel.getId());

        new AsynchLoadAblyMessageHistory().execute(params);
    }

    /**
     * Read receipts only change the display in one-to-one channels. optInt returns 0 when "seenBy"
     * is missing, which counts as someone other than this user.
     */
    public void addSeenToAblyMessage(JSONObject data){
        String key = data.optString("key");
        Integer seenBy = data.optInt("seenBy");

        if(! currentChannel.isGroupChannel()){
            ImMessage messageToUpdate = currentChannel.messagesMap.get(key);

            if(messageToUpdate == null){
                return;
            }

            // Only a change from unseen to seen is handled, and the adapter update is posted to
            // the UI thread, so repeated receipts do nothing.
            if(! messageToUpdate.getSeenByCounterparty() && seenBy != Integer.parseInt(this.senderId)){
                messageToUpdate.setSeenByCounterparty(true);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.update(messageToUpdate);
                    }
                });
            }
        }
    }

    public void updateAblyMessage(JSONObject data){
        //image
        String key = data.optString("key");

        // getString throws when the field is absent, and the empty catch makes that silent. An
        // update carrying only videoURL therefore skips this block and goes on to the video block.
        try{
            String photoURL = data.getString("photoURL");

            ImMessage message = currentChannel.messagesMap.get(key);

            // Downloads only http URLs for messages already in the map, so "NOTSET" placeholders
            // and updates for unknown keys are ignored.
            if(message != null && photoURL.startsWith("http")){
                saveMediaDataForURL(photoURL, key);
            }
        } catch(Exception e) {
        }

        //video
        try{
            String videoURL = data.getString("videoURL");

            ImMessage message = currentChannel.messagesMap.get(key);

            if(message != null && videoURL.startsWith("http")){
                saveMediaDataForURL(videoURL, key);
            }
        } catch(Exception e) {
        }
    }

    public void insertNewMessageCurrentChannelAbly(JSONObject data){
        try {
            // optString returns an empty string for missing fields, so a partial event still
            // reaches the type checks below.
            String senderId = data.optString("senderId");
            String senderName = data.optString("senderName");
            String date = data.optString("date");
            String messageKey = data.optString("key");
            List<Integer> seenBy = new ArrayList<>();

            // seenBy comes as the text of a JSON array of user ids, for example "[42,7]".
            JSONArray tempSeenBy = new JSONArray(data.optString("seenBy"));

            for (int i = 0; i < tempSeenBy.length(); ++i) {
                seenBy.add(tempSeenBy.optInt(i));
            }

            Boolean seenByCounterparty = false;

            // The sender always puts its own id in seenBy when sending, so a second entry means
            // someone else has read it. For example, [42] gives false and [42,7] gives true.
            if (seenBy.size() > 1) {
                seenByCounterparty = true;
            }

            Boolean success = false;

            //text message
            try {
                String messageText = data.getString("text");
                addMessage(senderId, senderName, messageText, date, messageKey, seenByCounterparty);
                success = true;
            } catch (Exception e) {
            }

            //photo
            try {
                String imageURL = data.getString("photoURL");
                addPhotoMessage(senderId, senderName, imageURL, date, messageKey, seenByCounterparty);
                // The photo is downloaded at once only if the URL is already a real http URL. A
                // "NOTSET" placeholder is downloaded later, when updateAblyMessage receives the
                // real URL.
                if (imageURL.startsWith("http")) {
                    saveMediaDataForURL(imageURL, messageKey);
                }
                success = true;
            } catch (Exception e) {
            }

            //video
            try {
                String videoURL = data.getString("videoURL");
                addVideoMessage(senderId, senderName, videoURL, date, messageKey, seenByCounterparty);
                if (videoURL.startsWith("http")) {
                    saveMediaDataForURL(videoURL, messageKey);
                }
                success = true;
            } catch (Exception e) {
            }

            if (success) {
                // Sends a read receipt only if this user's id is not yet in seenBy, so messages
                // loaded again from history are not marked twice.
                if (!seenBy.contains(Integer.parseInt(this.senderId))) {
                    markAsRead(messageKey);
                }

                if (date != "") {
                    Date timestamp = ImMessage.timestampStringToDate(date);
                    Date lastMessageTime = currentChannel.getLastMessageTime();
                    // The channel's last message time only moves forward. For example, a stored
                    // time of 100 and a new message at 90 leaves it at 100, and a message at 120
                    // moves it to 120 and saves the channel file.
                    if (lastMessageTime == null || timestamp.compareTo(lastMessageTime) > 0) {
                        currentChannel.setLastMessageTime(timestamp);
                        currentChannel.saveToFile();
                    }
                }
            }
        } catch(Exception e){
            Log.e("Exception","e3: " + e.toString());
        }
    }

    private void loadMessageHistoryData(String result){
        try {
            JSONObject resultJson = new JSONObject(result);

            // The messages array is read as text and parsed again. Each element is also read with
            // optString and parsed, so both objects and JSON strings work as elements. A parse
            // failure stops the rest of the batch and is only logged.
            JSONArray messages = new JSONArray(resultJson.optString("messages"));

            for (int i = 0; i < messages.length(); ++i) {
                String thisMessageStr = messages.optString(i);
                JSONObject thisMessageJson = new JSONObject(thisMessageStr);
                // History goes through the same path as live events, so the read-receipt and
                // last-message-time rules apply to both.
                insertNewMessageCurrentChannelAbly(thisMessageJson);
            }
        } catch(Exception e) {
            Log.e("Exception","e3: " + e.toString());
        }
    }

    private void observeMessages() {
        // Firebase replays every existing child through onChildAdded each time a listener is
        // attached, so the list is cleared first to avoid duplicates. limitToLast(100) keeps only
        // the newest hundred messages.
        clearMessages();
        removeMessagesObserver();
        Query query = currentChannel.firebaseMessagesRef.limitToLast(100);

        currentChannel.firebaseMessageEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Boolean success = false;
                // The message type is picked in a fixed order: text, then photo, then video. Each
                // type also needs senderId, senderName and date, and a child matching none of them
                // is logged and skipped.
                if(dataSnapshot.hasChild("text") && dataSnapshot.hasChild("senderId") && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")) {
                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);
                        String messageSenderId = (String) dataSnapshot.child("senderId").getValue();
                        String messageSenderName = (String) dataSnapshot.child("senderName").getValue();
                        String messageText = (String) dataSnapshot.child("text").getValue();
                        String date = (String) dataSnapshot.child("date").getValue();
                        addMessage(messageSenderId, messageSenderName, messageText, date, dataSnapshot.getKey(), seenByCounterparty);
                        success = true;
                    } catch(Exception e) {
                        Log.e("Exception","Add message exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                } else if(dataSnapshot.hasChild("photoURL") && dataSnapshot.hasChild("senderId") && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")){
                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);
                        String messageSenderId = (String) dataSnapshot.child("senderId").getValue();
                        String messageSenderName = (String) dataSnapshot.child("senderName").getValue();
                        String messagePhotoUrl = (String) dataSnapshot.child("photoURL").getValue();
                        String date = (String) dataSnapshot.child("date").getValue();
                        addPhotoMessage(messageSenderId, messageSenderName, messagePhotoUrl, date, dataSnapshot.getKey(), seenByCounterparty);
                        success = true;

                        // Only URLs inside this project's bucket are downloaded here. A
                        // placeholder URL is downloaded later by onChildChanged, once the upload
                        // patches it.
                        if(messagePhotoUrl.startsWith(storageBucketUrl)){
                            saveMediaDataForFirebaseURL(messagePhotoUrl, dataSnapshot.getKey());
                        }
                    } catch(Exception e) {
                        Log.e("Exception","Add message exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                } else if(dataSnapshot.hasChild("videoURL") && dataSnapshot.hasChild("senderId") && dataSnapshot.hasChild("senderName") && dataSnapshot.hasChild("date")){
                    try {
                        Boolean seenByCounterparty = messageHasBeenSeenByCounterparty(dataSnapshot);
                        String messageSenderId = (String) dataSnapshot.child("senderId").getValue();
                        String messageSenderName = (String) dataSnapshot.child("senderName").getValue();
                        String messageVideoUrl = (String) dataSnapshot.child("videoURL").getValue();
                        String date = (String) dataSnapshot.child("date").getValue();
                        addVideoMessage(messageSenderId, messageSenderName, messageVideoUrl, date, dataSnapshot.getKey(), seenByCounterparty);
                        success = true;

                        if(messageVideoUrl.startsWith(storageBucketUrl)){
                            saveMediaDataForFirebaseURL(messageVideoUrl, dataSnapshot.getKey());
                        }
                    } catch(Exception e) {
                        Log.e("Exception","Add message exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                } else {
                    Log.d("PTD","Couldn't decode message");
                }

                if(success){
                    // Sends a read receipt when seenBy is missing or does not yet contain this
                    // user's id.
                    if (dataSnapshot.hasChild("seenBy")) {
                        if(! dataSnapshot.child("seenBy").hasChild(senderId)) {
                            markAsRead(dataSnapshot.getKey());
                        }
                    } else {
                        markAsRead(dataSnapshot.getKey());
                    }

                    if (dataSnapshot.hasChild("date")) {
                        String date = (String) dataSnapshot.child("date").getValue();

                        // Same forward-only update of the channel's last message time as in the
                        // Ably path.
                        if(date != null) {
                            Date timestamp = ImMessage.timestampStringToDate(date);
                            Date lastMessageTime = currentChannel.getLastMessageTime();
                            if(lastMessageTime == null || timestamp.compareTo(lastMessageTime) > 0){
                                currentChannel.setLastMessageTime(timestamp);
                                currentChannel.saveToFile();
                            }
                        }
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Fires when an upload patches a media URL or when a reader is added to seenBy.
                // applyMediaIfSaved skips the download for a URL that is already cached, so
                // changes to seenBy do not download again.
                String key = dataSnapshot.getKey();

                //image
                if(dataSnapshot.hasChild("photoURL")) {
                    try {
                        String photoURL = (String) dataSnapshot.child("photoURL").getValue();

                        ImMessage message = currentChannel.messagesMap.get(key);

                        if(message != null && photoURL.startsWith(storageBucketUrl)){
                            saveMediaDataForFirebaseURL(photoURL, dataSnapshot.getKey());
                        }
                    } catch(Exception e) {
                        Log.e("Exception","Update photo message url exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                }

                //video
                if(dataSnapshot.hasChild("videoURL")) {
                    try {
                        String videoURL = (String) dataSnapshot.child("videoURL").getValue();

                        ImMessage message = currentChannel.messagesMap.get(key);

                        if(message != null && videoURL.startsWith(storageBucketUrl)){
                            saveMediaDataForFirebaseURL(videoURL, dataSnapshot.getKey());
                        }
                    } catch(Exception e) {
                        Log.e("Exception","Update photo message url exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                    }
                }

                //add seen by to adapter
                if(! currentChannel.isGroupChannel()) {
                    final ImMessage messageToUpdate = currentChannel.messagesMap.get(key);

                    if(messageToUpdate == null){
                        return;
                    }

                    if (!messageToUpdate.getSeenByCounterparty() && messageHasBeenSeenByCounterparty(dataSnapshot)) {
                        messageToUpdate.setSeenByCounterparty(true);
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.update(messageToUpdate);
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        query.addChildEventListener(currentChannel.firebaseMessageEventListener);
    }

    private void clearMessages() {

        // Posted to the UI thread because this runs from Firebase callbacks and from
        // setCurrentChannel; the adapter is only changed there.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void removeMessagesObserver() {
        // Before the first observeMessages call there is no reference or listener, so this returns
        // without doing anything.
        if (currentChannel == null || currentChannel.firebaseMessagesRef == null || currentChannel.firebaseMessageEventListener == null) {
            return;
        }

        currentChannel.firebaseMessagesRef.removeEventListener(currentChannel.firebaseMessageEventListener);
    }

    private void removeTypingObserver() {
        // Same guard as removeMessagesObserver, for the typing listener.
        if (currentChannel == null || currentChannel.firebaseAllUsersAreTypingRef == null || currentChannel.firebaseAllUsersAreTypingListener == null) {
            return;
        }

        currentChannel.firebaseAllUsersAreTypingRef.removeEventListener(currentChannel.firebaseAllUsersAreTypingListener);
    }

    private Boolean messageHasBeenSeenByCounterparty(DataSnapshot dataSnapshot){
        Boolean seenByCounterparty = false;

        if (dataSnapshot.hasChild("seenBy")) {
            // Works like the Ably rule: the sender's own entry is one child, so more than one
            // child means the counterparty has read it.
            if (dataSnapshot.child("seenBy").getChildrenCount() > 1) {
                seenByCounterparty = true;
            }
        }

        return seenByCounterparty;
    }

    /**
     * Builds the chatkit message and stores it in messagesMap, where later updates look it up by
     * message key. Then it adds the message on the UI thread; addToStart with true places the
     * newest message at the bottom and scrolls to it.
     */
    private void addMessage(String messageSenderId, String messageSenderName, String messageText, String date, String key, Boolean seenByCounterparty) {
        ImAuthor author = new ImAuthor(messageSenderId, messageSenderName);
        final ImMessage message = new ImMessage(author);
        // Leading and trailing whitespace is removed before display; the stored message is
        // unchanged.
        message.setText(messageText.trim());
        message.setSeenByCounterparty(seenByCounterparty);
        message.setKey(key);
        message.setCreatedAtFromTimestampString(date);
        message.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(message.getId(), message);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.addToStart(message, true);
            }
        });
    }

    /**
     * Same as addMessage, but for a photo. The URL may still be "NOTSET", which the image loader
     * shows as a loading image.
     */
    private void addPhotoMessage(String messageSenderId, String messageSenderName, String messagePhotoUrl, String date, String key, Boolean seenByCounterparty) {
        ImAuthor author = new ImAuthor(messageSenderId, messageSenderName);
        final ImMessage message = new ImMessage(author);
        message.setPhotoURL(messagePhotoUrl);
        message.setSeenByCounterparty(seenByCounterparty);
        message.setKey(key);
        message.setCreatedAtFromTimestampString(date);
        message.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(message.getId(), message);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.addToStart(message, true);
            }
        });
    }

    /**
     * Same as addMessage, but for a video. The row is drawn with the type-5 video holders because
     * the video URL is set.
     */
    private void addVideoMessage(String messageSenderId, String messageSenderName, String messageVideoUrl, String date, String key, Boolean seenByCounterparty) {
        ImAuthor author = new ImAuthor(messageSenderId, messageSenderName);
        final ImMessage message = new ImMessage(author);
        message.setVideoURL(messageVideoUrl);
        message.setSeenByCounterparty(seenByCounterparty);
        message.setKey(key);
        message.setCreatedAtFromTimestampString(date);
        message.setForGroupChannel(currentChannel.isGroupChannel());
        currentChannel.messagesMap.put(message.getId(), message);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.addToStart(message, true);
            }
        });
    }

    /**
     * Neither branch adds the message to the list here. In the Firebase branch, this fragment's
     * own onChildAdded listener adds it once the write shows up.
     */
    private void sendMessage(String messageText) {

        if (user.getUsingAblyMessenger()) {
            try{
                JsonObject messageToSend = new JsonObject();
                messageToSend.addProperty("action", "insert");
                messageToSend.addProperty("key", generateAblyMessageKey());
                // senderId is sent as a number, and seenBy starts with the sender, so the sender
                // counts as having read their own message.
                messageToSend.addProperty("senderId", Integer.parseInt(this.senderId));
                messageToSend.addProperty("senderName", senderName);
                messageToSend.addProperty("text", messageText);
                messageToSend.addProperty("date", Integer.toString(timeHelper.currentTimestamp()));

                JsonArray seenBy = new JsonArray();
                seenBy.add(Integer.parseInt(this.senderId));
                messageToSend.add("seenBy", seenBy);

                currentChannel.publishAblyData(((InstantMessengerMain) getActivity()).realtime, messageToSend);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // push() creates a new child key on the client. The message is then written under that
            // key, and an app notification with the text is sent for the channel.
            String key = currentChannel.firebaseMessagesRef.push().getKey();
            FirebaseTextMessage message = createNewMessage(messageText);
            currentChannel.firebaseMessagesRef.child(key).setValue(message);

            this.imHelper.sendAppNotification(senderId, currentChannel.id, messageText);
        }
    }

    public FirebaseTextMessage createNewMessage(String messageText) {
        // Dates are sent as the text of the current timestamp, the same form the receive paths
        // pass to setCreatedAtFromTimestampString.
        String timestamp = Integer.toString(timeHelper.currentTimestamp());

        return new FirebaseTextMessage(messageText, timestamp, senderId, senderName);
    }

    public String generateAblyMessageKey() {
        // For example, sender "42" at timestamp 12345 gives "s42t12345" followed by
        // Helper.getRandomString(4), so two sends in the same second still get different keys.
        return "s" + senderId + "t" + Integer.toString(timeHelper.currentTimestamp()) + Helper.getRandomString(4);
    }

    /**
     * Returns the message key so the caller can later patch the placeholder with the uploaded URL.
     * In the Ably branch it stays empty if building or publishing the event throws.
     */
    private String sendPhotoMessage() {

        String key = "";

        if (user.getUsingAblyMessenger()) {
            try{
                JsonObject messageToSend = new JsonObject();
                messageToSend.addProperty("action", "insert");
                key = generateAblyMessageKey();
                messageToSend.addProperty("key", key);
                messageToSend.addProperty("senderId", Integer.parseInt(this.senderId));
                messageToSend.addProperty("senderName", senderName);
                // "NOTSET" is the placeholder that the image loader and the receive paths
                // recognise until setImageURL replaces it.
                messageToSend.addProperty("photoURL", "NOTSET");
                messageToSend.addProperty("date", Integer.toString(timeHelper.currentTimestamp()));

                JsonArray seenBy = new JsonArray();
                seenBy.add(Integer.parseInt(this.senderId));
                messageToSend.add("seenBy", seenBy);

                currentChannel.publishAblyData(((InstantMessengerMain) getActivity()).realtime, messageToSend);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            key = currentChannel.firebaseMessagesRef.push().getKey();
            FirebasePhotoMessage message = createNewPhotoMessage();
            currentChannel.firebaseMessagesRef.child(key).setValue(message);

            this.imHelper.sendAppNotification(senderId, currentChannel.id, "Photo");
        }

        return key;
    }

    public FirebasePhotoMessage createNewPhotoMessage() {
        String timestamp = Integer.toString(timeHelper.currentTimestamp());

        return new FirebasePhotoMessage(timestamp, senderId, senderName);
    }

    /**
     * Same flow as sendPhotoMessage. Both the video URL and its thumbnail URL start as
     * placeholders; each is patched separately after its upload.
     */
    private String sendVideoMessage() {

        String key = "";

        if (user.getUsingAblyMessenger()) {
            try{
                JsonObject messageToSend = new JsonObject();
                messageToSend.addProperty("action", "insert");
                key = generateAblyMessageKey();
                messageToSend.addProperty("key", key);
                messageToSend.addProperty("senderId", Integer.parseInt(this.senderId));
                messageToSend.addProperty("senderName", senderName);
                messageToSend.addProperty("videoURL", "NOTSET");
                messageToSend.addProperty("videoThumbURL", "NOTSET");
                messageToSend.addProperty("date", Integer.toString(timeHelper.currentTimestamp()));

                JsonArray seenBy = new JsonArray();
                seenBy.add(Integer.parseInt(this.senderId));
                messageToSend.add("seenBy", seenBy);

                currentChannel.publishAblyData(((InstantMessengerMain) getActivity()).realtime, messageToSend);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            key = currentChannel.firebaseMessagesRef.push().getKey();
            FirebaseVideoMessage message = createNewVideoMessage();
            currentChannel.firebaseMessagesRef.child(key).setValue(message);

            this.imHelper.sendAppNotification(senderId, currentChannel.id, "Video");
        }

        return key;
    }

    public FirebaseVideoMessage createNewVideoMessage() {
        String timestamp = Integer.toString(timeHelper.currentTimestamp());

        return new FirebaseVideoMessage(timestamp, senderId, senderName);
    }

    private void chooseMediaForMessage(){
        // The click handler compares these labels as strings, so renaming an item means changing
        // its matching comparison too.
        final CharSequence[] items = {"Take Photo", "Take Video", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Choose Media");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes into a new file in the app's external files directory. It
                    // is reached through a FileProvider URI so the camera app is allowed to write
                    // to it.
                    mediaFile = new File(mContext.getExternalFilesDir(null), ImHelper.generateMediaFilename("jpg"));
                    Uri photoURI = FileProvider.getUriForFile(mContext,"com.example.messenger.provider", mediaFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(cameraIntent, REQUEST_CAMERA);
                } else if (items[item].equals("Take Video")) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    mediaFile = new File(mContext.getExternalFilesDir(null), ImHelper.generateMediaFilename("mp4"));
                    Uri videoURI = FileProvider.getUriForFile(mContext,"com.example.messenger.provider", mediaFile);
                    cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, videoURI);
                    startActivityForResult(cameraIntent, REQUEST_CAMERA_VIDEO);
                } else if (items[item].equals("Choose from Library")) {
                    // The gallery pick asks for both images and videos; onActivityResult sorts
                    // them by content type.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/* video/*");
                    startActivityForResult(intent, SELECT_FILE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Makes sure the Ably link is connected before the placeholder message and upload events
        // below are published.
        if(user.getUsingAblyMessenger()) {
            ((InstantMessengerMain) getActivity()).connectAndObserveAblyIfNotConnected();
        }

        switch(requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // Camera captures are passed with deleteOriginal true, because the capture
                    // file is only an intermediate copy.
                    sendChosenImage(Uri.fromFile(mediaFile), true);
                }

                break;

            case SELECT_FILE:
                if(resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // Library picks are sorted by their content type: anything containing "video"
                    // is compressed first, and everything else is sent as an image.
                    String contentType = mContext.getContentResolver().getType(uri).toLowerCase();
                    if(contentType.contains("video")){
                        compressAndSendChosenVideo(uri);
                    } else {
                        sendChosenImage(uri);
                    }
                    break;
                }

            case REQUEST_CAMERA_VIDEO:
                if(resultCode == Activity.RESULT_OK){
                    // Camera videos are compressed like library videos, and the capture file is
                    // deleted when FFmpeg finishes.
                    compressAndSendChosenVideo(Uri.fromFile(mediaFile), true);
                }

                break;
        }
    }

    private void compressAndSendChosenVideo(Uri uri){
        compressAndSendChosenVideo(uri, false);
    }

    /**
     * Checks the length first, then re-encodes with FFmpeg into a new file and hands that file to
     * sendVideo when encoding succeeds. The progress overlay is shown on start and hidden on
     * finish. The encoded file is deleted later by the upload callbacks, while a camera original
     * is deleted here in onFinish.
     */
    private void compressAndSendChosenVideo(final Uri uri, final Boolean deleteOriginal) {
        final Integer videoLength = ImHelper.getVideoLength(mContext, uri);
        final String videoScale = ImHelper.getFFMPEGOutputScale(mContext, uri);
        final Integer maxVideoLength = ImHelper.MAX_VIDEO_LENGTH;

        if(videoLength > maxVideoLength) {
            // The limit is treated as seconds; for a limit of 300, the toast says 5 minutes.
            Toast.makeText(mContext, "Video must be less than " + Integer.toString(maxVideoLength / 60) + " minutes", Toast.LENGTH_LONG).show();
        } else {
            try {
                String videoFilePath = FileHelper.getFilePath(mContext, uri);
                final File outputFile = fileHelper.createFile(ImHelper.generateMediaFilename("mp4"), "VideoConversion");
                // Re-encodes to MP4 with libx264 at quality factor 28 and the "ultrafast" preset,
                // at the frame size that ImHelper chooses for this input.
                String[] complexCommand = {"-i", videoFilePath, "-f", "mp4", "-s", videoScale, "-vcodec", "libx264", "-crf", "28", "-preset", "ultrafast", outputFile.getPath()};

                if(ffmpegSupported) {
                    try {
                        ffmpeg.execute(complexCommand, new ExecuteBinaryResponseHandler() {
                            @Override
                            public void onStart() {
                                Log.d("PTD", "ffmpeg started");
                                videoProcessingProgressBar.setProgress(0);
                                videoProcessingProgress.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onProgress(String message) {
                                // Most FFmpeg output lines give 0 from getProgress, so only
                                // positive values move the bar.
                                Integer progress = (int) getProgress(message, videoLength);
                                if(progress > 0){
                                    videoProcessingProgressBar.setProgress(progress);
                                }
                            }

                            @Override
                            public void onFailure(String s) {
                                Log.d("PTD", "ffmpeg failure" + s);
                                videoNotSupportedText();
                            }

                            @Override
                            public void onSuccess(String s) {
                                Log.d("PTD", "ffmpeg success" + s);
                                sendVideo(outputFile);
                            }

                            @Override
                            public void onFinish() {
                                videoProcessingProgressBar.setProgress(100);
                                videoProcessingProgress.setVisibility(View.GONE);
                                if(deleteOriginal){
                                    FileHelper.deleteFileAtUri(uri);
                                }
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        // The library runs one command at a time, so a second video picked during
                        // encoding is refused with this toast.
                        Toast.makeText(mContext, "Video compression is already running. Try again later", Toast.LENGTH_LONG).show();
                    }
                } else {
                    videoNotSupportedText();
                }
            } catch(URISyntaxException e){
                Log.e("Exception","Get video filepahs exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
            }
        }
    }

    /**
     * Only lines containing "speed" are parsed. For example, "time=00:01:05" gives 0 hours, 1
     * minute and 5 seconds, which is 65 seconds; with a 130-second video the progress is
     * 65*100/130 = 50.
     */
    private long getProgress(final String message, Integer videoLength){
        long progress = 0;

        if (message.contains("speed")) {
            Matcher matcher = pattern.matcher(message);
            matcher.find();
            String tempTime = matcher.group(1);

            Log.d("PTD", "getProgress: tempTime " + tempTime);

            String timeArr[] = tempTime.split(":");
            long currentTime = TimeUnit.HOURS.toSeconds(Long.parseLong(timeArr[0])) + TimeUnit.MINUTES.toSeconds(Long.parseLong(timeArr[1])) + Long.parseLong(timeArr[2]);
            progress = (currentTime*100)/videoLength;

            Log.d("PTD", "currentTime -> " + currentTime + "s % -> " + progress);
        }

        return progress;
    }

    private void videoNotSupportedText(){
        Toast.makeText(mContext, "Video compression is not supported on this device", Toast.LENGTH_LONG).show();
    }

    /**
     * Publishes the placeholder video message first and then uploads under its key. The Ably path
     * goes through the app server; the Firebase path uploads a thumbnail and the video separately,
     * and each success patches its own field.
     */
    private void sendVideo(File compressedVideoFile){
        try {
            String key = sendVideoMessage();

            if(key != null) {
                if (user.getUsingAblyMessenger()){
                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("rtype", "uploadAblyMessengerMedia");
                    params.put("uid", Integer.toString(user.getUserId()));
                    params.put("token", user.getToken());
                    params.put("media_type", "video");
                    params.put("key", key);
                    params.put("channel_id", currentChannel.getId());
                    params.put("filePath", compressedVideoFile.getAbsolutePath());

                    new uploadMediaFileAblyTask().execute(params);
                } else {
                    // The thumbnail comes from the compressed file, is encoded as JPEG at quality
                    // 20, and is stored under the sender's id folder in the bucket.
                    Bitmap thumb = ThumbnailUtils.createVideoThumbnail(compressedVideoFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    String thumbFileName = senderId + "/" + ImHelper.generateMediaFilename("jpg");
                    final StorageReference thumbUploadRef = storageRef.child(thumbFileName);
                    ByteArrayOutputStream thumbBaos = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.JPEG, 20, thumbBaos);
                    byte[] thumbData = thumbBaos.toByteArray();

                    UploadTask uploadTask = thumbUploadRef.putBytes(thumbData);
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {

                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String downloadURL = thumbUploadRef.toString();
                            setVideoThumbURL(key, downloadURL);
                        }
                    });

                    String videoFileName = senderId + "/" + ImHelper.generateMediaFilename("mp4");
                    final StorageReference videoUploadRef = storageRef.child(videoFileName);

                    // The local compressed file is deleted whether the upload succeeds or fails.
                    final Uri fileUri = Uri.fromFile(compressedVideoFile);

                    UploadTask videoUploadTask = videoUploadRef.putFile(fileUri);

                    videoUploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle unsuccessful uploads
                            FileHelper.deleteFileAtUri(fileUri);
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String downloadURL = videoUploadRef.toString();
                            setVideoURL(key, downloadURL);
                            FileHelper.deleteFileAtUri(fileUri);
                        }
                    });

                }
            }
        } catch(Exception e){
            Log.d("PTD", "Upload image to firebase exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
        }
    }

    private void sendChosenImage(Uri uri){
        sendChosenImage(uri, false);
    }

    /**
     * Decodes the picked image, applies its EXIF rotation, and publishes the placeholder. It then
     * uploads the image and patches the URL under the returned key. The Ably branch writes a copy
     * named after the key and deletes the original right after queueing the upload. The Firebase
     * branch deletes the original only after a successful upload.
     */
    private void sendChosenImage(final Uri photoURI, final Boolean deleteOriginal) {
        try {
            Bitmap bitmap = rotateIfNeeded(MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), photoURI), photoURI);

            final String key = sendPhotoMessage();

            if(key != null) {
                if (user.getUsingAblyMessenger()){
                    // Makes sure the PTDMessenger folder exists before the copy is written into
                    // it.
                    String dirPath = mContext.getExternalFilesDir(null) + "/PTDMessenger";
                    File dir = new File(dirPath);

                    if(!dir.exists()){
                        dir.mkdir();
                    }

                    File file = new File(dirPath + "/" + key + ".jpg");
                    fileHelper.bitmapToFile(bitmap, file);

                    Map<String, String> params = new LinkedHashMap<>();
                    params.put("rtype", "uploadAblyMessengerMedia");
                    params.put("uid", Integer.toString(user.getUserId()));
                    params.put("token", user.getToken());
                    params.put("media_type", "image");
                    params.put("key", key);
                    params.put("channel_id", currentChannel.getId());
                    params.put("filePath", file.getAbsolutePath());
                    new uploadMediaFileAblyTask().execute(params);

                    if(deleteOriginal){
                        FileHelper.deleteFileAtUri(photoURI);
                    }
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Firebase uploads are encoded as JPEG at quality 20 and stored under the
                    // sender's id folder.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
                    byte[] data = baos.toByteArray();
                    String imageFileName = senderId + "/" + ImHelper.generateMediaFilename("jpg");
                    final StorageReference imageUploadRef = storageRef.child(imageFileName);
                    UploadTask uploadTask = imageUploadRef.putBytes(data);

                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            Toast.makeText(mContext, "Photo could not be sent. Try again later", Toast.LENGTH_LONG).show();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            String downloadURL = imageUploadRef.toString();
                            setImageURL(key, downloadURL);

                            if(deleteOriginal){
                                FileHelper.deleteFileAtUri(photoURI);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.d("PTD", "Upload image to firebase exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Sends every map entry as a form field, including rtype, token and filePath, and attaches the
     * file at filePath as part "ptd_im_upload_file". It returns the first line of the reply, or an
     * empty string when there is no reply or an IOException occurs.
     */
    private String postToServerWithFile(Map<String,String> postData){
        String response = "";

        File uploadedFile = new File(postData.get("filePath"));
        MultipartUtility multipart;
        String requestURL = FileHelper.getAppServerUrl(mContext);

        try {
            multipart = new MultipartUtility(requestURL, "UTF-8");
            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");

            for (Map.Entry<String, String> entry : postData.entrySet()) {
                multipart.addFormField(entry.getKey(), String.valueOf(entry.getValue()));
            }

            multipart.addFilePart("ptd_im_upload_file", uploadedFile);

            List<String> text = multipart.finish();

            if(text.size() > 0) {
                response = text.get(0);
            }
        } catch(IOException e){
            System.err.println(e);
        }

        return response;
    }

    private Bitmap rotateIfNeeded(Bitmap bitmap, Uri photoURI) throws IOException {
        InputStream input = mContext.getContentResolver().openInputStream(photoURI);
        ExifInterface ei;

        // Above API 23 (M), the EXIF data is read from the content stream. Older devices read it
        // from the URI's file path instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ei = new ExifInterface(input);
        } else {
            ei = new ExifInterface(photoURI.getPath());
        }
        input.close();
        // A missing orientation tag counts as normal, so the bitmap is returned unchanged.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * The source bitmap is recycled, so callers must use only the returned bitmap afterwards.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotated;
    }

    /**
     * On API 23 (M) and later, asks only for the storage and camera permissions not yet granted.
     * It returns true when a request was made, and false on older devices or when both are already
     * granted.
     */
    public Boolean requestPermissionToReadExternalStorageAndUseCamera(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requiredPermissions = new ArrayList<String>();
            if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.CAMERA);
            }

            if(requiredPermissions.size() > 0){
                requestPermissions(requiredPermissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // Only the first result is checked, which is the first permission that was missing
            // when the request was made.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseMediaForMessage();
            }
        }
    }

    /**
     * Uploads one media file to the app server in the background. On the UI thread it then
     * publishes the returned media URL as an update for the message key and deletes the local
     * file.
     */
    private class uploadMediaFileAblyTask extends AsyncTask<Map<String, String>,String,String> {
        List<Exception> exceptions = new ArrayList<Exception>();
        Map<String, String> saveMap;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            // Kept in a field because onPostExecute needs the media type, key and file path from
            // the same request.
            saveMap = params[0];

            String result = "";

            try{
                result = postToServerWithFile(saveMap);
            }
            catch(Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            for (Exception e : exceptions) {
                Log.e("Exception","e6: " + e.toString());
            }

            // A "noInternet" result leaves the message as a placeholder and keeps the local file.
            // An empty or malformed reply fails JSON parsing and is only logged.
            if (!result.equals("noInternet")){
                try{
                    JSONObject resultJson = new JSONObject(result);

                    String mediaUrl = resultJson.optString("media_url");

                    String mediaType = saveMap.get("media_type");

                    // Any media type other than "image" or "video" patches nothing, but the local
                    // file is still deleted.
                    switch(mediaType) {
                        case "image": setImageURL(saveMap.get("key"), mediaUrl); break;
                        case "video": setVideoURL(saveMap.get("key"), mediaUrl); break;
                    }

                    File file = new File(saveMap.get("filePath"));
                    file.delete();
                } catch(Exception e){
                    e.printStackTrace();
                    exceptions.add(e);
                }
            }

        }
    }

    /**
     * Fetches the channel's history from the app server off the UI thread. The reply is parsed in
     * onPostExecute, which runs on the UI thread.
     */
    class AsynchLoadAblyMessageHistory extends AsyncTask<Map<String, String>,String,String> {

        List<Exception> exceptions = new ArrayList<Exception>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {

            String result = "";
            Map<String, String> saveMap = params[0];

            try{
                result = fileHelper.postToServer(saveMap);
            }
            catch(Exception e) {
                e.printStackTrace();
                exceptions.add(e);
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            for (Exception e : exceptions) {
                Log.e("Exception","File write failed: " + e.toString());
            }

            // A "noInternet" reply leaves the list empty, as clearMessages left it.
            if (!result.equals("noInternet")){
                loadMessageHistoryData(result);
            }

        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }
    }

    /**
     * The Ably path publishes an "update" event carrying only the key and the new URL. The
     * Firebase path uses updateChildren, which changes only that field and keeps seenBy and the
     * rest of the message.
     */
    private void setImageURL(String key, String imageURL){
        if(user.getUsingAblyMessenger()){
            try{
                JsonObject messageToSend = new JsonObject();
                messageToSend.addProperty("action", "update");
                messageToSend.addProperty("key", key);
                messageToSend.addProperty("photoURL", imageURL);

                currentChannel.publishAblyData(((InstantMessengerMain) getActivity()).realtime, messageToSend);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            DatabaseReference messageRef = currentChannel.firebaseMessagesRef.child(key);

            Map<String, Object> changedFields = new HashMap<String, Object>();
            changedFields.put("photoURL", imageURL);

            messageRef.updateChildren(changedFields);
        }
    }

    /**
     * Same pattern as setImageURL, for the video thumbnail field.
     */
    private void setVideoThumbURL(String key, String videoThumbURL){
        if(user.getUsingAblyMessenger()){
            try{
                JsonObject messageToSend = new JsonObject();
                messageToSend.addProperty("action", "update");
                messageToSend.addProperty("key", key);
                messageToSend.addProperty("videoThumbURL", videoThumbURL);

                currentChannel.publishAblyData(((InstantMessengerMain) getActivity()).realtime, messageToSend);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            DatabaseReference messageRef = currentChannel.firebaseMessagesRef.child(key);

            Map<String, Object> changedFields = new HashMap<String, Object>();
            changedFields.put("videoThumbURL", videoThumbURL);

            messageRef.updateChildren(changedFields);
        }
    }

    /**
     * Same pattern as setImageURL, for the video field.
     */
    private void setVideoURL(String key, String videoURL){
        if(user.getUsingAblyMessenger()){
            try{
                JsonObject messageToSend = new JsonObject();
                messageToSend.addProperty("action", "update");
                messageToSend.addProperty("key", key);
                messageToSend.addProperty("videoURL", videoURL);

                currentChannel.publishAblyData(((InstantMessengerMain) getActivity()).realtime, messageToSend);
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            DatabaseReference messageRef = currentChannel.firebaseMessagesRef.child(key);

            Map<String, Object> changedFields = new HashMap<String, Object>();
            changedFields.put("videoURL", videoURL);

            messageRef.updateChildren(changedFields);
        }
    }

    private void saveMediaDataForURL(final String mediaURL, final String messageKey){
        try {
            // The extension is everything from the last dot. For example, ".../clip.mp4" gives
            // ".mp4". A URL with no dot throws here, and the outer catch logs it.
            String ext = mediaURL.substring(mediaURL.lastIndexOf("."));
            final String contentType = URLConnection.guessContentTypeFromName(mediaURL);
            // A URL already recorded in the media table is attached straight away and not
            // downloaded again.
            Boolean alreadyApplied = applyMediaIfSaved(mediaURL, messageKey);

            if(! alreadyApplied){
                try {
                    String downloadFileName = ImHelper.generateMediaFilename(ext);
                    final File downloadFile = fileHelper.createFile(downloadFileName, "PT Media");
                    Ion.getDefault(mContext).getConscryptMiddleware().enable(false);
                    // Downloads into a new file in the "PT Media" folder. The URL is recorded only
                    // after a successful download, and applyMediaIfSaved then attaches the local
                    // path to the message.
                    Ion.with(mContext).load(mediaURL).write(downloadFile).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // A failed download is not cached, so it is tried again next time.
                            if(e != null){
                                downloadFile.delete();
                                return;
                            }
                            ImMediaUrls thisMediaUrl = new ImMediaUrls(mediaURL, contentType, downloadFile.getAbsolutePath());
                            database.ImMediaUrlsModel().addImMediaUrls(thisMediaUrl);
                            applyMediaIfSaved(mediaURL, messageKey);
                        }
                    });
                } catch(Exception e) {
                    Log.e("Exception","Save media file exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                }
            }
        } catch(Exception e) {
            Log.e("Exception","Save media file exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
        }
    }

    private void saveMediaDataForFirebaseURL(final String mediaURL, final String messageKey){
        // The stored URL is first adjusted for this project's bucket. That adjusted form is used
        // both as the cache key and for the download.
        final String firebaseURL = imHelper.adjustFirebaseStorageUrlForProject(mediaURL);

        Boolean alreadyApplied = applyMediaIfSaved(firebaseURL, messageKey);

        if(! alreadyApplied) {
            try {
                // This local reference points at the media file itself and hides the bucket-root
                // field of the same name.
                final StorageReference storageRef = storage.getReferenceFromUrl(firebaseURL);

                storageRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata storageMetadata) {
                        final String contentType = storageMetadata.getContentType();
                        // The file extension comes from the stored content type rather than from
                        // the URL.
                        String ext = ImHelper.contentTypeToExt(contentType);

                        try {
                            String downloadFileName = ImHelper.generateMediaFilename(ext);
                            final File downloadFile = fileHelper.createFile(downloadFileName, "PT Media");
                            storageRef.getFile(downloadFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                    ImMediaUrls thisMediaUrl = new ImMediaUrls(firebaseURL, contentType, downloadFile.getAbsolutePath());
                                    database.ImMediaUrlsModel().addImMediaUrls(thisMediaUrl);
                                    applyMediaIfSaved(firebaseURL, messageKey);
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                }
                            });
                        } catch(Exception e) {
                            Log.e("Exception","Save media file exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                    }
                });
            } catch(Exception e) {
                Log.e("Exception","Downlaod media file exception: " + e.toString() + " " + e.getStackTrace()[0].getLineNumber());
            }
        }
    }

    /**
     * Looks up the media URL in the Room table and uses the first row's local path. It sets that
     * path on the cached message and refreshes the row on the UI thread. It returns false when the
     * URL has not been downloaded yet. Callers pass keys of messages already added to messagesMap.
     */
    private Boolean applyMediaIfSaved(String mediaURL, String messageKey){
        List<ImMediaUrls> queryResults = database.ImMediaUrlsModel().getImMediaUrls(mediaURL);

        if (queryResults.size() > 0) {
            ImMediaUrls thisMediaUrl = queryResults.get(0);
            final ImMessage thisMessage = currentChannel.messagesMap.get(messageKey);
            thisMessage.setMediaDeviceURL(thisMediaUrl.deviceURL);

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adapter.update(thisMessage);
                }
            });

            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets callers outside this fragment drive the typing indicator. The show and hide methods
     * post to the UI thread.
     */
    public void setTypingIndicator(Boolean visible){
        if(visible){
            showTypingIndicator();
        } else {
            hideTypingIndicator();
        }
    }

    public void showTypingIndicator(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                typingIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideTypingIndicator(){
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                typingIndicator.setVisibility(View.GONE);
            }
        });
    }

    private void showInputBar(){
        inputBar.setVisibility(View.VISIBLE);
    }

    private void hideInputBar(){
        inputBar.setVisibility(View.GONE);
    }

    /**
     * Sends the receipt only while the messenger page is showing; otherwise the key is queued for
     * markPendingAsRead. The Ably path publishes an "add_seen" event. The Firebase path sets
     * seenBy/<userId> to true without touching other readers.
     */
    private void markAsRead(String messageKey){
        if (isMessengerFragmentVisible()) {
            if (user.getUsingAblyMessenger()) {
                try {
                    JsonObject msgToSend = new JsonObject();
                    msgToSend.addProperty("seenBy", Integer.parseInt(this.senderId));
                    msgToSend.addProperty("action", "add_seen");
                    msgToSend.addProperty("key", messageKey);

                    currentChannel.publishAblyData(((InstantMessengerMain) getActivity()).realtime, msgToSend);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                DatabaseReference seenByRef = currentChannel.firebaseMessagesRef.child(messageKey).child("seenBy");
                Map<String, Object> seenByUserNode = new HashMap<String, Object>();
                seenByUserNode.put(this.senderId, true);
                seenByRef.updateChildren(seenByUserNode);
            }
        } else {
            messagesToMarkAsReadWhenMessengerVisible.add(messageKey);
        }
    }

    private Boolean isMessengerFragmentVisible(){
        // The messenger counts as visible only when the view pager is on page 0. Without an
        // attached activity, receipts are queued.
        if(getActivity() != null && ((InstantMessengerMain) getActivity()).viewPager.getCurrentItem() == 0){
            return true;
        } else {
            return false;
        }
    }

    private void markPendingAsRead(){
        // Duplicates are removed, and the list is cleared before looping. markAsRead may add keys
        // back to the list if the page changes, and that would break a loop over the list itself.
        Set<String> messageIds = new HashSet<>(messagesToMarkAsReadWhenMessengerVisible);
        messagesToMarkAsReadWhenMessengerVisible.clear();
        for(String messageKey : messageIds){
            markAsRead(messageKey);
        }
    }

    public void viewPagerPageChanged(){
        // Called when the pager page changes; pending receipts go out only when the messenger page
        // is the one showing.
        if(isMessengerFragmentVisible()){
            markPendingAsRead();
        }
    }

    @Override
    public void onStop(){
        // Detaches both Firebase listeners while the fragment is not visible; onStart attaches
        // them again.
        removeTypingObserver();
        removeMessagesObserver();
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // Releases the shared database instance as well as the listeners, so database work from
        // later download callbacks depends on the instance being recreated.
        PTDDatabase.destroyInstance();
        removeTypingObserver();
        removeMessagesObserver();
        super.onDestroy();
    }
}
