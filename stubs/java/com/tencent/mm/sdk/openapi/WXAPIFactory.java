// Stand-in for the WeChat pay SDK (com.tencent.mm.sdk.openapi): a BILLING stand-in. No payment is
// ever made: sendReq answers by starting the app's <package>.wxapi.WXPayEntryActivity with the
// result code -2 (cancelled, unpaid), unless a test has called setNextPayResult. The intent
// carries only a one-time key to the result that sendReq kept: handleIntent takes an answer that
// sendReq issued, once, and refuses an intent from outside the app.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String EXTRA_ANSWER = "wxapi_pay_answer";
	private static final int ERR_USER_CANCEL = -2;

	private static int sNextPayResult = ERR_USER_CANCEL;
	private static final Map<String, Integer> sIssued = new HashMap<String, Integer>();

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

	private static synchronized String issue(int errCode) {
		String answer = UUID.randomUUID().toString();
		sIssued.put(answer, errCode);
		return answer;
	}

	/** The result code of an issued answer, once; null for any other. */
	private static synchronized Integer redeem(String answer) {
		return answer == null ? null : sIssued.remove(answer);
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
			intent.putExtra(EXTRA_ANSWER, issue(takeNextPayResult()));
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
			Integer errCode = intent == null ? null : redeem(intent.getStringExtra(EXTRA_ANSWER));
			if (errCode == null) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = errCode;
			if (handler != null) {
				handler.onResp(resp);
			}
			return true;
		}
	}
}
