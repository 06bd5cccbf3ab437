// Stand-in for LiveKit's Room (see io.livekit.android.LiveKit).
package io.livekit.android.room;

import io.livekit.android.room.participant.LocalParticipant;

public class Room {
    // A joined room's participant may publish; a new one comes with each connection.
    private LocalParticipant localParticipant = new LocalParticipant(false);

    public void connect(String url, String token) {
        if (url == null || url.isEmpty() || token == null || token.isEmpty()) throw new IllegalArgumentException();
        localParticipant = new LocalParticipant(true);
    }

    public void disconnect() {
        localParticipant = new LocalParticipant(false);
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }
}
