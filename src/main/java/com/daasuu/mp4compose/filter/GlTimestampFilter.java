/*
 * Draws an overlay onto each frame's canvas: a text block made of a formatted timestamp and
 * optional custom text, then an optional logo bitmap. Style settings are read from
 * ImageGridActivity through the Context given at construction. The paint is built once, on the
 * first frame, while format, custom text, position and edge mode are read again on every frame.
 * The text is laid out on a padded bitmap from the bottom line up. That bitmap is placed at one of
 * six anchor positions with margins set by the edge mode, and the logo is placed with the same
 * margins.
 */
package com.daasuu.mp4compose.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.example.android.displayingbitmaps.ui.ImageDetailActivity;
import com.example.android.displayingbitmaps.ui.ImageGridActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GlTimestampFilter extends GlOverlayFilter {
    public enum Position {
        LEFT_TOP,         LEFT_BOTTOM,
        RIGHT_TOP,    RIGHT_BOTTOM
    }
    ;
    private Position position = Position.LEFT_TOP;

    Context activityContext = null;
    private Paint paint = null;

    public GlTimestampFilter() {
    }

    /**
     * Stores the Context that every settings read in drawCanvas goes through, and loads the size,
     * font, color and other fields from it.
     */
    public GlTimestampFilter(Context activityContext) {
        this.activityContext = activityContext;
        initPaint();
    }

    private float curSize;
    private String curFont;
    private int curColor;
    private String format;
    private String customText;
    private int lastPosition;

    /**
     * Snapshots the settings into fields; drawCanvas uses curSize on every frame and curFont and
     * curColor only when it first builds the paint, while it reads format, custom text and
     * position again by itself.
     */
    private void initPaint(){
        curSize = ImageGridActivity.readTextSize(activityContext);
        curFont = ImageGridActivity.readTextFont(activityContext);
        curColor = ImageGridActivity.readTextColor(activityContext);
        format = ImageGridActivity.readTextFormat(activityContext);
        customText = ImageGridActivity.readCustomText(activityContext);
        lastPosition = ImageGridActivity.readTextPosition(activityContext);
    }
    @Override
    protected void drawCanvas(Canvas canvas) {
        // Scales the stored size to the canvas width against 1280: size 40 on a 1920-wide canvas
        // gives 40 × 1920 / 1280 = 60.
        int textSize = (int) (curSize * canvas.getWidth() / 1280);
        // Typeface, color, size and shadow are set only on the first frame, so later changes to
        // those settings or to the canvas width do not reach the paint; textSize is still
        // recomputed each frame and used for spacing.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            // An empty name or "Default font" keeps the system default typeface; if loading a
            // named font returns null, the default is kept too.
            if (curFont.isEmpty() || curFont.equalsIgnoreCase("Default font")) {
                paint.setTypeface(null);
            } else {
                Typeface typeface = ImageGridActivity.MyTypefaceCreateFromFile(curFont, activityContext);
                if (typeface != null)
                    paint.setTypeface(typeface);
            }
            paint.setAntiAlias(true);
            // & binds tighter than |, so the setting's RGB is kept and its alpha byte dropped
            // before s_textAlpha is ORed in: 0x80FF0000 keeps 0xFF0000.
            paint.setColor(curColor & 0xFFFFFF | ImageDetailActivity.s_textAlpha);
            paint.setTextSize(textSize);
            // Shadow radius and offsets scale like the text: 2 and 1 pixels at a width of 1280.
            paint.setShadowLayer(2f * canvas.getWidth() / 1280, 1f * canvas.getWidth() / 1280, 1f * canvas.getWidth() / 1280, ImageDetailActivity.s_textShadowAlpha);
        }
        String strTime = "";
        String textForTimestamp = ImageGridActivity.readTextFormat(activityContext);
        // A format of "None", in any case, leaves the timestamp empty, so only custom text, if
        // any, is drawn.
        if (!textForTimestamp.equalsIgnoreCase("None")) {
            DateFormat df = null;
            // "systema;d;t" takes two integer styles for a localized date-and-time format, and
            // "systemd;d" takes one style for a date only; each branch formats the inherited
            // realTimestamp. A missing or non-integer field throws here, outside the try below,
            // and ends the call.
            if (textForTimestamp.startsWith("systema")) {
                String[] parts = textForTimestamp.split(";");
                int type0 = Integer.parseInt(parts[1]);
                int type1 = Integer.parseInt(parts[2]);
                df = DateFormat.getDateTimeInstance(type0, type1);
                strTime = df.format(realTimestamp);
            } else if (textForTimestamp.startsWith("systemd")) {
                String[] parts = textForTimestamp.split(";");
                int type0 = Integer.parseInt(parts[1]);
                df = DateFormat.getDateInstance(type0);
                strTime = df.format(realTimestamp);
            } else {
                // Any other value is used as a SimpleDateFormat pattern; an invalid pattern throws
                // IllegalArgumentException.
                SimpleDateFormat formatter = new SimpleDateFormat(textForTimestamp);
                strTime= formatter.format(realTimestamp);
            }
        }


        String customText = ImageGridActivity.readCustomText(activityContext);
        // Custom text goes on its own line below the timestamp, or stands alone when there is no
        // timestamp.
        if (customText != null && !customText.isEmpty()) {
            if (strTime.isEmpty())
                strTime = customText;
            else
                strTime = strTime + "\n" + customText;
        }

        int TextPosition = ImageGridActivity.readTextPosition(activityContext);

        Rect bnd = new Rect();
        // 文字描画
        String[] arrText = strTime.split("\n");
        // The lines are reversed because drawing below starts at the bottom baseline and moves up:
        // "time\ntext" becomes ["text", "time"], so "text" is drawn lowest.
        ArrayList<String> lst = new ArrayList<>();
        for (int i = 0; i < arrText.length; i++)
            lst.add(0, arrText[i]);
        arrText = new String[lst.size()];
        lst.toArray(arrText);
        int maxWidth = 0;
        int totalHeight = 0;
        // The block is as wide as the widest line and as tall as the sum of line heights plus
        // textSize/4 between lines: three 30-pixel lines with textSize 40 give 30 × 3 + 2 × 10 =
        // 110.
        for (int i = 0; i < arrText.length; i++) {
            bnd = new Rect();
            paint.getTextBounds(arrText[i], 0, arrText[i].length(), bnd);
            maxWidth = Math.max(maxWidth, bnd.width());
            totalHeight += bnd.height();
            if (i > 0)
                totalHeight += textSize/4;
        }
        // bnd is reused as the block rectangle from the origin, so its width() and height() below
        // mean the block size.
        bnd.left = 0;
        bnd.top = 0;
        bnd.right = maxWidth;
        bnd.bottom = totalHeight;
        // サイズ計算注意(画像に収まるよう)
        Bitmap textBmp = Bitmap.createBitmap(bnd.width() + (textSize/2), bnd.height() + (textSize/2), Bitmap.Config.ARGB_8888);
        Canvas textCanvas = new Canvas(textBmp);
        // The whole text bitmap is filled with the background color; its alpha byte is replaced by
        // s_backgroundAlpha, as with the text color.
        textBmp.eraseColor(ImageDetailActivity.s_backgroundColor & 0xFFFFFF | ImageDetailActivity.s_backgroundAlpha);
        // The bitmap has textSize/2 of padding in each dimension and the block is centered in it:
        // with textSize 40 the text starts 10 pixels from the left and the first baseline sits 10
        // pixels above the bottom.
        float textStartX = (textBmp.getWidth() - bnd.width()) / 2;
        float textStartY = textBmp.getHeight() - ((textBmp.getHeight() - bnd.height()) / 2);
        for (int i = 0; i < arrText.length; i++) {
            Rect bndItem = new Rect();
            paint.getTextBounds(arrText[i], 0, arrText[i].length(), bndItem);
            float lineX;
            // Each line is aligned within the block: flush right for the right positions, centered
            // for the center ones, and left otherwise.
            if (TextPosition == ImageGridActivity.POSITION_BOTTOMRIGHT || TextPosition == ImageGridActivity.POSITION_TOPRIGHT) // 右
                lineX = (bnd.width() - bndItem.width()) + textStartX;
            else if (TextPosition == ImageGridActivity.POSITION_BOTTOMCENTER || TextPosition == ImageGridActivity.POSITION_TOPCENTER) // 中央
                lineX = ((bnd.width() - bndItem.width()) / 2) + textStartX;
            else
                lineX = textStartX;
            textCanvas.drawText(arrText[i], lineX, textStartY, paint);
            // Moves up by this line's height plus the same textSize/4 gap used for the block
            // height.
            textStartY -= (bndItem.height()) + textSize/4;
        }

        Rect dstRect = new Rect();
        dstRect.left = dstRect.top = 0;
        dstRect.right = textBmp.getWidth();
        dstRect.bottom = textBmp.getHeight();
        int outwidth = canvas.getWidth();
        int outheight = canvas.getHeight();

        // 画面端との距離
        int edgeMode = ImageGridActivity.readTextEdgeMode(activityContext);
        float heightOffset = 0f, widthOffset = 0f;
        // Edge mode sets the margin from the frame edges: 1 gives textSize and 3 gives textSize/2;
        // any value other than 1, 2 or 3 gives no margin.
        if (edgeMode == 1) {
            heightOffset = widthOffset = textSize;
        } else if (edgeMode == 3) {
            heightOffset = widthOffset = textSize/2;
        } else if (edgeMode == 2) {
            // Mode 2 adds half the space left outside the largest 3:2 box (2:3 in portrait) that
            // fits the frame: 1920×1080 gives widthOffset = textSize + (1920 − 1620) / 2 =
            // textSize + 150, and 1440×1080 gives heightOffset = textSize + (1080 − 960) / 2 =
            // textSize + 60.
            heightOffset = widthOffset = textSize;
            if (outheight > outwidth) {
                if (outheight * 2 <= outwidth * 3)
                    widthOffset = textSize + (outwidth - outheight * 2 / 3) / 2;
                else
                    heightOffset = textSize + (outheight - outwidth * 3 / 2) / 2;
            } else {
                if (outwidth * 2 >= outheight * 3)
                    widthOffset = textSize + (outwidth - outheight * 3 / 2) / 2;
                else
                    heightOffset = textSize + (outheight - outwidth * 2 / 3) / 2;
            }
        }
        float left = 0;
        float top = 0;
        // Center positions use no horizontal margin; a position value that matches none of these
        // leaves the block at the top-left corner with no margin.
        if (TextPosition == ImageGridActivity.POSITION_BOTTOMRIGHT) {// 右下
            left = canvas.getWidth() - dstRect.width() - widthOffset;
            top = canvas.getHeight() - dstRect.height() - heightOffset;
        } else if (TextPosition == ImageGridActivity.POSITION_BOTTOMCENTER) {// 中央
            left = (canvas.getWidth()/2) - (dstRect.width() / 2);
            top = canvas.getHeight() - dstRect.height() - heightOffset;
        } else if (TextPosition == ImageGridActivity.POSITION_BOTTOMLEFT) {// 左下
            left = widthOffset;
            top = canvas.getHeight() - dstRect.height() - heightOffset;
        } else if (TextPosition == ImageGridActivity.POSITION_TOPRIGHT) {// 右上
            left = canvas.getWidth() - dstRect.width() - widthOffset;
            top = heightOffset;
        } else if (TextPosition == ImageGridActivity.POSITION_TOPCENTER) {// 中央
            left = (canvas.getWidth() / 2) - (dstRect.width() / 2);
            top = heightOffset;
        } else if (TextPosition == ImageGridActivity.POSITION_TOPLEFT) {// 左上
            left = widthOffset;
            top = heightOffset;
        }

        // 本描画
        canvas.drawBitmap(textBmp, left, top, paint);
        // The text bitmap is created on each frame and recycled right after drawing to release its
        // pixels.
        textBmp.recycle();

        // Any exception while drawing the logo is swallowed, and the text already drawn stays in
        // place.
        try {
            // The logo is a static bitmap held by ImageDetailActivity; when it is null, only text
            // is drawn.
            Bitmap bmpSrc = ImageDetailActivity.g_selectedLogoImageWithAlpha;

            if (bmpSrc != null) {
                // Only the 0xFE alpha of this color affects the logo bitmap, and the RGB part does
                // not tint it. A copy, so the text keeps its color on the next frame.
                Paint logoPaint = new Paint(paint);
                logoPaint.setColor(0xFEFFFFFF);
                Rect srcRect = new Rect(0, 0, bmpSrc.getWidth(), bmpSrc
                        .getHeight());

                // The logo is fitted inside a box of 16% of each canvas side times
                // s_watermarkSize, keeping its aspect ratio: a 200×100 logo on 1920×1080 with size
                // 1 gets the box 307×172, and since 200 × 172 > 100 × 307 its height shrinks to
                // 100 × 307 / 200 = 153.
                int logoWidth = (int) (canvas.getWidth() * (0.16f*ImageDetailActivity.s_watermarkSize));
                int logoHeight = (int) (canvas.getHeight() * (0.16f*ImageDetailActivity.s_watermarkSize));

                // アスペクト比
                if (bmpSrc.getWidth() * logoHeight > bmpSrc.getHeight() * logoWidth)
                    logoHeight = bmpSrc.getHeight() * logoWidth / bmpSrc.getWidth();
                else
                    logoWidth = bmpSrc.getWidth() * logoHeight / bmpSrc.getHeight();


                Rect destRect = new Rect(0, 0,
                        logoWidth, logoHeight);
                left = 0;
                top = 0;
                int logoPosition = ImageDetailActivity._logoPosition;
                if (logoPosition < 0) {
                    // text at the bottom puts the logo top right, otherwise bottom right
                    logoPosition = ImageGridActivity.POSITION_BOTTOMRIGHT;
                    if (TextPosition == ImageGridActivity.POSITION_BOTTOMLEFT// 左下
                            || TextPosition == ImageGridActivity.POSITION_BOTTOMRIGHT// 右下
                            || TextPosition == ImageGridActivity.POSITION_BOTTOMCENTER) // 中央下
                        logoPosition = ImageGridActivity.POSITION_TOPRIGHT;
                }
                destRect.left = destRect.top = 0;
                destRect.right = logoWidth;
                destRect.bottom = logoHeight;

                // Placement follows the same rules and margins as the text; an unmatched position
                // leaves the logo at the top-left corner.
                if (logoPosition == ImageGridActivity.POSITION_BOTTOMRIGHT) {// 右下
                    left = canvas.getWidth() - destRect.width() - widthOffset;
                    top = canvas.getHeight() - destRect.height() - heightOffset;
                } else if (logoPosition == ImageGridActivity.POSITION_BOTTOMCENTER) {// 中央
                    left = (canvas.getWidth()/2) - (destRect.width() / 2);
                    top = canvas.getHeight() - destRect.height() - heightOffset;
                } else if (logoPosition == ImageGridActivity.POSITION_BOTTOMLEFT) {// 左下
                    left = widthOffset;
                    top = canvas.getHeight() - destRect.height() - heightOffset;
                } else if (logoPosition == ImageGridActivity.POSITION_TOPRIGHT) {// 右上
                    left = canvas.getWidth() - destRect.width() - widthOffset;
                    top = heightOffset;
                } else if (logoPosition == ImageGridActivity.POSITION_TOPCENTER) {// 中央
                    left = (canvas.getWidth()/2) - (destRect.width() / 2);
                    top = heightOffset;
                } else if (logoPosition == ImageGridActivity.POSITION_TOPLEFT) {// 左上
                    left = widthOffset;
                    top = heightOffset;
                }
                // Positions are truncated to whole pixels, and the full logo is scaled into this
                // rectangle.
                Rect drawRect = new Rect();
                drawRect.left = (int) (left);
                drawRect.right = (int) (left + destRect.width());
                drawRect.top = (int) (top);
                drawRect.bottom = (int) (top + destRect.height());
                canvas.drawBitmap(bmpSrc, srcRect, drawRect,
                        logoPaint);
            }
        } catch (Exception ex) {

        }

    }


    /**
     * Nothing to free here: drawCanvas recycles each text bitmap itself, and the logo bitmap is
     * held by ImageDetailActivity.
     */
    @Override
    public void release() {
        // do nothing.
    }
}
