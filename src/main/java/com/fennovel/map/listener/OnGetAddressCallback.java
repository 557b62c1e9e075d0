package com.fennovel.map.listener;

/**
 * 地址查询结果（主线程），address 不为 null
 */
public interface OnGetAddressCallback {

	void onGetAddress(String address);
}
