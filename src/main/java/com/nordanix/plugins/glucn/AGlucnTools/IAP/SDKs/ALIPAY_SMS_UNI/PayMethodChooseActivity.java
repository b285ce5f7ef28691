/*
 * Shows a pay method picker for one purchase, built from the Data bundle in its intent. The chosen
 * method is passed with that same bundle to PayMethodHelper, and then the activity closes.
 * Layouts, button ids and the carrier logo are looked up by name through ResUtils.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.ResUtils;

/**
 * 支付方式选择界面：显示物品名称、价格和运营商标志，用户可选择短信支付、支付宝支付或取消
 */
public class PayMethodChooseActivity extends Activity {
	/**
	 * GlucnIap_ALIPAY_SMS_UNI.BuyProduct传入的购买数据
	 */
	private Bundle data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The intent must carry the Data bundle with SmsAvailable, AlipayAvailable, SmsSdk,
		// IapName and IapPrice; without the bundle the reads below throw.
		data = getIntent().getBundleExtra("Data");
		boolean hasSms = data.getBoolean("SmsAvailable");
		boolean hasAlipay = data.getBoolean("AlipayAvailable");

		// 短信可用时显示两种支付方式，否则只有支付宝
		setContentView(ResUtils.getResID(this, hasSms ? "glucn_ui"
				: "glucn_ui_single_pay", "layout"));

		ImageView logo = (ImageView) findViewById(ResUtils.getResID(this,
				"glucn_ui_logo", "id"));
		// The logo drawable is named after the SMS SDK: for example, SmsSdk "cm" loads
		// glucn_ui_cm.
		logo.setImageResource(ResUtils.getResID(this,
				"glucn_ui_" + data.getString("SmsSdk"), "drawable"));
		TextView context = (TextView) findViewById(ResUtils.getResID(this,
				"glucn_ui_bottom_context", "id"));
		context.setText(data.getString("IapName") + " " + data.getString("IapPrice") + "元");

		// Without SMS, the single pay layout is used and no SMS click listener is set.
		if (hasSms) {
			SetSelection("glucn_ui_sms", 0);
		}
		if (hasAlipay) {
			SetSelection("glucn_ui_alipay", 1);
		} else {
			// The Alipay button is hidden rather than left without a listener.
			findViewById(ResUtils.getResID(this, "glucn_ui_alipay", "id"))
					.setVisibility(View.GONE);
		}
		SetSelection("glucn_ui_cancel", -1);
	}

	/**
	 * 点击该按钮时选择该支付方式
	 */
	private void SetSelection(String buttonName, final int selection) {
		findViewById(ResUtils.getResID(this, buttonName, "id"))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Select(selection);
					}
				});
	}

	private void Select(int selection) {
		PayMethodHelper.OnPayMethodSelected(selection, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is reported as -1, the same as the cancel button, and then the activity finishes.
		Select(-1);
	}
}
