package org.calnenia.ccnf.common.gui.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.ccnf.common.R;

/**
 * Thread-safe mapper between drawable names and the resource IDs that are used on the
 * Android platform; resolved IDs are cached.
 */
public final class ImageResourceMapper {

    private static final String TAG = "ImageResourceMapper";

    /**
     * Fallback for names that are not drawables or when the package resources cannot be read. It
     * is cached as well, so a missing name is not looked up again.
     */
    private static final int DEFAULT_RESOURCE_ID = org.calnenia.ccnf.common.R.drawable.folder;

    /**
     * Singleton instance.
     */
    private static final ImageResourceMapper INSTANCE = new ImageResourceMapper();

    /**
     * The map that maps the origin (String identifier) to the Android resource ID.
     */
    private final Map<String, Integer> nameToIdMap;

    /**
     * Constructor, no external instantiation (use {@link #getInstance()} method instead).
     */
    private ImageResourceMapper() {
        this.nameToIdMap = new ConcurrentHashMap<>();
    }

    /**
     * @return the singleton instance of this class
     */
    public static ImageResourceMapper getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the resource ID for the given String origin/identifier in this mapper instance.
     */
    public int getResourceId(Activity activity, String origin) {
        // Null is rejected up front; ConcurrentHashMap would not accept a null key anyway.
        if (activity == null) {
            throw new IllegalArgumentException("activity was null");
        }
        if (origin == null) {
            throw new IllegalArgumentException("imageName was null");
        }
        // Lookup and put are not atomic. Two threads may both resolve the same name, and both
        // store the same result.
        Integer result = this.nameToIdMap.get(origin);
        if (result == null) {
            final String packageName = activity.getPackageName();
            try {
                PackageManager pm = activity.getPackageManager();
                Resources resources = pm.getResourcesForApplication(packageName);
                int resourceId = resources.getIdentifier(origin, "drawable", packageName);
                // getIdentifier returns 0 when no drawable of that name exists.
                if (resourceId == 0) {
                    // no drawable found with that name, fallback to default image.
                    Log.e(TAG, "Unable to get resources for the app! (2) " + origin);
                    result = DEFAULT_RESOURCE_ID;
                } else {
                    result = resourceId;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // unable to get Resources from the PackageManager
                // Fallback to default image.
                Log.e(TAG, "Unable to get resources for the app! (3) " + origin, e);
                result = DEFAULT_RESOURCE_ID;
            }
            this.nameToIdMap.put(origin, result);
        }
        return result;
    }
}
