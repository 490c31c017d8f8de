/*
 * Room entity that maps a remote media URL to its content type and the path of the local copy. The
 * id is generated on insert, so one URL can have several rows.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/** A downloaded media file: its remote URL, content type and the path of the copy on the device. */
@Entity(tableName = "im_media_urls")
public class ImMediaUrls {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String url;
    public String contentType;
    public String deviceURL;

    public ImMediaUrls(String url, String contentType, String deviceURL) {
        this.url = url;
        this.contentType = contentType;
        this.deviceURL = deviceURL;
    }
}
