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
public final class OfflineFoodUpdateWrapper extends GenericJson {
	
	/** The AUIMCAS */
	@Key private String auimcas;
	/** The locale */
	@Key private String locale;
	/** The food */
	@Key private ClientFood food;
	
	/**
	 * The cast holds because GenericJson.set and clone return this object's runtime type.
	 */
	@Override public OfflineFoodUpdateWrapper set(String fieldName, Object value) { return (OfflineFoodUpdateWrapper) super.set(fieldName, value); }
	@Override public OfflineFoodUpdateWrapper clone() { return (OfflineFoodUpdateWrapper) super.clone(); }
	
	/**
	 * @return The AUIMCAS
	 */
	public String getAuimcas() {
		return auimcas;
	}
	
	/**
	 * @return The food
	 */
	public ClientFood getFood() {
		// Null if the food key was absent from the parsed JSON.
		return food;
	}
	
	/**
	 * @return The locale
	 */
	public String getLocale() {
		return locale;
	}
	
	/**
	 * @param auimcas The AUIMCAS
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodUpdateWrapper setAuimcas(String auimcas) {
		this.auimcas = auimcas;
		return this;
	}
	
	/**
	 * @param food The food
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodUpdateWrapper setFood(ClientFood food) {
		// Stores the reference as given; a null value omits the food key when serialized.
		this.food = food;
		return this;
	}
	
	/**
	 * @param locale The locale
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodUpdateWrapper setLocale(String locale) {
		// The locale is sent as given, with no format check.
		this.locale = locale;
		return this;
	}
	
}
