// Stand-in for the Baidu map SDK, panorama part (com.baidu.lbsapi.panoramaview): load callbacks of a
// PanoramaView, called on the main thread.
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {

	void onLoadPanoramaBegin();

	void onLoadPanoramaEnd(String json);

	void onLoadPanoramaError(String error);
}
