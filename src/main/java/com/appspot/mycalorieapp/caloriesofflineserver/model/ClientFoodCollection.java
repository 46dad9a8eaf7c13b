package com.appspot.mycalorieapp.caloriesofflineserver.model;

import java.util.List;

/**
 * Model definition for ClientFoodCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the CaloriesOffline Server API.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class ClientFoodCollection extends com.google.api.client.json.GenericJson {

  /**
   * The value may be {@code null}.
   */
  @com.google.api.client.util.Key
  private List<ClientFood> items;

  @Override
  public ClientFoodCollection set(String fieldName, Object value) {
    // Typed override so chaining stays on ClientFoodCollection. Names without a field are kept as
    // extra JSON entries.
    return (ClientFoodCollection) super.set(fieldName, value);
  }

  @Override
  public ClientFoodCollection clone() {
    return (ClientFoodCollection) super.clone();
  }

  /**
   * @return value or {@code null} for none
   */
  public java.util.List<ClientFood> getItems() {
    // May return null rather than an empty list when no items were sent, so check before
    // iterating.
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public ClientFoodCollection setItems(java.util.List<ClientFood> items) {
    // Keeps the caller's list itself. Later changes to it show up here.
    this.items = items;
    return this;
  }

}
