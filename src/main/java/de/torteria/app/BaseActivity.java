package de.torteria.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens. Like BaseListActivity it asks for the PIN on resume and
 * stores the time of the last pause. The theme is left to the subclasses, which set it before
 * super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onPause() {
		Util.getInstance().setTimestampToNow();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// checkPin runs before the timestamp is refreshed, so it sees the value stored at the last
		// pause.
		Util.getInstance().checkPin(this);
		Util.getInstance().setTimestampToNow();
		super.onResume();
	}

	/**
	 * Finishes the screen without the closing animation.
	 */
	public void finishWithoutTransition() {
		finish();
		overridePendingTransition(0, 0);
	}
}
