package org.calnenia.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class helps reading release information that has been stored as an
 * XML file.
 * <p>
 * After instantiation, simply call {@link #getHtmlChangelog()} and the complete
 * changelog will be returned as a String, formatted as an HTML document.
 * <p>
 * The class expects the following tags.
 * <ul>
 * <li><b>RELEASE_TAG_NAME</b>(<i>release</i>) - Represents a single release of
 * the current package (application).</li>
 * <li><b>RELEASE_TAG_ATTRIBUTE_VERSION</b>(<i>version</i>) - An attribute of
 * the release tag, informing the version of this release.</li>
 * <li><b>RELEASE_TAG_ELEMENT_CHANGE</b>(<i>change</i>) - Represents a changed
 * or new feature of this release.</li>
 * </ul>
 * Furthermore the <i>XML file</i> must have the name <i>changelog.xml</i> and
 * must be located in the package's <i>res/xml/</i> directory.
 */
public class ChangeLogReader {

    /** The debugging TAG. */
    private static final String TAG = "ChangeLogReader";

    /** The name of the changelog XML file. */
    private static final String CHANGELOG_XML = "changelog";

    /** The XML tag for the changed feature. */
    private static final String RELEASE_TAG_ELEMENT_CHANGE = "change";

    /**
     * The attribute is used to determine which release(version) the current
     * tree represents.
     */
    private static final String RELEASE_TAG_ATTRIBUTE_VERSION = "version";

    /**
     * The internal resource string tag that specifies the word used for the
     * title.
     */
    private static final String RESOURCE_ID_CHANGELOG_RELEASE = "changelog_release";

    /** A tree root representation in the XML file. */
    private static final String RELEASE_TAG_NAME = "release";

    /** CSS style definition for the HTML output. */
    private static final String CSS_STYLE = "<style type=\"text/css\">"
            + "h1 { margin-left: 0px; font-size: 12pt; }"
            + "li { margin-left: 0px; font-size: 9pt;}"
            + "ul { padding-left: 30px;}" + "</style>";

    /** The application context. */
    private final Context context;

    /**
     * Creates a new {@link ChangeLogReader}.
     * 
     * @param context
     *            The Android application context this helper shall work on.
     */
    public ChangeLogReader(final Context context) {
        super();

        // preconditions
        if (context == null)
            throw new IllegalArgumentException("context was null");

        this.context = context;
    }

    /**
     * This method tries to fetch all of the tags from the XML resource file
     * and returns the changelog data in a string formatted as an HTML
     * document.
     * 
     * @return Returns the parsed changelog text as formatted HTML, or
     *         <code>null</code> if for some reason the parsing failed
     *         (reasons are logged to LogCat).
     */
    public String getHtmlChangelog() {
        String packageName = context.getPackageName();
        Resources res = null;
        try {
            res = context.getPackageManager().getResourcesForApplication(
                    packageName);
        } catch (final NameNotFoundException e) {
            Log.e(TAG, "Unable to get resources for the app! (2)", e);
            return null;
        }

        // getIdentifier returns 0 when no resource of that name and type exists, so 0 means the
        // changelog file is absent.
        int id = res.getIdentifier(CHANGELOG_XML, "xml", packageName);
        if (0 == id) {
            Log.e(TAG, "XML file not found! (1)");
            return null;
        }

        // The release title is optional. Without it, the generic word "Release" is used.
        int releaseId = res.getIdentifier(RESOURCE_ID_CHANGELOG_RELEASE, "string",
                packageName);
        String changelogRelease;
        if (0 == releaseId)
            /*
             * no resource for a specific release title has been found, simply
             * use a generic one.
             */
            changelogRelease = "Release";
        else
            /*
             * a string resource for a custom changelog release title was
             * defined, use this value for the HTML output
             */
            changelogRelease = res.getString(releaseId);
        try {
            // getXml can still throw NotFoundException for the ID, which is reported as a missing
            // file.
            return getHtmlChangelog(id, res, changelogRelease);
        } catch (final NotFoundException e) {
            Log.e(TAG, "XML file not found! (2)", e);
            return null;
        }
    }

    /**
     * This method does the actual work, iterating through the contents of the
     * XML file and composing an HTML representation (a string) of the
     * changelog.
     * 
     * @param id
     *            The XML resource ID (pointing to the changelog.xml file).
     * @param res
     *            The package resources.
     * @param changelogRelease
     *            The changelog release title.
     * 
     * @return Returns the composed HTML representation of the changelog file,
     *         or <code>null</code> if some error occured.
     */
    private String getHtmlChangelog(final int id, final Resources res,
            final String changelogRelease) {
        StringBuilder ret = new StringBuilder(1024);

        ret.append("<html><head>");
        ret.append(CSS_STYLE);
        ret.append("</head><body>");

        XmlResourceParser changeLog = null;
        // The parser is obtained before the try block, so the finally block always has a parser to
        // close.
        changeLog = res.getXml(id);
        try {
            // A fresh parser starts at START_DOCUMENT. The loop visits every event until the
            // document ends.
            int eventType = changeLog.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only release start tags open a section. Any other elements between releases are
                // skipped.
                if (eventType == XmlPullParser.START_TAG
                        && RELEASE_TAG_NAME.equals(changeLog.getName()))
                    parseReleaseTag(changeLog, changelogRelease, ret);
                eventType = changeLog.next();
            }
        } catch (final XmlPullParserException e) {
            Log.e(TAG, "Parsing the change log failed! (1)", e);
            // On any parse error the partly built HTML is thrown away, and the caller gets null
            // instead of a truncated page.
            return null;
        } catch (final IOException e) {
            Log.e(TAG, "Parsing the change log failed! (2)", e);
            return null;
        } finally {
            changeLog.close();
        }
        ret.append("</body></html>");
        return ret.toString();
    }

    /**
     * Parses the given changelog tree and stores the relevant information into
     * the given string buffer.
     * 
     * @param changeLog
     *            The changelog tree.
     * @param changelogRelease
     *            The release title.
     * @param ret
     *            The string buffer to where the information gets stored.
     * 
     * @throws XmlPullParserException
     *             If some parsing error occured somewhere.
     * @throws IOException
     *             If some error occured while reading from the input.
     */
    private void parseReleaseTag(final XmlResourceParser changeLog,
            final String changelogRelease, final StringBuilder ret)
            throws XmlPullParserException, IOException {
        ret.append("<h1>");
        String version = changeLog.getAttributeValue(null,
                RELEASE_TAG_ATTRIBUTE_VERSION);
        ret.append(changelogRelease);
        ret.append(' ');
        // getAttributeValue returns null when the version attribute is absent. StringBuilder then
        // appends the text "null".
        ret.append(version);
        ret.append("</h1><ul>");

        // walk through the changelog tree until the end of the release tag
        int eventType = changeLog.getEventType();
        // Entered while positioned on the release START_TAG. The loop runs until the first end tag
        // not named change, normally the closing release tag. The end tags of change elements do
        // not stop it.
        while (eventType != XmlPullParser.END_TAG
                || RELEASE_TAG_ELEMENT_CHANGE.equals(changeLog.getName())) {
            if (eventType == XmlPullParser.START_TAG
                    && RELEASE_TAG_ELEMENT_CHANGE.equals(changeLog.getName())) {
                // Moves to the event after the change start tag, which is expected to be its text.
                changeLog.next();
                ret.append("<li>");
                ret.append(changeLog.getText());
                ret.append("</li>");
            }
            // After a change element this advances past its text, usually onto the change end tag,
            // which the loop condition ignores. When the loop ends the parser sits on the release
            // end tag, and the caller's next() moves beyond it.
            eventType = changeLog.next();
        }
        ret.append("</ul>");
    }
}
