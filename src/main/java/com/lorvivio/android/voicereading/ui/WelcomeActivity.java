/*
 * Shows a full-screen, title-less welcome screen with an About tab and a Change Log tab, each
 * running its own activity. A caller can open the screen on the change log by setting the boolean
 * extra to true. The screen also shows the installed version and has a button that opens the app's
 * store listing, with a toast if no app can open the link.
 */
package com.lorvivio.android.voicereading.ui;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.voicereading.R;

public class WelcomeActivity extends TabActivity {
    
    public static final String EXTRA_START_CHANGELOG = "startChangeLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        
        Context c = getApplicationContext();
        addTab("tab1", getString(R.string.title_about), new Intent(this, AboutActivity.class));
        addTab("tab2", getString(R.string.title_change_log), new Intent(this, ChangeLogActivity.class));
        
        // The tag must match the one given to addTab for the change log; without the extra, the
        // first tab added stays selected.
        boolean startChangeLog = getIntent().getBooleanExtra(EXTRA_START_CHANGELOG, false);
        if (startChangeLog)
            getTabHost().setCurrentTabByTag("tab2");
        
        String versionName = AndroidUtils.getVersionName(c);
        // A missing version name is shown as "version ?" rather than "version null".
        if (versionName == null) versionName = "?";
        
        TextView version = (TextView) findViewById(R.id.version);
        version.setText("version " + versionName);
        
        ImageButton checkButton = (ImageButton) findViewById(R.id.check_button);
        checkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: link fails with ActivityNotFoundException on devices where no app
                // handles it, so the error message is shown as a toast instead.
                try {
                    startActivity(new Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("market://details?id=com.lorvivio.android.voicereading")));
                } catch (ActivityNotFoundException e) {
                    AndroidUtils.showToast(WelcomeActivity.this, e.getLocalizedMessage());
                }
            }
        });

    }
    
    /**
     * The indicator is inflated against the tab widget so it gets the right layout params, with
     * attachToRoot false because addTab attaches it. The tag given here is the one
     * setCurrentTabByTag looks up.
     */
    public void addTab(String tag, CharSequence name, Intent intent) {
        TabHost tabhost = getTabHost();
        TextView v = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator,
                tabhost.getTabWidget(), false);
        v.setText(name);
        tabhost.addTab(tabhost.newTabSpec(tag).setIndicator(v).setContent(intent));
    }

}
