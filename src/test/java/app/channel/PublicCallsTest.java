/*
 * Checks entry points other code calls directly, each against Robolectric's platform objects or a
 * plain lambda owner. The cases cover SortKeyComparator in two modes, the static media, SDK and
 * window helpers writing into builders and parameters the caller owns, a TelemetryClient's API,
 * the Kotlin runTask entry point called from Java, and WifiResultsReceiver's filtering of package
 * broadcasts. Each case builds its own inputs, and the helpers are read back through public
 * getters. Reflection is used only where a builder offers no getter.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ImageReader;
import android.media.RouteDiscoveryPreference;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import app.task.RunTaskContinuationKt;
import app.task.TaskRunnerHolder;
import app.telemetry.TelemetryClient;
import common.Options;
import common.Settings;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import layout.LayoutItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import runner.TaskInput;
import services.ReceiverOwner;
import util.WeightedEntry;

/** The public calls that other code makes: the comparator, platform wrappers, telemetry client, task and package receiver. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    /**
     * The Robolectric application, used for system services and as the context for views and
     * receivers.
     */
    private static final Context CONTEXT = RuntimeEnvironment.getApplication();

    @Test
    public void layoutItemsRankAndWeightedEntriesSortAscending() {
        // All four attached items share one view object, so only the flag and the two numbers
        // decide their relative order.
        Object view = new Object();
        LayoutItem far = new LayoutItem(view, false, 1, 9);
        LayoutItem near = new LayoutItem(view, false, 1, 2);
        LayoutItem urgent = new LayoutItem(view, false, 5, 9);
        LayoutItem immediate = new LayoutItem(view, true, 0, 9);
        LayoutItem detached = new LayoutItem(null, true, 9, 0);
        List<LayoutItem> items = new ArrayList<>(Arrays.asList(detached, far, near, urgent, immediate));
        // With mode 1 the expected order first puts the null-view item last even though its flag
        // is set. Next comes the flagged item, then a higher third argument (5 before 1), and on a
        // tie the lower fourth argument (2 before 9).
        Collections.sort(items, new SortKeyComparator(1));
        assertEquals(Arrays.asList(immediate, urgent, near, far, detached), items);

        WeightedEntry heavy = new WeightedEntry(7);
        WeightedEntry light = new WeightedEntry(-3);
        List<WeightedEntry> entries = new ArrayList<>(Arrays.asList(heavy, light));
        // Mode 2 sorts by weight ascending, so -3 comes before 7.
        Collections.sort(entries, new SortKeyComparator(2));
        assertEquals(Arrays.asList(light, heavy), entries);
    }

    @Test
    public void mediaApiHelperSetsItsFlags() throws Exception {
        // The policy starts as ALLOW_CAPTURE_BY_NONE so that the later assertion proves the helper
        // overwrote it.
        AudioAttributes.Builder attributes = new AudioAttributes.Builder()
                .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        MediaApiHelper.muteHapticChannels(attributes);
        MediaApiHelper.restrictCapturePolicy(attributes);
        AudioAttributes built = attributes.build();
        assertTrue(built.areHapticChannelsMuted());
        // restrictCapturePolicy leaves the built attributes at ALLOW_CAPTURE_BY_ALL.
        assertEquals(AudioAttributes.ALLOW_CAPTURE_BY_ALL, built.getAllowedCapturePolicy());

        // Offload starts enabled so that a false value afterwards can only come from the helper.
        AudioTrack.Builder track = new AudioTrack.Builder().setOffloadedPlayback(true);
        MediaApiHelper.disableOffloadedPlayback(track);
        // AudioTrack.Builder has no getter for this setting, so the private field is read by
        // reflection.
        assertFalse((Boolean) ReflectionHelpers.getField(track, "mOffload"));

        ImageReader reader = MediaApiHelper.createImageReader(64, 32);
        // The reader must keep the requested 64 by 32 size and carry the RGBA_8888 format, three
        // images at most and usage 768.
        assertEquals(Arrays.asList(64, 32, PixelFormat.RGBA_8888, 3, 768L), Arrays.asList(reader.getWidth(),
                reader.getHeight(), reader.getImageFormat(), reader.getMaxImages(), reader.getUsage()));
    }

    @Test
    public void sdkHelperReadsAndBuildsPlatformObjects() {
        List<String> prepared = new ArrayList<>();
        View view = new View(CONTEXT);
        view.setWindowInsetsAnimationCallback(
                new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
                    @Override
                    public void onPrepare(WindowInsetsAnimation animation) {
                        prepared.add("prepare");
                    }

                    @Override
                    public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
                        return insets;
                    }
                });
        SdkHelper.clearInsetsAnimationCallback(view);
        // With the callback removed, dispatching prepare reaches nothing and the list stays empty.
        view.dispatchWindowInsetsAnimationPrepare(new WindowInsetsAnimation(0, null, 0));
        assertTrue(prepared.isEmpty());

        AccessibilityNodeInfo.CollectionInfo rows = SdkHelper.createCollectionInfo(4);
        // A row-based collection of 4 gets one column and is flat; the column variant below gets
        // one row of 5.
        assertEquals(Arrays.asList(4, 1, false), Arrays.asList(rows.getRowCount(), rows.getColumnCount(), rows.isHierarchical()));
        AccessibilityNodeInfo.CollectionInfo columns = SdkHelper.createCollectionInfoByColumns(5);
        assertEquals(Arrays.asList(1, 5), Arrays.asList(columns.getRowCount(), columns.getColumnCount()));
        AccessibilityNodeInfo.CollectionItemInfo item = SdkHelper.createCollectionItemInfo(2, true);
        // An item at row 2 spans one row and sits in column 0, spanning one column, with the
        // selected flag kept.
        assertEquals(Arrays.asList(2, 1, 0, 1, true), Arrays.asList(item.getRowIndex(), item.getRowSpan(),
                item.getColumnIndex(), item.getColumnSpan(), item.isSelected()));

        // Each property gets a distinct value, 9 down to 6, so each helper is tied to exactly one
        // property.
        ShadowSystemProperties.override("build.version.extensions.r", "9");
        ShadowSystemProperties.override("build.version.extensions.s", "8");
        ShadowSystemProperties.override("build.version.extensions.u", "7");
        ShadowSystemProperties.override("build.version.extensions.ad_services", "6");
        assertEquals(Arrays.asList(9, 8, 7, 6), Arrays.asList(SdkHelper.getExtensionVersion30(),
                SdkHelper.getExtensionVersion31(), SdkHelper.getExtensionVersion34(), SdkHelper.getExtensionVersion1000000()));

        List<String> features = new ArrayList<>();
        features.add("android.media.route.feature.LIVE_AUDIO");
        RouteDiscoveryPreference.Builder route = SdkHelper.newRouteDiscoveryBuilder(features);
        // The helper completes the builder in place; the test then builds it, expecting the
        // features unchanged and active scanning off.
        SdkHelper.buildRouteDiscovery(route);
        RouteDiscoveryPreference preference = route.build();
        assertEquals(features, preference.getPreferredFeatures());
        assertFalse(preference.shouldPerformActiveScan());

        ActivityManager activityManager = (ActivityManager) CONTEXT.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).addApplicationExitInfo("first", 11, ApplicationExitInfo.REASON_CRASH, 1);
        shadowOf(activityManager).addApplicationExitInfo("second", 12, ApplicationExitInfo.REASON_ANR, 2);
        // Two exit records exist for the package, and the helper is expected to return just one of
        // them.
        assertEquals(1, SdkHelper.getProcessExitReasons(activityManager, CONTEXT.getPackageName()).size());
    }

    @Test
    public void windowHelperReadsAndSetsCallerOwnedObjects() throws Exception {
        AudioManager audio = (AudioManager) CONTEXT.getSystemService(Context.AUDIO_SERVICE);
        // The shadow's minimum stream volume is what getMinVolume must report.
        shadowOf(audio).setStreamMinVolume(2);
        assertEquals(2, WindowHelper.getMinVolume(audio));

        // Label and primary colour must come back from the description exactly as passed.
        ActivityManager.TaskDescription task = WindowHelper.createTaskDescription("AirWaves", 0xff2266aa);
        assertEquals("AirWaves", task.getLabel());
        assertEquals(0xff2266aa, task.getPrimaryColor());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // enableCutoutMode picks short-edges mode, and setCutoutMode then overwrites it with
        // whatever value it is given.
        WindowHelper.enableCutoutMode(params);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        WindowHelper.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, params.layoutInDisplayCutoutMode);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real PNG is encoded so that ImageDecoder has a valid source and calls the header
        // listener, the only place a decoder is reachable.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        List<Integer> allocators = new ArrayList<>();
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(png.toByteArray())), (decoder, info, source) -> {
            WindowHelper.setSoftwareAllocator(decoder);
            allocators.add(decoder.getAllocator());
        });
        // Exactly one decode happened, and the helper switched its allocator to software.
        assertEquals(Arrays.asList(ImageDecoder.ALLOCATOR_SOFTWARE), allocators);
    }

    @Test
    public void telemetryClientIsForClientTelemetryApi() {
        TelemetryClient client = new TelemetryClient(CONTEXT, TelemetryClient.API, new Options(), new Settings());
        // The client's API must carry this name and a factory of kind 3.
        assertEquals("ClientTelemetry.API", client.api.name);
        assertEquals(3, client.api.factory.kind);
    }

    @Test
    public void runTaskHandsTheInputToTheHoldersRunner() {
        TaskInput input = new TaskInput();
        List<TaskInput> seen = new ArrayList<>();
        // The runner records what it receives and returns a value, so the test can check both the
        // hand-off and the result.
        TaskRunnerHolder holder = new TaskRunnerHolder(given -> {
            seen.add(given);
            return "ran";
        });
        // Kotlin suspend functions take a Continuation as an extra parameter when called from
        // Java; this one is never resumed, because the test expects runTask to return the runner's
        // value directly.
        Continuation<Object> caller = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {}
        };
        // A non-suspending call returns its value straight to the Java caller instead of resuming
        // the continuation.
        assertEquals("ran", RunTaskContinuationKt.runTask(holder, input, caller));
        assertEquals(Arrays.asList(input), seen);
    }

    @Test
    public void playServicesPackageBroadcastRunsTheOwnersCallback() {
        List<String> runs = new ArrayList<>();
        WifiResultsReceiver receiver = new WifiResultsReceiver(new ReceiverOwner(() -> runs.add("run")));
        // A broadcast for another package and one with no data must both be ignored.
        receiver.onReceive(CONTEXT, new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.other")));
        receiver.onReceive(CONTEXT, new Intent(Intent.ACTION_PACKAGE_CHANGED));
        assertTrue(runs.isEmpty());
        // Only a broadcast whose data names the watched package runs the owner's callback, and it
        // runs exactly once.
        receiver.onReceive(CONTEXT, new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.google.android.gms")));
        assertEquals(Arrays.asList("run"), runs);
    }
}
