/*
 * Shows the reader's account screen: a login form, or after login the account id, a bought-book
 * count and a logout button. Both views are inflated on demand from ViewStubs in one layout.
 * onCreate sizes the title bar and logo from the display size, then picks a branch from the latest
 * login reader stored on the SD card. Logging in checks the input on the UI thread, runs the login
 * and book-count requests on a worker thread, and passes the server's return code to mhandler,
 * which swaps the form for the logged-in view. Logging out resets the stored reader id and shows
 * the form again; each branch tells whether a stub is already inflated by whether its id can still
 * be found.
 */
package com.zalvanor.android.view;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.ActionService;
import com.zalvanor.android.adc32.BuyBookRecordAction;
import com.zalvanor.android.adc32.LogininAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.ebook55.ConfirmListener;

import java.lang.ref.SoftReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends EbookActivity, which supplies the confirm, alert, showProgressDialog,
 * requestServiceAction, isWiFiActive and startActivityProcess helpers called here without a
 * receiver.
 */
public class AccountUIActivity extends EbookActivity {
	/**
	 * Ids set at runtime on the username field, the login button and the input block, replacing
	 * their XML ids so RelativeLayout BELOW rules can refer to them.
	 */
	private final int ID_ACCOUNTINFO = 4;
	private final int ID_LOGIN = 5;
	private final int ID_USERINPUTLOT = 9;
	private TextView mLoginaccountdata;
	private RelativeLayout mTitleLayout;// 标题区
	/**
	 * Written on the UI thread before the login thread starts, and copied into mReader only when
	 * mhandler receives the success code.
	 */
	private String mUserId;
	/**
	 * Base text size from ShowConstant.adjustFontSize; each view applies its own offset to it,
	 * from +1 down to -7.
	 */
	private float mTextSizedp;
	private EditText mUsername;
	private EditText mPassword;
	private ImageView mCancellation_button = null;
	private Reader mReader = null;
	/**
	 * Soft references to the two decoded bitmaps, kept so onDestroy can recycle them; the views
	 * that display them still hold them strongly.
	 */
	private SoftReference<Bitmap> mBitmapLogo;
	private SoftReference<Bitmap> mBitmapSort;
	/**
	 * Written on a background thread and read on the UI thread only after that work ends; it keeps
	 * its previous value, 0 at first, if reFresh's count request throws.
	 */
	private int mBookcount;
	private ProgressDialog mProgressDialog;
	private BroadcastReceiver mAction = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is only printed, so the screen can be left partly built
		// rather than closed.
		try {
			setContentView(R.layout.g_account_info);
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mTextSizedp = ShowConstant.adjustFontSize(
					ShowConstant.displayWidth, ShowConstant.displayHeight);
			MyLog.d("return", "mTextSizedp = " + mTextSizedp);
			mReader = new SDCardUtil().getLatestLoginReader();
			mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
			// Title height is 0.0875 of the display height, e.g. 70 px on an 800 px tall screen.
			LinearLayout.LayoutParams titleLP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					(int) (ShowConstant.displayHeight * (0.0949f - 0.0074f)));
			mTitleLayout.setLayoutParams(titleLP);

			MyButton returnBack = (MyButton) findViewById(R.id.account_back);
			// Adding 0.5f before the int cast rounds to the nearest pixel instead of truncating.
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.22f),
					(int) (ShowConstant.displayHeight * (0.0949f - 0.0074f) + 0.5f));
			l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			returnBack.setLayoutParams(l_shouye);
			returnBack
					.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0,
							0);
			returnBack.setText("书房");
			returnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}

			});

			TextView rank_title = (TextView) findViewById(R.id.account_info_title);

			RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
			rank_title.setLayoutParams(raTiP);

			rank_title.setText("我的账户");
			rank_title.setTextSize(mTextSizedp);

			RelativeLayout logo_layout = (RelativeLayout) findViewById(R.id.logo_layout);
			logo_layout.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.3943);
			ImageView account_logo = (ImageView) findViewById(R.id.account_logo);
			account_logo.getLayoutParams().width = (int) (ShowConstant.displayHeight * 0.132);
			account_logo.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.132);

			account_logo.setScaleType(ImageView.ScaleType.FIT_XY);

			// The decoded account_logo becomes the logo area's background and logo_zhonban the
			// image inside it.
			Bitmap logoBG = BitmapFactory.decodeResource(getResources(),
					R.drawable.account_logo);
			mBitmapSort = new SoftReference<Bitmap>(logoBG);

			Bitmap logo = BitmapFactory.decodeResource(getResources(),
					R.drawable.logo_zhonban);
			mBitmapLogo = new SoftReference<Bitmap>(logo);
			logo_layout.setBackgroundDrawable(new BitmapDrawable(logoBG));
			account_logo.setImageBitmap(logo);

			// An id of "tempUser" or an empty id means nobody is logged in, so the login form is
			// shown; any other id shows the logged-in view.
			if (mReader.userId.equals("tempUser") || mReader.userId.equals("")) {
				initLoginOfRegister();
			} else {
				// reFresh can run before initHaveLogin because onPostExecute is posted to the main
				// thread and runs only after onCreate returns, when logined_account has been
				// inflated.
				reFresh();
				initHaveLogin();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counts the bought books off the UI thread and writes the result into logined_account,
	 * replacing the placeholder that initHaveLogin sets.
	 */
	private void reFresh() {

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					BuyBookRecordAction bookAction = new BuyBookRecordAction(
							getBaseContext());
					Bundle bundle = new Bundle();
					// Asks for records starting at 0, at most 1000 of them.
					bundle.putInt("_nextStartID", 0);
					bundle.putInt("_nextCount", 1000);
					mBookcount = bookAction.getBookCount(bundle);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				((TextView) AccountUIActivity.this
						.findViewById(R.id.logined_account))
						.setText("已购图书 " + mBookcount + " 本");
			}
		}.execute();

	}

	/**
	 * Inflates and sizes the logged-in view, showing mReader.userId with a placeholder count. It
	 * must run only while the account_info_havelogin stub is still present, because a second
	 * inflate finds no stub.
	 */
	private void initHaveLogin() {
		ViewStub haveLogin = (ViewStub) findViewById(R.id.account_info_havelogin);
		// After inflate the stub leaves the hierarchy, so findViewById on its id returns null;
		// mhandler uses that to decide whether to call this method again.
		haveLogin.inflate();

		LinearLayout loginedaccount_layout = (LinearLayout) findViewById(R.id.loginedaccount_layout);
		loginedaccount_layout.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.211f);

		mLoginaccountdata = (TextView) findViewById(R.id.logined_accountdata);
		mLoginaccountdata.setTextSize(mTextSizedp + 1);
		mLoginaccountdata.setTextColor(Color.BLACK);
		mLoginaccountdata.setTypeface(Typeface.DEFAULT_BOLD,
				Typeface.BOLD);
		mLoginaccountdata.setPadding(0, (int) (ShowConstant.displayHeight * 0.0264), 0, 0);
		mLoginaccountdata.setText(mReader.userId);

		TextView loginaccount = (TextView) findViewById(R.id.logined_account);
		loginaccount.setText("正在加载……");
		loginaccount.setTextSize(mTextSizedp + 1);
		loginaccount.setTextColor(Color.BLACK);
		loginaccount.setGravity(Gravity.TOP);
		loginaccount.setTypeface(Typeface.DEFAULT_BOLD,
				Typeface.BOLD);

		ImageView bought = (ImageView) findViewById(R.id.account_bought);
		RelativeLayout.LayoutParams loginP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.95f),
				(int) (ShowConstant.displayWidth * 0.15f));
		loginP.addRule(RelativeLayout.ABOVE);
		loginP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bought.setLayoutParams(loginP);

		// Opens the bought-books list; the activity name bundle built here is not passed on.
		bought.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundleReq = new Bundle();
				bundleReq.putSerializable("activityName", AccountUIActivity.class);
				startActivityProcess(BoughtBookActivity.class,null);
				overridePendingTransition(R.anim.push_left_in,R.anim.stay_here);
			}
		});

		mCancellation_button = (ImageView) findViewById(R.id.account_cancel);
		RelativeLayout.LayoutParams cancellP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.95f),
				(int) (ShowConstant.displayWidth * 0.15f));
		cancellP.setMargins(0, (int) (ShowConstant.displayHeight * 0.11f), 0,0);
		cancellP.addRule(RelativeLayout.BELOW, ID_LOGIN);
		cancellP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mCancellation_button.setLayoutParams(cancellP);

		mCancellation_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCancellButton();
			}
		});

		TextView account_bottom_text = (TextView) findViewById(R.id.account_bottom_text);
		account_bottom_text.setTextSize(mTextSizedp - 6);
	}

	/**
	 * Asks for confirmation, then has an ActionService log the reader out at the server and sets the
	 * latest reader id back to "tempUser" in the system database. After that, either inflates the
	 * login form for the first time or shows the change-account layout again, and hides the
	 * logged-in layout.
	 */
	private void onClickCancellButton() {
		// The body below runs only if the user confirms; a cancel leaves the account unchanged.
		confirm("确认注销吗？", new ConfirmListener() {
			@Override
			public void onConfirmReault(boolean flag) {
				if (flag) {
					DBFactory dbSystemFactory = new DBFactory(
							SDCardUtil.SYSTEM_DATA);
					String updateAccount = "update Basic_Params set _Value='tempUser' where _ID='LatestReaderId'";
					try {
						// 由ActionService通知服务端登出
						Reader latest = new SDCardUtil().getLatestLoginReader();
						Bundle req = new Bundle();
						req.putString("userId", latest.userId);
						req.putString("userPassword", latest.userPwd);
						req.putString("permision", ActionService.Permisiion_AccountUIActivity);
						req.putInt("actionCode", ActionService.LOGIN_OUT_ACTION);
						// The logout request is sent before the stored id is reset; if any step
						// throws, the rest is skipped, including the view switch, and only the
						// database is closed.
						requestServiceAction(req);
						dbSystemFactory.executeUpdate(updateAccount);
						dbSystemFactory.close();
						dbSystemFactory = null;

						Toast.makeText(getBaseContext(), "注销成功", Toast.LENGTH_SHORT)
								.show();

						// A stub that can still be found means the login form was never inflated,
						// as when the screen opened already logged in; otherwise the existing
						// form's container is shown again.
						ViewStub noLogin = (ViewStub) findViewById(R.id.account_info_nologin);
						if (noLogin != null) {
							MyLog.d("account", "noLogin != null");
							initLoginOfRegister();
						} else {
							MyLog.d("account", "noLogin == null");
							((RelativeLayout) findViewById(R.id.changeaccount_layout))
									.setVisibility(View.VISIBLE);
						}
						((LinearLayout) findViewById(R.id.account_haveloginlayout))
								.setVisibility(View.GONE);
						MyLog.d("account", "haveLoginLayout  GONE");
					} catch (Exception e) {
						if (dbSystemFactory != null) {
							dbSystemFactory.close();
						}
					}
				}
			}

		});
	}

	/**
	 * Inflates and lays out the login form and wires the login and register buttons. It must run
	 * only while the account_info_nologin stub is present; the logout path checks this first.
	 */
	private void initLoginOfRegister() {

		ViewStub login = (ViewStub) findViewById(R.id.account_info_nologin);
		login.inflate();

		RelativeLayout userinput = (RelativeLayout) findViewById(R.id.userinput_layout);
		// The new ids let the password field sit BELOW the username, the login button BELOW the
		// input block, and register BELOW the login button.
		userinput.setId(ID_USERINPUTLOT);
		RelativeLayout.LayoutParams userinputLP = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				(int) (ShowConstant.displayWidth * 0.35f));
		
		userinput.setLayoutParams(userinputLP);
		mUsername = (EditText) findViewById(R.id.username);
		mUsername.setId(ID_ACCOUNTINFO);
		mUsername.setTextSize(mTextSizedp - 4);

		mUsername.setSingleLine(true);
		RelativeLayout.LayoutParams userNameP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.75f),
				(int) (ShowConstant.displayHeight * 0.06875f));

		userNameP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		userNameP.setMargins((int) (ShowConstant.displayWidth * 0.2),
				(int) (ShowConstant.displayWidth * 0.071),
				(int) (ShowConstant.displayWidth * 0.0468),
				0);
		mUsername.setLayoutParams(userNameP);
		// Returning false leaves the keyboard's editor action to the default handling.
		mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return false;
			}

		});

		mPassword = (EditText) findViewById(R.id.password);
		mPassword.setTextSize(mTextSizedp - 4);
		mPassword.setSingleLine(true);
		// Combining the class and password variation makes the field mask its text.
		mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
		RelativeLayout.LayoutParams passwordP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.75f + 0.5f),
				(int) (ShowConstant.displayHeight * 0.06875f + 0.5f));

		passwordP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		passwordP.addRule(RelativeLayout.BELOW, ID_ACCOUNTINFO);

		passwordP.setMargins((int) (ShowConstant.displayWidth * 0.2),
				(int) (ShowConstant.displayWidth * 0.04125),
				(int) (ShowConstant.displayWidth * 0.0468),
				 0);
		mPassword.setLayoutParams(passwordP);

		ImageView login_phone = (ImageView) findViewById(R.id.login_phone);
		login_phone.setId(ID_LOGIN);

		RelativeLayout.LayoutParams loginP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.95f),
				(int) (ShowConstant.displayWidth * 0.15f));

		loginP.addRule(RelativeLayout.BELOW, ID_USERINPUTLOT);
		loginP.addRule(RelativeLayout.CENTER_HORIZONTAL);

		loginP.setMargins(0, (int) (ShowConstant.displayWidth * 0.0268f), 0, 0);
		login_phone.setLayoutParams(loginP);
		login_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Network is checked first, so an offline tap never reaches the field checks.
				if (!isWiFiActive()) {
					alert("无法连接到网络，请稍后再试");
				} else {
					mUserId = mUsername.getText().toString();
					final String userPwd = mPassword.getText().toString();
					// Spaces are removed before the empty test, so "   " counts as empty and shows
					// the alert.
					if ((mUserId.replaceAll(" ", "")).trim().equals("")) {
						alert("账号不能为空");

					} else if ((userPwd.replaceAll(" ", "")).trim().equals("")) {
						alert("密码不能为空");
					} else {

						String check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
						Pattern regex = Pattern.compile(check);
						Matcher matcher = regex.matcher(mUserId);
						boolean isMatched = matcher.matches();
						if (!isMatched) {
							alert("账号输入错误");
						} else {
							mProgressDialog = showProgressDialog("正在使用账号"
									+ mUserId + "登录......");

							try {
								// Before logging in, download rows with _Status 0 or 1 are set to
								// 5; a failure here is printed and login continues.
								DBFactory dbFactory = new DBFactory(
										SDCardUtil.APP_FORDER_PATH
												+ "/data/ebook2.data");
								String sql = "update T_Reader_Space_Download set _Status = 5 where _Status in (0,1)";
								dbFactory.executeUpdate(sql);
								dbFactory.close();
							} catch (Exception e) {
								e.printStackTrace();
							}

							System.gc();

							// Network calls run on this thread, and the result reaches the UI only
							// through mhandler.
							new Thread(new Runnable() {
								@Override
								public void run() {

									LogininAction loact = new LogininAction(
											getBaseContext());
									Bundle req = new Bundle();
									req.putString("userId", mUserId);
									req.putString("userPassword", userPwd);
									req.putString("permision",
											"zalvanor.permission.GuiderActivity");
									req.putInt("actionCode", 1);
									ActionResult loginResult = loact
											.doAction(req);

									BuyBookRecordAction bookAction = new BuyBookRecordAction(
											getBaseContext());
									Bundle bundle = new Bundle();
									bundle.putInt("_nextStartID", 0);
									bundle.putInt("_nextCount", 1000);
									// The count is fetched whatever the login result, so
									// mBookcount is set before the message is sent.
									mBookcount = bookAction.getBookCount(bundle);

									// The server's return code becomes msg.what, which selects the
									// case in mhandler.
									Message logMsg = mhandler
											.obtainMessage(loginResult.returnCode);
									mhandler.sendMessage(logMsg);
								}
							}, "loadhomeBook").start();
						}
					}

				}
			}
		});

		ImageView register = (ImageView) findViewById(R.id.register);
		RelativeLayout.LayoutParams registerP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.95f),
				(int) (ShowConstant.displayWidth * 0.15f));

		registerP.setMargins(0, (int) (ShowConstant.displayWidth * 0.0268f), 0,
				0);
		registerP.addRule(RelativeLayout.BELOW, ID_LOGIN);
		registerP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		register.setLayoutParams(registerP);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundleReq = new Bundle();
				bundleReq.putSerializable("activityName", AccountUIActivity.class);
				startActivityProcess(UserRegisteActivity.class, bundleReq);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.stay_here);
			}
		});

		TextView account_bottom_text = (TextView) findViewById(R.id.account_bottom_text);
		account_bottom_text.setTextSize(mTextSizedp - 7);
	}

	/**
	 * Runs on the main thread and finishes a login attempt; every case dismisses the progress
	 * dialog shown before the thread started.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Updates the in-memory reader, shows the logged-in view with the count, hides the
			// form and clears both fields.
			case 0: // login succeeded
				mReader.userId = mUserId;
				mProgressDialog.dismiss();
				ViewStub haveLogin = (ViewStub) findViewById(R.id.account_info_havelogin);
				// A stub that can still be found means the logged-in view has never been inflated;
				// otherwise the existing one is made visible and its id text replaced.
				if (haveLogin != null) {
					initHaveLogin();
					((TextView) AccountUIActivity.this
							.findViewById(R.id.logined_account))
							.setText("已购图书 " + mBookcount + " 本");
				} else {
					LinearLayout haveLoginLayout = (LinearLayout) findViewById(R.id.account_haveloginlayout);
					haveLoginLayout.setVisibility(View.VISIBLE);
					mLoginaccountdata.setText(mUserId);
					((TextView) AccountUIActivity.this
							.findViewById(R.id.logined_account))
							.setText("已购图书 " + mBookcount + " 本");
				}

				((RelativeLayout) findViewById(R.id.changeaccount_layout))
						.setVisibility(View.GONE);
				Toast.makeText(AccountUIActivity.this, "登陆成功",
						Toast.LENGTH_SHORT).show();
				
				mUsername.setText("");
				mPassword.setText("");
				break;
			// Only the password is cleared, so the account can be corrected and resubmitted.
			case 1: // wrong account or password
				mPassword.setText("");
				mProgressDialog.dismiss();
				alert("账户或密码错误！请重新输入");
				break;
			// Every other return code is treated as a general failure.
			default:
				mPassword.setText("");
				mProgressDialog.dismiss();
				alert("登录失败！请稍后再试");
				break;
			}
		}
	};

	/**
	 * Finishes this screen and opens MyTabController with TAB set to 111, sliding out to the
	 * right.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 111);
		startActivityProcess(MyTabController.class, bundle);
		AccountUIActivity.this.overridePendingTransition(R.anim.stay_here,
				R.anim.slide_out_right);
	}

	/**
	 * Finishing on stop means the screen is rebuilt from onCreate each time it is opened, never
	 * resumed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		this.finish();
	}

	/**
	 * Unregisters the receiver if one is set, then recycles both bitmaps; any failure, such as a
	 * soft reference already cleared, is caught and printed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mAction != null) {
				unregisterReceiver(mAction);
				mAction = null;
			}

			mBitmapSort.get().recycle();
			mBitmapSort.clear();
			mBitmapSort = null;

			mBitmapLogo.get().recycle();
			mBitmapLogo.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
