/*
 * Robolectric tests drive MainActivity and LessonScreenService along the same paths the page uses.
 * post() sends a JSON message to Capacitor's androidBridge interface with a fresh callback id, and
 * answer() runs the main looper until the WebView's last evaluated script carries that id.
 * runService builds the service directly with the extras start passes to it. Because the service
 * keeps its state in static fields, the status calls and the final test read what the running or
 * destroyed service left behind. The tests cover loading, user agents, downloads, back navigation,
 * the start flow, status, microphone, stop and a failed join.
 */
package uz.jamshidbekkurs.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The code is 16 hex characters and matches the page path that runService and the start test
     * load.
     */
    private static final String LESSON = "{\"code\":\"0123456789abcdef\",\"url\":\"wss://dars.livekit.cloud\",\"token\":\"token-of-twenty-chars\"}";
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and WebView.
     */
    private final MainActivity activity = Start.launch(MainActivity.class);
    private final WebView web = activity.getBridge().getWebView();
    private int calls = 0;

    // The teacher build differs only in its application package.
    public static class TeacherActivity extends MainActivity {
        @Override
        public String getPackageName() {
            return "uz.jamshidbekkurs.app.teacher";
        }
    }

    // Starts the service with the extras that start hands on, as on the lesson page.
    private ServiceController<LessonScreenService> runService(String token) {
        web.loadUrl("https://lessons.example/jonli-dars/0123456789abcdef");
        // startCommand runs onStartCommand synchronously, so the static fields are set when this
        // returns, and a null token makes the stub room's connect throw.
        return Robolectric.buildService(LessonScreenService.class, new Intent(application, LessonScreenService.class)
            .putExtra("projection", new Intent("consent")).putExtra("code", "0123456789abcdef")
            .putExtra("url", "wss://dars.livekit.cloud").putExtra("token", token)).create().startCommand(0, 1);
    }

    // Calls the plugin as the page does; answer(id) waits for its reply.
    private String post(String method, String options) {
        // The counter is incremented first, so ids start at "1" and are never repeated within a
        // test.
        String id = String.valueOf(++calls);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"LessonScreen\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    private String answer(String id) throws InterruptedException {
        // The closing quote is part of the match, so id "1" does not match a reply for "11".
        // String.valueOf turns null, which comes back before any script has run, into "null".
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private String call(String method) throws InterruptedException {
        return answer(post(method, "{}"));
    }

    /**
     * Runs one main-looper task at a time and sleeps 5 ms when the looper is idle so that other
     * threads can post. After 2000 rounds, at most 10 s of sleep, the test fails.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 2000);
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
    }

    // The screen-capture consent that start asks for.
    private Intent consent() throws InterruptedException {
        // Taking the consent off the queue lets the next consent() wait for a new one.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void startLoadsTheSiteWithThePluginAndUserAgent() {
        assertEquals("https://lessons.example", shadowOf(web).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("LessonScreen"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" CourseApp/1.0.0"));
    }

    @Test
    public void teacherBuildSwapsTheUserAgentToken() {
        // Only the package name differs, yet the user-agent token changes to CourseTeacher.
        WebView teacher = Start.launch(TeacherActivity.class).getBridge().getWebView();
        assertTrue(teacher.getSettings().getUserAgentString().endsWith(" CourseTeacher/1.0.0"));
    }

    @Test
    public void downloadIsQueuedOrReportedAsFailed() {
        String url = "https://lessons.example/fayllar/1";
        CookieManager.getInstance().setCookie(url, "sessiya=abc");
        // The cookie for the URL and the given user agent must reach the request headers, and the
        // file name comes from the Content-Disposition header.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"dars.pdf\"", "application/pdf", 10);
        ShadowDownloadManager manager = shadowOf(application.getSystemService(DownloadManager.class));
        DownloadManager.Request request = manager.getRequest(manager.getRequestCount() - 1);
        assertTrue(shadowOf(request).getRequestHeaders().containsAll(List.of(Pair.create("Cookie", "sessiya=abc"), Pair.create("User-Agent", "UA/1"))));
        assertEquals("dars.pdf application/pdf", shadowOf(request).getTitle() + " " + shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/dars.pdf"));
        assertEquals("Yuklab olinmoqda: dars.pdf", ShadowToast.getTextOfLatestToast());
        // DownloadManager takes only http and https.
        shadowOf(web).getDownloadListener().onDownloadStart("ftp://lessons.example/a.pdf", "UA/1", "", "application/pdf", 10);
        // The refused request is reported by a toast rather than thrown.
        assertEquals("Faylni yuklab bo'lmadi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backStepsThroughHistoryThenFinishesOnASecondPress() {
        // With history, back goes back once; without it, the first press only shows a toast and
        // the second finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Chiqish uchun yana bosing", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startChecksTheCallAndStartsTheServiceOnceTheCaptureIsAllowed() throws Exception {
        web.loadUrl("https://lessons.example/jonli-dars/0123456789abcdef");
        // Changing the last character gives code "0123456789abcdeg", which no longer matches the
        // loaded page, and start answers with an error.
        assertTrue(answer(post("start", LESSON.replace("cdef\"", "cdeg\""))).contains("Dars ulanishi noto‘g‘ri"));
        // This cookie is expected on the service intent as the "cookie" extra.
        CookieManager.getInstance().setCookie("https://lessons.example", "sessiya=abc");
        String id = post("start", LESSON);
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric records the prompt as a started activity too.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(application).grantPermissions(asked.requestedPermissions);
        // A new int array holds zeros, which equal PERMISSION_GRANTED, so every asked permission
        // is reported as granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        shadowOf(activity).receiveResult(consent(), Activity.RESULT_CANCELED, null);
        assertTrue(answer(id).contains("Ekran ulashish bekor qilindi"));
        // A cancelled capture does not block the next start.
        id = post("start", LESSON);
        Intent projection = new Intent("consent");
        shadowOf(activity).receiveResult(consent(), Activity.RESULT_OK, projection);
        assertTrue(answer(id).contains("\"success\":true"));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(LessonScreenService.class.getName(), started.getComponent().getClassName());
        // The very Intent returned with the consent is handed to the service.
        assertSame(projection, started.getParcelableExtra("projection"));
        assertEquals("0123456789abcdef wss://dars.livekit.cloud token-of-twenty-chars sessiya=abc", started.getStringExtra("code") + " "
            + started.getStringExtra("url") + " " + started.getStringExtra("token") + " " + started.getStringExtra("cookie"));
    }

    @Test
    public void statusMicrophoneAndStopFollowTheRunningService() throws Exception {
        ServiceController<LessonScreenService> service = runService("token-of-twenty-chars");
        // While the service runs, a second start is refused.
        assertTrue(answer(post("start", LESSON)).contains("Ekran uzatish allaqachon boshlangan"));
        assertTrue(call("status").contains(
            "\"data\":{\"running\":true,\"sharing\":true,\"microphone\":true,\"code\":\"0123456789abcdef\",\"message\":\"Ekran ulashilmoqda\"}"));
        // Robolectric only records the MIC intent that the microphone call starts, so the test
        // feeds it to startCommand. The microphone goes from true to false, then back to true.
        for (boolean on : new boolean[] {false, true}) {
            call("microphone");
            service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
            assertTrue(call("status").contains("\"microphone\":" + on + ","));
        }
        // Robolectric only records the stop, so destroy() is needed to run onDestroy.
        call("stop");
        assertEquals(LessonScreenService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // lessonCode is null after onDestroy, so the code key is absent from the data.
        assertTrue(call("status").contains("\"data\":{\"running\":false,\"sharing\":false,\"microphone\":false,\"message\":\"Ekran ulashish tugadi\"}"));
    }

    @Test
    public void serviceThatCannotJoinStopsItselfAndKeepsItsMessage() {
        // connect throws for the null token; onStartCommand catches it as a RuntimeException and
        // calls stopSelf.
        ServiceController<LessonScreenService> service = runService(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(LessonScreenService.running);
        assertEquals("Darsga ulanib bo‘lmadi", LessonScreenService.message);
    }
}
