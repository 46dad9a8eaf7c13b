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
public final class WrappedLong extends GenericJson {
	
	/** The 64-bit result */
	@Key @JsonString private Long result;
	
	/**
	 * Typed override so chained set and clone keep this class.
	 */
	@Override public WrappedLong set(String fieldName, Object value) { return (WrappedLong) super.set(fieldName, value); }
	@Override public WrappedLong clone() { return (WrappedLong) super.clone(); }
	
	/**
	 * @return The 64-bit result
	 */
	public Long getResult() {
		// Sent as a JSON string, such as "9007199254740993", which a double would round to
		// 9007199254740992.
		return result;
	}
	
	/**
	 * @param result The 64-bit result
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public WrappedLong setResult(Long result) {
		// A null value omits the key.
		this.result = result;
		return this;
	}
	
}
