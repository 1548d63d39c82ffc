package ralrarex.android.ui;

import android.app.Activity;
import android.media.SoundPool;

import java.util.HashMap;

/**
 * Mixer settings of the game's channels (0 music, 1 effects), and the effects played through a
 * SoundPool: sample id n is the raw resource se<n>. Nothing plays music, so its channel only keeps
 * its volume.
 */
public final class SoundManager {

    private static SoundManager instance;

    private final int[] volumes = new int[2];
    private final boolean[] muted = new boolean[2];
    private SoundPool pool;
    /** Sound ids of the loaded samples, by sample id. */
    private final HashMap<Integer, Integer> sounds = new HashMap<Integer, Integer>();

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

    public synchronized void setMuted(int channel, boolean mute) {
        muted[channel] = mute;
    }

    /** Makes the settings take effect; each sample is played at the volume of its time. */
    public void apply() {
    }

    /** Plays sample id on the effects channel at its volume; nothing while it is muted. */
    public synchronized void play(int id) {
        if (muted[1]) {
            return;
        }
        if (pool == null) {
            pool = new SoundPool.Builder().build();
            // A sample played before it has loaded is played once loading is done.
            pool.setOnLoadCompleteListener((p, sound, status) -> p.play(sound, volumes[1] / 255f, volumes[1] / 255f, 1, 0, 1f));
        }
        if (!sounds.containsKey(id)) {
            Activity activity = IApplication.getActivity();
            int res = activity.getResources().getIdentifier("se" + id, "raw", activity.getPackageName());
            if (res == 0) {
                return;
            }
            sounds.put(id, pool.load(activity, res, 1));
        }
        pool.play(sounds.get(id), volumes[1] / 255f, volumes[1] / 255f, 1, 0, 1f);
    }
}
