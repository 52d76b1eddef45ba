/*
 * Plays short sounds through four MediaPlayer slots shared across instances and picked by soundId.
 * An effect is made with create, then bound to a player by load; two effects with the same soundId
 * share one player, and the later load replaces its source. Until load runs, play, setLooping,
 * setVolume and pause do nothing.
 */
package jp.ralrerel.card;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

class SoundEffect {

	private static MediaPlayer[] players = new MediaPlayer[4];
	
	MediaPlayer player;
	private boolean disabled;
	public int soundId;
	private long lastPlayed;
	
	public static SoundEffect create(int soundId) {
		SoundEffect fx = new SoundEffect();
		fx.soundId = soundId;
		return fx;
	}
	
	public void play() {
		// Nothing plays while the activity is stopped.
		if (disabled || player == null || Card.stopped) return;
		long now = System.currentTimeMillis();
		// Calls within 30 ms of the last start are ignored, e.g. at 1000 and 1020 ms only the
		// first plays.
		if (now - lastPlayed < 30) return;
		player.seekTo(0);
		player.start();
		lastPlayed = now;
	}
	
	public void setLooping(boolean looping) {
		if (disabled || player == null) return;
		player.setLooping(looping);
	}
	
	public void load(ResourceId rid) {
		// A soundId outside 0 to 3 throws here, before the try block.
		if (players[soundId] == null) players[soundId] = new MediaPlayer();
		player = players[soundId];
		if (player != null) player.reset();
		try {
			int resourceId = rid.getResourceId();
			AssetFileDescriptor afd = AppHolder.appContext.getResources().openRawResourceFd(
					resourceId);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
		} catch (Exception e) {
			Log.e("MyInfo", "Exception in setSound");
		}
		disabled = false;
	}
	
	public void setVolume(int volume) {
		if (disabled) return;
		if (player == null) return;
		// The integer math squares before scaling: volume 50 gives 2500/100 = 25, so 0.25; volume
		// 7 gives 49/100 = 0, so silence.
		float value = (float) (volume * volume / 100) / 100.0f;
		player.setVolume(value, value);
	}

	public void pause() {
		if (disabled || player == null) return;
		if (player.isPlaying()) {
			player.pause();
			try { 
				// After pausing a playing sound, the caller's thread waits 30 ms.
				Thread.sleep(30); 
			} catch (Exception e) {}
		}
	}
	
}
