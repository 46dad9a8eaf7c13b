/*
 * Fixed catalogue of CharacterInfo entries, each built from a description, a numeric id, two
 * optional store identifiers, a validity in months and an auto-renew flag. The getters return
 * these fields unchanged, and isConsumable is derived from the month count. toString and
 * getCharacterForDesc both work through the description, and every description is distinct, so a
 * lookup by toString output finds the same constant again.
 */
package org.calnenia.ccnf.common.logic.characters;

import velnovio.CharacterInfo;

public enum CharacterEnum implements CharacterInfo {

	/**
	 * Arguments are the description, the id, the two store identifiers (null where an entry has
	 * none), the validity in months and the auto-renew flag. A validity of -1 makes isConsumable
	 * false, while 1, 3 or 12 make it true.
	 */
	VINCENT("Vincent", 6786409675499813489L, null, null, -1, false),
	JULES("Jules", 2912839822987359127L, "127", "000001018430", -1, false),
	MIA("Mia", 6482118869455741253L, "255", "000001018431", -1, false),
	BUTCH("Butch", 1887452369431484610L, "347", "000001018432", -1, false),
	WINSTON("Winston", 3109800984064983080L, "413", "000001018429", -1, false),
	KOONS("Koons", 349879341434878493L, "613", null, -1, false),
	ESMERALDA("Esmeralda", 1934755545902578952L, "789", "000001018433", -1, false),
	JODY("Jody", 4135665036340156587L, null, null, -1, false),
	ZED("Zed", 3080631650660314606L, "1283", "000001018454", -1, false),
	BRETT("Brett", 3806308013650134632L, "1361", "000001018455", -1, false),
	BILL("Bill", 289175542859243125L, "2278", "000001018471", 1, false),
	OREN("ORen", 884210498201922198L, "2315", "000001018472", 3, false),
	ELLE("Elle", 707854652849263854L, "2492", "000001018473", 12, false),
	VERNITA("Vernita", 958370922385731212L, null, null, 12, false),
	BUDD("Budd", 343684368954412432L, "2513", "000001018481", 12, false),
	BUDD2("Budd2", 343684368954412433L, "3211", null, 12, false),
	MARSELLUS("Marsellus", 376354023453729012L, "3374", null, -1, false),
	LUCKY("Lucky", 572048264937295748L, null, null, 12, false),
	/**
	 * This is the only entry whose auto-renew flag is true; all other entries pass false.
	 */
	JOHNNY("Johnny", 249264827463524123L, "2977", null, 12, true),
	DONNY("Donny", 283775328900784351L, "3192", "00003192", 12, false),
	ALDO("Aldo", 192231245428549613L, null, null, -1, false),
	BRIDGET("Bridget", 213448294344128539L, "3030", "00003030", -1, false);

	// ---------------------------------------------------------------------------
	// Static Methods
	// ---------------------------------------------------------------------------
	
	public static CharacterInfo getCharacterForDesc(final String desc) {
		// Scans values() in declaration order and returns the first entry whose description equals
		// desc. Because equals is called on desc, a null desc throws NullPointerException.
		for (final CharacterInfo info : values()) {
			if (desc.equals(info.getDescription())) {
				return info;
			}
		}
		// No description matched, so callers must handle a null result.
		return null;
	}

	// ---------------------------------------------------------------------------
	// Private Members
	// ---------------------------------------------------------------------------
	
	private final String description;
	private final long id;
	private final String googleFeatureId;
	private final String samsungItemId;
	private final int validityMonths;
	private final boolean autoRenewingSubscription;

	// ---------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------
	
	private CharacterEnum(
		final String description, 
		final long id,
		final String googleFeatureId, 
		final String samsungItemId,
		final int validityMonths,
		final boolean autoRenewingSubscription) {
		this.description = description;
		this.id = id;
		this.googleFeatureId = googleFeatureId;
		this.samsungItemId = samsungItemId;
		this.validityMonths = validityMonths;
		this.autoRenewingSubscription = autoRenewingSubscription;
	}
	
	// ---------------------------------------------------------------------------
	// Methods from CharacterInfo
	// ---------------------------------------------------------------------------

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getGoogleFeatureId() {
		return this.googleFeatureId;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public String getSamsungItemId() {
		return this.samsungItemId;
	}

	@Override
	public int getValidityMonths() {
		return this.validityMonths;
	}

	@Override
	public boolean isConsumable() {
		// Any positive month count makes an entry consumable: for example, 12 gives true, while -1
		// or 0 give false.
		return this.validityMonths > 0;
	}
	
	@Override
	public boolean isAutoRenewingSubscription() {
		return this.autoRenewingSubscription;
	}

	// ---------------------------------------------------------------------------
	// Overridden Methods
	// ---------------------------------------------------------------------------

	@Override
	public String toString() {
		// Returns the description, so passing toString output to getCharacterForDesc finds this
		// same constant.
		return this.description;
	}
}
