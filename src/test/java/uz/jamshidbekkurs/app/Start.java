package uz.jamshidbekkurs.app;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

// Starts the app under Robolectric, which stands for the phone; the tests start it so too.
@RunWith(RobolectricTestRunner.class)
public class Start {
    static <T extends MainActivity> T launch(Class<T> activity) {
        // Capacitor checks the WebView package, which Robolectric lacks.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(activity).setup().get();
    }

    @Test
    public void start() {
        WebView web = launch(MainActivity.class).getBridge().getWebView();
        System.out.println(Shadows.shadowOf(web).getLastLoadedUrl() + "\n" + web.getSettings().getUserAgentString());
    }
}
