/*
 * Callback that receives either the loaded phone albums or a bare failure notice.
 */
package com.telvevel.timephotovideo;

import java.util.Vector;

public interface OnPhoneImagesObtained {
     void onComplete(Vector<PhoneAlbum> albums);
     void onError();
}
