/*
 * Screen for editing one MP3 file's tag, whose path arrives as the "filepath" string extra of the
 * launching Intent. Setup fills the artist, album and composer boxes with suggestions from the MP3
 * index, then loads the file's tag into the fields. Buttons copy the file name into the title,
 * close without writing, or write every field back to the file and close.
 */
package com.valvalio.nemoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valvalio.nemoplayer.database.MP3IndexManager;
import com.valvalio.taglib.MP3Information;
import com.valvalio.taglib.MyID3Tool;

import java.io.File;

public class ID3EditActivity extends Activity {

	/**
	 * Created on first use and reused for every message.
	 */
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagedit);
		Intent i = getIntent();
		Bundle b = i.getExtras();
		String filepath = b.getString("filepath");
		File file = new File(filepath);
		initView(file);
	}

	/**
	 * The views, the file and the tag are captured as final locals by the button listeners, which
	 * run after this method returns.
	 */
	private void initView(final File file) {
		TextView _filename = (TextView) findViewById(R.id.edit_filename);
		final EditText _title = (EditText) findViewById(R.id.edit_title);
		final AutoCompleteTextView _artist = (AutoCompleteTextView) findViewById(R.id.edit_artist);
		final AutoCompleteTextView _album = (AutoCompleteTextView) findViewById(R.id.edit_album);
		final AutoCompleteTextView _composer = (AutoCompleteTextView) findViewById(R.id.edit_composer);
		final EditText _comments = (EditText) findViewById(R.id.edit_comments);
		final EditText _nowtrack = (EditText) findViewById(R.id.edit_nowtrack);
		final EditText _totaltrack = (EditText) findViewById(R.id.edit_totaltrack);
		Button _usefilename = (Button) findViewById(R.id.edit_use_filename_as_tag);
		Button _discard = (Button) findViewById(R.id.edit_discard);
		Button _save = (Button) findViewById(R.id.edit_save);
		// The index stays open only for the three suggestion lists and is closed before the tag is
		// read.
		MP3IndexManager.openAdapter(this.getApplicationContext());
		ArrayAdapter<String> artistAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				MP3IndexManager.listIndexes("artist"));
		_artist.setAdapter(artistAdapter);

		ArrayAdapter<String> albumAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				MP3IndexManager.listIndexes("album"));
		_album.setAdapter(albumAdapter);

		ArrayAdapter<String> composerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				MP3IndexManager.listIndexes("composer"));
		_composer.setAdapter(composerAdapter);
		MP3IndexManager.closeAdapter();
		_filename.setText(file.getName());
		// null when the tag can't be read; the fields then stay unfilled and Save reports an error
		// instead of writing.
		final MP3Information tag = MyID3Tool.readTag(file.getPath());
		if (tag != null) {
			_title.setText(tag.getTitle());
			_artist.setText(tag.getArtist());
			_album.setText(tag.getAlbum());
			_composer.setText(tag.getComposer());
			_comments.setText(tag.getComment());
			_nowtrack.setText(String.valueOf(tag.getNowtrack()));
			_totaltrack.setText(String.valueOf(tag.getTotaltrack()));
		}
		_usefilename.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Drops the last four characters, the length of an extension such as ".mp3":
				// "song.mp3" becomes "song".
				_title.setText(file.getName().subSequence(0,
						file.getName().length() - 4));
			}
		});
		_discard.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes without touching the file.
				finish();
			}
		});
		// Track numbers go to the tag as typed text. The file is written before the toast and
		// before the screen closes; a file whose tag could not be read is reported instead.
		_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (tag == null) {
					showToast(R.string.error);
					finish();
					return;
				}
				tag.setTitle(_title.getText().toString());
				tag.setArtist(_artist.getText().toString());
				tag.setAlbum(_album.getText().toString());
				tag.setComposer(_composer.getText().toString());
				tag.setTotaltrack(_totaltrack.getText().toString());
				tag.setNowtrack(_nowtrack.getText().toString());
				tag.setComment(_comments.getText().toString());
				tag.writeToFile();
				showToast(R.string.tag_saved_notify);
				finish();
			}
		});
	}

	/**
	 * Builds the Toast with empty text on the first call, then sets the resource text and shows it
	 * each time.
	 */
	private void showToast(final int resid) {
		if (mToast == null)
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mToast.setText(resid);
		mToast.show();
	}
}
