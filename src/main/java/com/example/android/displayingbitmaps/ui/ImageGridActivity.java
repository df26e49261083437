/*
 * Hosts the image grid fragment and runs two settings dialogs for the stamp drawn on photos: a
 * text dialog (font, color, size, position, date format, custom text, edge mode, alphas,
 * background color) and a logo dialog (size, opacity, position). Every choice is written at once
 * to default SharedPreferences and, for alphas, colors and logo data, also into
 * ImageDetailActivity's static fields. The text dialog is built once per resume by FontSetting,
 * which fills its spinners through _FontSetting and _FontSettingSlow, the latter only after the
 * font map has been enumerated. A logo picked from the gallery comes back through
 * onActivityResult, is decoded at reduced size, stored as Base64 PNG in preferences and
 * pre-blended with the chosen opacity.
 */
package com.example.android.displayingbitmaps.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.qqtheme.framework.picker.ColorPicker;

import com.example.android.displayingbitmaps.util.ImageResizer;
import com.example.android.displayingbitmaps.util.Utils;
import com.telvevel.timephotovideo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FragmentActivity that hosts {@link ImageGridFragment} and the text and logo settings dialogs.
 */
public class ImageGridActivity extends FragmentActivity {

    /**
     * Text size in the same units as the size spinner entries (20 to 100); 60 is the "medium"
     * entry, so RestoreFontSetting lands on index 2.
     */
    public static final float DEFAULT_FONTSIZE = 60.0f;
    /**
     * Stored format key: "systema" means a system date-time format, followed by date style and
     * time style codes passed to DateFormat.getDateTimeInstance; 2 is DateFormat.MEDIUM for both
     * parts. It is entry 1 of the format list, which RestoreFontSetting relies on.
     */
    public static final String DEFAULT_TIMEFORMAT = "systema;2;2";
    /**
     * The six POSITION values equal the indexes of the text position spinner entries, so a spinner
     * index is stored directly as a position and read back as a selection.
     */
    public static final int POSITION_BOTTOMRIGHT = 0;
    public static final int POSITION_BOTTOMCENTER = 1;
    public static final int POSITION_BOTTOMLEFT = 2;
    public static final int POSITION_TOPRIGHT = 3;
    public static final int POSITION_TOPCENTER = 4;
    public static final int POSITION_TOPLEFT = 5;
    private static final String TAG = "ImageGridActivity";
    /**
     * Custom stamp text kept static so it is shared across instances; loaded from preferences in
     * onResume and updated by set_customText as the user types.
     */
    public static String s_customText = "";
    /**
     * Taken from the launching intent's "album_folder" extra; null when the extra is absent.
     */
    private String album_folder;
    private float _textSize = DEFAULT_FONTSIZE;
    private String _textFont = "";
    private int _textColor = Color.WHITE;
    private int _textPosition = POSITION_BOTTOMRIGHT;
    private String _textFormat = DEFAULT_TIMEFORMAT;
    /**
     * Font map keyed by font path or asset name, with a display name as value. Null until the
     * background enumeration in FontSetting finishes, and kept afterwards so later dialogs skip
     * the enumeration.
     */
    private HashMap<String, String> _fonts = null;
    /**
     * True while the current _timeDlg was built during this resume; onPause clears it so the
     * dialog and its views are rebuilt on the next resume.
     */
    private boolean hasInitFontSettingDlg = false;
    private AlertDialog _timeDlg = null;
    /**
     * Logo preview and delete button from the text dialog, stored by its show listener so
     * onActivityResult can refresh them after the gallery picker returns. Both are null until the
     * dialog has been shown once.
     */
    private ImageView g_logoImageView = null;
    private Button g_logoDeleteBtn = null;

    /**
     * A name starting with "fonts/" is loaded from the app's assets and any other name is treated
     * as a file path. Any exception, such as a missing or unreadable file, yields null, which
     * callers pass to setTypeface to fall back to the default face.
     */
    public static Typeface MyTypefaceCreateFromFile(String FontName, Context context) {
        Typeface mTypeface = null;
        try {
            if (FontName.startsWith("fonts/")) {
                mTypeface = Typeface.createFromAsset(context.getAssets(), FontName);
            } else {
                mTypeface = Typeface.createFromFile(FontName);
            }

        } catch (Exception err) {
            return null;
        }
        return mTypeface;
    }

    /**
     * Returns an index into the four edge-mode labels built in _FontSetting, defaulting to 0, the
     * first label.
     */
    public static int readTextEdgeMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getInt("TextEdgeMode", 0);
    }

    /**
     * commit writes synchronously, so a reader on another screen sees the new mode right away.
     */
    public static void saveTextEdgeMode(int edgeMode, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("TextEdgeMode", edgeMode);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar exists only from Honeycomb on, so older platforms skip the action bar
        // setup.
        if (Utils.hasHoneycomb()) {
            final ActionBar actionBar = getActionBar();

            // Hide title text and set home as up
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Stored for getAlbum_folder callers.
        setAlbum_folder(intent.getStringExtra("album_folder"));
        // Set ImageGridFragment as the main content of the activity
        FragmentManager sfm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment under this tag
        // itself, so adding one again would stack a second grid on top.
        if (sfm.findFragmentByTag(TAG) == null) {
            FragmentTransaction transaction = sfm.beginTransaction();
            transaction.add(android.R.id.content, new ImageGridFragment(), TAG);
            transaction.commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Settings are reloaded on every resume because another screen may have changed the same
        // preferences while this one was paused.
        _textSize = readTextSize(this);
        _textFont = readTextFont(this);
        _textColor = readTextColor(this);
        _textPosition = readTextPosition(this);
        _textFormat = readTextFormat(this);
        s_customText = readCustomText(this);
        // Refreshes the static stamp state, including the decoded logo, before the dialog is built
        // so the dialog shows current values.
        loadStampSettings(this);

        // Building the dialog here lets its fonts start loading before the user opens it;
        // showTimeSettingDlg builds it on demand if this has not run.
        if (hasInitFontSettingDlg == false) {
            FontSetting();
            hasInitFontSettingDlg = true;
        }
    }

    /**
     * Loads the stamp settings shared through ImageDetailActivity's statics from preferences, for
     * every screen that stamps, whichever way the user came.
     */
    public static void loadStampSettings(Context context) {
        // Every value is copied into ImageDetailActivity's statics, which are the shared state the
        // stamping code and both dialogs read and write.
        ImageDetailActivity.s_textAlpha = readTextAlpha(context);
        ImageDetailActivity.s_backgroundAlpha = readBackgroundAlpha(context);
        ImageDetailActivity.s_backgroundColor = readBackgroundColor(context);
        // Text alpha is stored as a full ARGB int with only the alpha byte used. The shadow gets
        // half that alpha: text alpha 255 gives a shadow alpha of 127.
        int alpha = (ImageDetailActivity.s_textAlpha >> 24) & 0xff;
        alpha = alpha / 2;
        ImageDetailActivity.s_textShadowAlpha = Color.argb(alpha, 0, 0, 0);
        ImageDetailActivity._logoPosition = readLogoPosition(context);

        ImageDetailActivity.s_watermarkSize = readLogoSize(context);
        // A corrupt stored image or a failed copy leaves the earlier logo fields in place; the
        // exception is swallowed so the other settings above still take effect.
        try {
            ImageDetailActivity.g_selectedLogoImage = readLogoImage(context);
            ImageDetailActivity.g_logoAlpha = readLogoOpacity(context);
            // The opacity-blended copy is made once here rather than on every stamp; at full
            // opacity it is the same bitmap object.
            ImageDetailActivity.g_selectedLogoImageWithAlpha = createBitmapWithAlpha(ImageDetailActivity.g_selectedLogoImage, ImageDetailActivity.g_logoAlpha);
            // Incremented on each logo change, here, in onActivityResult, after an opacity change
            // and on delete.
            ++ImageDetailActivity.g_logoImageFlag;
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Forces a fresh dialog, with fresh views bound to current settings, on the next resume.
        hasInitFontSettingDlg = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button configured in onCreate just closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the text dialog if this resume has not built it yet, so _timeDlg is non-null before
     * show.
     */
    public void showTimeSettingDlg() {
        if (hasInitFontSettingDlg == false) {
            FontSetting();
            hasInitFontSettingDlg = true;
        }

        _timeDlg.show();
    }

    /**
     * Request code 0x65 is the one onActivityResult checks to recognise the picked logo.
     */
    private void SelectLogoImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);// 选取图片
        intent.setType("image/*");//相片类型
        startActivityForResult(intent, 0x65);
    }

    /**
     * Two-pass decode: the first pass reads only the image bounds, the second decodes with a
     * power-of-two sample size. Each pass opens its own stream because the first one is consumed.
     */
    private Bitmap decodeUri(Uri selectedimage) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try (InputStream in = this.getContentResolver().openInputStream(selectedimage)) {
            BitmapFactory.decodeStream(in, null, o);
        }

        final int REQUIRED_SIZE = 640;

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        // Halves until the next halving would drop either side below 640. A 4000x3000 image halves
        // to 2000x1500 (scale 2), then 1000x750 (scale 4); the next step would give 500x375, so it
        // stops with scale 4 and decodes about 1000x750. An image already under 1280 on a side
        // keeps scale 1.
        while (true) {
            if ((width_tmp / 2) < REQUIRED_SIZE
                    || (height_tmp / 2) < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();

        o2.inSampleSize = scale;
        try (InputStream in = this.getContentResolver().openInputStream(selectedimage)) {
            return BitmapFactory.decodeStream(in, null, o2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the logo picker result is handled; other request codes are left to the superclass.
        if (requestCode == 0x65) {
            // Check which request we're responding to

            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The Intent's data Uri identifies the picked image.
                Uri selectedImage = data.getData();
                // First attempt: resolve the content Uri to a file path through the MediaStore
                // DATA column and decode from that path at up to 640x640.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Bitmap yourSelectedImage = null;
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor == null) {
                        return;
                    }
                    // The cursor is closed here on success and in the catch block on failure, so
                    // it is closed on both paths.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    yourSelectedImage = ImageResizer.decodeSampledBitmapFromFile(picturePath, 640, 640, null, this);
                } catch (Exception ex) {
                    if (cursor != null)
                        cursor.close();
                }
                // A null bitmap or any exception above, for example when the Uri has no file path,
                // leads to decoding straight from the content stream.
                if (yourSelectedImage == null) {
                    //Image add failed, so we try again
                    try {
                        yourSelectedImage = decodeUri(selectedImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // When both decodes fail nothing changes: the old logo, preview and stored image
                // stay as they were.
                if (yourSelectedImage != null) {
                    ImageDetailActivity.g_selectedLogoImage = yourSelectedImage;
                    // The blended copy is rebuilt with the current opacity so the new logo is
                    // stamped at the chosen transparency.
                    ImageDetailActivity.g_selectedLogoImageWithAlpha = createBitmapWithAlpha(ImageDetailActivity.g_selectedLogoImage, ImageDetailActivity.g_logoAlpha);
                    ++ImageDetailActivity.g_logoImageFlag;

                    // The views used here are the ones kept in fields by the settings dialog's
                    // show listener, so the preview updates after the picker returns. A screen
                    // recreated meanwhile has not shown the dialog, and only stores the logo.
                    if (g_logoImageView != null) {
                        g_logoImageView.setImageBitmap(ImageDetailActivity.g_selectedLogoImage);
                        g_logoDeleteBtn.setVisibility(View.VISIBLE);
                    }
                    // Persisted last, so the next loadStampSettings call restores this logo.
                    saveLogoImage(ImageDetailActivity.g_selectedLogoImage, ImageGridActivity.this);
                }

            }
        }
    }

    /**
     * Builds a new logo dialog on each call, so its controls always start from the current static
     * values. It is opened from the text dialog's "more" button.
     */
    public void showLogoSettingDlg() {

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_logo_setting, (ViewGroup) findViewById(R.id.dialog_logo_setting_view));

        AlertDialog dlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.logo_settings).setView(layout).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();

        // Widens the dialog to the full screen width while keeping its content height.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dlg.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dlg.getWindow().setAttributes(lp);

        SeekBar seekBarSize = (SeekBar) layout.findViewById(R.id.seekbar_adjustlogosize);
        // Maps logo size to slider progress, the inverse of the listener below: size 1.0 gives
        // (0.75 * 2 / 3) * 25 = 12.5, truncated to 12.
        seekBarSize.setProgress((int) (((ImageDetailActivity.s_watermarkSize - 0.25f) * 2.0f / 3.0f) * 25));
        seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress step adds 0.06 to a base of 0.25: progress 0 gives 0.25, progress
                // 12 gives 0.97, progress 25 gives 1.75. The size is saved on every change,
                // including while dragging.
                ImageDetailActivity.s_watermarkSize = (float) 0.25 + progress * (1.0f / 25) * 1.5f;
                ImageGridActivity.this.saveLogoSize(ImageDetailActivity.s_watermarkSize, ImageGridActivity.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar seekBarAlpha = (SeekBar) layout.findViewById(R.id.seekbar_adjustlogoopacity);
        // Opacity is a 0 to 1 float shown as a percentage, so 0.5 gives progress 50.
        seekBarAlpha.setProgress((int) (ImageDetailActivity.g_logoAlpha * 100));
        seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Opacity is applied only when the drag ends, because each change recopies the whole
            // logo bitmap in createBitmapWithAlpha.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ImageDetailActivity.g_logoAlpha = (float) seekBar.getProgress() * 0.01f;
                ImageGridActivity.this.saveLogoOpacity(ImageDetailActivity.g_logoAlpha, ImageGridActivity.this);
                ImageDetailActivity.g_selectedLogoImageWithAlpha = createBitmapWithAlpha(ImageDetailActivity.g_selectedLogoImage, ImageDetailActivity.g_logoAlpha);
                ++ImageDetailActivity.g_logoImageFlag;
            }
        });

        Spinner spinnerlogoposition = (Spinner) layout.findViewById(R.id.logoposition_spinner);
        final List<String> objectslogoposition = new ArrayList<String>();

        // Entry 0 is "auto"; the other entries follow the POSITION constant order, shifted up by
        // one.
        objectslogoposition.add(getString(R.string.string_auto));
        objectslogoposition.add(getString(R.string.bottomright));
        objectslogoposition.add(getString(R.string.bottomcenter));
        objectslogoposition.add(getString(R.string.bottomleft));
        objectslogoposition.add(getString(R.string.topright));
        objectslogoposition.add(getString(R.string.topcenter));
        objectslogoposition.add(getString(R.string.topleft));

        FontPositionArrayAdapter dataAdapterlogoposition = new FontPositionArrayAdapter(this, android.R.layout.simple_spinner_item, objectslogoposition);
        dataAdapterlogoposition.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerlogoposition.setAdapter(dataAdapterlogoposition);

        // Stored -1 (auto, also the default) selects entry 0; position 0 (bottom right) selects
        // entry 1.
        spinnerlogoposition.setSelection(ImageDetailActivity._logoPosition + 1);

        spinnerlogoposition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // Undoes the shift above, so "auto" is stored as -1 and the other entries as
                    // POSITION values.
                    ImageGridActivity.this.set_logoPosition(position - 1);

                } catch (Exception err) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dlg.show();

    }

    /**
     * Updates both the static used for stamping and preferences, so the choice is live and
     * survives a restart.
     */
    public void set_logoPosition(int logoPosition) {
        ImageDetailActivity._logoPosition = logoPosition;
        saveLogoPosition(logoPosition, this);
    }

    /**
     * Returns null for a missing logo and the same bitmap at full opacity; otherwise a new bitmap
     * with alpha scaled. Alpha 0.5 becomes colorAlpha 127.
     */
    private static Bitmap createBitmapWithAlpha(Bitmap bitmap, float alpha) {
        if (bitmap == null) {
            return null;
        }
        if (alpha == 1.0f) {
            return bitmap;
        }
        int colorAlpha = (int) (255 * alpha);
        return adjustOpacity(bitmap, colorAlpha);
    }

    /**
     * DST_IN keeps each destination pixel and multiplies its alpha by the drawn color's alpha, so
     * opacity 127 roughly halves every pixel's alpha. The ARGB_8888 copy is needed because the
     * source may be immutable or have no alpha channel.
     */
    private static Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }

    /**
     * The logo is kept as a Base64 PNG string in preferences; PNG is lossless, so the quality
     * argument has no effect. A null bitmap stores an empty string, which readLogoImage reads back
     * as no logo.
     */
    private void saveLogoImage(Bitmap bitmap, Context context) {

        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("LogoImage", encoded);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
            editor.putString("LogoImage", "");
            editor.apply();
        }
    }

    /**
     * Any non-empty value is decoded; the result is null if the bytes do not form an image.
     */
    private static Bitmap readLogoImage(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String encoded = prefs.getString("LogoImage", "");
        if (!encoded.equalsIgnoreCase("")) {
            byte[] bytearray = Base64.decode(encoded, Base64.DEFAULT);
            Bitmap bitmapLogo = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length);
            return bitmapLogo;
        }

        return null;
    }

    private void saveLogoSize(Float LogoSize, Context context) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putFloat("LogoSize", LogoSize);
        editor.apply();
    }

    private static Float readLogoSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Default size 1.0, which the size slider shows as progress 12.
        return prefs.getFloat("LogoSize", 1.00f);
    }

    private void saveLogoOpacity(Float LogoOpacity, Context context) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putFloat("LogoOpacity", LogoOpacity);
        editor.apply();
    }

    private static Float readLogoOpacity(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Default full opacity, for which createBitmapWithAlpha returns the logo unchanged.
        return prefs.getFloat("LogoOpacity", 1.00f);
    }

    private void saveLogoPosition(int Position, Context context) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("logoPosition", Position);
        editor.apply();
    }

    private static int readLogoPosition(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Default -1 selects "auto" in the logo position spinner.
        return prefs.getInt("logoPosition", -1);
    }

    /**
     * Builds the text settings dialog and wires its controls. The views are found in the layout
     * passed to every helper, so the same inflated layout must go to _FontSetting,
     * _FontSettingSlow and RestoreFontSetting.
     */
    private void FontSetting() {

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_text_setting, (ViewGroup) findViewById(R.id.dialog_text_setting_view));

        // The restore button gets a null listener here and a real one in onShow, because an
        // AlertDialog button's own handler dismisses the dialog after calling its listener.
        _timeDlg = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.timesetting_menu).setView(layout).setNegativeButton(R.string.restore, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();

        _timeDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(_timeDlg.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        _timeDlg.getWindow().setAttributes(lp);
        // Runs on every show, because the dialog's buttons exist only once it is shown and the
        // logo views must reflect the current logo each time.
        _timeDlg.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The restore button must not close the dialog
                Button b = _timeDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Replacing the button's View listener bypasses the dialog's dismissing handler,
                // so restore resets the controls while the dialog stays open.
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        RestoreFontSetting(layout);
                    }
                });

                EditText editText = (EditText) layout.findViewById(R.id.custom_editText);
                // The text is set before the watcher is attached on the first show, so filling the
                // field does not count as a user edit.
                editText.setText(s_customText);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        ImageGridActivity.this.set_customText(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                Button importLogoBtn = (Button) layout.findViewById(R.id.importlogo_link);
                ImageView logoImageView = (ImageView) layout.findViewById(R.id.logo_imageView);
                // Kept in fields for onActivityResult, which updates the preview once the picker
                // returns.
                ImageGridActivity.this.g_logoImageView = logoImageView;
                Button logoDeleteBtn = (Button) layout.findViewById(R.id.logo_deleteBtn);
                ImageGridActivity.this.g_logoDeleteBtn = logoDeleteBtn;
                logoDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting stores an empty logo, clears both bitmaps used for stamping and
                        // hides the button until a new logo is picked.
                        ImageGridActivity.this.saveLogoImage(null, ImageGridActivity.this);
                        ImageDetailActivity.g_selectedLogoImage = null;
                        ImageDetailActivity.g_selectedLogoImageWithAlpha = null;
                        logoImageView.setImageBitmap(null);
                        ++ImageDetailActivity.g_logoImageFlag;
                        logoDeleteBtn.setVisibility(View.INVISIBLE);
                    }
                });
                // Shows the delete button only when there is a logo to delete.
                if (ImageDetailActivity.g_selectedLogoImage != null) {
                    logoImageView.setImageBitmap(ImageDetailActivity.g_selectedLogoImage);
                    logoDeleteBtn.setVisibility(View.VISIBLE);
                } else {
                    logoImageView.setImageBitmap(null);
                    logoDeleteBtn.setVisibility(View.INVISIBLE);
                }
                importLogoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ImageGridActivity.this.SelectLogoImage();
                    }
                });
                Button importLogoMoreBtn = (Button) layout.findViewById(R.id.importlogo_more);
                importLogoMoreBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ImageGridActivity.this.showLogoSettingDlg();
                        // The text dialog is dismissed after the logo dialog is opened, so the
                        // user returns to the photo screen rather than to this dialog.
                        _timeDlg.dismiss();
                    }
                });

            }
        });

        _timeDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Font enumeration runs only while _fonts is null; later builds reuse the map and fill the
        // spinners at once.
        if (_fonts == null) {
            // load
            new AsyncTask<Void, Void, String>() {
                // can use UI thread here
                protected void onPostExecute(final String result) {

                    // onPostExecute runs on the UI thread after doInBackground, so _fonts is set
                    // before _FontSettingSlow reads it.
                    _FontSetting(layout);

                    _FontSettingSlow(layout);

                }

                // automatically done on worker thread (separate from UI thread)
                protected String doInBackground(final Void... args) {

                    // Runs on a worker thread; the spinners are filled in onPostExecute because
                    // views may only be touched on the UI thread. The map is filled before it is
                    // shared, as a resumed screen reads _fonts while this still runs.
                    HashMap<String, String> fonts = FontManager.enumerateFonts();
                    // Both extra entries are added under the same keys the font spinner and
                    // restore code look for.
                    fonts.put("Default font", "Default font");
                    fonts.put("fonts/transist.ttf", "Transistor");
                    _fonts = fonts;
                    return "";
                }
            }.execute();
        } else {
            _FontSetting(layout);

            _FontSettingSlow(layout);
        }
    }

    /**
     * Fills the color, size, position, format, edge mode, alpha and background color controls from
     * the current fields and statics, and gives each a listener that writes the user's choice
     * back. Selections are set before listeners are attached.
     */
    private void _FontSetting(View layout) {

        // Colors are held as decimal strings of ARGB ints, negative since the alpha byte is set,
        // so getPosition can match the stored color's string and parseInt can turn an entry back
        // into a color. The first entry equals Color.WHITE, the default.
        final List<String> colors = new ArrayList<String>();
        colors.add(String.valueOf(0xFFFFFFFF));
        colors.add(String.valueOf(0xFF000000));
        colors.add(String.valueOf(0xFFFF0000));
        colors.add(String.valueOf(0xFF00FF00));
        colors.add(String.valueOf(0xFF0000FF));
        colors.add(String.valueOf(0xFFE74C3C));
        colors.add(String.valueOf(0xFFC0392B));
        colors.add(String.valueOf(0xFF2ECC71));
        colors.add(String.valueOf(0xFF27AE60));
        colors.add(String.valueOf(0xFF3498DB));
        colors.add(String.valueOf(0xFF2980B9));
        colors.add(String.valueOf(0xFF1ABC9C));
        colors.add(String.valueOf(0xFF16A085));
        colors.add(String.valueOf(0xFF9B59B6));
        colors.add(String.valueOf(0xFF8E44AD));
        colors.add(String.valueOf(0xFFF1C40F));
        colors.add(String.valueOf(0xFFF39C12));
        colors.add(String.valueOf(0xFFE67E22));
        colors.add(String.valueOf(0xFFD35400));
        colors.add(String.valueOf(0xFF95A5A6));
        colors.add(String.valueOf(0xFF7F8C8D));
        colors.add(String.valueOf(0xFFECF0F1));
        colors.add(String.valueOf(0xFFBDC3C7));
        colors.add(String.valueOf(0xFF34495E));
        colors.add(String.valueOf(0xFF2C3E50));
        colors.add(String.valueOf(0xFFFFFF00));
        colors.add(String.valueOf(0xFF00FFFF));
        colors.add(String.valueOf(0xFFFF00FF));
        colors.add(String.valueOf(0xFFFF69B4));
        colors.add(String.valueOf(0xFFFF1493));
        colors.add(String.valueOf(0xFF00374A));
        colors.add(String.valueOf(0xFF004D65));
        colors.add(String.valueOf(0xFF016E8F));
        colors.add(String.valueOf(0xFF008CB4));
        colors.add(String.valueOf(0xFF00A1D8));
        colors.add(String.valueOf(0xFF01C7FC));
        colors.add(String.valueOf(0xFF52D6FC));
        colors.add(String.valueOf(0xFF93E3FD));
        colors.add(String.valueOf(0xFFCBF0FF));
        colors.add(String.valueOf(0xFF011D57));
        colors.add(String.valueOf(0xFF012F7B));
        colors.add(String.valueOf(0xFF0042A9));
        colors.add(String.valueOf(0xFF0056D6));
        colors.add(String.valueOf(0xFF0061FE));
        colors.add(String.valueOf(0xFF3A87FE));
        colors.add(String.valueOf(0xFF74A7FF));
        colors.add(String.valueOf(0xFFA7C6FF));
        colors.add(String.valueOf(0xFFD3E2FF));
        colors.add(String.valueOf(0xFF11053B));
        colors.add(String.valueOf(0xFF1A0A52));
        colors.add(String.valueOf(0xFF2C0977));
        colors.add(String.valueOf(0xFF371A94));
        colors.add(String.valueOf(0xFF4D22B2));
        colors.add(String.valueOf(0xFF5E30EB));
        colors.add(String.valueOf(0xFF864FFE));
        colors.add(String.valueOf(0xFFB18CFE));
        colors.add(String.valueOf(0xFFD9C9FE));
        colors.add(String.valueOf(0xFF2E063D));
        colors.add(String.valueOf(0xFF450D59));
        colors.add(String.valueOf(0xFF61187C));
        colors.add(String.valueOf(0xFF7A219E));
        colors.add(String.valueOf(0xFF982ABC));
        colors.add(String.valueOf(0xFFBE38F3));
        colors.add(String.valueOf(0xFFD357FE));
        colors.add(String.valueOf(0xFFE292FE));
        colors.add(String.valueOf(0xFFEFCAFF));
        colors.add(String.valueOf(0xFF3C071B));
        colors.add(String.valueOf(0xFF551029));
        colors.add(String.valueOf(0xFF791A3D));
        colors.add(String.valueOf(0xFF99244F));
        colors.add(String.valueOf(0xFFB92D5D));
        colors.add(String.valueOf(0xFFE63B7A));
        colors.add(String.valueOf(0xFFEE719E));
        colors.add(String.valueOf(0xFFF4A4C0));
        colors.add(String.valueOf(0xFFF9D3E0));
        colors.add(String.valueOf(0xFF5C0701));
        colors.add(String.valueOf(0xFF831100));
        colors.add(String.valueOf(0xFFB51A00));
        colors.add(String.valueOf(0xFFE22400));
        colors.add(String.valueOf(0xFFFF4015));
        colors.add(String.valueOf(0xFFFF6250));
        colors.add(String.valueOf(0xFFFF8C82));
        colors.add(String.valueOf(0xFFFFB5AF));
        colors.add(String.valueOf(0xFFFFDBD8));
        colors.add(String.valueOf(0xFF5A1C00));
        colors.add(String.valueOf(0xFF7B2900));
        colors.add(String.valueOf(0xFFAD3E00));
        colors.add(String.valueOf(0xFFDA5100));
        colors.add(String.valueOf(0xFFFF6A00));
        colors.add(String.valueOf(0xFFFF8648));
        colors.add(String.valueOf(0xFFFFA57D));
        colors.add(String.valueOf(0xFFFFC5AB));
        colors.add(String.valueOf(0xFFFFE2D6));
        colors.add(String.valueOf(0xFF583300));
        colors.add(String.valueOf(0xFF7A4A00));
        colors.add(String.valueOf(0xFFA96800));
        colors.add(String.valueOf(0xFFD38301));
        colors.add(String.valueOf(0xFFFFAB01));
        colors.add(String.valueOf(0xFFFEB43F));
        colors.add(String.valueOf(0xFFFFC777));
        colors.add(String.valueOf(0xFFFFD9A8));
        colors.add(String.valueOf(0xFFFFECD4));
        colors.add(String.valueOf(0xFF563D00));
        colors.add(String.valueOf(0xFF785800));
        colors.add(String.valueOf(0xFFA67B01));
        colors.add(String.valueOf(0xFFD19D01));
        colors.add(String.valueOf(0xFFFDC700));
        colors.add(String.valueOf(0xFFFECB3E));
        colors.add(String.valueOf(0xFFFFD977));
        colors.add(String.valueOf(0xFFFEE4A8));
        colors.add(String.valueOf(0xFFFFF2D5));
        colors.add(String.valueOf(0xFF666100));
        colors.add(String.valueOf(0xFF8D8602));
        colors.add(String.valueOf(0xFFC4BC00));
        colors.add(String.valueOf(0xFFF5EC00));
        colors.add(String.valueOf(0xFFFEFB41));
        colors.add(String.valueOf(0xFFFFF76B));
        colors.add(String.valueOf(0xFFFFF994));
        colors.add(String.valueOf(0xFFFFFBB9));
        colors.add(String.valueOf(0xFFFEFCDD));
        colors.add(String.valueOf(0xFF4F5504));
        colors.add(String.valueOf(0xFF6F760A));
        colors.add(String.valueOf(0xFF9BA50E));
        colors.add(String.valueOf(0xFFC3D117));
        colors.add(String.valueOf(0xFFD9EC37));
        colors.add(String.valueOf(0xFFE4EF65));
        colors.add(String.valueOf(0xFFEAF28F));
        colors.add(String.valueOf(0xFFF2F7B7));
        colors.add(String.valueOf(0xFFF7FADB));
        colors.add(String.valueOf(0xFF263E0F));
        colors.add(String.valueOf(0xFF38571A));
        colors.add(String.valueOf(0xFF4E7A27));
        colors.add(String.valueOf(0xFF669D34));
        colors.add(String.valueOf(0xFF76BB40));
        colors.add(String.valueOf(0xFF96D35F));
        colors.add(String.valueOf(0xFFB1DD8B));
        colors.add(String.valueOf(0xFFCDE8B5));
        colors.add(String.valueOf(0xFFDEEBD4));

        Spinner spinnerColor = (Spinner) layout.findViewById(R.id.color_spinner);
        final FontColorArrayAdapter dataAdapterColor = new FontColorArrayAdapter(this, android.R.layout.simple_spinner_item, colors);
        dataAdapterColor.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerColor.setAdapter(dataAdapterColor);

        // A saved color not found in the list gives getPosition -1.
        spinnerColor.setSelection(dataAdapterColor.getPosition(String.valueOf(_textColor)));

        spinnerColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The selected entry is parsed back to an int; set_textColor saves only when it
                // differs from the current color.
                int color = Integer.parseInt(colors.get(position));
                ImageGridActivity.this.set_textColor(color);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The values are the sizes stored in preferences; the parallel description list below must
        // have the same length and order.
        final List<String> objectsSize = new ArrayList<String>();
        objectsSize.add(String.valueOf(20));
        objectsSize.add(String.valueOf(40));
        objectsSize.add(String.valueOf(60));
        objectsSize.add(String.valueOf(80));
        objectsSize.add(String.valueOf(100));

        final List<String> objectsSizeInfo = new ArrayList<String>();
        objectsSizeInfo.add(getString(R.string.tiny));
        objectsSizeInfo.add(getString(R.string.small));
        objectsSizeInfo.add(getString(R.string.medium));
        objectsSizeInfo.add(getString(R.string.big));
        objectsSizeInfo.add(getString(R.string.huge));

        Spinner spinnerSize = (Spinner) layout.findViewById(R.id.size_spinner);
        FontSizeArrayAdapter dataAdapterSize = new FontSizeArrayAdapter(this, android.R.layout.simple_spinner_item, objectsSize);
        dataAdapterSize.setObjectsDescriptions(objectsSizeInfo);
        dataAdapterSize.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
        spinnerSize.setAdapter(dataAdapterSize);

        // The float size is truncated before lookup, so 60.0 matches the string "60" at index 2.
        spinnerSize.setSelection(dataAdapterSize.getPosition(String.valueOf((int) _textSize)));

        spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                float size = Float.parseFloat(objectsSize.get(position));
                ImageGridActivity.this.set_textSize(size);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The index of each label equals the matching POSITION constant, which both the selection
        // below and the listener rely on.
        final List<String> objectsPosition = new ArrayList<String>();
        objectsPosition.add(getString(R.string.bottomright));
        objectsPosition.add(getString(R.string.bottomcenter));
        objectsPosition.add(getString(R.string.bottomleft));
        objectsPosition.add(getString(R.string.topright));
        objectsPosition.add(getString(R.string.topcenter));
        objectsPosition.add(getString(R.string.topleft));

        Spinner spinnerPosition = (Spinner) layout.findViewById(R.id.position_spinner);

        FontPositionArrayAdapter dataAdapterPosition = new FontPositionArrayAdapter(this, android.R.layout.simple_spinner_item, objectsPosition);
        dataAdapterPosition.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerPosition.setAdapter(dataAdapterPosition);

        spinnerPosition.setSelection(_textPosition);

        spinnerPosition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ImageGridActivity.this.set_textPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each entry is a stored key: "None", "systema;date;time" or "systemd;date" with
        // DateFormat style codes, or a SimpleDateFormat pattern. The list order fixes spinner
        // indexes, and DEFAULT_TIMEFORMAT must stay at index 1 for RestoreFontSetting.
        final List<String> _timeFormats = new ArrayList<String>();
        _timeFormats.add("None");
        _timeFormats.add("systema;2;2");
        _timeFormats.add("systema;3;3");
        _timeFormats.add("systema;1;1");
        _timeFormats.add("systema;0;0");
        _timeFormats.add("systemd;1");
        _timeFormats.add("systemd;0");
        _timeFormats.add("systemd;2");
        _timeFormats.add("systemd;3");
        _timeFormats.add("MM/dd/yyyy HH:mm:ss");
        _timeFormats.add("MM/dd/yyyy HH:mm");
        _timeFormats.add("MM/dd/yyyy");
        _timeFormats.add("dd/MM/yyyy HH:mm:ss");
        _timeFormats.add("dd/MM/yyyy HH:mm");
        _timeFormats.add("dd/MM/yyyy");
        _timeFormats.add("yyyy-MM-dd HH:mm:ss");
        _timeFormats.add("yyyy-MM-dd HH:mm");
        _timeFormats.add("yyyy-MM-dd");
        _timeFormats.add("yyyy/MM/dd HH:mm:ss");
        _timeFormats.add("yyyy/MM/dd HH:mm");
        _timeFormats.add("yyyy/MM/dd");
        _timeFormats.add("dd MMM yyyy  hh:mm:ss a");
        _timeFormats.add("MM/dd/yy hh:mmaa");
        _timeFormats.add("MMM dd, yyyy hh:mmaa");
        _timeFormats.add("MMMM dd, yyyy hh:mmaa");
        _timeFormats.add("E, MMMM dd, yyyy hh:mmaa");
        _timeFormats.add("EEEE, MMMM dd, yyyy hh:mmaa");
        _timeFormats.add("EEEE, MMMM dd, yyyy HH:mm");
        _timeFormats.add("EEE, dd MMM yyyy HH:mm:ss");
        _timeFormats.add("HH:mm:ss");
        _timeFormats.add("HH:mm");
        _timeFormats.add("hh:mm:ss a");
        _timeFormats.add("hh:mmaa");
        _timeFormats.add("EEEE, dd MMMM yyyy");
        _timeFormats.add("EEEE, dd MMMM yyyy hh:mm aa");
        final List<String> objectsTimeFormats = new ArrayList<String>();
        Date date = new Date();
        // Each key is shown as today's date in that format rather than as the pattern itself; for
        // example "systemd;1" formats the date with DateFormat.LONG in the default locale.
        for (String format : _timeFormats) {
            if (format.equalsIgnoreCase("None")) {
                objectsTimeFormats.add(getString(R.string.none));
            } else if (format.startsWith("systema")) {
                String[] strArray = format.split(";");
                DateFormat sdf = DateFormat.getDateTimeInstance(Integer.parseInt(strArray[1]), Integer.parseInt(strArray[2]));
                objectsTimeFormats.add(sdf.format(date));
            } else if (format.startsWith("systemd")) {
                String[] strArray = format.split(";");
                DateFormat sdf = DateFormat.getDateInstance(Integer.parseInt(strArray[1]));
                objectsTimeFormats.add(sdf.format(date));
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                objectsTimeFormats.add(sdf.format(date));
            }
        }
        Spinner spinnerTimeFormat = (Spinner) layout.findViewById(R.id.format_spinner);

        FontFormatArrayAdapter dataAdapterFormat = new FontFormatArrayAdapter(this, android.R.layout.simple_spinner_item, objectsTimeFormats);
        dataAdapterFormat.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinnerTimeFormat.setAdapter(dataAdapterFormat);

        // Looks for the stored key case-insensitively; if no entry matches, the selection is left
        // untouched.
        for (int i = 0; i < _timeFormats.size(); ++i) {
            if (_timeFormats.get(i).equalsIgnoreCase(_textFormat)) {
                spinnerTimeFormat.setSelection(i);
                break;
            }
        }

        spinnerTimeFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the key, not the displayed sample, so the format stays correct on later
                // dates and in other locales.
                ImageGridActivity.this.set_textFormat(_timeFormats.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final View textEdgeModeView = layout.findViewById(R.id.textedgemode_view);
        final TextView textEdgeModeText = (TextView) layout.findViewById(R.id.textedgemode_text);
        // The label order must follow the stored edge-mode index, which is used directly as an
        // array index.
        final String[] supportedTextedgemode = { getString(R.string.string_noedge), getString(R.string.string_onelineedge), getString(R.string.string_forprintedge), getString(R.string.string_halflineedge) };
        textEdgeModeText.setText(supportedTextedgemode[readTextEdgeMode(ImageGridActivity.this)]);
        textEdgeModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int edgemode = readTextEdgeMode(ImageGridActivity.this);

                // The current mode is preselected; choosing a mode updates the label, saves it and
                // closes the chooser.
                AlertDialog dialog = new AlertDialog.Builder(ImageGridActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.string_settextedgemode).setSingleChoiceItems(supportedTextedgemode, edgemode, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        textEdgeModeText.setText(supportedTextedgemode[which]);
                        saveTextEdgeMode(which, ImageGridActivity.this);
                        dialog.dismiss();
                    }
                }).create();
                dialog.show();
            }
        });

        SeekBar seekBarTextAlpha = (SeekBar) layout.findViewById(R.id.seekbar_adjusttextalpha);
        // Converts the alpha byte to a percentage: alpha 255 gives 255 * 100 / 255 = 100. The
        // unsigned shift keeps the result in 0..255.
        seekBarTextAlpha.setProgress((ImageDetailActivity.s_textAlpha >>> 24) * 100 / 255);
        seekBarTextAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Percentage back to a byte: 50 gives 50 * 255 / 100 = 127. The clamps keep the
                // value inside 0..255 for any progress.
                int alpha = progress * 255 / 100;
                alpha = Math.min(alpha, 255);
                alpha = Math.max(alpha, 0);
                ImageDetailActivity.s_textAlpha = Color.argb(alpha, 0, 0, 0);
                // The shadow alpha is kept at half the text alpha, matching loadStampSettings.
                int alpha2 = alpha / 2;
                ImageDetailActivity.s_textShadowAlpha = Color.argb(alpha2, 0, 0, 0);
                saveTextAlpha(ImageDetailActivity.s_textAlpha, ImageGridActivity.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar seekBarBackgroundAlpha = (SeekBar) layout.findViewById(R.id.seekbar_adjustbackalpha);
        seekBarBackgroundAlpha.setProgress((ImageDetailActivity.s_backgroundAlpha >>> 24) * 100 / 255);
        seekBarBackgroundAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int alpha = progress * 255 / 100;
                alpha = Math.min(alpha, 255);
                alpha = Math.max(alpha, 0);
                // Only the alpha byte of this value is used; the background's color is kept
                // separately in s_backgroundColor.
                ImageDetailActivity.s_backgroundAlpha = Color.argb(alpha, 0, 0, 0);
                saveBackgroundAlpha(ImageDetailActivity.s_backgroundAlpha, ImageGridActivity.this);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final View backColorView = layout.findViewById(R.id.view_adjustbackcolor);
        // The swatch shows the current background color and opens the picker when tapped.
        backColorView.setBackgroundColor(ImageDetailActivity.s_backgroundColor);
        backColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageGridActivity.this.onColorPicker(backColorView);
            }
        });
    }

    /**
     * The chosen color updates the static used for stamping, preferences and the tapped swatch.
     */
    public void onColorPicker(final View colorView) {
        ColorPicker colorPicker = new ColorPicker(ImageGridActivity.this);

        colorPicker.setInitColor(ImageDetailActivity.s_backgroundColor);

        colorPicker.setOnColorPickListener(new ColorPicker.OnColorPickListener() {
            @Override
            public void onColorPicked(int pickedColor) {
                ImageDetailActivity.s_backgroundColor = pickedColor;
                saveBackgroundColor(pickedColor, ImageGridActivity.this);
                colorView.setBackgroundColor(ImageDetailActivity.s_backgroundColor);
            }
        });

        colorPicker.show();

    }

    /**
     * Fills the font spinner from _fonts, so it must run only after the map is set. Entry 0 is the
     * localized default-font label and stands for the stored value "Default font".
     */
    private void _FontSettingSlow(View layout) {

        Spinner spinner = (Spinner) layout.findViewById(R.id.cameraFilter_spinner);
        final List<String> objects = new ArrayList<String>();
        // set default font
        objects.add(getString(R.string.defaultfont));

        // add every enumerated font except the default entry
        for (Map.Entry<String, String> entry : _fonts.entrySet()) {
            String familyName = entry.getKey();
            if (familyName.equalsIgnoreCase("Default font"))
                continue;
            objects.add(familyName);
        }

        CustomArrayAdapter dataAdapter = new CustomArrayAdapter(this, android.R.layout.simple_spinner_item, objects);
        dataAdapter.setFonts(_fonts);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        spinner.setAdapter(dataAdapter);

        // Finds the stored font by its key; getPosition gives -1 when the key is not among the
        // entries.
        spinner.setSelection(dataAdapter.getPosition(_textFont));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Entry 0 is saved as "Default font" rather than its label, so the stored value
                // does not depend on the device language.
                if (position == 0) {
                    ImageGridActivity.this.set_textFont("Default font");
                } else {
                    ImageGridActivity.this.set_textFont(objects.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Resets every text setting to its default, saves each value, then moves the controls to
     * match.
     */
    private void RestoreFontSetting(View layout) {
        this._textFont = "Default font";
        this._textColor = Color.WHITE;
        this._textSize = ImageGridActivity.DEFAULT_FONTSIZE;
        this._textPosition = ImageGridActivity.POSITION_BOTTOMRIGHT;
        this._textFormat = ImageGridActivity.DEFAULT_TIMEFORMAT;
        saveTextSize(_textSize, this);
        saveTextFont(_textFont, this);
        saveTextColor(_textColor, this);
        saveTextPosition(_textPosition, this);
        saveTextFormat(_textFormat, this);
        // Defaults: opaque text, shadow alpha 128, transparent background and opaque black
        // background color.
        ImageDetailActivity.s_textAlpha = 0xff << 24;
        ImageDetailActivity.s_textShadowAlpha = 0x80 << 24;
        ImageDetailActivity.s_backgroundAlpha = 0;
        ImageDetailActivity.s_backgroundColor = (0xff) << 24;
        saveTextAlpha(ImageDetailActivity.s_textAlpha, this);
        saveBackgroundAlpha(ImageDetailActivity.s_backgroundAlpha, this);
        saveBackgroundColor(ImageDetailActivity.s_backgroundColor, this);

        // Moving the sliders fires their change listeners, which recompute the same alphas and
        // save them again; text alpha 255 becomes progress 100 and back 255.
        SeekBar textalphaBar = (SeekBar) layout.findViewById(R.id.seekbar_adjusttextalpha);
        textalphaBar.setProgress((ImageDetailActivity.s_textAlpha >>> 24) * 100 / 255);

        SeekBar backgroundalphaBar = (SeekBar) layout.findViewById(R.id.seekbar_adjustbackalpha);
        backgroundalphaBar.setProgress((ImageDetailActivity.s_backgroundAlpha >>> 24) * 100 / 255);

        View backColorView = layout.findViewById(R.id.view_adjustbackcolor);
        backColorView.setBackgroundColor(ImageDetailActivity.s_backgroundColor);

        // Spinner listeners fire for these selections, but the setters return early because the
        // fields already hold the reset values.
        Spinner spinnerFont = (Spinner) layout.findViewById(R.id.cameraFilter_spinner);
        spinnerFont.setSelection(0);

        Spinner spinnerColor = (Spinner) layout.findViewById(R.id.color_spinner);
        FontColorArrayAdapter dataAdapterColor = (FontColorArrayAdapter) spinnerColor.getAdapter();
        spinnerColor.setSelection(dataAdapterColor.getPosition(String.valueOf(_textColor)));

        Spinner spinnerSize = (Spinner) layout.findViewById(R.id.size_spinner);
        FontSizeArrayAdapter dataAdapterSize = (FontSizeArrayAdapter) spinnerSize.getAdapter();
        spinnerSize.setSelection(dataAdapterSize.getPosition(String.valueOf((int) _textSize)));

        Spinner spinnerPosition = (Spinner) layout.findViewById(R.id.position_spinner);
        spinnerPosition.setSelection(_textPosition);

        Spinner spinnerFormat = (Spinner) layout.findViewById(R.id.format_spinner);
        // Index 1 is DEFAULT_TIMEFORMAT in the format list built in _FontSetting.
        spinnerFormat.setSelection(1);
    }

    public float get_textSize() {
        return _textSize;
    }

    public void set_textSize(float _textSize) {
        // Sizes are compared by their integer parts, so a size differing only in fractions is
        // neither stored nor saved.
        if ((int) this._textSize == (int) _textSize)
            return;
        this._textSize = _textSize;
        saveTextSize(_textSize, this);
    }

    public String get_textFont() {
        return _textFont;
    }

    public void set_textFont(String _textFont) {
        // Case-insensitive comparison, so a font name differing only in case is treated as
        // unchanged and not saved.
        if (this._textFont.equalsIgnoreCase(_textFont))
            return;
        this._textFont = _textFont;
        saveTextFont(this._textFont, this);
    }

    public int get_textColor() {
        return _textColor;
    }

    public void set_textColor(int _textColor) {
        // Saves only on a real change, so spinner selections made during setup or restore do not
        // rewrite preferences.
        if (this._textColor == _textColor)
            return;
        this._textColor = _textColor;
        saveTextColor(this._textColor, this);
    }

    public int get_textPosition() {
        return _textPosition;
    }

    public void set_textPosition(int _textPosition) {
        if (this._textPosition == _textPosition)
            return;
        this._textPosition = _textPosition;
        saveTextPosition(this._textPosition, this);
    }

    public String get_textFormat() {
        return _textFormat;
    }

    public void set_textFormat(String _textFormat) {
        // Format keys are compared case-insensitively, like the lookup in _FontSetting.
        if (this._textFormat.equalsIgnoreCase(_textFormat))
            return;
        this._textFormat = _textFormat;
        saveTextFormat(this._textFormat, this);
    }

    public void set_customText(String s_customText) {
        // Called on each keystroke; saves only when the text actually changed.
        if (ImageGridActivity.s_customText.equals(s_customText))
            return;
        ImageGridActivity.s_customText = s_customText;
        saveCustomText(ImageGridActivity.s_customText, this);
    }

    /**
     * Stores a full ARGB int whose alpha byte is the text alpha; the default 0xff << 24 means
     * fully opaque.
     */
    public static void saveTextAlpha(int textAlpha, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("TextAlpha", textAlpha);
        editor.commit();
    }

    public static int readTextAlpha(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getInt("TextAlpha", 0xff << 24);
    }

    private void saveBackgroundAlpha(int backgroundAlpha, Context context) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("BackgroundAlpha", backgroundAlpha);
        editor.apply();
    }

    private static int readBackgroundAlpha(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Default 0 makes the background fully transparent.
        return prefs.getInt("BackgroundAlpha", 0);
    }

    private void saveBackgroundColor(int backgroundColor, Context context) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("BackgroundColor", backgroundColor);
        editor.apply();
    }

    private static int readBackgroundColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Default 0xff << 24 is opaque black.
        return prefs.getInt("BackgroundColor", 0xff << 24);
    }

    public static void saveTextFont(String textFont, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString("textFont", textFont);
        editor.commit();
    }

    public static String readTextFont(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Defaults to the same key the font spinner maps entry 0 to.
        return prefs.getString("textFont", "Default font");
    }

    public static void saveTextSize(Float textSize, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putFloat("textSize", textSize);
        editor.commit();
    }

    public static Float readTextSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getFloat("textSize", ImageGridActivity.DEFAULT_FONTSIZE);
    }

    public static void saveTextColor(int textColor, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("textColor", textColor);
        editor.commit();
    }

    public static int readTextColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getInt("textColor", Color.WHITE);
    }

    public static void saveTextPosition(int textPosition, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putInt("textPosition", textPosition);
        editor.commit();
    }

    public static int readTextPosition(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getInt("textPosition", ImageGridActivity.POSITION_BOTTOMRIGHT);
    }

    public static void saveTextFormat(String textFormat, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString("textFormat", textFormat);

        editor.commit();
    }

    public static String readTextFormat(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString("textFormat", ImageGridActivity.DEFAULT_TIMEFORMAT);
    }

    public static void saveCustomText(String customText, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString("customText", customText);
        editor.commit();
    }

    public static String readCustomText(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return prefs.getString("customText", "");
    }

    public String getAlbum_folder() {
        return album_folder;
    }

    public void setAlbum_folder(String album_folder) {
        this.album_folder = album_folder;
    }

    /**
     * Shows font entries in their own typeface. The key in the list picks the typeface file and
     * the map value gives the displayed name. setFonts must be called before display, since both
     * views read the map.
     */
    static class CustomArrayAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> objects;
        private HashMap<String, String> fonts;

        public CustomArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;

        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

            // Entry 0 is a plain label with the default typeface; other entries load their
            // typeface from the key on every call.
            String fullname_value = fonts.get(objects.get(position));

            if (position != 0) {
                row.setTypeface(MyTypefaceCreateFromFile(objects.get(position), context));
                row.setText(fullname_value);

            } else {
                row.setTypeface(null);
                row.setText(objects.get(position));
            }

            return row;
        }

        /**
         * Same rendering as getView, but as a checkable row for the drop-down list.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

            String fullname_value = fonts.get(objects.get(position));

            if (position != 0) {
                row.setTypeface(MyTypefaceCreateFromFile(objects.get(position), context));
                row.setText(fullname_value);

            } else {
                row.setTypeface(null);
                row.setText(objects.get(position));
            }
            return row;

        }

        public HashMap<String, String> getFonts() {
            return fonts;
        }

        public void setFonts(HashMap<String, String> fonts) {
            this.fonts = fonts;
        }
    }

    /**
     * Rows carry no text; each shows its entry's color as the row background, parsed from the
     * decimal string.
     */
    static class FontColorArrayAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> objects;

        public FontColorArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

            row.setBackgroundColor(Integer.parseInt(objects.get(position)));
            return row;
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

            row.setBackgroundColor(Integer.parseInt(objects.get(position)));
            return row;
        }
    }

    /**
     * setObjectsDescriptions must be called before display, since both views read the descriptions
     * by position.
     */
    static class FontSizeArrayAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> objects;
        private List<String> objectsDescriptions;

        public FontSizeArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

            // The collapsed spinner shows the size title with the chosen description in brackets.
            row.setText(context.getString(R.string.textsize) + " (" + objectsDescriptions.get(position) + ")");
            return row;
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);

            // Drop-down rows preview each size at half its value: entry "60" draws at 30.
            row.setTextSize(Integer.parseInt(objects.get(position)) / 2);
            row.setText(objectsDescriptions.get(position));
            return row;
        }

        public List<String> getObjectsDescriptions() {
            return objectsDescriptions;
        }

        public void setObjectsDescriptions(List<String> objectsDescriptions) {
            this.objectsDescriptions = objectsDescriptions;
        }
    }

    /**
     * Plain text rows for the label lists of the text and logo position spinners.
     */
    static class FontPositionArrayAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> objects;

        public FontPositionArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

            row.setText(objects.get(position));
            return row;
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

            row.setText(objects.get(position));
            return row;
        }
    }

    /**
     * Plain text rows showing each time format as a formatted sample of the current date.
     */
    static class FontFormatArrayAdapter extends ArrayAdapter<String> {
        private Context context;
        private List<String> objects;

        public FontFormatArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            this.context = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_spinner_item, parent, false);

            row.setText(objects.get(position));
            return row;
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

            row.setText(objects.get(position));
            return row;
        }
    }
}
