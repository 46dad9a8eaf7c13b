package org.calnenia.android.common.billing.characters;

import android.content.Context;

import java.util.Date;

import org.calnenia.android.common.util.DateUtil;
import org.calnenia.googleplaybilling.prefs.StoredLicense;

import velnovio.CharacterInfo;

/**
 *
 * {@link ICharacterManager} is used to manage the {@link IFeature} and
 * {@link CharacterInfo} objects. It allows other classes of the app to query
 * if some feature is valid.
 *
 * @see IFeature
 */
public interface ICharacterManager {

    /** Dummy end date for unlimited characters/features. */
    Date UNLIMITED_END_DATE = DateUtil.getDateOfEpoch();

    /**
     * In AbstractCharacterManager, listeners are held weakly and registered at most once.
     */
    void addCharacterManagerListener(ICharacterManagerListener listener);

    void addValidCharacter(Context ctx, StoredLicense storedLicense, boolean persistChange);

    void featureChanged(IFeature feature);

    /**
     * Returns the {@link CharacterInfo} for the provided description.
     */
    CharacterInfo getCharacterForDesc(String description);

    /**
     * Returns the {@link CharacterInfo} for the Google Play ID.
     */
    CharacterInfo getCharacterForGoogleFeatureId(String googleFeatureId);

    /**
     * @return    The date when the feature ends.
     *             1) the date in the future when the feature ends
     *             2) {@link #UNLIMITED_END_DATE} = no end date
     *             3) null - feature is invalid
     */
    Date getFeatureEndDate(Context ctx, IFeature feature);

    IFeature getFeatureForId(long id);

    /**
     * Returns the input unchanged when no character maps it; the reverse lookup behaves the same.
     */
    String getGoogleFeatureIdForSamsungItemId(String samsungItemId);

    String getSamsungItemIdForGoogleFeatureId(String googleFeatureId);

    /**
     * True if any one of the characters is valid; a null array gives false.
     */
    boolean isCharacterValid(Context ctx, boolean checkExtension, CharacterInfo... characters);

    /**
     * checkExtension lets the installed ICharacterManagerExtension accept the feature before its
     * characters are checked.
     */
    boolean isFeatureValid(Context ctx, boolean checkExtension, IFeature feature);

    void removeCharacterManagerListener(ICharacterManagerListener listener);

    /**
     * Clears cached validity only; stored licenses remain.
     */
    void resetCharactersAndFeatures();

    /**
     * Returns false when nothing matches or license management is external.
     */
    boolean setCharacter(Context ctx, long scrambledId, boolean includeConsumables);

    void setExtension(ICharacterManagerExtension extension);
}
