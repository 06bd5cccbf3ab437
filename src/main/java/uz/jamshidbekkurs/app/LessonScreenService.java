/*
 * Runs a foreground service that joins a LiveKit room with the URL, token and screen-capture
 * consent from its start intent, then shares the screen and turns on the microphone. Progress is
 * kept in static fields that outlive the instance, and show() both stores the text in message and
 * reposts the single ongoing notification. A start intent with action MIC only flips the
 * microphone of a room already created. If joining or sharing throws, the service records a
 * failure message and stops itself. onDestroy then disconnects, clears the state and writes the
 * ended message unless the run failed.
 */
package uz.jamshidbekkurs.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import io.livekit.android.LiveKit;
import io.livekit.android.room.Room;

public class LessonScreenService extends Service {
    private static final String CHANNEL = "lesson_screen";
    private static final int NOTIFICATION_ID = 1;

    // Read by LessonScreenPlugin.status.
    static boolean running = false;
    static boolean sharing = false;
    static boolean microphone = false;
    static String lessonCode = null;
    static String message = null;

    private Room room;
    // Set when joining or sharing failed, so onDestroy keeps the failure message.
    private boolean failed = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A MIC intent reaches this instance only while it runs; with no room yet it is ignored
        // and no session starts.
        if ("MIC".equals(intent.getAction())) {
            if (room != null) {
                // The flag is read before it is flipped, so true asks for false, the flag becomes
                // false and the text shows the microphone as off.
                room.getLocalParticipant().setMicrophoneEnabled(!microphone);
                microphone = !microphone;
                show(microphone ? "Ekran ulashilmoqda" : "Ekran ulashilmoqda, mikrofon o‘chiq");
            }
            return START_NOT_STICKY;
        }
        // Every intent without the MIC action begins a session, so message must be set before
        // notification() builds from it.
        running = true;
        lessonCode = intent.getStringExtra("code");
        message = "Darsga ulanmoqda…";
        // From API 26 a notification needs its channel, and the channel must exist before
        // startForeground posts to it.
        if (Build.VERSION.SDK_INT >= 26) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The foreground must start at once, before the screen is captured.
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the foreground session declares both the media-projection and microphone
            // types it uses.
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else startForeground(NOTIFICATION_ID, notification());
        try {
            room = LiveKit.create(this);
            room.connect(intent.getStringExtra("url"), intent.getStringExtra("token"));
            room.getLocalParticipant().setScreenShareEnabled(true, intent.getParcelableExtra("projection"));
            // sharing is set only after the screen share call returns without throwing.
            sharing = true;
            // The plugin makes the microphone grant a condition of starting, so it is turned on.
            room.getLocalParticipant().setMicrophoneEnabled(true);
            microphone = true;
            show("Ekran ulashilmoqda");
        } catch (RuntimeException error) {
            // room stays set, so onDestroy still disconnects it.
            failed = true;
            show("Darsga ulanib bo‘lmadi");
            // stopSelf leads to onDestroy, which keeps this text because failed is set.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void show(String text) {
        message = text;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification());
    }

    private Notification notification() {
        return (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this))
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name))
            .setContentText(message).setOngoing(true).build();
    }

    @Override
    public void onDestroy() {
        if (room != null) room.disconnect();
        stopForeground(true);
        running = false;
        sharing = false;
        microphone = false;
        lessonCode = null;
        if (!failed) message = "Ekran ulashish tugadi";
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
