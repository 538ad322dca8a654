package com.valvovio.droidguide.world;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.R;
import com.valvovio.droidguide.util.TrackedActivity;

public class WebViewActivity extends TrackedActivity {

	private InternalWebView content;
	private TextView header;
	
	/**
	 * HEADER and FOOTER wrap an HTML fragment into a full page that loads the bundled stylesheet
	 * and two scripts from the asset folder; RESOURCES holds the same link and script tags alone,
	 * for pages that build their own head.
	 */
	public static final String HEADER = "<html><head>\n" + 
                                        "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n" +
                                        "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n" + 
                                        "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n" +
                                        "</head><body>";
    public static final String FOOTER = "</body></html>";
    
	public static final String RESOURCES = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/base.css\">\n" +
    "<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script> \n" + 
    "<script type=\"text/javascript\" src=\"file:///android_asset/place.js\"></script> \n";
    
    
@Override
protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.webview);
  
  content = (InternalWebView) findViewById(R.id.content);
  header = (TextView) findViewById(R.id.webviewHeader);
}

@Override
protected void onNewIntent(Intent intent) {
  super.onNewIntent(intent);
  // Without setIntent, getIntent would keep returning the intent that first launched the activity,
  // so a reused instance would show the old extras again.
  setIntent(intent);
}


@Override
protected void onStart() {
  super.onStart();

  // The extras are read here rather than in onCreate so that each start applies the latest intent,
  // including one delivered through onNewIntent.
  String url = getIntent().getStringExtra("url");
  String caption = getIntent().getStringExtra("caption");
  // GONE removes the header from the layout when there is no caption; the else branch must set
  // VISIBLE again because an earlier intent may have hidden it.
  if (caption == null) {
    header.setVisibility(View.GONE);
  } else {
    header.setText(caption);
    header.setVisibility(View.VISIBLE);
  }

  // -1 stands for "no icon extra", which clears an icon that an earlier intent set. Any other value
  // is used as a drawable resource id and shown to the left of the caption.
  int icon = getIntent().getIntExtra("icon", -1);
  if (icon != -1) {
    header.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
  } else {
    header.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
  }
  String html = getIntent().getStringExtra("html");
  if (html != null) {
    // Using url as the base URL lets relative links in the html resolve against it; the final
    // argument is the history URL.
    content.loadDataWithBaseURL(url, html, "text/html", "UTF-8", "");
  } else {
    if (!url.startsWith("file://")) {
      url = "file:///android_asset/" + url;
    }
    content.loadUrl(url);
  }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
  MenuUtil.addDefaultMenuItems(this, menu);
  return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
  // The superclass is called only when MenuUtil reports that it did not handle the item.
  return MenuUtil.processMenu(this, item) || super.onOptionsItemSelected(item);
}
}
