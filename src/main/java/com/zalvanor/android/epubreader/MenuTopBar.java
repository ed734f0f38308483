/*
 * A top bar for the reader: a background strip with a return button on the left and a bookmark
 * button on the right, whose taps go to a MenuTopBarListener set later. The first constructor also
 * adds a title view that stays hidden. The second also adds a buy button and turns a cent price
 * into the priceValue string. yesClickMark and noClickMark switch the bookmark between its active
 * and dimmed states, and turnMarkImage swaps its icon.
 */
package com.zalvanor.android.epubreader;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.alipay.AlipayActivity;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.ShowConstant;

public class MenuTopBar extends RelativeLayout {
	private EbookActivity mEbookActivity;
	private MenuTopBarListener menuTopBarListener;
	private int screenWidth = 480;
	private int screenHeight = 800;
	private int showScreenHeight = 800;
	private ImageView imgmark = null;   //书签
	private RelativeLayout rea = null;
	private int reaHeight;            //TopBar整个的Height
	
	private int markWidth;            //书签的width
	private int markHeight;           //书签的Height
	private int returnWidth;          //返回的width
	private int returnHeight;         //返回的Height
	private int buyWidth;             //购买的width
	private int buyHeight;            //购买的height
	/**
	 * The 800:480 aspect ratio; showScreenHeight = screenWidth * rate, so the portrait bar height
	 * scales with width (720px wide gives 1200, so the bar is 90px tall).
	 */
	private float rate = 800f / 480f;

	private String priceValue = "";

	public MenuTopBar(Context context, String name, boolean isTurnMark) {
		super(context);
		try {


			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;
			showScreenHeight = (int) (screenWidth * rate);

			// Landscape uses fixed pixel sizes. Portrait uses fractions of the screen height: a
			// 1280px-high screen gives bookmark and return buttons 153 wide and 96 tall.
			if (screenWidth > screenHeight) {
				reaHeight = 60;
				markWidth = 74;
				markHeight = 60;
				returnWidth = 74;
				returnHeight = 60;

			} else {
				reaHeight = (int) (showScreenHeight * 0.0750f);
				markWidth = (int) (screenHeight * 0.12d);
				markHeight = (int) (screenHeight * 0.0750f);
				returnWidth = (int) (screenHeight * 0.12d);
				returnHeight = (int) (screenHeight * 0.0750f);

			}

			rea = new RelativeLayout(context);
			rea.setLayoutParams(new LayoutParams(screenWidth, reaHeight));
			rea.setBackgroundResource(RResource.getDrawable("settopbg"));
			imgmark = new ImageView(context);
			TextView book_name = new TextView(context);
			ImageView imgreturn = new ImageView(context);
			// The title text size is ShowConstant.adjustFontSize minus 3.5. The view is added but
			// GONE, so it takes no space and is not drawn.
			book_name.setTextSize(ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight) - 3.5f);
			book_name.setTextColor(Color.GRAY);
			book_name.setGravity(Gravity.CENTER);
			book_name.setSingleLine();
			book_name.setText(name);
			book_name.setVisibility(View.GONE);

			book_name.setEllipsize(TruncateAt.END);

			// isTurnMark chooses the "check2" bookmark icon, and turnMarkImage later makes the
			// same choice.
			if (isTurnMark) {
				imgmark.setImageResource(R.drawable.setbookmarksbt_check2);
			} else {
				imgmark.setImageResource(R.drawable.setbookmarksbt_check);
			}
			imgreturn.setImageResource(RResource.getDrawable("setreturnbt_check"));

			MarginLayoutParams markParams = new MarginLayoutParams(markWidth, markHeight);
			markParams.setMargins(0, 0, 0, 0);

			MarginLayoutParams returnParams = new MarginLayoutParams(returnWidth, returnHeight);
			returnParams.setMargins(0, 0, 0, 0);

			RelativeLayout.LayoutParams markLay = new RelativeLayout.LayoutParams(markParams);
			RelativeLayout.LayoutParams returnLay = new RelativeLayout.LayoutParams(returnParams);
			markLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			returnLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imgmark.setLayoutParams(markLay);
			imgreturn.setLayoutParams(returnLay);

			RelativeLayout.LayoutParams bookNameRL = new RelativeLayout.LayoutParams((int) (screenWidth * 0.6f), reaHeight);
			bookNameRL.addRule(RelativeLayout.CENTER_IN_PARENT);

			 // The title is added first and the icons after it, so the icons are drawn above it
			 // where they overlap.
			 rea.addView(book_name, bookNameRL) ;
			rea.addView(imgmark);
			rea.addView(imgreturn);
			addView(rea);

			imgmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (menuTopBarListener != null) {
						try {
							menuTopBarListener.onMark();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			imgreturn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (menuTopBarListener != null) {
						menuTopBarListener.onReturn();
					}
				}
			});

			// Touches that land on the bar but not on a button are consumed here, so they do not
			// reach views beneath it.
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A variant for an EbookActivity. It keeps the activity for launching purchase screens and
	 * adds a buy button; the book id and price arguments are final so inner classes can capture
	 * them.
	 */
	public MenuTopBar(EbookActivity ebookActivity, String name, boolean isTurnMark,final String ebookId,final String originalBookId,final String bookName,final int price,final int preferencePrice) {
		super(ebookActivity);
		try {
			final SDCardUtil latestLoginReader = new SDCardUtil();
			latestLoginReader.getLatestLoginReader();
			
			mEbookActivity = ebookActivity;
			
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;
			showScreenHeight = (int) (screenWidth * rate);

			if (screenWidth > screenHeight) {
				reaHeight = 60;
				markWidth = 74;
				markHeight = 60;
				returnWidth = 74;
				returnHeight = 60;

			} else {
				reaHeight = (int) (showScreenHeight * 0.0750f);
				markWidth = (int) (screenHeight * 0.12d);
				markHeight = (int) (screenHeight * 0.0750f);
				returnWidth = (int) (screenHeight * 0.12d);
				returnHeight = (int) (screenHeight * 0.0750f);
				// These are set only in portrait; in landscape buyWidth and buyHeight stay 0, so
				// the buy button has zero size.
				buyWidth = (int) (screenHeight * 0.1408d);
				buyHeight = (int) (screenHeight * 0.088d);

			}

			rea = new RelativeLayout(mEbookActivity);
			rea.setLayoutParams(new LayoutParams(screenWidth, reaHeight));
			rea.setBackgroundResource(RResource.getDrawable("settopbg"));
			imgmark = new ImageView(mEbookActivity);
			ImageView imgreturn = new ImageView(mEbookActivity);
		
			if (isTurnMark) {
				imgmark.setImageResource(R.drawable.setbookmarksbt_check2);
			} else {
				imgmark.setImageResource(R.drawable.setbookmarksbt_check);
			}
			imgreturn.setImageResource(RResource.getDrawable("setreturnbt_check"));

			// price is in cents: 1999 gives "19.99", 1250 gives "12.50", and 1205 takes the else
			// branch with a padded zero to give "12.05".
			int yuan = price / 100 ;
			int fen = price % 100 ;
			
			if (fen >= 10) {
				priceValue = yuan + "." + fen;
			}else {
				priceValue = yuan + ".0" + fen;
			}
			
			ImageView buy = new ImageView(mEbookActivity);
			buy.setImageResource(R.drawable.eb_menu_top_buy);
			RelativeLayout.LayoutParams buyP = new RelativeLayout.LayoutParams(buyWidth, buyHeight);
			buyP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			buy.setLayoutParams(buyP);
			// buyP is the same object passed to setLayoutParams above, so this margin still
			// applies; it moves the buy button 20% of the screen width in from the right edge,
			// where the bookmark also aligns.
			buyP.setMargins(0, 0, (int) (screenWidth * 0.2), 0) ;
			rea.addView(buy);
			
			// A buy tap goes straight to the listener's onBuyBook.
			buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuTopBarListener.onBuyBook();
				}
			});
			
			// Unlike the first constructor, the sizes go straight into RelativeLayout params
			// without a margin wrapper.
			RelativeLayout.LayoutParams markLay = new RelativeLayout.LayoutParams(markWidth, markHeight);
			RelativeLayout.LayoutParams returnLay = new RelativeLayout.LayoutParams(returnWidth, returnHeight);
			markLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			returnLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			imgmark.setLayoutParams(markLay);
			imgreturn.setLayoutParams(returnLay);

			rea.addView(imgmark);
			rea.addView(imgreturn);
			addView(rea);

			imgmark.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (menuTopBarListener != null) {
						try {
							menuTopBarListener.onMark();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			imgreturn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (menuTopBarListener != null) {
						menuTopBarListener.onReturn();
					}
				}
			});

			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void buyBook(final String ebookId, final String originalBookId,final String bookName,final int preferencePrice, Reader reader) {
		// A purchase screen opens only for a non-empty userId other than "tempUser". The bundle
		// carries the book ids, name, preferential price and priceValue parsed back to a float.
		// Integer.parseInt throws if ebookId is not numeric.
		if(null!=reader.userId&&!"".equals(reader.userId)) {
			if(!"tempUser".equals(reader.userId)) {
				Bundle b=new Bundle();
				b.putString("originBookId", originalBookId);
				b.putInt("ebookId", Integer.parseInt(ebookId));
				b.putInt("formatPrice", preferencePrice);
				b.putInt("buyType", 0);
				b.putString("originBookName", bookName);
				b.putString("activityName", "com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity");
				b.putFloat("price", Float.parseFloat(priceValue));
				
				mEbookActivity.startActivityProcess(AlipayActivity.class, b);
			}else {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// A Toast needs a Looper on its thread, so this worker prepares one;
						// Looper.loop then blocks and keeps the thread alive so the message can
						// show.
						Looper.prepare();
						Toast.makeText(mEbookActivity, "请去登录页，登录后购买！", Toast.LENGTH_LONG).show();
						Looper.loop();
					}
				}).start();
			}
		}else {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(mEbookActivity, "请去登录页，登录后购买！", Toast.LENGTH_LONG).show();
					Looper.loop();
				}
			}).start();
		}
	}

	
	public void setMenuTopBarListener(MenuTopBarListener menuTopBarListener) {
		this.menuTopBarListener = menuTopBarListener;
	}

	public interface MenuTopBarListener {
		void onMark();

		void onReturn();

		void onBuyBook();
	}

	/**
	 * Restores full opacity and re-attaches the bookmark handler that noClickMark removed.
	 */
	public void yesClickMark() {
		imgmark.setAlpha(255);
		imgmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuTopBarListener != null) {
					try {
						menuTopBarListener.onMark();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void noClickMark() {
		// Dims the icon to 80 of 255 and drops the click handler, so bookmark taps do nothing
		// until yesClickMark.
		imgmark.setAlpha(80);
		imgmark.setOnClickListener(null);
	}

	public void turnMarkImage(boolean oneselfTurn) {
		if (oneselfTurn) {
			imgmark.setImageResource(R.drawable.setbookmarksbt_check2);
		} else {
			imgmark.setImageResource(R.drawable.setbookmarksbt_check);
		}
	}
}
