/*
 * Detects which app store this build belongs to by reading the name attribute of the first
 * appstore element in the app's xml resource named appstore. The result is mapped through AppStore
 * and cached on the instance. getCurrentAppStore runs the lookup once under a lock and reuses the
 * result afterwards. getDelegateAppStore makes sure the lookup has run and then returns UNKNOWN.
 * Missing resources, a missing file and parse errors are logged rather than thrown, and they leave
 * a null name, which AppStore maps to UNKNOWN.
 */
package org.calnenia.android.common.billing.appstore;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.calnenia.android.common.prefs.CommonPreferences;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The {@link AppStoreManager} is used to detect the app store in which the app
 * is published. The app store is read from the app's "appstore" XML resource.
 */
public class AppStoreManager {

    private static final String TAG = "AppStoreManager";

    /**
     * Type and name used with getIdentifier to find the resource at runtime, so the file is looked
     * up by name instead of by a compiled resource ID.
     */
    private static final String APP_STORE_XML_RESOURCE_TYPE = "xml";

    private static final String APP_STORE_XML = "appstore";

    /**
     * Element and attribute matched while parsing; the element name happens to equal the file name
     * but is a separate constant.
     */
    private static final String ELEMENT_APP_STORE = "appstore";
    private static final String ATTRIBUTE_NAME = "name";

    /**
     * The lock is static, so detection is serialized across all instances even though the cached
     * value belongs to each instance.
     */
    private final static Object SYNC = new Object();
    private AppStore curAppStore;

    /**
     * Returns the raw store name from the XML, or null if the resources, the file or the element
     * cannot be read.
     */
    private String getAppStoreNameFromXmlFile(final Context ctx) {
        String name = null;
        final String pkgName = ctx.getPackageName();
        final Resources res;
        try {
            res = ctx.getPackageManager().getResourcesForApplication(pkgName);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get resources for the app! (2)", e);
            return name;
        }

        final int resId = res.getIdentifier(APP_STORE_XML, APP_STORE_XML_RESOURCE_TYPE, pkgName);
        // getIdentifier returns 0 when no resource of that name and type exists, so 0 is treated
        // as a missing file.
        if (resId == 0) {
            Log.e(TAG, "XML file not found! (1)");
            return name;
        }
        try {
            final XmlResourceParser xml = res.getXml(resId);
            try {
                int eventType = xml.getEventType();
                // Walks the pull events only until the first start tag named appstore; the break
                // ignores any later elements. A matching element without a name attribute yields
                // null.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (ELEMENT_APP_STORE.equals(xml.getName())) {
                            name = xml.getAttributeValue(null, ATTRIBUTE_NAME);
                            break;
                        }
                    }
                    eventType = xml.next();
                }
            } catch (final XmlPullParserException e) {
                Log.e(TAG, "Parsing the app store failed! (1)", e);
            } catch (final IOException e) {
                Log.e(TAG, "Parsing the app store failed! (2)", e);
            } finally {
                // Closing in finally releases the parser on a match, at end of document and after
                // a parse error alike.
                xml.close();
            }
        } catch (final Resources.NotFoundException e) {
            Log.e(TAG, "XML file not found! (2)", e);
        }

        return name;
    }

    /** Returns the app store in which the current app was released. */
    public AppStore getCurrentAppStore(final Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("context was null");
        }
        synchronized (SYNC) {
            // Null means not yet detected. Because UNKNOWN is not null, a failed detection is
            // cached as well and the XML is not read again.
            if (curAppStore == null) {
                final String xmlName = getAppStoreNameFromXmlFile(ctx);
                curAppStore = AppStore.getAppStoreForXmlName(xmlName);
            }
        }
        return curAppStore;
    }

    /**
     * A {@link CommonPreferences} reference is required.
     *
     * <p>Returns the delegate app store for the current app store. Currently
     * this method always returns {@link AppStore#UNKNOWN}.</p>
     */
    public AppStore getDelegateAppStore(final Context ctx,
    										final CommonPreferences prefs) {
        if (ctx == null) {
            throw new IllegalArgumentException("context was null");
        }
        if (prefs == null) {
            throw new IllegalArgumentException("prefs was null");
        }
        // Called only for its side effect of running detection; the returned store is discarded.
        if (curAppStore == null) {
            getCurrentAppStore(ctx);
        }

        // No delegate app store is detected.
        return AppStore.UNKNOWN;
    }
}
