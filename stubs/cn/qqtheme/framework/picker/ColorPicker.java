/*
 * Stand-in for the AndroidPicker library's ColorPicker (the library is not served): a small
 * dialog with red, green and blue bars and a swatch, starting from the initial colour; OK reports
 * the opaque colour set.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker {
    public interface OnColorPickListener {
        void onColorPicked(int pickedColor);
    }

    private final Activity activity;
    private int initColor = Color.WHITE;
    private OnColorPickListener listener;
    private AlertDialog dialog;
    private final SeekBar[] bars = new SeekBar[3];

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public void setInitColor(int initColor) {
        this.initColor = initColor;
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final android.view.View swatch = new android.view.View(activity);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        int[] start = {Color.red(initColor), Color.green(initColor), Color.blue(initColor)};
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            bars[i].setProgress(start[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    swatch.setBackgroundColor(currentColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[i]);
        }
        swatch.setBackgroundColor(currentColor());
        dialog = new AlertDialog.Builder(activity).setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onColorPicked(currentColor());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int currentColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }
}
