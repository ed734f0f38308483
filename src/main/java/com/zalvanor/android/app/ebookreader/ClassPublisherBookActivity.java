/*
 * Shows the books of one publisher category as a list. onCreate copies the category and publisher
 * identifiers from the intent into static fields and sizes the title bar, back button and progress
 * area from the screen width. It then asks the server for the first page on a background thread
 * and reads up to ten rows from the local T_Book_Data table. showPublisherClassBook builds the
 * list with a "更多书籍" footer that loads further pages, or shows an alert image when Wi-Fi is off or
 * no rows came back. Item taps and the back button start other activities with the same
 * identifiers, and onDestroy deletes this category's rows and closes the database.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.SwitchImageButton;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.PublisherClassBookAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.ebook55.BitmapCache;
import com.zalvanor.android.view.BookAdapter;
import com.zalvanor.android.view.ImageDownloader;
import com.zalvanor.android.view.ShowConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassPublisherBookActivity extends EbookActivity {
  public static final String KEY_RETURN_ACTIVITY_CLASS = "";

  /**
   * Rows of T_Book_Data, one column-name map per book. It stays null until the first background
   * query assigns it, is refilled in place by the footer load, and is cleared and nulled in
   * onDestroy.
   */
  private List<Map<String, Object>> mData;
  private BitmapCache cache;
  private RelativeLayout proLayout;
  private TextView resulttext;
  private ProgressBar searchPro;
  private BookAdapter bookAdapter;
  private ListView booklistview = null;
  private TextView footimg;

  private ProgressDialog loadDialog;
  private ProgressDialog retDialog;
  private ProgressDialog returnD;
  private Reader reader = null;
  private DBFactory dbFactory = null;
  private SDCardUtil sdu = new SDCardUtil();

  private int ID_PROGRESS = 94;
  private float textSizedp;
  /**
   * These identifiers are static, so they outlive a single instance. An intent without a non-empty
   * _ID and _ClassName leaves the previous category's values in place, and later screens pass them
   * back here through the bundle.
   */
  private static String _ID;
  private static String className;
  private static String publisherId;
  private static String publisherName;

  private static int moduleBookID;
  /**
   * Set by the footer load when a page brings fewer than five new rows. Once it is true, the
   * footer is hidden after that load and no further pages are offered.
   */
  private boolean notHave = false;
  /**
   * The screen height is derived from the width with this ratio; for example, a width of 480 px
   * gives 480 * 5 / 3 = 800.
   */
  private float rate = 5.0f / 3.0f;

  // id
  private int ID_PUBCLASSBOOKTITLELAYOUT = 81;
  private int ID_GRIDEVIEW = 6;
  private int ID_ALTERIMAGE = 100;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.l_class_book_activity);
    // 获得屏幕大小
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    ShowConstant.displayWidth = displayMetrics.widthPixels;
    // Height is computed from the width times rate rather than read from the display, so every
    // proportion below follows the width alone.
    ShowConstant.displayHeight = ShowConstant.displayWidth * rate;
    textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth,
        ShowConstant.displayHeight);
    Bundle bundle = this.getIntent().getExtras();
    MyLog.d("return", "书籍分类  _ID=" + _ID);
    MyLog.d("return", "书籍分类  publisherId=" + publisherId);
    MyLog.d("return", "书籍分类  publisherName=" + publisherName);
    MyLog.d("return", "书籍分类  moduleBookID=" + moduleBookID);
    if (bundle != null) {
      String id = bundle.getString("_ID");
      String classN = bundle.getString("_ClassName");
      // Both values must be non-empty before any of the five identifiers are overwritten. A
      // partial bundle changes nothing, and moduleBookID reads as 0 when its key is absent.
      if (id != null && !"".equals(id) && classN != null && !"".equals(classN)) {
        _ID = id;
        className = classN;
        publisherId = bundle.getString("_PublisherId");
        publisherName = bundle.getString("_PublisherName");
        moduleBookID = bundle.getInt("moduleBookID");
        MyLog.d("return", "书籍分类 改变  _ID=" + _ID);
        MyLog.d("return", "书籍分类 改变  publisherId=" + publisherId);
        MyLog.d("return", "书籍分类  改变 publisherName=" + publisherName);
        MyLog.d("return", "书籍分类 改变  moduleBookID=" + moduleBookID);
      }
    }
    // Any exception in this block skips the rest of the view setup, but the background load below
    // still starts.
    try {
      reader = sdu.getLatestLoginReader();
      dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
      cache = BitmapCache.getInstance();
      // 标题
      RelativeLayout pubclassbook_title_layout = (RelativeLayout) this.findViewById(R.id.classbook_title_layout);
      // Fixed ids are assigned so that RelativeLayout rules can refer to these views; proLayout is
      // placed below id 81 further down.
      pubclassbook_title_layout.setId(ID_PUBCLASSBOOKTITLELAYOUT);
      // The + 0.5f rounds to the nearest pixel; with a height of 800 the title is 800 * 0.0875 +
      // 0.5 = 70.5, truncated to 70 px.
      RelativeLayout.LayoutParams pubclassbook_titleLP = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.FILL_PARENT,
          (int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
      pubclassbook_titleLP.addRule(RelativeLayout.ABOVE);
      pubclassbook_title_layout.setLayoutParams(pubclassbook_titleLP);
      // 返回书籍分类按钮
      SwitchImageButton returnBtn = (SwitchImageButton) this.findViewById(RResource.getId("returnBtn"));
      returnBtn.setId(11);
      // With 480 x 800 the button is 480 * 0.166667 + 0.5 = 80 px wide and 800 * 0.085 + 0.5 = 68
      // px high after truncation.
      RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
          (int) (ShowConstant.displayWidth * 0.166667f + 0.5f), (int) (ShowConstant.displayHeight * 0.085f + 0.5f));
      l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      returnBtn.setLayoutParams(l_shouye);
      returnBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The dialog is kept in returnD so that onStop can dismiss it once the next activity
          // covers this one.
          returnD = showProgressDialog("正在返回分类目录...");
          Bundle bundle = new Bundle();
          bundle.putString("_ID", publisherId);
          bundle.putString("_PublisherName", publisherName);
          bundle.putInt("moduleBookID", moduleBookID);
          startActivityProcess(EbookPublisherClassActivity.class, bundle);
        }
      });
      // 书籍分类名称
      TextView classNameTv = (TextView) this.findViewById(R.id.className);
      classNameTv.setGravity(Gravity.CENTER_HORIZONTAL);
      classNameTv.setGravity(Gravity.CENTER_VERTICAL);
      RelativeLayout.LayoutParams l_classNameTV = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          (int) (ShowConstant.displayHeight * 0.0875f));
      // The static field itself is shortened, so the shortened name is what the item click passes
      // on. A 14-character name becomes its first 10 characters plus "...".
      if (className.length() > 10) {
        className = className.substring(0, 10) + "...";
      }
      l_classNameTV.addRule(RelativeLayout.CENTER_HORIZONTAL);
      classNameTv.setText(className);
      classNameTv.setTextSize(textSizedp);
      classNameTv.setTextColor(Color.parseColor("#3D3D3D"));
      classNameTv.setLayoutParams(l_classNameTV);
      // 加载
      proLayout = (RelativeLayout) this.findViewById(R.id.search_progresslayout);
      RelativeLayout.LayoutParams progressLP = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      progressLP.addRule(RelativeLayout.BELOW, ID_PUBCLASSBOOKTITLELAYOUT);
      progressLP.addRule(RelativeLayout.ABOVE, ID_GRIDEVIEW);
      proLayout.setLayoutParams(progressLP);
      searchPro = (ProgressBar) proLayout.findViewById(R.id.search_progres);
      // The progress bar needs a known id so that the result text can be laid out below it.
      searchPro.setId(ID_PROGRESS);
      RelativeLayout.LayoutParams progressP = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      progressP.addRule(RelativeLayout.CENTER_HORIZONTAL);
      progressP.addRule(RelativeLayout.CENTER_VERTICAL);
      searchPro.setLayoutParams(progressP);
      resulttext = (TextView) proLayout.findViewById(R.id.result_text);
      RelativeLayout.LayoutParams txtP = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      txtP.addRule(RelativeLayout.CENTER_HORIZONTAL);
      txtP.addRule(RelativeLayout.BELOW, ID_PROGRESS);
      resulttext.setLayoutParams(txtP);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // 显示内容
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Integer.parseInt throws if _ID or publisherId is null or not numeric. The catch then
        // leaves mData null, and the UI step shows the no-book image.
        try {
          // 请求服务器
          PublisherClassBookAction classAction = new PublisherClassBookAction(
              getBaseContext());
          Bundle reqSubBook = new Bundle();
          reqSubBook.putInt("_moduleID", Integer.parseInt(_ID));
          reqSubBook.putInt("_publisherID", Integer.parseInt(publisherId));
          reqSubBook.putInt("moduleBookID", moduleBookID);
          reqSubBook.putInt("_nextStartID", 0);
          // A non-zero return code is only logged; the local query still runs and shows whatever
          // rows T_Book_Data holds at that point.
          ActionResult result = classAction.doAction(reqSubBook);
          if (result.returnCode != 0) {
            MyLog.e("PublisherClassBookAction", result.returnMessage);
          }
          String sqlShop = "Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,";
          sqlShop += "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
          sqlShop += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
          sqlShop += "_BookInfoIntroduceContent ";
          sqlShop += "From T_Book_Data ";
          // Rows are filtered by module and category, grouped by _ID so that each book appears
          // once, and sorted by _SortID descending. The limit keeps the first page at ten rows,
          // which is what the footer's multiple-of-ten test assumes.
          sqlShop += "where _ClassTag=" + moduleBookID + " and _BookBigType=" + _ID
              + " group by _ID";
          sqlShop += "  Order  By  _SortID desc ";
          sqlShop += " limit 10";
          mData = dbFactory.queryList(sqlShop);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground returns, even if the query failed, so views
        // are touched only here.
        showPublisherClassBook();
      }
    }.execute((Void[]) null);
  }

  private void showPublisherClassBook() {
    try {
      MyLog.d("return", "书籍分类 显示界面 脸 _ID=" + _ID);
      // The spinner and text are hidden in every branch; proLayout stays to hold an alert image if
      // one is needed.
      searchPro.setVisibility(View.GONE);
      resulttext.setVisibility(View.GONE);
      booklistview = (ListView) this.findViewById(R.id.booklistview);
      booklistview.setDivider(null);
      RelativeLayout.LayoutParams l_booklistview = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      booklistview.setLayoutParams(l_booklistview);
      // wifi打开了
      if (isWiFiActive()) {
        // A list is built only when Wi-Fi is active and at least one row exists; otherwise the
        // else branch shows the no-book image.
        if (mData != null && mData.size() > 0) {
          ImageDownloader.Mode mode = ImageDownloader.Mode.CORRECT;
          bookAdapter = new BookAdapter(getBaseContext(), mData);
          bookAdapter.getImageDownloader().setMode(mode);
          LinearLayout line = new LinearLayout(getApplicationContext());
          line.setGravity(Gravity.CENTER_HORIZONTAL);
          ViewGroup.LayoutParams fotLp = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.FILL_PARENT, (int) (ShowConstant.displayHeight * 0.0625f));
          footimg = new TextView(this);
          line.addView(footimg, fotLp);
          footimg.setText("更多书籍");
          ColorStateList csl = getBaseContext().getResources().getColorStateList(R.color.textview_color);
          if (csl != null) {
            footimg.setTextColor(csl);
          }
          footimg.setGravity(Gravity.CENTER);
          if (mData.size() == 0) {
            footimg.setVisibility(View.GONE);
          } else {
            // The footer is offered only when the row count is a multiple of ten, meaning the last
            // page came back full. For example, 10 rows shows it and 7 rows hides it.
            if ((mData.size() % 10) != 0) {
              footimg.setVisibility(View.GONE);
            } else {
              footimg.setVisibility(View.VISIBLE);
            }
          }
          footimg.setBackgroundResource(RResource.getDrawable("recommendedproductsbgss_check"));
          footimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Clicks are disabled while a page loads so that repeated taps cannot start
              // overlapping tasks; onPostExecute enables them again.
              footimg.setClickable(false);
              loadDialog = showProgressDialog("数据加载中...");
              new AsyncTask<Void, Void, Void>() {
                private List<Map<String, Object>> loaded;

                @Override
                protected Void doInBackground(Void... params) {
                  try {
                    // The smallest _SortID stored for the module marks the oldest book loaded so
                    // far. It is sent as _nextStartID so that the server continues after it.
                    String sql1 = "select _ClassTag,min(_SortID) AS SORT from T_Book_Data where _ClassTag = " + moduleBookID;
                    List<Map<String, Object>> list = dbFactory.queryList(sql1);
                    for (int i = 0; i < list.size(); i++) {
                      int sortID = Integer.parseInt(list.get(i).get("SORT").toString());
                      PublisherClassBookAction classAction = new PublisherClassBookAction(
                          getBaseContext());
                      Bundle reqSubBook = new Bundle();
                      reqSubBook
                          .putInt("_moduleID", Integer.parseInt(_ID));
                      reqSubBook.putInt("_publisherID",
                          Integer.parseInt(publisherId));
                      reqSubBook.putInt("_nextStartID", sortID);
                      ActionResult result = classAction.doAction(reqSubBook);
                      if (result.returnCode != 0) {
                        MyLog.e("ZhuanTiBookAction", result.returnMessage);
                      }
                      // The row count before this page is kept so that the number of rows the page
                      // added can be measured.
                      int beforeLoad = mData.size();
                      // 查询本地数据库
                      String sql = "Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId from T_Book_Data ";
                      sql += "where _ClassTag=" + moduleBookID + " and _BookBigType=" + _ID
                          + " group by _ID Order By _SortID desc";
                      // The query has no limit, so the result holds every stored row. It is kept
                      // aside here and copied into the adapter's list in onPostExecute.
                      loaded = dbFactory.queryList(sql);
                      // With 10 rows before and 13 after, 13 < 10 + 5 holds, so notHave becomes
                      // true; with 20 after, the footer stays available.
                      if (loaded.size() < beforeLoad + 5) {
                        notHave = true;
                      }
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                  if (loadDialog != null) {
                    loadDialog.dismiss();
                  }
                  // Both fields are nulled in onDestroy, so a load that finishes after the
                  // activity is destroyed stops here without touching views.
                  if (footimg == null || mData == null) {
                    return;
                  }
                  if (loaded != null) {
                    // The contents of mData are replaced in place rather than the field being
                    // reassigned. The list object passed to BookAdapter's constructor and read by
                    // the item click stays the same one.
                    mData.clear();
                    mData.addAll(loaded);
                  }
                  bookAdapter.notifyDataSetChanged();
                  footimg.setClickable(true);
                  if (notHave) {
                    footimg.setVisibility(View.GONE);
                  }
                }
              }.execute((Void[]) null);
            }
          });
          // The footer is added before setAdapter, an order ListView requires on older platform
          // versions.
          booklistview.addFooterView(line);
          booklistview.setAdapter(bookAdapter);
          booklistview
              .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                  // The footer row sits at position mData.size(), so a tap on it fails this test
                  // and starts no detail screen.
                  if (position < mData.size()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("map",
                        (HashMap<String, Object>) mData.get(position));
                    bundle.putSerializable("activityName",
                        ClassPublisherBookActivity.class);
                    bundle.putString("isSendData", "1");
                    bundle.putString("_ID", _ID);
                    // All identifiers are forwarded so that the detail screen can send them back
                    // when it reopens this activity.
                    bundle.putString("_ClassName", className);
                    bundle.putString("_PublisherId", publisherId);
                    bundle.putString("_PublisherName", publisherName);
                    bundle.putInt("moduleBookID", moduleBookID);
                    startActivityProcess(BookDetailActivity.class, bundle);
                    overridePendingTransition(R.anim.push_left_in,
                        R.anim.stay_here);
                  }
                }
              });
        } else {
          // There is no data in this branch, so the hidden spinner views are removed and proLayout
          // shows only the no-book alert image.
          proLayout.removeAllViews();
          ImageView img = new ImageView(getApplicationContext());
          RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
          img.setLayoutParams(imgLP);
          proLayout.addView(img);
          ImageView alterImage = new ImageView(getApplicationContext());
          RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
              (int) (ShowConstant.displayHeight * 0.3169),
              (int) (ShowConstant.displayHeight * 0.176));
          alterImageP.setMargins(0, (int) (ShowConstant.displayHeight * 0.0375f + 0.5f), 0, 0);
          alterImageP.addRule(RelativeLayout.CENTER_IN_PARENT);
          alterImage.setLayoutParams(alterImageP);
          alterImage.setBackgroundResource(R.drawable.alter_nobook);
          proLayout.addView(alterImage);
        }
      } else {// wifi未打开
        // When Wi-Fi is off, the existing hidden views stay in proLayout and the alert image is
        // added inside a centred wrapper layout.
        try {
          ImageView img = new ImageView(getApplicationContext());
          RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
          img.setLayoutParams(imgLP);
          proLayout.addView(img);
          RelativeLayout re = new RelativeLayout(getApplicationContext());
          RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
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
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
      // The list is made visible in every path that reaches here, including the ones where no
      // adapter was set.
      booklistview.setVisibility(View.VISIBLE);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
  }

  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called, so the back key does not finish this activity by default;
    // it opens the category screen instead.
    returnD = showProgressDialog("正在返回分类目录...");
    Bundle bundle = new Bundle();
    bundle.putString("_ID", publisherId);
    bundle.putString("_PublisherName", publisherName);
    startActivityProcess(EbookPublisherClassActivity.class, bundle);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The return dialog is dismissed and released when the activity stops, so it does not remain
    // showing over the next screen.
    if (returnD != null) {
      returnD.dismiss();
      returnD = null;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (dbFactory != null) {
      try {
        // The stored rows for this module and category are deleted, so a later visit starts with
        // none of them in the table.
        String sqlDel2 = "delete from T_Book_Data where _ClassTag=" + moduleBookID
            + " and _BookBigType=" + _ID;
        dbFactory.executeUpdate(sqlDel2);
        dbFactory.close();
        dbFactory = null;
      } catch (Exception e) {
        // If the delete fails, the database is still closed and released.
        if (dbFactory != null) {
          dbFactory.close();
          dbFactory = null;
        }
      }
    }
    if (reader != null) {
      reader = null;
    }
    if (booklistview != null) {
      booklistview.destroyDrawingCache();
      booklistview = null;
    }
    if (sdu != null) {
      sdu = null;
    }
    if (mData != null) {
      mData.clear();
      mData = null;
    }
    if (returnD != null) {
      returnD.dismiss();
      returnD = null;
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
    if (searchPro != null) {
      searchPro.destroyDrawingCache();
      searchPro = null;
    }
    // finish is called after the cleanup; because the activity is already being destroyed at this
    // point, the call has no further effect on its lifecycle.
    this.finish();
  }
}
