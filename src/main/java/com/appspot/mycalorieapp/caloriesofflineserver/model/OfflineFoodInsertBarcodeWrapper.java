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
public final class OfflineFoodInsertBarcodeWrapper extends GenericJson {
	
	/** The food ID */
	@Key @JsonString private Long foodId;
	/** The EAN */
	@Key private String ean;
	/** The AUIMCAS */
	@Key private String auimcas;
	
	/**
	 * The casts hold because GenericJson.set returns this and clone keeps the runtime class.
	 */
	@Override public OfflineFoodInsertBarcodeWrapper set(String fieldName, Object value) { return (OfflineFoodInsertBarcodeWrapper) super.set(fieldName, value); }
	@Override public OfflineFoodInsertBarcodeWrapper clone() { return (OfflineFoodInsertBarcodeWrapper) super.clone(); }
	
	/**
	 * @return The AUIMCAS
	 */
	public String getAuimcas() {
		return auimcas;
	}
	
	/**
	 * @return The EAN
	 */
	public String getEan() {
		return ean;
	}
	
	/**
	 * @return The food ID (64-bit)
	 */
	public Long getFoodId() {
		// Sent as a JSON string, not a number, because 9007199254740993 (2^53 + 1) held as a
		// double would become 9007199254740992.
		return foodId;
	}
	
	/**
	 * @param auimcas The AUIMCAS
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertBarcodeWrapper setAuimcas(String auimcas) {
		this.auimcas = auimcas;
		return this;
	}
	
	/**
	 * @param ean The EAN
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertBarcodeWrapper setEan(String ean) {
		// Stored as given, with no format check on the EAN.
		this.ean = ean;
		return this;
	}
	
	/**
	 * @param foodId The food ID (64-bit)
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertBarcodeWrapper setFoodId(Long foodId) {
		// A null value leaves the foodId key out of the serialized JSON.
		this.foodId = foodId;
		return this;
	}
	
}
