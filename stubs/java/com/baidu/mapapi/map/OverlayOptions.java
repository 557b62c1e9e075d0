// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): options an overlay is built from by
// BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay createOverlay(BaiduMap map);
}
