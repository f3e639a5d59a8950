/*
 * Title-less dialog with a text box whose OK button passes the typed text to the creator's
 * callback and then closes.
 */
package com.valvalio.nemoplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class GoToURLDialog extends Dialog {
	/**
	 * Implemented by the dialog's creator; called once per OK press with the box contents.
	 */
	interface GoToURLCallback {
		public void onURLInputed(CharSequence url);
	}

	GoToURLCallback mCaller;

	public GoToURLDialog(Context context, GoToURLCallback caller) {
		super(context);
		mCaller = caller;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.url_dialog);

		// Set up the buttons
		Button _ok = (Button) this.findViewById(R.id.url_OK);
		_ok.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				EditText _url = (EditText) findViewById(R.id.input_url);
				// The callback runs before dismiss, while the dialog is still showing.
				mCaller.onURLInputed(_url.getText());
				GoToURLDialog.this.dismiss();
			}
		});
	}
}
