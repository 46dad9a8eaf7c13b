package org.calnenia.android.common.billing;

import org.calnenia.android.common.R;

/**
 * Defines the different types of purchases that are relevant for payment systems.
 * Each purchase type has a corresponding string res id that describes the type suitable for showing as human-readable text.
 * Furthermore, the types have an ID that is used for serialization. Do not change any type ids as it would render all existing purchase entries invalid.
 */
public enum PurchaseTypes {
	/** Regular one time purchase, e.g. an in-app purchase for a product. */
	ONE_TIME_PURCHASE(1, R.string.billing_purchasetype_onetimepurchase),
	/** A subscription to a service that requires periodic payments. */
	SUBSCRIPTION(2, R.string.billing_purchasetype_subscription),
	/** A promotion purchase, e.g. for publicity or advertising purposes. */
	PROMOTION(3, R.string.billing_purchasetype_promotion),
	/** A special "beta test" purchase which represents a purchase of an "virtual" product during a beta test period. */
	BETA_TEST(4, R.string.billing_purchasetype_betatest),
	/** A special "compensation" purchase type for compensating customers for missing or wrongly delivered products. */
	COMPENSATION(5, R.string.billing_purchasetype_compensation),
	/** Special "import" purchase type when migrating local data to a different payment provider. */
	IMPORT(6, R.string.billing_purchasetype_import),
	/** Any other kind of purchase, e.g. a license carried over from an old app version. */
	MISC(7, R.string.billing_purchasetype_misc);

	/** Each purchase type has a fixed serialization ID. New purchase types may add IDs to the list but existing IDs must not be changed. */
	private final int id;
	/** Each purchase type defines a corresponding string res ID that represents a human-readable description of the purchase type. */
	private final int resId;

	/**
	 * Static function for getting the purchase type for a ID value used in serialization.
	 * 
	 * @param id the ID for which a purchase type shall be found
	 * @return the corresponding type or {@code null} if no type with the given ID could be found
	 */
	public static PurchaseTypes getTypeForId(final int id) {
		// IDs must stay unique, since the scan returns the first match.
		for (final PurchaseTypes type : values()) {
			if (id == type.getId()) {
				return type;
			}
		}
		// Unknown IDs, such as 0 or 8, give null, so callers reading stored data must handle it.
		return null;
	}

	/**
	 * Constructor.
	 * 
	 * @param id serialization ID value for each purchase type
	 * @param resId res ID that represents a human-readable string describing the purchase type
	 */
	private PurchaseTypes(final int id, final int resId) {
		// The stored id does not depend on declaration order, so reordering constants keeps
		// existing entries readable, while changing an id does not.
		this.id = id;
		this.resId = resId;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return the resId
	 */
	public int getStringResId() {
		return this.resId;
	}
}
