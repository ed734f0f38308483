/*
 * Lists the bookmarks saved for one PDF ebook in a panel that is half the screen wide and the full
 * screen high, anchored to the top left. onCreate builds a header image and a scrolling vertical
 * list, then calls doDefaultQuery to fill the list from the local bookmark table, sorted by page.
 * Tapping a row highlights it through updateSelected and passes its page to the
 * BookPdfMarkDialogListener. Long-pressing a row copies its page and percent into fields, then
 * asks the activity for confirmation; once confirmed, it deletes the matching row and runs the
 * query again. Tapping the header also runs the query again.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.view.BookMarkTextView;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.ebook55.ConfirmListener;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * PDF书签对话框
 * 
 * <pre>
 */
public class BookPdfMarkDialog extends Dialog {

	/** 电子书类型 */
	private int bookType = 0;

	/** 页码 */
	private int pageNo = 0;

	/** 列表布局 */
	private LinearLayout linearList = null;
	/** 布局 */
	private RelativeLayout mainLayout = null;

	/** BookPdfMarkDialogListener */
	private BookPdfMarkDialogListener bookPdfMarkDialogListener = null;

	/** 选择的书签条目记录 */
	private BookMarkTextView selectedBookMarkTextView = null;

	/** 电子书 */
	private EbookActivity ebookActivity;

	/** 电子书Id */
	private String ebookId;

	/** 读者 */
	private Reader reader = null;

	/** 书签按钮 */
	private ImageView mark = null;

	/** 阅读百分比 */
	private String percentNO = "";

	/** 页码 */
	private int selectPageNO = 0;

	/** 屏幕宽度 */
	private int screenWidth = 480;
	/** 屏幕高度 */
	private int screenHeight = 800;

	/**
	 * 构造函数
	 * 
	 * @param ebookActivity
	 * @param bookType
	 * @param ebookId
	 * @param pageNo
	 */
	public BookPdfMarkDialog(EbookActivity ebookActivity, int bookType,
			String ebookId, int pageNo) {
		super(ebookActivity);

		try {
			this.ebookActivity = ebookActivity;
			this.bookType = bookType;
			this.ebookId = ebookId;
			this.pageNo = pageNo;

			// The theme is set on the dialog's context in the constructor, before onCreate builds
			// any views.
			getContext().setTheme(
					RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置BookPdfMarkDialogListener
	 * 
	 * @param bookPdfMarkDialogListener
	 *            BookPdfMarkDialogListener
	 */
	public void setBookPdfMarkDialogListener(
			BookPdfMarkDialogListener bookPdfMarkDialogListener) {
		// May stay null; row taps then only highlight the row and do not navigate.
		this.bookPdfMarkDialogListener = bookPdfMarkDialogListener;
	}

	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// A touch outside the half-screen panel dismisses the dialog.
			setCanceledOnTouchOutside(true);
			WindowManager windowManager = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.y = 0; // 新位置Y坐标
			getWindow().setAttributes(lp);

			reader = new SDCardUtil().getLatestLoginReader();

			mainLayout = new RelativeLayout(getContext());
			// For a 480x800 screen the panel is 240x800, covering the left half.
			setContentView(mainLayout, new FrameLayout.LayoutParams((int) (screenWidth * 0.5F), screenHeight));
			mainLayout.setBackgroundResource(RResource.getDrawable("book_contents"));

			mark = new ImageView(getContext());
			mark.setImageResource(RResource.getDrawable("book_mark_pdf"));
			// The header is as wide as the panel and 5% of the height (240x40 at 480x800); its
			// rules align it to the panel's right edge.
			RelativeLayout.LayoutParams r_mark = new RelativeLayout.LayoutParams((int) (screenWidth * 0.5F),
					(int) (screenHeight * 0.05F));
			r_mark.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			r_mark.addRule(RelativeLayout.ALIGN_TOP);
			mark.setLayoutParams(r_mark);
			mainLayout.addView(mark);

			ScrollView scrollView = new ScrollView(mainLayout.getContext());
			// The scroll area is 93.75% of the height with a 6.25% top margin (750 + 50 = 800 at
			// 480x800), so the list starts just below the 40 px header.
			ViewGroup.MarginLayoutParams scrollParams = new ViewGroup.MarginLayoutParams((int) (screenWidth * 0.5F), (int) (screenHeight * 0.9375F));
			scrollParams.setMargins(0, (int) (screenHeight * 0.0625F), 0, 0);
			RelativeLayout.LayoutParams scrollLay = new RelativeLayout.LayoutParams(scrollParams);
			scrollLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			scrollView.setLayoutParams(scrollLay);
			mainLayout.addView(scrollView);

			linearList = new LinearLayout(scrollView.getContext());
			// The list uses the same size and margin as the scroll area, but the ScrollView
			// decides its final placement.
			ViewGroup.MarginLayoutParams linearparams = new ViewGroup.MarginLayoutParams((int) (screenWidth * 0.5F), (int) (screenHeight * 0.9375F));
			linearparams.setMargins(0, (int) (screenHeight * 0.0625F), 0, 0);
			RelativeLayout.LayoutParams linearLay = new RelativeLayout.LayoutParams(linearparams);
			linearLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			linearList.setLayoutParams(linearLay);
			linearList.setOrientation(LinearLayout.VERTICAL);

			scrollView.addView(linearList);

			// Resets the header image and rebuilds the list from the database, for example after
			// bookmarks change elsewhere.
			mark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						mark.setImageResource(RResource.getDrawable("book_mark_pdf"));
						doDefaultQuery();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// 默认查询
			doDefaultQuery();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 默认查询
	 */
	private void doDefaultQuery() {
		try {
			// Clears earlier rows so that each reload replaces the list and does not append
			// duplicates.
			linearList.removeAllViews();
			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			// Rows come back in ascending page order; an empty result leaves the list blank with
			// no placeholder.
			List<Map<String, Object>> list = dbFactory.queryList("select _PageNo,_Percent,_Name from T_PDF_BookMark where _ebookId='" + ebookId + "' order by _PageNo");
			for (int i = 0; i < list.size(); i++) {
				// A page value that is not numeric makes parseInt throw; the outer catch then ends
				// the loop, and only the rows added so far are shown.
				int pageNo = Integer.parseInt(String.valueOf(list.get(i).get("_PAGENO")));
				String markName = String.valueOf(list.get(i).get("_NAME"));
				String percent = String.valueOf(list.get(i).get("_PERCENT"));
				BookMarkTextView bookMarkTextView = new BookMarkTextView(linearList.getContext());
				linearList.addView(bookMarkTextView, new LinearLayout.LayoutParams((int) (screenWidth * 0.5F), (int) (screenHeight * 0.05F)));
				bookMarkTextView.setTextSize(15);
				bookMarkTextView.setTextColor(Color.WHITE);
				bookMarkTextView.setGravity(Gravity.CENTER_VERTICAL);
				// The spaces pad the name and percent into two loose columns inside the row.
				bookMarkTextView.setText("     " + markName + "          " + percent);
				// Page and percent are stored on the view itself, so the click handlers read them
				// from the tapped view instead of from loop variables.
				bookMarkTextView.pageNo = pageNo;
				bookMarkTextView.percent = percent;
				// Rows start transparent; updateSelected then switches them between the highlight
				// colour and black.
				bookMarkTextView.setBackgroundColor(Color.parseColor("#00000000"));
				bookMarkTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BookMarkTextView temp = (BookMarkTextView) v;
						updateSelected(temp);
						if (bookPdfMarkDialogListener != null) {
							bookPdfMarkDialogListener.onPageSelected(temp.pageNo);
						}
					}
				});
				bookMarkTextView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						BookMarkTextView temp = (BookMarkTextView) v;
						// 更新选择的栏目
						updateSelected(temp);
						// The confirm callback runs later, so the row's values are kept in fields.
						// The delete matches ebook, page and percent, so every bookmark sharing
						// that page and percent is removed together.
						selectPageNO = temp.pageNo;
						percentNO = temp.percent;
						// 弹出确认提示框
						ebookActivity.confirm("确认删除本条书签", new ConfirmListener() {
							@Override
							public void onConfirmReault(boolean flag) {
								if (flag) {
									try {
										DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
										// 删除记录
										String sql = "delete from T_PDF_BookMark where _ebookId='" + ebookId + "' and _PageNo=" + selectPageNO + " and _Percent='" + percentNO + "'";
										dbFactory.executeUpdate(sql);
										dbFactory.close();
										// Rebuilds the list so the deleted bookmark disappears
										// from view.
										doDefaultQuery();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
						// Returning true consumes the long press, so the row's click listener does
						// not also fire and navigate away.
						return true;
					}
				});

				ImageView line = new ImageView(linearList.getContext());
				// A 1 px divider follows each row, so n bookmarks produce 2n children in the list.
				linearList.addView(line, new LinearLayout.LayoutParams((int) (screenWidth * 0.5F), 1));
				line.setImageResource(RResource.getDrawable("line4"));
			}

			dbFactory.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新选择的记录
	 * 
	 * @param view
	 *            bookMarkTextView
	 */
	private void updateSelected(BookMarkTextView view) {
		// 恢复默认状态
		if (selectedBookMarkTextView != null) {
			// The earlier row turns black, not back to its transparent starting colour.
			selectedBookMarkTextView.setBackgroundColor(Color.BLACK);
			selectedBookMarkTextView = null;
		}

		// 当前选择项
		selectedBookMarkTextView = view;
		// At most one row is highlighted at a time, because the previous one is reset first.
		selectedBookMarkTextView.setBackgroundColor(Color.parseColor("#D76D6E"));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Implemented by the host, which receives the page number of a tapped bookmark row.
	 */
	public interface BookPdfMarkDialogListener {
		/**
		 * 选择页码，跳转阅读页
		 * 
		 * @param pageNo
		 *            页码
		 */
		void onPageSelected(int pageNo);
	}
}
