package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MMAPI Players made from the sound resources: /snd0.wav to /snd2.wav are the music tracks,
 * /snd3.wav to /snd9.wav the sounds. A Player that can't be made is skipped.
 */
public final class SoundBank {
    private final Player[] players = new Player[10];

    SoundBank() {
        for (int i = 0; i < players.length; i++) {
            try {
                InputStream in = Main.getResource("/snd" + i + ".wav");
                if (in != null) {
                    players[i] = Manager.createPlayer(in, "audio/x-wav");
                    players[i].realize();
                }
            } catch (Throwable e) {
                players[i] = null;
            }
        }
    }

    public boolean hasTrack(int track) {
        return players[track] != null;
    }

    void play(int id, int loops) {
        try {
            players[id].stop();
            players[id].setMediaTime(0);
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Throwable e) {
        }
    }

    /** Stops the music tracks. */
    void stop() {
        for (int i = 0; i < 3; i++) {
            try {
                players[i].stop();
            } catch (Throwable e) {
            }
        }
    }
}
