package com.appspot.mycalorieapp.caloriesofflineserver.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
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
public final class OfflineFoodGetWrapper extends GenericJson {
	
	/** The food ID */
	@Key @JsonString private Long foodId;
	/** The locale */
	@Key private String locale;
	
	@Override public OfflineFoodGetWrapper set(String fieldName, Object value) { return (OfflineFoodGetWrapper) super.set(fieldName, value); }
	@Override public OfflineFoodGetWrapper clone() { return (OfflineFoodGetWrapper) super.clone(); }
	
	/**
	 * @return The food ID (64-bit)
	 */
	public Long getFoodId() {
		// Null when the key was absent; otherwise parsed from a JSON string.
		return foodId;
	}
	
	/**
	 * @return The locale
	 */
	public String getLocale() {
		return locale;
	}
	
	/**
	 * @param foodId The food ID (64-bit)
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodGetWrapper setFoodId(Long foodId) {
		this.foodId = foodId;
		return this;
	}
	
	/**
	 * @param locale The locale
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodGetWrapper setLocale(String locale) {
		this.locale = locale;
		return this;
	}
	
}
