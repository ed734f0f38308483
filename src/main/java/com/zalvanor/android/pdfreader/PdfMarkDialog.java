/*
 * Shows a full-screen list of the bookmarks saved for one PDF book and reports the page of the
 * tapped entry. onCreate measures the display, picks element sizes by orientation and builds the
 * whole layout in code: a title, two empty-state lines, the list, a bookmark button and a return
 * button. doDefaultQuery reads the book's rows from the local bookmark table, and
 * doDefalutQueryLay either reveals the empty-state text or attaches MarkAdapter. A row tap sends
 * its page number to BookMarkDialogListener, and onStop drops the listener, data and adapter.
 */
package com.zalvanor.android.pdfreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.SwitchImageButton;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.ShowConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfMarkDialog extends Dialog {
	private TextView mNoMark1;
	private TextView mNoMark2;
	private String ebookId = "";
	private int pageNo = 0;
	private BookMarkDialogListener bookMarkDialogListener = null;
	private View viewColor = null;// 添加选择项的背景色
	private Reader reader = null;
	private int screenWidth = 480;// 手机屏幕宽度
	private int screenHeight = 800;
	private int returnWidth;
	private int returnHeight;
	private int markWidth;
	private int markHeight;
	/**
	 * Width-to-height factor used to derive showScreenHeight from the screen width; a 480 px wide
	 * screen gives (int)(480 * 1.6666666f) = 799.
	 */
	private float rate = 1.6666666f;
	private List<Map<String, Object>> mData = null;
	private ListView marklistview = null;
	private Map<String, Object> map = null;// 添加mark的map
	/**
	 * View ids used as RelativeLayout anchors: the list sits below the title (33) and above the
	 * bookmark button (22).
	 */
	private int CONTENTID = 22;
	private final int TITILE_ID = 33;
	private String mName;
	private float textSizedp;
	private int listviewSpaceHeight;
	private int markfontHeight;
	private int percentfontWidth;
	private int percentfontHeight;
	private int showScreenHeight;
	
	public interface BookMarkDialogListener {
		public void onPageSelected(int pageNo);
	}

	/**
	 * Only stores its arguments and applies the translucent no-title theme; loading bookmarks and
	 * building the layout wait until onCreate. Any exception here is printed and the dialog is
	 * still constructed.
	 */
	public PdfMarkDialog(EbookActivity ebookActivity, int bookType, String ebookId, int pageNo, String name) {

		super(ebookActivity);
		try {
			this.ebookId = ebookId;
			this.pageNo = pageNo;
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
			mName = name;
			textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setCanceledOnTouchOutside(true);
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();

			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			showScreenHeight = (int) (screenWidth * rate);
			// Landscape sizes follow the screen height and use fixed 87 px rows; portrait sizes
			// follow the width. For example, 480 × 800 gives a 90 px return button, a 138 × 43
			// bookmark button, 55 px rows and an 86 px row text height.
			if (screenWidth > screenHeight) {
				returnWidth = (int) (screenHeight * 0.1);
				returnHeight = (int) (screenHeight * 0.1);
				markWidth = (int) (screenHeight * 0.289);
				markHeight = (int) (screenHeight * 0.0906);
				listviewSpaceHeight = 87;
				markfontHeight = 87;
				percentfontWidth = (int) (screenWidth * 0.18);
				percentfontHeight = 87;
			} else {
				returnWidth = (int) (screenWidth * 0.1875);
				returnHeight = (int) (screenWidth * 0.1875);
				markWidth = (int) (screenWidth * 0.289);
				markHeight = (int) (screenWidth * 0.0906);
				listviewSpaceHeight = (int) (showScreenHeight * 0.07);
				markfontHeight = (int) (showScreenHeight * 0.10875f);
				percentfontWidth = (int) (screenWidth * 0.23);
				percentfontHeight = (int) (showScreenHeight * 0.10875f);

			}
			reader = new SDCardUtil().getLatestLoginReader();
			RelativeLayout mainLayout = new RelativeLayout(getContext());
			// The root RelativeLayout is as large as the display, so the white background turns
			// the dialog into a full white page.
			setContentView(mainLayout, new FrameLayout.LayoutParams(screenWidth, screenHeight));
			mainLayout.setBackgroundColor(Color.parseColor("#ffffff"));

			final SwitchImageButton readerReturn = new SwitchImageButton(getContext());
			readerReturn.setImageResource(RResource.getDrawable("reader_return_check"));
			RelativeLayout.LayoutParams r_return = new RelativeLayout.LayoutParams(returnWidth, returnHeight);
			r_return.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			r_return.addRule(RelativeLayout.CENTER_VERTICAL);
			readerReturn.setLayoutParams(r_return);

			final SwitchImageButton readerMark = new SwitchImageButton(getContext());
			readerMark.setImageResource(R.drawable.reader_mark);
			readerMark.setId(CONTENTID);
			RelativeLayout.LayoutParams r_mark = new RelativeLayout.LayoutParams(markWidth, markHeight);
			r_mark.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			r_mark.addRule(RelativeLayout.CENTER_HORIZONTAL);
			r_mark.setMargins(0, 0, 0, (int) (screenWidth * 0.04));
			readerMark.setLayoutParams(r_mark);

			TextView title = new TextView(getContext());
			title.setId(TITILE_ID);
			RelativeLayout.LayoutParams r_title = new RelativeLayout.LayoutParams(screenWidth, (int) (showScreenHeight * 0.08));
			title.setLayoutParams(r_title);
			title.setText(mName);
			title.setTextColor(Color.parseColor("#999999"));
			title.setTextSize(textSizedp - 5);
			title.setPadding((int) (ShowConstant.displayHeight * 0.0275f), (int) (ShowConstant.displayHeight * 0.0275f), 0, 0);

			mNoMark1 = new TextView(getContext());
			// Id 223 anchors mNoMark2 directly below this line; both lines stay hidden until a
			// query finds no bookmarks.
			mNoMark1.setId(223);
			mNoMark1.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rmNoMark = new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rmNoMark.addRule(RelativeLayout.CENTER_IN_PARENT);
			mNoMark1.setLayoutParams(rmNoMark);
			mNoMark1.setText("您好没有添加过书签");
			mNoMark1.setTextColor(Color.parseColor("#777777"));
			mNoMark1.setTextSize(textSizedp - 4);
			mNoMark1.setPadding((int) (showScreenHeight * 0.0275f), 0, 0, 0);
			mNoMark1.setVisibility(View.GONE);

			mNoMark2 = new TextView(getContext());
			mNoMark2.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rmNoMark2 = new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rmNoMark2.addRule(RelativeLayout.BELOW, 223);
			mNoMark2.setLayoutParams(rmNoMark2);
			mNoMark2.setText("到阅读页点击添加书签按钮进行添加");
			mNoMark2.setTextColor(Color.parseColor("#aaaaaa"));
			mNoMark2.setTextSize(textSizedp - 6);
			mNoMark2.setPadding((int) (showScreenHeight * 0.0275f), 0, 0, 0);
			mNoMark2.setVisibility(View.GONE);

			mainLayout.addView(title);
			mainLayout.addView(mNoMark1);
			mainLayout.addView(mNoMark2);

			mainLayout.addView(readerMark);

			// The query runs before the list is built, so mData is ready when doDefalutQueryLay
			// first attaches the adapter at the end of onCreate.
			mData = doDefaultQuery();
			marklistview = new ListView(getContext());
			marklistview.setDivider(getContext().getResources().getDrawable(R.drawable.cataloglistviewline2));
			marklistview.setDividerHeight(1);
			RelativeLayout.LayoutParams listviewLay = new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
			listviewLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			listviewLay.addRule(RelativeLayout.ABOVE, CONTENTID);
			listviewLay.addRule(RelativeLayout.BELOW, TITILE_ID);
			marklistview.setLayoutParams(listviewLay);
			mainLayout.addView(marklistview);

			// Added last, so it is drawn over the list at the right edge.
			mainLayout.addView(readerReturn);
			readerReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			// Reloads bookmarks from the database and switches to the button's selected image, so
			// rows added since the dialog opened appear.
			readerMark.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						mData = doDefaultQuery();
						readerMark.setImageResource(RResource.getDrawable("reader_mark_select"));
						doDefalutQueryLay();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			doDefalutQueryLay();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * With no rows, the empty-state lines are shown and the adapter is removed; otherwise a new
	 * MarkAdapter reads mData and row taps are wired.
	 */
	private void doDefalutQueryLay() {
		if (mData == null || mData.size() == 0) {
			mNoMark1.setVisibility(View.VISIBLE);
			mNoMark2.setVisibility(View.VISIBLE);
			marklistview.setAdapter(null);
		} else {

			MarkAdapter markAadapter = new MarkAdapter(getContext());
			marklistview.setAdapter(markAadapter);
			marklistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					updateSelected(view);
					if (bookMarkDialogListener != null) {
						// Page numbers are stored under position-suffixed keys, so row 2 is read
						// as "pageNo2"; without a listener, nothing is read or sent.
						pageNo = (Integer) mData.get(position).get("pageNo" + position);
						updateSelected(view);
						if (bookMarkDialogListener != null) {
							bookMarkDialogListener.onPageSelected(pageNo);
						}
					}

				}
			});
		}

	}

	/**
	 * Returns a new list; if the query fails, the exception is printed and the rows gathered so
	 * far are returned, or an empty list if there are none.
	 */
	private List<Map<String, Object>> doDefaultQuery() {
		List<Map<String, Object>> listMark = new ArrayList<Map<String, Object>>();
		// Both fields are reset first, so mData stays null until the caller assigns the result.
		if (map != null) {
			map = null;
		}
		if (mData != null) {
			mData = null;
		}
		try {
			map = new HashMap<String, Object>();
			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");

			// 转义单引号，避免拼接SQL时被注入
			String safeEbookId = String.valueOf(ebookId).replace("'", "''");
			List<Map<String, Object>> list = dbFactory
					.queryList("select _PageNo,_Percent,_Name from T_PDF_BookMark where _ebookId='" + safeEbookId + "' order by _PageNo");
			// Every row writes into one shared map under keys ending in its index, and that same
			// map is added once per row. Two bookmarks give pageNo0, pageNo1, mark0, mark1,
			// percent0 and percent1 in a single map referenced twice, which is why readers look up
			// key + position.
			for (int i = 0; i < list.size(); i++) {
				// Row values are read under upper-case column keys, and rows arrive ordered by
				// page number.
				int pageNo = Integer.parseInt((String.valueOf(list.get(i).get("_PAGENO"))));
				String markName = String.valueOf(list.get(i).get("_NAME"));
				String percent = String.valueOf(list.get(i).get("_PERCENT"));
				map.put("pageNo" + i, pageNo);
				map.put("mark" + i, markName);
				map.put("percent" + i, percent);
				MyLog.d("MyLog", "pdf页码：" + pageNo);
				MyLog.d("MyLog", "pdf数千名：" + markName);
				MyLog.d("MyLog", "pdf百分比：" + percent);
				listMark.add(map);
			}
			dbFactory.close();
			return listMark;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listMark;
	}

	/**
	 * Each row gets its own holder, stored as that row's tag.
	 */
	public final class ViewHolderMark {
		public TextView mark;
		public TextView percent;
	}

	public class MarkAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MarkAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {

			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {

			// Items are just their positions; row data comes from mData.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderMark holder = null;
			// 每次都重新创建列表项
			holder = new ViewHolderMark();
			convertView = mInflater.inflate(R.layout.e_mark_item, null);
			// Row height is listviewSpaceHeight, for example 55 px on a 480-wide portrait screen.
			// The name takes 64% of the width on one line, ellipsized at the end.
			AbsListView.LayoutParams itemBookLP0 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, listviewSpaceHeight);
			convertView.setLayoutParams(itemBookLP0);
			holder.mark = (TextView) convertView.findViewById(R.id.mark);
			holder.mark.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams((int) (screenWidth * 0.6406), markfontHeight);
			itemBookLP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.mark.setLayoutParams(itemBookLP2);
			holder.mark.setPadding((int) (showScreenHeight * 0.0275f), 0, 0, 0);
			holder.mark.setTextSize(textSizedp - 4);
			holder.mark.setTextColor(Color.parseColor("#666666"));
			holder.mark.setLines(1);
			holder.mark.setEllipsize(TextUtils.TruncateAt.END);

			holder.percent = (TextView) convertView.findViewById(R.id.percent);
			holder.percent.setGravity(Gravity.CENTER_VERTICAL);

			// The position text is right-aligned in a box percentfontWidth wide, for example 110
			// px on a 480-wide portrait screen.
			ViewGroup.MarginLayoutParams perParams = new ViewGroup.MarginLayoutParams(percentfontWidth, percentfontHeight);
			RelativeLayout.LayoutParams perLay = new RelativeLayout.LayoutParams(perParams);
			perLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.percent.setLayoutParams(perLay);
			holder.percent.setTextSize(textSizedp - 6);
			holder.percent.setTextColor(Color.parseColor("#666666"));
			convertView.setTag(holder);
			// Text is looked up with the same index-suffixed keys that doDefaultQuery writes.
			holder.mark.setText((String) mData.get(position).get("mark" + position));
			holder.percent.setText("位置:" + (String) mData.get(position).get("percent" + position));
			return convertView;
		}

	}

	/**
	 * Remembers the tapped row in viewColor and paints it with the highlight colour, first
	 * repainting any previously tapped row.
	 */
	private void updateSelected(View view) {
		if (viewColor != null) {
			viewColor.setBackgroundColor(Color.parseColor("#DFD9D5"));
			viewColor = null;
		}
		viewColor = view;
		viewColor.setBackgroundColor(Color.parseColor("#DFD9D5"));
	}

	/**
	 * Drops the listener, reader and selected row, empties mData and detaches the adapter. A
	 * caller that shows the dialog again must set the listener again to receive selections.
	 */
	@Override
	protected void onStop() {
		if (bookMarkDialogListener != null) {
			bookMarkDialogListener = null;
		}

		if (reader != null) {
			reader = null;
		}

		if (mData != null) {
			mData.clear();
			mData = null;
		}
		if (marklistview != null) {
			marklistview.setAdapter(null);
			marklistview = null;
		}

		if (viewColor != null) {
			viewColor = null;
		}

		super.onStop();
	}

	/**
	 * Registers the receiver of onPageSelected; if it is null, row taps only highlight the row.
	 */
	public void setBookMarkDialogListener(BookMarkDialogListener bookMarkDialogListener) {

		this.bookMarkDialogListener = bookMarkDialogListener;
	}

}
