/*
 * Stand-in for the Android System WebView provider, which Robolectric lacks: the support-library
 * glue class that androidx.webkit loads from WebView.getWebViewClassLoader() (WebViewProviderShadow
 * hands it this class's loader). It reports web message listeners as supported and keeps the
 * listeners that a WebView registers; postMessage is the page's part, a script in the main frame
 * posting through the object that a listener injected.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

public final class SupportLibReflectionUtil {
  /** Per WebView: the JavaScript object name, its allowed origin rules and its listener. */
  private static final Map<WebView, List<Object[]>> LISTENERS = new WeakHashMap<>();

  private SupportLibReflectionUtil() {}

  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, method, args) -> {
      if ("getSupportedFeatures".equals(method.getName()))
        return new String[] { Features.WEB_MESSAGE_LISTENER };
      if ("createWebView".equals(method.getName())) return provider((WebView) args[0]);
      throw new UnsupportedOperationException(method.getName());
    };
  }

  private static InvocationHandler provider(WebView view) {
    return (proxy, method, args) -> {
      if (!"addWebMessageListener".equals(method.getName()))
        throw new UnsupportedOperationException(method.getName());
      LISTENERS.computeIfAbsent(view, ignored -> new ArrayList<>()).add(args);
      return null;
    };
  }

  /**
   * Posts data as the page loaded in view would through window[jsObjectName].postMessage; the
   * object exists only where the listener's origin rules allow the page's origin.
   */
  public static void postMessage(WebView view, String jsObjectName, String data) {
    Uri page = Uri.parse(view.getUrl());
    Uri origin = Uri.parse(page.getScheme() + "://" + page.getAuthority());
    for (Object[] listener : LISTENERS.getOrDefault(view, List.of())) {
      List<String> rules = Arrays.asList((String[]) listener[1]);
      if (!jsObjectName.equals(listener[0])
          || !(rules.contains("*") || rules.contains(origin.toString()))) continue;
      InvocationHandler message = (proxy, method, args) ->
          "getData".equals(method.getName()) ? data : new InvocationHandler[0];
      Object[] peer = new Object[1];
      InvocationHandler reply = (proxy, method, args) -> {
        if (!"getOrCreatePeer".equals(method.getName()))
          throw new UnsupportedOperationException(method.getName());
        if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
        return peer[0];
      };
      BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
          (InvocationHandler) listener[2]).onPostMessage(view, message, origin, true, reply);
      return;
    }
    throw new IllegalStateException("The page has no " + jsObjectName + " object");
  }
}
