/*
 * Hosts the mall web page in a WebView and connects the page's script to native scanning and
 * payment. On creation it loads the mall index with an extra "userinfo" HTTP header holding
 * DES-encrypted JSON of the current user's account, name, phone or email, ID and package name.
 * Page script calls the object registered as "JimiApi": openQrCode starts the scanner and stores a
 * callback name, and the scan text comes back through onActivityResult and mHandler as a
 * javascript: URL calling that function; wechatpay turns a JSON payload into a PayReq sent through
 * msgApi. On restart, a non-empty GlobalParams response code loads the order-center page once.
 */
package com.talrator.tujun2.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.util.Des;
import com.talrator.tujun2.view.TitleBarView;
import com.talrator.tujun2.zxing.CaptureActivity;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.fennovel.houshijing2.utils.ToolsUtil;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商城充值界面
 * 
 */
@ContentView(R.layout.layout_jimi_mall_fragment)
public class RechargeActivity extends BaseActivity {

	/**
	 * Mall entry page; testLoadURLWithHTTPHeaders always loads it together with the userinfo
	 * header.
	 */
	private final String JIMI_MALL_URL = Constant.MALL_HOST + "/app/index";
	/**
	 * LoadWebUrl appends the stored response code after "status=".
	 */
	private final String RECARGE_RESULT_URL = Constant.MALL_HOST + "/app/orderCenter?status=";
	private WebView mWeb;
	private static final int SCANNIN_GREQUEST_CODE = 11;
	private static final int WHAT_GREQUEST_CODE = 1;
	private String  mQrcodeInfo;
	/**
	 * Set by openQrCode and read in handleMessage, so it must be stored before a scan result is
	 * handled.
	 */
	private String mJsQrcodeCallback;
	/**
	 * Built when the activity object is created, with the activity as context; sendPayReq
	 * registers the app ID before each send.
	 */
	public final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	private PayReq req;
	@ViewInject(R.id.titlebar)
	private TitleBarView titleBarModle;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// The page load started in initView restarts this dialog in onPageStarted, and
		// onPageFinished closes it.
		showProgressDialog(getResources().getString(R.string.on_loading), true);
		initTitle();
		initView();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		titleBarModle.setLeftText(R.string.back);
		titleBarModle.setTitleText(R.string.mall);
		titleBarModle.setLeftTextClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initView() {
		mWeb = (WebView) findViewById(R.id.id_web);
		setWebSettings();
		testLoadURLWithHTTPHeaders();
	}

	@Override
	protected void onRestart() {
		// Runs when the stopped activity comes back into view, so the order status is checked
		// before the page shows again.
		LoadWebUrl(); // 重新查一下订单状态
		super.onRestart();
	}

	/**
	 * 根据是充值完成状态决定是否要重新加载商城地址
	 */
	private void LoadWebUrl() {
		 // mRespCode must be non-null here; equalsIgnoreCase("") is true only for the empty
		 // string. Example: code "0" loads Constant.MALL_HOST + "/app/orderCenter?status=0".
		 if (!GlobalParams.instance.mRespCode.equalsIgnoreCase("")) {
			 mWeb.loadUrl(RECARGE_RESULT_URL
						+ GlobalParams.instance.mRespCode);
				// Cleared so the next restart does not load the result page again for the same
				// code.
				GlobalParams.instance.mRespCode = "";
		 }else if(!GlobalParams.instance.mRespCode.equalsIgnoreCase("")){
		  testLoadURLWithHTTPHeaders();
		 }
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	private void setWebSettings() {
		WebSettings webSettings = mWeb.getSettings();
		// Needed both by the mall page and by the JimiApi bridge added below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);

		// Each load goes to the network instead of the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWeb.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		mWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgressDialog(getResources().getString(R.string.on_loading),
						true);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				closeProgressDialog();
				super.onPageFinished(view, url);
			}

		});

		// Only JsBind methods marked @JavascriptInterface can be called, as JimiApi.openQrCode and
		// JimiApi.wechatpay.
		mWeb.addJavascriptInterface(new JsBind(), "JimiApi");
	}

	private Des mDes = null;

	/*
	 * 打开网页时不调用loadurl，而要用下面的方法，可以在访问 的时候新增的http 头（HTTP header）
	 */

	public void testLoadURLWithHTTPHeaders() {
		// If reading user data or encrypting throws, des stays null and the page load below still
		// happens.
		String des = null;
		// 用HashMap保存Http头
		try {

			mDes = new Des("YOUR_DES_KEY");

			String UserAccount = SharedPref.instance.getUserAccount();
			String UserName = GlobalParams.instance.user.name;
			String UserID = SharedPref.instance.getUserUserID();
			String UserEmailOrPhone = ToolsUtil
					.getPhoneOrEmail(GlobalParams.instance.user);

			// Builds JSON text with keys account, name, phone, id and appType, then encrypts the
			// whole string with mDes.
			des = mDes
					.encrypt("{\"account\":\"" + UserAccount + "\",\"name\":\""
							+ UserName + "\",\"phone\":\"" + UserEmailOrPhone
							+ "\",\"id\":\"" + UserID + "\",\"appType\":\""
							+ this.getPackageName().toString() + "\"}");

		} catch (Exception e) {
			e.printStackTrace();
		}
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("userinfo", des);
		mWeb.loadUrl(JIMI_MALL_URL, extraHeaders);
	}

	/**
	 * 生成支付的具体信息
	 * 
	 * @param pInfo
	 */
	private void genPayReq(String pInfo) {

		req = new PayReq();
		byte[] buf = pInfo.getBytes();
		if (buf != null && buf.length > 0) {
			String content = new String(buf);
			// Logs the raw payment payload at error level.
			Log.e("get server pay params:", content);
			JSONObject json;
			try {
				// getString throws JSONException if any of the six keys is missing; then
				// sendPayReq is not reached and nothing is sent.
				json = new JSONObject(content);
				// The app ID is fixed in code, not read from the payload.
				req.appId = "YOUR_WECHAT_APP_ID";
				req.partnerId = json.getString("partnerid");
				req.prepayId = json.getString("prepayid");
				req.packageValue = json.getString("package");
				req.nonceStr = json.getString("noncestr");
				req.timeStamp = json.getString("timestamp");
				req.sign = json.getString("sign");
				sendPayReq();

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			Log.d("PAY_GET", "返回错误");
		}
	}

	/**
	 * 注册微信并且发起支付请求
	 */
	private void sendPayReq() {
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		msgApi.sendReq(req);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Only a successful scan is handled; the scanner returns its text under the
				// "result" extra.
				Bundle bundle = data.getExtras();
				// 显示扫描到的内容
				mQrcodeInfo = bundle.getString("result");
				Message message = new Message();
				message.what = WHAT_GREQUEST_CODE; // 要求返回js数据
				message.obj = mQrcodeInfo; // 扫描到的信息

				// The WebView call is made later in handleMessage on the handler's thread, not
				// inside onActivityResult.
				mHandler.sendMessage(message);
			}
			break;
		// Request code 100 only shows the scan error toast.
		case 100:
			toast(R.string.qr_code_error);
			break;
		}

	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Shown for every message, before the switch on what.
			toast(R.string.qr_code_success);

			switch (msg.what) {
			case WHAT_GREQUEST_CODE:
				String imeiNum = msg.obj.toString(); // 获取扫描到的二维码信息
				// 假设imeiNum为扫描到的信息
				String imeiLiteral = JSONObject.quote(imeiNum).replace("%",
						"\\u0025");
				mWeb.loadUrl("javascript:" + mJsQrcodeCallback + "("
						+ imeiLiteral + ");");
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		// Clears cookies, cache and history while mWeb is still usable, before the base class
		// tears down.
		clearWebViewCache();
		super.onDestroy();
	}

	public void clearWebViewCache() {

		// 清除cookie即可彻底清除缓存
		CookieSyncManager.createInstance(getContext());
		CookieSyncManager.getInstance().startSync();
		// Removes session cookies, then clearCache(true) also deletes the disk cache, and the back
		// history is dropped.
		CookieManager.getInstance().removeSessionCookie();
		mWeb.clearCache(true);
		mWeb.clearHistory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the WebView history; only with no page to return to does the default
		// handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWeb.canGoBack()) {
			mWeb.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class JsBind {
		@JavascriptInterface
		public void openQrCode(String pCallbackName) {
			Intent intent = new Intent();
			intent.setClass(RechargeActivity.this, CaptureActivity.class);
			startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			mJsQrcodeCallback = pCallbackName; // 保存下javascript回调方法名称
		}

		@JavascriptInterface
		public void wechatpay(String pInfo) {
			log(pInfo);
			if (pInfo != null && pInfo.length() > 0) {
				genPayReq(pInfo);
			}
		}
	}

}
