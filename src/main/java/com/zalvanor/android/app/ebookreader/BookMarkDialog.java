/*
 * Shows a fixed-size 320x409 dialog that adds, deletes and lists bookmarks for one page of one
 * book. bookType picks the table: 0 uses T_US_BookMark, 1 T_PDF_BookMark and 2 T_EPUB_BookMark,
 * matching the text, PDF and EPUB types in the class comment. The add button inserts a row for
 * pageNo only when none exists for that book and page, and the delete button removes every row for
 * them. Each button then calls doDefaultQuery, which clears linearList and rebuilds it from the
 * chosen table. Tapping a row highlights it and reports its page to the listener.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.view.BookMarkTextView;

import java.util.List;
import java.util.Map;

/**
 * 书签管理对话框
 * 
 * BookType=0 文本格式 BookType=1 PDF格式 BookType=2 EPUB格式
 */
public class BookMarkDialog extends Dialog {
	private int bookType = 0;
	/**
	 * Numeric id, written into the statements as a bare number and bound as text when listing.
	 */
	private int ebookId = 0;
	/**
	 * The current page that the add and delete buttons act on; list rows carry their own page
	 * numbers.
	 */
	private int pageNo = 0;
	private LinearLayout linearList = null;
	private BookMarkDialogListener bookMarkDialogListener = null;
	private BookMarkTextView selectedBookMarkTextView = null;

	/**
	 * 构造方法
	 * @param context
	 * @param bookType 图书类型
	 * @param ebookId
	 * @param pageNo
	 */
	public BookMarkDialog(Context context, int bookType, int ebookId,
			int pageNo) {
		super(context);

		try {
			this.bookType = bookType;
			this.ebookId = ebookId;
			this.pageNo = pageNo;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建对话框
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setCanceledOnTouchOutside(true);

			setTitle("书签管理");

			AbsoluteLayout mainLayout = new AbsoluteLayout(getContext());
			// All sizes in this dialog are fixed pixels and do not follow the screen size.
			this.setContentView(mainLayout, new FrameLayout.LayoutParams(320,
					409));
			//设置对话框的背景图片
			mainLayout.setBackgroundResource(RResource.getDrawable("book_mark_dialog_bg"));

			//添加按钮
			final ImageView btnAdd = new ImageView(mainLayout.getContext());
			// AbsoluteLayout params are width, height, x, y: the add button is 58x33 at (187,3),
			// leaving a 16 px gap before the delete button at x=261.
			mainLayout.addView(btnAdd, new AbsoluteLayout.LayoutParams(58, 33,
					187, 3));
			btnAdd.setImageResource(RResource.getDrawable("btn_add_bookmark"));
			btnAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						new SDCardUtil().getLatestLoginReader();
						DateUtil dateUtil = new DateUtil();

						DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
						String sql = "";
						if (0 == bookType) {
							// Counting rows for this page and book first keeps each page from
							// being bookmarked twice in the same table.
							long c = dbFactory.getCount("T_US_BookMark", "_PageNo", "_PageNo="+ pageNo+ " and _ebookId="+ ebookId);
							if (0 == c) {
								sql = "insert into T_US_BookMark (_ebookId,_PageNo,_Name,_Time) values ";
								sql += "(";
								sql += ebookId;
								sql += ",";
								sql += pageNo;
								// The bookmark name is built from the page number, so page 12 is
								// stored with the name 第12页.
								sql += ",'第";
								sql += pageNo;
								sql += "页'";
								sql += ",'";
								// The creation time is saved as text in the DateUtil pattern named
								// in the call.
								sql += dateUtil.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
								sql += "')";

								//执行sql
								dbFactory.executeUpdate(sql);
							}
						} else if (1 == bookType) {
							// The PDF branch repeats the text-book steps against its own table.
							long c = dbFactory.getCount("T_PDF_BookMark", "_PageNo", "_PageNo="+ pageNo+ " and _ebookId="+ ebookId);
							if (0 == c) {
								sql = "insert into T_PDF_BookMark (_ebookId,_PageNo,_Name,_Time) values ";
								sql += "(";
								sql += ebookId;
								sql += ",";
								sql += pageNo;
								sql += ",'第";
								sql += pageNo;
								sql += "页'";
								sql += ",'";
								sql += dateUtil.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
								sql += "')";

								//执行sql
								dbFactory.executeUpdate(sql);
							}
						} else if (2 == bookType) {
							// The EPUB branch repeats the same steps against the EPUB bookmark
							// table.
							long c = dbFactory.getCount("T_EPUB_BookMark", "_PageNo", "_PageNo="+ pageNo+ " and _ebookId="+ ebookId);
							if (0 == c) {
								sql = "insert into T_EPUB_BookMark (_ebookId,_PageNo,_Name,_Time) values ";
								sql += "(";
								sql += ebookId;
								sql += ",";
								sql += pageNo;
								sql += ",'第";
								sql += pageNo;
								sql += "页'";
								sql += ",'";
								sql += dateUtil.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
								sql += "')";
								//执行sql
								dbFactory.executeUpdate(sql);
							}
						}
						//关闭数据库
						dbFactory.close();
						//刷新书签
						doDefaultQuery();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			//删除按钮
			final ImageView btnDelete = new ImageView(mainLayout.getContext());
			mainLayout.addView(btnDelete, new AbsoluteLayout.LayoutParams(58,
					33, 261, 3));
			btnDelete.setImageResource(RResource
					.getDrawable("btn_delete_bookmark"));
			btnDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						new SDCardUtil().getLatestLoginReader();
						DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
						String sql = "";
						// Deletes every row for this book and page; for a bookType outside 0 to 2
						// no statement runs, but the connection is still closed and the list
						// rebuilt.
						if (0 == bookType) {
							sql = "delete from T_US_BookMark where _ebookId="
									+ ebookId + " and _PageNo=" + pageNo;
							dbFactory.executeUpdate(sql);
						} else if (1 == bookType) {
							sql = "delete from T_PDF_BookMark where _ebookId="
									+ ebookId + " and _PageNo=" + pageNo;
							dbFactory.executeUpdate(sql);
						} else if (2 == bookType) {
							sql = "delete from T_EPUB_BookMark where _ebookId="
									+ ebookId + " and _PageNo=" + pageNo;
							dbFactory.executeUpdate(sql);
						}
						//关闭数据库
						dbFactory.close();
						//刷新书签
						doDefaultQuery();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			//滚动
			final ScrollView scrollView = new ScrollView(mainLayout.getContext());
			// The scroll area is 318x368 at (4,42), just below the 33 px high buttons.
			mainLayout.addView(scrollView, new AbsoluteLayout.LayoutParams(318,368, 4, 42));

			//显示书签
			linearList = new LinearLayout(scrollView.getContext());
			// Wrap-content height lets the list grow past the scroll area so the ScrollView can
			// scroll it.
			scrollView.addView(linearList, new ViewGroup.LayoutParams(320,ViewGroup.LayoutParams.WRAP_CONTENT));
			linearList.setOrientation(LinearLayout.VERTICAL);

			//初始化对话框
			doDefaultQuery();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示系统书签
	 */
	private void doDefaultQuery() {
		// Opens the database, reads this book's bookmarks ordered by page and adds one row and one
		// 1 px divider per bookmark. The id is passed as a bind argument rather than written into
		// the query text. An exception ends the build and leaves the rows added so far.
		try {
			linearList.removeAllViews();

			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			List<Map<String, Object>> list = null;
			// Lists only the bookmarks of this ebookId; for a book type
			// other than 0 to 2 the list stays null and size() throws, caught below.
			if (0 == bookType) {
				list = dbFactory
						.queryList("select _PageNo,_Name from T_US_BookMark where _ebookId=? order by _PageNo", String.valueOf(ebookId));
			} else if (1 == bookType) {
				list = dbFactory
						.queryList("select _PageNo,_Name from T_PDF_BookMark where _ebookId=? order by _PageNo", String.valueOf(ebookId));
			} else if (2 == bookType) {
				list = dbFactory
						.queryList("select _PageNo,_Name from T_EPUB_BookMark where _ebookId=? order by _PageNo", String.valueOf(ebookId));
			}

			for (int i = 0; i < list.size(); i++) {
				// Keys are read in upper case; a page that does not parse as an integer throws and
				// stops the loop.
				int pageNo = Integer.parseInt(String.valueOf(list.get(i).get(
						"_PAGENO")));
				String markName = String.valueOf(list.get(i).get("_NAME"));

				//显示书签
				final BookMarkTextView bookMarkTextView = new BookMarkTextView(
						linearList.getContext());
				// Each row is 318x44 px and its divider 1 px, so every bookmark takes 45 px of
				// list height.
				linearList.addView(bookMarkTextView,
						new LinearLayout.LayoutParams(318, 44));
				bookMarkTextView.setTextSize(14.0f);
				bookMarkTextView.setTextColor(Color.BLACK);
				bookMarkTextView.setGravity(Gravity.CENTER_VERTICAL);
				bookMarkTextView.setText("    " + markName);
				bookMarkTextView.pageNo = pageNo;
				// White is the unselected state that updateSelected restores.
				bookMarkTextView.setBackgroundColor(Color.WHITE);

				//获取当前书签对应的textView对象
				bookMarkTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BookMarkTextView temp = (BookMarkTextView) v;
						updateSelected(temp);

						// Without a listener a tap only highlights the row.
						if (null != bookMarkDialogListener) {
							bookMarkDialogListener.onPageSelected(temp.pageNo);
						}
					}
				});

				//横线
				ImageView line = new ImageView(linearList.getContext());
				linearList.addView(line, new LinearLayout.LayoutParams(318, 1));
				line.setImageResource(RResource.getDrawable("line4"));
			}

			//关闭连接
			dbFactory.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新被选择的控件
	 * @param temp
	 */
	private void updateSelected(BookMarkTextView temp) {
		// Resets the previous row to white before the new one is stored and tinted light grey.
		if (null != selectedBookMarkTextView) {
			selectedBookMarkTextView.setBackgroundColor(Color.WHITE);
			selectedBookMarkTextView = null;
		}

		selectedBookMarkTextView = temp;
		selectedBookMarkTextView.setBackgroundColor(Color.parseColor("#F0F0F0"));
	}

	@Override
	protected void onStop() {
		// Only delegates to Dialog; nothing is released here.
		super.onStop();
	}

	/**
	 * 设置监听器
	 * @param bookMarkDialogListener 书签监听器
	 */
	public void setBookMarkDialogListener(
			BookMarkDialogListener bookMarkDialogListener) {
		// Replaces any earlier listener; with null, taps only highlight the row.
		this.bookMarkDialogListener = bookMarkDialogListener;
	}

	/**
	 * 自定义书签监听器
	 */
	public static interface BookMarkDialogListener {
		/**
		 * 选择一页
		 * @param pageNo
		 */
		public void onPageSelected(int pageNo);
	}
}
