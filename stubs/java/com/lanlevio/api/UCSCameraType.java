// Stand-in for the lanlevio video-call SDK (com.lanlevio.api): which video view a camera call acts on.
package com.lanlevio.api;

public enum UCSCameraType {
	LOCALCAMERA, ALL
}
