/*
 * Forwards a WebView's page start and finish callbacks to a host implementing
 * FGVWebViewClientInterface, and keeps every navigated link inside the same WebView.
 */
package br.fgv.fgv.activity.listener;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FGVWebViewClient extends WebViewClient {


    FGVWebViewClientInterface mActivity;
    
    public FGVWebViewClient(FGVWebViewClientInterface activity) {
        this.mActivity = activity;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.mActivity.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.mActivity.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true means this client handles every navigation
        // itself, always in the view that asked.
        view.loadUrl(url);
        return true;
    }    
    
    public interface FGVWebViewClientInterface {
        public void onPageFinished(WebView view, String url);
        public void onPageStarted(WebView view, String url, Bitmap favicon);
    }
}
