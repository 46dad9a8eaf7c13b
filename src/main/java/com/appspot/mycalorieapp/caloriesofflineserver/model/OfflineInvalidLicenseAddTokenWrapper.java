package com.appspot.mycalorieapp.caloriesofflineserver.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into
 * the JSON that is transmitted over HTTP when working with the offline
 * database server.
 * </p>
 * 
 * @category Model
 * 
 */
public final class OfflineInvalidLicenseAddTokenWrapper extends GenericJson {
	
	/** The purchase detail */
	@Key private String purchaseDetail;
	/** The purchase token */
	@Key private String purchaseToken;
	
	/**
	 * Typed override so chained set calls keep this class. Unknown field names go to GenericJson's
	 * extra keys.
	 */
	@Override public OfflineInvalidLicenseAddTokenWrapper set(String fieldName, Object value) { return (OfflineInvalidLicenseAddTokenWrapper) super.set(fieldName, value); }
	@Override public OfflineInvalidLicenseAddTokenWrapper clone() { return (OfflineInvalidLicenseAddTokenWrapper) super.clone(); }
	
	/**
	 * @return The purchase detail
	 */
	public String getPurchaseDetail() {
		return purchaseDetail;
	}
	
	/**
	 * @return The purchase token
	 */
	public String getPurchaseToken() {
		// Null when the purchaseToken key was absent.
		return purchaseToken;
	}
	
	/**
	 * @param purchaseDetail The purchase detail
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineInvalidLicenseAddTokenWrapper setPurchaseDetail(String purchaseDetail) {
		// Both strings are sent exactly as given, with no length or format check.
		this.purchaseDetail = purchaseDetail;
		return this;
	}
	
	/**
	 * @param purchaseToken The purchase token
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineInvalidLicenseAddTokenWrapper setPurchaseToken(String purchaseToken) {
		// A null token leaves the purchaseToken key out of the JSON.
		this.purchaseToken = purchaseToken;
		return this;
	}
	
}
