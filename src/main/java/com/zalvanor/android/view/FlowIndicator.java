/*
 * Draws a row of count dots centered in the padded area, filling the dot at seletion modulo count
 * with the selected color. Sizes and colors come from XML attributes with fallbacks. Measuring
 * asks for exactly one row plus padding and lets the parent's spec decide through resolveSize.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalvanor.android.app.ebookreader.R;

/**
 * 轮转图片下面的圆点：共count个，当前一张图片的圆点用选中颜色。
 * 每个圆点占point_size见方，圆点之间隔space，圆点半径point_radius。
 */
public class FlowIndicator extends View {

	private int count;
	private float space;
	private float pointSize;
	private float pointRadius;
	private int seletedColor;
	private int normalColor;
	private int seletion = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowIndicator);
		count = a.getInteger(R.styleable.FlowIndicator_count, 0);
		space = a.getDimension(R.styleable.FlowIndicator_space, 8);
		pointSize = a.getDimension(R.styleable.FlowIndicator_point_size, 12);
		// By default the radius is half the cell, so each dot touches the edges of its cell.
		pointRadius = a.getDimension(R.styleable.FlowIndicator_point_radius, pointSize / 2);
		seletedColor = a.getColor(R.styleable.FlowIndicator_point_seleted_color, Color.WHITE);
		normalColor = a.getColor(R.styleable.FlowIndicator_point_normal_color, Color.GRAY);
		a.recycle();
	}

	public void setCount(int count) {
		this.count = count;
		// Needs a new layout because the row width depends on count.
		requestLayout();
		invalidate();
	}

	/**
	 * position是Gallery的位置，按圆点个数取余
	 */
	public void setSeletion(int position) {
		seletion = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The +0.5f rounds to the nearest pixel before padding is added.
		int width = (int) (rowWidth() + 0.5f) + getPaddingLeft() + getPaddingRight();
		int height = (int) (pointSize + 0.5f) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (count <= 0) {
			return;
		}
		// x is the center of the first dot: left padding, half the spare width, then half a cell;
		// e.g. count 3, pointSize 12, space 8 give a row 52 wide.
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth()) / 2 + pointSize / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			// count is positive here, so the modulo is safe; a position past the end wraps to the
			// start.
			paint.setColor(i == seletion % count ? seletedColor : normalColor);
			canvas.drawCircle(x + i * (pointSize + space), y, pointRadius, paint);
		}
	}

	private float rowWidth() {
		return count <= 0 ? 0 : count * pointSize + (count - 1) * space;
	}
}
