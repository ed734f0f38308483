/*
 * Lays out a price badge at fixed pixel positions: a small red text for the second price, a 1 px
 * red strip over that text's area, and a button-styled price label below. setPrices chooses what
 * to show from the purchase, free and sale flags. It formats amounts kept in hundredths as strings
 * with two decimals and records turnoverPrice and preferentialPrice in public fields for callers.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BuyItemView extends AbsoluteLayout {

	private TextView scale = null;
	private ImageView img = null;
	private RelativeLayout line = null;
	private TextView price = null;
	public String ebookId = null;
	public String originalBookId = null;
	public String originalBookName = null;
	public int turnoverPrice = 0;
	public int preferentialPrice = 0;
	public int formatPrice = 0;

	public BuyItemView(Context context) {
		super(context);
		init(null);
	}

	public BuyItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public BuyItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@SuppressWarnings("deprecation")
	private void init(AttributeSet attrs) {
		try {
			scale = new TextView(getContext());
			addView(scale);
			// Width 46, height 16 at x 5, y -4, so this text starts slightly above the layout's
			// top edge.
			scale.setLayoutParams(new AbsoluteLayout.LayoutParams(46, 16, 5, -4));
			scale.setTextSize(11f);
			scale.setTextColor(Color.parseColor("#FF0000"));
			scale.setGravity(Gravity.BOTTOM);

			line = new RelativeLayout(getContext());
			addView(line);
			// A 56x1 strip at y 5, inside the vertical span of the scale text.
			line.setLayoutParams(new AbsoluteLayout.LayoutParams(56, 1, 2, 5));
			line.setBackgroundColor(Color.parseColor("#FF0000"));

			price = new TextView(getContext());
			price.setBackgroundResource(RResource
					.getDrawable("button_buy_money"));
			addView(price);
			price.setLayoutParams(new AbsoluteLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 28, 6, 20));
			price.setSingleLine(true);
			price.setTextSize(15f);
			price.setTextColor(Color.parseColor("#FFFFFF"));
			price.setGravity(Gravity.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPrices(int isScale, int isFree, int formatPrice,
			int peferencePrice, int _cashStatus) {
		this.formatPrice = formatPrice;
		// A status of 1 shows the bought label and leaves turnoverPrice and preferentialPrice
		// unchanged.
		if (_cashStatus == 1) {
			scale.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			price.setText("已经购买");
		} else {
			String priceString = "";
			String peferencePriceString = "";
			if (isFree == 1) {
				turnoverPrice = 0;
				scale.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
				price.setText("免费");
			} else if (isScale == 1) {
				// Pads the hundredths to two digits: 1205 becomes "12.05" and 1250 becomes
				// "12.50".
				if (formatPrice % 100 >= 10)
					priceString = formatPrice / 100 + "." + formatPrice % 100;
				else
					priceString = formatPrice / 100 + ".0" + formatPrice % 100;

				if (peferencePrice % 100 >= 10)
					peferencePriceString = peferencePrice / 100 + "."
							+ peferencePrice % 100;
				else
					peferencePriceString = peferencePrice / 100 + ".0"
							+ peferencePrice % 100;
				// In a sale the large label shows formatPrice and the small red text shows
				// peferencePrice.
				turnoverPrice = formatPrice;
				scale.setText("￥ " + peferencePriceString);
				price.setText("￥ " + priceString);
			} else {
				if (formatPrice % 100 >= 10)
					priceString = formatPrice / 100 + "." + formatPrice % 100;
				else
					priceString = formatPrice / 100 + ".0" + formatPrice % 100;
				turnoverPrice = formatPrice;
				scale.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
				price.setText("￥ " + priceString);
			}
			// Absolute difference, computed in the free case too; for 1500 and 1200 it is 300.
			preferentialPrice = Math.abs(formatPrice - peferencePrice);
		}
	}
}
