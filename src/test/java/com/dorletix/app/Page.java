package com.dorletix.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorletix.stubs.WebViewProviderShadow;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity and its page as the WebView holds them: the page's messages in, its calls out. */
final class Page {
  static final String URL = "https://appassets.androidplatform.net/assets/index.html";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;

  /** Starts MainActivity as the launcher does, from the manifest. */
  static Page launch() {
    return new Page(RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.dorletix.app"));
  }

  Page(Intent intent) {
    this(Robolectric.buildActivity(MainActivity.class, intent).setup());
  }

  /** The activity that the controller started or recreated, with its page loaded. */
  Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
  }

  void post(String json) {
    SupportLibReflectionUtil.postMessage(web, "MapReplayAndroid", json);
  }

  List<String> scripts() {
    return ((WebViewProviderShadow) Shadow.extract(web)).getEvaluatedScripts();
  }

  /** The argument of each call the activity made to window.function, in order. */
  List<String> calls(String function) {
    String call = "window." + function + "&&window." + function + "(";
    return scripts().stream().filter(s -> s.startsWith(call))
        .map(s -> s.substring(call.length(), s.length() - 2)).collect(Collectors.toList());
  }

  /** The last finishNativePhotos message, once the import has finished. */
  String awaitFinish() throws Exception {
    await(() -> !calls("finishNativePhotos").isEmpty());
    List<String> finished = calls("finishNativePhotos");
    return new JSONArray("[" + finished.get(finished.size() - 1) + "]").getString(0);
  }

  /** Types the product that the family check asks for, or a wrong one, and taps "Allow once". */
  static AlertDialog answerFamilyCheck(boolean right) {
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    Matcher question = Pattern.compile("what is (\\d+) × (\\d+)\\?")
        .matcher(shadowOf(dialog).getMessage());
    assertTrue(question.find());
    int product = Integer.parseInt(question.group(1)) * Integer.parseInt(question.group(2));
    ((EditText) shadowOf(dialog).getView()).setText(Integer.toString(right ? product : product + 1));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return dialog;
  }

  /** Runs the main looper, with its clock, until the worker's or Google Play's answer is in. */
  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("Timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** A blank image of the given size, encoded as a camera or another app would store it. */
  static byte[] image(int width, int height, Bitmap.CompressFormat format) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
    return out.toByteArray();
  }

  /** Puts a file into a storage provider stand-in, as the device's media or another app has it. */
  static Uri put(String authority, String name, String type, byte[] bytes) throws Exception {
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, type);
    Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
        .insert(Uri.parse("content://" + authority + "/files"), values);
    try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver()
        .openOutputStream(uri)) {
      out.write(bytes);
    }
    return uri;
  }

  /** A request from the page's main frame, as WebView hands it to the WebViewClient. */
  static WebResourceRequest request(String url, boolean gesture) {
    return (WebResourceRequest) Proxy.newProxyInstance(Page.class.getClassLoader(),
        new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> {
          switch (method.getName()) {
            case "getUrl": return Uri.parse(url);
            case "hasGesture": return gesture;
            case "getMethod": return "GET";
            case "getRequestHeaders": return Map.of();
            default: return method.getName().equals("isForMainFrame");
          }
        });
  }
}
