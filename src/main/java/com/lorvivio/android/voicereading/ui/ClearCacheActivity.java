/*
 * Asks the user to confirm, then deletes the database and the offline cache in a background task
 * while a progress dialog names each step, and finishes with a toast. The result starts as
 * RESULT_CANCELED and becomes RESULT_OK once clearing begins, telling the caller whether a cleanup
 * was started.
 */
package com.lorvivio.android.voicereading.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.R;

public class ClearCacheActivity extends AbstractActivity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);

		setResult(RESULT_CANCELED);
		setTitle(R.string.menu_clear_cache);
		setContentView(R.layout.clear_data);

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Button clearButton = (Button) findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cleanUp();
			}
		});
	}

	private void cleanUp() {
		// The result is set before the task runs, so it stays OK even if the user leaves while
		// deletion is still in progress.
		setResult(RESULT_OK);
		new CleanUpTask().execute();
	}

	private class CleanUpTask extends AsyncTask<Void, String, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ClearCacheActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getText(R.string.msg_cleanup_running));
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Context context = getApplicationContext();

			// Runs off the main thread; publishProgress passes each step's message to
			// onProgressUpdate on the UI thread, database first, then offline cache.
			publishProgress(context.getString(R.string.cache_msg_clear_database));
			AppHelper.deleteDatabase(context);

			publishProgress(context.getString(R.string.cache_msg_clear_offline_cache));
			AppHelper.deleteOfflineCache();

			return null;
		}

		@Override
		protected void onProgressUpdate(String... text) {
			progressDialog.setMessage(text[0]);
		}

		@Override
		protected void onPostExecute(Void param) {
			Context context = getApplicationContext();

			// The dialog is dismissed only if it still shows and the activity is not finishing, so
			// no dismiss is tried on a window already being torn down.
			if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
			}

			AndroidUtils.showToast(context, getText(R.string.msg_clean_up_success));
			finish();
		}
	}

}
