/*
 * Shows the reviews of one ebook. It first sends a request in the background through
 * CommentAction. It then reads the local T_Review rows for that ebook and builds one card for each
 * non-empty review, showing its text, reader id and date. initView sizes the header, back button,
 * title, write button and list from fractions of the screen size, starts the spinner and launches
 * the request. showReview runs on the UI thread after the request, whether or not the request
 * succeeded. The write button opens WriteCommentActivity, and back opens BookDetailActivity; both
 * paths finish this activity.
 */
package com.zalvanor.android.app.ebookreader;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.CommentAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.ebook55.ConfirmListener;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.ShowConstant;

import java.util.List;
import java.util.Map;

public class CommentActivity extends EbookActivity {
	private ProgressWheel mSubPro;// 加载数据时的等待效果
	private TextView mWritecomment;// 写评论按钮
	private LinearLayout mViewreview;// 评论列表父布局
	/**
	 * Static, so the value is shared by all instances and is kept from an earlier start when the
	 * intent carries no extras.
	 */
	private static String mEbookId; // 存放书的id
	/**
	 * Opened in initView; showReview replaces it with its own connection, then closes it and sets
	 * it to null.
	 */
	private DBFactory mDbFactory = null;// 数据库对象
	private Reader mReader = null;// 用户对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_book_detail_commentactivity);
		initView();
	}

	private void initView() {
		try {
			// Logged-in reader; its userId and userPwd are sent with the request, and its userId
			// is checked in commentOnClick.
			mReader = (new SDCardUtil()).getLatestLoginReader();
			mDbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			Bundle bundle = getIntent().getExtras(); // 获取传递过来的书id
			if (bundle != null) {
				mEbookId = bundle.getString("ebookId");
			}
			//设置返回按钮
			RelativeLayout bookdetails = (RelativeLayout) findViewById(R.id.bookdetails);
			// The header takes 8.75% of screen height. The back button uses the same height plus
			// 0.5, so the int cast rounds to the nearest pixel.
			RelativeLayout.LayoutParams l_bookdetails = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, (int) (ShowConstant.displayHeight * 0.0875f));
			bookdetails.setLayoutParams(l_bookdetails);

			MyButton Shouye = (MyButton) findViewById(R.id.rtn);// 显示为详情，返回按钮
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.2220f),
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			Shouye.setLayoutParams(l_shouye);
			Shouye.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
			Shouye.setText("详情");
			Shouye.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					returnButtonOnClick();
				}
			});

			// 标题
			TextView rank_title = (TextView) findViewById(R.id.detail_title);
			RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
			rank_title.setLayoutParams(raTiP);
			rank_title.setText("评论");
			rank_title.setTextSize(mTextSizedp);

			/*下面开始写评论*/
			int tem = (int) (ShowConstant.displayWidth * 0.0281f);
			//设置写评论按钮
			mWritecomment = (TextView) findViewById(R.id.wtirecomment);
			mWritecomment.setGravity(Gravity.CENTER);
			mWritecomment.setTextColor(Color.WHITE);
			mWritecomment.setTextSize(mTextSizedp);
			mWritecomment.setText("写评论");
			RelativeLayout.LayoutParams l_wtirecomment = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.95f),
					(int) (ShowConstant.displayWidth * 0.15f));
			l_wtirecomment.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			l_wtirecomment.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Margin of 2.81% of screen width on every side; the button's height of 15% is also
			// taken from the width, not the height.
			l_wtirecomment.setMargins(tem, tem, tem, tem);
			mWritecomment.setLayoutParams(l_wtirecomment);
			mWritecomment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					commentOnClick();
				}
			});

			
			//动态评论的评论框
			mViewreview = (LinearLayout) findViewById(R.id.viewreview);
			mViewreview.setBackgroundColor(0x00FFFFFF);
			mViewreview.setGravity(Gravity.CENTER);
			ScrollView commentscroll = (ScrollView) findViewById(R.id.commentscroll);
			// The BELOW and ABOVE rules make the scroll area fill the space between the header and
			// the write button.
			RelativeLayout.LayoutParams l_viewreview = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			l_viewreview.addRule(RelativeLayout.BELOW, R.id.bookdetails);
			l_viewreview.addRule(RelativeLayout.ABOVE, R.id.wtirecomment);
			l_viewreview.addRule(RelativeLayout.CENTER_HORIZONTAL);
			commentscroll.setLayoutParams(l_viewreview);

			// 加载数据时的等待效果
			RelativeLayout ProgressWheel_layout = (RelativeLayout) findViewById(R.id.ProgressWheel_layout);
			// While data loads, the spinner area covers 80% of screen height.
			ProgressWheel_layout.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.8);
			mSubPro = (ProgressWheel) findViewById(R.id.progressBar1);
			mSubPro.spin();
			// 获取远程评论数据，并且显示出评论
			getNetData();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 联网获取远程评论数据
	 */
	private void getNetData() {
		// doInBackground only sends the request; the list is built in onPostExecute, which runs on
		// the UI thread where views may be changed.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					Bundle bundlex = new Bundle();
					// ID is the ebook id, and USERID and USERPASS come from mReader. A null
					// mReader throws here and is caught like any other failure.
					bundlex.putString("ID", mEbookId);
					bundlex.putString("USERID", mReader.userId);
					bundlex.putString("USERPASS", mReader.userPwd);
					CommentAction comment = new CommentAction(
							CommentActivity.this);
					comment.doAction(bundlex);
				} catch (Exception e) {
					// A failed request closes the connection, but onPostExecute still runs and
					// shows whatever the local table holds.
					if (mDbFactory != null) {
						mDbFactory.close();
						mDbFactory = null;
					}
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				showReview();
			};

		}.execute();
	}

	private void returnButtonOnClick() {
		onBackPressed();

	}

	// 写评论时的点击事件
	private void commentOnClick() {

		// 当用户没有登录时
		if ("tempUser".equals(mReader.userId) || "".equals(mReader.userId)) {
			confirm("您还没有登录，只能进行匿名评论", new ConfirmListener() {

				@Override
				public void onConfirmReault(boolean flag) {
					if (flag) {
						Bundle bundle = new Bundle();
						bundle.putString("ebookId", mEbookId);
						startActivityProcess(WriteCommentActivity.class, bundle);
						// Finishing after starting the writer keeps this screen from staying under
						// it.
						finish();
						overridePendingTransition(R.anim.push_left_in,
								R.anim.stay_here);

					}
				}
			});

		} else {
			Bundle bundle = new Bundle();
			bundle.putString("ebookId", mEbookId);
			startActivityProcess(WriteCommentActivity.class, bundle);
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
		}

	}

	/**
	 * 显示本地评论数据
	 */
	private void showReview() {

		try {
			// Clearing the list first keeps a second call from adding duplicate cards.
			mViewreview.removeAllViews();// 移除所有的子View，防止重叠
			//本地数据库读的语句
			String sql = "select _ID,_ReaderId,_Time,_Title,_Context,_OriginalBookId,_EbookId,_Source from T_Review where _OriginalBookId ="
					+ Long.parseLong(mEbookId);
			// Long.parseLong in the query throws on a null or non-numeric mEbookId, and the outer
			// catch then leaves the list empty. The connection is opened only for this query and
			// closed before any views are built.
			mDbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");// 数据库连接
			List<Map<String, Object>> queryList = mDbFactory.queryList(sql);// 获取所有评论信息的数据
			mDbFactory.close();
			mDbFactory = null;
			MyLog.d("MyLog", "queryList " + queryList.size());
			// With zero rows a grey placeholder is shown, and the write button's visibility stays
			// as the layout set it.
			if (queryList.size() == 0) {
				// 没有评论时的提示
				TextView no_review = new TextView(mViewreview.getContext());
				no_review.setBackgroundColor(0x00FFFFFF);
				no_review.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams l_no_review = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				no_review.setTextSize(mTextSizedp - 4);
				no_review.setText("暂无评论");
				no_review.setTextColor(Color.parseColor("#666666"));
				no_review.setLayoutParams(l_no_review);
				mViewreview.addView(no_review);
			} else {
				mWritecomment.setVisibility(View.VISIBLE);// 设置按钮显示出来
				int size = queryList.size();
				MyLog.d("comment", "几个评论" + queryList.size());
				for (int i = 0; i < size; i++) {
					// 跳过内容为空的评论
					if (!"".equals(queryList.get(i).get("_CONTEXT").toString())) {
						// Only rows with non-empty _CONTEXT get a card, so there can be fewer
						// cards than rows. A null _CONTEXT throws on toString, and the catch then
						// ends the loop.
						LinearLayout item = new LinearLayout(
								mViewreview.getContext());
						item.setOrientation(LinearLayout.VERTICAL);
						LinearLayout.LayoutParams l_item = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						RelativeLayout top = new RelativeLayout(
								item.getContext());
						top.setBackgroundColor(Color.WHITE);
						LinearLayout.LayoutParams l_top = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						l_top.bottomMargin = 1;

						/*
						 * 显示评论的地方
						 */
						TextView textView_note = new TextView(item.getContext());
						// The fixed id 666 lets the reader and time views anchor below the text.
						// Every card reuses it, which works because each card's RelativeLayout
						// resolves its rules among its own children.
						textView_note.setId(666);
						RelativeLayout.LayoutParams l_textView_note = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						l_textView_note.addRule(RelativeLayout.ALIGN_LEFT);
						l_textView_note.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						l_textView_note.setMargins((int) (ShowConstant.displayWidth * 0.05),
								(int) (ShowConstant.displayWidth * 0.03),
								(int) (ShowConstant.displayWidth * 0.03), 0);
						MyLog.d("comment", "queryList.get(i).get(CONTEXT " + i
								+ "  " + queryList.get(i).get("_CONTEXT"));
						textView_note.setText(queryList.get(i).get("_CONTEXT")
								.toString());
						textView_note.setTextSize(mTextSizedp - 4);
						textView_note.setTextColor(Color.parseColor("#666666"));
						top.addView(textView_note, l_textView_note);
						
						/*
						 * 显示评论人的地方
						 */
						TextView textView_reader = new TextView(top.getContext());
						// The reader label is capped at 41.67% of screen width on the left; the
						// time view sits on the right, and both are below the text.
						RelativeLayout.LayoutParams l_textView_reader = new RelativeLayout.LayoutParams(
								(int) (ShowConstant.displayWidth * 0.4166667f + 0.5f),
								LayoutParams.MATCH_PARENT);
						l_textView_reader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						l_textView_reader.addRule(RelativeLayout.BELOW, 666);
						l_textView_reader
								.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						l_textView_reader.setMargins(
								(int) (ShowConstant.displayWidth * 0.05),
								(int) (ShowConstant.displayWidth * 0.03), 0,
								(int) (ShowConstant.displayWidth * 0.03));

						textView_reader.setTextSize(mTextSizedp - 7);
						String commentflagString = "";
						// A non-empty _READERID is shown followed by a colon; otherwise the label
						// stays empty.
						if (queryList.get(i).get("_READERID").toString() != null
								&& !"".equals(queryList.get(i).get("_READERID")
										.toString())) {

							commentflagString = queryList.get(i)
									.get("_READERID").toString() + ":";
						}

						MyLog.d("comment", "reader" + i + "  "
								+ commentflagString);

						// 获取评论名字
						textView_reader.setText(commentflagString);

						textView_reader.setTextColor(Color.GRAY);
						top.addView(textView_reader, l_textView_reader);
						
						/*
						 * 显示评论时间的地方
						 */
						TextView textView_time = new TextView(top.getContext());
						RelativeLayout.LayoutParams l_textView_time = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.MATCH_PARENT);
						l_textView_time.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						l_textView_time.addRule(RelativeLayout.BELOW, 666);
						l_textView_time.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						l_textView_time.setMargins(0,
								(int) (ShowConstant.displayWidth * 0.03),
								(int) (ShowConstant.displayWidth * 0.05),
								(int) (ShowConstant.displayWidth * 0.03));
						textView_time.setTextSize(mTextSizedp - 7);

						// 评论时间的设置
						String time = queryList.get(i).get("_TIME").toString();
						// _TIME is read as at least eight characters in year-month-day order:
						// 12345678 shows as 1234年56月78日. A shorter string throws, and the catch
						// skips all remaining cards.
						textView_time.setText(time.substring(0, 4) + "年"
								+ time.substring(4, 6) + "月"
								+ time.substring(6, 8) + "日");
						textView_time.setTextColor(Color.GRAY);
						top.addView(textView_time, l_textView_time);
						MyLog.d("comment", "time" + i + "  " + time);

						//线
						item.addView(top, l_top);
						// One-pixel divider under each card.
						ImageView linex = new ImageView(item.getContext());
						LinearLayout.LayoutParams l_linex = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, 1);

						linex.setBackgroundResource(R.drawable.listviewlinecolor);
						item.addView(linex, l_linex);
						mViewreview.addView(item, l_item);
						MyLog.d("comment", "mViewreview.addView " + i);
					}

				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, BookDetailActivity is started with no bundle, and the
		// slide-out-right animation replaces the default exit.
		startActivityProcess(BookDetailActivity.class, null);
		finish();
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
