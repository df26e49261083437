package com.telvevel.timephotovideo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the device's photo albums from the media store.
 */
public class DeviceImageManager {
    private DeviceImageManager() {
    }

    /**
     * Groups every photo by its bucket (its folder where the store gives no bucket id), newest
     * first, and hands the albums to the listener; onError when the store gives no cursor or fails.
     */
    public static void getPhoneAlbums(Context context, OnPhoneImagesObtained listener) {
        String[] projection = {MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN};
        Map<String, PhoneAlbum> albums = new LinkedHashMap<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            if (cursor == null) {
                listener.onError();
                return;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                String bucketId = cursor.getString(1);
                String name = cursor.getString(2);
                String folder = new File(path).getParent();
                String key = bucketId != null ? bucketId : folder;
                PhoneAlbum album = albums.get(key);
                if (album == null) {
                    album = new PhoneAlbum(key, name != null ? name : new File(folder).getName());
                    albums.put(key, album);
                }
                album.getAlbumPhotos().add(new PhonePhoto(path));
            }
        } catch (Exception e) {
            listener.onError();
            return;
        }
        listener.onComplete(new Vector<>(albums.values()));
    }
}
