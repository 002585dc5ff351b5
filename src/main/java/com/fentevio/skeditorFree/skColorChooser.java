/*
 * A color picker: a dialog hosts a custom view that draws a hue strip, a 256-by-256 shade square
 * for the chosen hue, an Ok swatch showing the current pick and a Cancel swatch showing the
 * starting color. The view takes its hue and selection from the starting color, builds the
 * square's colors in updateSatColors, and places its cursor on the first draw. Touches on the
 * strip change the hue and rebuild the square, and touches on the square pick a color from it. Ok
 * and Cancel report through a wrapped listener that substitutes the dialog's key and dismisses the
 * dialog.
 */
package com.fentevio.skeditorFree;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class skColorChooser extends Dialog {

    public OnColorChangedListener colorListener;
    public String title;
    public int initialColor;

    public interface OnColorChangedListener
    {
        /**
         * Receives a key and a packed ARGB color int.
         */
        void colorChanged(String key, int color);
    }

    public skColorChooser(Context context, OnColorChangedListener listener, String key, int current) {
        super(context);
        colorListener = listener;
        title = key;
        initialColor = current;
    }

    @Override
    public void onCreate(Bundle b) {

        super.onCreate(b);
        // The view always reports an empty key; this wrapper replaces it with the key given to the
        // dialog and dismisses after the caller's listener runs, so both Ok and Cancel close the
        // dialog.
        OnColorChangedListener l = new OnColorChangedListener() {
            public void colorChanged(String key, int color) {
                colorListener.colorChanged(title, color);
                dismiss();
            }
        };

        // With zero maximum sizes the view measures as zero in an UNSPECIFIED pass; EXACTLY and
        // AT_MOST passes give it the offered size.
        setContentView(new ColorChooserView(getContext(), l, initialColor, 0, 0));
        setTitle("Color Chooser");
    }

    public static class ColorChooserView extends View
    {
        public Paint paint;

        /**
         * View-pixel position of the selection circle; -1 in cursorX marks a cursor not yet
         * placed, and a zero in either coordinate keeps the circle from being drawn.
         */
        public int cursorX = -1;
        public int cursorY = 0;
		public float touchX = 0, touchY = 0;

        /**
         * Pixels per design unit, set by onMeasure; for a 920-pixel square it is 2.
         */
        public float scale = 1f;
        public int offsetX = 0;
        public int offsetY = 0;

        /**
         * Strip, square and button sizes are in a 460-unit design space and are multiplied by
         * scale; okLeft and cancelLeft are overwritten with pixel values by onDraw.
         */
        public float hueBarWidth = 340;
        public float hueBarTop = 8;
        public float hueBarHeight = 40;

        public float satBarWidth = 256;
        public float satBarTop = 66;
        public float satBarHeight = 256;

        public float buttonWidth = 150;
        public float buttonHeight = 40;

        public float okTop = 344;
        public float okLeft = 8;
        public float cancelTop = 344;
        public float cancelLeft = 140;

        /**
         * Hue in degrees; the strip index is 255 - (int)(hue * 255 / 360), so hue 0 sits at the
         * right end and 360 at the left.
         */
        public float hue = 0f;
        /**
         * Pixel left edges of the strip and square, computed in each onDraw and read by the touch
         * hit tests and findCursorForColor.
         */
        public float hueLeft;
        public float satLeft;

        /**
         * 258 entries: six ramps of 43 steps each (0 to 252 by 6); the strip draws only the first
         * 256.
         */
        public final int[] hueColors = new int[768/3 + 2];
        /**
         * Row-major shade table with entry row*256+col, rebuilt by updateSatColors whenever the
         * hue changes.
         */
        public int[] satColors = new int[256 * 256];

        /**
         * Read only by measureDimension for UNSPECIFIED measure passes.
         */
        public int viewWidth;
        public int viewHeight;
        public OnColorChangedListener listener;
		/**
		 * selectedColor is the current pick shown on Ok; initialColor is the starting color shown
		 * on Cancel and sent back by it.
		 */
		public int selectedColor;
		public int initialColor;

        public ColorChooserView(Context context, OnColorChangedListener l, int current, int maxWidth, int maxHeight)
        {
            super(context);
            listener = l;
            viewWidth = maxWidth;
            viewHeight = maxHeight;

            float[] hsv = new float[3];
            // Only the hue of the starting color is kept; its position in the shade square is
            // found later by findCursorForColor.
            Color.colorToHSV(current, hsv);
            hue = hsv[0];
            // updateSatColors does not read hueColors, so it can run before the strip colors are
            // filled.
            updateSatColors();
            initialColor = current;
		    selectedColor = current;

            // Each ramp steps one channel from 0 to 252 by 6 while the others stay fixed, so
            // neighbouring ramps meet at near-equal colors; i ends at 258, filling the array
            // exactly.
            int i = 0;
            for (float f = 0; f < 256; f += 6)
                hueColors[i++] = Color.rgb(255, 0, (int)f); // red - violet
            for (float f = 0; f < 256; f += 6)
                hueColors[i++] = Color.rgb(255 - (int)f, 0, 255); // violet - blue
            for (float f = 0; f < 256; f += 6)
                hueColors[i++] = Color.rgb(0, (int)f, 255); // blue - turquoise
            for (float f = 0; f < 256; f += 6)
                hueColors[i++] = Color.rgb(0, 255, 255 - (int)f); // turquoise - green
            for (float f = 0; f < 256; f += 6)
                hueColors[i++] = Color.rgb((int)f, 255, 0); // green - yellow
            for (float f = 0; f < 256; f += 6)
                hueColors[i++] = Color.rgb(255, 255 - (int)f, 0); // yellow - red

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Every drawText in onDraw relies on centered alignment, which onDraw restores after
            // its one left-aligned draw.
            paint.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Replays the hueColors ramps step by step and returns the entry at strip index v,
         * matching hueColors[v]; for hue 180, v is 255 - 127 = 128, the last step of the third
         * ramp, rgb(0, 252, 255). A v outside 0..257 falls through to opaque red.
         */
        private int getCurrentMainColor() {
            int v =255 - (int)(hue * 255 / 360);
            int i = 0;

            // Finds the base color.
            for (float f = 0; f < 256; f += 6) {
                if (i == v) {
                    return Color.rgb(255, 0, (int)f);
                }
                i++;
            }
            for (float f = 0; f < 256; f += 6) {
                if (i == v)
                    return Color.rgb(255 - (int)f, 0, 255);
                i++;
            }
            for (float f = 0; f < 256; f += 6) {
                if (i == v)
                    return Color.rgb(0, (int)f, 255);
                i++;
            }
            for (float f = 0; f < 256; f += 6) {
                if (i == v)
                    return Color.rgb(0, 255, 255 - (int)f);
                i++;
            }
            for (float f = 0; f < 256; f += 6) {
                if (i == v)
                    return Color.rgb((int)f, 255, 0);
                i++;
            }
            for (float f = 0; f < 256; f += 6) {
                if (i == v)
                    return Color.rgb(255, 255 - (int)f, 0);
                i++;
            }
            return 0xffff0000;
        }

        /**
         * Row 0 runs from white at column 0 to the main color at column 255, and each later row
         * scales row 0's entry by (255 - row)/255, reaching black at row 255; for main color red,
         * column 255 at row 128 gives (127, 0, 0).
         */
        public final void updateSatColors(){
            int currentColor = getCurrentMainColor();
            int[] firstRow = new int[256];
            int index = 0;
            for(int row = 0; row < 256; row++){
                for(int col = 0; col < 256; col++){
                    if(row == 0){ // First row, from colored until to white.
                        satColors[index] = Color.rgb(
                                    255 - ((255 - Color.red(currentColor)) * col / 255),
                                    255 - ((255 - Color.green(currentColor)) * col /255),
                                    255 - ((255 - Color.blue(currentColor)) * col / 255)
                        );
                        firstRow[col] = satColors[index];
                    } else { // Subsequent rows, from colored until to black.
                        satColors[index] = Color.rgb(
                                (255 - row) * Color.red(firstRow[col]) / 255,
                                (255 - row) * Color.green(firstRow[col]) / 255,
                                (255 - row) * Color.blue(firstRow[col]) / 255
                        );
                    }
                    index++;
                }
            }
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            paint.setTextSize(scale * 22);

            // When the parent is larger, the offsets center the square canvas in it and are
            // applied as parent padding; the touch clamping adds and then subtracts them, so they
            // cancel there.
            int height = ((View)getParent()).getHeight();
            int width = ((View)getParent()).getWidth();

            int chooserHeight = canvas.getHeight();
            int chooserWidth = canvas.getWidth();

            offsetX = 0;
            offsetY = 0;
            if (chooserWidth < width) {
                offsetX = (width - chooserWidth)/2;
            }

            if (chooserHeight < height) {
                offsetY = (height - chooserHeight)/2;
            }

            ((View)getParent()).setPadding(offsetX, offsetY, 0, 0);

            // Centered pixel left edge: with scale 2 on a 920-pixel canvas it is 460 - 340 = 120.
            hueLeft = (chooserWidth/2) - (hueBarWidth/2 * scale);

            // The current hue's index is drawn as a thicker black line instead of its color; lines
            // sit hueBarWidth/256 design units apart, so 256 of them span the strip.
            int v = 255 - (int)(hue * 255/360);
            for (int i = 0; i < 256; i++)
            {
                // draw hueColors bar
                if (v != i) {
                    paint.setColor(hueColors[i]);
                    paint.setStrokeWidth(scale*2);
                } else { // Draw selector
                    paint.setColor(Color.BLACK);
                    paint.setStrokeWidth(scale*3);
                }
                canvas.drawLine(hueLeft + scale*i*hueBarWidth/256, scale * hueBarTop, hueLeft + i * scale * hueBarWidth/256, scale * (hueBarTop + hueBarHeight), paint);
            }

            satLeft = (chooserWidth/2) - (satBarWidth/2 * scale );

			// cursorX of -1 means the cursor has never been placed. findCursorForColor always
			// moves it off -1, so this search runs only once, once satLeft is known.
			if (cursorX == -1) {
				// Sets initial cursor pos from initial color round
				findCursorForColor(selectedColor);
			}

            paint.setStrokeWidth(scale*2);

            // Each one-unit-wide column is a vertical gradient from that column's row-0 entry to
            // black, which approximates the table's rows instead of drawing satColors pixel by
            // pixel.
            for (int i = 0; i < 256; i++)
            {
                int[] colors = {
                        satColors[i],
                        Color.BLACK
                };
                Shader shader = new LinearGradient (0, scale * satBarTop, 0,scale * (satBarTop + satBarHeight),
                        colors, null,
                        Shader.TileMode.REPEAT);
                paint.setShader(shader);
                canvas.drawLine(satLeft + i*scale, scale * satBarTop, satLeft + i * scale, scale * (satBarTop + satBarHeight), paint);
            }

            // Clearing the shader lets the buttons and text below draw in solid colors.
            paint.setShader(null);

            // Ok lines up with the strip's left edge and Cancel with its right edge; the touch
            // tests use these pixel positions, so they match the last draw.
            okLeft = hueLeft;
            paint.setStyle(Paint.Style.FILL);

            // -1 is opaque white as an ARGB int; it fills the swatch black and gets white text.
            paint.setColor(selectedColor == -1 ? Color.BLACK : selectedColor);
            canvas.drawRect(okLeft, scale * okTop, okLeft + buttonWidth * scale, scale * (okTop + buttonHeight), paint);
            // A channel sum under 384 counts as dark and gets white text; (100, 100, 100) sums to
            // 300.
            boolean colorIsDark = Color.red(selectedColor) + Color.green(selectedColor) + Color.blue(selectedColor) < 384 || selectedColor == -1;
            paint.setColor(colorIsDark ? Color.WHITE : Color.BLACK);
            canvas.drawText("Ok", (okLeft + buttonWidth * scale / 2), scale * (okTop + 26), paint);

            // The circle is an outline in the Ok label's color set just above.
            if (cursorX != 0 && cursorY != 0) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cursorX, cursorY, scale * 10, paint);
            }

            cancelLeft = (chooserWidth/2) + (hueBarWidth/2 * scale) - (buttonWidth * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(initialColor == -1 ? Color.BLACK : initialColor);
            canvas.drawRect(cancelLeft, scale * cancelTop, cancelLeft + buttonWidth * scale, scale * (cancelTop + buttonHeight), paint);
            colorIsDark = Color.red(initialColor) + Color.green(initialColor) + Color.blue(initialColor) < 384 || initialColor == -1;
            paint.setColor(colorIsDark ? Color.WHITE : Color.BLACK);
            canvas.drawText("Cancel", (cancelLeft + buttonWidth * scale / 2), scale * (cancelTop +  26), paint);

            paint.setTextSize(scale * 13);
            paint.setColor(0xff888888);

            // Each channel is shown as two uppercase hex digits, so 15 becomes 0F.
            String rgbText = "Red: " + (String.format("%02x", Color.red(selectedColor))).toUpperCase();
            rgbText += "   Green: " + (String.format("%02x", Color.green(selectedColor))).toUpperCase();
            rgbText += "   Blue: " + (String.format("%02x", Color.blue(selectedColor))).toUpperCase();

            canvas.drawText(rgbText, (chooserWidth/2), scale * okTop - 16, paint);

            paint.setColor(0xffffffff);
            // A white asterisk drawn left-aligned at the canvas origin, after which the alignment
            // goes back to CENTER for the next draw.
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("*", 0, 0, paint);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec)
        {
            int widthMode = MeasureSpec.getMode(widthSpec);
            int widthSize = MeasureSpec.getSize(widthSpec);
            int heightMode = MeasureSpec.getMode(heightSpec);
            int heightSize = MeasureSpec.getSize(heightSpec);

            int width = measureDimension(widthMode, widthSize);
            int height = measureDimension(heightMode, heightSize);
            // The view is square, taking the smaller offered side, and scale fits the 460-unit
            // design onto it.
            int size = Math.min(width, height);

            setMeasuredDimension(size, size);
            scale = size/460f;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event){

            // Only DOWN and MOVE select anything; every other action is consumed without effect.
            if ((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE)
                return true;

            float x = event.getX();
            float y = event.getY();

            paint.setColor(0xffff00ff); // mark touch pos

			touchX = x;
			touchY = y;

            // given the direction of the motion event, max out at the edges of the selectors (hue Bar etc.)
            if (x > hueLeft - 10 && x < hueLeft + hueBarWidth*scale +10 && y > scale * hueBarTop - 10 && y < scale * (hueBarTop + hueBarHeight)) {
                // Inside the strip with 10 pixels of slack on the sides and top, x is clamped to
                // the strip and hue runs linearly from 360 at its left edge to 0 at its right, so
                // the midpoint gives 180.
                float hueX;
                if (x + offsetX < hueLeft + offsetX) {
                    hueX = hueLeft + offsetX;
                }
                else if(x + offsetX > (hueLeft + offsetX) + (hueBarWidth * scale)) {
                    hueX = hueLeft + offsetX + (hueBarWidth * scale);
                }
                else hueX = x+offsetX;

                hue = 360 - (hueX - offsetX - hueLeft)/scale / hueBarWidth * 360;

                // Picking a hue moves the cursor to the square's top-right corner, which maps to
                // column 255, row 0, the pure main color of the new hue.
                cursorX = (int) (satLeft + (satBarWidth * scale));
                cursorY = (int) (scale * (satBarTop));

                updateSatColors();

                // (cursorX - satLeft)/scale reaches 256 at the right edge, so min(255) keeps the
                // column inside the row.
                int satColorsPosX = Math.min(255, (int) ((cursorX - satLeft) / scale));
                int satColorsPosY = Math.min(255, (int) ((cursorY - satBarTop * scale) / scale));

                int calculatedPos = satColorsPosX + (256 * satColorsPosY);

                // Only indices 0..65535 are accepted. Otherwise selectedColor keeps its previous
                // value.
                if(calculatedPos >= 0 && calculatedPos < satColors.length) {
                    selectedColor = satColors[calculatedPos];
                    this.invalidate();
                }

                this.invalidate();
                return true;
            }

            // Inside the square with 10 pixels of slack on every side, the cursor is clamped to
            // the square's edges and then mapped to its table entry.
            if (x > satLeft - 10 && x < satLeft + satBarWidth * scale + 10 && y > scale * satBarTop - 10 && y < scale * (satBarTop + satBarHeight + 10)) {
                // Feels good to check cursor bounds.
                float cursorXTmp;

                // Clipping
                if (x + offsetX < satLeft + offsetX) {
                    cursorXTmp = satLeft + offsetX;
                }
                else if(x + offsetX > (satLeft + offsetX) + (scale * satBarWidth)) {
                    cursorXTmp = satLeft + offsetX + (scale * satBarWidth);
                }
                else cursorXTmp = x + offsetX;
                cursorX = (int) cursorXTmp - offsetX;
                float cursorYTmp;
                if (y + offsetY < satBarTop * scale + offsetY) {
                    cursorYTmp = satBarTop * scale + offsetY;
                }
                else if(y + offsetY > (satBarTop * scale + offsetY) + (scale * satBarHeight)) {
                    cursorYTmp = (satBarTop * scale + offsetY) + (scale * satBarHeight);
                }
                else cursorYTmp = y + offsetY;
                cursorY = (int) cursorYTmp - offsetY;

                // With scale 2, a cursor 100 pixels right of satLeft and 40 below the square's top
                // gives column 50, row 20, index 50 + 5120 = 5170.
                int satColorsPosX = Math.min(255, (int) ((cursorX - satLeft) / scale));
                int satColorsPosY = Math.min(255, (int) ((cursorY - satBarTop * scale) / scale));

                int calculatedPos = satColorsPosX + (256 * satColorsPosY);

                if(calculatedPos >= 0 && calculatedPos < satColors.length) {
                    selectedColor = satColors[calculatedPos];
                    this.invalidate();
                }

                this.invalidate();
                return true;
            }

            // Ok sends selectedColor; the dialog's wrapper supplies the key and dismisses.
            if (x > okLeft && x < okLeft + buttonWidth * scale && y > scale * okTop && y < scale * (okTop + buttonHeight)) {
                listener.colorChanged("", selectedColor);
                this.invalidate();
                return true;
            }

            // Cancel sends back the starting color instead of the pick.
            if (x > cancelLeft && x < cancelLeft + buttonWidth * scale && y > scale * cancelTop && y < scale * (cancelTop + buttonHeight)) {
                listener.colorChanged("", initialColor);
            }

            this.invalidate();
            return true;
        }

		/**
		 * Places the cursor on a shade-table entry near selectedColor, comparing packed ARGB ints
		 * as plain numbers and keeping only differences under 20. Candidates are stored by
		 * difference as (row << 16) | col, so a later entry with the same difference replaces an
		 * earlier one, and the smallest difference wins.
		 */
		public final void findCursorForColor(int c) {
			int bestMatch = -1, lowestAbsDiff = -1, index = 0;
			HashMap<Integer, Integer> matchers = new HashMap<>();
			for(int row = 0; row < 256; row++){
                for(int col = 0; col < 256; col++){
					int absDiff = Math.abs(satColors[index] - selectedColor);

					if(absDiff < 20) {
						matchers.put(absDiff, (row << 16) | col);
					}

					index++;
				}
			}

			// Finds the cursor pos for the current selectedColor in satColors.
			for(int absDiff : matchers.keySet()) {
				if(absDiff < lowestAbsDiff || lowestAbsDiff == -1) {
					bestMatch = matchers.get(absDiff);
					lowestAbsDiff = absDiff;
				}
			}

			if(bestMatch != -1) { // Found the best color in the matrix.
				// The column becomes the pixel x and the row the pixel y; with scale 1, column 128
				// lands at satLeft + 128.
				cursorX = (int) ((bestMatch & 0x0000ffff) / 256f * satBarWidth * scale + satLeft);
				cursorY = (int) ((bestMatch >> 16) / 256f * satBarHeight * scale + satBarTop * scale);
			} else {
				// Without a match, a first placement puts the cursor at (0, 0), where the circle
				// is not drawn.
				if (cursorX == -1) {
					cursorY = 0;
					cursorX = 0;
				}
			}
		}

        public final int measureDimension(int mode, int size)
        {
            // EXACTLY and AT_MOST take the offered size; UNSPECIFIED falls back to the smaller of
            // the maximums given to the constructor.
            switch (mode)
            {
                case MeasureSpec.EXACTLY:
                case MeasureSpec.AT_MOST:
                    return size;

                case MeasureSpec.UNSPECIFIED:
                default:
                    return Math.min(viewWidth, viewHeight);
            }
        }
    }
}
