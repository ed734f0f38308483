/*
 * Shows a modal purchase prompt over an EbookActivity. The constructor stores the book's id, name
 * and prices. onCreate measures the screen, picks fixed sizes for landscape or ratio-based sizes
 * for portrait, and builds a tinted full-screen layout holding a centered panel with a title, the
 * price question and two buttons. The buy button checks the latest logged-in reader from
 * SDCardUtil and then either starts AlipayActivity through ebookActivity.startActivityProcess with
 * a Bundle of order data, or shows a login toast. The other button dismisses the dialog as Back
 * would. Prices arrive as integers in hundredths and are formatted into priceValue, which both the
 * prompt text and the payment bundle read.
 */
package com.zalvanor.android.epubreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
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

/**
 * 购买对话框
 */
public class BuyBookDialog extends Dialog {
	
	/**
	 * 购买
	 */
	private  TextView epubBuy = null;
	/**
	 * 不购买
	 */
	private  TextView epubNoBuy = null;
	/**
	 * EbookActivity对象
	 */
	private EbookActivity ebookActivity = null;
	/**
	 * 内容规定显示的左上角 点的x 位置 和y位置
	 */
	private int x,y;
	/**
	 * 弹窗规定显示宽度和高度
	 */
	private int mainWidth,mainHeight;
	/**
	 * 自定义显示控件宽度和高度
	 */
	private int buyWidth,buyHeight,noWidth,noHeight;
	/**
	 * 按钮的边距
	 */
	private int buyx,buyy,nox,noy; 
	/**
	 * 屏幕实际的宽度和高度
	 */
	private int screenWidth = 480,screenHeight=800;
	/**
	 * 屏幕实际的高度(高度随宽度改变而改变)
	 */
	private int showScreenHeight;

	/**
	 * 宽高比率
	 */
	private float rate=5f/3;
	/**
	 * 电子书Id
	 */
	private String ebookId = "";
	/**
	 * 源书的id
	 */
	private String originalBookId = "";
	/**
	 * 书名 
	 */
	private String name = "";
	/**
	 * 书的价格
	 */
	private int price = 0;
	/**
	 * 当前用户的优惠价格
	 */
	private int peferencePrice = 0;
	
	/**
	 * Set in onCreate from SDCardUtil.getLatestLoginReader(); the buy listener reads its userId,
	 * and that listener is attached only in onCreate.
	 */
	private Reader reader = null;
	
	/**
	 * Two-decimal price text built in onCreate; it is shown in the prompt and parsed back with
	 * Float.parseFloat for the payment bundle.
	 */
	private String priceValue = "";
	
	/**
	 * The theme is applied to the dialog's context before onCreate builds any views; any exception
	 * here is printed, and the fields already assigned keep their values.
	 */
	public BuyBookDialog(EbookActivity ebookActivity , String ebookId , String originalBookId , String name , int price , int peferencePrice) {
		super(ebookActivity);
		try {
			this.ebookActivity = ebookActivity;
			this.ebookId = ebookId;
			this.originalBookId = originalBookId;
			this.name = name;
			this.price = price;
			this.peferencePrice = peferencePrice;
			this.getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));// 设置无标题样式
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.setCanceledOnTouchOutside(true);// 点击Dialog外部消失
			WindowManager wm =(WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Raw display size; the landscape test below compares these two values, and the
			// full-screen content view is sized from them.
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			
			// Portrait layout is scaled against a virtual height of width × 5/3 rather than the
			// real height, e.g. a 480-wide screen gives 800.
			showScreenHeight = (int) (screenWidth*rate);
			
			float textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);
			
			reader = (new SDCardUtil()).getLatestLoginReader();
			
			
			// Landscape uses a fixed 400×222 panel centered by hand, e.g. an 800×480 screen gives
			// x = (800 − 400) / 2 = 200 and y = (480 − 222) / 2 = 129.
			if(screenWidth > screenHeight){
				x = (screenWidth - 400) / 2 ;
				y = (screenHeight - 222) / 2;
				mainWidth = 400;
				mainHeight = 222;
				buyWidth = 132;
				buyHeight = 56;
				buyx = 49;
				buyy = 149;
				noWidth = 132;
				noHeight = 56;
				nox = 49;
				noy = 149;
			}else{
				// Portrait values are fractions of the width or the virtual height; with width 480
				// and virtual height 800 this gives x = 31, y = 289, a 415×222 panel, and buttons
				// 207 wide and (int)(207.5 × 0.33) = 68 high. The button margins use the real
				// screenHeight, not showScreenHeight.
				x = (int) (screenWidth*0.0666f);
				y = (int) (showScreenHeight*0.36125f);
				mainWidth = (int) (screenWidth*0.8666f);
				mainHeight = (int) (showScreenHeight*0.2775f);
				buyWidth = (int) (mainWidth*(0.5));
				buyHeight = (int) (mainWidth*(0.5)*(0.33));
				buyx = (int) (screenWidth*0.1021f);
				buyy = (int) (screenHeight*0.16875f);
				noWidth = (int) (mainWidth*(0.5));
				noHeight = (int) (mainWidth*(0.5)*(0.33));
				nox = (int) (screenWidth*0.1021f);
				noy = (int) (screenHeight*0.16875f);
			}
				
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// Top-left gravity makes lp.x and lp.y absolute offsets of the window from the
			// screen's top-left corner.
			lp.gravity = Gravity.LEFT|Gravity.TOP;
			lp.x = x; // 新位置X坐标
			lp.y = y; // 新位置Y坐标
			

	        getWindow().setAttributes(lp); // 设置弹窗位置
			
	        RelativeLayout mainLayout = new RelativeLayout(getContext());
			mainLayout.setBackgroundColor(getContext().getResources().getColor(R.color.mengbancolor));
			// The tinted outer layout gets the full screen size and centers its single child, so
			// the content panel sits in the middle of the tint.
			this.setContentView(mainLayout , new FrameLayout.LayoutParams(screenWidth , screenHeight));
			
			mainLayout.setGravity(Gravity.CENTER);
			
			RelativeLayout contentLayout = new RelativeLayout(getContext());
			mainLayout.addView(contentLayout , new RelativeLayout.LayoutParams(mainWidth,mainHeight));
			contentLayout.setBackgroundResource(R.drawable.epub_buy_alter);
			
			// Splits price into whole units and hundredths and pads the fraction to two digits:
			// 1234 gives 12.34, 1205 gives 12.05, and 7 gives 0.07.
			int yuan = price/100;
			int fen = price%100;
			if (fen>=10) {
				priceValue = yuan+"."+fen;
			} else {
				priceValue = yuan+".0"+fen;
			}
			
			TextView alert = new TextView(getContext());
			alert.setTextColor(Color.BLACK);
			alert.setText("提示!");
			alert.setTextSize(textSizedp - 2);
			alert.setPadding(0, (int) (screenHeight*0.025f), 0, 0);
			alert.setGravity(Gravity.CENTER);
			alert.setLayoutParams(new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)); 
			
			TextView promptTv = new TextView(getContext());
			promptTv.setTextColor(Color.BLACK);
			promptTv.setTextSize(textSizedp-4);
			promptTv.setText("您是否用￥"+priceValue+"元购买《"+name+"》？");
			// The prompt box is 90% of the panel width and 45% of its height, centered in the
			// panel.
			ViewGroup.MarginLayoutParams promptParams = new ViewGroup.MarginLayoutParams((int)(mainWidth*0.9) , (int)(mainHeight*0.45));
			RelativeLayout.LayoutParams promptParamsLay = new RelativeLayout.LayoutParams(promptParams);
			promptParamsLay.addRule(RelativeLayout.CENTER_IN_PARENT);
			promptTv.setLayoutParams(promptParamsLay);
			
			epubBuy = new TextView(getContext());
			epubNoBuy = new TextView(getContext());
			
			ViewGroup.MarginLayoutParams buyParams = new ViewGroup.MarginLayoutParams(buyWidth , buyHeight);
			buyParams.setMargins(buyx, buyy, 0, 0);
			RelativeLayout.LayoutParams buyLay = new RelativeLayout.LayoutParams(buyParams);
			// The buy button is pinned to the panel's bottom-right corner, while the other button
			// below only aligns to the bottom and so sits at the left.
			buyLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buyLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			epubBuy.setLayoutParams(buyLay);
			epubBuy.setText("购买");
			epubBuy.setTextColor(Color.parseColor("#007aff"));
			epubBuy.setTextSize(textSizedp);
			epubBuy.setGravity(Gravity.CENTER);
			epubBuy.setBackgroundResource(R.drawable.btn_default);
			
			
			ViewGroup.MarginLayoutParams noParams = new ViewGroup.MarginLayoutParams(noWidth , noHeight);
			// This right margin mirrors the buy button's left margin, so the two buttons are inset
			// equally from their sides.
			noParams.setMargins(0, noy, nox, 0);
			RelativeLayout.LayoutParams noLay = new RelativeLayout.LayoutParams(noParams);
			noLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			epubNoBuy.setLayoutParams(noLay);
			epubNoBuy.setText("再逛逛");
			epubNoBuy.setTextColor(Color.parseColor("#007aff"));
			epubNoBuy.setTextSize(textSizedp);
			epubNoBuy.setGravity(Gravity.CENTER);
			epubNoBuy.setBackgroundResource(R.drawable.btn_default);
			
			contentLayout.addView(alert);
			contentLayout.addView(promptTv);
			contentLayout.addView(epubBuy);
			contentLayout.addView(epubNoBuy);
			
			epubBuy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A purchase goes ahead only when userId is non-null, non-empty and not
					// tempUser; reader itself must be non-null here.
					if (null != reader.userId && !"".equals(reader.userId) && !"tempUser".equals(reader.userId)) {
						Bundle bundle = new Bundle();
						bundle.putString("originBookId", originalBookId);
						// ebookId must be a decimal integer string, because parseInt throws
						// otherwise and this listener has no catch. formatPrice carries the
						// preferential price in the same hundredths units, while price carries the
						// displayed value as a float, e.g. 12.05.
						bundle.putInt("ebookId", Integer.parseInt(ebookId));
						bundle.putInt("formatPrice", peferencePrice);
						bundle.putInt("buyType", 0);
						bundle.putString("originBookName", name);
						bundle.putString("activityName", "com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity");
						bundle.putFloat("price",Float.parseFloat(priceValue));//用于显示具体支付信息
						
						// This listener does not dismiss the dialog itself.
						ebookActivity.startActivityProcess(AlipayActivity.class, bundle);
					} else {
						// The new thread hands the toast to the main Looper and then ends, so no
						// thread stays alive after a tap.
						new Thread(new Runnable() {
							public void run() {
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									public void run() {
										Toast.makeText(ebookActivity, "请去登录页，登录后购买！", Toast.LENGTH_LONG).show();
									}
								});
							}
							
						}).start();
					}
				}
			});
			
			epubNoBuy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed(); // 关闭对话框
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
