package livesdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the live video service (there is no video here): it joins a room, leaves it, pauses
 * the stream and turns the camera on or off. A join answers 300 ms later on the main thread.
 */
public class LiveVideoService {
	public interface JoinListener {
		void onJoined(int roomId);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int roomId;
	private boolean cameraOn;

	public void join(final int room, final JoinListener listener) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> {
			roomId = room;
			listener.onJoined(room);
		}, 300);
	}

	/** Stops the stream (and a join still under way); the room is kept. */
	public void pause() {
		handler.removeCallbacksAndMessages(null);
		cameraOn = false;
	}

	public void leave() {
		pause();
		roomId = 0;
	}

	public void setCamera(boolean on) {
		cameraOn = on && roomId != 0;
	}

	public boolean isCameraOn() {
		return cameraOn;
	}
}
