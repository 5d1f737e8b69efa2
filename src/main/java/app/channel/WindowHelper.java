/*
 * Static wrappers that read an audio stream minimum, build a recents task description, and set
 * decoder allocation or cutout layout on caller-owned objects.
 */
package app.channel;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;
import android.media.AudioManager;
import android.view.DisplayCutout;
import android.view.WindowManager;

public abstract class WindowHelper {

    public static int getMinVolume(AudioManager manager) {
        return manager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
    }

    public static ActivityManager.TaskDescription createTaskDescription(
            String label, int primaryColor) {
        // Icon resource 0 gives a task description with no icon, only the label and primary color.
        return new ActivityManager.TaskDescription(label, 0, primaryColor);
    }

    public static void setSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void enableCutoutMode(WindowManager.LayoutParams params) {
        // Short-edges mode lets the window draw into the cutout on the short edges; setCutoutMode
        // accepts any mode value instead.
        params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }

    public static void readSafeInsetBottom(DisplayCutout cutout) {
        cutout.getSafeInsetBottom();
    }
}
