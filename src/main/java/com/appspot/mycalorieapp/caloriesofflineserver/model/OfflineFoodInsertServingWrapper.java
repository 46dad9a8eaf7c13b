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
public final class OfflineFoodInsertServingWrapper extends GenericJson {
	
	/** The AUIMCAS */
	@Key private String auimcas;
	/** The food ID */
	@Key @JsonString private Long foodId;
	/** The serving */
	@Key private ClientServing serving;
	
	/**
	 * This override only returns this subtype; storage and unknown-key handling stay in
	 * GenericJson.
	 */
	@Override public OfflineFoodInsertServingWrapper set(String fieldName, Object value) { return (OfflineFoodInsertServingWrapper) super.set(fieldName, value); }
	@Override public OfflineFoodInsertServingWrapper clone() { return (OfflineFoodInsertServingWrapper) super.clone(); }
	
	/**
	 * @return The AUIMCAS
	 */
	public String getAuimcas() {
		return auimcas;
	}
	
	/**
	 * @return The food ID (64-bit)
	 */
	public Long getFoodId() {
		// Null if the foodId key was missing; a present value is read from its string form.
		return foodId;
	}
	
	/**
	 * @return The serving
	 */
	public ClientServing getServing() {
		return serving;
	}
	
	/**
	 * @param auimcas The AUIMCAS
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertServingWrapper setAuimcas(String auimcas) {
		// No check is made here, and a null value drops the key.
		this.auimcas = auimcas;
		return this;
	}
	
	/**
	 * @param foodId The food ID (64-bit)
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertServingWrapper setFoodId(Long foodId) {
		this.foodId = foodId;
		return this;
	}
	
	/**
	 * @param serving The serving
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertServingWrapper setServing(ClientServing serving) {
		// Stores the caller's ClientServing reference, so later changes to that object reach the
		// serialized request.
		this.serving = serving;
		return this;
	}
	
}
