/*
 * Plays one voice clip at a time, from a path or URL, through the earpiece or the speaker. play
 * stops any previous clip, sets the audio routing from the showIcon setting and prepares a new
 * MediaPlayer asynchronously, which starts itself once prepared; stop releases it and puts the
 * audio mode back to normal.
 */
package voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.veldania.priritor.MainApplication;
import com.veldania.priritor.utils.SettingsPrefs;

public class VoicePlayer {
	private static final VoicePlayer instance = new VoicePlayer();
	private MediaPlayer player;

	public static VoicePlayer getInstance() {
		return instance;
	}

	public void play(String pathOrUrl) {
		stop();
		// True routes to the earpiece in communication mode on the voice-call stream; false to the
		// speakerphone on the music stream.
		boolean earpiece = SettingsPrefs.getBoolean("showIcon", false);
		AudioManager am = audioManager();
		am.setMode(earpiece ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
		am.setSpeakerphoneOn(!earpiece);
		MediaPlayer mp = player = new MediaPlayer();
		mp.setAudioStreamType(earpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(MediaPlayer::start);
		mp.setOnCompletionListener(p -> { // an error ends here too
			// A player replaced by a later play() must not stop the new one.
			if (p == player) {
				stop();
			}
		});
		try {
			mp.setDataSource(pathOrUrl);
			mp.prepareAsync();
		} catch (Exception e) {
			// A bad source leaves nothing playing and the audio mode normal.
			stop();
		}
	}

	public void stop() {
		if (player != null) {
			player.release();
			player = null;
			audioManager().setMode(AudioManager.MODE_NORMAL);
		}
	}

	public boolean isPlaying() {
		// True from play() until stop, including while still preparing.
		return player != null;
	}

	private static AudioManager audioManager() {
		return (AudioManager) MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
	}
}
