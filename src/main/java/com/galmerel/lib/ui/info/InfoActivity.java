/*
 * Shows a page in a WebView, chosen by intent extras. The source is either an HTML raw resource
 * given by id or an asset file given by name, and the title extra becomes the activity title.
 */
package com.galmerel.lib.ui.info;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.galmerel.lib.ResourceIds.LayoutIds;
import com.galmerel.lib.ResourceIds.ViewIds;

import java.io.InputStream;

public class InfoActivity extends Activity {

    public static final String EXTRA_FILENAME = "filename";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_RESID = "resid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_info);

        // Extras are read without a null check, so the activity must be started with them.
        Bundle extras = getIntent().getExtras();

        String fileName = extras.getString(EXTRA_FILENAME);
        int resId = extras.getInt(EXTRA_RESID, 0);
        setTitle(extras.getString(EXTRA_TITLE));

        WebView view = (WebView) findViewById(ViewIds.webview);

        // With both sources given, or neither, nothing is loaded.
        if (fileName == null && resId != 0) {
            try {
                InputStream is = getResources().openRawResource(resId);
                byte[] buffer;
                try {
                    // The whole resource is read in one call into a buffer sized by available(),
                    // then loaded as HTML.
                    buffer = new byte[is.available()];
                    is.read(buffer);
                } finally {
                    is.close();
                }

                view.loadData(new String(buffer), "text/html", "UTF-8");
            } catch (Exception e) {

            }
        } else if (fileName != null && resId == 0) {
            view.loadUrl("file:///android_asset/" + fileName);
        }
    }
}
