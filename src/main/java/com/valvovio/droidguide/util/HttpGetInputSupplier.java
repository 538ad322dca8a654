/*
 * Opens a new stream to a server URL on each getInput call. The URL is built once from
 * Network.serverUrl, and a malformed URL fails in the constructor.
 */
package com.valvovio.droidguide.util;

import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpGetInputSupplier implements InputSupplier<InputStream> {

  private URL url;

  public HttpGetInputSupplier(String url) throws MalformedURLException {
    this.url = new URL(Network.serverUrl(url));
  }

  @Override
  public InputStream getInput() throws IOException {
    return url.openStream();
  }
}
