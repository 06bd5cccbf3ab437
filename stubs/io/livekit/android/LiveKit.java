// Stand-in for LiveKit's Android SDK, which cannot be had here, with only the members that
// LessonScreenService calls: calls check that the room is joined and return at once; nothing is sent.
package io.livekit.android;

import android.content.Context;

import io.livekit.android.room.Room;

public final class LiveKit {
    private LiveKit() {}

    public static Room create(Context context) {
        return new Room();
    }
}
