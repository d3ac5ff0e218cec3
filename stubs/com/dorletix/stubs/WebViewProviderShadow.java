/*
 * Stand-in for the installed Android System WebView, as a Robolectric shadow of WebView (named in
 * robolectric.properties): it hands androidx.webkit the class loader that holds the provider glue,
 * org.chromium.support_lib_glue.SupportLibReflectionUtil, and keeps every script that the app asks
 * the page to run, in order.
 */
package com.dorletix.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewProviderShadow extends ShadowWebView {
  private final List<String> scripts = new ArrayList<>();

  @Implementation
  protected static ClassLoader getWebViewClassLoader() {
    return SupportLibReflectionUtil.class.getClassLoader();
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  public List<String> getEvaluatedScripts() {
    return scripts;
  }
}
