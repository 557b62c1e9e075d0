/*
 * Notice dialog with a title, a message and one button, 70% of the screen wide. createHint() must
 * run once before setMsg, setTitle or setOkOnClickListener. It inflates the layout and looks up
 * the views they write to; until then those fields are null. The ok button dismisses the dialog
 * until a supplied listener replaces that.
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

public class HintDialog extends Dialog {
	private TextView msg;
	private TextView title;
	private Activity mContext;
	private View ok;

	/**
	 * With only a default branch, any view using it dismisses the dialog.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			default:
				HintDialog.this.dismiss();
				break;
			}
		}
	};

	public HintDialog(Activity context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public HintDialog(Activity context) {
		this(context, R.style.my_dialog);
		this.mContext = context;
	}

	public HintDialog createHint() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.hint_dialog, null);
		setContentView(layout);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics d = mContext.getResources().getDisplayMetrics();
		lp.width = (int) (d.widthPixels * 0.7);

		dialogWindow.setAttributes(lp);
		msg = (TextView) layout.findViewById(R.id.msg);
		title = (TextView) layout.findViewById(R.id.title);
		ok = layout.findViewById(R.id.ok);
		ok.setOnClickListener(mOnClickListener);

		return this;
	}

	public void setMsg(CharSequence pMsg) {
		msg.setText(pMsg);
	}
	
	/**
	 * Writes into the layout's title TextView rather than the window title, so it needs createHint
	 * first.
	 */
	@Override
	public void setTitle(CharSequence pTitle) {
		title.setText(pTitle);
	}

	public void setOkOnClickListener(View.OnClickListener pOnClickListener) {
		ok.setOnClickListener(pOnClickListener);
	}
}
