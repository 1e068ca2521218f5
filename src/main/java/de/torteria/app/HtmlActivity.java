package de.torteria.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows a local HTML page (FAQ, legal info, privacy policy). The extra "asset" names the file in
 * the assets folder.
 */
public class HtmlActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which creates the window with it.
        ThemeSetter.setThemeWithActionbar(this);
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String asset = getIntent().getStringExtra("asset");
        webView.loadUrl("file:///android_asset/" + asset);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the action bar's up arrow as back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
