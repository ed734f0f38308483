// A stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: no map tiles are drawn.
// It keeps its center, zoom level, overlays and child views, places the children at their points on a
// plain square projection, draws the overlays over a plain ground and hands taps to them.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 19;

	GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 12;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;
	private float downX, downY;

	public MapView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					zoomBy(1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					zoomBy(-1);
				}
			});
			addView(zoomControls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (!on && zoomControls != null) {
			removeView(zoomControls);
			zoomControls = null;
		}
	}

	/** Zooming here is a single step with no animation, so overlays are drawn at every zoom level. */
	public void setDrawOverlayWhenZooming(boolean on) {
	}

	private void zoomBy(int step) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel + step));
		requestLayout();
		invalidate();
	}

	/** Where a point lies in this view's pixels, the center being the middle of the view. */
	public Point toPixels(GeoPoint p) {
		double perE6 = 256.0 * (1 << zoomLevel) / 360e6;
		int x = getWidth() / 2 + (int) Math.round((p.getLongitudeE6() - center.getLongitudeE6()) * perE6);
		int y = getHeight() / 2 - (int) Math.round((p.getLatitudeE6() - center.getLatitudeE6()) * perE6);
		return new Point(x, y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x, y;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				Point at = lp.point == null ? new Point(0, 0) : toPixels(lp.point);
				int hor = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				int ver = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				x = hor == Gravity.RIGHT ? at.x - w : hor == Gravity.CENTER_HORIZONTAL ? at.x - w / 2 : at.x;
				y = ver == Gravity.BOTTOM ? at.y - h : ver == Gravity.CENTER_VERTICAL ? at.y - h / 2 : at.y;
			} else {
				// the zoom controls sit in the bottom right corner
				x = r - l - w;
				y = b - t - h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(event.getX(), event.getY(), this)) {
						break;
					}
				}
				invalidate();
			}
		}
		return true;
	}

	/** A child's place on the map: the point it is anchored at and which of its corners or edges lies there. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
