/*
 * A title-less dialog that back press and outside touch cannot cancel, set up by chained calls
 * that each return the dialog. The constructor's setContentView must run before any setter,
 * because each setter finds its view in the prompt_dialog layout.
 */
package com.privotix.unityplugin.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.privotix.unityplugin.R;

public class PromptDialog extends Dialog {

	public static final int DIALOG_TYPE_WARNING = 4;

	public interface OnPositiveListener {
		void onClick(PromptDialog dialog);
	}

	public PromptDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prompt_dialog);
		setCancelable(false);
	}

	public PromptDialog setDialogType(int type) {
		// Every type other than DIALOG_TYPE_WARNING, including unknown values, gets the normal
		// color.
		findViewById(R.id.prompt_type_bar).setBackgroundResource(
				type == DIALOG_TYPE_WARNING ? R.color.prompt_warning : R.color.prompt_normal);
		return this;
	}

	public PromptDialog setAnimationEnable(boolean enable) {
		// A resource id of 0 turns window animations off for this dialog.
		getWindow().setWindowAnimations(enable ? android.R.style.Animation_Dialog : 0);
		return this;
	}

	public PromptDialog setContentText(int textId) {
		((TextView) findViewById(R.id.prompt_content)).setText(textId);
		return this;
	}

	public PromptDialog setPositiveListener(int textId, final OnPositiveListener listener) {
		Button button = findViewById(R.id.prompt_positive);
		button.setText(textId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener receives the dialog itself, so it can dismiss it; since the dialog
				// is not cancelable, code like this is the way it closes.
				listener.onClick(PromptDialog.this);
			}
		});
		return this;
	}
}
