package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the ClientServingList.
 * </p>
 *
 */
public final class ClientServingList extends com.google.api.client.json.GenericJson {

  /**
   * A null list means the key was absent, while an empty JSON array gives an empty list. The
   * setter stores the caller's list reference as it is.
   */
  @com.google.api.client.util.Key
  private java.util.List<ClientServing> servings;

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<ClientServing> getServings() {
    return servings;
  }

  /**
   * @param servings servings or {@code null} for none
   */
  public ClientServingList setServings(java.util.List<ClientServing> servings) {
    this.servings = servings;
    return this;
  }

  @Override
  public ClientServingList set(String fieldName, Object value) {
    return (ClientServingList) super.set(fieldName, value);
  }

  @Override
  public ClientServingList clone() {
    return (ClientServingList) super.clone();
  }

}
