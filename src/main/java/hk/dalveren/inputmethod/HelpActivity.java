/*
 * Shows the help page stored in the app's assets inside a WebView, with the progress window
 * feature enabled.
 */
package hk.dalveren.inputmethod;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class HelpActivity extends Activity {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        this.mWebView = (WebView) findViewById(R.id.help_view);
        this.mWebView.loadUrl("file:///android_asset/help/help.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mWebView.clearView();
    }
}
