/*
 * Tracks which characters and features are licensed, using in-memory caches backed by licenses
 * stored in the common preferences. Validity checks look in the caches first and then fall back to
 * the stored licenses, copying any hit into the caches. A feature is valid when it is cached as
 * valid, when the optional extension accepts it, or when any of its characters is valid.
 * Consumable characters count only while their end date lies in the future; other characters have
 * no limit. setCharacter grants a character as a promotion from a scrambled ID and stores its
 * license, and feature changes are passed on to weakly held listeners.
 */
package org.calnenia.android.common.billing.characters;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.android.common.billing.appstore.AppStore;
import org.calnenia.android.common.context.IAppContext;
import org.calnenia.android.common.util.DateNoTime;
import org.calnenia.googleplaybilling.prefs.StoredLicense;
import org.calnenia.android.common.billing.PurchaseTypes;

import velnovio.CharacterInfo;

/**
 * This is the default implementation of {@link ICharacterManager}. Various
 * apps do need to subclass it in order to override
 * {@link #getAllCharacters()},
 * {@link #getAllFeatures()} and
 * {@link #generateScrambledId(Context, CharacterInfo)}.
 */
public abstract class AbstractCharacterManager implements ICharacterManager {

	protected final IAppContext appContext;

	/**
	 * When true, setCharacter returns false without granting anything.
	 */
	private final boolean externalLicenseManagement;
	
	/**
	 * Features already found valid. For consumable features, the end date in validityFeatureMap
	 * also has to lie in the future.
	 */
	private final Set<IFeature> validFeatureSet = new HashSet<IFeature>();
	/**
	 * Feature end dates: the latest end date among valid characters as found by getFeatureEndDate,
	 * or the first valid character's date as found by isFeatureValid.
	 */
	private final Map<IFeature, Date> validityFeatureMap = new ConcurrentHashMap<IFeature, Date>();
	/**
	 * Characters known to be valid. Non-consumables here are valid outright; consumables also need
	 * a future date in validityCharacterMap.
	 */
	private final Set<CharacterInfo> validCharacterSet = new HashSet<CharacterInfo>();
	private final Map<CharacterInfo, Date> validityCharacterMap = new ConcurrentHashMap<CharacterInfo, Date>();
	/**
	 * Weak references let a listener be garbage collected without being removed; cleared
	 * references are skipped when an event is fired.
	 */
	private final List<WeakReference<ICharacterManagerListener>> listeners = new ArrayList<WeakReference<ICharacterManagerListener>>();

	/**
	 * Optional hook consulted by isFeatureValid only when checkExtension is true; it may be null.
	 */
	private ICharacterManagerExtension extension;

	/**
	 * 
	 * @param appContext
	 *            App-specific {@link IAppContext}.
	 * @param externalLicenseManagement
	 *            {@code true} if the method
	 *            {@link ICharacterManager#setCharacter(Context, long, boolean)}
	 *            should fail, {@code false} if it should work.
	 */
	public AbstractCharacterManager(final IAppContext appContext, final boolean externalLicenseManagement) {
		super();
		if (appContext == null) {
			throw new IllegalArgumentException("appContext was null");
		}
		this.appContext = appContext;
		this.externalLicenseManagement = externalLicenseManagement;
	}

	/**
	 * Notifies each listener that is still reachable. Cleared references stay in the list.
	 */
	private void fireChangeEvent(final IFeature feature) {
		for (final WeakReference<ICharacterManagerListener> curRef : listeners) {
			final ICharacterManagerListener curListener = curRef.get();
			if (curListener != null) {
				curListener.featureChanged(feature);
			}
		}
	}

	/** Implement that method for your app's needs. */
	protected abstract long generateScrambledId(Context ctx, CharacterInfo info);

	/** Implement that method for your app's needs. */
	protected abstract Collection<CharacterInfo> getAllCharacters();

	/** Implement that method for your app's needs. */
	protected abstract List<IFeature> getAllFeatures();

	/**
	 * Returns true for the first non-null character found in the cache. Non-consumables count
	 * unconditionally; consumables count only while their cached end date is after now. An expired
	 * consumable stays cached but fails here, so the stored licenses are consulted next.
	 */
	private boolean isCharacterValidFromCache(final CharacterInfo... characters) {
		Date endDate;

		for (final CharacterInfo curCharacter : characters) {
			if (curCharacter != null) {
				if (validCharacterSet.contains(curCharacter)) {
					if (curCharacter.isConsumable()) {
						endDate = validityCharacterMap.get(curCharacter);
						if (endDate != null && endDate.after(new Date())) {
							return true;
						}
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Looks up each non-null character's stored license by its description. On the first license
	 * that is still valid, it caches the character, plus the end date for consumables, and returns
	 * true. A consumable whose stored end date has passed is skipped and the search continues.
	 */
	private boolean isCharacterValidFromPrefs(final Context ctx, final CharacterInfo... characters) {
		StoredLicense storedLicense;
		Date endDate;

		for (final CharacterInfo curCharacter : characters) {
			if (curCharacter != null) {
				storedLicense = appContext.getCommonPreferences(ctx).getStoredLicense(ctx, curCharacter.getDescription());
				if (storedLicense != null) {
					if (curCharacter.isConsumable()) {
						endDate = storedLicense.getEndDate();
						if (endDate.after(new Date())) {
							validCharacterSet.add(curCharacter);
							validityCharacterMap.put(curCharacter, endDate);
							return true;
						}
					} else {
						validCharacterSet.add(curCharacter);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void addCharacterManagerListener(final ICharacterManagerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener was null");
		}
		// Removing first keeps at most one entry per listener, so adding the same listener twice
		// does not notify it twice.
		removeCharacterManagerListener(listener);
		listeners.add(new WeakReference<ICharacterManagerListener>(listener));
	}

	/**
	 * Matches the license to a character by description; only the first match is cached and, if
	 * persistLicense is set, saved. A license whose description matches no character changes
	 * nothing.
	 */
	@Override
	public void addValidCharacter(final Context ctx, final StoredLicense storedLicense, final boolean persistLicense) {
		for (final CharacterInfo curCharacter : getAllCharacters()) {
			if (curCharacter.getDescription().equals(storedLicense.getCharacterDesc())) {
				validCharacterSet.add(curCharacter);
				// Only consumables with a positive validity period keep an end date; in every
				// other case any previous end date is dropped.
				if (curCharacter.isConsumable() && curCharacter.getValidityMonths() > 0) {
					validityCharacterMap.put(curCharacter, storedLicense.getEndDate());
				} else {
					validityCharacterMap.remove(curCharacter);
				}
				if (persistLicense) {
					appContext.getCommonPreferences(ctx).setStoredLicense(ctx, storedLicense);
				}
				break;
			}
		}
	}

	/**
	 * Passes a feature change made elsewhere on to all registered listeners.
	 */
	@Override
	public void featureChanged(final IFeature feature) {
		if (feature == null) {
			throw new IllegalArgumentException("feature was null");
		}
		fireChangeEvent(feature);
	}

	/**
	 * Linear search over getAllCharacters; returns null when nothing matches. characterDesc must
	 * not be null, since equals is called on it.
	 */
	@Override
	public CharacterInfo getCharacterForDesc(final String characterDesc) {
		for (final CharacterInfo curCharacter : getAllCharacters()) {
			if (characterDesc.equals(curCharacter.getDescription())) {
				return curCharacter;
			}
		}
		return null;
	}

	@Override
	public CharacterInfo getCharacterForGoogleFeatureId(final String googleFeatureId) {
		for (final CharacterInfo curCharacter : getAllCharacters()) {
			if (googleFeatureId.equals(curCharacter.getGoogleFeatureId())) {
				return curCharacter;
			}
		}
		return null;
	}

	/**
	 * Returns one of three results. If no character is consumable and the feature is valid, it
	 * returns UNLIMITED_END_DATE. If the feature has consumables, it returns the latest end date
	 * among its valid characters. Otherwise it returns null. A feature counts as consumable when
	 * even one of its characters is. Example: valid consumable characters ending in month 3 and
	 * month 6 give the month 6 date, which is then cached for the feature. A cached feature date
	 * that has passed falls through to this recomputation.
	 */
	@Override
	public Date getFeatureEndDate(final Context ctx, final IFeature feature) {
		boolean consumable = false;
		for (final CharacterInfo curCharacter : feature.getCharacters()) {
			if (curCharacter.isConsumable()) {
				consumable = true;
				break;
			}
		}
		if (validFeatureSet.contains(feature)) {
			if (!consumable) {
				return UNLIMITED_END_DATE;
			} else {
				final Date endDate = validityFeatureMap.get(feature);
				if (endDate != null && endDate.after(new Date())) {
					return endDate;
				}
			}
		}
		Date maxEndDate = null;
		for (final CharacterInfo curCharacter : feature.getCharacters()) {
			// checkExtension is passed as false, so the extension never affects end dates.
			if (isCharacterValid(ctx, false, curCharacter)) {
				validFeatureSet.add(feature);
				if (consumable) {
					// In a consumable feature, a valid non-consumable character has no entry in
					// validityCharacterMap and contributes no date.
					final Date curEndDate = validityCharacterMap.get(curCharacter);
					if (curEndDate != null && (maxEndDate == null || curEndDate.after(maxEndDate))) {
						maxEndDate = curEndDate;
					}
				} else {
					// For a non-consumable feature, the first valid character decides the result.
					return UNLIMITED_END_DATE;
				}
			}
		}
		if (maxEndDate != null) {
			validityFeatureMap.put(feature, maxEndDate);
		}
		return maxEndDate;
	}

	/**
	 * Linear search over getAllFeatures by ID; returns null when nothing matches.
	 */
	@Override
	public IFeature getFeatureForId(final long id) {
		for (final IFeature curCompatibleFeature : getAllFeatures()) {
			if (id == curCompatibleFeature.getId()) {
				return curCompatibleFeature;
			}
		}
		return null;
	}

	/**
	 * Maps a Samsung ID to a Google ID through the character list. An unknown ID comes back
	 * unchanged, so a miss is not signalled by null.
	 */
	@Override
	public String getGoogleFeatureIdForSamsungItemId(final String samsungItemId) {
		for (final CharacterInfo curCharacter : getAllCharacters()) {
			if (samsungItemId.equals(curCharacter.getSamsungItemId())) {
				return curCharacter.getGoogleFeatureId();
			}
		}
		return samsungItemId;
	}

	/**
	 * Reverse of the mapping above; an unknown Google ID is likewise returned unchanged.
	 */
	@Override
	public String getSamsungItemIdForGoogleFeatureId(final String googleFeatureId) {
		for (final CharacterInfo curCharacter : getAllCharacters()) {
			if (googleFeatureId.equals(curCharacter.getGoogleFeatureId())) {
				return curCharacter.getSamsungItemId();
			}
		}
		return googleFeatureId;
	}

	/**
	 * A null array gives false. Otherwise the cache is checked first, and the stored licenses are
	 * read only on a cache miss; the result is true if any one of the characters is valid.
	 */
	@Override
	public boolean isCharacterValid(final Context ctx, final boolean checkExtension, final CharacterInfo... characters) {
		if (ctx == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (characters == null) {
			return false;
		}
		return isCharacterValidFromCache(characters) || isCharacterValidFromPrefs(ctx, characters);
	}

	/**
	 * Checks in this order: the feature cache, then the extension (only when checkExtension is
	 * set), then each character. The first valid character marks the feature valid and, for a
	 * consumable feature, stores that character's end date, which need not be the latest one. An
	 * extension hit returns true without caching the feature.
	 */
	@Override
	public boolean isFeatureValid(final Context ctx, final boolean checkExtension, final IFeature feature) {
		if (ctx == null) {
			throw new IllegalArgumentException("context was null");
		}
		if (feature == null) {
			return false;
		}
		boolean consumable = false;
		for (final CharacterInfo curCharacter : feature.getCharacters()) {
			if (curCharacter.isConsumable()) {
				consumable = true;
				break;
			}
		}
		if (validFeatureSet.contains(feature)) {
			if (!consumable) {
				return true;
			} else {
				final Date endDate = validityFeatureMap.get(feature);
				if (endDate != null && endDate.after(new Date())) {
					return true;
				}
			}
		}
		if (checkExtension) {
			final ICharacterManagerExtension extension = this.extension;
			if (extension != null) {
				if (extension.isFeatureValid(ctx, feature)) {
					return true;
				}
			}
		}
		for (final CharacterInfo curCharacter : feature.getCharacters()) {
			if (isCharacterValid(ctx, checkExtension, curCharacter)) {
				validFeatureSet.add(feature);
				if (consumable) {
					final Date curEndDate = validityCharacterMap.get(curCharacter);
					if (curEndDate != null) {
						validityFeatureMap.put(feature, curEndDate);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares by identity. Breaking right after the removal keeps the for-each iterator from
	 * advancing over the changed list, which would throw ConcurrentModificationException.
	 */
	@Override
	public void removeCharacterManagerListener(final ICharacterManagerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener was null");
		}
		for (final WeakReference<ICharacterManagerListener> curRef : listeners) {
			if (listener == curRef.get()) {
				listeners.remove(curRef);
				break;
			}
		}
	}

	/**
	 * Clears only the in-memory caches. Stored licenses in the preferences remain, so later checks
	 * rebuild the caches from them.
	 */
	@Override
	public void resetCharactersAndFeatures() {
		validCharacterSet.clear();
		validityCharacterMap.clear();
		validFeatureSet.clear();
		validityFeatureMap.clear();
	}

	/**
	 * Finds the character whose generated scrambled ID equals scrambledId, skipping consumables
	 * unless includeConsumables is set, and grants it as a promotion license saved in the
	 * preferences. Returns false under external license management or when no character matches.
	 */
	@Override
	public boolean setCharacter(final Context ctx, final long scrambledId, final boolean includeConsumables) {
		if (ctx == null) {
			throw new IllegalArgumentException("context was null");
		}

		if (externalLicenseManagement) {
			return false;
		}

		for (final CharacterInfo curCharacter : getAllCharacters()) {
			if (!curCharacter.isConsumable() || includeConsumables) {
				if (scrambledId == generateScrambledId(ctx, curCharacter)) {
					validCharacterSet.add(curCharacter);
					final AppStore appStore = appContext.getCurrentAppStore(ctx);
					if (curCharacter.isConsumable() && curCharacter.getValidityMonths() > 0) {
						// The end date is the same day of the month validityMonths later, at
						// 23:59:59.999 local time. Example: with 3 months, a call in month M ends
						// on that day in month M+3. Calendar.add moves a day such as the 31st to
						// the last day of a shorter target month.
						final Calendar endCal = Calendar.getInstance();
						endCal.add(Calendar.MONTH, curCharacter.getValidityMonths());
						endCal.set(Calendar.HOUR_OF_DAY, 23);
						endCal.set(Calendar.MINUTE, 59);
						endCal.set(Calendar.SECOND, 59);
						endCal.set(Calendar.MILLISECOND, 999);
						final Date endDate = endCal.getTime();

						final StoredLicense storedLicense = new StoredLicense(curCharacter.getDescription(), "Special Promotion", new Date(),
								new DateNoTime().toDate(), endDate, PurchaseTypes.PROMOTION.getId(), appStore.getName(ctx), "", false, false);

						// The license is saved before the end date is cached, so after a restart
						// isCharacterValidFromPrefs finds it again.
						appContext.getCommonPreferences(ctx).setStoredLicense(ctx, storedLicense);
						validityCharacterMap.put(curCharacter, endDate);
					} else {
						// Unlimited validity
						final StoredLicense storedLicense = new StoredLicense(curCharacter.getDescription(), "Special Promotion", new Date(),
								StoredLicense.Companion.getEarliestDate(), StoredLicense.Companion.getLatestDate(), PurchaseTypes.PROMOTION.getId(), appStore.getName(ctx), "", false, false);
						// Non-consumables and consumables without a positive validity get a
						// license running from the earliest to the latest date, and any cached end
						// date is removed.
						appContext.getCommonPreferences(ctx).setStoredLicense(ctx, storedLicense);
						validityCharacterMap.remove(curCharacter);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces any earlier extension; null turns the extension check off.
	 */
	@Override
	public void setExtension(final ICharacterManagerExtension extension) {
		this.extension = extension;
	}
}
