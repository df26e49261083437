/*
 * Turns a file path into a Uri: either a plain file Uri, or a content Uri from this app's
 * FileProvider authority, which throws IllegalArgumentException for paths outside its configured
 * roots.
 */
package com.telvevel.timephotovideo;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class Tools {
    public static Uri FilePathToUriOld(Context context,String path){
        return Uri.fromFile(new File(path));
    }
    public static Uri FilePathToUriNew(Context context,String path){
        return FileProvider.getUriForFile(
                context,
                "com.telvevel.timephotovideo.fileprovider",
                new File(path));
    }
}
