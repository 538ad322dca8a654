// Part of the Facebook SDK stand-in (see Facebook.java): runs a Graph request on a background thread.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
  public interface RequestListener {
    void onComplete(String response, Object state);

    void onIOException(IOException e, Object state);

    void onFileNotFoundException(FileNotFoundException e, Object state);

    void onMalformedURLException(MalformedURLException e, Object state);

    void onFacebookError(FacebookError e, Object state);
  }

  private final Facebook facebook;

  public AsyncFacebookRunner(Facebook facebook) {
    this.facebook = facebook;
  }

  public void request(final String graphPath, final RequestListener listener, final Object state) {
    new Thread() {
      @Override
      public void run() {
        try {
          listener.onComplete(facebook.request(graphPath, new Bundle(), "GET"), state);
        } catch (FileNotFoundException e) {
          listener.onFileNotFoundException(e, state);
        } catch (MalformedURLException e) {
          listener.onMalformedURLException(e, state);
        } catch (IOException e) {
          listener.onIOException(e, state);
        } catch (FacebookError e) {
          listener.onFacebookError(e, state);
        }
      }
    }.start();
  }
}
