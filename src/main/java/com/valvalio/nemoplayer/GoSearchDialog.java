/*
 * Title-less dialog that takes a search keyword and, on the button press, closes itself and passes
 * the keyword to the MP3 index as a search over the title, artist and album columns.
 */
package com.valvalio.nemoplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.valvalio.nemoplayer.database.MP3IndexManager;

public class GoSearchDialog extends Dialog {
	Context ctx;

	public GoSearchDialog(Context context) {
		super(context);
		ctx = context;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.search);

		// Set up the buttons
		Button _ok = (Button) this.findViewById(R.id.search_button);
		_ok.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				EditText _keyword = (EditText) findViewById(R.id.input_search);
				String tmp = _keyword.getText().toString();
				// The keyword is wrapped in % on both sides; an empty box gives "%%".
				tmp = "%" + tmp + "%";
				GoSearchDialog.this.dismiss();
				String[] columns = { "title", "artist", "album" };
				// The index adapter is opened just for this query and closed right after.
				MP3IndexManager.openAdapter(ctx);
				MP3IndexManager.getPathForSearch(columns, tmp);
				MP3IndexManager.closeAdapter();

			}
		});
	}
}
