/*
 * An image view that swaps between a normal and a pressed drawable on touch. The drawables come
 * from the mouseUpSrc and mouseDownSrc layout attributes or are set by id. saveFocus pins the
 * pressed image and makes the view swallow touches; cancelFocus restores the normal image and
 * normal touch handling.
 */
package com.mivizo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.RResource;

import java.util.HashMap;
import java.util.Map;

public class SwitchImageButton extends ImageView {

	private int mouseUpSrc = 0;
	private int mouseDownSrc = 0;
	private Map<String, String> mapAttrs = new HashMap<String, String>();
	
	private boolean saveFocus = false;
	
	public AbsoluteLayout.LayoutParams layoutParams = null;
	
	public int index = 0;
	
	public SwitchImageButton(Context context) {
		super(context);
		init(null);
	}

	public SwitchImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SwitchImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	public void saveFocus(){
		saveFocus = true;
		this.setImageResource(mouseDownSrc);
		invalidate();
	}
	
	public boolean isFocus(){
		return saveFocus;
	}
	
	public void cancelFocus(){
		saveFocus = false;
		this.setImageResource(mouseUpSrc);
		invalidate();
	}

	/**
	 * Copies every layout attribute into mapAttrs with any "px" text removed, then resolves the
	 * two drawable names. If either attribute is absent, splitting null throws and the exception
	 * is printed. The steps after it, including setting the click listener, are then skipped.
	 */
	private void init(AttributeSet attrs) {
		try {
			if (attrs != null) {
				String key;
				String value;
				for (int i = 0; i < attrs.getAttributeCount(); i++) {
					key = attrs.getAttributeName(i);
					value = attrs.getAttributeValue(i);

					if (value.indexOf("px") > -1) {
						value = value.replaceAll("px", "");
					}
					mapAttrs.put(key, value);
				}
				mouseDownSrc = getDrawableId(mapAttrs.get("mouseDownSrc"));
				mouseUpSrc = getDrawableId(mapAttrs.get("mouseUpSrc"));
				this.setImageResource(mouseUpSrc);
			}
			
			// An empty click listener still marks the view clickable, so super.onTouchEvent takes
			// the whole gesture and ACTION_UP reaches this view.
			this.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the part before the first dot is used, so "btn_up.png" is looked up as "btn_up".
	 */
	private int getDrawableId(String fileName) throws Exception {
		 return RResource.getDrawable(fileName.split("\\.")[0]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean value = true;
		// While focus is saved, every touch is consumed with no image change and no click.
		if(!saveFocus){
			if (event.getAction() == MotionEvent.ACTION_DOWN && mouseDownSrc > 0) {
				this.setImageResource(mouseDownSrc);
				invalidate();
			}

			if (event.getAction() == MotionEvent.ACTION_UP && mouseUpSrc > 0) {
				this.setImageResource(mouseUpSrc);
				invalidate();
			}
			value = super.onTouchEvent(event);
		}
		return value;
	}

	/**
	 * The new image shows at once only when the button is not focused; a focused button keeps
	 * showing the pressed image.
	 */
	public void setMouseUpSrc(int mouseUpSrc) {
		this.mouseUpSrc = mouseUpSrc;
		if (this.mouseUpSrc > 0 && !saveFocus) {
			this.setImageResource(this.mouseUpSrc);
			invalidate();
		}
	}

	public void setMouseDownSrc(int mouseDownSrc) {
		this.mouseDownSrc = mouseDownSrc;
		if (this.mouseDownSrc > 0 && saveFocus) {
			this.setImageResource(this.mouseDownSrc);
			invalidate();
		}
	}
}
