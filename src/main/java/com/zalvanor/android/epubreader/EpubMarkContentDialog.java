/*
 * Full-screen dialog that shows either a book's table of contents or its saved bookmarks in one
 * ListView, and reports the chosen entry to a listener set by the caller. onCreate builds every
 * view in code, sized mostly from the display width, then loads the contents list. The two bottom
 * buttons swap the ListView between ContentAdapter and MarkAdapter. Both adapters read the shared
 * mData list, which doDefaultQueryContent fills from EpubTable titles and doDefaultQuery fills
 * from the T_EPUB_BookMark table. Tapping a row highlights it through updateSelected and then
 * calls whichever listener matches the current list; if that listener is null, the tap only
 * highlights.
 */
package com.zalvanor.android.epubreader;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.SwitchImageButton;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.ShowConstant;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍的目录和书签
 */

public class EpubMarkContentDialog extends Dialog {
	/**
	 * Holds the path passed to the constructors. doDefaultQuery matches it against the _ebookId
	 * column, so bookmarks are keyed by this path.
	 */
	private String ebookId = "";

	/**
	 * Receives the chapter index and the page within that chapter, both computed from a tapped
	 * bookmark row.
	 */
	public interface BookMarkDialogListener {
		public void onPageSelected(int chapterIndex, int pageNum);
	}

	/**
	 * Receives the zero-based row position of a tapped table-of-contents entry.
	 */
	public interface BookContentDialogListener {
		public void onPageSelected(int page);
	}

	private BookMarkDialogListener bookMarkDialogListener = null;
	private BookContentDialogListener bookContentDialogListener = null;
	/**
	 * The row view last passed to updateSelected; it stays null until the first tap.
	 */
	private View viewColor = null;
	private SwitchImageButton readerReturn = null;
	private SwitchImageButton readerContent = null;
	private SwitchImageButton readerMark = null;
	private String titleName = null;
	private EpubTable epubTable = null;
	private ContentAdapter contentAdapter = null;

	private int screenWidth = 480;
	private int screenHeight = 800;
	private int showScreenHeight;
	/**
	 * Height-to-width ratio used to derive showScreenHeight from the width; 480 px wide gives 800.
	 */
	private float rate = 5.0f / 3.0f;
	private float textSizedp;
	private TextView mNoMark1;
	private TextView mNoMark2;
	private String mName;
	/**
	 * Rows shown by whichever adapter is current. Both query methods rebuild it, and the adapters
	 * read it live on every getCount and getView.
	 */
	private List<Map<String, Object>> mData = null;
	private ListView contentlistview = null;
	/**
	 * CONTENTID and TITILE_ID are hand-assigned ids, so RelativeLayout rules can place the mark
	 * button and the list against the contents button and the title.
	 */
	private final int CONTENTID = 22;
	private final int TITILE_ID = 33;
	/**
	 * A single map shared by every row of the last query; each value is stored under a key with
	 * the row index appended.
	 */
	private Map<String, Object> map = null;

	/**
	 * Leaves mName null, so the title TextView shows no text. An exception here is printed; if it
	 * occurs before the font size is computed, textSizedp stays 0.
	 */
	public EpubMarkContentDialog(EbookActivity context, int bookType,
			String path, EpubTable ebookTable) {
		super(context);
		try {
			this.ebookId = path;
			this.epubTable = ebookTable;
			getContext().setTheme(
					RResource.getStyle("Dialog_Translucent_NoTitle"));
			textSizedp = ShowConstant.adjustFontSize(
					ShowConstant.displayWidth, ShowConstant.displayHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same setup as the other constructor, plus name, which becomes the dialog's title text.
	 */
	public EpubMarkContentDialog(EbookActivity context, int bookType,
			String path, EpubTable ebookTable,String name) {
		super(context);
		try {
			this.ebookId = path;
			this.epubTable = ebookTable;
			getContext().setTheme(
					RResource.getStyle("Dialog_Translucent_NoTitle"));
			textSizedp = ShowConstant.adjustFontSize(
					ShowConstant.displayWidth, ShowConstant.displayHeight);
			mName = name;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters here. The window feature is requested before setContentView, mData is filled
	 * before the first adapter is created, and contentlistview exists before
	 * doDefalutQueryContentLay attaches that adapter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setCanceledOnTouchOutside(true);

		try {

			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
			MyLog.d("MyLog", "screenHeight " + screenHeight);
			// Derives a nominal height from the width rather than the measured height. At 480 px
			// wide this is 800, and the title band below is 8% of it, 64 px.
			showScreenHeight = (int) (screenWidth * rate);

			// 总布局
			RelativeLayout mainLayout = new RelativeLayout(getContext());
			mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			this.setContentView(mainLayout, new FrameLayout.LayoutParams(screenWidth,
					screenHeight));
			mainLayout.setBackgroundColor(Color.parseColor("#ffffff"));

			// 关闭按钮
			readerReturn = new SwitchImageButton(getContext());
			readerReturn.setBackgroundResource(R.drawable.reader_return_check);

			// 目录按钮
			readerContent = new SwitchImageButton(getContext());
			readerContent.setId(CONTENTID);
			readerContent.setImageResource(RResource
					.getDrawable("reader_content_select"));
			
			// 书签按钮
			readerMark = new SwitchImageButton(getContext());
			readerMark.setImageResource(RResource.getDrawable("reader_mark"));
			
			TextView title = new TextView(getContext());
			title.setId(TITILE_ID);
			RelativeLayout.LayoutParams r_title = new RelativeLayout.LayoutParams(
					screenWidth, (int) (showScreenHeight * 0.08));
			title.setLayoutParams(r_title);
			title.setText(mName);
			title
					.setTextColor(Color
							.parseColor("#999999"));
			title.setTextSize(textSizedp - 2);
			title.setPadding((int) (showScreenHeight * 0.0275f),
					(int) (showScreenHeight * 0.0275f), 0, 0);
			title.setSingleLine();
			title.setEllipsize(TextUtils.TruncateAt.END);

			mNoMark1 = new TextView(getContext());
			// The fixed id 223 lets mNoMark2 sit below this view through a RelativeLayout.BELOW
			// rule.
			mNoMark1.setId(223);
			mNoMark1.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rmNoMark = new RelativeLayout.LayoutParams(
					screenWidth, LayoutParams.WRAP_CONTENT);
			rmNoMark.addRule(RelativeLayout.CENTER_IN_PARENT);
			mNoMark1.setLayoutParams(rmNoMark);
			// Empty-bookmark message. Both hint lines start hidden, and only the bookmark button
			// shows them, when its query returns no rows.
			mNoMark1.setText("您好没有添加过书签");
			mNoMark1
					.setTextColor(Color
							.parseColor("#777777"));
			mNoMark1.setTextSize(textSizedp - 4);
			mNoMark1.setPadding((int) (showScreenHeight * 0.0275f), 0, 0, 0);
			mNoMark1.setVisibility(View.GONE);

			mNoMark2 = new TextView(getContext());
			mNoMark2.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rmNoMark2 = new RelativeLayout.LayoutParams(
					screenWidth, LayoutParams.WRAP_CONTENT);
			rmNoMark2.addRule(RelativeLayout.BELOW, 223);
			mNoMark2.setLayoutParams(rmNoMark2);

			mNoMark2.setText("到阅读页点击添加书签按钮进行添加");
			mNoMark2
					.setTextColor(Color
							.parseColor("#aaaaaa"));
			mNoMark2.setTextSize(textSizedp - 6);
			mNoMark2.setPadding((int) (showScreenHeight * 0.0275f), 0, 0, 0);
			mNoMark2.setVisibility(View.GONE);

			mainLayout.addView(title);
			mainLayout.addView(mNoMark1);
			mainLayout.addView(mNoMark2);

			// Square close button, 18.75% of the width (90 px at 480 wide), pinned to the right
			// edge and centred vertically.
			RelativeLayout.LayoutParams r_return = new RelativeLayout.LayoutParams(
					(int) (screenWidth * 0.1875), (int) (screenWidth * 0.1875));
			r_return.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			r_return.addRule(RelativeLayout.CENTER_VERTICAL);
			readerReturn.setLayoutParams(r_return);

			// 目录按钮
			RelativeLayout.LayoutParams contentLay = new RelativeLayout.LayoutParams(
					(int) (screenWidth * 0.289), (int) (screenWidth * 0.0906));
			// At 480 wide the button is 138 by 43 px, 101 px from the left and 19 px above the
			// bottom; the list and the mark button are positioned against it.
			contentLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			contentLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			contentLay.setMargins((int) (screenWidth * 0.2109), 0, 0,
					(int) (screenWidth * 0.040));
			readerContent.setLayoutParams(contentLay);

			// 书签按钮
			RelativeLayout.LayoutParams r_mark = new RelativeLayout.LayoutParams(
					(int) (screenWidth * 0.289), (int) (screenWidth * 0.0906));
			r_mark.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Placed directly right of the contents button by its id, with the same size and
			// bottom margin.
			r_mark.addRule(RelativeLayout.RIGHT_OF, CONTENTID);
			r_mark.setMargins(0, 0, 0, (int) (screenWidth * 0.040));

			readerMark.setLayoutParams(r_mark);

			readerReturn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes the dialog the same way the back key does.
					onBackPressed();
				}
			});
			readerContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Returning to the contents tab hides the empty-bookmark hints and
						// rebuilds both the data and a new ContentAdapter, so the list reflects
						// the current EpubTable titles.
						mNoMark1.setVisibility(View.GONE);
						mNoMark2.setVisibility(View.GONE);
						readerContent.setImageResource(RResource
								.getDrawable("reader_content_select"));
						readerMark.setImageResource(RResource
								.getDrawable("reader_mark"));

						mData = doDefaultQueryContent();
						doDefalutQueryContentLay();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			readerMark.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Swaps the tab icons, then loads bookmarks. With no rows, the hints are
						// shown and the adapter is removed, so no stale contents rows stay
						// visible.
						readerContent.setImageResource(RResource
								.getDrawable("reader_content"));
						readerMark.setImageResource(RResource
								.getDrawable("reader_mark_select"));

						mData = doDefaultQuery();
						if (mData == null || mData.size() == 0) {
							mNoMark1.setVisibility(View.VISIBLE);
							mNoMark2.setVisibility(View.VISIBLE);
							// contentlistview is assigned later in onCreate, so this relies on the
							// click arriving after onCreate has finished.
							contentlistview.setAdapter(null);

						} else {
							doDefalutQueryLay();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mainLayout.addView(readerContent);
			mainLayout.addView(readerMark);

			// Loads the contents rows first, so the adapter created by doDefalutQueryContentLay
			// below reads a filled mData.
			mData = doDefaultQueryContent();
			contentlistview = new ListView(getContext());
			contentlistview.setDivider(getContext().getResources().getDrawable(
					R.drawable.cataloglistviewline2));
			contentlistview.setDividerHeight(1);
			ViewGroup.MarginLayoutParams listviewParams = new ViewGroup.MarginLayoutParams(
					screenWidth, LayoutParams.MATCH_PARENT);
			RelativeLayout.LayoutParams listviewLay = new RelativeLayout.LayoutParams(
					listviewParams);
			listviewLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The list fills the space between the title band and the row of tab buttons.
			listviewLay.addRule(RelativeLayout.ABOVE, CONTENTID);
			listviewLay.addRule(RelativeLayout.BELOW, TITILE_ID);
			contentlistview.setLayoutParams(listviewLay);

			mainLayout.addView(contentlistview);
			// Added after the list, so RelativeLayout draws the close button above it where they
			// overlap.
			mainLayout.addView(readerReturn);
			doDefalutQueryContentLay();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Installs a fresh ContentAdapter over mData and a click handler that highlights the row and
	 * reports its position, which equals the index into EpubTable.getListTitle().
	 */
	private void doDefalutQueryContentLay() {
		contentAdapter = new ContentAdapter(getContext());
		contentlistview.setAdapter(contentAdapter);
		contentlistview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						updateSelected(view);
						if (bookContentDialogListener != null) {
							bookContentDialogListener.onPageSelected(position);
						}
					}
				});
	}

	/**
	 * Builds one row per EpubTable title, but every row is the same map, with row i's title stored
	 * under "content"+i. For titles A and B the list holds that map twice, containing content0=A
	 * and content1=B, and ContentAdapter looks up "content"+position. An exception is printed and
	 * the rows added so far are returned.
	 */
	private List<Map<String, Object>> doDefaultQueryContent() {
		List<Map<String, Object>> listTitle = new ArrayList<Map<String, Object>>();
		try {
			// Clearing mData here means the adapters see no rows until the caller assigns the
			// returned list.
			if (map != null) {
				map = null;
			}
			if (mData != null) {
				mData = null;
			}
			map = new HashMap<String, Object>();

			for (int i = 0; i < epubTable.getListTitle().size(); i++) {
				titleName = (String) epubTable.getListTitle().get(i);
				map.put("content" + i, titleName);
				listTitle.add(map);
			}
			MyLog.d("MyLog", "mul产度" + listTitle.size());
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return listTitle;
	}

	/**
	 * Installs a MarkAdapter over mData; a tap turns the row's stored fraction back into a page
	 * number. For a bookmark on page 3 of a 12-page chapter, per is 0.25 and pageCount is 12, so
	 * pageNum is (int)(0.25*12) = 3, sent with that row's _CurrentZj.
	 */
	private void doDefalutQueryLay() {
		MarkAdapter markAadapter = new MarkAdapter(getContext());
		contentlistview.setAdapter(markAadapter);
		contentlistview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						updateSelected(view);
						int pageNum;
						int _CurrentZj;
						if (bookMarkDialogListener != null) {
							// Each key gets the row index appended, matching how doDefaultQuery
							// stored values in the shared map. The Float and Integer casts match
							// the boxed types stored there.
							float per = (Float) ((Map<String, Object>) mData
									.get(position)).get("per" + position);
							_CurrentZj = (Integer) ((Map<String, Object>) mData
									.get(position)).get("_CurrentZj" + position);
							float pageCount = (Float) ((Map<String, Object>) mData
									.get(position)).get("pageCount" + position);
							int pageN = (int) (per * pageCount);
							pageNum = pageN;

							bookMarkDialogListener.onPageSelected(_CurrentZj,
									pageNum);
						}
					}
				});
	}

	public class MarkAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MarkAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		/**
		 * Returns the position rather than row data; the click handlers look rows up in mData
		 * themselves.
		 */
		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Lays out a row 7% of showScreenHeight tall, with the bookmark name on the left and its
		 * position label on the right. The label is "位置:" followed by the formatted percent that
		 * doDefaultQuery stored.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is inflated anew; recycled views are not reused
			ViewHolderMark holder = new ViewHolderMark();
			convertView = mInflater.inflate(R.layout.e_mark_item, null);
			AbsListView.LayoutParams itemBookLP0 = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, (int) (showScreenHeight * 0.07));
			convertView.setLayoutParams(itemBookLP0);
			holder.mark = (TextView) convertView.findViewById(R.id.mark);
			holder.mark.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams(
					(int) (screenWidth * 0.6406), (int) (showScreenHeight * .10875f));
			itemBookLP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.mark.setLayoutParams(itemBookLP2);
			holder.mark.setPadding((int) (showScreenHeight * 0.0265f), 0, 0,
					0);
			holder.mark.setTextSize(textSizedp - 4);
			holder.mark
					.setTextColor(Color
							.parseColor("#666666"));

			holder.mark.setLines(1);
			holder.mark.setEllipsize(TextUtils.TruncateAt.END);
			holder.mark.getPaint().setFakeBoldText(true);

			holder.percent = (TextView) convertView
					.findViewById(R.id.percent);
			holder.percent.setGravity(Gravity.CENTER_VERTICAL);
			ViewGroup.MarginLayoutParams perParams = new ViewGroup.MarginLayoutParams(
					(int) (screenWidth * 0.23), (int) (showScreenHeight * .10875f));
			RelativeLayout.LayoutParams perLay = new RelativeLayout.LayoutParams(
					perParams);
			perLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.percent.setLayoutParams(perLay);
			holder.percent.setTextSize(textSizedp - 6);
			holder.percent
					.setTextColor(Color
							.parseColor("#666666"));
			convertView.setTag(holder);

			String markName = ((Map<String, Object>) mData.get(position)).get(
					"mark" + position).toString();
			// Names longer than 14 characters are cut. Row index 2 with a 20-character name shows
			// "3." plus the first 14 characters and "...".
			if (markName.length() > 14) {
				holder.mark.setText((position + 1) + "." + markName.substring(0, 14)
						+ "...");
			} else {
				holder.mark.setText((position + 1) + "." + markName);
			}
			holder.percent.setText("位置:"
					+ ((Map<String, Object>) mData.get(position)).get("percent"
							+ position));
			return convertView;
		}
	}

	public class ContentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ContentAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		public Object getItem(int i) {
			return i;
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses convertView and its ViewHolderContent when one is given, so sizing and padding
		 * are set once per inflated row. Colour, text and bold are set on every call, because a
		 * recycled row may have shown a different level.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderContent holderContent = null;
			if (convertView == null) {
				holderContent = new ViewHolderContent();
				convertView = mInflater.inflate(R.layout.e_content_item, null);
				AbsListView.LayoutParams itemBookLP0 = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, (int) (showScreenHeight * 0.07));
				convertView.setLayoutParams(itemBookLP0);
				holderContent.content = (TextView) convertView
						.findViewById(R.id.content);
				holderContent.content.setGravity(Gravity.CENTER_VERTICAL);
				RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						(int) (showScreenHeight * .10875f));
				itemBookLP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				holderContent.content.setLayoutParams(itemBookLP2);
				holderContent.content.setPadding(
						(int) (showScreenHeight * 0.0265f), 0,
						(int) (showScreenHeight * 0.0265f), 0);
				holderContent.content.setTextSize(textSizedp - 4);
				holderContent.content.setLines(1);
				holderContent.content.setEllipsize(TextUtils.TruncateAt.END);
				convertView.setTag(holderContent);
			} else {
				holderContent = (ViewHolderContent) convertView.getTag();
			}
			String content = mData.get(position).get("content" + position)
					.toString();
			// The first character of each title is its level marker and the rest is the text, so a
			// title needs at least one character. For "2Intro" the row shows two tabs, a bullet
			// and "Intro" in lighter grey, not bold.
			char tag = content.charAt(0);
			MyLog.i("epublib", "tag = " + tag);
			content = content.substring(1, content.length());
			// Levels 1 to 4 indent deeper and get lighter, and only level 1 is bold. Any other
			// marker shows the text unindented, in the level-1 colour, without bold.
			switch (tag) {
			case '1':
				holderContent.content
						.setTextColor(Color
								.parseColor("#666666"));
				holderContent.content.setText(content);
				holderContent.content.getPaint().setFakeBoldText(true);
				break;
			case '2':
				holderContent.content
						.setTextColor(Color
								.parseColor("#999999"));
				holderContent.content.setText("\t\t•" + content);
				holderContent.content.getPaint().setFakeBoldText(false);
				break;
			case '3':
				holderContent.content
						.setTextColor(Color
								.parseColor("#aaaaaa"));
				holderContent.content.setText("\t\t\t\t•" + content);
				holderContent.content.getPaint().setFakeBoldText(false);
				break;
			case '4':
				holderContent.content
						.setTextColor(Color
								.parseColor("#aaaaaa"));
				holderContent.content.setText("\t\t\t\t\t\t\t\t•"
						+ content);
				holderContent.content.getPaint().setFakeBoldText(false);
				break;
			default:
				holderContent.content
						.setTextColor(Color
								.parseColor("#666666"));
				holderContent.content.setText(content);
				holderContent.content.getPaint().setFakeBoldText(false);
				break;
			}
			return convertView;
		}
	}

	/**
	 * Holds the two TextViews of a bookmark row, stored as the row view's tag.
	 */
	public final class ViewHolderMark {
		public TextView percent;
		public TextView mark;
	}

	public final class ViewHolderContent {
		public TextView content;
		public ImageView fengexian;

	}

	/**
	 * Reads this book's bookmarks ordered by _Percent. Like doDefaultQueryContent, it puts every
	 * row's values into one shared map under index-suffixed keys and adds that map once per row.
	 * Any parse or database exception is printed and the rows gathered so far are returned.
	 */
	private List<Map<String, Object>> doDefaultQuery() {
		List<Map<String, Object>> listMark = new ArrayList<Map<String, Object>>();
		try {
			if (map != null) {
				map = null;
			}
			if (mData != null) {
				mData = null;
			}
			map = new HashMap<String, Object>();
			DBFactory data = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");

			// Single quotes in the id are doubled, so the path cannot end the SQL string literal.
			// Results are read back under upper-case column names.
			List<Map<String, Object>> list = data
					.queryList("select _PageNo,_CurrentZj,_ZjPageCount,_Percent,_Name from T_EPUB_BookMark where _ebookId='"
							+ String.valueOf(ebookId).replace("'", "''") + "'"
							+ " order by _Percent");

			for (int i = 0; i < list.size(); i++) {
				int pageNo = Integer.parseInt(String.valueOf(list.get(i).get(
						"_PAGENO")));
				// Parsed as an int and widened to float, so pageNo / _ZjPageCount below is
				// floating-point division. A count of 0 gives an infinite or NaN fraction rather
				// than an exception.
				float _ZjPageCount = Integer.parseInt(String.valueOf(list.get(i).get("_ZJPAGECOUNT")));
				String markName = String.valueOf(list.get(i).get("_NAME"));
				String percent = String.valueOf(list.get(i).get("_PERCENT"));

				map.put("pageNo" + i, pageNo);
				map.put("mark" + i, markName);
				map.put("per" + i, pageNo / _ZjPageCount);
				map.put("pageCount" + i, _ZjPageCount);
				map.put("percent2" + i, percent);
				int _CurrentZj = Integer.parseInt(String.valueOf(list.get(i)
						.get("_CURRENTZJ")));
				map.put("_CurrentZj" + i, _CurrentZj);
				// Turns the stored fraction into a one-decimal percentage. "0.256" gives 25.6 and
				// "25.6%"; "0.005" gives 0.5, which this pattern formats as ".5", so a leading "0"
				// is added to make "0.5%".
				DecimalFormat df = new DecimalFormat("###.0");
				float penValue = Float.parseFloat(percent) * 100;
				if ((df.format(penValue).substring(0, 1)).equals(".")) {
					percent = "0" + df.format(penValue) + "%";
				} else {
					percent = df.format(penValue) + "%";
				}
				map.put("percent" + i, percent);
				listMark.add(map);
			}
			data.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listMark;
	}

	/**
	 * Remembers the tapped row in viewColor and paints it. The previously remembered row is
	 * repainted with the same colour before being replaced, so earlier rows keep that background.
	 */
	private void updateSelected(View view) {
		if (viewColor != null) {
			viewColor.setBackgroundColor(Color
					.parseColor("#DFD9D5"));
			viewColor = null;
		}
		viewColor = view;
		viewColor.setBackgroundColor(Color
				.parseColor("#DFD9D5"));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Must be set before a bookmark row is tapped; otherwise taps only highlight the row.
	 */
	public void setBookMarkDialogListener(
			BookMarkDialogListener bookMarkDialogListener) {
		this.bookMarkDialogListener = bookMarkDialogListener;
	}

	/**
	 * Must be set before a contents row is tapped; otherwise taps only highlight the row.
	 */
	public void setBookContentDialogListener(
			BookContentDialogListener bookContentDialogListener) {
		this.bookContentDialogListener = bookContentDialogListener;
	}

}
