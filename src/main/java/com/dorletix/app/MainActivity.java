/*
 * Hosts one bundled web page in a restricted WebView and acts as its native bridge for importing
 * media, exporting replays and reporting Pro status. The page sends JSON requests through a web
 * message listener, and the activity answers by calling global window functions; emit queues those
 * calls until the page has finished loading. Slow work runs on one background executor: reading
 * picked or shared media, decoding and writing exports, and copying to a chosen destination or the
 * gallery. The picking, exporting and pendingSave flags are only changed on the UI thread, and
 * they keep one picker and one export in flight at a time. picking, while the picker is open, and
 * pendingSave survive activity recreation through the saved state bundle.
 */
package com.dorletix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String PAGE = ORIGIN + "/assets/index.html";
    /**
     * Request code for the media picker result; SAVE is the request code for the create-document
     * result, and onActivityResult tells the two apart by these codes.
     */
    private static final int PICK = 41;
    private static final int SAVE = 42;
    /**
     * Upper bound on decoded export bytes, 48 × 1024 × 1024 = 50,331,648; export derives its
     * base64 length check from it.
     */
    private static final int MAX_EXPORT_BYTES = 48 * 1024 * 1024;

    private WebView web;
    /**
     * Single thread, so imports and exports run one at a time in submission order; onDestroy
     * interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True from launching the picker until its import finishes or fails, so a second pick request
     * is ignored.
     */
    private boolean picking;
    /**
     * True while a picked import runs on the worker; that work does not survive recreation, so
     * picking is then not saved.
     */
    private boolean importing;
    private boolean exporting;
    /**
     * Export file waiting for a SAVE result; while it is set, export refuses to start another
     * export.
     */
    private File pendingSave;
    private ProBilling billing;
    private ReviewAccess reviewAccess;
    private FamilyCheck family;
    /**
     * Scripts emitted before the bundled page is ready; they are replayed in order once
     * onPageFinished runs.
     */
    private final ArrayDeque<String> pendingScripts = new ArrayDeque<>();
    private boolean pageReady;
    /**
     * Last status reported by the billing callback; publishPro copies it before adding fields, so
     * this stored object keeps only billing's own data.
     */
    private JSONObject billingStatus = new JSONObject();

    @Override
    @SuppressWarnings({"SetJavaScriptEnabled", "deprecation"})
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(248, 249, 246));
        getWindow().setNavigationBarColor(Color.rgb(248, 249, 246));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(248, 249, 246));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(248, 249, 246));
        // Pads the root by the system bar insets and consumes them, so the WebView is laid out
        // between the status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return insets.consumeSystemWindowInsets();
        });
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Enables scripts and DOM storage for the page, but turns off file and content access,
        // pop-up windows, mixed content, geolocation and form saving.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(false);
        s.setSaveFormData(false);
        WebView.setWebContentsDebuggingEnabled(false);

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        // Keeps navigation pinned to the bundled page: any other URL is refused, and a few fixed
        // website pages open in an external browser only after confirmation.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // An external link is considered only when it comes from a user gesture in the
                // main frame of the bundled page and the URL matches the fixed pattern; even then
                // the browser opens only if the family check's callback runs.
                if (request.isForMainFrame() && request.hasGesture() &&
                        isBundledPage(view.getUrl()) && target.matches(
                        "https://dorletix[.]com/((support|privacy|terms)[.]html|support[.]html#music)")) {
                    family.ask("Open the DorleTix website in your browser? An adult should handle support requests.", () -> {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                        } catch (ActivityNotFoundException ignored) {
                            toast("A web browser is required to open this page.");
                        }
                    });
                }
                // Returning true cancels the load in the WebView, so every URL except the bundled
                // page stays out, including the links opened externally above.
                return !isBundledPage(target);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Any request that is not https to the asset host on the default port under
                // /assets/ gets an empty 403 response, so the page cannot fetch from anywhere
                // else.
                if (!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost()) ||
                        uri.getPort() != -1 || uri.getPath() == null || !uri.getPath().startsWith("/assets/")) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
                WebResourceResponse asset = loader.shouldInterceptRequest(uri);
                // The asset loader returns null for paths it cannot serve; those also get a 403
                // instead of falling through to the network.
                return asset == null ? new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0])) : asset;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Any new navigation makes emit queue scripts again until onPageFinished marks the
                // page ready.
                pageReady = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isBundledPage(url)) return;
                pageReady = true;
                // Adds the review-access script at most once per document; the id check prevents a
                // duplicate tag if onPageFinished fires again for the same page.
                web.evaluateJavascript(
                        "(()=>{if(!document.getElementById('androidReviewScript')){const s=document.createElement('script');s.id='androidReviewScript';s.src='android/review-access.js';document.head.append(s)}})();",
                        null
                );
                // Flushes scripts emitted during loading, in the order emit queued them.
                while (!pendingScripts.isEmpty()) {
                    web.evaluateJavascript(pendingScripts.removeFirst(), null);
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Every web permission request such as camera or microphone is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // HTML file inputs get an empty result at once; media import goes through the
                // "pick" message instead.
                callback.onReceiveValue(null);
                return true;
            }
        });

        // Without message listener support, the page has no bridge, so imports and exports through
        // it are unavailable and only a notice is shown.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Toast.makeText(this, "Update Android System WebView to import or share media.",
                    Toast.LENGTH_LONG).show();
        } else WebViewCompat.addWebMessageListener(web, "MapReplayAndroid",
                Collections.singleton(ORIGIN), (view, message, origin, mainFrame, reply) -> {
                    // Messages are accepted only from the main frame, from the asset origin, while
                    // the bundled page is loaded.
                    if (!mainFrame || !ORIGIN.equals(origin.toString()) || !isBundledPage(view.getUrl())) return;
                    String raw = message.getData();
                    // The cap is 64 MiB + 4096 = 67,112,960 characters, above export's encoded
                    // limit of 67,108,964, so a maximal export still fits along with its JSON
                    // wrapper.
                    if (raw == null || raw.length() > 64 * 1024 * 1024 + 4096) {
                        toast("This export is too large. Try a shorter video.");
                        return;
                    }
                    try {
                        JSONObject req = new JSONObject(raw);
                        String action = req.optString("action");
                        if ("pick".equals(action)) pickPhotos();
                        else if ("reviewAccess".equals(action)) {
                            // Review access is offered only when billing does not already report
                            // an active purchase.
                            if (billingStatus.optBoolean("active")) return;
                            reviewAccess.show();
                        } else if ("endReviewAccess".equals(action))
                            reviewAccess.reset();
                        else if ("proStatus".equals(action) || "buyPro".equals(action) ||
                                "restorePro".equals(action)) {
                            // Status checks only use an existing billing connection.
                            if ("proStatus".equals(action)) {
                                // proStatus is answered from the current state even when billing
                                // is null, so the page always gets a reply.
                                if (billing != null) billing.handle(action);
                                publishPro();
                            } else if (!reviewAccess.isActive())
                                family.ask("buyPro".equals(action)
                                                ? "Open Google Play to buy Pro? Check the price before confirming there."
                                                : "Check the Pro price and past purchases with Google Play for this session? Google may receive billing diagnostics.",
                                        () -> connectBilling(action));
                        } else if ("share".equals(action))
                            family.ask("Check the route, dates and faces first. Avoid sharing your home, school or current location. Only send to someone you trust.",
                                    () -> export(req, "share"));
                        else if ("save".equals(action)) export(req, "save");
                    } catch (Exception ignored) {
                        // Malformed JSON and any exception thrown while dispatching an action end
                        // here with one generic message.
                        toast("Unable to read that media request.");
                    }
                });

        // After recreation the picker flag is restored, and a saved pendingSave path is reused
        // only if ExportProvider still treats it as an export file and it exists.
        if (saved != null) {
            picking = saved.getBoolean("picking", false);
            String path = saved.getString("pendingSave");
            if (path != null) {
                File candidate = new File(path);
                if (ExportProvider.isExportFile(this, candidate) && candidate.isFile())
                    pendingSave = candidate;
            }
        }
        // Review access republishes Pro status through publishPro whenever its state changes.
        reviewAccess = new ReviewAccess(this, this::publishPro);
        family = new FamilyCheck(this);
        // Cleanup is queued before any import or export work, and the single-thread worker runs it
        // first.
        worker.execute(this::cleanOldExports);
        web.loadUrl(PAGE);
        // A share intent is handled only on a fresh start, so recreating the activity does not
        // import the same media twice.
        if (saved == null) handleSharedIntent(getIntent());
    }

    /**
     * Creates the billing helper lazily on first purchase or restore confirmation; its callback
     * stores the new status and republishes it. Does nothing while review access is active.
     */
    private void connectBilling(String action) {
        if (reviewAccess.isActive()) return;
        if (billing == null)
            billing = new ProBilling(this, status -> {
                billingStatus = status;
                publishPro();
            });
        billing.handle(action);
    }

    /**
     * Sends the page a merged status. For example, billing {"active":false,"error":"e"} with
     * review access active gives purchased false, reviewer true, active true, and the error is
     * removed. Any exception is ignored, so the page may simply receive nothing.
     */
    private void publishPro() {
        try {
            // Round-trips through a string so the fields put below do not change billingStatus
            // itself.
            JSONObject status = new JSONObject(billingStatus.toString());
            boolean purchased = status.optBoolean("active");
            boolean reviewer = reviewAccess != null && reviewAccess.isActive() && !purchased;
            status.put("billingConnected", billing != null);
            status.put("purchased", purchased);
            status.put("reviewer", reviewer);
            status.put("active", purchased || reviewer);
            if (reviewer) status.remove("error");
            emit("window.receiveAndroidPro&&window.receiveAndroidPro(" + status + ");");
        } catch (Exception ignored) {}
    }

    /**
     * Exact match on the bundled page URL or that URL plus a fragment; query strings and other
     * paths do not count.
     */
    private static boolean isBundledPage(String value) {
        return value != null && (value.equals(PAGE) || value.startsWith(PAGE + "#"));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes status on return to the app only when a billing connection already exists; it
        // never opens a new one.
        if (billing != null) billing.handle("proStatus");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSharedIntent(intent);
    }

    /**
     * Accepts only send intents that grant read access, collects at most 100 distinct URIs from
     * EXTRA_STREAM and ClipData, and imports them as shared media. Any check failure rejects the
     * whole batch and tells the page why.
     */
    private void handleSharedIntent(Intent intent) {
        if (intent == null || (!Intent.ACTION_SEND.equals(intent.getAction()) &&
                !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) return;
        LinkedHashSet<Uri> uris = new LinkedHashSet<>();
        try {
            if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0)
                throw new SecurityException();
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream instanceof Uri) uris.add((Uri) stream);
            } else {
                ArrayList<?> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streams != null) for (Object value : streams) {
                    // LinkedHashSet drops duplicates and keeps the sender's order; the cap of 100
                    // also bounds the ClipData loop below.
                    if (uris.size() >= 100) break;
                    if (value instanceof Uri) uris.add((Uri) value);
                }
            }
            ClipData clip = intent.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount() && uris.size() < 100; i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) uris.add(uri);
            }
            if (uris.isEmpty()) throw new SecurityException();
            final String exportAuthority = getPackageName() + ".exports";
            for (Uri uri : uris) {
                // Every URI must be a content URI, must not come from this app's own export
                // provider, and must be readable by this process; one bad URI rejects all of them.
                if (!"content".equals(uri.getScheme()) || exportAuthority.equals(uri.getAuthority()) ||
                        checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION) !=
                                PackageManager.PERMISSION_GRANTED) throw new SecurityException();
            }
            importMedia(uris, true);
        } catch (Exception ignored) {
            // Starts and then finishes the shared-media flow on the page, so it can leave its
            // waiting state and show the message.
            emit("window.startSharedMedia&&window.startSharedMedia();");
            finishPhotos("Share image or video files with temporary read access. Text links cannot be imported.");
        }
    }

    /**
     * Reads each URI on the worker and sends every result to the page as the argument of one
     * script call. Items that throw, or run out of memory, are counted and skipped rather than
     * stopping the batch.
     */
    private void importMedia(LinkedHashSet<Uri> uris, boolean shared) {
        worker.execute(() -> {
            if (shared) emit("window.startSharedMedia&&window.startSharedMedia();");
            MediaImporter importer = new MediaImporter(this);
            int omitted = 0;
            for (Uri uri : uris) {
                // shutdownNow from onDestroy interrupts this thread, which stops the loop between
                // items.
                if (Thread.currentThread().isInterrupted()) break;
                try {
                    emit("window.receiveNativePhoto&&window.receiveNativePhoto(" +
                            importer.read(uri) + ");");
                } catch (Exception | OutOfMemoryError ignored) {
                    omitted++;
                }
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            int skipped = omitted;
            runOnUiThread(() -> {
                // Only picker imports clear picking; shared imports never set it.
                if (!shared) picking = importing = false;
                finishPhotos(skipped == 0 ? "" : skipped + " item(s) could not be imported. Videos must be MP4, QuickTime, or WebM, at most 20 MiB each; selections at most 60 MiB.");
            });
        });
    }

    /**
     * Opens the system photo picker on API 33 and later, capped at 100 or the platform limit,
     * whichever is lower. Older versions open the document picker filtered to images and the three
     * accepted video types.
     */
    private void pickPhotos() {
        if (picking) return;
        picking = true;
        Intent intent;
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                    Math.min(100, MediaStore.getPickImagesMaxLimit()));
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/mp4", "video/quicktime", "video/webm"});
        }
        try {
            startActivityForResult(intent, PICK);
        } catch (Exception ignored) {
            // If no activity can handle the intent, picking is cleared so a later request can try
            // again.
            picking = false;
            finishPhotos("No photo picker is available.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK) {
            // Cancelling still calls finishPhotos with an empty message, so the page leaves its
            // loading state without an error.
            if (result != RESULT_OK || data == null) {
                picking = false;
                finishPhotos("");
                return;
            }
            LinkedHashSet<Uri> uris = new LinkedHashSet<>();
            ClipData clip = data.getClipData();
            // ClipData items are taken first and the single data URI is added last; a URI present
            // in both is kept once, and non-content URIs are dropped.
            if (clip != null) for (int i = 0; i < clip.getItemCount() && uris.size() < 100; i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && "content".equals(uri.getScheme())) uris.add(uri);
            }
            if (data.getData() != null && "content".equals(data.getData().getScheme()) &&
                    uris.size() < 100) uris.add(data.getData());
            importing = true;
            importMedia(uris, false);
        } else if (request == SAVE) {
            File source = pendingSave;
            // Cleared before any check, so a cancelled or failed save never blocks the next
            // export.
            pendingSave = null;
            if (result != RESULT_OK || data == null || data.getData() == null) return;
            // The file is checked again because it may have been removed in the meantime, for
            // example by cleanOldExports, or because it came from a restored path.
            if (source == null || !ExportProvider.isExportFile(this, source) || !source.isFile()) {
                toast("This export is no longer available. Create the replay again.");
                return;
            }
            Uri target = data.getData();
            if (!"content".equals(target.getScheme())) {
                toast("Choose a document destination.");
                return;
            }
            // Set on the UI thread before the copy is queued, and cleared back on the UI thread,
            // so export refuses new work meanwhile.
            exporting = true;
            worker.execute(() -> {
                try {
                    copyExport(source, target);
                    toast("Saved to your chosen location.");
                } catch (Exception ignored) {
                    toast("Could not save this file. Please try again.");
                } finally {
                    runOnUiThread(() -> exporting = false);
                }
            });
        }
    }

    /**
     * Validates the page's data URL on the UI thread, then decodes and writes it on the worker
     * into a fresh cache directory. Back on the UI thread it either offers save options or opens a
     * share chooser. exporting covers only the preparation step.
     */
    private void export(JSONObject req, String mode) {
        if (exporting || pendingSave != null) {
            toast("Finish the current export first.");
            return;
        }
        String type = req.optString("type");
        String ext;
        if ("video/mp4".equals(type)) ext = "mp4";
        else if ("video/webm".equals(type)) ext = "webm";
        else if ("image/png".equals(type)) ext = "png";
        else {
            toast("This export format is not supported.");
            return;
        }
        String data = req.optString("data");
        String prefix = "data:" + type + ";base64,";
        // Base64 size of the largest export plus room for the data URL prefix.
        int encodedLimit = ((MAX_EXPORT_BYTES + 2) / 3) * 4 + 100;
        if (!data.startsWith(prefix) || data.length() > encodedLimit) {
            toast("This export is too large or has an invalid format.");
            return;
        }
        exporting = true;
        worker.execute(() -> {
            try {
                byte[] bytes = Base64.decode(data.substring(prefix.length()), Base64.DEFAULT);
                // The decoded size is checked again because the encoded limit only bounds the
                // input roughly; the header check ties the bytes to the declared type.
                if (bytes.length == 0 || bytes.length > MAX_EXPORT_BYTES || !validHeader(bytes, type))
                    throw new IllegalArgumentException();
                // Each export gets its own random UUID directory, so concurrent or leftover
                // exports never share a path, and cleanOldExports can match these names.
                File parent = new File(new File(getCacheDir(), "exports"), UUID.randomUUID().toString());
                if (!parent.mkdirs()) throw new IllegalStateException();
                File file = new File(parent, "dorletix." + ext);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                runOnUiThread(() -> {
                    exporting = false;
                    // The file is already written; if the activity is going away, it is left for
                    // cleanOldExports.
                    if (isFinishing() || isDestroyed()) return;
                    try {
                        if ("save".equals(mode)) {
                            // The gallery option needs the RELATIVE_PATH and IS_PENDING media
                            // columns used by saveToGallery, so it is offered only on API 29 and
                            // later.
                            if (Build.VERSION.SDK_INT >= 29)
                                new AlertDialog.Builder(this)
                                        .setTitle("Save your replay")
                                        .setItems(new String[]{"Save to gallery", "Choose a folder"}, (dialog, which) -> {
                                            if (which == 0) saveToGallery(file, type);
                                            else chooseDestination(file, type);
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();
                            else chooseDestination(file, type);
                        } else {
                            Uri uri = ExportProvider.uriFor(file);
                            Intent intent = new Intent(Intent.ACTION_SEND)
                                    .setType(type)
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The raw-URI ClipData lets the read grant reach whichever app is
                            // picked in the chooser.
                            intent.setClipData(ClipData.newRawUri("DorleTix", uri));
                            startActivity(Intent.createChooser(intent, "Share your DorleTix"));
                        }
                    } catch (Exception ignored) {
                        // Resets pendingSave in case chooseDestination set it before an exception
                        // was thrown here.
                        pendingSave = null;
                        toast("No app is available for this export.");
                    }
                });
            } catch (Exception | OutOfMemoryError ignored) {
                runOnUiThread(() -> {
                    exporting = false;
                    toast("Could not prepare this export. Try a shorter video.");
                });
            }
        });
    }

    /**
     * Records the file as pendingSave before launching the picker, because the SAVE result reads
     * it back; if no picker exists, the pending state is dropped at once.
     */
    private void chooseDestination(File file, String type) {
        pendingSave = file;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type)
                .putExtra(Intent.EXTRA_TITLE, file.getName());
        try {
            startActivityForResult(intent, SAVE);
        } catch (Exception ignored) {
            pendingSave = null;
            toast("No document picker is available.");
        }
    }

    /**
     * Streams the file in 32 KiB chunks, truncating the target with mode "w". An empty copy, or a
     * copied size that differs from the file length, counts as failure.
     */
    private void copyExport(File source, Uri target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = getContentResolver().openOutputStream(target, "w")) {
            if (out == null) throw new IOException();
            byte[] buffer = new byte[32 * 1024];
            long copied = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                copied += n;
            }
            if (copied == 0 || copied != source.length()) throw new IOException();
        }
    }

    /**
     * Inserts a hidden media entry under Pictures or Movies in a DorleTix subfolder, copies the
     * file into it, then makes it visible. On any failure the inserted entry is deleted, so no
     * partial file stays in the gallery.
     */
    private void saveToGallery(File source, String type) {
        // The dialog can be used after exporting has been cleared, so the flags and the file's
        // origin are checked again here.
        if (exporting || pendingSave != null || !ExportProvider.isExportFile(this, source)) return;
        exporting = true;
        worker.execute(() -> {
            Uri pending = null;
            try {
                boolean image = "image/png".equals(type);
                Uri collection = image
                        ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                String directory = image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/DorleTix");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                pending = getContentResolver().insert(collection, values);
                if (pending == null) throw new IllegalStateException();
                copyExport(source, pending);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Exactly one updated row confirms that the entry left the pending state.
                if (getContentResolver().update(pending, values, null, null) != 1)
                    throw new IllegalStateException();
                toast("Saved to the DorleTix album.");
            } catch (Exception ignored) {
                if (pending != null) try { getContentResolver().delete(pending, null, null); }
                catch (Exception ignoredAgain) {}
                toast("Could not save to the gallery. Try choosing a folder.");
            } finally {
                runOnUiThread(() -> exporting = false);
            }
        });
    }

    /**
     * Needs at least 12 bytes and compares the first bytes with a fixed signature for PNG and
     * WebM. Any other type, which is only MP4 here, must have the letters ftyp at offsets 4 to 7.
     */
    private static boolean validHeader(byte[] b, String type) {
        if (b.length < 12) return false;
        if ("image/png".equals(type)) return (b[0] & 255) == 137 && b[1] == 80 && b[2] == 78 &&
                b[3] == 71 && b[4] == 13 && b[5] == 10 && b[6] == 26 && b[7] == 10;
        if ("video/webm".equals(type)) return (b[0] & 255) == 26 && (b[1] & 255) == 69 &&
                (b[2] & 255) == 223 && (b[3] & 255) == 163;
        return b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p';
    }

    /**
     * Safe to call from the worker: it posts to the UI thread, so pendingScripts and the WebView
     * are only used there. Scripts are dropped once the activity is finishing.
     */
    private void emit(String script) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (pageReady && isBundledPage(web.getUrl()))
                web.evaluateJavascript(script, null);
            else pendingScripts.addLast(script);
        });
    }

    private void finishPhotos(String error) {
        // The message is passed as a quoted JSON string literal, so quotes or newlines in it
        // cannot break the script.
        emit("window.finishNativePhotos&&window.finishNativePhotos(" +
                JSONObject.quote(error) + ");");
    }

    private void toast(String value) {
        runOnUiThread(() -> Toast.makeText(this, value, Toast.LENGTH_LONG).show());
    }

    /**
     * Runs on the worker at startup with a cutoff 86,400,000 ms (24 hours) in the past. It removes
     * old import temp files from the cache root and old UUID-named export directories.
     */
    private void cleanOldExports() {
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        File[] imports = getCacheDir().listFiles((dir, name) ->
                name.startsWith("dorletix-import-") && name.endsWith(".media"));
        if (imports != null) for (File file : imports)
            if (file.isFile() && file.lastModified() < cutoff) file.delete();
        File parent = new File(getCacheDir(), "exports");
        File[] candidates = parent.listFiles();
        if (candidates == null) return;
        for (File dir : candidates) {
            // Only 36-character names made of lowercase hex and hyphens, the form of
            // UUID.toString, are treated as export directories.
            if (dir.lastModified() >= cutoff || !dir.getName().matches("[a-f0-9-]{36}")) continue;
            File[] children = dir.listFiles();
            if (children != null) for (File file : children)
                if (ExportProvider.isExportFile(this, file)) file.delete();
            // A directory that still holds files that isExportFile refused is not removed, because
            // File.delete fails on a non-empty directory.
            dir.delete();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("picking", picking && !importing);
        // The path is saved so a SAVE result that arrives after recreation can still find the
        // export file.
        if (pendingSave != null) bundle.putString("pendingSave", pendingSave.getAbsolutePath());
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onDestroy() {
        if (billing != null) billing.close();
        if (reviewAccess != null) reviewAccess.close();
        if (family != null) family.close();
        // Interrupts running work and drops queued tasks; an import stops at its next interruption
        // check, and later emit calls are ignored once the activity is finishing.
        worker.shutdownNow();
        web.stopLoading();
        web.destroy();
        super.onDestroy();
    }
}
