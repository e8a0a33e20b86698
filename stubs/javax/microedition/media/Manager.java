/*
 * Stand-in for the phone's media system (javax.microedition.media.Manager). It takes the place of
 * microemu-midp's Manager, which matches content types case-sensitively and hands out players
 * without a VolumeControl. Players made here keep their state, loop count and volume level but
 * play no sound: these machines have no audio device.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        if (!"audio/x-wav".equalsIgnoreCase(type) && !"audio/midi".equalsIgnoreCase(type)) {
            throw new MediaException("unsupported content type: " + type);
        }
        return new SilentPlayer(type);
    }

    private static final class SilentPlayer extends BasicPlayer implements VolumeControl {
        private final String type;
        private int level = 100;
        private boolean muted;

        SilentPlayer(String type) {
            this.type = type;
        }

        public void realize() {
            if (this.getState() == UNREALIZED) {
                this.setState(REALIZED);
            }
        }

        public void prefetch() {
            this.realize();
            if (this.getState() == REALIZED) {
                this.setState(PREFETCHED);
            }
        }

        public String getContentType() {
            return this.type;
        }

        public void close() {
            this.setState(CLOSED);
        }

        public Control getControl(String name) {
            if ("VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name)) {
                return this;
            }
            return null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public void setMute(boolean mute) {
            this.muted = mute;
        }

        public boolean isMuted() {
            return this.muted;
        }

        public int setLevel(int level) {
            this.level = level < 0 ? 0 : level > 100 ? 100 : level;
            return this.level;
        }

        public int getLevel() {
            return this.level;
        }
    }
}
