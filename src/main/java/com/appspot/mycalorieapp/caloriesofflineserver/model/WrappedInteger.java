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
public final class WrappedInteger extends GenericJson {
	
	/** The integer result */
	@Key private Integer result;
	
	/**
	 * Returns this type so set and clone chain.
	 */
	@Override public WrappedInteger set(String fieldName, Object value) { return (WrappedInteger) super.set(fieldName, value); }
	@Override public WrappedInteger clone() { return (WrappedInteger) super.clone(); }
	
	/**
	 * @return The integer result
	 */
	public Integer getResult() {
		// Sent as a plain JSON number, unlike WrappedLong, which uses a string. Null means the key
		// was absent, not 0.
		return result;
	}
	
	/**
	 * @param result The integer result
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public WrappedInteger setResult(Integer result) {
		this.result = result;
		return this;
	}
	
}
