package com.appspot.mycalorieapp.caloriesofflineserver.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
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
public final class OfflineUserAuthenticateAndGetDataWrapper extends GenericJson {
	
	/** The user */
	@Key private ClientUser clientUser;
	/** The product IDs */
	@Key @JsonString private List<Long> productIds;
	
	/**
	 * Returns this subtype so set and clone chain with the typed setters.
	 */
	@Override public OfflineUserAuthenticateAndGetDataWrapper set(String fieldName, Object value) { return (OfflineUserAuthenticateAndGetDataWrapper) super.set(fieldName, value); }
	@Override public OfflineUserAuthenticateAndGetDataWrapper clone() { return (OfflineUserAuthenticateAndGetDataWrapper) super.clone(); }
	
	/**
	 * @return The user
	 */
	public ClientUser getClientUser() {
		return clientUser;
	}
	
	/**
	 * @return The product IDs (Each item is a 64-bit integer)
	 */
	public List<Long> getProductIds() {
		// Each ID is read from a JSON string, as in ["42","43"], so 64-bit values are not rounded.
		return productIds;
	}
	
	/**
	 * @param clientUser The user
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineUserAuthenticateAndGetDataWrapper setClientUser(ClientUser clientUser) {
		// Stores the reference as given.
		this.clientUser = clientUser;
		return this;
	}
	
	/**
	 * @param productIds The product IDs (Each item is a 64-bit integer)
	 * 
	 * @return The same object to facilitate method chaining
	 */
	public OfflineUserAuthenticateAndGetDataWrapper setProductIds(List<Long> productIds) {
		// Keeps the caller's list. A null value omits the key, and an empty list is sent as [].
		this.productIds = productIds;
		return this;
	}
	
}
