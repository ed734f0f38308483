/*
 * Shows one book's detail screen (cover, metadata, price, description and a preview-image gallery)
 * from a map passed in the launching intent, and lets the user try-read, buy or read the book,
 * each of which ends in rows written to the local ebook2.data database. onCreate runs initView to
 * parse extras and lay out views, then getBookCover starts a background task that fetches the
 * comment count, refreshes the book record and loads preview URLs; when that task completes,
 * showReview attaches the gallery adapter. isAlipay then handles a return from the payment screen.
 * The static fields mapData, bundle and activityClass outlive a single instance, and onBackPressed
 * uses activityClass plus the saved filter fields to relaunch the previous screen before
 * finishing. The dbFactory field is reopened on the same database file by initView, isAlipay,
 * tryReadButtonOnClick, readButtonOnClick and isShowShelf, and closed once their queries are done.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.FileUtil;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.BuyEbookStateAction;
import com.zalvanor.android.adc32.CommentAction;
import com.zalvanor.android.adc32.EbookDownloadService;
import com.zalvanor.android.adc32.QueryOneEbookActionL;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.alipay.AlipayActivity;
import com.zalvanor.android.ebook55.ConfirmListener;
import com.zalvanor.android.view.AccountUIActivity;
import com.zalvanor.android.view.GarGallery;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail screen for a single catalogue entry; every book attribute it shows or writes comes from
 * mapData, keyed by upper-case column names such as _ID, _PRICE and _ORIGINALBOOKID.
 */
public class BookDetailActivity extends EbookActivity {
	/**
	 * Gallery adapter built by showReview once the preview query finishes; release() asks it to
	 * free its bitmaps when the activity is destroyed.
	 */
	private MyAdapter adap;
	private TextView bookName;
	private EbookActivity ebookActivity = null;
	private DBFactory dbFactory = null;
	private Reader reader = null;
	/**
	 * ebookId comes from the book map's _ID, while _ID comes from the intent extras and is only
	 * handed back to the previous screen in onBackPressed; the two are read from different
	 * sources.
	 */
	private String ebookId = null, _ID;
	private List<Map<String, Object>> previewData;
	/**
	 * These start as "" and are replaced only by non-empty extras, so onBackPressed can test
	 * equals("") to decide whether to forward each one.
	 */
	private String publisherName = "", typeId = "", specialName = "";
	/**
	 * Static, so the last intent's extras stay reachable after this instance is gone; initView
	 * overwrites it from getIntent() each time.
	 */
	private static Bundle bundle;
	/**
	 * _isFree is always set to 0 or 1 by initView; _cashStatus is parsed from the map's
	 * _CASHSTATUS text, and together with isAlipay the two decide which action buttons are shown.
	 */
	private int typid = -1, _ScaleId = -1, _cashStatus, _isFree;
	private String _ScaleName = "", _PublisherId = "", _ClassName = "",
			_PublisherName = "";
	/**
	 * Created by bugButtonOnClick before the payment screen opens and dismissed in onStop once
	 * that screen covers this one.
	 */
	private ProgressDialog checkDialog = null;
	/**
	 * Static and only replaced when the intent carries a non-null "map" extra, so without one the
	 * map from an earlier instance is reused; onBackPressed empties it.
	 */
	private static Map<String, Object> mapData; 
	/**
	 * Price in hundredths of the displayed unit: the labels divide by 100, so 1250 is shown as
	 * 12.5. A value of 0 marks the book as free.
	 */
	private int pric = 0;
	/**
	 * Height-to-width ratio used for showHeight, e.g. a 480 px wide screen gives 480 * 5 / 3 =
	 * 800.
	 */
	private float rate = 5.0f / 3;
	/**
	 * Single fallback cover used when no preview images are available; the adapter's getCount
	 * returns its length, 1, in that mode.
	 */
	private final int defPic[] = { R.drawable.default_cover };
	/**
	 * Explicit view ids assigned at runtime so RelativeLayout rules can point at them:
	 * ID_BOOKDETAILS is the target of the scroll view's BELOW rule and ID_BOOKDETAILSW of the info
	 * column's RIGHT_OF rule.
	 */
	private final int ID_BOOKDETAILS = 2301;
	private final int ID_BOOKDETAILSW = 2302;
	private final int ID_BUTTON1 = 2304;
	private String className, keyword = "", record_activity = "",
			isSendData, path;
	private final int ID_BOOKINFO = 112;
	private final int ID_ATHOR = 114;
	private final int ID_PRICE = 116;
	private final int ID_FORMAT = 117;
	private final int ID_SIZE = 118;
	/**
	 * Screen width in pixels and the derived height (width * rate), used by most size and margin
	 * calculations in initView and by the gallery item size in MyAdapter.
	 */
	private float showWidth = 0;
	private float showHeight = 0;
	/**
	 * Preview bitmaps keyed by list index, so each preview file is decoded only the first time its
	 * gallery slot is drawn; showReview creates it anew each time it runs.
	 */
	private Map<Integer, Bitmap> dateCache = null;
	private GarGallery detailGallery;
	private RelativeLayout gallery_layout;
	/**
	 * isAlipay comes from the intent and marks a return from a completed payment; isBuy holds the
	 * last server answer from isBuy().
	 */
	private boolean isBuy = false, isAlipay = false;
	/**
	 * Progress dialog shown while onBackPressed launches the previous screen; onStop dismisses it.
	 */
	private ProgressDialog proDialgo;
	/**
	 * Base text size from ShowConstant.adjustFontSize; smaller labels subtract a fixed amount from
	 * it, e.g. textSizedp - 6 for the metadata lines.
	 */
	private float textSizedp;
	/**
	 * Class of the screen that opened this one, read from the "activityName" extra; static and
	 * only overwritten when the extra is present, so a later intent without it keeps the previous
	 * value.
	 */
	private static Class<?> activityClass;
	/**
	 * Non-deleted shelf rows for this book, filled by isAlipay(); null or empty means the book is
	 * not yet on the shelf.
	 */
	private List<Map<String, Object>> shelfList = null;
	/**
	 * Payment-result values passed back in the extras: the book's name and original id, the buy
	 * type (0 inserts a shelf row, 1 updates an existing one) and the paid price in display units.
	 */
	private String apOriginBookName = null, apOriginBookId = null;
	private int apBuyType = -1;
	private float apPrice = 0;

	@Override
	protected void onCreate(Bundle savedInstance) {
		// initView, getBookCover and isAlipay must run in this order: the later two read ebookId,
		// reader and mapData, which initView sets. Any exception is only printed, and it skips
		// every step after the one that threw.
		super.onCreate(savedInstance);

		try {
			setContentView(R.layout.l_book_detail_activity);
			initView();
			getBookCover();
			isAlipay();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the signed-in reader and the intent extras, works out whether the book is free or
	 * already paid, then sizes every view relative to the screen and fills in the book fields from
	 * mapData. Throws on missing or non-numeric map values, and the caller catches it.
	 */
	private void initView() throws Exception {
		// The reader's userId is written into the cash-table queries here and in the button
		// handlers.
		reader = new SDCardUtil().getLatestLoginReader();
		dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		ebookActivity = this;
		
		// Screen metrics drive all sizes below, e.g. width 480 gives showHeight 800 and a title
		// bar 800 * 0.085 + 0.5 = 68 px tall.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		showWidth = displayMetrics.widthPixels;
		showHeight = showWidth * rate;
		
		textSizedp = ShowConstant.adjustFontSize(showWidth, showHeight);
		bundle = getIntent().getExtras();
		if (bundle != null) {
			// Only a non-null class replaces the static activityClass, so returning without this
			// extra keeps the origin of an earlier visit.
			Class activity = (Class) bundle.get("activityName");
			if (activity != null) {
				activityClass = (Class) bundle.get("activityName");
			}
			
			// Bundle getters return false, 0 or 0.0 for absent keys, so a normal launch yields
			// isAlipay false and apBuyType 0.
			isAlipay = bundle.getBoolean("isAlipay");
			apBuyType = bundle.getInt("apBuyType");
			apPrice = bundle.getFloat("apPrice");
			apOriginBookName = bundle.getString("apOriginBookName");
			apOriginBookId = bundle.getString("apOriginBookId");
			typid = bundle.getInt("typeid");
			_ScaleId = bundle.getInt("_ScaleId");
			_ScaleName = bundle.getString("_ScaleName");
			_PublisherId = bundle.getString("_PublisherId");
			_ClassName = bundle.getString("_ClassName");
			_PublisherName = bundle.getString("_PublisherName");
			if ((Map) bundle.get("map") != null) {
				Log.d("mapData", "mapData=" + mapData);
				mapData = (Map) bundle.get("map");
			}
			isSendData = bundle.getString("isSendData");
			_ID = bundle.getString("_ID");
			className = bundle.getString("_NAME");
			// Each of these optional extras replaces its "" default only when present and
			// non-empty.
			if (bundle.getString("keyword") != null
					&& !bundle.getString("keyword").equals("")) {
				keyword = bundle.getString("keyword");
			}
			if (bundle.getString("record_activity") != null
					&& !bundle.getString("record_activity").equals("")) {
				record_activity = bundle.getString("record_activity");
			}
			if (bundle.getString("_PublisherName") != null
					&& !bundle.getString("_PublisherName").equals("")) {
				publisherName = bundle.getString("_PublisherName");
			}
			if (bundle.getString("_typeId") != null
					&& !bundle.getString("_typeId").equals("")) {
				typeId = bundle.getString("_typeId");
			}
			if (bundle.getString("_SpecialName") != null
					&& !bundle.getString("_SpecialName").equals("")) {
				specialName = bundle.getString("_SpecialName");
			}
		}
		// _isFree becomes 1 when the effective price is 0 or the local cash table already has a
		// bought record for this reader and book, otherwise 0.
		_isFree = 0;
		// An empty _PRICE counts as 0; otherwise the text is parsed as an integer, e.g. "1250"
		// gives pric 1250.
		if(mapData.get("_PRICE").toString() != null && !"".equals(mapData.get("_PRICE").toString())){
			pric = Integer.parseInt(mapData.get("_PRICE").toString());
		}else{
			pric = 0;
		}
		// Prices above 9999998 are replaced by _REFERENCEPRICE, e.g. _PRICE "9999999" with
		// _REFERENCEPRICE "800" gives pric 800; an empty reference price gives 0 and so a free
		// book.
		if (pric > 9999998) {
			if (mapData.get("_REFERENCEPRICE").toString() != null && !"".equals(mapData.get("_REFERENCEPRICE").toString())) {
				pric = Integer.parseInt(mapData.get("_REFERENCEPRICE").toString());
			} else {
				pric = 0;
			}
		}
		if (pric == 0) {
			_isFree = 1;
		} else {
			String _OriginalBookId = (String) mapData.get("_ORIGINALBOOKID");
			// A row with _buystate=1 for this original book id and reader means a local purchase
			// record exists, which marks the book as free to read.
			String sql = "Select _originalbookId from T_Reader_Space_Cash where "
					+ "_buystate=1 and _originalbookId=" + _OriginalBookId
					+ " and _readerid='" + reader.userId + "'";

			if (dbFactory.queryMap(sql) == null) {
				_isFree = 0;
			} else {
				_isFree = 1;
			}
		}
		// _CASHSTATUS must be numeric text; a missing or non-numeric value throws here and ends
		// initView, leaving the rest of the screen unset.
		_cashStatus = Integer.parseInt((String) mapData.get("_CASHSTATUS"));
		ebookId = (String) mapData.get("_ID");

		// Header bar, given ID_BOOKDETAILS so the scroll view below can be placed under it; its
		// height is 8.75% of ShowConstant.displayHeight, rounded.
		RelativeLayout all = (RelativeLayout) findViewById(R.id.bookdetails);
		all.setId(ID_BOOKDETAILS);
		RelativeLayout.LayoutParams l_all = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		l_all.addRule(RelativeLayout.ABOVE);
		all.setLayoutParams(l_all);

		ImageView rtn = (ImageView) findViewById(R.id.rtn);
		// Back arrow at the left of the header: about 19.7% of the display width wide, with a 3%
		// left padding.
		RelativeLayout.LayoutParams l_rtn = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.196667f),
				(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
		l_rtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_rtn.addRule(RelativeLayout.CENTER_VERTICAL);
		rtn.setLayoutParams(l_rtn);
		rtn.setPadding((int) (ShowConstant.displayWidth * 0.030f), 0, 0, 0);
		// The header arrow and the hardware back key both end in onBackPressed, so they share the
		// same navigation logic.
		rtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnButtonOnClick();
			}
		});

		// Comment area at the right of the header, 18% of the display width; tapping anywhere in
		// it opens the comment list.
		RelativeLayout com_layout = (RelativeLayout) findViewById(R.id.comment_layout);
		RelativeLayout.LayoutParams l_pdfbutton = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.180000f),
				(int) (ShowConstant.displayHeight * 0.085f));
		l_pdfbutton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		l_pdfbutton.addRule(RelativeLayout.CENTER_VERTICAL);
		com_layout.setLayoutParams(l_pdfbutton);
		com_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commentButtonOnClick();
			}
		});

		ImageView detail_comment = (ImageView) findViewById(R.id.detail_comment);
		RelativeLayout.LayoutParams l_comment = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.166667f),
				(int) (ShowConstant.displayHeight * 0.085f));
		detail_comment.setLayoutParams(l_comment);
		TextView comment_count_txt = (TextView) findViewById(R.id.comment_count_txt);
		// Left padding is 60% of the comment area's width so the count sits to the right of the
		// icon, e.g. 480 * 0.18 * 0.6 = 51 px.
		comment_count_txt.setPadding(
				(int) ((ShowConstant.displayWidth * 0.180000f) * 0.6), 0, 0, 0);
		comment_count_txt.setTextSize(textSizedp - 9);

		// Title is two thirds of the screen width and centred; its height follows showHeight
		// rather than the display height.
		TextView rank_title = (TextView) findViewById(R.id.detail_title);
		RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
				(int) (showWidth * 0.666666f + 0.5f),
				(int) (showHeight * 0.085f + 0.5f));
		raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
		rank_title.setLayoutParams(raTiP);
		rank_title.setText("书籍详情");
		rank_title.setTextSize(textSizedp);

		ScrollView bookdetailall1 = (ScrollView) findViewById(R.id.bookdetailall1);
		RelativeLayout.LayoutParams l_bookdetailall1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the scrolling content directly under the header through the id set above.
		l_bookdetailall1.addRule(RelativeLayout.BELOW, ID_BOOKDETAILS);
		bookdetailall1.setLayoutParams(l_bookdetailall1);

		RelativeLayout detail_data = (RelativeLayout) findViewById(R.id.detail_data);
		LinearLayout.LayoutParams l_detail_data = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(int) (showHeight * 0.25f + 0.5f));
		detail_data.setLayoutParams(l_detail_data);

		RelativeLayout bookdetailsw = (RelativeLayout) findViewById(R.id.bookimglayout);
		bookdetailsw.setId(ID_BOOKDETAILSW);
		// Cover box is 26.25% of the width wide and 40.3125% of the width tall, e.g. 126 x 193 px
		// on a 480 px screen.
		RelativeLayout.LayoutParams l_bookdetailsw = new RelativeLayout.LayoutParams(
				(int) (showWidth * 0.262500), (int) (showWidth * 0.403125));
		l_bookdetailsw.addRule(RelativeLayout.ABOVE);
		l_bookdetailsw.addRule(RelativeLayout.ALIGN_LEFT);
		l_bookdetailsw.setMargins((int) (showWidth * 0.04),
				(int) (showHeight * 0.02f + 0.5f), 0, 0);
		bookdetailsw.setLayoutParams(l_bookdetailsw);
		bookdetailsw.setPadding(1, 1, 1, 1);
		ImageView bookImg = (ImageView) findViewById(R.id.bookimg);
		bookImg.setScaleType(ScaleType.FIT_XY);
		// A cover is drawn only when the cached file img_cover/<ebookId> exists; otherwise the
		// image from the layout stays.
		path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + ebookId;
		if (new File(path).exists()) {
			bookImg.setImageBitmap(ebookActivity.createBookCoverBitmap(ebookId));
		}
		
		LinearLayout bookdetailxx = (LinearLayout) findViewById(R.id.bookdetailxx);
		bookdetailxx.setId(ID_BOOKINFO);
		RelativeLayout.LayoutParams l_bookdetailxx = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				(int) (showHeight * 0.22f + 0.5f));

		// The info column sits right of the cover box through ID_BOOKDETAILSW and is pinned to the
		// top.
		l_bookdetailxx.addRule(RelativeLayout.RIGHT_OF, ID_BOOKDETAILSW);
		l_bookdetailxx.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		l_bookdetailxx.setMargins((int) (showWidth * 0.030f),
				(int) (showHeight * 0.015f), (int) (showWidth * 0.020f), 0);
		bookdetailxx.setLayoutParams(l_bookdetailxx);

		bookName = (TextView) bookdetailxx.findViewById(R.id.booknme);
		TextView athor = (TextView) bookdetailxx.findViewById(R.id.athor);
		athor.setId(ID_ATHOR);
		TextView format = (TextView) findViewById(R.id.format);
		format.setId(ID_FORMAT);
		TextView size = (TextView) findViewById(R.id.size);
		size.setId(ID_SIZE);
		TextView price = (TextView) findViewById(R.id.pric);
		price.setId(ID_PRICE);

		String bokName = mapData.get("_NAME").toString();
		bookName.setText(bokName);
		bookName.setTextColor(Color.parseColor("#666666"));
		bookName.setTextSize(textSizedp - 3);

		// The author line is shown only when _AUTHOR is non-empty; otherwise the text is cleared.
		if (mapData.get("_AUTHOR").toString() != null && !"".equals(mapData.get("_AUTHOR").toString())) {
		athor.setText("作者: " + mapData.get("_AUTHOR").toString());
		} else {
			athor.setText("");
		}
		athor.setTextColor(Color.parseColor("#999999"));
		athor.setTextSize(textSizedp - 6);
		
		// Format code mapping: "0" or "3" shows the rich-media label, "1" shows pdf, and any other
		// non-empty code shows epub. A null or empty code is written as is, with no label.
		String commonType = (String) mapData.get("_COMMONTYPE");
		if (commonType == null || "".equals(commonType)) {
			format.setText(commonType);
		} else {
			if ("0".equals(commonType) || "3".equals(commonType)) {
				commonType = "富媒体";
			} else if ("1".equals(commonType)) {
				commonType = "pdf";
			} else {
				commonType = "epub";
			}
			format.setText("格式: " + commonType);
		}

		format.setTextColor(Color.parseColor("#999999"));
		format.setTextSize(textSizedp - 6);
		// _BOOKSMALLTYPE is treated as a size value and formatted by FileUtil.getFileSizeStr; an
		// empty value leaves the line blank.
		if (mapData.get("_BOOKSMALLTYPE").toString() != null && !"".equals(mapData.get("_BOOKSMALLTYPE").toString())) {
			FileUtil fu = new FileUtil();
			size.setText("大小: " + fu.getFileSizeStr(mapData.get("_BOOKSMALLTYPE").toString()));
		} else {
			size.setText(mapData.get("_BOOKSMALLTYPE").toString());
		}
		size.setTextColor(Color.parseColor("#999999"));
		size.setTextSize(textSizedp - 6);

		// Both prices are compared with "" before parsing, so an empty field counts as 0; the
		// reference price is already divided by 100 here, while priceBase is divided at display
		// time.
		float priceBase = "".equals(mapData.get("_PRICE")) ? 0 : Integer.parseInt((String)mapData.get("_PRICE"));
		float referencePrice = "".equals(mapData.get("_REFERENCEPRICE")) ? 0 : Integer.parseInt((String)mapData.get("_REFERENCEPRICE")) / 100f;
		// Label choice: "free" when pric is 0, the reference price when _PRICE exceeds 99998, else
		// _PRICE / 100. For example _PRICE "1250" shows 12.5 and _PRICE "9999999" with reference
		// "800" shows 8.0.
		if (pric == 0) {
			price.setText("单价: " + "免费");
		} else if(priceBase > 99998){
			price.setText("原价: " + referencePrice + "元");
		}else{
			price.setText("原    价: " + priceBase / 100f + "元");
		}
		price.setTextSize(textSizedp - 6);
		price.setTextColor(Color.parseColor("#999999"));

		// Button column with a margin of 2.5% of the width on each side, centred in both
		// directions.
		LinearLayout button1 = (LinearLayout) findViewById(R.id.button1);
		LinearLayout.LayoutParams l_button1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		l_button1.setMargins((int) (showWidth * 0.025f), (int) (showWidth * 0.025f),
				(int) (showWidth * 0.025f), (int) (showWidth * 0.025f));
		button1.setId(ID_BUTTON1);
		button1.setLayoutParams(l_button1);
		button1.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		TextView buy = (TextView) findViewById(R.id.by);
		buy.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		buy.setTextColor(Color.WHITE);
		buy.setTextSize(textSizedp);
		// The buy button shows the same price rule as the label above, prefixed with the currency
		// sign.
		if (priceBase > 99998) {
			buy.setText("￥ " + referencePrice);
		} else {
			buy.setText("￥ " + priceBase / 100f);
		}
		// All three action buttons are 95% of the display width wide and 15% of it tall.
		LinearLayout.LayoutParams l_buy = new LinearLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.950000f),
				(int) (ShowConstant.displayWidth * 0.150000f));
		l_buy.setMargins(0, (int) (showWidth * 0.025f), 0, 0);
		buy.setLayoutParams(l_buy);

		ImageView tryread = (ImageView) findViewById(R.id.tryrad);
		LinearLayout.LayoutParams l_tryread = new LinearLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.950000f),
				(int) (ShowConstant.displayWidth * 0.150000f));
		l_tryread.setMargins(0, (int) (showWidth * 0.025f), 0, 0);
		tryread.setLayoutParams(l_tryread);

		ImageView read = (ImageView) findViewById(R.id.rad);
		LinearLayout.LayoutParams l_read = new LinearLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.950000f),
				(int) (ShowConstant.displayWidth * 0.150000f));
		read.setLayoutParams(l_read);

		// Try-read and buy are hidden once the book is paid (_cashStatus 1), free, or just bought
		// through the payment screen. Read is hidden only when none of those hold, so for
		// _cashStatus 0 or 1 exactly one of the two groups is visible.
		if (_cashStatus == 1 || _isFree == 1 || isAlipay) {
			tryread.setVisibility(View.GONE);
		} else {
			tryread.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tryReadButtonOnClick();
				}
			});
		}
		if (_cashStatus == 1 || _isFree == 1 || isAlipay) {
			buy.setVisibility(View.GONE);
		} else {

			buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bugButtonOnClick();
				}
			});
		}
		if (_isFree == 0 && _cashStatus == 0 && !isAlipay) {
			read.setVisibility(View.GONE);
		} else {
			read.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					readButtonOnClick();
				}
			});

		}
		// The database is closed here; the later helpers each open their own DBFactory on the same
		// file.
		dbFactory.close();
		dbFactory = null;

		// Section header for the description: its height is 4.25% of showHeight and its text is
		// bottom-centred.
		RelativeLayout note_view_bg = (RelativeLayout) findViewById(R.id.note_view_bg);
		LinearLayout.LayoutParams l_note_view_bg = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(int) (showHeight * 0.0425f + 0.5f));
		l_note_view_bg.setMargins(0, (int) (showHeight * 0.015f + 0.5f), 0, 0);
		note_view_bg.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		TextView note_text = new TextView(getBaseContext());
		note_text.setText("内容简介");
		note_text.setTextColor(Color.parseColor("#666666"));
		note_text.setTextSize(textSizedp-4);
		note_text.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		note_view_bg.addView(note_text);
		note_view_bg.setLayoutParams(l_note_view_bg);

		RelativeLayout viewlist = (RelativeLayout) findViewById(R.id.viewlist);
		LinearLayout.LayoutParams l_viewlist = new LinearLayout.LayoutParams(
				(int) (showWidth * 0.9375f + 0.5f),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		l_viewlist.setMargins((int) (showWidth * 0.03125f + 0.5f),
				(int) (showHeight * 0.01575f), 0, 0);
		viewlist.setLayoutParams(l_viewlist);

		TextView note_view = (TextView) findViewById(R.id.note_view);
		note_view.setTextSize(textSizedp-4);
		// The introduction is prefixed with three tab characters as a first-line indent before it
		// is shown.
		String note = (String) mapData.get("_BOOKINFOINTRODUCECONTENT");
		MyLog.i("note", note);
		note = "\t\t\t" + note;
		MyLog.i("note", "|"+note);
		note_view.setText(note);

		// The preview area takes 40% of showHeight; the gallery inside fills it below the "cover
		// preview" label.
		gallery_layout = (RelativeLayout) findViewById(R.id.gallery_layout);
		LinearLayout.LayoutParams l_viewimage = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(int) (showHeight * 0.4));
		l_viewimage.gravity = Gravity.CENTER;
		gallery_layout.setLayoutParams(l_viewimage);

		TextView yulan_text = (TextView) findViewById(R.id.detail_yulan);
		yulan_text.setText("封面预览");
		yulan_text.setTextSize(textSizedp-4);
		yulan_text.setPadding(0, (int) (showHeight*0.01775f+0.5f), 0,
				(int) (showHeight*0.0235f+0.5f));
		detailGallery = (GarGallery) findViewById(R.id.cover_Gallery);
		RelativeLayout.LayoutParams detail_advertsP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		detail_advertsP.addRule(RelativeLayout.BELOW, R.id.detail_yulan);
		detailGallery.setGravity(Gravity.CENTER);
		// Gallery spacing is 8.1% of the display width, e.g. 38 px on a 480 px screen.
		detailGallery.setSpacing((int) (ShowConstant.displayWidth * 0.081));
		detailGallery.setLayoutParams(detail_advertsP);
		
		LinearLayout review_view_bg = (LinearLayout) findViewById(R.id.moreinfolayout);
		LinearLayout.LayoutParams l_review_view_bg = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		l_review_view_bg.setMargins(0, (int) (showHeight*0.015f), 0, (int) (showHeight * 0.025f));
		review_view_bg.setLayoutParams(l_review_view_bg);

		TextView more_text = (TextView) findViewById(R.id.detail_moreinfo);
		more_text.setText("更多信息");
		more_text.setTextSize(textSizedp-4);
		
		// The publisher line gets its label only when _BOOKPUBLLISHER is non-empty; otherwise the
		// raw, empty value is shown.
		TextView pubisher_text = (TextView) findViewById(R.id.detail_publish);
		if(mapData.get("_BOOKPUBLLISHER").toString() != null && !"".equals(mapData.get("_BOOKPUBLLISHER").toString())){
			pubisher_text.setText("出版社: " + mapData.get("_BOOKPUBLLISHER").toString());
		}else{
			 pubisher_text.setText(mapData.get("_BOOKPUBLLISHER").toString());
		}
		
		pubisher_text.setTextSize(textSizedp-4);
		pubisher_text.setPadding((int) (showHeight * 0.025f),
				(int) (showHeight * 0.01575f), 0, 0);

		TextView booknumber_text = (TextView) findViewById(R.id.detail_booknumber);
		booknumber_text.setText("书刊号："+ (String) mapData.get("_ISBN"));
		booknumber_text.setTextSize(textSizedp - 4);
		booknumber_text
				.setPadding((int) (showHeight * 0.025f), 0, 0, 0);

		// _TIME is cut into year, month and day from its first eight characters as yyyyMMdd; a
		// shorter string throws StringIndexOutOfBoundsException, which onCreate catches.
		String time = (String) mapData.get("_TIME");
		TextView time_text = (TextView) findViewById(R.id.detail_time);
		time_text.setText("上架时间："+time.substring(0, 4)+"-"+time.substring(4, 6)+"-"+time.substring(6, 8));
		time_text.setTextSize(textSizedp-4);
		time_text.setPadding((int) (showHeight * 0.025f), 0, 0, 0);
	}
	/**
	 * 支付宝支付成功后判断是否显示书架
	 */
	private void isAlipay(){
		// Runs only after a return from the payment screen. It either asks whether to download the
		// newly paid book or upgrades an existing shelf copy in place.
		if (isAlipay) {
			try {
				dbFactory = new DBFactory(
						SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
				// Looks for a shelf row for this book that is not marked deleted.
				String haveBoughtSql = "Select * from T_Reader_Space_Shelf where _ID="
					+ ebookId + " and _IsDeleted=0 group by _ID";
				shelfList = dbFactory.queryList(haveBoughtSql);
				dbFactory.close();
				dbFactory = null;
			} catch (Exception e1) {
				// On a query error the database is closed and shelfList stays null, so the
				// download prompt below is shown.
				if (dbFactory != null) {
					dbFactory.close();
					dbFactory = null;
				}
			}
			// No shelf copy: the dialog's two buttons pass 0 (download now) or 1 (download later)
			// to isShowShelf.
			if (shelfList == null || shelfList.size() == 0) {
				AlertDialog.Builder alder = new AlertDialog.Builder(this);
				alder.setTitle("提示");
				alder.setMessage(apOriginBookName + " 支付成功，是否下载？");
				alder.setPositiveButton("立刻下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowShelf(0);
					}
				});
				alder.setNegativeButton("稍后下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isShowShelf(1);
					}
				}).create().show();
			} else {
				try {
					dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
					// A shelf copy already exists, so its reader id and cash status are both set
					// to 1 for this _ID instead of inserting a new row.
					String upSql = "update T_Reader_Space_Shelf set _ReaderId=1,_CashStatus=1 where _ID=" + ebookId;
					dbFactory.executeUpdate(upSql);
					Toast.makeText(ebookActivity, apOriginBookName+ "已从试读版本变为正式版本", Toast.LENGTH_SHORT).show();
					dbFactory.close();
					dbFactory = null;
				} catch (Exception e1) {
					if (dbFactory != null) {
						dbFactory.close();
						dbFactory = null;
					}
				}
			}
		}
	}

	/**
	 * Loads data that needs network or disk work off the UI thread. The comment count is published
	 * first, so the header badge updates before the slower queries finish.
	 */
	private void getBookCover() {
		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DBFactory dbFactory = null;
				try {
					// A local Bundle carrying the book id and the reader's credentials; it hides
					// the static field of the same name.
					Bundle bundle = new Bundle();
					bundle.putString("ID", mapData.get("_ID").toString());
					bundle.putString("USERID", reader.userId);
					bundle.putString("USERPASS", reader.userPwd);

					int size = 0;
					CommentAction comment = new CommentAction(
							BookDetailActivity.this);
					size = comment.getSize(bundle);
					publishProgress(size);

					QueryOneEbookActionL queryOne = new QueryOneEbookActionL(
							BookDetailActivity.this);
					// QueryOneEbookActionL is run with the same id and credentials before the
					// local preview table is read.
					queryOne.doAction(bundle);

					dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
							+ "/data/ebook2.data");
					// Collects the preview image paths for this book into previewData, which
					// showReview reads.
					String sqlPreview = "Select _URL From T_Preview where _ID='"
							+ ebookId + "'";
					previewData = dbFactory.queryList(sqlPreview);
					dbFactory.close();
				} catch (Exception e) {
					// On any failure previewData may stay null, and showReview then falls back to
					// the default cover.
					if (dbFactory != null) {
						dbFactory.close();
						dbFactory = null;
					}
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Counts from 0 to 99 are shown as they are; 100 or more, or a negative value,
				// shows "99+", e.g. 150 becomes "99+".
				if (values[0] >= 0 && values[0] < 100) {
					((TextView) findViewById(R.id.comment_count_txt))
							.setText("" + values[0]);
				} else {
					((TextView) findViewById(R.id.comment_count_txt))
							.setText("99+");
				}

			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after doInBackground returns, so previewData is already
				// set when the adapter is built.
				showReview();
			}
		}.execute();
	}

	/**
	 * Opens the comment list for this book, sliding in from the left.
	 */
	private void commentButtonOnClick() {
		Bundle bundle = new Bundle();
		bundle.putString("ebookId", ebookId);
		startActivityProcess(CommentActivity.class, bundle);
		overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
	}

	private void returnButtonOnClick() {
		onBackPressed();
	}

	/**
	 * Adds the book to the shelf as a trial copy and queues it for download: a shelf row is copied
	 * from the catalogue when missing, a download row is created when missing, and the download
	 * service is started. The toast is shown even when both rows already existed.
	 */
	private void tryReadButtonOnClick() {
		try {
			String _ID = (String) mapData.get("_ID");
			String _OriginalBookId = (String) mapData.get("_ORIGINALBOOKID");
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			// countShelf2 checks whether the book is in T_Home_Data, which decides the table the
			// shelf row is copied from.
			long countShelf = dbFactory.getCount("T_Reader_Space_Shelf", "_ID",
					"_ID=" + _ID);
			long countShelf2 = dbFactory.getCount("T_Home_Data", "_ID", "_ID="
					+ _ID);
			if (countShelf == 0) {
				int _isFree;
				// Plain string comparison, so only the exact text "0" counts as free here.
				if (mapData.get("_PRICE").equals("0")) {
					_isFree = 1;
				} else {
					_isFree = 0;
				}
				String addShelf = "";
				// INSERT ... SELECT copies the catalogue row. The leading literals set _ReaderId
				// 0, _Mode 1 and _FreeReadCount 0; _ClassId takes _BookSmallType, _Note takes the
				// introduction, and the final 0 is _IsDeleted.
				addShelf += "Insert Into T_Reader_Space_Shelf (";
				addShelf += "_ReaderId,_Mode,_FreeReadCount,_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
				addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
				addShelf += "_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian,_IsNew,";
				addShelf += "_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType,_IsDeleted) ";
				addShelf += "Select ";
				addShelf += "0,1,0,_ID,_OriginalBookId,_Name,_ISBN,_Type,0,_BookSmallType,_Author,";
				addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
				addShelf += "_OtherInfo,_BookInfoIntroduceContent,_RrecomendID,_SortID,0, 0,";
				addShelf += "0," + _isFree;
				addShelf += ",_Width,_Height,_BuyTime,_BookPubllisher,0,0 ";
				// T_Book_Data is the source unless the book also has a T_Home_Data row; "limit 1"
				// keeps the insert to a single row.
				if (countShelf2 == 0) {
					addShelf += "From T_Book_Data ";
				} else {
					addShelf += "From T_Home_Data ";
				}
				addShelf += "where _ID=" + _ID + " limit 1";
				dbFactory.executeUpdate(addShelf);
			}

			// A download row is keyed by both _ID and _OriginalBookId; a new one starts with
			// _Status 0 and every counter at 0.
			long T_Reader_Space_Download = dbFactory.getCount(
					"T_Reader_Space_Download", "_ID", "_ID=" + _ID
							+ " and _OriginalBookId='" + _OriginalBookId + "'");
			if (T_Reader_Space_Download == 0) {
				DateUtil du = new DateUtil();
				String time = du
						.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);

				String sqlDownload = "Insert Into T_Reader_Space_Download (_ID,_OriginalBookId,_RequestTime,_Status,";
				sqlDownload += " _PackageCount,_RecieveCount,_FileLength,_ConverIndex,_ConvertLength,_TimeLength) values ";
				sqlDownload += "(" + _ID + ",'" + _OriginalBookId + "','"
						+ time + "',0,0,0,0,0,0,0)";
				dbFactory.executeUpdate(sqlDownload);
				dbFactory.close();
			}
			// The download service is started only if it is not already running, so repeated taps
			// do not start a second copy.
			if (!isProcessExist(EbookDownloadService.class)) {
				startServiceProcess(EbookDownloadService.class, null);
			}
			Toast.makeText(ebookActivity, "已添加到书架中", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Requires a real login. It asks the server whether the book was already bought, and if not
	 * opens the payment activity with the price converted to display units; if the user is not
	 * logged in, it offers the login screen instead.
	 */
	private void bugButtonOnClick() {
		// Logged in means the reader id is non-null, non-empty and not the "tempUser" placeholder.
		if (reader.userId != null && !"".equals(reader.userId) && !"tempUser".equals(reader.userId)) {
			final String _ID = (String) mapData.get("_ID");

			// Synchronous server check through BuyEbookStateAction; see isBuy for how the return
			// code is read.
			isBuy = isBuy(_ID);

			if (!isBuy) {
				// This dialog stays up while the payment activity starts; onStop dismisses it.
				checkDialog = showProgressDialog("验证账户...");
				String _OriginalBookId = (String) mapData.get("_ORIGINALBOOKID");
				String _NAME = (String) mapData.get("_NAME");
				int _formatPrice = Integer.parseInt((String)mapData.get("_PRICE"));
				int _peferencePrice = Integer.parseInt((String)mapData.get("_REFERENCEPRICE"));
				// A _PRICE above 99998 is replaced by the reference price, matching the rule used
				// for the displayed label.
				if(_formatPrice > 99998){
					_formatPrice = _peferencePrice;
				}
				Bundle bundle = new Bundle();
				bundle.putString("originBookId", _OriginalBookId);
				bundle.putInt("ebookId", Integer.parseInt(_ID));
				bundle.putInt("formatPrice", _peferencePrice);
				bundle.putInt("buyType", 0);
				bundle.putString("originBookName", _NAME);
				// The payment activity receives this class's name as a string under
				// "activityName".
				bundle.putString("activityName", "com.zalvanor.android.app.ebookreader.BookDetailActivity");
				String priceValue;
				// Splits hundredths into whole and fractional parts, padding a single-digit
				// remainder: 1205 gives "12.05" and 1250 gives "12.50", both parsed to a float for
				// the "price" extra.
				int yuan = _formatPrice / 100;
				int fen = _formatPrice % 100;
				if (fen >= 10) {
					priceValue = yuan + "." + fen;
				} else {
					priceValue = yuan + ".0" + fen;
				}
				bundle.putFloat("price", Float.parseFloat(priceValue));
				ebookActivity.startActivityProcess(AlipayActivity.class, bundle);
			} else {
				// Already bought: shows a network-error message when Wi-Fi is not active,
				// otherwise the "already purchased" message.
				if (!isWiFiActive()) {
					Toast.makeText(this, "网络异常", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "您已购买过该书", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			ebookActivity.confirm("您还没有登录，是否现在登录?", new ConfirmListener() {
				@Override
				public void onConfirmReault(boolean flag) {
					if (flag) {
						Bundle bundle = new Bundle();
						// After a login, AccountUIActivity gets this class and the book id so it
						// can return to this book.
						bundle.putSerializable("activityName", BookDetailActivity.class);
						bundle.putString("_BOOKID", mapData.get("_ID").toString());
						startActivityProcess(AccountUIActivity.class, bundle);
					}
				}
			});
		}
	}

	/**
	 * Puts a readable (paid or free) copy on the shelf and queues its download. The path depends
	 * on whether a deleted shelf row exists for the original book id: if one does it is restored,
	 * otherwise shelf, cash and download rows are created where missing.
	 */
	private void readButtonOnClick() {
		dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
				+ "/data/ebook2.data");
		try {
			String _ID = (String) mapData.get("_ID");
			String _OriginalBookId = (String) mapData.get("_ORIGINALBOOKID");
			String _NAME = (String) mapData.get("_NAME");
			int _isFree;
			if (mapData.get("_PRICE").equals("0")) {
				_isFree = 1;
			} else {
				_isFree = 0;
			}

			// Searches for a shelf row with this original book id that was marked deleted.
			String sql = "Select distinct *  from T_Reader_Space_Shelf where _OriginalBookId = "
					+ "'" + _OriginalBookId + "'" + " and _IsDeleted = 1";
			Map<String, Object> map = dbFactory.queryMap(sql);

			if (map != null) {
				if (!map.isEmpty()) {
					// Restore path: all shelf rows for the original id are undeleted, the old
					// download row is removed, and a fresh one with _Status 0 is inserted. The
					// delete runs before the insert, so a single download row remains.
					String updateDeleteStatus = "UPDATE T_Reader_Space_Shelf SET _IsDeleted=0 WHERE _OriginalBookId='"
							+ _OriginalBookId + "'";
					String deleteDownItem = "DELETE FROM T_Reader_Space_Download WHERE _ID='"
							+ _ID + "' AND _OriginalBookId='" + _OriginalBookId + "'";
					DateUtil du = new DateUtil();
					String time = du
							.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);

					String sqlDownload = "Insert Into T_Reader_Space_Download (_ID,_OriginalBookId,_RequestTime,_Status,_PackageCount,_RecieveCount,_FileLength,_ConverIndex,_ConvertLength,_TimeLength) values("
							+ _ID
							+ ",'"
							+ _OriginalBookId
							+ "','"
							+ time
							+ "',0,0,0,0,0,0,0)";
					dbFactory.executeUpdate(updateDeleteStatus);
					dbFactory.executeUpdate(deleteDownItem);
					dbFactory.executeUpdate(sqlDownload);
					Toast.makeText(ebookActivity, "已添加到书架中", Toast.LENGTH_SHORT).show();
				} else {

					// Reached when queryMap returns a non-null but empty map; the rows are built
					// as in the null case below, but the download service is not started here.
					long countShelf = dbFactory.getCount("T_Reader_Space_Shelf",
							"_ID", "_ID=" + _ID);
					long countShelf2 = dbFactory.getCount("T_Home_Data",
									"_ID", "_ID=" + _ID);

					if (countShelf == 0) {
						String addShelf = "";
						addShelf += "Insert Into T_Reader_Space_Shelf (";
						addShelf += "_ReaderId,_Mode,_FreeReadCount,_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
						addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
						addShelf += "_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian,_IsNew,";
						addShelf += "_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType,_IsDeleted) ";
						addShelf += "Select ";
						// Unlike the trial insert, the shelf row here starts with _ReaderId 1.
						addShelf += "1,1,0,_ID,_OriginalBookId,_Name,_ISBN,_Type,0,_BookSmallType,_Author,";
						addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
						addShelf += "_OtherInfo,_BookInfoIntroduceContent,_RrecomendID,_SortID,0, 0,";
						addShelf += "0," + _isFree;
						addShelf += ",_Width,_Height,_BuyTime,_BookPubllisher,0,0 ";
						if (countShelf2 == 0) {
							addShelf += "From T_Book_Data ";
						} else {
							addShelf += "From T_Home_Data ";
						}

						addShelf += "where _ID=" + _ID + " limit 1";
						Log.i("yin", "addShelf2@：" + addShelf);
						dbFactory.executeUpdate(addShelf);
					}
					// A cash row is added only when none exists for this reader and original book;
					// it records _BuyState 1 and _RealPrice 0.
					long Cash = dbFactory.getCount("T_Reader_Space_Cash",
							"_OriginalBookId", "_OriginalBookId='" + _OriginalBookId
									+ "' and _ReaderId='" + reader.userId + "'");
					if (Cash == 0) {

						String sqlAdd = "Insert Into T_Reader_Space_Cash (_OriginalBookId,_OriginalBookName,_ReaderId,_SyncState,_Version,_BuyState,_RealPrice,_Source) values ";
						sqlAdd += " ('" + _OriginalBookId + "','" + _NAME + "','"
								+ reader.userId + "',0,0,1,0,0)";
						dbFactory.executeUpdate(sqlAdd);
					}
					long T_Reader_Space_Download = dbFactory.getCount(
							"T_Reader_Space_Download",
							"_ID",
							"_ID=" + _ID + " and _OriginalBookId='"
									+ _OriginalBookId + "'");
					if (T_Reader_Space_Download == 0) {
						DateUtil du = new DateUtil();
						String time = du
								.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);

						String sqlDownload = "Insert Into T_Reader_Space_Download (_ID,_OriginalBookId,_RequestTime,_Status,";
						sqlDownload += " _PackageCount,_RecieveCount,_FileLength,_ConverIndex,_ConvertLength,_TimeLength) values ";
						// Download rows created by the read action start with _Status 1, unlike
						// the 0 used by the trial action.
						sqlDownload += "(" + _ID + ",'" + _OriginalBookId + "','"
								+ time + "',1,0,0,0,0,0,0)";
						dbFactory.executeUpdate(sqlDownload);
					}
					Toast.makeText(ebookActivity, "已添加到书架中", Toast.LENGTH_SHORT).show();
				}
			} else {

				// No deleted row was found: shelf, cash and download rows are created where
				// missing, then the download service is started if it is not running.
				long countShelf = dbFactory.getCount("T_Reader_Space_Shelf",
						"_ID", "_ID=" + _ID);
				long countShelf2 = dbFactory.getCount("T_Home_Data",
								"_ID", "_ID=" + _ID);

				if (countShelf == 0) {
					String addShelf = "";
					addShelf += "Insert Into T_Reader_Space_Shelf (";
					addShelf += "_ReaderId,_Mode,_FreeReadCount,_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
					addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
					addShelf += "_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian,_IsNew,";
					addShelf += "_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType,_IsDeleted) ";
					addShelf += "Select ";
					addShelf += "1,1,0,_ID,_OriginalBookId,_Name,_ISBN,_Type,0,_BookSmallType,_Author,";
					addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
					addShelf += "_OtherInfo,_BookInfoIntroduceContent,_RrecomendID,_SortID,0, 0,";
					addShelf += "0," + _isFree;
					addShelf += ",_Width,_Height,_BuyTime,_BookPubllisher,0,0 ";
					if (countShelf2 == 0) {
						addShelf += "From T_Book_Data ";
					} else {
						addShelf += "From T_Home_Data ";
					}

					addShelf += "where _ID=" + _ID + " limit 1";
					Log.i("yin", "addShelf3@：" + addShelf);
					dbFactory.executeUpdate(addShelf);
				}
				long Cash = dbFactory.getCount("T_Reader_Space_Cash",
						"_OriginalBookId", "_OriginalBookId='" + _OriginalBookId
								+ "' and _ReaderId='" + reader.userId + "'");
				if (Cash == 0) {

					String sqlAdd = "Insert Into T_Reader_Space_Cash (_OriginalBookId,_OriginalBookName,_ReaderId,_SyncState,_Version,_BuyState,_RealPrice,_Source) values ";
					sqlAdd += " ('" + _OriginalBookId + "','" + _NAME + "','"
							+ reader.userId + "',0,0,1,0,0)";
					dbFactory.executeUpdate(sqlAdd);
				}
				long T_Reader_Space_Download = dbFactory.getCount(
						"T_Reader_Space_Download",
						"_ID",
						"_ID=" + _ID + " and _OriginalBookId='"
								+ _OriginalBookId + "'");
				if (T_Reader_Space_Download == 0) {
					DateUtil du = new DateUtil();
					String time = du
							.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);

					String sqlDownload = "Insert Into T_Reader_Space_Download (_ID,_OriginalBookId,_RequestTime,_Status,";
					sqlDownload += " _PackageCount,_RecieveCount,_FileLength,_ConverIndex,_ConvertLength,_TimeLength) values ";
					sqlDownload += "(" + _ID + ",'" + _OriginalBookId + "','"
							+ time + "',1,0,0,0,0,0,0)";
					dbFactory.executeUpdate(sqlDownload);
				}
				if (!isProcessExist(EbookDownloadService.class)) {
					startServiceProcess(EbookDownloadService.class, null);
				}
				Toast.makeText(ebookActivity, "已添加到书架中", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The database is closed after every branch; exceptions inside the try are printed and
		// still reach this close.
		dbFactory.close();
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}
	
	/**
	 * 支付宝支付成功后处理
	 * @param isDes  0 立刻下载 ， 1 稍后下载
	 */
	private void isShowShelf(int isDes) {
		// Creates the local records for a book just paid through the payment screen. A shelf row
		// is inserted (buy type 0) or switched out of trial mode (buy type 1), a download row and
		// a cash record are added when missing, and the book is marked paid in T_Home_Data and on
		// the shelf.
		dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		try {
			// The catalogue row is looked up first in T_Home_Data and then in T_Book_Data. If
			// neither has it, get(0) throws and the catch closes the database.
			String sqlBooks = "select _ID, _Price, _BookPubllisher from T_Home_Data where _OriginalBookId='" + apOriginBookId + "'";
			List<Map<String, Object>> listHomeBooks = dbFactory.queryList(sqlBooks);
			MyLog.d("comdd", "T_Home_Data---listHomeBooks.size()=" + listHomeBooks.size());
			Map<String, Object> mapBook;
			if (listHomeBooks.size() == 0) {
				sqlBooks = "select _ID, _Price, _BookPubllisher from T_Book_Data where _OriginalBookId='" + apOriginBookId + "'";
				List<Map<String, Object>> listBooks = dbFactory.queryList(sqlBooks);
				MyLog.d("comdd", "T_Book_Data---listBooks.size()=" + listBooks.size());
				mapBook = listBooks.get(0);
			} else {
				mapBook = listHomeBooks.get(0);
			}
			String _ebookId = (String) mapBook.get("_ID");
			int _isFree;
			// The map key is the upper-case _PRICE, while the query selects _Price; equals is
			// called on whatever value the map returns for that key.
			if (mapBook.get("_PRICE").equals("0")) {
				_isFree = 1;
			} else {
				_isFree = 0;
			}
			
			// Buy type 0 inserts a row with _Mode 0, and isDes becomes the _IsDeleted value.
			// "Download later" (isDes 1) therefore inserts the row already marked deleted, while
			// "download now" inserts it visible.
			if (apBuyType == 0) {
				long countShelf = dbFactory.getCount("T_Reader_Space_Shelf","_ID", "_ID=" + _ebookId);
				if(countShelf == 0){
					String addShelf = "";
					addShelf += "Insert Into T_Reader_Space_Shelf (";
					addShelf += "_ReaderId,_Mode,_FreeReadCount,_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
					addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
					addShelf += "_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian,_IsNew,";
					addShelf += "_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType,_IsDeleted) ";
					addShelf += "Select ";
					addShelf += "1,0,0,_ID,_OriginalBookId,_Name,_ISBN,_Type,0,_BookSmallType,_Author,";
					addShelf += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
					addShelf += "_OtherInfo,_BookInfoIntroduceContent,_RrecomendID,_SortID,0, 0,";
					addShelf += "0," + _isFree;
					addShelf += ",_Width,_Height,_BuyTime,_BookPubllisher,0," + isDes  + " ";
					if(listHomeBooks.size() == 0){
						addShelf += "From T_Book_Data ";
					} else {
						addShelf += "From T_Home_Data ";
					}
					addShelf += "where _ID=" + _ebookId + " limit 1";
					dbFactory.executeUpdate(addShelf);
					MyLog.d("T_Reader_Space_Shelf", "插入--T_Reader_Space_Shelf  --reader.userId" + reader.userId);
				}
			} else if (apBuyType == 1) {
				String sqlUpdateShelf = "update T_Reader_Space_Shelf set _Mode=0,_ReaderId=1 where _ID=" + _ebookId + " and _Mode=1 ";
				dbFactory.executeUpdate(sqlUpdateShelf);
			}

			long T_Reader_Space_Download = dbFactory.getCount("T_Reader_Space_Download","_ID", "_ID=" + _ebookId + " and _OriginalBookId='" + apOriginBookId + "'");
			if (T_Reader_Space_Download == 0) {
				DateUtil du = new DateUtil();
				String time = du
						.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);

				String sqlDownload = "Insert Into T_Reader_Space_Download (_ID,_OriginalBookId,_RequestTime,_Status,";
				sqlDownload += " _PackageCount,_RecieveCount,_FileLength,_ConverIndex,_ConvertLength,_TimeLength) values ";
				// Download rows created after a payment start with _Status -1.
				sqlDownload += "(" + _ebookId + ",'" + apOriginBookId + "','" + time + "',-1,0,0,0,0,0,0)";
				dbFactory.executeUpdate(sqlDownload);
			}
			Process process = null;
			try {
				String path = SDCardUtil.APP_FORDER_PATH + "/downloads/"
						+ _ebookId + ".US";
				// Runs a shell "rm -r" on downloads/<id>.US to remove files left from an earlier
				// download; any error is ignored.
				process = Runtime.getRuntime().exec("rm -r " + path);
				process.destroy();
			} catch (Exception e) {
				if (process != null) {
					process.destroy();
				}
			}

			
			// Marks every T_Home_Data row with this original book id as paid.
			String sqlUpdateCash = "update T_Home_Data set _CashStatus=1 ";
			sqlUpdateCash += " where _OriginalBookId='" + apOriginBookId + "'";
			dbFactory.executeUpdate(sqlUpdateCash);

			String selectShelf = "select * from T_Reader_Space_Shelf where _OriginalBookId = '" + apOriginBookId + "'";
			List<Map<String, Object>> list = dbFactory.queryList(selectShelf);
			// Shelf rows for this original id, if any exist, are marked paid with reader id 1.
			if (list != null && list.size() != 0) {
				String sqlUpCash = "update T_Reader_Space_Shelf set _CashStatus=1,_ReaderId=1 where _OriginalBookId='" + apOriginBookId + "'";
				dbFactory.executeUpdate(sqlUpCash);
			}
			long Cash = dbFactory.getCount("T_Reader_Space_Cash","_OriginalBookId", "_OriginalBookId='" + apOriginBookId + "' and _ReaderId='" + reader.userId + "'");
			if (Cash == 0) {
				// The paid price is stored in hundredths, e.g. apPrice 8.0 gives 800; this cash
				// row uses _BuyState 0.
				int priceOver = (int)(apPrice * 100);
				String sqlAdd = "Insert Into T_Reader_Space_Cash (_OriginalBookId,_OriginalBookName,_ReaderId,_SyncState,_Version,_BuyState,_RealPrice,_Source) values ";
				sqlAdd += " ('" + apOriginBookId + "','" + apOriginBookName + "','" + reader.userId + "',0,0,0," + priceOver +",0)";
				dbFactory.executeUpdate(sqlAdd);
			}
			dbFactory.close();
			// Only "download now" (isDes 0) shows the added-to-shelf toast.
			if (isDes != 1) {
				Toast.makeText(ebookActivity, "已添加到书架中", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			dbFactory.close();
			e.printStackTrace();
		}
	}

	/**
	 * Builds the gallery adapter from previewData, or from the single default cover when there are
	 * no previews. dateCache is recreated first, because the adapter fills it by index.
	 */
	public void showReview() {
		dateCache = new HashMap<Integer, Bitmap>();
		if(previewData == null || previewData.size() == 0){
			adap = new MyAdapter(getApplicationContext(), defPic);
		}else{
			adap = new MyAdapter(getApplicationContext(), previewData);
		}
		// Selection events are received but no action is taken on them.
		detailGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		detailGallery.setAdapter(adap);
	}
	
	/**
	 * Decodes an image file with purgeable, undithered options. It returns null when the file is
	 * missing or decoding fails, and the stream is closed in finally whether or not decoding
	 * succeeds.
	 */
	private Bitmap createBitmapFunction(String url) {
		BitmapFactory.Options bfOptions=new BitmapFactory.Options();
		bfOptions.inDither=false;                     //Disable Dithering mode
		bfOptions.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		bfOptions.inTempStorage=new byte[12 * 1024];  //Allocate some temporal memory for decoding
		Bitmap bmp = null;
		File file = new File(url);
		if (file.exists()) {
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(file);
				bmp = BitmapFactory.decodeStream(new FlushedInputStream(fs), null, bfOptions);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bmp;
	}

	/**
	 * Gallery adapter with two modes: isArray true draws the outer defPic covers, while false
	 * draws decoded preview files from mDa and caches them in dateCache.
	 */
	public class MyAdapter extends BaseAdapter {

		private List<Map<String, Object>> mDa;
		private boolean isArray = false;

		public MyAdapter(Context context, List<Map<String, Object>> mDa) {
			this.mDa = mDa;
			isArray = false;
		}

		/**
		 * The array argument is not stored; array mode always draws the outer defPic.
		 */
		public MyAdapter(Context context, int[] dpic) {
			isArray = true;
		}

		/**
		 * Called from release() when the activity is destroyed: it clears the preview maps,
		 * recycles the cached bitmaps by index and empties the cache.
		 */
		public void delete() {
			if (mDa != null) {
				int size = mDa.size();
				for (int i = 0; i < size; i++) {
					if (mDa.get(i) != null) {
						mDa.get(i).clear();
					}
					mDa.remove(i);
				}
				if (isArray) {
					size = defPic.length;
				} else {
					size = mDa.size();
				}
				for (int i = 0; i < size; i++) {
					dateCache.get(i).recycle();
				}
				dateCache.clear();
				mDa = null;
			}
		}

		@Override
		public int getCount() {
			// In array mode the count is defPic.length, which is 1; otherwise it is the number of
			// preview rows.
			return isArray ? defPic.length : mDa.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView galitem = null;
			Bitmap current;
			// A new item is sized from showHeight at 21% by 30%, e.g. 168 x 240 px when showHeight
			// is 800. A recycled convertView keeps its earlier size and style.
			if (convertView == null) {
				galitem = new ImageView(getApplicationContext());
				galitem.setAdjustViewBounds(false);
				galitem.setLayoutParams(new Gallery.LayoutParams((int) (showHeight*0.21),(int) (showHeight*0.3)));
				galitem.setPadding(1, 1, 1, 1);
				galitem.setBackgroundColor(Color.GRAY);
				galitem.setScaleType(ScaleType.FIT_XY);
			} else {
				galitem = (ImageView) convertView;
			}
			if (isArray) {
				int i = position % defPic.length;
				galitem.setImageResource(defPic[i]);
			} else if (mDa != null) {
				if(mDa.size() > 0){
					// Preview slots are cached by index: the first draw decodes the file and
					// stores the bitmap, later draws reuse it. A failed decode stores null, so the
					// decode is retried on the next draw.
					int i = position % mDa.size();
					final String url = mDa.get(i).get("_URL").toString();
					current = dateCache.get(i);
					if (current != null) {
						galitem.setImageBitmap(current);
					} else {
						current = createBitmapFunction(url);
						galitem.setImageBitmap(current);
						dateCache.put(i, current);
					}
				}else{
					int i = position % defPic.length;
					galitem.setImageResource(defPic[i]);
				}
			} else {
				int i = position % defPic.length;
				galitem.setImageResource(defPic[i]);
			}
			return galitem;
		}
	}

	/**
	 * Relaunches the screen that opened this one instead of relying on the back stack, passing the
	 * saved filter fields back. It then empties the shared map and finishes with a slide-out
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.d("return", "<BookDetailActivity>activityClass=" + activityClass);
		// The dialog stays up while the next activity starts; onStop dismisses it.
		proDialgo = showProgressDialog("数据加载中...");
		if (activityClass != null) {
			// isSendData "1" means the origin screen also needs its search and filter fields; each
			// is added only when it was supplied.
			if (isSendData != null && isSendData.equals("1")) {
				Bundle bundle = new Bundle();
				bundle.putString("_ID", _ID);
				bundle.putString("_NAME", className);
				bundle.putInt("typeid", typid);
				bundle.putInt("_ScaleId", _ScaleId);
				bundle.putString("_ScaleName", _ScaleName);
				bundle.putString("_PublisherId", _PublisherId);
				bundle.putString("_ClassName", _ClassName);
				bundle.putString("_PublisherName", _PublisherName);
				bundle.putString("from", "bookdetail");
				if (!keyword.equals("")) {
					bundle.putString("KEY_WORD", keyword);
				}
				if (!record_activity.equals("")) {
					bundle.putString("returnActivity", record_activity);
				}
				if (!publisherName.equals("")) {
					bundle.putString("_PublisherName", publisherName);
				}
				if (!typeId.equals("")) {
					// _typeId is sent as an int, so it must be numeric text here.
					bundle.putInt("_typeId", Integer.parseInt(typeId));
				}
				if (!specialName.equals("")) {
					bundle.putString("_SpecialName", specialName);
				}

				// Screens hosted inside MyTabController are reopened through it with a TAB code:
				// 111 for the tab controller itself, 333, 444 and 555 for the scale, class and
				// publisher group screens. Any other class is started directly.
				if (activityClass.getName().equals(
						"com.zalvanor.android.view.MyTabController")) {
					bundle.putInt("TAB", 111);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else if (activityClass
						.getName()
						.equals("com.zalvanor.android.app.ebookreader.EbookGroupScaleActivity")) {
					bundle.putInt("TAB", 333);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else if (activityClass
						.getName()
						.equals("com.zalvanor.android.app.ebookreader.EbookGroupClassActivity")) {
					bundle.putInt("TAB", 444);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else if (activityClass
						.getName()
						.equals("com.zalvanor.android.app.ebookreader.EbookGroupPublisherActivity")) {
					bundle.putInt("TAB", 555);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else {
					ebookActivity.startActivityProcess(activityClass, bundle);
				}
			} else {
				// Without isSendData the same tab mapping is used, but only the base ids and names
				// are forwarded.
				Bundle bundle = new Bundle();
				bundle.putString("_ID", _ID);
				bundle.putInt("typeid", typid);
				bundle.putInt("_ScaleId", _ScaleId);
				bundle.putString("_ScaleName", _ScaleName);
				bundle.putString("_PublisherId", _PublisherId);
				bundle.putString("_ClassName", _ClassName);
				bundle.putString("_PublisherName", _PublisherName);
				bundle.putString("from", "bookdetail");

				if (activityClass.getName().equals(
						"com.zalvanor.android.view.MyTabController")) {
					bundle.putInt("TAB", 111);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else if (activityClass
						.getName()
						.equals("com.zalvanor.android.app.ebookreader.EbookGroupScaleActivity")) {
					bundle.putInt("TAB", 333);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else if (activityClass
						.getName()
						.equals("com.zalvanor.android.app.ebookreader.EbookGroupClassActivity")) {
					bundle.putInt("TAB", 444);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else if (activityClass
						.getName()
						.equals("com.zalvanor.android.app.ebookreader.EbookGroupPublisherActivity")) {
					bundle.putInt("TAB", 555);
					ebookActivity
							.startActivityProcess(MyTabController.class, bundle);
				} else {
					ebookActivity.startActivityProcess(activityClass, bundle);
				}
			}
		} else {
			// With no recorded origin, navigation goes to MyTabController with TAB 111.
			Bundle bundle = new Bundle();
			bundle.putInt("TAB", 111);
			ebookActivity.startActivityProcess(MyTabController.class, bundle);
		}
		// Empties the static map that later instances would otherwise reuse when their intent
		// carries no "map" extra.
		if (mapData != null) {
			mapData.clear();
		}
		finish();
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		// Frees the gallery bitmaps and drops object references through release().
		super.onDestroy();
		release();
	}

	@Override
	protected void onStop() {
		// Both progress dialogs are dismissed once this screen is no longer visible, after back
		// navigation or when the payment screen opens, and their fields are cleared.
		super.onStop();
		if (proDialgo != null) {
			proDialgo.dismiss();
			proDialgo = null;
		}
		if (checkDialog != null) {
			checkDialog.dismiss();
			checkDialog = null;
		}
	}

	/**
	 * Asks the server for this book id and stores the result in the isBuy field as well as
	 * returning it. Return code 0 means not bought; any other code is treated as already bought.
	 */
	private boolean isBuy(String _ID) {
		BuyEbookStateAction action = new BuyEbookStateAction(getBaseContext());
		Bundle bd = new Bundle();
		bd.putInt("_BookID", Integer.parseInt(_ID));
		ActionResult result = action.doAction(bd);
		if (result.returnCode == 0) {
			isBuy = false;
			MyLog.i("yin", "#######################未购买：：" + isBuy);
		} else {
			isBuy = true;
			MyLog.i("yin", "#######################已购买过：：" + isBuy);
		}
		return isBuy;
	}
	
	/**
	 * Frees the adapter's cached bitmaps and clears references to the preview list, this activity
	 * and the reader. Any exception is printed rather than thrown out of onDestroy.
	 */
	private void release() {
		try {
			if (adap != null) {
				adap.delete();
			}
			adap = null;
			previewData = null;
			ebookActivity = null;
			reader = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
