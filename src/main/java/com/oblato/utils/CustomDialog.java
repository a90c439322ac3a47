/*
 * Builds a dialog with a custom layout. The Builder collects a title and optional positive and
 * negative button texts with their listeners. create then inflates dialog_custom, sets the title
 * and binds each button. A button whose text was never set is hidden; a set one calls its listener
 * with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE. The dialog cannot be cancelled and does
 * not dismiss itself on a tap, so each listener must close it.
 */
package com.oblato.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.silentcallclock.R;

/**
 * An alert with a title and up to two buttons; a button shows only when it was set, and a tap
 * hands the dialog to its listener. Only a button closes it, as its callers' handlers expect.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			// Resource ids are turned into text with the builder's context, so they follow its
			// locale.
			return setPositiveButton(context.getString(positiveButtonText), listener);
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(negativeButtonText), listener);
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// The back key and taps outside the dialog do not close it.
			dialog.setCancelable(false);
			// This must come before setContentView, as Android requires for window features.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_custom);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			bind(dialog, R.id.dialog_positive_btn, positiveButtonText, positiveButtonClickListener,
					DialogInterface.BUTTON_POSITIVE);
			bind(dialog, R.id.dialog_negative_btn, negativeButtonText, negativeButtonClickListener,
					DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void bind(final CustomDialog dialog, int buttonId, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(buttonId);
			// A null text means the button was never set: it is hidden and gets no listener.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is passed back rather than dismissed here, leaving the choice to
					// close it with the listener.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
