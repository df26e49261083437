package com.telvevel.timephotovideo;

/**
 * One photo of an album: its media store id and file path.
 */
public class PhonePhoto {
    private final long id;
    private final String photoUri;

    public PhonePhoto(long id, String photoUri) {
        this.id = id;
        this.photoUri = photoUri;
    }

    public long getId() {
        return id;
    }

    /**
     * The photo's file path.
     */
    public String getPhotoUri() {
        return photoUri;
    }
}
