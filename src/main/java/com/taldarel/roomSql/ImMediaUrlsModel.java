/*
 * Room DAO for the media-URL table: it inserts a row and lists every row stored for an exact URL,
 * giving an empty list when there are none.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

/** Access to the im_media_urls table. */
@Dao
public interface ImMediaUrlsModel {
    @Insert
    void addImMediaUrls(ImMediaUrls imMediaUrls);

    @Query("SELECT * FROM im_media_urls WHERE url = :url")
    List<ImMediaUrls> getImMediaUrls(String url);
}
