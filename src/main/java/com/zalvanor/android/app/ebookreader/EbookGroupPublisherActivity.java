/*
 * Shows a list of publisher modules that a background task loads from a local database after
 * running a sync action, with a spinner shown until the rows arrive. reFreshMeth runs the sync and
 * query off the main thread, saves the time of the refresh, and hands the rows to
 * showMainPublisher. showMainPublisher rebuilds the content: a list, a no-publisher image, or a
 * no-Wi-Fi image. A bottom popup opened by the menu key starts a manual refresh, and onResume
 * refreshes again when the last refresh is older than twenty minutes.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.AnimationUtil;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.PressAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.PubIconDownloader;
import com.zalvanor.android.view.ShowConstant;

import java.util.List;
import java.util.Map;

public class EbookGroupPublisherActivity extends EbookActivity {
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet, so the first press
     * always counts as more than 2000 ms ago.
     */
    private long mExitTime = 0;

    /**
     * 数据库操作
     */
    private DBFactory dbFactory = null;

    /**
     * Set in onCreate from the latest logged-in reader; within this class it is only cleared again
     * in onDestroy.
     */
    private Reader reader = null;
    private ListView booklistview = null;
    /**
     * Rows shown by the list; replaced only by a completed refresh that returned rows, and read by
     * both the adapter and the item click handler by position.
     */
    private List<Map<String, Object>> mData;
    /**
     * Dialog shown when a list item is tapped; onPause and onStop dismiss it and set it to null.
     */
    private ProgressDialog pubDialog;
    private ProgressWheel searchProfress;
    private LinearLayout listLayout;
    private RelativeLayout proLayout;
    private PopupWindow mPw;
    /**
     * Most recent refresh task; onResume checks its status so a new refresh only starts once the
     * previous one has finished.
     */
    private AsyncTask<Void, Void, Void> asycTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l_group_publisher_activity);
        try {
            // Opens a database connection here, but the refresh task opens its own connection and
            // stores it in the same field.
            SDCardUtil sdu = new SDCardUtil();
            reader = sdu.getLatestLoginReader();
            dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
                    + "/data/ebook2.data");
            proLayout = (RelativeLayout)findViewById(R.id.search_progresslayout);
            proLayout.setGravity(Gravity.CENTER);
            searchProfress = (ProgressWheel) findViewById(R.id.progressBar1);
            searchProfress.spin();
            // The list container is built in code, added inside the progress layout and kept
            // hidden until the first result is shown.
            listLayout = new LinearLayout(getApplicationContext());
            LayoutParams ReLP = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            listLayout.setOrientation(LinearLayout.VERTICAL);
            listLayout.setLayoutParams(ReLP);
            listLayout.setVisibility(View.GONE);
            proLayout.addView(listLayout);
            View view = inflateView("refresh");
            // Popup height is a fixed share of the screen height, rounded to the nearest pixel:
            // for a height of 1280, 1280 * 0.08875 + 0.5 = 114.1, giving 114 px.
            mPw = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                    (int) (ShowConstant.displayHeight
                            * 0.08875f + 0.5f));
            final TextView textRefresh = (TextView) view
                    .findViewById(R.id.textRefresh);
            textRefresh.setTextColor(Color.WHITE);
            textRefresh.setTextSize(mTextSizedp);
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                    // Pressing tints the refresh label to show feedback; the refresh itself only
                    // starts when the finger is lifted.
                    case MotionEvent.ACTION_DOWN: {
                        textRefresh.setTextColor(getResources().getColor(
                                R.color.refresh_text_color));
                    }
                        break;
                    // On release the label colour is restored, the list is swapped for the
                    // spinner, a new refresh starts and the popup closes. Returning false leaves
                    // the event to the view's own handling.
                    case MotionEvent.ACTION_UP: {
                        textRefresh.setTextColor(Color.WHITE);
                        listLayout.setVisibility(View.GONE);
                        searchProfress.setVisibility(View.VISIBLE);
                        reFreshMeth();
                        mPw.dismiss();
                    }
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });

            // The menu key toggles the refresh popup, anchored to the bottom of the progress
            // layout.
            setOnMenuKeyListener(new OnMenuKeyListener() {

                @Override
                public void onClick() {
                    try {
                        if (mPw.isShowing()) {
                            mPw.dismiss();
                        } else {
                            mPw.showAtLocation(proLayout, Gravity.BOTTOM, 0, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The first load starts here, so when onResume runs right after onCreate the task is
            // usually still running and onResume does not start a second one.
            reFreshMeth();
            dbFactory.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is refreshed on resume without Wi-Fi, or when no task exists or the last one has
        // not finished.
        if (isWiFiActive()) {
            if (asycTask != null
                    && asycTask.getStatus() == Status.FINISHED) {
                // With rows already shown, a refresh runs only if the saved timestamp is more than
                // 20 * 60 * 1000 = 1,200,000 ms old. A missing timestamp reads as 0, so the check
                // passes.
                if (mData != null && mData.size() >= 1 && booklistview != null) {
                    SharedPreferences sp = getSharedPreferences("reFreshTimeSP",
                            Context.MODE_APPEND);
                    Long reFreshTime = sp.getLong("reFreshTime_ebookGroupPublisher", 0);
                    MyLog.d("home刷新", "reFreshTime=" + reFreshTime);
                    if (System.currentTimeMillis() - reFreshTime > 20 * 60 * 1000) {
                        reFreshMeth();
                    }
                } else {
                    // Without rows or a list, the spinner is shown again and a refresh starts at
                    // once, whatever the saved timestamp.
                    MyLog.d("onResume", "3shuxin");
                    listLayout.setVisibility(View.GONE);
                    searchProfress.setVisibility(View.VISIBLE);
                    reFreshMeth();
                }
            }
        }
    }

	/**
	 * Runs a new refresh task each call and keeps it in asycTask; the activity's rows and views
	 * are only touched in onPostExecute, on the main thread.
	 */
	private void reFreshMeth() {
        asycTask = new AsyncTask<Void, Void, Void>() {
            private List<Map<String, Object>> mNewData;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    ActionResult result = new PressAction(
                            EbookGroupPublisherActivity.this.getBaseContext()).doAction(null);
                    // A non-zero return code is only logged; the query below still runs and reads
                    // whatever the database already holds.
                    if (result.returnCode != 0) {
                        MyLog.i("wwww", "出版社图信息加载失败...");
                    }
                    
                    //通过mark查询二级模块数据
                    int publisherMark = 5499;
                    // Selects the module rows whose mark matches the value above; the adapter
                    // later reads picture id, name and title from each row.
                    String sql = "select _ID,_ModuleName,_ModuleType,_ModulePicID,_ModuleTitle FROM  T_Module where _ModuleMark="
                            + publisherMark;
                    dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
                            + "/data/ebook2.data");
                    // The new rows are kept aside here and replace mData in onPostExecute.
                    mNewData = dbFactory.queryList(sql);
                    dbFactory.close();
                    // The timestamp is stored after the query even when the sync reported failure,
                    // but not when an exception skips these lines.
                    SharedPreferences sp = getSharedPreferences("reFreshTimeSP",
                            Context.MODE_APPEND);
                    Editor edit = sp.edit();
                    edit.putLong("reFreshTime_ebookGroupPublisher", System.currentTimeMillis());
                    edit.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // If the background work threw before the query, mNewData stays null and the
                    // previous rows are shown again.
                    if (mNewData != null) {
                        mData = mNewData;
                    }
                    listLayout.setVisibility(View.VISIBLE);
                    showMainPublisher();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Clears the container and rebuilds it on each call, so repeated refreshes never stack old
     * views. The branch is picked by Wi-Fi state first, then by whether any rows exist.
     */
    private void showMainPublisher() {
        try {
        	searchProfress.setVisibility(View.GONE);
        	listLayout.removeAllViews();
        	if (isWiFiActive()) {
        		if (mData != null && mData.size() > 0) {
        			// A fresh ListView and adapter are built for each result rather than updating
        			// an existing adapter.
        			booklistview = new ListView(this);
        			booklistview.setCacheColorHint(0);
        			booklistview.setFadingEdgeLength(0);

        			RelativeLayout.LayoutParams bookliLP = new RelativeLayout.LayoutParams(
        					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        			booklistview.setLayoutParams(bookliLP);
        			booklistview.setDivider(getResources().getDrawable(
        					R.drawable.listviewlinecolor));
        			booklistview.setDividerHeight(1);
        			// The icon downloader is set to CORRECT mode before the adapter is attached to
        			// the list.
        			PubIconDownloader.Mode mode = PubIconDownloader.Mode.CORRECT;

        			listLayout.addView(booklistview);
        			listLayout.setGravity(Gravity.TOP);
        			GpublisherAdapter pubShowAdap = new GpublisherAdapter(
        					mData, ShowConstant.displayWidth,
        					ShowConstant.displayHeight);
        			pubShowAdap.getImageDownloader().setMode(mode);
        			booklistview.setAdapter(pubShowAdap);

        			booklistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        				@Override
        				public void onItemClick(AdapterView<?> arg0, View arg1,
        						int position, long arg3) {
        					// The dialog stays open while the next screen starts and is closed by
        					// onPause or onStop. The row's id and name are cast to String, so they
        					// must be strings.
        					pubDialog = showProgressDialog("正在为您准备数据...");
        					String _ID = (String) mData.get(position).get("_ID");
        					String _name = (String) mData.get(position).get("_MODULENAME");
        					Intent intrt = new Intent();
        					intrt.putExtra("_ID", _ID);
        					intrt.putExtra("_PublisherName", _name);
        					intrt.setClass(getApplicationContext(),
        							EbookPublisherActivity.class);
        					startActivity(intrt);
        					AnimationUtil.setAnimation(R.anim.push_left_in, R.anim.stay_here);
        				}
        			});
        			booklistview.setVisibility(View.VISIBLE);
        		} else {
        			// No rows with Wi-Fi active shows a placeholder sized from the screen: on 720
        			// x 1280, 720 * 0.5416667 + 0.5 gives 390 and 1280 * 0.35 + 0.5 gives 448.
        			listLayout.setGravity(Gravity.CENTER);
        			ImageView alterImage = new ImageView(getApplicationContext());
        			alterImage.setBackgroundResource(R.drawable.alter_nopublisher);
        			listLayout.addView(alterImage);
        			LinearLayout.LayoutParams alterImageP = new LinearLayout.LayoutParams(
        					(int) (ShowConstant.displayWidth * 0.5416667f + 0.5f),
        					(int) (ShowConstant.displayHeight * 0.35f + 0.5f));
        			alterImageP.gravity = Gravity.CENTER;
        			alterImage.setLayoutParams(alterImageP);
        		}
        	} else {
        		// Without Wi-Fi a different image is shown even if rows exist. Both sides are
        		// taken from the screen height: on 1280, 1280 * 0.3169 gives 405 and 1280 * 0.176
        		// gives 225.
        		listLayout.setGravity(Gravity.CENTER);
        		RelativeLayout re = new RelativeLayout(getApplicationContext());
        		RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        		ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        		re.setLayoutParams(ReLP);
        		listLayout.addView(re);
        		ImageView alterImage = new ImageView(getApplicationContext());
        		alterImage.setBackgroundResource(R.drawable.alter);
        		RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
        				(int) (ShowConstant.displayHeight * 0.3169),
        				(int) (ShowConstant.displayHeight * 0.176));
        		alterImageP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        		alterImageP.addRule(RelativeLayout.ABOVE);
        		alterImage.setLayoutParams(alterImageP);
        		re.addView(alterImage);
        	}
        	listLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Binds each row map to a list item with a cover icon, a name and a subtitle, all sized as
     * fractions of the screen size given to the constructor.
     */
    public class GpublisherAdapter extends BaseAdapter {
        private List<Map<String, Object>> mId;
        private final PubIconDownloader imageDownloader = new PubIconDownloader();
        private float displayWidth;
        private float displayHeight;
        private float textSizedp;

        public GpublisherAdapter(List<Map<String, Object>> field,
                float displayWidth, float displayHeight) {
            this.mId = field;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            // Base text size comes from the screen size; the name uses it minus 3 and the subtitle
            // minus 5.
            this.textSizedp = ShowConstant.adjustFontSize(displayWidth,
                    displayHeight);
        }

        @Override
        public int getCount() {
            return mId.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position itself, not the row map; callers look rows up in the list
            // directly.
            return arg0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Layout is set up only when a new item view is inflated; recycled views reuse the
            // holder saved in their tag and are only rebound below.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.g_publisher_item, null);

                // Row height is 14.75% of the screen height: 1280 * 0.1475 = 188.8, truncated to
                // 188 px.
                android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        (int) (displayHeight * 0.1475f));
                convertView.setLayoutParams(layoutParams);
                convertView.setTag(holder);
                RelativeLayout pubtitleLP = (RelativeLayout) convertView
                        .findViewById(R.id.gpublisher_laout);
                pubtitleLP.setGravity(Gravity.CENTER_VERTICAL);

                holder.pubcover = (ImageView) convertView
                        .findViewById(R.id.gpublisherImg);
                // The cover takes 18.75% of the screen width (135 px on a 720 px screen) with a
                // left margin of 0.0416 of the width (29 px).
                RelativeLayout.LayoutParams pubcoverP = new RelativeLayout.LayoutParams(
                        (int) (displayWidth * 0.1875f),
                        LayoutParams.MATCH_PARENT);
                pubcoverP.setMargins((int) (displayWidth * 0.0416f), 0, 0, 0);
                pubcoverP.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.pubcover.setLayoutParams(pubcoverP);
                holder.pub_name = (TextView) convertView
                        .findViewById(R.id.gpublisherName);
                holder.pub_name.setGravity(Gravity.BOTTOM);

                // Name and subtitle are stacked to the right of the cover, each 75% of the width
                // wide and 7.3% of the height tall, so on 720 x 1280 each is 540 x 93 px.
                RelativeLayout.LayoutParams pubNameP = new RelativeLayout.LayoutParams(
                        (int) (displayWidth * 0.750),
                        (int) (displayHeight * 0.0730f));
                pubNameP.setMargins((int) (displayWidth * 0.0416f), 0, 0, 0);
                pubNameP.addRule(RelativeLayout.RIGHT_OF, R.id.gpublisherImg);
                holder.pub_name.setLayoutParams(pubNameP);
                holder.pub_name.setTextSize(textSizedp - 3);
                holder.pub_name.setTextColor(Color.parseColor("#666666"));

                holder.gpublisherTitle = (TextView) convertView
                        .findViewById(R.id.gpublisherTitle);
                holder.gpublisherTitle.setGravity(Gravity.TOP);
                RelativeLayout.LayoutParams pTitleP = new RelativeLayout.LayoutParams(
                        (int) (displayWidth * 0.750),
                        (int) (displayHeight * 0.0730));
                pTitleP.setMargins((int) (displayWidth * 0.0416f), 0, 0, 0);
                pTitleP.addRule(RelativeLayout.RIGHT_OF, R.id.gpublisherImg);
                pTitleP.addRule(RelativeLayout.BELOW, R.id.gpublisherName);
                holder.gpublisherTitle.setLayoutParams(pTitleP);
                holder.gpublisherTitle.setTextSize(textSizedp - 5);
                holder.gpublisherTitle.setTextColor(Color.parseColor("#999999"));
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Picture id and name go through toString(), so each row must hold both values. The
            // title is cast instead, so a missing title passes null to setText.
            String pubpicId = mId
                    .get(position).get("_MODULEPICID").toString();
            // The downloader fills the cover view for this row's picture id each time the view is
            // bound, including for recycled views.
            imageDownloader.download(pubpicId, holder.pubcover);
            holder.pub_name.setText(mId.get(position)
                    .get("_MODULENAME").toString());
            holder.gpublisherTitle.setText((String) mId.get(position)
                    .get("_MODULETITLE"));
            return convertView;
        }

        public PubIconDownloader getImageDownloader() {
            return imageDownloader;
        }

        public class ViewHolder {
            ImageView pubcover;
            TextView pub_name;
            TextView gpublisherTitle;
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits only when pressed again within 2000 ms of the toast: a press at t=0 shows it,
        // and one at t=1500 closes the screen.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            // An open popup is closed first without arming the exit timer, so that press does not
            // count toward exiting.
            if (mPw.isShowing()) {
                mPw.dismiss();
            } else {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
                        .show();
                mExitTime = System.currentTimeMillis();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the item-click dialog when leaving the screen; setting the field to null makes
        // the matching check in onStop do nothing.
        if (pubDialog != null) {
            pubDialog.dismiss();
            pubDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pubDialog != null) {
            pubDialog.dismiss();
            pubDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ***********************关闭数据库************************//
        if (dbFactory != null && !dbFactory.isClosed()) {
            dbFactory.close();
            dbFactory = null;
        }
        if (reader != null) {
            reader = null;
        }
        if (booklistview != null) {
            booklistview.destroyDrawingCache();
            booklistview = null;
        }
        if (mData != null) {
            mData.clear();
        }
        mData = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // On low memory the activity simply finishes.
        finish();
    }

}
