/*
 * Holds one chat message for the list and tells the row holders what kind it is through its URLs.
 * A set photoURL marks a photo and a set videoURL marks a video, and mediaDeviceURL is the local
 * file either kind uses once downloaded. Setters fill the message from the transport, and
 * getImageUrl and getVideoMediaUrl turn the three URLs into what a row should display.
 */
package com.taldarel.support.instantMessenger;

import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;

/**
 * One shown message: text, photo or video. The id is the database or Ably key, and media is shown
 * from the device copy (mediaDeviceURL) once it has been downloaded.
 */
public class ImMessage implements MessageContentType.Image {
    private ImAuthor author;
    private String key;
    private String text;
    private String photoURL;
    private String videoURL;
    /**
     * One local path serves both photos and videos, and which getter exposes it depends on whether
     * photoURL or videoURL is set.
     */
    private String mediaDeviceURL;
    private Date createdAt;
    /**
     * These are boxed but default to false. The row holders unbox them, so setting either one to
     * null would throw when the row is bound.
     */
    private Boolean seenByCounterparty = false;
    private Boolean forGroupChannel = false;

    public ImMessage(ImAuthor author) {
        this.author = author;
    }

    /**
     * Takes whole seconds as text, trims surrounding spaces and multiplies by 1000 for the
     * millisecond Date. For example, " 90 " becomes 90000 ms after the epoch. Empty or non-numeric
     * text throws NumberFormatException.
     */
    public static Date timestampStringToDate(String seconds) {
        return new Date(Long.parseLong(seconds.trim()) * 1000L);
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public ImAuthor getUser() {
        return author;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    /** Null for non-photos, "NOTSET" (loading) until the device copy exists. */
    @Override
    public String getImageUrl() {
        // photoURL is only tested for null and its value is never returned. Rows load the device
        // path or the "NOTSET" marker instead of the remote address.
        if (photoURL == null) {
            return null;
        }
        return mediaDeviceURL != null ? mediaDeviceURL : "NOTSET";
    }

    public String getVideoMediaUrl() {
        // This is null for non-videos, and also null for a video whose device copy is not yet
        // recorded. The video rows show that second case as loading.
        return videoURL != null ? mediaDeviceURL : null;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public Boolean getSeenByCounterparty() {
        return seenByCounterparty;
    }

    public void setSeenByCounterparty(Boolean seenByCounterparty) {
        this.seenByCounterparty = seenByCounterparty;
    }

    public Boolean getForGroupChannel() {
        return forGroupChannel;
    }

    public void setForGroupChannel(Boolean forGroupChannel) {
        this.forGroupChannel = forGroupChannel;
    }

    public String getMediaDeviceURL() {
        return mediaDeviceURL;
    }

    public void setMediaDeviceURL(String mediaDeviceURL) {
        this.mediaDeviceURL = mediaDeviceURL;
    }

    /**
     * Accepts the same seconds-as-text format as timestampStringToDate and throws on the same bad
     * input.
     */
    public void setCreatedAtFromTimestampString(String seconds) {
        createdAt = timestampStringToDate(seconds);
    }
}
