/*
 * Loads all shelf rows from ebook2.data into mData as maps with upper-case keys, then renders them
 * through BookAdapter as a three-column grid or a one-column list. While the activity is resumed
 * and any book is waiting, downloading or converting, refresh() reloads every two seconds through
 * mHandler; onPause cancels the pending reload. A tap depends on the status. A finished book opens
 * a reader chosen by its type, and this screen finishes. Any other book opens BookCaseDialog,
 * whose buttons run download actions directly and then reload. Deleting removes rows and files and
 * reloads.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.AnimationUtil;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.FileUtil;
import com.mivizo.android.view.BookCaseDialogListener;
import com.zalvanor.android.adc32.ADCAction;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.EbookDownloadService;
import com.zalvanor.android.adc32.PauseDownloadEbookAction;
import com.zalvanor.android.adc32.ReStartDownloadEbookTaskAction;
import com.zalvanor.android.adc32.StartDownloadEbookAction;
import com.zalvanor.android.ebook55.ConfirmListener;
import com.zalvanor.android.epubreader.BookCaseDialog;
import com.zalvanor.android.epubreader.EpubViewActivity;
import com.zalvanor.android.pdfreader.PDFViewActivity;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ShowConstant;
import com.zalvanor.uCanReader.uCanReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书架：书城的书（T_Reader_Space_Shelf 与 T_Reader_Space_Download）和导入的书（T_Import_Book_Shelf），
 * 以网格或列表显示，下载中的书显示状态和进度；点击读完下载的书打开阅读器，未下载完的书弹出暂停/继续/删除，长按删除
 */
public class ReaderSpaceTableActivity extends EbookActivity implements View.OnClickListener {

	/** 有下载任务时重新读取下载进度的间隔（毫秒） */
	private static final int REFRESH_TIME = 2000;

	/** 网格或列表，在书架再次打开时保持 */
	private static boolean sIsGrid = true;

	private GridView mGridView;
	private BookAdapter mAdapter;
	/**
	 * Replaced as a whole by loadBooks. Store books come first, newest request first, followed by
	 * imported books.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Decoded covers keyed by _ID or _UUID; emptied in onDestroy.
	 */
	private Map<String, Bitmap> mCovers = new HashMap<String, Bitmap>();
	private final Handler mHandler = new Handler();
	/**
	 * True only between onResume and onPause; refresh schedules its next run only while it holds.
	 */
	private boolean mResumed = false;

	private final Runnable mRefreshTask = new Runnable() {
		public void run() {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_reader_space_table_activity);
		initTitle();

		mGridView = (GridView) findViewById(R.id.bookgridView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onBookClick(mData.get(position));
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(mData.get(position));
				return true;
			}
		});
		// Restores the last style used, kept in the static sIsGrid.
		changeStyle(sIsGrid);
	}

	private void initTitle() {
		MyButton shouye = (MyButton) findViewById(R.id.shouye);
		shouye.setText("书房");
		shouye.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.reader_space_title);
		title.setText("书架");
		title.setTextSize(mTextSizedp);

		findViewById(R.id.changestyle_grid).setOnClickListener(this);
		findViewById(R.id.changestyle_list).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shouye:
			onBackPressed();
			break;
		case R.id.changestyle_grid:
			changeStyle(true);
			break;
		case R.id.changestyle_list:
			changeStyle(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 切换网格/列表显示，换新的适配器以免复用另一种样式的条目
	 */
	private void changeStyle(boolean isGrid) {
		sIsGrid = isGrid;
		findViewById(R.id.changestyle_grid).setSelected(isGrid);
		findViewById(R.id.changestyle_list).setSelected(!isGrid);
		// Grid shows three books per row; list shows one.
		mGridView.setNumColumns(isGrid ? 3 : 1);
		mAdapter = new BookAdapter(this, isGrid);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		// Reloads each time the screen comes back, which also restarts polling when a download is
		// active.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
		// Stops polling while hidden.
		mHandler.removeCallbacks(mRefreshTask);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCovers.clear();
	}

	/**
	 * 重新读取书架；还有等待或正在下载的书时，隔一段时间再读一次
	 */
	private void refresh() {
		// Dropping any pending run first keeps at most one reload queued, even when refresh is
		// also called after a click.
		mHandler.removeCallbacks(mRefreshTask);
		loadBooks();
		// If loading failed, mData keeps its previous contents and the grid redraws those.
		mAdapter.notifyDataSetChanged();
		if (mResumed && hasRunningDownload()) {
			mHandler.postDelayed(mRefreshTask, REFRESH_TIME);
		}
	}

	private void loadBooks() {
		DBFactory dbFactory = null;
		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			String sqlTable = "Select a._ID _ID,a._Name _Name,a._Author _Author,a._ExtendNameType _ExtendNameType,";
			sqlTable += "a._CurrentPageNo _CurrentPageNo,c._Status _Status,c._PackageCount _PackageCount,c._RecieveCount _RecieveCount ";
			sqlTable += "From T_Reader_Space_Shelf a,T_Reader_Space_Download c ";
			// Only books not flagged deleted that also have a download row appear, newest request
			// first.
			sqlTable += "where a._IsDeleted=0 and a._ID=c._ID order by c._RequestTime desc";
			List<Map<String, Object>> data = dbFactory.queryList(sqlTable);

			String sqlImport = "Select _Uuid,_ImportBookName _Name,_BookPath From T_Import_Book_Shelf";
			// Imported rows have no _STATUS or _ID; isImport recognises them by their _BOOKPATH
			// key.
			data.addAll(dbFactory.queryList(sqlImport));
			dbFactory.close();
			// mData is replaced only after both queries succeed.
			mData = data;
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
	}

	private boolean hasRunningDownload() {
		for (Map<String, Object> book : mData) {
			int status = getStatus(book);
			// Statuses -1, 0, 1 and 6 count as in progress; 2 and 5 do not.
			if (status == -1 || status == 0 || status == 1 || status == 6) {
				return true;
			}
		}
		return false;
	}

	/** 导入的书只有路径，没有下载状态 */
	private static boolean isImport(Map<String, Object> book) {
		// Keys are upper case, matching how the query aliases come back.
		return book.containsKey("_BOOKPATH");
	}

	/**
	 * 下载状态[-1:等待购买确认, 0:等待, 1:下载中, 2:完成, 5:暂停, 6:数据转换]，导入的书算作完成
	 */
	private static int getStatus(Map<String, Object> book) {
		return isImport(book) ? 2 : intValue(book, "_STATUS");
	}

	private static int intValue(Map<String, Object> map, String key) {
		try {
			// Integer.parseInt throws NumberFormatException for null too, so an absent or
			// non-numeric value reads as 0; an absent status therefore means waiting.
			return Integer.parseInt((String) map.get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Bitmap getCover(Map<String, Object> book) {
		// Imported books are keyed by _UUID, store books by _ID; either one names the file under
		// img_cover.
		String id = (String) (isImport(book) ? book.get("_UUID") : book.get("_ID"));
		Bitmap cover = mCovers.get(id);
		if (cover == null) {
			cover = createBookCoverBitmap(id);
			mCovers.put(id, cover);
		}
		return cover;
	}

	/*************************** 点击 ***************************/

	private void onBookClick(final Map<String, Object> book) {
		final int status = getStatus(book);
		// Finished books, which include every imported book, open directly.
		if (status == 2) {
			readBook(book);
			return;
		}
		final int ebookId = intValue(book, "_ID");
		// 等待购买确认、等待或下载中时显示“暂停”，否则显示“继续”（未确认购买的书不能重新下载）
		BookCaseDialog dialog = new BookCaseDialog(this, status == -1 || status == 0 || status == 1, new BookCaseDialogListener() {
			public void isStopDownLoad(boolean isStopDownLoad) {
				doDownloadAction(new PauseDownloadEbookAction(ReaderSpaceTableActivity.this), ebookId);
			}

			public void isGoOnDownLoad(boolean isGoOnDownLoad) {
				// 暂停的任务接着下载，其他中断的任务重新下载
				if (status == 5) {
					doDownloadAction(new StartDownloadEbookAction(ReaderSpaceTableActivity.this), ebookId);
				} else {
					doDownloadAction(new ReStartDownloadEbookTaskAction(ReaderSpaceTableActivity.this), ebookId);
				}
				// Starts the download service only when it is not already running.
				if (!isProcessExist(EbookDownloadService.class)) {
					startServiceProcess(EbookDownloadService.class, null);
				}
			}

			public void isDelete(boolean isDelete) {
				deleteBook(book);
			}

			public void isCancle(boolean isCancle) {
			}
		});
		dialog.show();
	}

	private void doDownloadAction(ADCAction action, int ebookId) {
		Bundle bundle = new Bundle();
		// All three actions read the book id under the same key, defined on
		// PauseDownloadEbookAction.
		bundle.putInt(PauseDownloadEbookAction.KEY_EBOOK_ID, ebookId);
		ActionResult result = action.doAction(bundle);
		// A nonzero returnCode shows returnMessage as a toast; the shelf reloads either way.
		if (result.returnCode != 0) {
			Toast.makeText(this, result.returnMessage, Toast.LENGTH_SHORT).show();
		}
		refresh();
	}

	private void confirmDelete(final Map<String, Object> book) {
		// The name comes from the _NAME alias, which both queries use.
		confirm("确定从书架删除《" + book.get("_NAME") + "》？", new ConfirmListener() {
			public void onConfirmReault(boolean result) {
				if (result) {
					deleteBook(book);
				}
			}
		});
	}

	/**
	 * 书城的书标记为已删除，去掉下载任务和下载的文件；导入的书只从书架去掉，文件留在原处
	 */
	private void deleteBook(Map<String, Object> book) {
		DBFactory dbFactory = null;
		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			if (isImport(book)) {
				String uuid = (String) book.get("_UUID");
				// Besides the shelf row, only the cover stored under the book's uuid is removed.
				dbFactory.delete("T_Import_Book_Shelf", "_Uuid=?", new String[] { uuid });
				FileUtil.delFolder(SDCardUtil.APP_FORDER_PATH + "/img_cover/" + uuid);
			} else {
				String id = (String) book.get("_ID");
				ContentValues values = new ContentValues();
				values.put("_IsDeleted", 1);
				// The shelf row is only flagged, which the _IsDeleted=0 filter in loadBooks then
				// hides; the download row is deleted outright.
				dbFactory.update("T_Reader_Space_Shelf", values, "_ID=?", new String[] { id });
				dbFactory.delete("T_Reader_Space_Download", "_ID=?", new String[] { id });
				String downloads = SDCardUtil.APP_FORDER_PATH + "/downloads/";
				// Removes every form a download can take, whatever the book's type; paths that do
				// not exist are passed over by delFolder.
				FileUtil.delFolder(downloads + id + ".US");
				FileUtil.delFolder(downloads + "US/" + id);
				FileUtil.delFolder(downloads + "PDF/" + id + ".pdf");
				FileUtil.delFolder(downloads + "EPUB/" + id + ".epub");
			}
			dbFactory.close();
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
		// Reloads whether or not the delete succeeded.
		refresh();
	}

	/**
	 * 按书的类型打开阅读器：书城的书按_ExtendNameType[0:页面书, 1:PDF, 2:EPUB, 3:uCanReader]，导入的书按扩展名
	 */
	private void readBook(Map<String, Object> book) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (isImport(book)) {
			String path = (String) book.get("_BOOKPATH");
			bundle.putString("uri", path);
			// Only .pdf and .epub imports open; the suffix check is case-sensitive, and anything
			// else returns without leaving the shelf.
			if (path.endsWith(".pdf")) {
				intent.setClass(this, PDFViewActivity.class);
			} else if (path.endsWith(".epub")) {
				intent.setClass(this, EpubViewActivity.class);
			} else {
				return;
			}
		} else {
			String ebookId = (String) book.get("_ID");
			int extendNameType = intValue(book, "_EXTENDNAMETYPE");
			if (extendNameType == 0) {
				bundle.putString(EbookViewActivity.KEY_EBOOK_ID, ebookId);
				intent.setClass(this, EbookViewActivity.class);
			} else if (extendNameType == 1) {
				bundle.putString("uri", SDCardUtil.APP_FORDER_PATH + "/downloads/PDF/" + ebookId + ".pdf");
				intent.setClass(this, PDFViewActivity.class);
			} else if (extendNameType == 2) {
				bundle.putString("uri", SDCardUtil.APP_FORDER_PATH + "/downloads/EPUB/" + ebookId + ".epub");
				intent.setClass(this, EpubViewActivity.class);
			} else if (extendNameType == 3) {
				// uCanReader gets the database path, the book folder, the numeric id and the saved
				// page; Integer.parseInt throws if _ID is not a number.
				bundle.putString("dbpath", SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
				bundle.putString("uri", SDCardUtil.APP_FORDER_PATH + "/downloads/" + "US/" + ebookId);
				bundle.putInt("bookid", Integer.parseInt(ebookId));
				bundle.putInt("pagenum", intValue(book, "_CURRENTPAGENO"));
				bundle.putString("from", "MyTabController.class");
				intent.setClass(this, uCanReader.class);
			} else {
				return;
			}
		}
		// Stores the current system brightness so setDefaultBrightNess can restore it later.
		saveDefaultBrightNess();
		intent.putExtras(bundle);
		startActivity(intent);
		// Queues the transition that operateStract applies when this activity pauses.
		AnimationUtil.setAnimation(R.anim.push_up_in, R.anim.stay_here);
		// 阅读器返回时重新打开书架
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After super.onBackPressed finishes this screen, MyTabController starts with TAB set to
		// 111.
		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 111);
		startActivityProcess(MyTabController.class, bundle);
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	/*************************** 书籍条目 ***************************/

	private final class ViewHolder {
		ImageView bookImg;
		TextView bookName;
		TextView bookAuthor;
		ProgressBar progressBar;
		ShelfProgressButtonView gridProgress;
		TableProgressButtonView eventBtn;
	}

	/**
	 * 网格条目 p_bookitem_grid：封面、书名、ShelfProgressButtonView；
	 * 列表条目 p_bookitem2：封面、书名、作者、下载进度条、TableProgressButtonView
	 */
	private class BookAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private boolean mIsGrid;

		BookAdapter(Context context, boolean isGrid) {
			mInflater = LayoutInflater.from(context);
			mIsGrid = isGrid;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		public long getItemId(int position) {
			// The position serves as the id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				if (mIsGrid) {
					convertView = mInflater.inflate(R.layout.p_bookitem_grid, null);
					holder.gridProgress = (ShelfProgressButtonView) convertView.findViewById(R.id.gridprogress);
				} else {
					convertView = mInflater.inflate(R.layout.p_bookitem2, null);
					holder.bookAuthor = (TextView) convertView.findViewById(R.id.bookAuthor);
					holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_progressBar);
					holder.eventBtn = (TableProgressButtonView) convertView.findViewById(R.id.eventbtn);
				}
				holder.bookImg = (ImageView) convertView.findViewById(R.id.bookImg);
				holder.bookName = (TextView) convertView.findViewById(R.id.bookName);
				holder.bookImg.setScaleType(ImageView.ScaleType.FIT_XY);
				// 封面大小按屏幕宽度
				holder.bookImg.getLayoutParams().width = (int) (ShowConstant.displayWidth * (mIsGrid ? 0.2593f : 0.1718f));
				// On a 1080 px wide screen a grid cover is 280 x 369 px and a list cover 185 x 281
				// px.
				holder.bookImg.getLayoutParams().height = (int) (ShowConstant.displayWidth * (mIsGrid ? 0.3421f : 0.2604f));
				// Title text is 6 units below the activity's scaled size.
				holder.bookName.setTextSize(mTextSizedp - 6);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> book = mData.get(position);
			int status = getStatus(book);
			Bitmap cover = getCover(book);
			if (cover != null) {
				holder.bookImg.setImageBitmap(cover);
			} else {
				// A null cover falls back to the bundled default image.
				holder.bookImg.setImageResource(R.drawable.default_cover);
			}
			holder.bookName.setText((String) book.get("_NAME"));

			// Imported books have no counts, so both read as 0.
			int recieveCount = intValue(book, "_RECIEVECOUNT");
			int packageCount = intValue(book, "_PACKAGECOUNT");
			if (mIsGrid) {
				holder.gridProgress.setStatus(status);
				holder.gridProgress.setProgressValue(recieveCount, packageCount);
			} else {
				holder.bookAuthor.setText(isImport(book) ? "" : (String) book.get("_AUTHOR"));
				// The bar is hidden for finished books and shows received of total packages
				// otherwise, for example 3 of 12.
				holder.progressBar.setVisibility(status == 2 ? View.GONE : View.VISIBLE);
				holder.progressBar.setMax(packageCount);
				holder.progressBar.setProgress(recieveCount);
				holder.eventBtn.setStatus(status);
			}
			return convertView;
		}
	}
}
