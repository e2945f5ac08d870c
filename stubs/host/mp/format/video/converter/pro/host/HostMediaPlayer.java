// Stand-in for the size report of the device's video decoder, which Robolectric's MediaPlayer shadow
// lacks (its video width and height stay 0): once prepared, a player gives the size of the file's
// picture that MediaHost.register read. Named in src/test/resources/robolectric.properties.
package mp.format.video.converter.pro.host;

import android.media.MediaPlayer;

import java.util.EnumSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {

    /** A file's facts for the player: duration, preparation time and picture size. */
    static class Info extends ShadowMediaPlayer.MediaInfo {
        final int width;
        final int height;

        Info(int duration, int preparationDelay, int width, int height) {
            super(duration, preparationDelay);
            this.width = width;
            this.height = height;
        }
    }

    private static final EnumSet<State> SIZED = EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
            State.STOPPED, State.PLAYBACK_COMPLETED);

    @Implementation
    @Override
    protected int getVideoWidth() {
        Info info = info();
        return info != null ? info.width : super.getVideoWidth();
    }

    @Implementation
    @Override
    protected int getVideoHeight() {
        Info info = info();
        return info != null ? info.height : super.getVideoHeight();
    }

    /** The facts of the prepared file, or null before it is prepared. */
    private Info info() {
        if (getDataSource() == null || !SIZED.contains(getState())) {
            return null;
        }
        MediaInfo info = getMediaInfo(getDataSource());
        return info instanceof Info ? (Info) info : null;
    }
}
