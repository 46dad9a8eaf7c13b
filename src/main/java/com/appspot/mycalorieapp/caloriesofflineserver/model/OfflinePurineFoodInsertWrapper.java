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
public final class OfflinePurineFoodInsertWrapper extends GenericJson {
	
	/** The AUIMCAS */
	@Key private String auimcas;
	/** The locale */
	@Key private String locale;
	/** The purine food */
	@Key private ClientPurineFood food;
	/** The purine value source */
	@Key private String purineValueSource;
	
	@Override public OfflinePurineFoodInsertWrapper set(String fieldName, Object value) { return (OfflinePurineFoodInsertWrapper) super.set(fieldName, value); }
	@Override public OfflinePurineFoodInsertWrapper clone() { return (OfflinePurineFoodInsertWrapper) super.clone(); }
	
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
		// The field is named food but holds a ClientPurineFood, so its JSON key is food.
		return food;
	}
	
	/**
	 * @return The locale
	 */
	public String getLocale() {
		return locale;
	}
	
	/**
	 * @return The purine value source
	 */
	public String getPurineValueSource() {
		// Null if purineValueSource was absent from the JSON.
		return purineValueSource;
	}
	
	/**
	 * @param auimcas The AUIMCAS
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodInsertWrapper setAuimcas(String auimcas) {
		this.auimcas = auimcas;
		return this;
	}
	
	/**
	 * @param food The purine food
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodInsertWrapper setFood(ClientPurineFood food) {
		// Stores the reference as given; a null value omits the food key.
		this.food = food;
		return this;
	}
	
	/**
	 * @param locale The locale
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodInsertWrapper setLocale(String locale) {
		this.locale = locale;
		return this;
	}
	
	/**
	 * @param purineValueSource The purine value source
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflinePurineFoodInsertWrapper setPurineValueSource(String purineValueSource) {
		// Sent exactly as given, with no check against a fixed set of sources.
		this.purineValueSource = purineValueSource;
		return this;
	}
	
}
