/*
 * A WebView for the app's own HTML: it loads no network images, runs JavaScript, has no zoom,
 * scales its fonts to the system setting and hands links the user follows to UrlDispatcher. All
 * three constructors run the same setup.
 */
package com.valvovio.droidguide.world;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InternalWebView extends WebView {

  public InternalWebView(Context context) {
    super(context);
    initialize();
  }

  public InternalWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  public InternalWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  private void initialize() {
    getSettings().setBlockNetworkImage(true);
    getSettings().setJavaScriptEnabled(true);
    //hide zoom controls
    getSettings().setSupportZoom(false);

    // Scale text.
    float fontScale = getResources().getConfiguration().fontScale;
    // Truncated to int, e.g. 16 at scale 1.15 gives 18.
    float fontSize = fontScale * getSettings().getDefaultFontSize();
    getSettings().setDefaultFontSize((int) fontSize);
    float fixedFontSize = fontScale * getSettings().getDefaultFixedFontSize();
    getSettings().setDefaultFixedFontSize((int) fixedFontSize);

    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The context must be an Activity; returning true keeps the WebView from loading the URL
        // itself.
        UrlDispatcher.dispatch((Activity) getContext(), url);
        return true;
      }
    });
  }

}
