/*
 * Splits a guide URL into path segments and decoded query parameters, once, when it is
 * constructed.
 */
package com.valvovio.droidguide.world;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class GuideUrl {
  public final HashMap<String, String> params = new HashMap<String, String>();
  public final List<String> bits = new ArrayList<String>();
    
  /**
   * The part before '?' splits on '/', and the query splits into pairs on '&'. For example,
   * "a/b?x=1&y=%20z" gives bits a and b and params x="1" and y=" z". A pair without '=' is
   * skipped, a later duplicate key wins, a bad escape stores "" and keys are not decoded.
   */
  GuideUrl(String s) {
    int i = s.indexOf('?');
    int prev = -1;
    int start  = s.indexOf('/'), end;
    // Split the path part (before '?') on '/'.
    while (start != -1 && (start < i || i == -1)) {
      bits.add(s.substring(prev+1, start));
      prev = start;
      start = s.indexOf('/', prev+1);
    }
    if (i == -1) {
      bits.add(s.substring(prev+1));
    } else {
      bits.add(s.substring(prev+1, i));
    }
    start = i;
    while (start != -1) {
      end = s.indexOf('&', start+1);
      String param;
      if (end == -1) {
        param = s.substring(start+1);
      } else {
        param = s.substring(start+1, end);
      }
      i = param.indexOf('=');
      if (i != -1) {
        String encodedValue = param.substring(i+1);
        String decodedValue = "";
        try {
          decodedValue = URLDecoder.decode(encodedValue, "utf-8");
        } catch (UnsupportedEncodingException ue) {
        } catch (IllegalArgumentException malformedEscape) {
        }
        params.put(param.substring(0, i), decodedValue);
      }
      start = end;
    }
  }
    
  /**
   * Null past the last segment.
   */
  String getBit(int i) {
    if (i >= bits.size()) {
      return null;
    } else {
      return bits.get(i);
    }
  }
    
  String getParam(String s, String def) {
    String res = params.get(s);
    return (res != null ? res : def);
  }  
    
  String getParam(String s) {
    // A missing parameter reads as "".
    return(getParam(s, ""));
  }  
}
