/*
 * Shows the books of one module chosen by the calling screen, with a header row and an optional
 * load-more footer. initView sizes the title bar and starts a background task. That task calls
 * HomeDataTotalAction and ZhuanTiBookAction, then reads the header picture id and the first ten
 * books from the local database file. onPostExecute (setProgressVisble) builds the list, or shows
 * a placeholder image when there are no rows or no connection. The footer pages older books
 * through footImgClick. Leaving by back deletes the module's rows from T_Book_Data, and onPause
 * deletes rows tagged MOREMARK.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.HomeDataTotalAction;
import com.zalvanor.android.adc32.LogininAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.adc32.ZhuanTiBookAction;
import com.zalvanor.android.ebook55.BitmapCache;
import com.zalvanor.android.view.BookAdapter2;
import com.zalvanor.android.view.ImageDownloader;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EbookGroupScaleBookActivity extends EbookActivity {

	/**
	 * Value of the _MoreMark column whose rows onPause deletes from T_Book_Data each time the
	 * activity pauses.
	 */
	private static final String MOREMARK = "moremark";
	/**
	 * Static, so it outlives the instance: initView only overwrites it when the intent carries a
	 * non-empty title, so a launch without extras reuses the last module id.
	 */
	private static int moduleId = 0;

	private BitmapCache cache;

	private SDCardUtil sdu = new SDCardUtil();
	private Reader reader = null;
	private DBFactory dbFactory = null;

	// 查询到的数据封装为一个List集合返回出来
	private List<Map<String, Object>> mData;

	// 查询所得的图书集合的广告ID
	private String mPicId;

	/**
	 * Set once a footer load adds fewer than five rows and never reset, so the footer stays hidden
	 * for the rest of this instance.
	 */
	private boolean notHave = false;
	/**
	 * The module title from the intent, shown as the header description; static like moduleId.
	 */
	private static String mDiscription; // 描述文件（简介）

	// 控制加载提示小菊花
	private ProgressWheel mSubBookPro;
	private RelativeLayout proLayout;
	/**
	 * Total book count reported by ZhuanTiBookAction for the header text; it can exceed
	 * mData.size(), which holds at most one page at first.
	 */
	private int mBookSize; // 图书封面数目

	private ListView booklistview = null;

	/**
	 * Ids assigned by hand so RelativeLayout rules can refer to views: 81 for the title bar, 100
	 * for the offline image, 6 in the progress layout's ABOVE rule.
	 */
	private int ID_SCALEBOOKTITLELAYOUT = 81;
	private int ID_ALTERIMAGE = 100; // 没有网络提示图片
	private int ID_GRIDEVIEW = 6;

	private BookAdapter2 mBookAdapter;

	private float textSizedp;
	private ImageView footimg;

	private ProgressDialog loadDialog;
	private ProgressDialog retDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_scale_book_activity);
		// Base text size derived from the display; the header texts use it minus 6 and minus 7.
		textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth,ShowConstant.displayHeight);
		cache = BitmapCache.getInstance();
		initView();
	}

	private void initView() {
		try {
			reader = sdu.getLatestLoginReader();
			Bundle bundle = getIntent().getExtras();
			String name = bundle != null ? bundle.getString("_MODULETITLE") : null;

			// Only a non-null, non-empty title switches to a new module and its description.
			if (bundle != null && name != null && !("").equals(name)) {
				moduleId = bundle.getInt("_ScaleId");
				mDiscription = name;
				mPicId = null;
				bundle.clear();
			}

			RelativeLayout scalebook_title_layout = (RelativeLayout) findViewById(R.id.scalebook_title_layout);
			// The title bar needs a known id so the progress layout below can be placed BELOW it.
			scalebook_title_layout.setId(ID_SCALEBOOKTITLELAYOUT);
			RelativeLayout.LayoutParams scalebook_titleLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			scalebook_titleLP.addRule(RelativeLayout.ABOVE);
			scalebook_titleLP.bottomMargin = 1;
			scalebook_title_layout.setLayoutParams(scalebook_titleLP);

			
			MyButton returnBack = (MyButton) findViewById(R.id.returnBtn);
			returnBack.setId(11);
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.222f),
					(int) (ShowConstant.displayHeight * .0875f + .5f));
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			returnBack.setLayoutParams(l_shouye);
			returnBack.setPadding(
					(int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
			returnBack.setText("推荐");
			returnBack.setPadding(
					(int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
			TextView scaleName = (TextView) findViewById(R.id.scaleName);
			scaleName.setTextSize(textSizedp);
			scaleName.setSingleLine(true);
			scaleName.setText("专题详情");
			RelativeLayout.LayoutParams l_scaleName = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * (2 / 3f) + .5f),
					(int) (ShowConstant.displayHeight * .0875f + .5f));
			l_scaleName.addRule(RelativeLayout.CENTER_IN_PARENT);
			scaleName.setLayoutParams(l_scaleName);
			// The click runs onBackPressed, which deletes the module's rows, starts
			// MyTabController with TAB 333 and finishes, and then starts MyTabController again
			// with the same bundle.
			returnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
					Bundle bundle = new Bundle();
					bundle.putInt("TAB", 333);
					startActivityProcess(MyTabController.class, bundle);
					overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
				}
			});

			proLayout = (RelativeLayout) findViewById(R.id.sub_progresslayout);
			RelativeLayout.LayoutParams gridProLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			gridProLP.addRule(RelativeLayout.BELOW, ID_SCALEBOOKTITLELAYOUT);
			// The progress layout fills the space under the title bar; the list and the
			// placeholder images are all placed inside it.
			gridProLP.addRule(RelativeLayout.ABOVE, ID_GRIDEVIEW);
			proLayout.setLayoutParams(gridProLP);

			mSubBookPro = (ProgressWheel) proLayout
					.findViewById(R.id.progressBar1);
			// The wheel keeps spinning until setProgressVisble hides it after the background load.
			mSubBookPro.spin();

			reFreshMeth();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a task that has already been started; initView ignores the returned value.
	 */
	private AsyncTask<Void, Void, Void> reFreshMeth() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					HomeDataTotalAction homeDataTotal = new HomeDataTotalAction(
							getApplicationContext());
					com.mivizo.android.common.MyLog.i("wwww",
							"HomeDataTotalAction   in   LogininAction is come here");
					Bundle bundle = new Bundle();
					bundle.putInt("_ID", moduleId);

					ActionResult loginDataResult = homeDataTotal
							.doSZhuanTiNewsAction(bundle);
					// A failed request is only logged. The local queries still run, so whatever
					// rows are already stored for the module get shown.
					if (loginDataResult.returnCode != 0) {
						com.mivizo.android.common.MyLog.e(LogininAction.class
								.getName(), "首页数据获取失败 "
								+ loginDataResult.returnMessage);
					} 
					
						String picsql = "select _ID,_PicID FROM  T_New where _ModuleID='"
								+ moduleId + "'";
						dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
								+ "/data/ebook2.data");

						List<Map<String, Object>> listAdvert = dbFactory
								.queryList(picsql);

						MyLog.d("MyLog", "listAdvert = " + listAdvert);

						if (listAdvert != null && listAdvert.size() > 0) {
							// Only the first T_New row of the module gives the header picture id.
							mPicId = (String) listAdvert.get(0).get("_PICID");
						}
						MyLog.d("MyLog", "mPicId = " + mPicId + " moduleId = "
								+ moduleId);

						ZhuanTiBookAction action = new ZhuanTiBookAction(
								getBaseContext());

						Bundle bundle1 = new Bundle();
						bundle1.putInt("_ID", moduleId);
						
						// Second request, for the module's first page of books, without
						// _nextStartID.
						ActionResult result = action.doAction(bundle1);
						
						if (result.returnCode != 0) {
							com.mivizo.android.common.MyLog.e(
									"ZhuanTiBookAction", result.returnMessage);
						}
						
						
						// The query takes the ten highest _SortID rows. This page size of ten is
						// what the footer check in setProgressVisble relies on.
						String sqlShop = "Select  distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,";
						sqlShop = sqlShop
								+ "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
						sqlShop = sqlShop
								+ "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
						sqlShop = sqlShop + "_BookInfoIntroduceContent ";
						sqlShop = sqlShop + "From T_Book_Data ";
						sqlShop = sqlShop + "where _ModuleID="
								+ moduleId
								+ " Order  By  _SortID desc limit 10";
						mData = dbFactory.queryList(sqlShop);
						dbFactory.close();

						// Read last, so if the result bundle fails here the catch still leaves
						// mData filled and only the count stays zero.
						mBookSize = result.result.getInt("bookCount");

				} catch (Exception e) {
					if (dbFactory != null) {
						dbFactory.close();
						dbFactory = null;
					}
					e.printStackTrace();

				}
				return null;
			}

			// Runs on the UI thread after doInBackground and builds the list whether or not the
			// background work succeeded.
			protected void onPostExecute(Void result) {
				com.mivizo.android.common.MyLog.i("wwww", "出版社图信息加载完成");
				try {
					setProgressVisble();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}.execute();
	}

	// 设定正在加载的那个圆圈圈不可见
	protected void setProgressVisble() {
		// Hides the wheel and fills the list area with one of three states: the book list, a
		// no-books image when online with no rows, or a no-network image.
		try {
			mSubBookPro.setVisibility(View.GONE);
			booklistview = (ListView) proLayout.findViewById(R.id.booklistview);
			booklistview.setCacheColorHint(Color.WHITE);
			booklistview.setDivider(getResources().getDrawable(
					R.drawable.listviewlinecolor));
			booklistview.setDividerHeight(1);

			RelativeLayout.LayoutParams l_booklistview = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			booklistview.setLayoutParams(l_booklistview);
			ImageDownloader.Mode mode = ImageDownloader.Mode.CORRECT;

			// 判断有无网络链接
			if (isWiFiActive()) {

				if (mData != null && mData.size() > 0) {
					mBookAdapter = new BookAdapter2(getBaseContext(),
							mData);
					mBookAdapter.getImageDownloader().setMode(mode);

					// The footer is added only for a non-zero multiple of ten rows. After the
					// first load that means exactly ten rows; seven rows are treated as the last
					// page and get no footer.
					if (mData.size() != 0 && mData.size() % 10 == 0) {
						LinearLayout line = new LinearLayout(getApplicationContext());
						line.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.FILL_PARENT,
								(int) (ShowConstant.displayHeight * .088)));
						line.setGravity(Gravity.CENTER);
						ViewGroup.LayoutParams fotLp = new ViewGroup.LayoutParams(
								(int) (ShowConstant.displayWidth * .8),
								(int) (ShowConstant.displayWidth * .12));
						footimg = new ImageView(this);
						line.addView(footimg, fotLp);
						footimg.setImageResource(R.drawable.read_more);
						footimg.setBackgroundResource(R.drawable.button_press_blue);
						footimg.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								footImgClick();
							}
						});

						booklistview.addFooterView(line);
					}
					// The header and the footer are both added before setAdapter, which older
					// ListView versions require.
					addHeadView(mBookSize);
					MyLog.d("MyLog", "mData.size() " + mData.size());

					booklistview.setAdapter(mBookAdapter);
					booklistview
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {

									MyLog.d("MyLog", "position " + position);

									// Position 0 is the header and positions above mData.size()
									// are the footer. With ten rows, position 1 maps to index 0
									// and position 11 (the footer) is ignored.
									if (position != 0 && position <= mData.size()) {
										int i = position - 1;
										Bundle bundle = new Bundle();
										bundle.putString("isSendData", "1");
										MyLog.d("MyLog", "position " + i);
										MyLog.d("MyLog", "name = "+ mData.get(i).get("_NAME").toString());
										// The whole row is sent to BookDetailActivity along with
										// the module id and this class.
										bundle.putSerializable("map", (HashMap<String, Object>) mData.get(i));
										bundle.putInt("_ScaleId", moduleId);
										bundle.putSerializable("activityName", EbookGroupScaleBookActivity.class);
										startActivityProcess(BookDetailActivity.class, bundle);
										overridePendingTransition(R.anim.push_left_in,R.anim.stay_here);
									}

								}
							});

				} else {
					// Online but with no rows: a no-books image is centered in the list area.
					ImageView alterImage = new ImageView(
							getApplicationContext());

					RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
							(int) (ShowConstant.displayHeight * 0.3169),
							(int) (ShowConstant.displayHeight * 0.176));
					alterImageP.setMargins(0, (int) (ShowConstant.displayHeight
							* .0375f + .5f), 0, 0);
					alterImageP.addRule(RelativeLayout.CENTER_IN_PARENT);
					alterImage.setLayoutParams(alterImageP);
					alterImage.setBackgroundResource(R.drawable.alter_nobook);
					proLayout.addView(alterImage);
				}

			} else {
				// Offline: the alert image sits in a wrapper centered in the list area.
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

			// Runs in every branch. In the offline and empty branches the list has no adapter, so
			// it shows nothing.
			booklistview.setVisibility(View.VISIBLE);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Builds the list header from the picture for mPicId, the module description and the total
	 * count size, for example the text for 37 books. Called once, before setAdapter.
	 */
	private void addHeadView(int size) {

		int padding = (int)(ShowConstant.displayWidth*0.03f);
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.scalebook_headview, null);
		RelativeLayout scalebook_headview = (RelativeLayout) view
				.findViewById(R.id.scalebook_headview);
		AbsListView.LayoutParams headviewLP = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				(int) (ShowConstant.displayWidth * 0.5093));

		scalebook_headview.setLayoutParams(headviewLP);

		// With no picture id, or a file that cannot be read, the layout's own background stays.
		Drawable drawable = createZhuanTiDrwqable(mPicId);
		if (drawable != null) {
			scalebook_headview.setBackgroundDrawable(drawable);
		}
		
		// 控制图片靠右边
		scalebook_headview.setGravity(Gravity.RIGHT);
		
		RelativeLayout headview_textlayout = (RelativeLayout) view
				.findViewById(R.id.headview_textlayout);
		headview_textlayout.getLayoutParams().width = (int) (ShowConstant.displayWidth*.5f);
		headview_textlayout.setPadding(padding, padding, padding, padding);

		TextView discription = (TextView) view
				.findViewById(R.id.headView_discription);
		discription.getLayoutParams().width = (int) (ShowConstant.displayWidth*.5f);
		discription.setText(mDiscription);
		discription.setTextSize(textSizedp - 6);

		TextView headView_bookcount = (TextView) view
				.findViewById(R.id.headView_bookcount);
		headView_bookcount.getLayoutParams().width = (int) (ShowConstant.displayWidth*.5f);
		headView_bookcount.setText("内含" + size + "本相关图书");
		headView_bookcount.setTextSize(textSizedp - 7);

		booklistview.addHeaderView(view);

	}
	
	
	
	/**
	 * Disables the footer so a second tap cannot start a parallel load; onPostExecute enables it
	 * again.
	 */
	private void footImgClick() {
		footimg.setClickable(false);
		loadDialog = showProgressDialog("数据加载中...");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					DBFactory dbFactory = new DBFactory(
							SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
					// The smallest _SortID among the stored rows marks the oldest book loaded so
					// far and is sent as _nextStartID. The aggregate yields one row, so the loop
					// body runs once.
					String sql1 = "select _ModuleID,min(_SortID) AS SORT  from T_Book_Data where _ModuleID = "
							+ moduleId;
					List<Map<String, Object>> list = dbFactory.queryList(sql1);
					for (int i = 0; i < list.size(); i++) {
						int sortID = Integer.parseInt(list.get(i).get("SORT")
								.toString());
						ZhuanTiBookAction action = new ZhuanTiBookAction(
								getBaseContext());

						Bundle reqSubBook = new Bundle();
						reqSubBook.putInt("_ID", moduleId);
						reqSubBook.putInt("_nextStartID", sortID);
						ActionResult result = action.doAction(reqSubBook);
						if (result.returnCode != 0) {
							com.mivizo.android.common.MyLog.e(
									"ZhuanTiBookAction", result.returnMessage);
						}

						// Row count before the request, compared below to measure how many rows
						// the page added.
						int beforeLoad = mData.size();
						// No limit here: every stored row of the module is read again and replaces
						// mData, newest _SortID first.
						String sql = "Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,"
								+ "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,"
								+ "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId "
								+ "from T_Book_Data where _ModuleID = '"
								+ moduleId + "'" + "  Order  By  _SortID desc ";
						mData = dbFactory.queryList(sql);
						dbFactory.close();
						dbFactory = null;

						// Fewer than five new rows marks the end: ten rows before and thirteen
						// after gives 13 < 15, so notHave is set.
						if (mData.size() < (beforeLoad + 5)) {
							notHave = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				// onDestroy nulls footimg and loadDialog, so a task that finishes after the
				// activity is gone stops here.
				if (loadDialog == null || footimg == null) {
					return;
				}
				loadDialog.dismiss();
				// The adapter gets the new full list, so the older books show below those already
				// loaded.
				mBookAdapter.setmId(mData);
				mBookAdapter.notifyDataSetChanged();
				footimg.setClickable(true);

				if (notHave) {
					footimg.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "数据已加载至最后",
							Toast.LENGTH_LONG).show();

				}
			}

		}.execute();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Runs on every pause, including when opening a book's details, so rows tagged
			// MOREMARK never outlive a visible session.
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			String deleMoreMarkBook = "Delete from T_Book_Data where _MoreMark='"
					+ MOREMARK + "'";
			dbFactory.executeUpdate(deleMoreMarkBook);
			dbFactory.close();
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every T_Book_Data row of the module so the next visit fetches it again, then opens
	 * MyTabController with TAB 333 and finishes.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			String sqlDel2 = "delete from T_Book_Data where _ModuleID="
					+ moduleId;
			dbFactory.executeUpdate(sqlDel2);
			dbFactory.close();
			dbFactory = null;
		} catch (Exception e) {
			// On failure the connection is closed only if it is still open.
			if (dbFactory != null && !dbFactory.isClosed()) {
				dbFactory.close();
				dbFactory = null;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 333);
		startActivityProcess(MyTabController.class, bundle);
		finish();
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	/**
	 * Releases the database, the list data, the dialogs and the cache obtained from
	 * BitmapCache.getInstance in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbFactory != null) {
			dbFactory.close();
			dbFactory = null;
		}
		if (sdu != null) {
			sdu = null;
		}
		if (reader != null) {
			reader = null;
		}
		if (mData != null) {
			mData.clear();
			mData = null;
		}
		if (footimg != null) {
			footimg.destroyDrawingCache();
			footimg = null;
		}
		if (cache != null) {
			cache.clearCache();
			cache = null;
		}
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
		if (retDialog != null) {
			retDialog.dismiss();
			retDialog = null;
		}
		finish();
	}



	/**
	 * Decodes the cover from img_cover/<dataId> in two passes, first bounds, then pixels, and
	 * falls back to default_book.png when the file is absent.
	 */
	@Override
	public Bitmap createBookCoverBitmap2(String dataId) {

		Bitmap fircomb;
		String path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + dataId;
		File file = new File(path);
		FileInputStream stream = null;
		if (file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds-only pass fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			try {
				stream = new FileInputStream(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			BitmapFactory.decodeStream(stream, null, options);
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Target width is 14.5% of display width and height keeps the aspect ratio: width 720
			// gives 104, and a 300x450 cover gives 450*104/300 = 156.
			int outWidth = (int) (ShowConstant.displayWidth * 0.145f + 0.5f);
			int outHeight = options.outHeight * outWidth / options.outWidth;
			options.outWidth = outWidth;
			options.outHeight = outHeight;

			options.inJustDecodeBounds = false;
			// Integer division of the target width by 14.5% of display height. On 720x1280 that is
			// 104/186 = 0, and BitmapFactory treats values below 1 as 1, so the full image is
			// decoded.
			options.inSampleSize = options.outWidth
					/ (int) (ShowConstant.displayHeight * 0.145f + 0.5f);
			// ARGB_4444 uses two bytes per pixel, and the purgeable flags let the system reclaim
			// the pixel memory.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inPurgeable = true;
			options.inInputShareable = true;
			fircomb = BitmapFactory.decodeFile(path, options);
		} else {
			fircomb = BitmapFactory.decodeFile(SDCardUtil.APP_FORDER_PATH
					+ "/default_book.png");
		}
		return fircomb;
	}
	
	/**
	 * Loads the header picture from img_guanggao/<dataId>. Returns null for a null or empty id, or
	 * when Drawable.createFromPath cannot decode the file.
	 */
	public Drawable createZhuanTiDrwqable(String dataId) {
		
		Drawable drawable = null; // 这是第一个广告
		if(dataId != null && !("").equals(dataId)){
			String path = SDCardUtil.APP_FORDER_PATH + "/img_guanggao/" + dataId;
			drawable = Drawable.createFromPath(path);
		}

		return drawable;
	}

}
