/*
 * Declares reading tags as strings or as ints with a default, writing string tags, and saving
 * them.
 */
package com.android.grafika;

import java.io.IOException;

public interface TCExifInterface {
    String getAttribute(String tag);
    public int getAttributeInt(String tag, int defaultValue);
    public void setAttribute(String tag, String value);
    public void saveAttributes() throws IOException;
}
