/*
 * Lists the internal book classes of one publisher and opens a class's books when a row is tapped.
 * onCreate takes the publisher id, name and module id from the intent, opens the local database
 * and sizes the header from the screen width. asyncTesk then runs a background request, and once
 * it ends, showPublisherClass reads T_Class from the database and fills the list. The isOnClick
 * flag keeps the header buttons inert until that load has run, and MyAdapter shares trueSize with
 * the row click handler to tell real rows from blank padding.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.SwitchImageButton;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.ClassAction;
import com.zalvanor.android.view.SearchActivity;
import com.zalvanor.android.view.ShowConstant;

import java.util.List;
import java.util.Map;

public class EbookPublisherClassActivity extends EbookActivity {
	private DBFactory dbFactory = null;
	private ListView booklistview = null;
	private SwitchImageButton shujia = null;
	private SwitchImageButton search = null;
	private List<Map<String, Object>> mData;
	private SDCardUtil sdu = new SDCardUtil();

	public static final String KEY_RETURN_ACTIVITY_CLASS = "";
	private String returnClass = "";
	/**
	 * These three are static, so the publisher id, name and module id outlive this instance: an
	 * intent without a non-empty _ID leaves the values from an earlier launch in place.
	 */
	private static int moduleBookID;

	private static String publisherId = "";
	private static String publisherName = "";
	private int[] data = new int[] { R.drawable.low_command_check,
			R.drawable.low_sort_check, R.drawable.low_subject_check,
			R.drawable.low_kind_check, R.drawable.low_publishingagency_check };
	private Typeface face;

	private float textSizedp;
	/**
	 * This ratio derives a nominal screen height from the width instead of reading the real
	 * height; for example, a 480-pixel-wide display gives 480 * 5 / 3 = 800.
	 */
	private float rate = 5f / 3f;

	private ProgressBar searchPro;
	/**
	 * These ids are assigned to views in code so RelativeLayout rules can refer to them;
	 * ID_PUBCLASSTITLELAYOUT goes on the header and anchors the progress area below it.
	 */
	private int ID_PROGRESS = 94;
	private int ID_PUBCLASSTITLELAYOUT = 81;
	private int ID_GRIDEVIEW = 6;
	private int ID_ALTERIMAGE = 100;

	private RelativeLayout proLayout;
	/**
	 * This flag is set true only at the end of showPublisherClass, and header button clicks are
	 * ignored until then. If showPublisherClass throws before its last step, the flag stays false.
	 */
	private boolean isOnClick;
	/**
	 * Holds the number of real class rows; MyAdapter.getCount writes it, and the row click handler
	 * and getView read it.
	 */
	private int trueSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_group_pubclass_activity);
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ShowConstant.displayWidth = dm.widthPixels;
			// Height is derived from width rather than measured, so every size below scales with
			// the width alone; textSizedp is computed from these two values.
			ShowConstant.displayHeight = ShowConstant.displayWidth * rate;
			textSizedp = ShowConstant.adjustFontSize(
					ShowConstant.displayWidth, ShowConstant.displayHeight);
			
			// Failures in this block are printed and the rest of the header setup is skipped, but
			// asyncTesk below still starts the load.
			try {
				dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
						+ "/data/ebook2.data");
			
			Bundle extras = getIntent().getExtras();
			String id = extras == null ? null : extras.getString("_ID");
			// The stored values change only when a non-empty _ID arrives; otherwise the static
			// fields keep what an earlier launch set.
			if (extras != null && id != null && !"".equals(id)) {
				MyLog.d("return", "社内分类 设置");
				publisherId = id;
				publisherName = extras.getString("_PublisherName");
				moduleBookID = extras.getInt("moduleBookID");
				this.returnClass = extras.getString(KEY_RETURN_ACTIVITY_CLASS);
			}

			RelativeLayout pubclass_title_layout = (RelativeLayout) findViewById(R.id.pubclass_title_layout);
			pubclass_title_layout.setId(ID_PUBCLASSTITLELAYOUT);
			// Header height is 8.75% of the derived height, rounded by adding 0.5 before the cast;
			// with a derived height of 800 that is (int) 70.5 = 70 pixels.
			RelativeLayout.LayoutParams pubclass_titleLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			pubclass_titleLP.addRule(RelativeLayout.ABOVE);
			pubclass_title_layout.setLayoutParams(pubclass_titleLP);

			shujia = (SwitchImageButton) findViewById(R.id.shujia);
			// Id 11 is what the list's BELOW rule in showPublisherClass points at, so the list is
			// laid out under this button.
			shujia.setId(11);
			// Both side buttons take a sixth of the width and 8.5% of the derived height; for 480
			// by 800 that is (int) 80.5 = 80 by (int) 68.5 = 68 pixels.
			RelativeLayout.LayoutParams l_shujia = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.166667f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			l_shujia.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			shujia.setLayoutParams(l_shujia);
		
			shujia.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns to the publisher screen with the current id and name, clearing
					// activities above it, then finishes this one; it does nothing before the
					// class list has loaded.
					if (isOnClick == true) {
						Intent ine = new Intent();
						ine.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ine.putExtra("_ID", publisherId);
						ine.putExtra("_PublisherName", publisherName);
						ine.setClass(getApplicationContext(), EbookPublisherActivity.class);
						startActivity(ine);
					    operateStract();
					    finish();
					}
				}
			});

			// 社内分类
			TextView pubclass_title = (TextView) findViewById(R.id.pubclass_title);
			RelativeLayout.LayoutParams pubclassP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			pubclassP.addRule(RelativeLayout.CENTER_IN_PARENT);
			pubclass_title.setLayoutParams(pubclassP);
			pubclass_title.setText("社内分类");
			pubclass_title.setTextSize(textSizedp);

			search = (SwitchImageButton) findViewById(R.id.search);
			RelativeLayout.LayoutParams l_search = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.166667f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			l_search.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			search.setLayoutParams(l_search);
			search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens SearchActivity carrying this activity's class name and the publisher
					// id and name, under the same isOnClick gate as the shelf button.
					if (isOnClick == true) {
						Intent intt = new Intent();
						intt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						intt.putExtra("", "com.zalvanor.android.app.ebookreader.EbookPublisherClassActivity");
						intt.putExtra("_ID", publisherId);
						intt.putExtra("_PublisherName", publisherName);
						intt.setClass(getApplicationContext(),SearchActivity.class);
						startActivity(intt);
						operateStract();
					    finish();
					}
				}
			});

			proLayout = (RelativeLayout) findViewById(R.id.search_progresslayout);
			RelativeLayout.LayoutParams progressLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);

			// The progress area fills the space between the header and the view with id
			// ID_GRIDEVIEW; the spinner inside it is centred, and showPublisherClass hides it
			// later.
			progressLP.addRule(RelativeLayout.BELOW, ID_PUBCLASSTITLELAYOUT);
			progressLP.addRule(RelativeLayout.ABOVE, ID_GRIDEVIEW);
			proLayout.setLayoutParams(progressLP);

			searchPro = (ProgressBar) proLayout
					.findViewById(R.id.search_progres);
			searchPro.setId(ID_PROGRESS);
			RelativeLayout.LayoutParams progressP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			progressP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressP.addRule(RelativeLayout.CENTER_VERTICAL);
			searchPro.setLayoutParams(progressP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The load is started after the inner try, so it runs even when part of the layout
			// setup failed.
			asyncTesk();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void asyncTesk() {
		try {
		// The request runs off the UI thread; onPostExecute runs back on the UI thread, where the
		// views can be changed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {					
					// 请求网络，加载数据
					Bundle bundle = new Bundle();
					bundle.putInt("Tag", 1);
					bundle.putString("publisherID", publisherId);
					ClassAction action = new ClassAction(getBaseContext());
					// The result code is only logged. onPostExecute runs the same way whether the
					// request succeeded, failed or threw, so the list shows whatever the database
					// holds at that point.
					ActionResult result = action.doAction(bundle);
					if (result.returnCode == 0)
						MyLog.d("MyLog", "图书分类");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				showPublisherClass();
			}

		}.execute((Void[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the spinner, loads the class rows from the database and picks one of three displays.
	 * It shows the list when rows exist, a no-book image in the progress area when the query is
	 * empty, or a warning image when isWiFiActive returns false. It ends by showing the list and
	 * enabling the header buttons.
	 */
	public void showPublisherClass() {
		try {
			searchPro.setVisibility(View.GONE);
			
				// Selects rows with _Tag 1 grouped by _ID, so each class appears once; the row
				// maps are later read with the keys _ID, _NAME and _BOOKCOUNT.
				String sql = "select _id,_name,_BookCount FROM T_Class where _Tag=1  GROUP BY _ID";
				mData = dbFactory.queryList(sql);
				booklistview = (ListView) findViewById(R.id.classlistview);
				booklistview.setId(12);

				booklistview.setDivider(null);
				RelativeLayout.LayoutParams l_classlistview = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				// 11 is the id set on the shelf button in onCreate.
				l_classlistview.addRule(RelativeLayout.BELOW, 11);
				booklistview.setLayoutParams(l_classlistview);
			
			// The query above runs before this check, so the database is read even when the
			// warning branch is taken.
			if (isWiFiActive()) {
				if (mData != null && mData.size() > 0) {

					MyAdapter adapter = new MyAdapter(this);
					booklistview.setAdapter(adapter);
					booklistview
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Positions from trueSize up are blank filler rows and are
									// ignored; with 3 classes, for example, taps on rows 3 to 7 do
									// nothing.
									if (position < trueSize) {
										String _ID = (String) mData.get(
												(int) position).get("_ID");
										String _Name = (String) mData.get(
												(int) position).get("_NAME");
										Bundle bundle = new Bundle();
										bundle.putString("_ID", _ID);
										bundle.putString("_ClassName", _Name);
										bundle.putString("_PublisherId",
												publisherId);
										bundle.putString("_PublisherName",
												publisherName);
										bundle.putInt("moduleBookID",moduleBookID);
										// The class id and name, plus the publisher id, name and
										// module id, are passed on to ClassPublisherBookActivity.
										startActivityProcess(
												ClassPublisherBookActivity.class,
												bundle);
									}
								}
							});
				} else {
					// Removes the spinner from the progress area before placing the centred
					// no-book image there.
					proLayout.removeAllViews();
					ImageView alterImage = new ImageView(getApplicationContext());
					RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
							(int) (ShowConstant.displayHeight * 0.3169),
							(int) (ShowConstant.displayHeight * 0.176));
					alterImageP.setMargins(0, (int) (ShowConstant.displayHeight
							* 0.0375f + 0.5f), 0, 0);
					alterImageP.addRule(RelativeLayout.CENTER_IN_PARENT);
					alterImage.setLayoutParams(alterImageP);
					alterImage.setBackgroundResource(R.drawable.alter_nobook);
					proLayout.addView(alterImage);
				}
			} else {
				// A wrapper layout centred in the progress area holds the warning image; the
				// spinner stays in the area but was hidden above.
				RelativeLayout re = new RelativeLayout(getApplicationContext());
				RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				re.setLayoutParams(ReLP);
				proLayout.addView(re);

				ImageView alterImage = new ImageView(getApplicationContext());
				alterImage.setId(ID_ALTERIMAGE);
				alterImage.setBackgroundResource(R.drawable.alter);
				RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
						(int) (ShowConstant.displayHeight * 0.3169),
						(int) (ShowConstant.displayHeight * 0.176));
				alterImageP.addRule(RelativeLayout.CENTER_HORIZONTAL);
				alterImageP.addRule(RelativeLayout.ABOVE);
				alterImage.setLayoutParams(alterImageP);
				re.addView(alterImage);
			}
			// This step runs after all three branches, and isOnClick is set only if nothing above
			// threw.
			booklistview.setVisibility(View.VISIBLE);	
			isOnClick = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		Intent ine = new Intent();
		ine.putExtra("_ID", publisherId);
		ine.putExtra("_PublisherName", publisherName);
		ine.setClass(getApplicationContext(), EbookPublisherActivity.class);
		startActivity(ine);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbFactory != null && !dbFactory.isClosed()) {
			dbFactory.close();
			dbFactory = null;
		}
		if (booklistview != null) {
			booklistview.destroyDrawingCache();
			booklistview = null;
		}
		if (mData != null) {
			mData.clear();
			mData = null;
		}
		if (shujia != null) {
			shujia.destroyDrawingCache();
			shujia = null;
		}
		if (search != null) {
			search.destroyDrawingCache();
			search = null;
		}
		if (sdu != null) {
			sdu = null;
		}
		if (data != null) {
			data = null;
		}
		if (searchPro != null) {
			searchPro.destroyDrawingCache();
			searchPro = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// getView and the row click handler compare positions against the value stored here.
			// With 3 classes the list shows 8 rows, 5 of them blank; with 12 classes it shows 12.
			trueSize = mData.size();
			// always show at least 8 rows; extra rows are blank fillers
			return trueSize < 8 ? 8 : mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Items are not served through the adapter; callers read mData directly by position.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View pconvertView, ViewGroup parent) {
			ViewHolder holder = null;
			// rows are always inflated anew; recycled views are not reused
			View convertView = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.p_classitem, null);
				// Row height is 11% of the derived height; for example, 800 * 0.11 + 0.5 = 88.5,
				// cast to 88 pixels.
				AbsListView.LayoutParams itemBookLP0 = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						(int) (ShowConstant.displayHeight * 0.11f + 0.5f));
				convertView.setLayoutParams(itemBookLP0);

				holder.className = (TextView) convertView
						.findViewById(R.id.className);
				holder.className.setTextSize(textSizedp - 2);
				holder.className.setTypeface(face);
				holder.className.setGravity(Gravity.CENTER_VERTICAL);
				RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						(int) (ShowConstant.displayHeight * 0.11f + 0.5f));
				itemBookLP2.addRule(RelativeLayout.LEFT_OF, 1);
				itemBookLP2.addRule(RelativeLayout.CENTER_VERTICAL);
				itemBookLP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holder.className.setLayoutParams(itemBookLP2);
				holder.className.setPadding((int) (ShowConstant.displayHeight * 0.0365),
						0, 0, 0);

				// The count label is set up only for real rows; the text step below uses the same
				// position < trueSize test, so filler rows never touch it.
				if (position < trueSize) {
					holder.bookCount = (TextView) convertView
							.findViewById(R.id.bookCount);
					holder.bookCount.setGravity(Gravity.CENTER);
					holder.bookCount.setTextSize(textSizedp - 7);
					holder.bookCount.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams itemBookCount = new RelativeLayout.LayoutParams(
							(int) (ShowConstant.displayWidth * 0.13833334f + 0.5f),
							(int) (ShowConstant.displayHeight * 0.032875f + 0.5f));
					itemBookCount.addRule(RelativeLayout.LEFT_OF, 1);
					itemBookCount.addRule(RelativeLayout.CENTER_VERTICAL);
					itemBookCount.setMargins(0, 0,
							(int) (ShowConstant.displayWidth * 0.005f + 0.5f), 0);
					holder.bookCount.setLayoutParams(itemBookCount);
				}

				holder.fengexian = (ImageView) convertView
						.findViewById(R.id.fengexian);
				holder.fengexian.setScaleType(ImageView.ScaleType.FIT_XY);
				RelativeLayout.LayoutParams itemBookLP3 = new RelativeLayout.LayoutParams(
						(int) (ShowConstant.displayWidth),
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				itemBookLP3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				holder.fengexian.setLayoutParams(itemBookLP3);

				convertView.setTag(holder);
			}
			if (position < trueSize) {
				convertView.setBackgroundResource(R.drawable.color_click_check);
				String href = (String) mData.get((int) position).get("_NAME");
				holder.className.setText(href);
				String name = (String) mData.get((int) position).get(
						"_BOOKCOUNT");
				// The count is shown as the _BOOKCOUNT value with 本 appended.
				holder.bookCount.setText(name + "本");

				// Longer labels drop the fixed box and wrap their content: 1234本 has 5 characters
				// and keeps the fixed size, while 12345本 has 6 and switches to WRAP_CONTENT.
				if (holder.bookCount.getText().length() > 5) {
					RelativeLayout.LayoutParams itemBookCount = (RelativeLayout.LayoutParams) holder.bookCount
							.getLayoutParams();
					itemBookCount.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					itemBookCount.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
					holder.bookCount.setLayoutParams(itemBookCount);
				}
			} else {
				// Filler rows get a flat grey background and no text.
				convertView.setBackgroundColor(Color.parseColor("#ECEAEA"));
			}
			return convertView;
		}
	}

	/**
	 * Holds one row's child views and is attached to the row as its tag.
	 */
	public final class ViewHolder {
		public TextView className;
		public ImageView jiantouImg;
		public TextView bookCount;
		public ImageView fengexian;
	}
}
