/*
 * Tests the activity's WebView setup and link handling. At launch it loads the bundled page, first
 * evaluates a script that adds the review-access script, serves the page from assets, and answers
 * other hosts, paths and schemes with an empty 403. It also deletes the export folder dated 25
 * hours back while keeping the fresh one. Website links are absorbed: one opens nothing, and the
 * other opens the browser only after the family check.
 */
package com.dorletix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Creates a folder under cache/exports holding an empty export. The folder's time is set after
   * the file is created, because creating the file would reset it. mkdirs failing means the folder
   * already existed.
   */
  private static File export(String folder, long modified) throws Exception {
    File dir = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports"), folder);
    assertTrue(dir.mkdirs());
    File file = new File(dir, "dorletix.png");
    new FileOutputStream(file).close();
    dir.setLastModified(modified);
    return dir;
  }

  @Test
  public void startLoadsTheBundledPageServesOnlyItsAssetsAndCleansOldExports() throws Exception {
    // 25 × 3,600,000 ms puts this folder 25 hours back.
    File old = export("0b4e7e1c-5d7a-4c4e-9a41-2f3f0c2f6a11", System.currentTimeMillis() - 25 * 3600_000L);
    File fresh = export("7d0c8a62-1f3b-4a8e-b3c5-6e2d9f4b8a20", System.currentTimeMillis());
    Page page = Page.launch();
    assertEquals(Page.URL, page.web.getUrl());
    assertTrue(page.scripts().get(0).contains("s.src='android/review-access.js'"));

    WebViewClient client = shadowOf(page.web).getWebViewClient();
    // The page URL is answered from the app's assets as HTML that names the page's message bridge.
    WebResourceResponse asset = client.shouldInterceptRequest(page.web, Page.request(Page.URL, false));
    assertEquals("text/html", asset.getMimeType());
    assertTrue(new String(asset.getData().readAllBytes(), StandardCharsets.UTF_8).contains("MapReplayAndroid"));
    // Another host with the same path, the asset host without the assets path, and plain http:
    // each is refused with 403 and an empty body.
    for (String blocked : new String[] { "https://dorletix.com/assets/index.html",
        "https://appassets.androidplatform.net/index.html",
        "http://appassets.androidplatform.net/assets/index.html" }) {
      WebResourceResponse response = client.shouldInterceptRequest(page.web, Page.request(blocked, false));
      assertEquals(403, response.getStatusCode());
      assertEquals(0, response.getData().available());
    }

    // The cleanup finishes later than launch, so the looper is run until the old folder is gone.
    Page.await(() -> !old.exists());
    assertTrue(fresh.exists());
  }

  @Test
  public void websiteLinkOpensTheBrowserOnlyAfterTheFamilyCheck() {
    Page page = Page.launch();
    WebViewClient client = shadowOf(page.web).getWebViewClient();
    // Returning true keeps the link out of the WebView, and no dialog opens for this page.
    assertTrue(client.shouldOverrideUrlLoading(page.web, Page.request("https://dorletix.com/shop.html", true)));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    assertTrue(client.shouldOverrideUrlLoading(page.web, Page.request("https://dorletix.com/support.html", true)));
    assertNull(shadowOf(page.activity).peekNextStartedActivity());
    // The right answer closes the dialog, and only then does the browser start.
    assertFalse(Page.answerFamilyCheck(true).isShowing());
    Intent browser = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse("https://dorletix.com/support.html"), browser.getData());
  }
}
