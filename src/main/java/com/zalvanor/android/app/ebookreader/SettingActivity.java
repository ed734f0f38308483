/*
 * Builds the reader's settings screen and keeps three on/off preferences in the Basic_Params table
 * of the system database: auto screen lock, 3G download and push messages. Row sizes come from
 * ShowConstant's display dimensions. onCreate calls initView, which lays out the rows and then
 * calls initCheckBox to load each preference into a boolean field and set the checkboxes and
 * subtitles from it. A missing preference gets a '0' row inserted. Later, clicks go through
 * onClick: toggle boxes call lockOrThreeG or setTuisong with the negated field, while the other
 * rows open further screens.
 */
package com.zalvanor.android.app.ebookreader;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.mivizo.android.common.DBFactory;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ShowConstant;

import java.util.Map;

public class SettingActivity extends EbookActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Mirrors the 'isLock' row and is true when it holds '1'; the screen-light checkbox shows the
     * inverse and is checked while auto-lock is off.
     */
    private boolean mIsAutoLock = false;
    /**
     * Mirrors the 'gPermit' row; its checkbox shows the value directly.
     */
    private boolean mGDownload = false;
    /**
     * Mirrors the 'push' row; changing it through setTuisong also starts or stops PushManager.
     */
    private boolean mPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        initView();
    }

    private void initView() {
        initTitle();
        // Sizes scale with the screen: on a 720x1280 display the padding is (int)(720*0.05)=36, a
        // row is (int)(1280*0.12)=153 and each text line is (int)(1280*0.06)=76, so two text lines
        // nearly fill one row.
        int screenPadding = (int)(ShowConstant.displayWidth*0.05);
        int settingItemHeight = (int)(ShowConstant.displayHeight*0.12);
        int settingItemTextLineHeight = (int)(ShowConstant.displayHeight*0.06);
        // Subtitles are two units smaller than headings, and both derive from the inherited base
        // size mTextSizedp.
        float mainTextSize = mTextSizedp-3f;
        float littleTextSize =mTextSizedp-5f;
        
        TextView screenlightup = (TextView) findViewById(R.id.setting_screenlightup);
        // The existing LayoutParams are changed in place, which takes effect because this runs in
        // onCreate before the first layout pass.
        screenlightup.getLayoutParams().height=settingItemTextLineHeight;
        screenlightup.setTextSize(mainTextSize);
        
        TextView screenlightdown = (TextView) findViewById(R.id.setting_screenlightdown);
        screenlightdown.setTextSize(littleTextSize);
        screenlightdown.getLayoutParams().height=settingItemTextLineHeight;
        
        RelativeLayout screenLight = (RelativeLayout) findViewById(R.id.setting_screenlight_layout);
        screenLight.getLayoutParams().height=settingItemHeight;
        screenLight.setPadding(screenPadding, 0, screenPadding, 0);
        // Both the row and its checkbox report clicks to onClick, but only the checkbox id has a
        // case there, so only the checkbox toggles the preference.
        screenLight.setOnClickListener(this);
        
        CheckBox setting_ScreenLight_Check = (CheckBox) findViewById(R.id.setting_screenlight_turn);
        // Checkbox size follows screen width only: 720 px gives (int)(720*0.1718)=123 wide by
        // (int)(720*0.1062)=76 high.
        setting_ScreenLight_Check.getLayoutParams().width=(int)(ShowConstant.displayWidth*0.1718);
        setting_ScreenLight_Check.getLayoutParams().height=(int)(ShowConstant.displayWidth*0.1062);
        setting_ScreenLight_Check.setOnClickListener(this);
        
        
        TextView setting_3G_txtup = (TextView) findViewById(R.id.setting_3G_txtup);
        setting_3G_txtup.setTextSize(mainTextSize);
        setting_3G_txtup.getLayoutParams().height=settingItemTextLineHeight;
        
        TextView setting_3G_txtdown = (TextView) findViewById(R.id.setting_3G_txtdown);
        setting_3G_txtdown.setTextSize(littleTextSize);
        setting_3G_txtdown.getLayoutParams().height=settingItemTextLineHeight;
        
        RelativeLayout setting_3g = (RelativeLayout) findViewById(R.id.setting_3G_layout);
        setting_3g.getLayoutParams().height=settingItemHeight;
        setting_3g.setPadding(screenPadding, 0, screenPadding, 0);
        setting_3g.setGravity(Gravity.CENTER_HORIZONTAL);
        
        CheckBox setting_3G_Check = (CheckBox) findViewById(R.id.setting_3G_turn);
        setting_3G_Check.getLayoutParams().width=(int)(ShowConstant.displayWidth*0.1718);
        setting_3G_Check.getLayoutParams().height=(int)(ShowConstant.displayWidth*0.1062);
        // Checked as a default; initCheckBox overwrites it with the stored value unless reading
        // fails first.
        setting_3G_Check.setChecked(true);
        setting_3G_Check.setOnClickListener(this);
        
        TextView setting_tuisong_txttop = (TextView) findViewById(R.id.setting_tuisong_txttop);
        setting_tuisong_txttop.setTextSize(mainTextSize);
        setting_tuisong_txttop.getLayoutParams().height=settingItemTextLineHeight;
        
        TextView setting_tuisong_txtdown = (TextView) findViewById(R.id.setting_tuisong_txtdown);
        setting_tuisong_txtdown.setTextSize(littleTextSize);
        setting_tuisong_txtdown.getLayoutParams().height=settingItemTextLineHeight;
        
        RelativeLayout tuisong = (RelativeLayout) findViewById(R.id.setting_tuisong_layout);
        // This row keeps its XML height and registers no click listener, so only its checkbox
        // below reacts.
        tuisong.setPadding(screenPadding, 0, screenPadding, 0);
        
        CheckBox setting_tuisong_Check = (CheckBox) findViewById(R.id.setting_tuisong_turn);
        setting_tuisong_Check.getLayoutParams().width=(int)(ShowConstant.displayWidth*0.1718);
        setting_tuisong_Check.getLayoutParams().height=(int)(ShowConstant.displayWidth*0.1062);
        setting_tuisong_Check.setChecked(true);
        setting_tuisong_Check.setOnClickListener(this);
        
        TextView setting_weibo_textup = (TextView) findViewById(R.id.setting_weibo_textup);
        setting_weibo_textup.setTextSize(mainTextSize);
        setting_weibo_textup.getLayoutParams().height=settingItemTextLineHeight;
        
        TextView setting_weibo_textdown = (TextView) findViewById(R.id.setting_weibo_textdown);
        setting_weibo_textdown.setTextSize(littleTextSize);
        setting_weibo_textdown.getLayoutParams().height=settingItemTextLineHeight;
        
        // The binding row is not resized; it only receives clicks, which open the binding screen.
        findViewById(R.id.setting_weibo_layout).setOnClickListener(this);
        
        TextView setting_help_textup = (TextView) findViewById(R.id.setting_help_textup);
        setting_help_textup.setTextSize(mainTextSize);
        setting_help_textup.getLayoutParams().height=settingItemTextLineHeight;
        
        TextView setting_help_textdown = (TextView) findViewById(R.id.setting_help_textdown);
        setting_help_textdown.setTextSize(littleTextSize);
        setting_help_textdown.getLayoutParams().height=settingItemTextLineHeight;
        
        RelativeLayout help = (RelativeLayout) findViewById(R.id.setting_help_layout);
        help.getLayoutParams().height=settingItemHeight;
        help.setPadding(screenPadding, 0, screenPadding, 0);
        help.setOnClickListener(this);
        
        TextView setting_about_txtup = (TextView) findViewById(R.id.setting_about_txtup);
        setting_about_txtup.setTextSize(mainTextSize);
        RelativeLayout about = (RelativeLayout) findViewById(R.id.setting_about_);
        about.getLayoutParams().height=settingItemHeight;
        about.setPadding(screenPadding, 0, screenPadding, 0);
        about.setOnClickListener(this);
        
        // Must run after every checkbox and subtitle above has been found, since it sets their
        // checked state and text.
        initCheckBox(setting_ScreenLight_Check,setting_3G_Check,setting_tuisong_Check);
    }

    /**
     * Reads the preferences through one DBFactory, in the order lock, 3G, push. A stored '1' sets
     * the field true and '0' sets it false; any other value leaves the field unchanged. A null map
     * or null value leads to inserting a '0' row, which the UPDATE statements in lockOrThreeG and
     * setTuisong later need in order to change anything. If any step throws, the database is
     * closed and the checkboxes not yet reached keep their state from initView.
     */
    private void initCheckBox(CheckBox setting_ScreenLight_Check,CheckBox setting_3G_Check,CheckBox setting_tuisong_Check) {
        DBFactory sysFactory = null;
        try {
            
            sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
            String lockSql = "select _Value from Basic_Params where _ID='isLock'";
            Map<String, Object> lockMap = sysFactory.queryMap(lockSql);
            if (lockMap != null && lockMap.get("_VALUE") != null) {
                if (lockMap.get("_VALUE").equals("0")) {
                    mIsAutoLock = false;
                } else if (lockMap.get("_VALUE").equals("1")) {
                    mIsAutoLock = true;
                }
            }
            else {
                lockSql = "insert into Basic_Params(_ID,_Value) values ('isLock','0')";
                sysFactory.executeUpdate(lockSql);
            }
            // Inverted mapping: stored '0' gives mIsAutoLock false, and the box is checked.
            setting_ScreenLight_Check.setChecked(!mIsAutoLock);
            
            String gSql = "select _Value from Basic_Params where _ID='gPermit'";
            Map<String, Object> gMap = sysFactory.queryMap(gSql);
            if (gMap != null && gMap.get("_VALUE") != null) {
                if (gMap.get("_VALUE").equals("0")) {
                    mGDownload= false;
                } else if (gMap.get("_VALUE").equals("1")) {
                	mGDownload = true;
                }
            }
            else {
                gSql = "insert into Basic_Params(_ID,_Value) values ('gPermit','0')";
                sysFactory.executeUpdate(gSql);
            }
            setting_3G_Check.setChecked(mGDownload);
            
            // Subtitles follow the stored value rather than the checkbox, using the same strings
            // that lockOrThreeG sets on each toggle.
            if(mGDownload)
        		((TextView) findViewById(R.id.setting_3G_txtdown)).setText(getResources().getString(R.string.setting_3gopen));
        	else
        		((TextView) findViewById(R.id.setting_3G_txtdown)).setText(getResources().getString(R.string.setting_3gclose));
            
            // Auto-lock off shows the 'open' screen-light text; lockOrThreeG uses the same
            // mapping.
            if (!mIsAutoLock) {
                ((TextView) findViewById(R.id.setting_screenlightdown)).setText(getResources().getString(R.string.setting_screenlightopen));
            } else {
                ((TextView) findViewById(R.id.setting_screenlightdown)).setText(getResources().getString(R.string.setting_screenlightclose));
            }
            
            String pushSql = "select _Value from Basic_Params where _ID='push'";
            Map<String, Object> pushMap = sysFactory.queryMap(pushSql);
            if (pushMap != null && pushMap.get("_VALUE") != null) {
                if (pushMap.get("_VALUE").equals("0")) {
                	mPush= false;
                } else if (pushMap.get("_VALUE").equals("1")) {
                	mPush = true;
                }
            }
            else {
                gSql = "insert into Basic_Params(_ID,_Value) values ('push','0')";
                sysFactory.executeUpdate(gSql);
            }
            sysFactory.close();
            setting_tuisong_Check.setChecked(mPush);
            
        } catch (Exception e) {
            if (sysFactory != null) {
                sysFactory.close();
            }
        }
    }

    /**
     * Gives the title bar 8.75% of the screen height, rounded to nearest by adding 0.5, so a 1000
     * px tall screen gives (int)(87.5+0.5)=88. The back button takes 22% of the width at the left.
     * The title text fills the bar, but its height is truncated without the 0.5, so on that screen
     * it is 87.
     */
    private void initTitle() {
        RelativeLayout setting_title_layout = (RelativeLayout) findViewById(R.id.setting_title_layout);
        LinearLayout.LayoutParams pubclassbook_titleLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
        setting_title_layout.setLayoutParams(pubclassbook_titleLP);

        MyButton returnBack = (MyButton) findViewById(R.id.rtn);
        RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams((int) (ShowConstant.displayWidth * 0.22f), (int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
        l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
        returnBack.setLayoutParams(l_shouye);
        returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
        returnBack.setText("书房");
        returnBack.setOnClickListener(this);

        TextView setting_title = (TextView) findViewById(R.id.setting_title);
        setting_title.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams l_import_title = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) (ShowConstant.displayHeight * 0.0875f));
        setting_title.setText("设置");
        setting_title.setTextSize(mTextSizedp);
        setting_title.setTextColor(Color.parseColor("#3D3D3D"));
        setting_title.setLayoutParams(l_import_title);
    }

    /**
     * strName selects the preference, either 'lockScreen' or 'download3G'; null or any other name
     * writes nothing but still opens and closes the database. CheckState is the new value; onClick
     * passes the negated field, so each click flips it. Each branch sets the field, updates the
     * existing row to '1' or '0', shows a toast and changes the subtitle.
     */
    public void lockOrThreeG(String strName,
			boolean CheckState) {
		DBFactory sysFactory = null;
        try{
		sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
        if (strName != null && strName.equals("lockScreen") && CheckState){
            mIsAutoLock = CheckState;
            String sql = "update Basic_Params set _Value='1' where _ID='isLock'";
            sysFactory.executeUpdate(sql);
            // Enabling auto-lock shows the 'close' screen-light subtitle, matching the inverted
            // mapping used in initCheckBox.
            Toast.makeText(this, "允许自动锁屏", Toast.LENGTH_SHORT).show();
            ((TextView) findViewById(R.id.setting_screenlightdown)).setText(getResources().getString(R.string.setting_screenlightclose));
        }
        else if(strName != null && strName.equals("lockScreen") && !CheckState){
        	mIsAutoLock = CheckState;
        	String sql = "update Basic_Params set _Value='0' where _ID='isLock'";
        	sysFactory.executeUpdate(sql);
        	Toast.makeText(this, "禁止自动锁屏", Toast.LENGTH_SHORT).show();
        	 ((TextView) findViewById(R.id.setting_screenlightdown)).setText(getResources().getString(R.string.setting_screenlightopen));
        }
        
        if (strName != null && strName.equals("download3G") && CheckState){
            mGDownload = CheckState;
            Toast.makeText(this, "允许3G网络下载", Toast.LENGTH_SHORT).show();
            String sql = "update Basic_Params set _Value='1' where _ID='gPermit'";
            sysFactory.executeUpdate(sql);
            ((TextView) findViewById(R.id.setting_3G_txtdown)).setText(getResources().getString(R.string.setting_3gopen));
        }
        else if(strName != null && strName.equals("download3G") && !CheckState){
        	mGDownload = CheckState;
        	String sql = "update Basic_Params set _Value='0' where _ID='gPermit'";
        	sysFactory.executeUpdate(sql);
            Toast.makeText(this, "禁止3G网络下载", Toast.LENGTH_SHORT).show();
            ((TextView) findViewById(R.id.setting_3G_txtdown)).setText(getResources().getString(R.string.setting_3gclose));
        }
        sysFactory.close();
        }catch (Exception e) {
            if (sysFactory != null) {
                sysFactory.close();
            }
        }
	}
	
	/**
	 * Follows the same pattern as lockOrThreeG for the 'push' row and also drives the push
	 * service. Turning on calls startWork only when push is not already enabled, and turning off
	 * calls stopWork only when it is. An exception closes the database and skips the remaining
	 * steps, and mPush may already hold the new value by then.
	 */
	private void setTuisong(boolean CheckState) {
        DBFactory sysFactory = null;
        try {
        sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
        if (CheckState) {
            mPush = CheckState;
            Toast.makeText(this, "允许推送消息", Toast.LENGTH_SHORT).show();
            String sql = "update Basic_Params set _Value='1' where _ID='push'";
            sysFactory.executeUpdate(sql);
            ((TextView) findViewById(R.id.setting_tuisong_txtdown)).setText(getResources().getString(R.string.setting_tuisongopen));
            
            if (!PushManager.isPushEnabled(getApplicationContext())) {
				// login type 0: log in with the API key
				PushManager.startWork(getApplicationContext(),
						0,
						"YOUR_PUSH_API_KEY");
			}
            
        } else {
        	mPush = CheckState;
            String sql = "update Basic_Params set _Value='0' where _ID='push'";
            sysFactory.executeUpdate(sql);
            Toast.makeText(this, "禁止推送消息", Toast.LENGTH_SHORT).show();
            ((TextView) findViewById(R.id.setting_tuisong_txtdown)).setText(getResources().getString(R.string.setting_tuisongclose));
            
            if (PushManager.isPushEnabled(getApplicationContext())) {
				PushManager.stopWork(getApplicationContext());
			}
            
        }
        sysFactory.close();
        }catch (Exception e) {
            if (sysFactory != null) {
                sysFactory.close();
            }
        }
    }

    /**
     * After the default back handling, explicitly starts the tab controller with a 'TAB' extra of
     * 111 and a slide-out-right transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Bundle bundle = new Bundle();
        bundle.putInt("TAB", 111);
        this.startActivityProcess(MyTabController.class, bundle);
        overridePendingTransition(R.anim.stay_here,
				R.anim.slide_out_right);
    }

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * Toggle ids pass the negated field rather than reading the checkbox, so the fields decide
	 * each new value. The weibo, help and about rows open their screens with a push-left-in
	 * transition, and ids with no case, such as the screen-light row, do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rtn:
			onBackPressed();
			break;
		case R.id.setting_screenlight_turn:
			lockOrThreeG("lockScreen", !mIsAutoLock);
			break;
		case R.id.setting_3G_turn:
			lockOrThreeG("download3G", !mGDownload);
			break;
		case R.id.setting_tuisong_turn:
			setTuisong(!mPush);
			break;
		case R.id.setting_weibo_layout:
			startActivityProcess(BindingWeiBoActivity.class, null);
			overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
			break;
		case R.id.setting_help_layout:
			startActivityProcess(HelpActivity.class, null);
			overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
			break;
		case R.id.setting_about_:
			startActivityProcess(AboutActivity.class, null);
			overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
			break;
		default:
			break;
		}
		
	}
}
