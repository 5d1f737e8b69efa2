/*
 * Static one-call wrappers over platform APIs: extension version queries, accessibility collection
 * metadata, a route discovery builder, process exit history and a binder size query.
 */
package app.channel;

import android.app.ActivityManager;
import android.media.RouteDiscoveryPreference;
import android.os.Build;
import android.os.IBinder;
import android.os.ext.SdkExtensions;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

public abstract class SdkHelper {

    public static void doNothing() {}

    public static void clearInsetsAnimationCallback(View view) {
        view.setWindowInsetsAnimationCallback(null);
    }

    /**
     * Each getExtensionVersion method passes a fixed extension identifier to SdkExtensions and
     * returns the level the device reports.
     */
    public static int getExtensionVersion30() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static int getExtensionVersion31() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S);
    }

    public static int getExtensionVersion34() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    }

    public static int getExtensionVersion1000000() {
        return SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES);
    }

    /**
     * A flat, non-hierarchical collection of rowCount rows in one column; createCollectionItemInfo
     * places items in column 0 of it.
     */
    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfo(int rowCount) {
        return new AccessibilityNodeInfo.CollectionInfo(rowCount, 1, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo createCollectionItemInfo(
            int itemIndex, boolean selected) {
        // The item index becomes the row index, spanning one row and one column.
        return new AccessibilityNodeInfo.CollectionItemInfo(itemIndex, 1, 0, 1, false, selected);
    }

    public static RouteDiscoveryPreference.Builder newRouteDiscoveryBuilder(List<String> preferredFeatures) {
        return new RouteDiscoveryPreference.Builder(preferredFeatures, false);
    }

    public static void buildRouteDiscovery(RouteDiscoveryPreference.Builder b) {
        b.build();
    }

    public static void getMaxIpcSizeBytes() {
        IBinder.getSuggestedMaxIpcSizeBytes();
    }

    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfoByColumns(
            int columnCount) {
        // The single-row, columnCount-column counterpart of createCollectionInfo.
        return new AccessibilityNodeInfo.CollectionInfo(1, columnCount, false);
    }

    public static List getProcessExitReasons(ActivityManager am, String packageName) {
        // Pid 0 does not filter by process, and max 1 returns at most one exit record.
        return am.getHistoricalProcessExitReasons(packageName, 0, 1);
    }
}
