package ralrarex.android.ui;

/**
 * Mixer settings of the game's channels (0 music, 1 effects). It keeps the settings and plays
 * no sound.
 */
public final class SoundManager {

	private static SoundManager instance;

	private final int[] volumes = new int[2];
	private final boolean[] muted = new boolean[2];

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/** Volume 0..255 of a channel. */
	public synchronized void setVolume(int channel, int volume) {
		volumes[channel] = volume;
	}

	public synchronized int getVolume(int channel) {
		return volumes[channel];
	}

	public synchronized void setMuted(int channel, boolean mute) {
		muted[channel] = mute;
	}

	public synchronized boolean isMuted(int channel) {
		return muted[channel];
	}

	/** Makes the settings take effect; with no mixer there is nothing more to do. */
	public void apply() {
	}

	/** Plays a sample; there is no audio. */
	public void play(int id) {
	}
}
