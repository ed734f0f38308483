/*
 * Shows whether Sina Weibo is bound and keeps the checkbox in step with the "weibostatu" entry of
 * the "wstatue" preferences, which is the only record consulted. Tapping the checkbox either asks
 * to unbind, which overwrites the saved token and stores 未绑定, or starts binding through SinaWeiBo.
 * The binding runs with a listener that redraws when it completes. onResume redraws as well,
 * covering a return from the authorization screen.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.zalvanor.android.ebook55.ConfirmListener;
import com.zalvanor.android.sinaweibo.AccessTokenKeeper;
import com.zalvanor.android.sinaweibo.CompleteBindListener;
import com.zalvanor.android.sinaweibo.SinaWeiBo;
import com.zalvanor.android.view.MyButton;

/**
 * 绑定新浪微博：显示是否已绑定，未绑定时授权绑定，已绑定时可解除绑定（清除保存的令牌）
 */
public class BindingWeiBoActivity extends EbookActivity implements View.OnClickListener {

	private CheckBox mTurn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangding_weibo_activity);

		MyButton returnBack = (MyButton) findViewById(R.id.rtn);
		returnBack.setText("设置");
		returnBack.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.setting_title);
		title.setText("微博绑定");
		title.setTextSize(mTextSizedp);

		TextView sinaUp = (TextView) findViewById(R.id.bangding_sinaup);
		sinaUp.setText("新浪微博");
		sinaUp.setTextSize(mTextSizedp - 3f);

		mTurn = (CheckBox) findViewById(R.id.bangding_sina_turn);
		mTurn.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showBindStatu();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rtn:
			onBackPressed();
			break;
		case R.id.bangding_sina_turn:
			if (isBind()) {
				confirm("确定解除新浪微博绑定？", new ConfirmListener() {
					public void onConfirmReault(boolean result) {
						if (result) {
							unbind();
						}
						// Runs for both answers, so cancelling also puts the checkbox back to the
						// stored state.
						showBindStatu();
					}
				});
			} else {
				// The listener is registered before binding starts, so the completion callback can
				// redraw this screen.
				SinaWeiBo.getSinaWeiBo().setCompleteBindListener(new CompleteBindListener() {
					public void complete(boolean isBind) {
						showBindStatu();
					}
				});
				bindSinaWeiBo();
			}
			// 点击已改变勾选，按实际绑定情况恢复，绑定完成时再更新
			showBindStatu();
			break;
		default:
			break;
		}
	}

	/**
	 * 与SinaWeiBo相同：保存的状态不是空也不是“未绑定”即为已绑定
	 */
	private boolean isBind() {
		String statu = getSharedPreferences("wstatue", Context.MODE_PRIVATE).getString("weibostatu", "");
		// A value never saved and the 未绑定 marker both count as unbound.
		return !statu.equals("") && !statu.equals("未绑定");
	}

	private void unbind() {
		// Writes an empty token over the saved one rather than removing the entry.
		AccessTokenKeeper.keepAccessToken(this, new Oauth2AccessToken("", "0"));
		SharedPreferences.Editor editor = getSharedPreferences("wstatue", Context.MODE_PRIVATE).edit();
		editor.putString("weibostatu", "未绑定");
		editor.commit();
	}

	private void showBindStatu() {
		boolean bind = isBind();
		mTurn.setChecked(bind);
		((TextView) findViewById(R.id.bangding_sinadown)).setText(bind ? "已绑定" : "未绑定");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}
}
