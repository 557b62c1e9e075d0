/*
 * The Builder's chained setters only store texts and listeners. create inflates the layout, fills
 * it and wires both buttons through bindButton. Each call to create inflates a new layout and
 * replaces the public layout field, so read that field from the same create call whose dialog is
 * shown.
 */
package com.talrator.tujun2.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovel.anbeisi.R;

/**
 * Dialog with a title, an editable message and two buttons, made through Builder. The button
 * listeners get the dialog and decide themselves whether to dismiss it.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		/** The dialog's content, set by create; R.id.message in it is the edited text. */
		public View layout;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.my_dialog);
			// Inflated with no parent view; the field is public so callers can read the edited
			// message after create.
			layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			EditText et = (EditText) layout.findViewById(R.id.message);
			et.setText(message);
			// setText takes null, but the cursor is moved to the end only when there is text,
			// since message.length() would throw on null.
			if (message != null) {
				et.setSelection(message.length());
			}
			bindButton((Button) layout.findViewById(R.id.ok), positiveButtonText,
					positiveButtonClickListener, dialog, DialogInterface.BUTTON_POSITIVE);
			bindButton((Button) layout.findViewById(R.id.cancel), negativeButtonText,
					negativeButtonClickListener, dialog, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * A null text hides the button and gives it no click handler, so a listener passed with
		 * null text is never called. With text, a click goes to the listener with the given which
		 * constant (BUTTON_POSITIVE or BUTTON_NEGATIVE). Without a listener the click just
		 * dismisses the dialog.
		 */
		private void bindButton(Button button, String text, final DialogInterface.OnClickListener listener,
				final CustomDialog dialog, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
