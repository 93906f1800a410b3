package livesdk;

import android.os.Handler;
import android.os.Looper;

// Stand-in for the live video service (there is no video here): a join answers 300 ms later on the
// main thread, and the camera is always off.
public class LiveVideoService {
	public interface JoinListener {
		void onJoined(int roomId);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public void join(final int room, final JoinListener listener) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(() -> listener.onJoined(room), 300);
	}

	// Stops the stream, and a join still under way.
	public void pause() {
		handler.removeCallbacksAndMessages(null);
	}

	public void leave() {
		pause();
	}

	public boolean isCameraOn() {
		return false;
	}
}
