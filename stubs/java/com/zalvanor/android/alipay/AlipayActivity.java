// A stand-in for the Alipay payment screen, which can't be had here: no payment can be made, so it shows
// the order and answers unpaid. Only a test's own call (payForTest) makes it answer paid; it then reopens
// the screen named by the extra activityName with the order, as BookDetailActivity reads it.
package com.zalvanor.android.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AlipayActivity extends Activity implements View.OnClickListener {
	/** Set by a test alone: the next payment goes through. Nothing in the program sets it. */
	public static boolean payForTest = false;

	private Bundle order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);
		TextView title = new TextView(this);
		title.setId(android.R.id.title);
		title.setText("支付宝付款");
		title.setTextSize(20);
		root.addView(title);
		TextView text = new TextView(this);
		text.setId(android.R.id.text1);
		text.setText("书名：" + order.getString("originBookName") + "\n金额：￥"
				+ String.format("%.2f", order.getFloat("price")));
		root.addView(text);
		root.addView(button(android.R.id.button1, "确认付款"));
		root.addView(button(android.R.id.button2, "取消"));
		setContentView(root);
	}

	private Button button(int id, String label) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(label);
		button.setOnClickListener(this);
		return button;
	}

	/** button1 pays, button2 leaves unpaid */
	public void onClick(View v) {
		if (v.getId() == android.R.id.button1) {
			pay();
		} else {
			finish();
		}
	}

	private void pay() {
		String activityName = order.getString("activityName");
		if (!payForTest || activityName == null) {
			Toast.makeText(this, "支付未完成，本书未购买", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Intent paid = new Intent();
		paid.setClassName(this, activityName);
		paid.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		paid.putExtra("isAlipay", true);
		paid.putExtra("apBuyType", order.getInt("buyType"));
		paid.putExtra("apPrice", order.getFloat("price"));
		paid.putExtra("apOriginBookName", order.getString("originBookName"));
		paid.putExtra("apOriginBookId", order.getString("originBookId"));
		startActivity(paid);
		finish();
	}
}
