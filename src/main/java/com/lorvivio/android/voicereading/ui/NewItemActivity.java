/*
 * Turns a shared intent, a picked file or typed text into a stored reading item, then opens the
 * speech dialog for it. processInput sorts raw input into one of three fields: a URL, a local file
 * or plain text. SaveTask parses the final input again on a worker thread, finds or creates the
 * Item whose uid is the input's hash, fills its link or content, and inserts or updates it. Shares
 * that yield a URL or a usable file are saved at once; anything else is put in the edit field for
 * the user to confirm with OK.
 */
package com.lorvivio.android.voicereading.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.UrlUtils;
import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class NewItemActivity extends AbstractActivity implements View.OnClickListener {
    public static final String TAG = "NewItemActivity";
    final Handler mHandler = new Handler();
    protected ProgressDialog mBusy;

    private EditText mInputText;
    /**
     * After processInput at most one of mUrl and mFile is non-null, because it clears both before
     * setting either.
     */
    private URL mUrl; // URL
    private File mFile; // FILE
    private String mText; // TEXT

    /**
     * mTitle comes only from a shared subject and, when non-empty, overwrites the item's title;
     * mType is the shared MIME type or the type reported by the file picker.
     */
    private String mTitle; // optional
    private String mType; // optional

    private static final int REQUEST_PICK_FILE = 1;

    /** Called with the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        String text = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        mType = intent.getType();

        if (Intent.ACTION_SEND.equals(action)) {
            mTitle = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);

            if (TextUtils.isEmpty(text) && uri != null)
                text = uri.toString();

            if (!TextUtils.isEmpty(text))
                processInput(text);

            // finish() does not end this method, so the edit field below is still filled. The save
            // task closes the activity again when it completes.
            if (mUrl != null && !TextUtils.isEmpty(mUrl.toString())) {
                save(mUrl.toString());
                finish();
            }

            // A shared file is saved at once only if it exists and its type is plain text or PDF;
            // otherwise the activity stays open with the file text in the field.
            if (mFile != null && mFile.exists() && isValidFileType(mType)) {
                save(mFile.getAbsolutePath());
                finish();
            }
        }

        if (mUrl != null && !TextUtils.isEmpty(mUrl.toString()))
            mInputText.setText(mUrl.toString());
        else if (mFile != null)
            mInputText.setText(text);
        else if (!TextUtils.isEmpty(mText))
            mInputText.setText(mText);
    }

    /**
     * Only plain text and PDF are accepted for shared files; a null type is not accepted.
     */
    public boolean isValidFileType(String type) {
        if ("text/plain".equals(type) || "application/pdf".equals(type))
            return true;
        return false;
    }

    public void processInput(String text) {
        if (text != null) {
            // a file picked or a URL parsed before does not outlive input that replaced it
            mUrl = null;
            mFile = null;
            try {
                if (text.startsWith("file://")) {
                    text = text.replace("file://", "");
                    mFile = new File(text);
                    if (isInAppDataDir(mFile))
                        mFile = null;
                } else if (UrlUtils.validUrl(text))
                    mUrl = new URL(text);
            } catch (MalformedURLException e) {
                // A string that UrlUtils accepts but java.net.URL rejects is logged and then
                // handled as plain text.
                AndroidUtils.onError(TAG, e);
                mUrl = null;
            }

            // mText is set for file input too, but SaveTask checks the file before the text, so
            // the text only matters when no file remains.
            if (mUrl == null)
                mText = text;
        }
    }

    private boolean isInAppDataDir(File file) {
        try {
            // Both paths are canonicalised so that ".." segments and symbolic links are resolved
            // before the prefix test. With base /data/data/app, /data/data/app/files/x matches,
            // while /data/data/appx does not, because a separator must follow the base.
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as inside the data directory and
            // is not used as a file.
            return true;
        }
    }

    public void initViews() {
        setTitle(R.string.new_item_title);
        setContentView(R.layout.new_item);
        mInputText = (EditText) findViewById(R.id.input);

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.file_picker_button).setOnClickListener(this);
    }

    private void save() {
        save(null);
    }

    private void save(final String text) {
        // A non-empty argument wins; otherwise the edit field is used. If that is empty too, the
        // activity closes without saving.
        final String input = TextUtils.isEmpty(text) ? mInputText.getText().toString() : text;
        if (TextUtils.isEmpty(input))
            finish();
        else
            // app logic
            new SaveTask().execute(input);
    }

    private class SaveTask extends AsyncTask<String, Void, Long> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(String... params) {
            Context c = getApplicationContext();

            String input = params[0];
            // Input is parsed again here because the OK button passes only the edited text. The
            // parse runs on the worker thread and writes into activity fields, clearing the URL
            // and file that earlier calls may have set.
            processInput(input);

            long id = 0;

            // The uid is the hash of the raw input, so saving the same string again finds the
            // existing item and updates it instead of inserting another. Different inputs with
            // equal hashes also share one item.
            String uid = String.valueOf(input.hashCode());
            Item item = Item.getItemByUid(c, uid, false);

            boolean insert = false;
            if (item != null) {
                insert = false;
                id = item.id;
            } else {
                insert = true;
                item = new Item();
                item.uid = uid;
            }

            // Only one branch fills the item: URL first, then the file with its MIME type, then
            // text.
            if (mUrl != null) {
                item.link = mUrl.toString();
            } else if (mFile != null) {
                item.link = mFile.getAbsolutePath();
                item.fileType = mType;
            } else if (!TextUtils.isEmpty(mText)) {
                item.content = mText;
            }

            if (!TextUtils.isEmpty(mTitle))
                item.title = mTitle;
            item.updatedTime = System.currentTimeMillis();

            if (insert) {
                // The new id is read from the last segment of the returned URI. If the insert
                // returns null or that segment is not a number, id stays 0.
                Uri uri = Item.insertItem(c, item);
                if (uri != null) {
                    try {
                        id = Long.parseLong(uri.getLastPathSegment());
                    } catch (NumberFormatException ex) {
                    }
                }
            } else {
                Item.updateItem(c, id, item.toContentValues());
            }

            return id;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (mBusy != null && mBusy.isShowing())
                mBusy.dismiss();

            // A result of 0 means no id was obtained, so the list is not refreshed and no speech
            // dialog opens. The activity closes either way.
            if (result != null && result > 0) {
                AppHelper.refreshUI(getApplicationContext());
                AppHelper.showTTSDialog(NewItemActivity.this, result, null, null);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_button:
            finish();
            break;
        case R.id.ok_button:
            save();
            break;
        case R.id.file_picker_button:
            // The picker starts at the external storage root and lists only .txt, .pdf and .doc
            // files. Its result comes back in onActivityResult under REQUEST_PICK_FILE.
            Intent filePickerIntent = new Intent(this, FilePickerActivity.class);
            filePickerIntent.putExtra(FilePickerActivity.EXTRA_FILE_PATH, Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
            ArrayList<String> extentions = new ArrayList<String>();
            extentions.add(".txt");
            extentions.add(".pdf");
            extentions.add(".doc");
            filePickerIntent.putExtra(FilePickerActivity.EXTRA_ACCEPTED_FILE_EXTENSIONS, extentions);
            startActivityForResult(filePickerIntent, REQUEST_PICK_FILE);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the current input untouched.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
        case REQUEST_PICK_FILE:
            if (data.hasExtra(FilePickerActivity.EXTRA_FILE_PATH)) {
                mFile = new File(data.getStringExtra(FilePickerActivity.EXTRA_FILE_PATH));
                mInputText.setText("file://" + mFile.getPath());
                mType = data.getStringExtra(FilePickerActivity.EXTRA_MIME_TYPE);
            }
            break;
        }
    }
}
