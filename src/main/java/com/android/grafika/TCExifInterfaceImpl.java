package com.android.grafika;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * TCExifInterface over the platform's ExifInterface, which already has its four members.
 */
public class TCExifInterfaceImpl extends ExifInterface implements TCExifInterface {
    public TCExifInterfaceImpl(String filename) throws IOException {
        super(filename);
    }
}
