/*
 * Draws a ring of the given radius over an optional filled disc, with optional text at the center.
 * After spin(), each onDraw paints an arc barLength degrees long starting at progress, moves
 * progress on by spinSpeed and schedules the next draw after delayMillis. These self-scheduled
 * redraws are the only thing that drives the animation. Every attribute is read once in the
 * constructor.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvanor.android.app.ebookreader.R;

/**
 * 载入数据时的圆形进度(写在布局XML里)：一圈底色(rim)上转动一段弧(bar)，圈内可填底色、写文字。
 * spin()以后每画一次弧前进spinSpeed度，隔delayMillis毫秒再画；隐藏的时候不画，也就不转。
 */
public class ProgressWheel extends View {

	/**
	 * Null when the attribute is absent; onDraw then draws no text.
	 */
	private String text;
	private float radius;
	private float rimWidth;
	private float barWidth;
	// 弧长、每步转过的角度(度)
	private int barLength;
	private int spinSpeed;
	private int delayMillis;
	// 弧的起始角度
	private int progress = 0;
	private boolean spinning = false;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		text = a.getString(R.styleable.ProgressWheel_text);
		textPaint.setColor(a.getColor(R.styleable.ProgressWheel_textColor, Color.BLACK));
		textPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_textSize, 20));
		textPaint.setTextAlign(Paint.Align.CENTER);
		barPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, Color.DKGRAY));
		rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, Color.LTGRAY));
		circlePaint.setColor(a.getColor(R.styleable.ProgressWheel_circleColor, Color.TRANSPARENT));
		rimWidth = a.getDimension(R.styleable.ProgressWheel_rimWidth, 4);
		barWidth = a.getDimension(R.styleable.ProgressWheel_barWidth, 4);
		radius = a.getDimension(R.styleable.ProgressWheel_radius, 30);
		barLength = a.getInt(R.styleable.ProgressWheel_barLength, 60);
		spinSpeed = a.getInt(R.styleable.ProgressWheel_spinSpeed, 10);
		delayMillis = a.getInt(R.styleable.ProgressWheel_delayMillis, 30);
		a.recycle();

		// Rim and bar are stroked outlines; the circle paint stays filled.
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
	}

	/**
	 * 开始转动
	 */
	public void spin() {
		spinning = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The diameter plus the thicker stroke, half of which lies outside the circle on each
		// side; e.g. radius 30 and strokes of 4 give 64.
		int side = (int) (2 * radius + Math.max(rimWidth, barWidth) + 0.5f);
		setMeasuredDimension(resolveSize(side + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(side + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// 圈放得进视图时用radius，否则缩小到放得进
		float r = Math.min(radius, (Math.min(w, h) - Math.max(rimWidth, barWidth)) / 2f);
		// Returns before the spin branch, so a box too small for the stroke also stops scheduling
		// frames.
		if (r <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		bounds.set(cx - r, cy - r, cx + r, cy + r);
		// The fill goes first so the rim is drawn over its edge.
		canvas.drawCircle(cx, cy, r, circlePaint);
		canvas.drawCircle(cx, cy, r, rimPaint);
		if (spinning) {
			// Canvas angles start at three o'clock and grow clockwise, so -90 puts progress 0 at
			// the top.
			canvas.drawArc(bounds, progress - 90, barLength, false, barPaint);
			progress = (progress + spinSpeed) % 360;
			postInvalidateDelayed(delayMillis);
		}
		if (text != null) {
			// Moving the baseline by half of descent+ascent centers the text on cy; e.g. ascent
			// -15 and descent 5 put the baseline at cy+5.
			canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		}
	}
}
