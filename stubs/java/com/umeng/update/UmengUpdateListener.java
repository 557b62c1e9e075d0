// Stand-in for the Umeng update SDK (com.umeng.update): result callback of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
	/** status 0 = a newer version exists, 1 = no newer version, 2 = not on Wi-Fi (only-Wi-Fi set). */
	void onUpdateReturned(int status, UpdateResponse response);
}
