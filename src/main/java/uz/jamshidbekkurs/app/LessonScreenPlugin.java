/*
 * Lets the web page start, query and stop a screen-sharing foreground service, and toggle its
 * microphone. start validates the request and then runs a chain: permission request, then
 * microphoneResult, then the system screen-capture consent, then screenResult, which starts
 * LessonScreenService with the projection result, the call's code, url and token, and a cookie.
 * The prompting flag is shared by start and both callbacks so that only one such chain runs at a
 * time. status, stop and microphone each re-check the page origin on the UI thread, then read the
 * service's static fields or send it an intent.
 */
package uz.jamshidbekkurs.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "LessonScreen",
    permissions = {
        @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO),
        @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
    }
)
public class LessonScreenPlugin extends Plugin {
    // True from the point start passes validation until microphoneResult rejects or screenResult
    // runs; while it is set, further start calls are rejected.
    private boolean prompting = false;

    // Only pages served from the app's own HTTPS origin may use this plugin.
    private boolean trusted() {
        String current = getBridge().getWebView().getUrl();
        // A null URL is parsed as an empty string, so the scheme is null and the check fails
        // instead of throwing.
        Uri uri = Uri.parse(current == null ? "" : current);
        // getPort returns -1 when the URL names no port, so both the implicit and the explicit 443
        // port pass.
        return "https".equals(uri.getScheme())
            && "lessons.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // WebView.getUrl must be called on the UI thread, so all validation runs there.
        getActivity().runOnUiThread(() -> {
            final String code = call.getString("code", "");
            final Uri liveKitUrl = Uri.parse(call.getString("url", ""));
            final String current = getBridge().getWebView().getUrl();
            // Requiring the leading dot means only subdomains match; the bare host livekit.cloud
            // fails.
            final boolean liveKitOrigin = liveKitUrl.getHost() != null && liveKitUrl.getHost().endsWith(".livekit.cloud");
            // All conditions must hold. The code must be exactly 16 lowercase hex characters, and
            // the page path must embed it, e.g. code 0123456789abcdef needs path
            // /jonli-dars/0123456789abcdef. The url must use wss with no user info, and the token
            // must be at least 20 characters.
            if (!trusted() || !code.matches("[a-f0-9]{16}") || current == null
                || !Uri.parse(current).getPath().equals("/jonli-dars/" + code)
                || !"wss".equals(liveKitUrl.getScheme()) || !liveKitOrigin || liveKitUrl.getUserInfo() != null
                || call.getString("token", "").length() < 20) {
                call.reject("Dars ulanishi noto‘g‘ri");
                return;
            }
            // running is a static field on the service, so a service that is already running also
            // blocks a new start.
            if (prompting || LessonScreenService.running) {
                call.reject("Ekran uzatish allaqachon boshlangan");
                return;
            }
            prompting = true;
            // POST_NOTIFICATIONS only exists from API 33. Both permissions go to microphoneResult,
            // which checks only the microphone, so a notification denial does not stop the flow.
            if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAliases(new String[]{"microphone", "notifications"}, call, "microphoneResult");
            } else if (getPermissionState("microphone") != PermissionState.GRANTED) {
                requestPermissionForAlias("microphone", call, "microphoneResult");
            } else requestScreen(call);
        });
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            prompting = false;
            call.reject("Dars uchun mikrofon ruxsati kerak");
            return;
        }
        requestScreen(call);
    }

    private void requestScreen(PluginCall call) {
        // Opens the system consent dialog; the same call is handed to screenResult with the
        // dialog's result.
        startActivityForResult(call, ((MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), "screenResult");
    }

    @ActivityCallback
    private void screenResult(PluginCall call, ActivityResult result) {
        // Cleared before the null check so that a lost call cannot leave start permanently
        // blocked.
        prompting = false;
        if (call == null) return;
        // The origin is checked again because the page may have navigated while the consent dialog
        // was open.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || !trusted()) {
            call.reject("Ekran ulashish bekor qilindi");
            return;
        }
        final Intent service = new Intent(getContext(), LessonScreenService.class)
            .putExtra("projection", result.getData())
            .putExtra("code", call.getString("code", ""))
            .putExtra("url", call.getString("url"))
            .putExtra("token", call.getString("token"))
            .putExtra("cookie", CookieManager.getInstance().getCookie("https://lessons.example"));
        try {
            // From API 26 a service started this way must be a foreground service. Any
            // RuntimeException thrown while starting it becomes a rejection.
            if (Build.VERSION.SDK_INT >= 26) getContext().startForegroundService(service);
            else getContext().startService(service);
            call.resolve();
        } catch (RuntimeException error) {
            call.reject("Ekran xizmatini ochib bo‘lmadi. Qayta urinib ko‘ring.");
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted()) { call.reject("Ruxsat yo‘q"); return; }
            final JSObject result = new JSObject();
            // These fields are read directly from the service's static state at call time.
            result.put("running", LessonScreenService.running);
            result.put("sharing", LessonScreenService.sharing);
            result.put("microphone", LessonScreenService.microphone);
            result.put("code", LessonScreenService.lessonCode);
            result.put("message", LessonScreenService.message);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted()) { call.reject("Ruxsat yo‘q"); return; }
            // Resolves whether or not the service was running.
            getContext().stopService(new Intent(getContext(), LessonScreenService.class));
            call.resolve();
        });
    }

    @PluginMethod
    public void microphone(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted() || !LessonScreenService.running) { call.reject("Ekran ulanmagan"); return; }
            // Sends a MIC action to the running service through plain startService; this is only
            // reached when running is set.
            getContext().startService(new Intent(getContext(), LessonScreenService.class).setAction("MIC"));
            call.resolve();
        });
    }

}
