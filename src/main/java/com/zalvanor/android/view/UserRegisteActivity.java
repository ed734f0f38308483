/*
 * Screen where a user registers an account with email, nickname and password, and can then log in
 * with it. initView sizes the layout from ShowConstant's screen dimensions, wires the buttons and
 * registers a receiver for the service's reply. The register click validates the input and sends
 * actionCode 3 through requestServiceAction. doRegistReceiverAction handles the reply: after a
 * registration it offers a login, runs LogininAction on a background thread, and mhandler then
 * opens the account screen or, when a book ID was passed in, that book's detail screen.
 */
package com.zalvanor.android.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.LogininAction;
import com.zalvanor.android.adc32.QueryOneBookAction;
import com.zalvanor.android.app.ebookreader.BookDetailActivity;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.ebook55.ConfirmListener;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserRegisteActivity extends EbookActivity{
	/**
	 * Receiver for replies on the UserRegisteActivity action; it is null once unregistered, which
	 * onDestroy checks.
	 */
	private BroadcastReceiver action;
	private ImageView mUser_regi_back_btn;
	private RelativeLayout mUser_regititle_layout;
	private EditText mRegi_password_inputarea;
	private EditText mRegi_nickname_inputarea;
	//前一个登陆界面要跳转到的Activity
	private Class activityClass;
	/**
	 * Key under which the class name of the screen to return to is passed to startActivityProcess.
	 */
	public static final String KEY_RETURN_ACTIVITY_CLASS = "";
	/**
	 * Trimmed, lower-cased email from the form, later used as the user ID for the login.
	 */
	private String lastUserID;
	/**
	 * Trimmed password from the form, reused for the login after registration.
	 */
	private String lastUserPwd;
	/**
	 * IDs set on the views at runtime so the RelativeLayout BELOW rules can chain email, nickname
	 * and password.
	 */
	private final int ID_REGNICKAREA = 180;
	private final int ID_REGPASSWORDAREA = 182;
	private final int ID_REGSTE = 184;
	private final int ID_REGEMAILAREA = 185;
	private EditText mRegi_email_inputarea;
	/**
	 * Message code the login thread posts to mhandler once LogininAction returns.
	 */
	private final int LOGINOVER=0xe5;
	/**
	 * doRegistReceiverAction dismisses this dialog first, so it must be showing before a reply
	 * arrives.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * From the "_BOOKID" extra; when present, the step after login opens that book's details
	 * instead of the account screen.
	 */
	private String bookID;
	/**
	 * Opened only inside mhandler for one query and closed straight after.
	 */
	private DBFactory dbFactory;
	// 用于维护软引用
	private SoftReference<Bitmap> mBitmapSort,mBitmapLogo;
	/**
	 * Created on the main thread, so handleMessage runs there and can dismiss the dialog and start
	 * activities for the background login thread.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOGINOVER) {
				mProgressDialog.dismiss();
				MyLog.d("return", "<UserRegisteActivity>-注册新账户后登录跳转 -activityClass="
						+ activityClass);
				// Without a book ID the user goes to the account screen, with that screen's class
				// name as the return target.
				if(bookID==null || bookID.equals("")){
					Bundle bundle = new Bundle();
					bundle.putString(KEY_RETURN_ACTIVITY_CLASS,"com.zalvanor.android.view.AccountUIActivity");
					startActivityProcess(AccountUIActivity.class,bundle);
				}else {
					dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
							+ "/data/ebook2.data");
					try {
						
						// Runs QueryOneBookAction for this book before the table read below; a
						// non-numeric bookID throws in parseInt and lands in the catch, so no
						// detail screen opens.
						QueryOneBookAction oneAction = new QueryOneBookAction(getApplicationContext());
						Bundle queryBundele = new Bundle();
						queryBundele.putInt(
								"_BookID",
								Integer.parseInt(bookID));
						oneAction.doAction(queryBundele);
						// Reads the book's row from T_Home_Data by _ID; the resulting map is
						// handed whole to BookDetailActivity.
						String sql="Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,_Price,_Author," +
								"_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId,typeid from T_Home_Data where _ID='"
								+ bookID
								+ "' Order By  _SortID desc";
						HashMap<String, Object> map = (HashMap) dbFactory
								.queryMap(sql);
						// An empty map means no row matched, and no screen is opened.
						if (!map.isEmpty()) {
							showProgressDialog("正在为您准备数据...");
							Bundle b = new Bundle();
							b.putSerializable("map", map);
							startActivityProcess(BookDetailActivity.class,b);
						}
						// Closed here on success and in the catch on failure; nulling it lets the
						// catch skip a second close.
						dbFactory.close();
						dbFactory = null;
					} catch (Exception e) {
						if (dbFactory != null) {
							dbFactory.close();
							dbFactory = null;
						}
					}
				}
				// Called after either navigation path.
				operateStract();
			}
		};
	};
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up its views.
		setContentView(R.layout.g_user_registe);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			bookID = bundle.getString("_BOOKID");
			activityClass = (Class) bundle.get("activityName");
		}
		// Runs after the extras are read, so the log in initView shows activityClass.
		initView();
	}
	
	private void initView() {
		// Any exception while building the view is caught and printed, leaving the screen partly
		// set up.
		try {
			MyLog.d("return", "<UserRegisteActivity用户注册界面>-onCreate() -activityClass="
					+ activityClass);
			mUser_regititle_layout = (RelativeLayout) findViewById(R.id.user_regititle_layout);
			LinearLayout.LayoutParams userRegiTitLP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			mUser_regititle_layout.setLayoutParams(userRegiTitLP);
			TextView rank_title = (TextView) findViewById(R.id.user_regi_title);
			RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
			rank_title.setLayoutParams(raTiP);
			rank_title.setText("注册账户");
			// mTextSizedp comes from EbookActivity; the input fields below use it minus 4 and the
			// footer minus 7.
			rank_title.setTextSize(mTextSizedp);
			MyLog.d("return", "mTextSizedp = "+mTextSizedp);
			// 返回
			RelativeLayout.LayoutParams backBtnP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.166667f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			backBtnP.addRule(RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.TRUE);
			backBtnP.addRule(RelativeLayout.ALIGN_LEFT);
			backBtnP.setMargins((int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
			mUser_regi_back_btn = (ImageView) mUser_regititle_layout
					.findViewById(R.id.user_regi_back);
			mUser_regi_back_btn.setLayoutParams(backBtnP);
			mUser_regi_back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onBackPressed();
				}
			});
			RelativeLayout logo_layout = (RelativeLayout) findViewById(R.id.logo_layout);
			logo_layout.getLayoutParams().height=(int)(ShowConstant.displayHeight*0.3943);
			ImageView account_logo = (ImageView) findViewById(R.id.account_logo);
			// The logo is square at 13.2% of screen height, e.g. 105 px on an 800 px screen.
			account_logo.getLayoutParams().width=(int)(ShowConstant.displayHeight * 0.132);
			account_logo.getLayoutParams().height=(int)(ShowConstant.displayHeight * 0.132);
			account_logo.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap logoBG=BitmapFactory.decodeResource(getResources(), R.drawable.account_logo);
			// The soft references keep both bitmaps reachable so onDestroy can recycle them.
			mBitmapSort = new SoftReference<Bitmap>(logoBG);
			Bitmap logo=BitmapFactory.decodeResource(getResources(), R.drawable.logo_zhonban);
			mBitmapLogo = new SoftReference<Bitmap>(logo);
			logo_layout.setBackgroundDrawable(new BitmapDrawable(logoBG));
			account_logo.setImageBitmap(logo);
			RelativeLayout regi_email_layout = (RelativeLayout) findViewById(R.id.regi_input_layout);
			LinearLayout.LayoutParams regiEmailLP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (ShowConstant.displayWidth * 0.5031f));
			regi_email_layout.setLayoutParams(regiEmailLP);
			mRegi_email_inputarea = (EditText) findViewById(R.id.regi_email_inputarea);
			// Replacing the XML ID lets the BELOW rules below refer to this field by the constant.
			mRegi_email_inputarea.setId(ID_REGEMAILAREA);
			// 注册新账户输入框修改大小
			mRegi_email_inputarea.setTextSize(mTextSizedp-4);
			mRegi_email_inputarea.setSingleLine(true);
			RelativeLayout.LayoutParams RegiEmailIputAreaP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.75f),
					(int) (ShowConstant.displayHeight * 0.06875f));
			RegiEmailIputAreaP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			RegiEmailIputAreaP
					.setMargins((int) (ShowConstant.displayWidth * 0.20), (int) (ShowConstant.displayWidth * 0.071), (int) (ShowConstant.displayWidth * 0.0468), 0);
			mRegi_email_inputarea.setLayoutParams(RegiEmailIputAreaP);

			mRegi_nickname_inputarea = (EditText) findViewById(R.id.regi_nickname_inputarea);
			mRegi_nickname_inputarea.setId(ID_REGNICKAREA);
			// 注册新账户输入框修改大小
			mRegi_nickname_inputarea.setTextSize(mTextSizedp-4);
			mRegi_nickname_inputarea.setSingleLine(true);
			RelativeLayout.LayoutParams regiNickIputAreaP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.75f),
					(int) (ShowConstant.displayHeight * 0.06875f));
			regiNickIputAreaP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Placed under the email field through its runtime ID.
			regiNickIputAreaP.addRule(RelativeLayout.BELOW, ID_REGEMAILAREA);
			regiNickIputAreaP
					.setMargins((int) (ShowConstant.displayWidth * 0.20), (int) (ShowConstant.displayWidth * 0.038), (int) (ShowConstant.displayWidth * 0.0468), 0);
			mRegi_nickname_inputarea.setLayoutParams(regiNickIputAreaP);

			mRegi_password_inputarea = (EditText) findViewById(R.id.regi_password_inputarea);
			mRegi_password_inputarea.setId(ID_REGPASSWORDAREA);
			// 注册密码框修改大小
			mRegi_password_inputarea.setTextSize(mTextSizedp-4);
			mRegi_password_inputarea.setSingleLine(true);
			// The text class is set together with the password variation.
			mRegi_password_inputarea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// 设置大小 
			RelativeLayout.LayoutParams RegiPasswordIputAreaP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.75f),
					(int) (ShowConstant.displayHeight * 0.06875f));
			// This top margin is taken from screen height, unlike the width-based top margins of
			// the fields above.
			RegiPasswordIputAreaP.setMargins((int) (ShowConstant.displayWidth * 0.20), (int) (ShowConstant.displayHeight * 0.02125f + 0.5f), (int) (ShowConstant.displayWidth * 0.0468), 0);
			RegiPasswordIputAreaP.addRule(RelativeLayout.BELOW, ID_REGNICKAREA);
			RegiPasswordIputAreaP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mRegi_password_inputarea.setLayoutParams(RegiPasswordIputAreaP);

			ImageView registe_btn = (ImageView) findViewById(R.id.registe_btn);
			registe_btn.setId(ID_REGSTE);
			RelativeLayout.LayoutParams registe_btnP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.95f),
					(int) (ShowConstant.displayWidth * 0.15f));
			registe_btnP.setMargins(0, (int) (ShowConstant.displayHeight * 0.04f + 0.5f), 0,
					0);
			registe_btnP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			registe_btn.setLayoutParams(registe_btnP);
			registe_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The email is lower-cased so the format check and the later login use one
					// form; the nickname is sent as userId in the registration request, the email
					// as email.
					lastUserID = mRegi_email_inputarea.getText().toString()
							.trim().toLowerCase();
					String nickname = mRegi_nickname_inputarea.getText()
							.toString().trim();
					lastUserPwd = mRegi_password_inputarea.getText().toString()
							.trim();
					// mail-format check
					if(lastUserID != null && !lastUserID.equals("")){
						String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
						Pattern regex = Pattern.compile(check);
						Matcher matcher = regex.matcher(lastUserID);
						Boolean isMatched = matcher.matches();
						if(!isMatched){
							alert("邮箱格式错误");
							return;
						}
					}
					if (lastUserID.equals("")) {
						alert("邮箱不能为空");
					} else if (nickname.equals("")) {
						alert("昵称不能为空");
					} else if (lastUserPwd.length() < 6) {
						alert("密码长度至少是六位");
					} else {
						// actionCode 3 marks a registration; the reply comes back on the action
						// string the receiver below listens for.
						Bundle req = new Bundle();
						req.putString("userId", nickname);
						req.putString("userPassword", lastUserPwd);
						req.putString("email", lastUserID);
						req.putString("permision",
								"zalvanor.permission.UserRegisteActivity");
						req.putInt("actionCode", 3);
						requestServiceAction(req);
						mProgressDialog=showProgressDialog("账号"+lastUserID + "注册中......");
					}
				}
			});
			TextView account_bottom_text = (TextView) findViewById(R.id.account_bottom_text);
			account_bottom_text.setTextSize(mTextSizedp-7);
			// Each reply broadcast on that action is passed to doRegistReceiverAction.
			action = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					doRegistReceiverAction(intent.getExtras());
				}
			};
			// Registered here and unregistered either in doRegistReceiverAction after a login
			// reply or in onDestroy.
			this.registerReceiver(action, new IntentFilter(
					"zalvanor.permission.UserRegisteActivity"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (activityClass != null) {
			intent.setClass(getApplicationContext(),
					activityClass);
		} else {
			intent.setClass(getApplicationContext(),
					AccountUIActivity.class);
		}
		startActivity(intent);
		this.finish();
		// The transition is set after finish so the slide-out animation applies to this activity's
		// exit.
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}
	/**
	 * Handles a service reply. returnCode 0 means success, and actionCode picks the branch: 1 for
	 * a login reply, 3 for a registration reply.
	 */
	private void doRegistReceiverAction(Bundle bundle) {
		mProgressDialog.dismiss();
		mProgressDialog.cancel();
		mProgressDialog = null;
		int returnCode = bundle.getInt("returnCode");
		if (returnCode == 0) {
			int actionCode = bundle.getInt("actionCode");
			// Login reply: sends a further login request unless the ID is empty or "tempUser",
			// then drops the receiver and opens MyTabController on tab 111.
			if (actionCode == 1) {
				lastUserID.equals("");
				if (!lastUserID.equals("tempUser") && !lastUserID.equals("")) {
					Bundle req = new Bundle();
					req.putString("userId", lastUserID);
					req.putString("userPassword", lastUserPwd);
					req.putInt("actionCode", 1);
					requestServiceAction(req);
				}
				// The receiver is unregistered here, and action is cleared so onDestroy skips it.
				this.unregisterReceiver(action);
				action = null;
				Bundle bbd=new Bundle();
				bbd.putInt("TAB", 111);
				startActivityProcess(MyTabController.class,bbd);
			} 
			else if (actionCode == 3) {
				// Asks whether to log in with the new account; yes runs the login off the main
				// thread, no returns to the account screen.
				confirm("使用新账户登录吗？", new ConfirmListener() {
					@Override
					public void onConfirmReault(boolean istrue) {
						if (istrue) {
							mProgressDialog=showProgressDialog("正在使用新账号登录......");
							// The thread named loadhomeBook runs LogininAction and then posts
							// LOGINOVER, since views may only be touched on the main thread.
							Thread loghome = new Thread(new Runnable() {

								@Override
								public void run() {
									LogininAction loact = new LogininAction(UserRegisteActivity.this
											.getBaseContext());
									Bundle b = new Bundle();
									b.putString("userId", lastUserID);
									b.putString("userPassword", lastUserPwd);
									b.putString("permision",
											"zalvanor.permission.GuiderActivity");
									b.putInt("actionCode", 1);
									loact.doAction(b);
									MyLog.i("wwww", "guiderActivity is loginover");
									Message msg = mhandler
											.obtainMessage(LOGINOVER);
									// Sent only after doAction returns, so mhandler runs once the
									// login call is done.
									mhandler.sendMessage(msg);
								}
							}, "loadhomeBook");
							loghome.start();
						} else {
							Bundle ab=new Bundle();
							ab.putString(KEY_RETURN_ACTIVITY_CLASS,"com.zalvanor.android.view.AccountUIActivity");
							startActivityProcess(AccountUIActivity.class,ab);
						}
					}
				});
			}
		} else {
			// On failure, a missing, empty or literal "null" message is replaced with a generic
			// failure text.
			String returnMessage = bundle.getString("returnMessage");
			if (returnMessage == null || "".equals(returnMessage)
					|| returnMessage.toLowerCase().equals("null")) {
				returnMessage = "注册失败！请稍后再试";
			}
			alert(returnMessage);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (action != null) {
			unregisterReceiver(action);
		}
		// Frees the two bitmaps decoded in initView once the screen is destroyed.
		mBitmapSort.get().recycle();
		mBitmapSort.clear();
		mBitmapSort=null;
		mBitmapLogo.get().recycle();
		mBitmapLogo.clear();
	}
}
