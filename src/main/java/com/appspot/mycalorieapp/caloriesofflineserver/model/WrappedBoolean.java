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
public final class WrappedBoolean extends GenericJson {
	
	/** The Boolean result */
	@Key private Boolean result;
	
	/**
	 * Typed override so chained set and clone keep this class.
	 */
	@Override public WrappedBoolean set(String fieldName, Object value) { return (WrappedBoolean) super.set(fieldName, value); }
	@Override public WrappedBoolean clone() { return (WrappedBoolean) super.clone(); }
	
	/**
	 * @return The Boolean result
	 */
	public Boolean getResult() {
		// Boxed, so null means the result key was absent, which is distinct from false.
		return result;
	}
	
	/**
	 * @param result The Boolean result
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public WrappedBoolean setResult(Boolean result) {
		// A null value omits the key.
		this.result = result;
		return this;
	}
	
}
