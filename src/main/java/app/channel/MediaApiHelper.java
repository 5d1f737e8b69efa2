/*
 * Static wrappers, each making one media API call: three set a flag on a caller's audio builder,
 * which the caller must still build, and one creates an ImageReader.
 */
package app.channel;

import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.ImageReader;

public abstract class MediaApiHelper {

    public static void muteHapticChannels(AudioAttributes.Builder b) {
        b.setHapticChannelsMuted(true);
    }

    /**
     * At most three RGBA_8888 images can be held from the reader at once.
     */
    public static ImageReader createImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static void restrictCapturePolicy(AudioAttributes.Builder b) {
        b.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
    }

    public static void disableOffloadedPlayback(AudioTrack.Builder builder) {
        builder.setOffloadedPlayback(false);
    }
}
