package com.telvevel.timephotovideo;

import java.util.Vector;

/**
 * A photo album (media store bucket): its photos newest first, the newest as its cover.
 */
public class PhoneAlbum {
    private final String id;
    private final String name;
    private final Vector<PhonePhoto> albumPhotos = new Vector<>();

    public PhoneAlbum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverUri() {
        return albumPhotos.isEmpty() ? null : albumPhotos.get(0).getPhotoUri();
    }

    public Vector<PhonePhoto> getAlbumPhotos() {
        return albumPhotos;
    }
}
