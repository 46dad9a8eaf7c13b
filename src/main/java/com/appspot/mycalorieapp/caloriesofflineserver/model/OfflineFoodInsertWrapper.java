package com.appspot.mycalorieapp.caloriesofflineserver.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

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
public final class OfflineFoodInsertWrapper extends GenericJson {
	
	/** The AUIMCAS */
	@Key private String auimcas;
	/** The locale */
	@Key private String locale;
	/** The food */
	@Key private ClientFood food;
	/** The EANs */
	@Key private List<String> eans;
	
	/**
	 * Returns this type so set and clone chain like the typed setters.
	 */
	@Override public OfflineFoodInsertWrapper set(String fieldName, Object value) { return (OfflineFoodInsertWrapper) super.set(fieldName, value); }
	@Override public OfflineFoodInsertWrapper clone() { return (OfflineFoodInsertWrapper) super.clone(); }
	
	/**
	 * @return The AUIMCAS
	 */
	public String getAuimcas() {
		return auimcas;
	}
	
	/**
	 * @return The EANS
	 */
	public List<String> getEans() {
		// Returns the stored list itself, so edits made through it change what is sent.
		return eans;
	}
	
	/**
	 * @return The food
	 */
	public ClientFood getFood() {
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
	public OfflineFoodInsertWrapper setAuimcas(String auimcas) {
		this.auimcas = auimcas;
		return this;
	}
	
	/**
	 * @param eans The EANS
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertWrapper setEans(List<String> eans) {
		// Keeps the caller's list, not a copy. A null value omits the eans key, while an empty
		// list is sent as [].
		this.eans = eans;
		return this;
	}
	
	/**
	 * @param food The food
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertWrapper setFood(ClientFood food) {
		this.food = food;
		return this;
	}
	
	/**
	 * @param locale The locale
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineFoodInsertWrapper setLocale(String locale) {
		// The locale string is sent as is, with no format check.
		this.locale = locale;
		return this;
	}
	
}
