// Replacement for Todd Davies' ProgressWheel (com.todddavies.components.progressbar, no registry
// serves it): a View that draws a rim, the progress arc over it (setProgress, in degrees of 360,
// from 12 o'clock) and a text in its middle.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Colours, stroke widths and text size are fixed in this stub, and the AttributeSet goes only to
 * View, unlike the library's ProgressWheel, which reads them from its XML attributes; the arc is
 * also clamped to 0–360 degrees when drawn.
 */
public class ProgressWheel extends View {

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleBounds = new RectF();
	private int progress = 0;
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(0xAA000000);
		barPaint.setStrokeWidth(dp(6));
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(0xAADDDDDD);
		rimPaint.setStrokeWidth(dp(6));
		textPaint.setColor(0xFF000000);
		textPaint.setTextSize(dp(16));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setProgress(int degrees) {
		progress = degrees;
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public String getText() {
		return text;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) dp(80);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.max(barPaint.getStrokeWidth(), rimPaint.getStrokeWidth());
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height) - stroke;
		float left = getPaddingLeft() + (width - diameter) / 2;
		float top = getPaddingTop() + (height - diameter) / 2;
		circleBounds.set(left, top, left + diameter, top + diameter);
		canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
		canvas.drawArc(circleBounds, -90, Math.max(0, Math.min(360, progress)), false, barPaint);
		float textY = circleBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, circleBounds.centerX(), textY, textPaint);
	}
}
