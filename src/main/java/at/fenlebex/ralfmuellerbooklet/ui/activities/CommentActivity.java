/*
 * Edits the text of a Note passed in as a parcelable extra under COMMENT_KEY and returns it to the
 * caller. The save button, Back and Up all go through saveComment. saveComment creates a Note if
 * none was passed, stores the edited text, records the commentadded achievement when the text is
 * not blank, and finishes with RESULT_OK and the note under the same key. Leaving by any of these
 * routes therefore always saves.
 */
package at.fenlebex.ralfmuellerbooklet.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.fenlebex.ralfmuellerbooklet.AchievementTracker;
import at.fenlebex.ralfmuellerbooklet.NotfallfibelApp;
import at.fenlebex.ralfmuellerbooklet.entry.Note;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.ListDetailBaseActivity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

public class CommentActivity extends ListDetailBaseActivity {

	public static final String COMMENT_KEY = "comment";

	EditText commentText;
	Button saveButton;

	Note comment;

	private void setupSaveButton() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveComment();
			}
		});

	}

	private void loadComment() {
		if (comment != null) {
			commentText.setText(comment.getText());
		}
	}

	private void bindViews() {
		commentText = (EditText) findViewById(R.id.editTextComment);
		saveButton = (Button) findViewById(R.id.buttonSaveComment);
	}

	/**
	 * A note whose trimmed text is empty, e.g. only spaces, is still returned but earns no
	 * achievement; every save of non-blank text records the success again.
	 */
	private void saveComment() {
		if (comment == null) {
			comment = new Note();
		}
		comment.setText(commentText.getText().toString());
		if (comment.getText() != null && comment.getText().trim().length() > 0) {
			AchievementTracker.recordSuccess("commentadded");
		}
		Intent storedComment = new Intent();
		storedComment.putExtra(COMMENT_KEY, comment);
		setResult(RESULT_OK, storedComment);
		finish();
	}

	@Override
	public void onBackPressed() {
		saveComment();
	}

	/**
	 * Up saves like Back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			saveComment();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		bindViews();
		setupSaveButton();
		// Read after bindViews so loadComment can fill the field; a missing extra leaves comment
		// null and the field untouched.
		comment = (Note) getParcelableExtra(COMMENT_KEY);
		loadComment();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		NotfallfibelApp.getInstance().trackCustomView("Comment");
	}


}
