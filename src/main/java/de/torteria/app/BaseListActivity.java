/*
 * List screen base that calls the Util singleton's checkPin on resume, then stamps the current
 * time there and on pause.
 */
package de.torteria.app;

import android.app.ListActivity;

public class BaseListActivity extends ListActivity {

	@Override
	protected void onPause() {
		Util.getInstance().setTimestampToNow();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Util.getInstance().checkPin(this);
		Util.getInstance().setTimestampToNow();
		super.onResume();
	}
}
