// Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	/** Reads WeChat's answer from intent and hands it to handler; false if intent holds none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
