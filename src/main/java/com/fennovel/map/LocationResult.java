/*
 * One place found by Map.searchSugget or Map.searchPoi; Map.deliver fills the public fields
 * directly rather than through the setters.
 */
package com.fennovel.map;

/**
 * 地点搜索结果。getter/setter 供按属性复制使用。
 * 
 */
public class LocationResult {

	/** Place name. */
	public String keywords;
	/** Street address, never null in search results. */
	public String address;
	/**
	 * BD-09 point; deliver copies address into its address field too.
	 */
	public MyLatLng latLng;

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public MyLatLng getLatLng() {
		return latLng;
	}

	public void setLatLng(MyLatLng latLng) {
		this.latLng = latLng;
	}
}
