/*
 * Draws a formatted timestamp, optional custom text and an optional logo bitmap over the part of
 * the view that a video of the given size would fill. onMeasure shrinks one measured side so the
 * view keeps the imageWidth:imageHeight ratio. onDraw recomputes the fitted rectangle imgRt,
 * formats createTime with a pattern read from static MainActivity settings, measures the lines,
 * paints a background box and the lines from the bottom up, then places the logo. Styling,
 * positions, the margin mode and the logo come from those shared static fields, and nothing is
 * drawn until both video dimensions are non-zero.
 */
package com.talvevo.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.example.android.displayingbitmaps.ui.ImageGridActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeView extends View{

	/**
	 * Source dimensions that drive both the aspect-ratio measurement and the fitted drawing
	 * rectangle; zero disables drawing.
	 */
	private int imageWidth;
	private int imageHeight;
	private String timeInfo = "";
	/**
	 * Formatted in onDraw; defaults to the moment the view was created until setCreateTime
	 * replaces it.
	 */
	private Date createTime = new Date();
	/**
	 * Reused on every draw and fully rewritten before use; the text pass and the logo pass both
	 * position against it.
	 */
	Rect imgRt = new Rect();
	
	public TimeView(Context context)
	{
		super(context);
	}	
	public TimeView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
	}
	public TimeView(Context context,AttributeSet attrs,int defStyleAttr)
	{
		super(context,attrs,defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 // getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the image size only for
		 // UNSPECIFIED.
		 int width = getDefaultSize(imageWidth, widthMeasureSpec);
		 int height = getDefaultSize(imageHeight, heightMeasureSpec);
		 if (imageWidth > 0 && imageHeight > 0) {
			 // Cross-multiplication compares the two aspect ratios without float division.
			 // Example: image 1920x1080 in a 1000x1000 spec gives 1920000 > 1080000, so height
			 // becomes 1000*1080/1920 = 562.
			 if ( imageWidth * height  > width * imageHeight ) {
				 height = width * imageHeight / imageWidth;
			 } else if ( imageWidth * height  < width * imageHeight ) {
				 width = height * imageWidth / imageHeight;
			 }
		 }
		 setMeasuredDimension(width, height);		
	}
	public int getVideoWidth(){
		return imageWidth;
	}
	public void setVideoWidth(int width){
		this.imageWidth = width;
	}
	
	public int getVideoHeight(){
		return imageHeight;
	}
	public void setVideoHeight(int height){
		this.imageHeight = height;
	}
	
	public String getTimeInfo(){
		return timeInfo;
	}
	public void setTimeInfo(String timeInfo){
		this.timeInfo = timeInfo;
	}
	public void setCreateTime(Date createTime){
		this.createTime = createTime;
	}
	
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without both dimensions the fit below would divide by zero.
		if (imageWidth == 0 || imageHeight == 0) {
			return;
		}
		Paint tp;
		int textPosition;
		float deltaX = 0;
		float deltaY = 0;
		try {
		
        int cw = getWidth();
        int ch = getHeight();
        int vw = imageWidth;
        int vh = imageHeight;
        // Fits the video inside the view and centres it on the other axis. Example: view
        // 1080x1920, video 1920x1080: the video is wider, so top = (1920 - 1080*1080/1920)/2 =
        // (1920-607)/2 = 656 and bottom = 1264.
        if (vw * ch > cw * vh){
        	imgRt.left = 0;
        	imgRt.right = cw;
        	imgRt.top = (ch - cw*vh/vw)/2;
        	imgRt.bottom = ch - imgRt.top;        	
        } else{
        	imgRt.top = 0;
        	imgRt.bottom = ch;
        	imgRt.left = (cw - vw * ch/vh)/2;
        	imgRt.right = cw - imgRt.left;
        }

        String timeStr = "";
        float textSize = MainActivity._textSize;
        String textFont = MainActivity._textFont;
        int textColor = MainActivity._textColor;
        Typeface tf;
        tp = new Paint();
        tp.setAntiAlias(true);
        // Empty or "Default font" selects the platform default; if loading a named font returns
        // null, the Paint keeps its default typeface.
        if (textFont.isEmpty() == false && textFont.equalsIgnoreCase("Default font") == false){
            tf = ImageGridActivity.MyTypefaceCreateFromFile(textFont, getContext());
            if (tf != null) {
            	tp.setTypeface(tf);
            }
        } else {
            tp.setTypeface(null);
        }
        // Keeps only the RGB bits of the chosen colour and ORs in the separately stored alpha.
        tp.setColor( (textColor & 0xffffff) | MainActivity.s_textAlpha );
        // Sizes are relative to a 1280-pixel-wide reference, so text scales with the fitted area;
        // textSize 40 on a 640-wide imgRt gives 20.
        int textHeight = (int)(textSize * imgRt.width()/1280);
        tp.setTextSize(textHeight);
        tp.setShadowLayer(2.0f * imgRt.width()/1280,1.0f * imgRt.width()/1280,1.0f * imgRt.width()/1280, MainActivity.s_textShadowAlpha);
       
        String timeFormat = MainActivity._textFormat;
        // "None" yields no time; "systema;d;t" and "systemd;d" carry integer DateFormat styles
        // after semicolons; anything else is a SimpleDateFormat pattern. A bad style number or
        // pattern throws into the catch below, which skips the logo as well.
        if (timeFormat.equalsIgnoreCase("None") == false) {
            if (timeFormat.startsWith("systema")) { 
            	String []s = timeFormat.split(";");
                DateFormat sdf = DateFormat.getDateTimeInstance(
                		Integer.parseInt(s[1]), Integer.parseInt(s[2]));
                timeStr = sdf.format(createTime);
            } else if (timeFormat.startsWith("systemd")) {
            	String []s = timeFormat.split(";");
                DateFormat sdf = DateFormat.getDateInstance(
                		Integer.parseInt(s[1]));
                timeStr = sdf.format(createTime);
            } else {
        		SimpleDateFormat	simpleDateFormat = new SimpleDateFormat(timeFormat);
        		timeStr = simpleDateFormat.format(createTime);
	        }
        }
        // The custom text becomes its own line below the time, or the only line when no time is
        // shown.
        if (MainActivity.s_customText != null && !MainActivity.s_customText.isEmpty() ){
    		if (timeStr.isEmpty()) {
    			timeStr = MainActivity.s_customText;
    		} else {
    			timeStr = timeStr + "\n" + MainActivity.s_customText;
    		}
        }
        textPosition = MainActivity._textPosition;
        
        Rect srcRect = new Rect();
        String [] timeInfo = timeStr.split("\n");
        int i = 0;
        int width = 0;      
        int height = 0;        
        List<String> revTimeInfo = new ArrayList<> ();
       
        // lines are drawn from the bottom up, so keep them in reverse order
        for (String aTimeInfo : timeInfo) {
            revTimeInfo.add(0, aTimeInfo);
        }
        String []displayFormatedTimeInfo = new String[revTimeInfo.size()];
        revTimeInfo.toArray(displayFormatedTimeInfo);
        
        // width is the widest line; height sums line heights plus a quarter-textHeight gap between
        // lines. Three 20-pixel lines at textHeight 24 give 60 + 2*6 = 72.
        for (i = 0; i < displayFormatedTimeInfo.length; i++){
            Rect tsRect = new Rect() ;
            tp.getTextBounds(displayFormatedTimeInfo[i],0, displayFormatedTimeInfo[i].length(), tsRect);
            width = Math.max(width, tsRect.width());
            height += tsRect.height();            
            if (i > 0) {
            	height += (textHeight/4);
            }
        }
		// Margin mode: 0 none, 1 one text height, 3 half a text height, 2 one text height inside a
		// centred 3:2 (landscape) or 2:3 (portrait) region. Example for mode 2: imgRt 1920x1080,
		// textHeight 30: 3840 >= 3240, so the region is 1620 wide and deltaX = 30 + 150 = 180,
		// deltaY = 30. Other values leave both at 0.
		int textEdge = MainActivity._textEdge;
		if (textEdge == 0){
			deltaX = 0;
			deltaY = 0;
		}else if (textEdge == 1){
			deltaX = textHeight;
			deltaY = textHeight;
		}else if (textEdge == 2) {
			if (imgRt.height() > imgRt.width()) {
				if (imgRt.height()* 2 <= imgRt.width() * 3) {
					deltaX = textHeight + (imgRt.width() - imgRt.height()*2/3)/2;				
					deltaY = textHeight;
				} else{
					deltaX = textHeight;
					deltaY = textHeight + (imgRt.height()-imgRt.width()*3/2)/2;				
				}
			} else {
				if (imgRt.width()*2 >= imgRt.height() * 3) {
					deltaX = textHeight + (imgRt.width()-imgRt.height()*3/2)/2;				
					deltaY = textHeight;
				} else {
					deltaX = textHeight;
					deltaY = textHeight + (imgRt.height() - imgRt.width() *2/3)/2;								
				}
			}
		}else if (textEdge == 3){
			deltaX = textHeight/2;
			deltaY = textHeight/2;
		}
		
		srcRect.left = 0;
		srcRect.top = 0;
		srcRect.right = width;
		srcRect.bottom = height;
		
        // Top-left corner of the background box; an unmatched position leaves it at 0,0.
        int x = 0;
        int y = 0;
        if(textPosition == ImageGridActivity.POSITION_BOTTOMRIGHT) {
            x = (int) (imgRt.right - srcRect.width() - textHeight/4 - deltaX);
            y = (int) (imgRt.bottom - srcRect.height() - textHeight/4 - deltaY);
        }
        else if (textPosition == ImageGridActivity.POSITION_BOTTOMCENTER) {
            x = imgRt.centerX() - srcRect.width()/2;
            y = (int) (imgRt.bottom - srcRect.height() - textHeight/4 - deltaY);
        }
        else if (textPosition == ImageGridActivity.POSITION_BOTTOMLEFT) {
            x = (int) (imgRt.left + textHeight /4 + deltaX);
            y = (int) (imgRt.bottom - srcRect.height() - textHeight/4 - deltaY);
        }
        else if (textPosition == ImageGridActivity.POSITION_TOPRIGHT) {
            x = (int) (imgRt.right - srcRect.width()  - textHeight/4 - deltaX);
            y = (int) (imgRt.top + textHeight/4 + deltaY);
        }
        else if (textPosition == ImageGridActivity.POSITION_TOPCENTER) {
            x = imgRt.centerX() - srcRect.width()/2;
            y = (int) (imgRt.top + textHeight/4 + deltaY);
        }
        else if (textPosition == ImageGridActivity.POSITION_TOPLEFT) {
            x = (int) (imgRt.left + textHeight/4 + deltaX);
            y = (int) (imgRt.top + textHeight /4 + deltaY);
        }
        
        Paint tp2 = new Paint();
        tp2.setColor((MainActivity.s_backgroundColor & 0xffffff) | MainActivity.s_backgroundAlpha);
        // The box is padded by a quarter text height past the measured text on the right and
        // bottom.
        canvas.drawRect(x, y, x + srcRect.width()+textHeight/4, y + srcRect.height()+textHeight/4, tp2);

        // y is a text baseline. Bottom positions start the first (bottom) line just above the
        // lower margin; top positions start it one full block height below the top margin. x is
        // recomputed per line so each line is aligned on its own.
        for (i = 0; i < displayFormatedTimeInfo.length; i++){
            Rect tsRect = new Rect() ;
            tp.getTextBounds(displayFormatedTimeInfo[i],0, displayFormatedTimeInfo[i].length(), tsRect);
            
            if(textPosition == ImageGridActivity.POSITION_BOTTOMRIGHT) {
                x = (int) (imgRt.right - tsRect.width() - textHeight/4 - deltaX);
                if (i == 0) {
                    y = (int) (imgRt.bottom - textHeight/4 - deltaY);
                }
            }
            else if (textPosition == ImageGridActivity.POSITION_BOTTOMCENTER) {
                x = imgRt.centerX() - tsRect.width()/2;
                if (i == 0) {
                    y = (int) (imgRt.bottom - textHeight/4 - deltaY);
                }
            }
            else if (textPosition == ImageGridActivity.POSITION_BOTTOMLEFT) {
                x = (int) (imgRt.left + textHeight /4 + deltaX);
                if (i == 0) {
                    y = (int) (imgRt.bottom - textHeight/4 - deltaY);
                }
            }
            else if (textPosition == ImageGridActivity.POSITION_TOPRIGHT) {
                x = (int) (imgRt.right - tsRect.width()  - textHeight/4 - deltaX);
                if (i == 0) {
                    y = (int) (imgRt.top + srcRect.height() + textHeight/4 + deltaY);
                }
            }
            else if (textPosition == ImageGridActivity.POSITION_TOPCENTER) {
                x = imgRt.centerX() - tsRect.width()/2;
                if (i == 0) {
                    y = (int) (imgRt.top + srcRect.height() + textHeight/4 + deltaY);
                }
            }
            else if (textPosition == ImageGridActivity.POSITION_TOPLEFT) {
                x = (int) (imgRt.left + textHeight/4 + deltaX);
                if (i == 0) {
                    y = (int) (imgRt.top + srcRect.height() + textHeight /4 + deltaY);
                }
            }
            canvas.drawText(displayFormatedTimeInfo[i], x, y, tp);
            // Moves up by this line's height plus the inter-line gap for the next line.
            y = y - tsRect.height() - textHeight/4;
        }		
		
		} catch (Exception e){
			// Any failure in the text pass ends the draw, so the logo is not drawn either.
			System.out.print(e.getMessage());
			return;
		}

        try {
			// The logo pass reuses the text Paint; its colour alpha of 0xfe applies to the bitmap.
			Bitmap b = MainActivity.g_selectedLogoImageWithAlpha;
			if (b != null) {
				tp.setColor(0xfeffffff);
	
				Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
				
				// The logo first gets a box of 16% of imgRt scaled by s_watermarkSize, then one
				// side shrinks to the bitmap's ratio. Example: imgRt 1920x1080, size 1, bitmap
				// 200x100: box 307x172; 34400 > 30700, so logoHeight = 307*100/200 = 153.
				float watermarkSize = 0.16f * MainActivity.s_watermarkSize;
				int logoWidth = (int) (imgRt.width() * watermarkSize);
				int logoHeight = (int) (imgRt.height() * watermarkSize);
				if (b.getWidth() * logoHeight > b.getHeight() * logoWidth) {
					logoHeight = logoWidth * b.getHeight() / b.getWidth();
				} else {
					logoWidth = logoHeight * b.getWidth() / b.getHeight();
				}
				int position = MainActivity._logoPosition;
				// no explicit logo position: keep the logo away from the text
				if (position < 0) {
					if (textPosition == ImageGridActivity.POSITION_TOPLEFT || textPosition == ImageGridActivity.POSITION_TOPRIGHT || textPosition == ImageGridActivity.POSITION_TOPCENTER) {
						position = ImageGridActivity.POSITION_BOTTOMRIGHT;
					} else if (textPosition == ImageGridActivity.POSITION_BOTTOMLEFT || textPosition == ImageGridActivity.POSITION_BOTTOMRIGHT || textPosition == ImageGridActivity.POSITION_BOTTOMCENTER) {
						position = ImageGridActivity.POSITION_TOPRIGHT;
					} else {
						position = ImageGridActivity.POSITION_BOTTOMRIGHT;
					}
				}

				Rect f = new Rect();
				f.left = 0;
				f.top = 0;
				f.right = logoWidth;
				f.bottom = logoHeight;
				int x = 0;
				int y = 0;

				// The logo uses the same deltaX/deltaY margins as the text but no quarter-height
				// padding; the centre positions centre on the canvas width rather than on imgRt.
				if (position == ImageGridActivity.POSITION_BOTTOMRIGHT) {
					x = (int) (imgRt.right - f.width() - deltaX);
					y = (int) (imgRt.bottom - f.height() - deltaY);
				} else if (position == ImageGridActivity.POSITION_BOTTOMCENTER) {
					x = canvas.getWidth() / 2 - f.width() / 2;
					y = (int) (imgRt.bottom - f.height() - deltaY);
				} else if (position == ImageGridActivity.POSITION_BOTTOMLEFT) {
					x = (int) (imgRt.left + deltaX);
					y = (int) (imgRt.bottom - f.height() - deltaY);
				} else if (position == ImageGridActivity.POSITION_TOPRIGHT) {
					x = (int) (imgRt.right - f.width() - deltaX);
					y = (int) (imgRt.top + deltaY);
				} else if (position == ImageGridActivity.POSITION_TOPCENTER) {
					x = canvas.getWidth() / 2 - f.width() / 2;
					y = (int) (imgRt.top + deltaY);
				} else if (position == ImageGridActivity.POSITION_TOPLEFT) {
					x = (int) (imgRt.left + deltaX);
					y = (int) (imgRt.top + deltaY);
				}

				Rect rct = new Rect();
				rct.left = x;
				rct.right = x + f.width();
				rct.top = y;
				rct.bottom = y + f.height();
				// The whole bitmap is scaled into the computed logo rectangle.
				canvas.drawBitmap(b, srcRect, rct, tp);
			}
		} catch (Exception e) {
		}		
		
	  }
}
