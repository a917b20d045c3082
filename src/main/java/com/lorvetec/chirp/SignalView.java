/*
 * Draws a scrolling amplitude trace into an offscreen bitmap, one column per drawSample call, and
 * wraps back to the left edge at the view's width. The bitmap is recreated and cleared to the
 * background colour each time the view's size changes, and samples that arrive before that are
 * dropped because canvas is still null. onDraw only copies the bitmap, while each sample
 * invalidates just the columns it touched.
 */
package com.lorvetec.chirp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SignalView extends View {
	private Bitmap bitmap;
	private Canvas canvas;
	private final Paint normalPaint = new Paint();
	private final Paint bluePaint = new Paint();
	private final Paint backgroundPaint = new Paint();
	private final Paint redPaint = new Paint();
	private int width = 0;
	private int height = 0;
	private int position = 0;
	private final Rect dirtyRect = new Rect();

	public SignalView(Context context) {
		super(context);
		initPaints();
	}
 
	public SignalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
 
	public SignalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		backgroundPaint.setColor(Color.parseColor("#161922"));
		normalPaint.setColor(Color.parseColor("#40a7ff"));
		bluePaint.setColor(Color.parseColor("#2b6091"));
		redPaint.setColor(Color.parseColor("#FF4444"));
	}

	private void createBitmap() {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
 
		canvas = new Canvas(bitmap);
		canvas.drawPaint(backgroundPaint);
	}

	void drawSample(double amplitude) {
		if (canvas != null) {
			// Advances before drawing and wraps at the width: with width 300, position 299 becomes
			// 0. Since position starts at 0, the first sample lands in column 1.
			position = (position + 1) % width;

			// Worked example with amplitude 10 and height 100: hh is 50, the blue band spans 24 to
			// 75, and the bright band spans 30 to 70 over it.
			int amp = (int)(amplitude * 2.0);
			int ampBlue = (int)(amplitude * 2.5);

			int hh = height / 2;
			// Clears the column first, erasing the trace drawn there on the previous pass across
			// the view.
			canvas.drawLine(position, 0, position, height, backgroundPaint);
			canvas.drawLine(position, hh - ampBlue - 1, position, hh + ampBlue, bluePaint);
			canvas.drawLine(position, hh - amp, position, hh + amp, normalPaint);
			// Red marker just ahead of the current column
			canvas.drawLine(position + 1, 0, position + 1, height, redPaint);

			// Covers the new column and the red marker beside it, so only two columns are redrawn.
			dirtyRect.set(position, 0, position + 2, height);
			invalidate(dirtyRect);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// A new bitmap discards the old trace, but position is kept and the modulo in drawSample
		// brings it back within the new width.
		createBitmap();
	}
}
