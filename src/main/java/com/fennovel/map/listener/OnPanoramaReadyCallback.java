package com.fennovel.map.listener;

/**
 * 全景图加载过程回调
 */
public interface OnPanoramaReadyCallback {

	void onLoadPanoramaBegin();

	/** json describes the loaded panorama. */
	void onLoadPanoramaEnd(String json);

	void onLoadPanoramaError(String error);
}
