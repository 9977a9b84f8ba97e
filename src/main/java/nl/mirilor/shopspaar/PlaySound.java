package nl.mirilor.shopspaar;

import android.content.Context;
import android.media.MediaPlayer;

public class PlaySound {

    /**
     * Plays the raw sound once; the player is released when it ends.
     */
    public static void play(Context cContext, int rawId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(cContext, rawId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

}
