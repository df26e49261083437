package com.telvevel.timephotovideo;

/**
 * One photo of an album.
 */
public class PhonePhoto {
    private final String photoUri;

    public PhonePhoto(String photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * The photo's file path.
     */
    public String getPhotoUri() {
        return photoUri;
    }
}
