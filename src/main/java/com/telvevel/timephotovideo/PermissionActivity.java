/*
 * Acts as the launch gate. On API 23 and up it requests storage-reading permission along with any
 * optional network permissions not yet granted, then forwards to MainTabActivity, carrying any
 * share action, type and streams from the starting intent. Missing must permissions are put first
 * in the request and counted, so the results can be checked by index. If any of them is denied, a
 * non-cancelable dialog offers the app's settings page, and the activity finishes when the dialog
 * closes. Below API 23 it forwards at once.
 */
package com.telvevel.timephotovideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity {
    private List<String> PermissionsNeedToRequest = null;
    /**
     * Counts the must permissions at the front of PermissionsNeedToRequest;
     * isAllMustPermissionsAllowed reads this many results from the start.
     */
    private int PermissionsMustToRequestNumber=0;
    String[] PermissionsMust = {"android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * These are requested when missing, but denying them does not block entry.
     */
    String[] PermissionsNotMust = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"};

    int PERMISSION_REQUEST_STORAGE = 201892701;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 24) {
            // An empty VmPolicy has no checks and replaces the process policy, including the file
            // Uri exposure check that apps targeting API 24 and up get by default, so file Uris
            // like those from Tools.FilePathToUriOld are not flagged.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // 　new　API(23)か判定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStorage();
        } else {
            EnterMainActivity();
        }
    }

    void EnterMainActivity() {
        // The no-animation flag here and overridePendingTransition(0, 0) below hide the hand-off,
        // and finish removes this activity from the back stack.
        Intent intent = new Intent(this, MainTabActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            // check for intent from others apps
            Intent otherAppIntent = this.getIntent();
            // Action and type are copied as they are. For ACTION_SEND one stream Uri is forwarded,
            // and for ACTION_SEND_MULTIPLE a Uri list. Any failure here is swallowed, so the main
            // screen still opens, just without the shared data.
            if (otherAppIntent != null) {
                String otherAppAction = otherAppIntent.getAction();
                intent.setAction(otherAppAction);
                intent.setType(otherAppIntent.getType());
                if (Intent.ACTION_SEND.equals(otherAppAction)) {
                    // 単一のファイルを共有する場合
                    Parcelable uri = otherAppIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(otherAppAction)) {
                    // 複数のファイルを共有する場合
                    ArrayList<Uri> uris = otherAppIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
            }
        } catch (Exception ex) {
        }
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void requestStorage() {
        PermissionsNeedToRequest = new ArrayList<String>();
        PermissionsMustToRequestNumber = 0;
        // Must permissions are collected before optional ones; this order lets the result check
        // read the first PermissionsMustToRequestNumber entries as the must results.
        for (String str:PermissionsMust){
            if (ActivityCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED) {
                PermissionsMustToRequestNumber++;
                PermissionsNeedToRequest.add(str);
            }
        }
        for (String str:PermissionsNotMust) {
            if (ActivityCompat.checkSelfPermission(this, str) != PackageManager.PERMISSION_GRANTED)
                PermissionsNeedToRequest.add(str);
        }
        // With nothing missing, the request is skipped and the main screen opens directly.
        if (PermissionsNeedToRequest.size()>0)
            requestStoragePermission();
        else
            EnterMainActivity();
    }

    private void requestStoragePermission() {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(this, PermissionsNeedToRequest.toArray(new
                            String[PermissionsNeedToRequest.size()]),
                    PERMISSION_REQUEST_STORAGE);

    }

    private boolean isPermissionMust(String per){
        boolean bMatch = false;
        for(int i=0;i<PermissionsMust.length;i++){
            // Matching ignores case.
            if (per.equalsIgnoreCase(PermissionsMust[i])){
                bMatch=true;
                break;
            }
        }
        return bMatch;
    }
    /**
     * Fallback check by name: a denied result blocks only if its permission is in PermissionsMust,
     * and empty arrays count as allowed.
     */
    private boolean isAllMustPermissionsAllowedEx(String[] permissions,int []grantResults) {
        if (permissions.length==0)
            return true;
        for (int i=0; i<permissions.length;i++){
            if (!(grantResults[i]== PackageManager.PERMISSION_GRANTED)) {// only not allowed
                if (isPermissionMust(permissions[i]))
                    return false;
            }
        }
        return true;
    }

    /**
     * bDenied is set when a must result is denied, and the method returns its negation.
     */
    private boolean isAllMustPermissionsAllowed(String[] permissions,int []grantResults) {
        try {
            // When no must permission was missing, denials of optional ones never block.
            if (PermissionsMustToRequestNumber == 0)
                return true;
            boolean bDenied = false;
            // the must permissions were requested first, so their results come first
            for (int i = 0; i < PermissionsMustToRequestNumber; i++) {
                // If the result array is shorter than the must count, as with empty arrays, the
                // index throws and the name-based check decides instead, which returns true for
                // empty arrays.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    bDenied = true;
                    break;
                }
            }
            return !bDenied;
        }
        catch (Exception ex){
            return isAllMustPermissionsAllowedEx(permissions,grantResults);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            boolean allowed = isAllMustPermissionsAllowed(permissions, grantResults);
            if (allowed) {
                EnterMainActivity();
            } else {
                // Permission request was denied.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                // Both buttons dismiss the dialog and the dismiss listener finishes this activity,
                // so after a denial this screen always closes; the positive button first starts
                // the settings page, and nothing checks the permissions again on return.
                alertDialog.setCancelable(false);
                alertDialog.setTitle(R.string.string_permission_title);
                alertDialog.setMessage(R.string.string_permission_message);
                alertDialog.setPositiveButton(R.string.string_permission_enable,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
// 設定画面へ遷移
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package: Uri with this app's name opens the details page for this app.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        // OK button press
                        dialog.dismiss();
                    }});
                alertDialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,int which){
                        dialog.dismiss();
                    }});
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        finish();
                    } });
                alertDialog.show();

            }
        }
    }
}
