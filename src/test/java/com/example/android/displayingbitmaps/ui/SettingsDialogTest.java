/*
 * Robolectric tests of the time-stamp settings dialog that ImageGridActivity opens from its
 * settings menu item. Each test starts with that dialog open over a grid of an empty folder. It
 * then drives the dialog's spinners, seek bars, text field and sub-dialogs. The results are read
 * back from default shared preferences, from the activity's static read methods and from
 * ImageDetailActivity's static logo fields. The tests cover saving every choice, restoring
 * defaults with the negative button, the background colour picker, and importing, sizing,
 * positioning and deleting a logo, including a picker result delivered to a recreated screen.
 */
package com.example.android.displayingbitmaps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvevel.timephotovideo.R;
import com.telvevel.timephotovideo.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ImageGridActivity activity;
    private AlertDialog dialog;

    /**
     * An empty folder leaves the grid without files, so only the dialog matters; background tasks
     * run inline, and the looper is idled before the newest dialog is taken.
     */
    @Before
    public void openSettings() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File folder = new File(context.getCacheDir(), "empty");
        folder.mkdirs();
        activity = ImageGridActivityTest.openGrid(folder.getPath());
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Calls the spinner's listener directly, with no view and with the position also passed as the
     * id, which is the same callback a user's selection reaches.
     */
    private void choose(int spinnerId, int position) {
        Spinner spinner = dialog.findViewById(spinnerId);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /**
     * Reads a raw int preference and returns 12345 when the key is missing.
     */
    private int prefInt(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 12345);
    }

    @Test
    public void everyChoiceIsSavedAsTheStampReadsItAndRestoreBringsDefaultsBack() {
        // The font spinner's items are asset paths, except item 0, which is the default-font
        // string, and its views show display names: item 1 is stored as "fonts/transist.ttf" but
        // shown as "Transistor".
        Spinner fonts = dialog.findViewById(R.id.cameraFilter_spinner);
        assertEquals(activity.getString(R.string.defaultfont), fonts.getAdapter().getItem(0));
        assertEquals("fonts/transist.ttf", fonts.getAdapter().getItem(1));
        assertEquals("Transistor", ((TextView) fonts.getAdapter().getView(1, null, fonts)).getText().toString());

        // Traced by the asserts below: colour 2 saves red, size 4 saves 100, position 3 saves top
        // right and format 15 saves "yyyy-MM-dd HH:mm:ss".
        choose(R.id.cameraFilter_spinner, 1);
        choose(R.id.color_spinner, 2);
        choose(R.id.size_spinner, 4);
        choose(R.id.position_spinner, 3);
        choose(R.id.format_spinner, 15);
        // The edge mode is chosen in a list sub-dialog; picking its item 2 saves mode 2 and
        // updates the label shown in the settings dialog.
        dialog.findViewById(R.id.textedgemode_view).performClick();
        AlertDialog edge = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(edge).clickOnItem(2);
        ((SeekBar) dialog.findViewById(R.id.seekbar_adjusttextalpha)).setProgress(50);
        ((SeekBar) dialog.findViewById(R.id.seekbar_adjustbackalpha)).setProgress(100);
        ((EditText) dialog.findViewById(R.id.custom_editText)).setText("Trip");
        // Lets posted listener work finish before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fonts/transist.ttf", ImageGridActivity.readTextFont(context));
        assertEquals(0xFFFF0000, ImageGridActivity.readTextColor(context));
        assertEquals(100f, ImageGridActivity.readTextSize(context), 0f);
        assertEquals(ImageGridActivity.POSITION_TOPRIGHT, ImageGridActivity.readTextPosition(context));
        assertEquals("yyyy-MM-dd HH:mm:ss", ImageGridActivity.readTextFormat(context));
        assertEquals(2, ImageGridActivity.readTextEdgeMode(context));
        assertEquals(activity.getString(R.string.string_forprintedge),
                ((TextView) dialog.findViewById(R.id.textedgemode_text)).getText().toString());
        // Text-alpha progress 50 is saved as alpha 127 over black, and background-alpha progress
        // 100 as fully opaque 0xff000000.
        assertEquals(Color.argb(127, 0, 0, 0), ImageGridActivity.readTextAlpha(context));
        assertEquals(0xff000000, prefInt("BackgroundAlpha"));
        assertEquals("Trip", ImageGridActivity.readCustomText(context));

        // The negative button restores every default and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        assertEquals("Default font", ImageGridActivity.readTextFont(context));
        assertEquals(Color.WHITE, ImageGridActivity.readTextColor(context));
        assertEquals(ImageGridActivity.DEFAULT_FONTSIZE, ImageGridActivity.readTextSize(context), 0f);
        assertEquals(ImageGridActivity.POSITION_BOTTOMRIGHT, ImageGridActivity.readTextPosition(context));
        assertEquals(ImageGridActivity.DEFAULT_TIMEFORMAT, ImageGridActivity.readTextFormat(context));
        // Text alpha returns to opaque black, while the background alpha returns to 0 and the
        // background colour to opaque black.
        assertEquals(0xff << 24, ImageGridActivity.readTextAlpha(context));
        assertEquals(0, prefInt("BackgroundAlpha"));
        assertEquals(0xff << 24, prefInt("BackgroundColor"));
    }

    /**
     * Setting the picker's three bars to 0x12, 0x34 and 0x56 must come back as the opaque colour
     * 0xff123456, both in preferences and on the swatch.
     */
    @Test
    public void pickedBackgroundColourIsSavedAndShown() {
        View swatch = dialog.findViewById(R.id.view_adjustbackcolor);
        swatch.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The bars are found by searching the picker's window for the first SeekBar and taking its
        // parent; the three bars are then expected as consecutive children from that index, in
        // red, green and blue order.
        ViewGroup bars = (ViewGroup) ((SeekBar) findSeekBar(picker.getWindow().getDecorView())).getParent();
        int first = bars.indexOfChild(findSeekBar(bars));
        ((SeekBar) bars.getChildAt(first)).setProgress(0x12);
        ((SeekBar) bars.getChildAt(first + 1)).setProgress(0x34);
        ((SeekBar) bars.getChildAt(first + 2)).setProgress(0x56);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xff123456, prefInt("BackgroundColor"));
        assertEquals(0xff123456, ((ColorDrawable) swatch.getBackground()).getColor());
    }

    /**
     * Depth-first search in child order: it returns the view itself if it is a SeekBar, else the
     * first SeekBar among its descendants, or null when there is none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the media-store image row whose _data column equals the file path and appends its
     * _id to the images content URI, which is the form a gallery pick returns.
     */
    private Uri mediaUri(String picture) {
        android.database.Cursor cursor = context.getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{picture}, null);
        cursor.moveToFirst();
        Uri uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        cursor.close();
        return uri;
    }

    @Test
    public void logoPickedAfterTheScreenWasRecreatedIsStillStored() throws Exception {
        // A 40 x 20 red photo; its 40 px width is how the stored logo is recognised below.
        String picture = TestMedia.photo("Pictures/Logos/", "logo.jpg", 1000, 40, 20, Color.RED, null);
        // a new instance of the screen, as after a rotation while the picker was open
        ImageGridActivity recreated = ImageGridActivityTest.openGrid(activity.getIntent().getStringExtra("album_folder"));

        // Result code 0x65 goes straight to the new instance, which never launched the picker, and
        // the logo must still be decoded and saved.
        shadowOf(recreated).callOnActivityResult(0x65, Activity.RESULT_OK, new Intent().setData(mediaUri(picture)));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("LogoImage", "").length() > 0);
        assertEquals(40, ImageDetailActivity.g_selectedLogoImageWithAlpha.getWidth());
    }

    @Test
    public void importedLogoIsStoredShownAndDeletedAndTheLogoDialogSetsSizeOpacityPosition() throws Exception {
        String picture = TestMedia.photo("Pictures/Logos/", "logo.jpg", 1000, 40, 20, Color.RED, null);
        // The import link must start a pick for any image type.
        dialog.findViewById(R.id.importlogo_link).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Returns the picked URI as the result of that same pick intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(mediaUri(picture)));

        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("LogoImage", "");
        assertTrue(stored.length() > 0);
        // The settings dialog now previews the logo and shows its delete button.
        assertNotNull(((ImageView) dialog.findViewById(R.id.logo_imageView)).getDrawable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.logo_deleteBtn).getVisibility());
        assertEquals(40, ImageDetailActivity.g_selectedLogoImageWithAlpha.getWidth());

        dialog.findViewById(R.id.importlogo_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog logo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SeekBar size = logo.findViewById(R.id.seekbar_adjustlogosize);
        // The size bar opens at 12; moving it to 25 saves a LogoSize of 1.75.
        assertEquals(12, size.getProgress());
        size.setProgress(25);
        SeekBar opacity = logo.findViewById(R.id.seekbar_adjustlogoopacity);
        opacity.setProgress(50);
        // the value is taken when the drag ends
        ((SeekBar.OnSeekBarChangeListener) org.robolectric.util.ReflectionHelpers.getField(opacity, "mOnSeekBarChangeListener"))
                .onStopTrackingTouch(opacity);
        // Position 0 is selected at first; choosing 4 saves top right, and choosing 0 afterwards
        // saves -1.
        Spinner position = logo.findViewById(R.id.logoposition_spinner);
        assertEquals(0, position.getSelectedItemPosition());
        position.getOnItemSelectedListener().onItemSelected(position, null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1.75f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("LogoSize", 0), 0.0001f);
        assertEquals(0.5f, PreferenceManager.getDefaultSharedPreferences(context).getFloat("LogoOpacity", 0), 0.0001f);
        assertEquals(ImageGridActivity.POSITION_TOPRIGHT, prefInt("logoPosition"));
        // the stamps draw an opacity copy (Robolectric's canvas leaves its pixels as they were)
        assertNotSame(ImageDetailActivity.g_selectedLogoImage, ImageDetailActivity.g_selectedLogoImageWithAlpha);
        // The chosen opacity is also kept in the static g_logoAlpha that the stamps read.
        assertEquals(0.5f, ImageDetailActivity.g_logoAlpha, 0.0001f);
        position.getOnItemSelectedListener().onItemSelected(position, null, 0, 0);
        assertEquals(-1, prefInt("logoPosition"));

        // Reopens the settings; the delete button is then clicked through the dialog taken in
        // setup.
        activity.showTimeSettingDlg();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.logo_deleteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting empties the stored logo, clears the opacity copy and leaves the preview without
        // a bitmap.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("LogoImage", "x"));
        assertNull(ImageDetailActivity.g_selectedLogoImageWithAlpha);
        assertNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.logo_imageView)).getDrawable()).getBitmap());
    }
}
