/*
 * Runs the extraction-code screen. onCreate sizes each view as a fraction of the display, the
 * confirm button lists the books a code contains, and the import button redeems the code. Each
 * request runs on its own thread, which posts the action's returnCode as Message.what to a
 * Handler. Those Handlers are created with the activity and run on the main thread, where codes
 * become alerts, a toast or a filled grid. becQueryBookResult is written by the query thread
 * before its message is sent and read by queryBookHandler afterwards. Both exits go to
 * MyTabController with TAB 111.
 */
package com.zalvanor.android.bec;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ShowConstant;

public class BecActivity extends EbookActivity {
	
	/**
	 * Shared with BecBooItemAdapter, which divides the display width times this ratio by three to
	 * size each grid cell.
	 */
	public static float showWidthRote=0.879f;
	
	/**
	 * These ids are given to views with setId at runtime, so RelativeLayout rules such as BELOW
	 * ID_ACCOUNT can refer to those views by these values.
	 */
	private final int ID_ACCOUNTDATA=1;
	
	private final int ID_ACCOUNT=2;
	
	private final int ID_CHANGEACC=3;

	private final int ID_LOGIN=5;
	
	private final int ID_REGIST=6;
	
	private final int ID_SHOWAREALAYOUT=8;
	
	private EditText loginaccountdata;
	
	private TextView bookcountTv;
	
	public static final String KEY_RETURN_ACTIVITY_CLASS = "";
	
	private String lastUserID;
	
	private Reader reader=null;
	
	private RelativeLayout titleLayout;
	
	private ImageView confirmBtn=null;
	
	private GridView booklist_gv;
	
	private float textSizedp;
	
	/**
	 * Set false when a redeem thread starts running and true when it ends; balidationVec starts a
	 * thread only while it is true.
	 */
	private boolean isBalidationVecFinish=true;
	
	/**
	 * Same pattern for the query thread started by queryBook.
	 */
	private boolean isqueryBookFinish=true;
	
	private Thread balidationVecThread;
	
	private Thread queryBookThread;
	
	private ProgressDialog loadDialog;
	
	/**
	 * Written on the queryBook thread and read in queryBookHandler once the result message
	 * arrives.
	 */
	private ActionResult becQueryBookResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bec_main);
		
		// Any exception here is only printed, so views after the failing step keep their XML
		// settings and may get no click listener. For example, a null reader ends setup before any
		// view is sized.
		try {
			
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Base text size; the views below subtract fixed amounts from it.
			textSizedp = ShowConstant.adjustFontSize(
					ShowConstant.displayWidth, ShowConstant.displayHeight);
	
			reader=new SDCardUtil().getLatestLoginReader();
			lastUserID=reader.userId;
			
			/* ********* 标题 ************* */
			titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
			// Sizes round to nearest by adding 0.5 before the int cast: with displayHeight 1280,
			// 1280 × 0.0875 + 0.5 = 112.5, giving a 112-pixel title bar.
			LayoutParams titleLP = new LayoutParams(LayoutParams.FILL_PARENT, // 宽
					(int) ( ShowConstant.displayHeight  * 0.0875f + 0.5f)); // 高
			titleLayout.setLayoutParams(titleLP);

			// 返回按钮
			MyButton returnBack = (MyButton) findViewById(R.id.account_back);
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.222f), (int) ( ShowConstant.displayHeight * 0.0875f + 0.5f));
			l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			returnBack.setLayoutParams(l_shouye);
			returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0,
					0);
			returnBack.setText("书房");
			// Goes back to the tab screen with TAB 111, the same navigation onBackPressed
			// performs.
			returnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("TAB", 111);
					startActivityProcess(MyTabController.class, bundle);
					overridePendingTransition(R.anim.stay_here,
							R.anim.slide_out_right);
				}
			});
			
			// 标题
			TextView rank_title = (TextView) findViewById(R.id.account_info_title);
			RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
					(int) ( ShowConstant.displayWidth  * 0.666666f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
			rank_title.setLayoutParams(raTiP);
			rank_title.setText("图书提取码");
			rank_title.setTextSize(textSizedp);

			/** *********** 已登录账户 *********** */
			RelativeLayout loginedaccount_layout = (RelativeLayout) findViewById(R.id.loginedaccount_layout);
			LayoutParams loginedAccLP = new LayoutParams(LayoutParams.FILL_PARENT, // 宽
					(int)(ShowConstant.displayHeight * 0.180f + 0.5f)); // 高
			loginedaccount_layout.setLayoutParams(loginedAccLP);
			
			TextView loginaccount = (TextView) loginedaccount_layout.findViewById(R.id.logined_account);
			loginaccount.setText("使用账户:"+lastUserID);
			loginaccount.setTextSize(textSizedp-4f);
			loginaccount.setTextColor(0xff000000);
			loginaccount.setGravity(Gravity.TOP);
			loginaccount.setId(ID_ACCOUNT);
			// Width uses showWidthRote: with displayWidth 720, 720 × 0.879 + 0.5 = 633.38, so 633
			// pixels, shared by the account label, code row and book count.
			RelativeLayout.LayoutParams loginAccP = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth * showWidthRote + 0.5f), (int)( ShowConstant.displayHeight * 0.065f + 0.5f));
			loginAccP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			loginAccP.setMargins(0, (int) (ShowConstant.displayHeight * 0.025f + 0.5f), 0, 0);
			loginaccount.setLayoutParams(loginAccP);
	
	
			//ID_SHOWAREALAYOUT
			RelativeLayout showaccount_layout = (RelativeLayout) loginedaccount_layout.findViewById(R.id.showaccount_layout);
			showaccount_layout.setId(ID_SHOWAREALAYOUT);
			RelativeLayout.LayoutParams showAccLP = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth * showWidthRote + 0.5f), (int)( ShowConstant.displayHeight * 0.06875f + 0.5f));
			// Places the code row under the account label through the runtime id ID_ACCOUNT.
			showAccLP.addRule(RelativeLayout.BELOW, ID_ACCOUNT);
			showAccLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			showaccount_layout.setLayoutParams(showAccLP);
			
	
	
			loginaccountdata= (EditText) showaccount_layout.findViewById(R.id.logined_accountdata);
			loginaccountdata.setId(ID_ACCOUNTDATA);
			loginaccountdata.setGravity(Gravity.CENTER_VERTICAL);
			loginaccountdata.setTextSize(textSizedp-6f);
			RelativeLayout.LayoutParams loginAcDaP = new RelativeLayout.LayoutParams(
					(int)( ShowConstant.displayWidth * 0.7206f), (int)(ShowConstant.displayWidth * 0.1093f));
			loginAcDaP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// These margins are raw pixels, not scaled from the display like the other sizes.
			loginAcDaP.setMargins(0, 5, 1, 5);
			loginaccountdata.setLayoutParams(loginAcDaP);
							
			
			confirmBtn = (ImageView) showaccount_layout.findViewById(R.id.bec_confirm_btn);
			RelativeLayout.LayoutParams button_P = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth * 0.1656f), (int)(ShowConstant.displayWidth * 0.1031));
			button_P.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			button_P.addRule(RelativeLayout.CENTER_VERTICAL);
			// RIGHT_OF depends on loginaccountdata carrying ID_ACCOUNTDATA, which is set above.
			button_P.addRule(RelativeLayout.RIGHT_OF, ID_ACCOUNTDATA);
			confirmBtn.setLayoutParams(button_P);
			confirmBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// When isWiFiActive() is false, the network alert shows and no request is
					// made.
					if(!isWiFiActive()){
						alert("无法连接到网络，请稍后再试");
						return;
					}
					String decStr=loginaccountdata.getText().toString();
					// Only an all-blank entry is rejected; queryBook later reads the untrimmed
					// field text itself.
					if(!decStr.trim().equals("")){
						queryBook(BecActivity.this);
					}else{
						alert("提取码不能为空");
					}
					
				}
				
			});
			
			/** *********** 书籍数量 *********** */
			RelativeLayout changeaccL = (RelativeLayout) findViewById(R.id.changeaccount_layout);
			LayoutParams changeaccLP = new LayoutParams(LayoutParams.FILL_PARENT, // 宽
					LayoutParams.WRAP_CONTENT); // 高
			changeaccL.setLayoutParams(changeaccLP);
			
			bookcountTv = (TextView) changeaccL.findViewById(R.id.bookcount_tv);
			bookcountTv.setTextSize(textSizedp-5f);
			bookcountTv.setTextColor(0xff000000);
			bookcountTv.setGravity(Gravity.CENTER_VERTICAL);
			bookcountTv.setId(ID_CHANGEACC);
			RelativeLayout.LayoutParams bookcountTvP = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth * showWidthRote + 0.5f), (int)( ShowConstant.displayHeight * 0.08375f + 0.5f));
			bookcountTvP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			bookcountTv.setLayoutParams(bookcountTvP);
			
			booklist_gv=(GridView)findViewById(R.id.booklist_gv);
			booklist_gv.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去除点击效果
			booklist_gv.setGravity(Gravity.CENTER_HORIZONTAL);
			RelativeLayout.LayoutParams booklistSvP = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int)(ShowConstant.displayHeight * 0.4875f + 0.5f));
			// The grid sits under the book count through ID_CHANGEACC, set on bookcountTv.
			booklistSvP.addRule(RelativeLayout.BELOW, ID_CHANGEACC);
			booklistSvP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			booklist_gv.setLayoutParams(booklistSvP);
			
			
			ImageView importBtn = (ImageView)findViewById(R.id.bec_import_btn);
			importBtn.setId(ID_REGIST);
			RelativeLayout.LayoutParams registerP = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth * 0.8875f + 0.5f), (int)( ShowConstant.displayHeight * 0.07875f + 0.5f));
			registerP.addRule(RelativeLayout.BELOW, ID_LOGIN);
			registerP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			importBtn.setLayoutParams(registerP);
			importBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					if(!isWiFiActive()){
						alert("无法连接到网络，请稍后再试");
						return;
					}
					String decStr=loginaccountdata.getText().toString();
					if(!decStr.trim().equals("")){
						// Passes the untrimmed field text as the code to redeem.
						balidationVec(BecActivity.this,loginaccountdata.getText().toString());
					}else{
						alert("提取码不能为空");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redeems becStr on a background thread. While a previous redeem is still running, the call
	 * does nothing and gives the user no feedback.
	 */
	private  void balidationVec(final Context context,final String becStr) {
		if (isBalidationVecFinish) {
			balidationVecThread= new Thread(new Runnable() {
				@Override
				public void run() {
					isBalidationVecFinish = false;

					// The call waits for the server reply. BecAction.doAction ignores its Bundle,
					// so null is passed.
					ActionResult becResult = new BecAction(context,becStr).doAction(null);
					if (becResult.returnCode != 0) {
						MyLog.e(BecActivity.class.getName(), "提取码验证失败： "
								+ becResult.returnMessage);
					}

					// obtainMessage(what) stores the return code in msg.what, which
					// balidationVecHandler switches on; the flag is reset only after sending.
					Message logMsg = balidationVecHandler.obtainMessage(becResult.returnCode);
					balidationVecHandler.sendMessage(logMsg);

					isBalidationVecFinish = true;
				}
			}, "balidationVec");

			balidationVecThread.start();
		}
	}
	
	private void queryBook(final Context context) {
		// The dialog is opened before the busy check; queryBookHandler dismisses it when the
		// result message arrives.
		loadDialog = showProgressDialog("数据加载中...");
		if (isqueryBookFinish) {
			queryBookThread= new Thread(new Runnable() {
				@Override
				public void run() {
					isqueryBookFinish = false;

					BecQueryBookAction becQueryBookAction = new BecQueryBookAction(context,loginaccountdata.getText().toString());
					Bundle bundle=new Bundle();
					// Requests start id 0 and count 30 under the _nextStartID and _nextCount keys.
					bundle.putInt("_nextStartID", 0);
					bundle.putInt("_nextCount", 30);
					// The result is stored in the field before the message is sent, so the handler
					// can read it when case 0 runs.
					becQueryBookResult = becQueryBookAction.doAction(bundle);
					if (becQueryBookResult.returnCode != 0) {
						MyLog.e(BecActivity.class.getName(), "查询书籍失败： "
								+ becQueryBookResult.returnMessage);
					}
					
					Message logMsg = queryBookHandler.obtainMessage(becQueryBookResult.returnCode);
					queryBookHandler.sendMessage(logMsg);
					isqueryBookFinish = true;
				}
			}, "queryBook");
			queryBookThread.start();
		}
	}
	
	/**
	 * Runs on the main thread with msg.what as the redeem return code. -1 and any unlisted code
	 * show the network alert, 20 and 21 show code errors, and 0 shows a success toast.
	 */
	private Handler balidationVecHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				alert("无法连接到网络，请稍后再试");
				break;
			case 20:
				alert("提取码错误");
				break;
			case 21:
				alert("提取码已使用");
				break;
			case 0:
				Toast.makeText(BecActivity.this, "导入成功\n请到已购图书中进行下载阅读", Toast.LENGTH_SHORT).show();
				break;
			default:
				alert("无法连接到网络，请稍后再试");
				break;
			}
		}

	};
	
	
	/**
	 * Same mapping as balidationVecHandler plus code 22. It first dismisses loadDialog, which
	 * queryBook set before starting the thread.
	 */
	private Handler queryBookHandler = new Handler() {
		public void handleMessage(Message msg) {
			loadDialog.dismiss();
			switch (msg.what) {
			case -1:
				alert("无法连接到网络，请稍后再试");
				break;
			case 20:
				alert("提取码错误");
				break;
			case 21:
				alert("提取码已使用");
				break;
			case 22:
				alert("提取码使用出错，请重试");
				break;
			case 0:
				// On success, the count text uses the size of becQueryBookResult.ActionData. The
				// grid gets a new adapter only when that list is non-empty, so an empty result
				// leaves any earlier grid contents showing.
				bookcountTv.setText("提取码内含"+becQueryBookResult.ActionData.size()+"书");
				
				if(becQueryBookResult.ActionData!=null && becQueryBookResult.ActionData.size()>0){
					BecBooItemAdapter becBooItemAdapter=new BecBooItemAdapter(getBaseContext(),becQueryBookResult.ActionData,ShowConstant.displayWidth,ShowConstant.displayHeight,textSizedp);
					booklist_gv.setAdapter(becBooItemAdapter);
				}
				
				
				break;
			default:
				alert("无法连接到网络，请稍后再试");
				break;
			}
		}

	};
	
	/**
	 * super.onBackPressed() runs first, then the tab screen is started with TAB 111 and the
	 * slide-out animation.
	 */
	@Override
	public void  onBackPressed() {
		super.onBackPressed();
		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 111);
		startActivityProcess(MyTabController.class, bundle);
		overridePendingTransition(R.anim.stay_here,
				R.anim.slide_out_right);
	}
	
}
