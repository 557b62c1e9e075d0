// Stand-in for the WeChat pay SDK (com.tencent.mm.sdk.openapi): a BILLING stand-in. No payment is
// ever made: sendReq answers by starting the app's <package>.wxapi.WXPayEntryActivity with the
// result code -2 (cancelled, unpaid), unless a test has called setNextPayResult. handleIntent
// takes only an answer that sendReq issued, once: an intent from outside the app is refused.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String EXTRA_ERR_CODE = "wxapi_pay_err_code";
	private static final String EXTRA_ANSWER = "wxapi_pay_answer";
	private static final int ERR_USER_CANCEL = -2;

	private static int sNextPayResult = ERR_USER_CANCEL;
	private static final Set<String> sIssued = new HashSet<String>();

	/**
	 * For tests only: the result code of the next sendReq (0 = paid). It applies to one request;
	 * after that the answer is -2 (unpaid) again.
	 */
	public static synchronized void setNextPayResult(int errCode) {
		sNextPayResult = errCode;
	}

	private static synchronized int takeNextPayResult() {
		int code = sNextPayResult;
		sNextPayResult = ERR_USER_CANCEL;
		return code;
	}

	private static synchronized String issue() {
		String answer = UUID.randomUUID().toString();
		sIssued.add(answer);
		return answer;
	}

	private static synchronized boolean redeem(String answer) {
		return answer != null && sIssued.remove(answer);
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context, appId);
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private String appId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null || appId == null) {
				return false;
			}
			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
			intent.putExtra(EXTRA_ERR_CODE, takeNextPayResult());
			intent.putExtra(EXTRA_ANSWER, issue());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE) || !redeem(intent.getStringExtra(EXTRA_ANSWER))) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
			if (handler != null) {
				handler.onResp(resp);
			}
			return true;
		}
	}
}
