package com.telvevel.timephotovideo;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class Tools {
    public static Uri FilePathToUriOld(Context context,String path){
        Uri uri = null;
        File file = new File(path);
        uri = Uri.fromFile(file);
        return uri;
    }
    public static Uri FilePathToUriNew(Context context,String path){
        Uri uri = null;
        File file = new File(path);
        uri = FileProvider.getUriForFile(
                context,
                "com.telvevel.timephotovideo.fileprovider",
                file);
        return uri;
    }
}
