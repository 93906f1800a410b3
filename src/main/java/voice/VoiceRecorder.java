/*
 * Records AMR voice clips while the record button is held and hands the file and its length to a
 * RecordListener. Touch down calls start, up or cancel calls stop, and both end in finish, which
 * releases the recorder and reports. A listener must be set before the first touch, since start
 * and finish call it.
 */
package voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.youyougou.R;

import java.io.File;

public class VoiceRecorder {
	public interface RecordListener {
		void onRecordStart();

		void onRecordFinished(String path, int seconds);
	}

	private final Context context;
	private RecordListener listener;
	private MediaRecorder recorder;
	private String path;
	private long startTime;

	public VoiceRecorder(RelativeLayout audioLayout, Context context) {
		this.context = context;
		audioLayout.findViewById(R.id.btn_anxun_voice_record).setOnTouchListener((v, event) -> {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				start();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				stop();
			}
			// Consuming ACTION_DOWN keeps the rest of the gesture, including the ACTION_UP that
			// stops recording, coming here.
			return true;
		});
	}

	public void setListener(RecordListener listener) {
		this.listener = listener;
	}

	public boolean isRecording() {
		return recorder != null;
	}

	private void start() {
		if (recorder != null) {
			// A second down while recording is ignored.
			return;
		}
		// told first, so that the live room frees the microphone
		listener.onRecordStart();
		File file = new File(context.getFilesDir(), "voice/" + System.currentTimeMillis() + ".amr");
		path = file.getAbsolutePath();
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			startTime = SystemClock.elapsedRealtime();
		} catch (Exception e) {
			// Any setup failure reports a null path and 0 seconds.
			finish(0);
		}
	}

	public void stop() {
		if (recorder == null) {
			return;
		}
		// Rounded to the nearest second, at least 1: 1.4 s gives 1, 1.6 s gives 2, 0.2 s gives 1.
		int seconds = (int) Math.max(1, (SystemClock.elapsedRealtime() - startTime + 500) / 1000);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// MediaRecorder.stop throws when too little was recorded; 0 seconds then makes finish
			// report a null path.
			seconds = 0;
		}
		finish(seconds);
	}

	private void finish(int seconds) {
		release();
		listener.onRecordFinished(seconds > 0 ? path : null, seconds);
	}

	/**
	 * Public so a caller can drop a recording without any report; with nothing recording it does
	 * nothing.
	 */
	public void release() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
