package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the MIDI tracks through MMAPI. play() asks for a track and this thread starts it; the
 * track counts as playing until it ends or stop() is called. Player errors (e.g. a host with no
 * sound device) are swallowed: the track then stays silent until stop().
 */
public final class SoundPlayer implements Runnable, PlayerListener {
	/**
	 * Empty until load, so getTrackCount is 0 and no index is valid.
	 */
	private byte[][] tracks = new byte[0][];
	private Player player;
	private int requested = -1;
	private boolean playing, released;

	public final void start() {
		new Thread(this).start();
	}

	public final void load(ChunkArchive archive, int[] entries) {
		byte[][] data = new byte[entries.length][];
		for (int i = 0; i < entries.length; ++i)
			data[i] = archive.readEntry(entries[i]);
		// The array is swapped in only after every entry has been read.
		tracks = data;
	}

	public final int getTrackCount() {
		return tracks.length;
	}

	public final synchronized boolean isPlaying() {
		return playing;
	}

	/** Asks for a track; soundFlag 0 (sound off) asks for none. */
	public final synchronized void play(int track, byte soundFlag) throws Exception {
		if (soundFlag == 0)
			return;
		// Only the latest request is kept; one not yet started is replaced.
		requested = track;
		playing = true;
		notify();
	}

	public final synchronized void setVolume(int level) {
		// With no player the lookup throws and is swallowed, so the call does nothing.
		try {
			((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
		} catch (Exception e) {
		}
	}

	public final synchronized void stop() {
		requested = -1;
		playing = false;
		close();
	}

	public final synchronized void release() {
		released = true;
		stop();
		notify();
	}

	private void close() {
		if (player != null)
			try {
				player.close();
			} catch (Exception e) {
			}
		player = null;
	}

	public final void run() {
		while (true) {
			int track;
			synchronized (this) {
				// The loop goes back to waiting after a wake-up that left no request and no
				// release.
				while (requested < 0 && !released)
					try {
						wait();
					} catch (InterruptedException e) {
					}
				if (released)
					return;
				track = requested;
				requested = -1;
				// Closes the previous track under the lock before a new one is built.
				close();
			}
			// The player is built outside the lock, so play and stop are not held up by realize
			// and prefetch.
			Player started = null;
			try {
				started = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
				started.addPlayerListener(this);
				started.realize();
				started.prefetch();
				started.start();
			} catch (Throwable t) {
				if (started != null)
					started.close();
				started = null;
			}
			synchronized (this) {
				// Kept only if still wanted. A stop() or a newer request during startup closes it
				// instead.
				if (started != null && playing && requested < 0)
					player = started;
				else if (started != null)
					started.close();
			}
		}
	}

	public final synchronized void playerUpdate(Player source, String event, Object data) {
		if (source == player && (event == END_OF_MEDIA || event == ERROR || event == CLOSED)) {
			// A CLOSED event follows a close already under way, so only the flag is cleared.
			if (event != CLOSED)
				close();
			playing = false;
		}
	}
}
