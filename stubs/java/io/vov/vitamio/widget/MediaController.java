// Stand-in for the Vitamio player SDK (io.vov.vitamio.widget): Android's MediaController plus the
// file name, shown as the controller's content description.
package io.vov.vitamio.widget;

import android.content.Context;

public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}

	public void setFileName(String name) {
		setContentDescription(name);
	}
}
