/*
 * Map.deliver builds a new list for each search, so listeners may keep it.
 */
package com.fennovel.map.listener;

import com.fennovel.map.LocationResult;

import java.util.List;

/**
 * 地点搜索结果（主线程）。列表不为 null，可以修改。
 */
public interface OnSearchResultListener {

	void onSearchResult(List<LocationResult> result);
}
