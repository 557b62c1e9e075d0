// Stand-in for the lanlevio video-call SDK (com.lanlevio.api): rotation of a camera device's picture.
package com.lanlevio.api;

public enum RotateType {
	DEFAULT
}
