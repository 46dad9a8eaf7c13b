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
public final class OfflinePurineFoodUpdateWrapper extends GenericJson {
	
	/** The AUIMCAS */
	@Key private String auimcas;
	/** The locale */
	@Key private String locale;
	/** The purine food */
	@Key private ClientPurineFood food;
	
	/**
	 * The cast holds because GenericJson.set returns this and clone keeps the runtime class.
	 */
	@Override public OfflinePurineFoodUpdateWrapper set(String fieldName, Object value) { return (OfflinePurineFoodUpdateWrapper) super.set(fieldName, value); }
	@Override public OfflinePurineFoodUpdateWrapper clone() { return (OfflinePurineFoodUpdateWrapper) super.clone(); }
	
	/**
	 * @return The AUIMCAS
	 */
	public String getAuimcas() {
		return auimcas;
	}
	
	/**
	 * @return The purine food
	 */
	public ClientPurineFood getFood() {
		// The JSON key is food, even though the type is ClientPurineFood.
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
	public OfflinePurineFoodUpdateWrapper setAuimcas(String auimcas) {
		this.auimcas = auimcas;
		return this;
	}
	
	/**
	 * @param food The purine food
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodUpdateWrapper setFood(ClientPurineFood food) {
		// Stores the reference as given; a null value leaves the food key out.
		this.food = food;
		return this;
	}
	
	/**
	 * @param locale The locale
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodUpdateWrapper setLocale(String locale) {
		// The locale is sent unchanged, with no format check.
		this.locale = locale;
		return this;
	}
	
}
