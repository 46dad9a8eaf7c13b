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
public final class OfflinePurineFoodInsertServingWrapper extends GenericJson {
	
	/** The food ID */
	@Key @JsonString private Long foodId;
	/** The serving */
	@Key private ClientServing serving;
	/** The AUIMCAS */
	@Key private String auimcas;
	
	/**
	 * Returns this subtype so fluent calls keep working after set or clone.
	 */
	@Override public OfflinePurineFoodInsertServingWrapper set(String fieldName, Object value) { return (OfflinePurineFoodInsertServingWrapper) super.set(fieldName, value); }
	@Override public OfflinePurineFoodInsertServingWrapper clone() { return (OfflinePurineFoodInsertServingWrapper) super.clone(); }
	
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
		// Read from a JSON string form, so 64-bit IDs above 2^53 arrive intact.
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
	public OfflinePurineFoodInsertServingWrapper setAuimcas(String auimcas) {
		this.auimcas = auimcas;
		return this;
	}
	
	/**
	 * @param foodId The food ID (64-bit)
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodInsertServingWrapper setFoodId(Long foodId) {
		// Serialized as a string, so 42L becomes "42"; a null value omits the key.
		this.foodId = foodId;
		return this;
	}
	
	/**
	 * @param serving The serving
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodInsertServingWrapper setServing(ClientServing serving) {
		// Keeps the caller's ClientServing reference rather than a copy.
		this.serving = serving;
		return this;
	}
	
}
