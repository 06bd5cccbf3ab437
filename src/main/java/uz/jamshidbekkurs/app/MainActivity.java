/*
 * Hosts the Capacitor web view and registers the screen-sharing plugin. It swaps the user-agent
 * token for the teacher package and hands web-view downloads to the system DownloadManager. Back
 * presses step through web history first; with no history left, two presses within the exit window
 * close the app.
 */
package uz.jamshidbekkurs.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Two back presses less than 2000 ms apart close the activity.
     */
    private static final long EXIT_WINDOW_MS = 2000L;
    private long lastBackPressAt = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the bridge built there includes the plugin.
        registerPlugin(LessonScreenPlugin.class);
        super.onCreate(savedInstanceState);
        // Only packages ending in .teacher change the user agent; if the CourseApp token is
        // absent, replace leaves the string unchanged.
        if (getPackageName().endsWith(".teacher")) {
            WebView web=getBridge().getWebView();
            web.getSettings().setUserAgentString(web.getSettings().getUserAgentString().replace("CourseApp/1.0.0","CourseTeacher/1.0.0"));
        }
        setupDownloads();
        setupBackButton();
    }

    private void setupDownloads() {
        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // DownloadManager does not share the web view's cookies, so they are copied into a
                // request header when the URL has any.
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) request.addRequestHeader("Cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                // The file name is derived from Content-Disposition, the URL and the MIME type.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                request.setTitle(fileName);
                request.setMimeType(mimeType);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // If the service is unavailable, nothing is enqueued and no toast appears.
                if (manager != null) {
                    manager.enqueue(request);
                    Toast.makeText(this, "Yuklab olinmoqda: " + fileName, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure while building or enqueuing the request, such as an unsupported URL
                // scheme, only shows this toast.
                Toast.makeText(this, "Faylni yuklab bo'lmadi", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupBackButton() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                // Web history takes priority; the exit logic runs only when the web view cannot go
                // back.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                long now = System.currentTimeMillis();
                // Example: a press at 10,000 ms records the time; a press at 11,500 ms is 1,500 ms
                // later and finishes. A press at 12,100 ms instead (2,100 ms later) shows the
                // toast again and resets the time.
                if (now - lastBackPressAt < EXIT_WINDOW_MS) finish();
                else {
                    lastBackPressAt = now;
                    Toast.makeText(MainActivity.this, "Chiqish uchun yana bosing", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
