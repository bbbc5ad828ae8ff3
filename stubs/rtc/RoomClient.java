// Stand-in for the real-time audio/video engine and its room server, which these machines lack.
// It keeps, in this process only, who waits in which room: a client that joins a room where
// another client waits is connected with it, and when one leaves the other is told it is
// disconnected. It carries no media.
package rtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomClient {
    public interface Listener {
        void onConnected();
        void onDisconnected();
    }

    private static final Map<String, List<RoomClient>> rooms = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private String room = null;

    public RoomClient(Listener listener) {
        this.listener = listener;
    }

    public void connect(String roomId) {
        List<RoomClient> peers;
        synchronized (rooms) {
            List<RoomClient> in = rooms.get(roomId);
            if (in == null) {
                in = new ArrayList<>();
                rooms.put(roomId, in);
            }
            peers = new ArrayList<>(in);
            in.add(this);
            room = roomId;
        }
        if (!peers.isEmpty()) {
            post(this, true);
            for (RoomClient p : peers)
                post(p, true);
        }
    }

    public void disconnect() {
        List<RoomClient> peers;
        synchronized (rooms) {
            if (room == null)
                return;
            List<RoomClient> in = rooms.get(room);
            in.remove(this);
            if (in.isEmpty())
                rooms.remove(room);
            peers = new ArrayList<>(in);
            room = null;
        }
        for (RoomClient p : peers)
            post(p, false);
    }

    private void post(final RoomClient c, final boolean connected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected)
                    c.listener.onConnected();
                else
                    c.listener.onDisconnected();
            }
        });
    }
}
