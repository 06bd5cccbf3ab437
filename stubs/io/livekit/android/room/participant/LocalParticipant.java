// Stand-in for LiveKit's LocalParticipant (see io.livekit.android.LiveKit).
package io.livekit.android.room.participant;

import android.content.Intent;

public class LocalParticipant {
    private final boolean joined;

    public LocalParticipant(boolean joined) {
        this.joined = joined;
    }

    public void setScreenShareEnabled(boolean enabled, Intent mediaProjectionPermissionResultData) {
        if (enabled && (!joined || mediaProjectionPermissionResultData == null)) throw new IllegalStateException();
    }

    /**
     * Turning the microphone off does nothing here, whereas LiveKit mutes its track.
     */
    public void setMicrophoneEnabled(boolean enabled) {
        if (enabled && !joined) throw new IllegalStateException();
    }
}
