/*
 * Map.routePlan posts one of these; onFailure when start or end is null.
 */
package com.fennovel.map.listener;

/**
 * 路线规划结果（主线程）
 */
public interface OnMyRoutePlanCallback {

	void onSuccess();

	void onFailure();
}
