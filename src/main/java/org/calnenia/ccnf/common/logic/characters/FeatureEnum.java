/*
 * Defines the fixed set of purchasable features, each with a description, a non-negative numeric
 * id, zero or more IdRange values and a non-empty list of CharacterInfo constants, exposed through
 * IFeature getters. The single-range constructor wraps its range into an array and delegates to
 * the array constructor, which validates arguments and fills the fields once.
 */
package org.calnenia.ccnf.common.logic.characters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.calnenia.android.common.billing.characters.IFeature;
import org.calnenia.android.common.billing.characters.IdRange;

import velnovio.CharacterInfo;

public enum FeatureEnum implements IFeature {
	FEATURE_FULL_EU_DATABASE(
			"euDatabase", 1L, new IdRange(10001L, 20000L),
			CharacterEnum.WINSTON, CharacterEnum.JODY, CharacterEnum.ZED,
			CharacterEnum.BRETT, CharacterEnum.BUDD, CharacterEnum.VERNITA),
	FEATURE_FULL_US_DATABASE(
			"usDatabase", 2L, new IdRange(20001L, 30000L),
			CharacterEnum.ESMERALDA, CharacterEnum.JODY,
			CharacterEnum.ZED, CharacterEnum.BRETT, CharacterEnum.BUDD,
			CharacterEnum.VERNITA),
	FEATURE_FULL_FASTFOOD_DATABASE(
			"ffDatabase", 3L, new IdRange(30001L, 40000L),
			CharacterEnum.JODY, CharacterEnum.ZED,
			CharacterEnum.BRETT, CharacterEnum.BUDD, CharacterEnum.VERNITA),
	FEATURE_FULL_SWISS_DATABASE(
			"swissDatabase", 16L, new IdRange(40001L, 60000L),
			CharacterEnum.VERNITA, CharacterEnum.BUDD),
	/**
	 * Integer.MAX_VALUE is widened to long, so this range is open-ended from 300000 upward.
	 */
	FEATURE_FULL_WORLD_DATABASE(
			"worldDatabase", 17L, new IdRange(300000L, Integer.MAX_VALUE),
			CharacterEnum.VERNITA, CharacterEnum.BUDD),
	/**
	 * The cast picks the single-range constructor; a bare null would match both the IdRange and
	 * IdRange[] overloads.
	 */
	FEATURE_FULL_REMOVE_ADS(
			"removeAds", 4L,
			(IdRange) null,
			CharacterEnum.VINCENT, CharacterEnum.JULES,
			CharacterEnum.MIA, CharacterEnum.BUTCH, CharacterEnum.KOONS,
			CharacterEnum.JODY, CharacterEnum.ZED,
			CharacterEnum.BRETT, CharacterEnum.BUDD, CharacterEnum.VERNITA),
	/**
	 * Its range 10001–40000 is exactly the union of the EU, US and fast-food ranges above.
	 */
	FEATURE_FULL_PRO_CLASSIC(
			"fullPro", 8L, new IdRange(10001L, 40000L),
			CharacterEnum.JODY, CharacterEnum.ZED,
			CharacterEnum.BRETT, CharacterEnum.BUDD, CharacterEnum.VERNITA),
	FEATURE_WORLD_PRO(
			"worldPro", 13L, (IdRange) null, CharacterEnum.BILL,
			CharacterEnum.OREN, CharacterEnum.ELLE),
	/**
	 * Uses the array constructor: 10001–60000 spans the EU, US, fast-food and Swiss ranges, and
	 * the second range matches the world range.
	 */
	FEATURE_FULL_PRO_PLATINUM(
			"fullProPlatin", 14L,
			new IdRange[] { new IdRange(10001L,
							60000L), new IdRange(300000L, Integer.MAX_VALUE) },
			CharacterEnum.VERNITA, CharacterEnum.BUDD, CharacterEnum.BUDD2, CharacterEnum.MARSELLUS),
	FEATURE_PURINE_PRO(
			"purinePro", 15L,
			(IdRange) null,
			CharacterEnum.LUCKY, CharacterEnum.JOHNNY, CharacterEnum.DONNY,
			CharacterEnum.ALDO, CharacterEnum.BRIDGET),
	FEATURE_PURINE2_PRO(
			"purine2Pro", 18L,
			(IdRange) null,
			CharacterEnum.LUCKY, CharacterEnum.JOHNNY, CharacterEnum.DONNY,
			CharacterEnum.ALDO, CharacterEnum.BRIDGET);

	/**
	 * Filled once in the constructor; getCharacters hands out this same list, not a copy.
	 */
	private final List<CharacterInfo> characters = new ArrayList<CharacterInfo>();
	private final String description;
	private final long id;

	private final IdRange[] idRanges;

	private FeatureEnum(final String desc, final long id,
			final IdRange idRange, final CharacterInfo... characters) {
		// A null range becomes a one-element array holding null, not a null array.
		this(desc, id, new IdRange[] { idRange }, characters);
	}

	private FeatureEnum(final String desc, final long id,
			final IdRange[] idRanges, final CharacterInfo... characters) {
		// check parameters:
		if (desc == null) {
			throw new IllegalArgumentException("desc was null");
		}
		// Zero is accepted; only negative ids are rejected.
		if (id < 0) {
			throw new IllegalArgumentException("id was negative");
		}
		// At least one character is required, so getCharacters is never empty.
		if (characters.length < 1) {
			throw new IllegalArgumentException("characters was empty");
		}
		// fill enum constant:
		this.description = desc;
		this.id = id;
		this.idRanges = idRanges;
		this.characters.addAll(Arrays.asList(characters));
	}

	@Override
	public Collection<CharacterInfo> getCharacters() {
		return this.characters;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public IdRange[] getIdRanges() {
		return this.idRanges;
	}

	/**
	 * Returns the short key, e.g. "euDatabase" for the EU database feature.
	 */
	@Override
	public String toString() {
		return this.description;
	}

}
