/*
 * Plays one sound resource at a time, looping or once, through the Mobile Media API. play stops
 * the current player, builds a new one from /sound/<name>.mid with loadPlayer, then prefetches and
 * starts it. stop releases the player, so the next play starts from a clean state.
 */
package app.game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private Player player;
    private String[] mimeTypes = {"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    private String currentSound = "";
    /**
     * Settings of the last play call, kept even if the player failed to start.
     */
    public boolean loop;
    public String currentName = "";

    public final void loadPlayer(String name, boolean loop, int typeIndex) {
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(name).append(".mid").toString());
            if (in != null) {
                // typeIndex picks the content type from mimeTypes. A missing resource leaves
                // player unchanged.
                player = Manager.createPlayer(in, mimeTypes[typeIndex]);
                player.realize();
                if (loop) {
                    // A loop count of -1 repeats the sound until it is stopped.
                    player.setLoopCount(-1);
                }
            }
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void play(String name, boolean loop, int typeIndex) {
        // currentSound is set only after a successful start and cleared by stop. So a request for
        // the sound already playing does nothing, while a sound that failed can be tried again.
        if (currentSound.equals(name)) {
            return;
        }
        stop();
        // Index 1 selects the MIDI entry of mimeTypes.
        loadPlayer(name, loop, 1);
        currentName = name;
        this.loop = loop;
        try {
            if (player != null) {
                player.realize();
                player.prefetch();
                player.start();
                currentSound = name;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                // Clearing the name lets play start the same sound again.
                currentSound = "";
                System.gc();
            }
        } catch (Exception e) {
        }
    }
}
