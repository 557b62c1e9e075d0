/*
 * Builds a confirmation dialog with a message plus cancel and ok buttons, 70% of the screen wide.
 * Construct it, then call createAlert() once: it inflates the layout and looks up the views.
 * setMsg, setDIYMsg and the listener setters use those views, so calling them before createAlert
 * throws NullPointerException. Cancel dismisses the dialog until another listener replaces it; ok
 * does nothing until one is set.
 */
package com.talrator.tujun2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fennovel.anbeisi.R;

public class AlertDialog extends Dialog {
	private TextView msg;
	private Activity mContext;
	private View cancel;
	private View ok;

	/**
	 * With only a default branch, any view it is attached to dismisses the dialog; createAlert
	 * attaches it to cancel only.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				AlertDialog.this.dismiss();
				break;
			}
		}
	};

	public AlertDialog(Activity context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public AlertDialog(Activity context) {
		this(context, R.style.my_dialog);
		this.mContext = context;
	}

	public AlertDialog createAlert() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alert_dialog, null);
		setContentView(layout);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = mContext.getResources().getDisplayMetrics();
		// For example, a 1080 px wide screen gives 756 px; the height is not changed here.
		lp.width = (int) (d.widthPixels * 0.7);

		dialogWindow.setAttributes(lp);
		msg = (TextView) layout.findViewById(R.id.msg);
		cancel = layout.findViewById(R.id.cancel);
		ok = layout.findViewById(R.id.ok);
		cancel.setOnClickListener(mOnClickListener);

		return this;
	}

	public void setMsg(CharSequence pMsg) {
		msg.setText(pMsg);
	}

	/**
	 * Turns off single-line mode so long text wraps; setMsg keeps whatever the layout set.
	 */
	public void setDIYMsg(CharSequence pMsg) {
		msg.setSingleLine(false);
		msg.setText(pMsg);
	}

	public void setCancelOnClickListener(View.OnClickListener pOnClickListener) {
		cancel.setOnClickListener(pOnClickListener);
	}

	public void setOkOnClickListener(View.OnClickListener pOnClickListener) {
		ok.setOnClickListener(pOnClickListener);
	}
}
