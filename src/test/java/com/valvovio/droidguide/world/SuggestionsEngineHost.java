/*
 * Runs a page's JavaScript in Rhino in place of Robolectric's WebView, which runs none, so that
 * the suggestion engine can be driven in tests. The constructor builds one Rhino scope that lasts
 * for the host's life. It puts into that scope a Bridge wrapping the object registered on the
 * WebView as "Valvovio". runUntilFinished then polls the shadow's last loaded URL. A page URL has
 * its script blocks evaluated and is followed by onPageFinished, while a javascript: URL is
 * evaluated in the same scope. The loop ends once the script calls onFinishPush through the
 * Bridge.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part of the suggestion engine in tests. Robolectric's WebView runs no JavaScript, so
 * this runs the script of the page that the WebView loads (assets/suggestions/engine.html) in
 * Rhino, ends the page load through the WebView's own client, evaluates each javascript: URL that
 * the WebView is given, and hands the script's Valvovio calls to the interface object that the
 * app added to the WebView.
 */
public class SuggestionsEngineHost {
  /**
   * Non-greedy and DOTALL, so each <script> block is matched on its own even when its body spans
   * many lines, and the blocks are run in page order.
   */
  private static final Pattern SCRIPT =
      Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);

  private final WebView webView;
  private final ShadowWebView shadow;
  private final ScriptableObject scope;
  /**
   * Compared by identity in runUntilFinished, so each load that stores a new String object counts
   * as a new URL, even when its text equals the last one.
   */
  private String lastUrl;
  /**
   * Cleared at the start of each run and set only by Bridge.onFinishPush.
   */
  private boolean finished;

  /**
   * The WebView must already have its "Valvovio" interface and its WebViewClient, because both are
   * read from the shadow here and in load.
   */
  public SuggestionsEngineHost(WebView webView) {
    this.webView = webView;
    shadow = shadowOf(webView);
    Context js = enter();
    try {
      scope = js.initStandardObjects();
      scope.put("Valvovio", scope, Context.javaToJS(
          new Bridge(shadow.getJavascriptInterface("Valvovio")), scope));
    } finally {
      Context.exit();
    }
  }

  /** Runs the main looper and the engine until the engine has pushed its last suggestion. */
  public void runUntilFinished() throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // A 30 second limit, checked on each pass, turns a script that never calls onFinishPush into a
    // failed assertion instead of a hung test.
    long deadline = System.currentTimeMillis() + 30000;
    finished = false;
    while (!finished) {
      assertTrue("the engine did not finish", System.currentTimeMillis() < deadline);
      String url = shadow.getLastLoadedUrl();
      // A new URL takes priority over looper work, so a URL loaded by a task is evaluated before
      // the next task runs.
      if (url != lastUrl) {
        lastUrl = url;
        load(url);
      } else if (!looper.isIdle()) {
        looper.runOneTask();
      } else {
        // Nothing is queued, so this waits briefly for other threads to post work or load a URL.
        Thread.sleep(10);
      }
    }
    // Drains whatever the app posted while handling onFinishPush.
    looper.idle();
  }

  private void load(String url) throws Exception {
    Context js = enter();
    try {
      // A javascript: URL runs in the shared scope, so it sees functions that the page's scripts
      // defined, and it gets no onPageFinished.
      if (url.startsWith("javascript:")) {
        js.evaluateString(scope, url.substring("javascript:".length()), url, 1, null);
        return;
      }
      String page = CharStreams.toString(new InputStreamReader(webView.getContext().getAssets()
          .open(url.substring("file:///android_asset/".length())), Charsets.UTF_8));
      Matcher script = SCRIPT.matcher(page);
      while (script.find()) {
        js.evaluateString(scope, script.group(1), url, 1, null);
      }
    } finally {
      Context.exit();
    }
    // Called after every script block has run, so client code that loads javascript: URLs finds
    // the engine already defined.
    shadow.getWebViewClient().onPageFinished(webView, url);
  }

  private static Context enter() {
    Context js = Context.enter();
    // Level -1 makes Rhino interpret the scripts instead of compiling them to Java classes.
    js.setOptimizationLevel(-1);
    return js;
  }

  /** What the script sees as Valvovio: each call goes to the app's interface object. */
  public class Bridge {
    private final Object target;

    Bridge(Object target) {
      this.target = target;
    }

    public void push(String json) throws Exception {
      call("push", json);
    }

    public void onFinishPush() throws Exception {
      call("onFinishPush");
      // Set only after the app's method returns, so a call that throws leaves the loop running
      // until its deadline.
      finished = true;
    }

    /**
     * Every parameter is taken as a String, so push(json) looks up push(String) and onFinishPush()
     * looks up a method with no parameters.
     */
    private void call(String name, Object... args) throws Exception {
      Class<?>[] types = new Class<?>[args.length];
      for (int i = 0; i < args.length; i++) {
        types[i] = String.class;
      }
      Method method = target.getClass().getMethod(name, types);
      // Lets invoke succeed when the interface object's class is not public, even though the
      // method itself is.
      method.setAccessible(true);
      method.invoke(target, args);
    }
  }
}
