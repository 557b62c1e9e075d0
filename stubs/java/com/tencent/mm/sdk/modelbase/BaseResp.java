// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase): WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	/** 0 = paid/ok, -1 = error, -2 = cancelled by the user (unpaid). */
	public int errCode;
	public String errStr;

	public abstract int getType();
}
