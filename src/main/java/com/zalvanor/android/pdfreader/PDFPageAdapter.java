/*
 * Feeds one PDFPageView per page of the MuPDFCore document to a ReaderView and gates paid books.
 * The constructor reads the price and the allowed page range from the book record. getView then
 * either serves the page or jumps the reader back to the last allowed position and shows a
 * purchase dialog. Page sizes are measured off the UI thread and cached by index, and every page
 * view created is kept so adapterDestory can release it.
 */
package com.zalvanor.android.pdfreader;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import com.artifex.mupdf.MuPDFCore;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.epubreader.BuyBookDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PDFPageAdapter extends BaseAdapter {
	private final Context mContext;
	private final MuPDFCore mCore;
	/**
	 * Page sizes keyed by page index, filled by the background sizing tasks in getView and cleared
	 * in adapterDestory.
	 */
	private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	private ReaderView mDocView;
	private List<PDFPageView> pageViewList;
	private int oldPosition = 1;// 每翻到允许阅读的一页都会存储这一页号
	private BuyBookDialog buyDialog = null;

	private int freeReadCountBefore;
	private int freeReadCount;
	private String isFree = "0";// 存储免费阅读的标志位 0-不是，1-免费阅读
	private boolean isRead;// 默认不需要付费
	private Map<String,Object> mMap;// 数据库表的一条记录
	private int price = -1;
	/**
	 * Leaves isRead false, so no page is ever blocked, when the file is null, its path is 30
	 * characters or shorter, it lies outside the app folder, the record is null, or the record's
	 * bookName is the help PDF path. Otherwise a _PRICE above 9999998 falls back to
	 * _REFERENCEPRICE, so "9999999" uses the reference price. A price of 0 or a cash status of "1"
	 * also returns before the range is read.
	 */
	public PDFPageAdapter(Context c, MuPDFCore core, int screenWidth, int screenHeight,//
			File filePath, Map<String,Object> map, ReaderView docView){
		mContext = c;
		mCore = core;
		mDocView = docView;
		mMap = map;
		pageViewList = new ArrayList<PDFPageView>();

		if (filePath != null) {
			if (filePath.getAbsolutePath().length() <= 30
					|| !SDCardUtil.APP_FORDER_PATH.equals(filePath.getAbsolutePath().substring(0, SDCardUtil.APP_FORDER_PATH.length()))
					|| map == null || "/sdcard/dajiareader/help.pdf".equals(map.get("bookName"))) {
				return;
			}
		}else{
			return;
		}
		price = Integer.parseInt((String) mMap.get("_PRICE"));
		if (price > 9999998) {
			price = Integer.parseInt((String) mMap.get("_REFERENCEPRICE"));
		}
		if (price == 0) {
			isFree = "1";
		}
		if (isFree.equals("1") || mMap.get("_CASHSTATUS").toString().equals("1")) {// 免费和已经付费的不进行处理
			return;
		}
		// Both bounds are page numbers, compared against position + 1 in getView.
		freeReadCountBefore = Integer.parseInt(mMap.get("_FREEREADCOUNTBEFORE") + "");
		freeReadCount = Integer.parseInt(mMap.get("_FREEREADCOUNT") + "");
		isRead = true;
	}

	@Override
	public int getCount() {
		return mCore.countPages();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyLog.d("Adapter --getView()", "freeReadCount=" + freeReadCount);
		// Position is zero-based, so position + 1 is the page number. With freeReadCountBefore 1
		// and freeReadCount 10, positions 0 to 9 pass and position 10 (page 11) is blocked.
		if (isRead) {
			// 超出免费阅读范围的页：跳回上一页并弹出购买对话框
			if (position + 1 > freeReadCount) {
				mDocView.setDisplayedViewIndex(oldPosition);
				if (buyDialog == null) {// 不断的刷新时处理情况一
					MyLog.d("pdff", "3=");
					buyDialog = new BuyBookDialog((EbookActivity) mContext, mMap.get("_ID").toString(), mMap.get("_ORIGINALBOOKID")
							.toString(), mMap.get("_NAME").toString(), price, Integer.parseInt(mMap.get("_REFERENCEPRICE").toString()));
				}
				if (!buyDialog.isShowing()) {// 正常时处理情况二
					buyDialog.show();
					Window window = buyDialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					// A dim amount of zero keeps the page behind the dialog from being darkened.
					lp.dimAmount = 0;
					window.setAttributes(lp);

				}
			} else if (position + 1 < freeReadCountBefore) {
			mDocView.setDisplayedViewIndex(oldPosition);
			if (buyDialog == null) {// 不断的刷新时处理情况一
				MyLog.d("pdff", "3=");
				buyDialog = new BuyBookDialog((EbookActivity) mContext, mMap.get("_ID").toString(), mMap.get("_ORIGINALBOOKID").toString(), mMap.get(
						"_NAME").toString(), price, Integer.parseInt(mMap.get("_REFERENCEPRICE").toString()));
			}
			if (!buyDialog.isShowing()) {// 正常时处理情况二
				buyDialog.show();
				Window window = buyDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.dimAmount = 0;
				window.setAttributes(lp);
			}
		}else		
			oldPosition = position;			
		}
		PDFPageView pageView;
		// New views get the parent's current size and are recorded in pageViewList so
		// adapterDestory can free them; recycled views are reused as they are.
		if (convertView == null) {
			pageView = new PDFPageView(mContext, mCore, new Point(
					parent.getWidth(), parent.getHeight()));
	        pageViewList.add(pageView);

		} else {
			pageView = (PDFPageView) convertView;
		}

		PointF pageSize = mPageSizes.get(position);
		if (pageSize != null) {
			// We already know the page size. Set it up
			// immediately
			pageView.setPage(position, pageSize);
		} else {
			// Page size as yet unknown. Blank it for now, and
			// start a background task to find the size
			pageView.blank(position);
			// The measured size is cached even if this view has since moved to another page, so
			// the next getView for this position can set the page up at once.
			final PDFPageView view = pageView;
			SafeAsyncTask<Void, Void, PointF> sizingTask = new SafeAsyncTask<Void, Void, PointF>() {
				@Override
				protected PointF doInBackground(Void... params) {
					return mCore.getPageSize(position);
				}

				@Override
				protected void onPostExecute(PointF result) {
					super.onPostExecute(result);
					// We now know the page size
					mPageSizes.put(position, result);
					// Check that this view hasn't been reused for
					// another page since we started
					if (view.getPage() == position)
						view.setPage(position, result);
				}
			};
			sizingTask.safeExecute((Void) null);
		}

		return pageView;
	}
	public boolean isMark=false;
	/**
	 * Clears the caller-supplied record map itself, empties the size cache and releases every page
	 * view this adapter created; any exception is only printed.
	 */
	public void adapterDestory(){
		try {
			if(mMap!=null){
				mMap.clear();
				mMap=null;
			}
			mPageSizes.clear();
			for (int i = 0; i < pageViewList.size(); i++) {
				PDFPageView pageView=pageViewList.get(i);
				pageView.destroyDrawingCache();
				pageView.pageViewDestory();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
