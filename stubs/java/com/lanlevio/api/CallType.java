// Stand-in for the lanlevio video-call SDK (com.lanlevio.api): kind of call to dial.
package com.lanlevio.api;

public enum CallType {
	VIDEO
}
