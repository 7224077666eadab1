/*
 * Shows a help page bundled with the app in a WebView, plus a handler that closes the screen.
 */
package com.oblarix.dcar;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class DCarHelpActvity extends BaseActivity {
    private WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.user_register_agreement);
        
        webView = (WebView)findViewById(R.id.agreement_show);
        WebSettings webSettings = webView.getSettings();
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        
        // The page comes from the app's assets folder, so no network access is needed.
        webView.loadUrl("file:///android_asset/help.html");
        
    }
    
    /**
     * Takes a View to match the click-handler signature; it just ends this activity.
     */
    public void onBack(View v){
        finish();
    }
}
