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
public final class WrappedString extends GenericJson {
	
	/** The String result */
	@Key private String result;
	
	/**
	 * Returns this type so set and clone chain.
	 */
	@Override public WrappedString set(String fieldName, Object value) { return (WrappedString) super.set(fieldName, value); }
	@Override public WrappedString clone() { return (WrappedString) super.clone(); }
	
	/**
	 * @return The String result
	 */
	public String getResult() {
		// Null means the result key was absent, while an empty string is a real value.
		return result;
	}
	
	/**
	 * @param result The String result
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public WrappedString setResult(String result) {
		// Stored and sent as given.
		this.result = result;
		return this;
	}
	
}
