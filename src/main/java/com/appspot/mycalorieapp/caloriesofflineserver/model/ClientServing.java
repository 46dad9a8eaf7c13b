package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the ClientServing.
 * </p>
 *
 */
public final class ClientServing extends com.google.api.client.json.GenericJson {

  /**
   * Sent as a JSON string, like the ids in ClientPurineFood. Nothing here checks it against the id
   * of an enclosing food.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long foodId;

  /**
   * @return value or {@code null} for none
   */
  public Long getFoodId() {
    return foodId;
  }

  /**
   * @param foodId foodId or {@code null} for none
   */
  public ClientServing setFoodId(Long foodId) {
    this.foodId = foodId;
    return this;
  }

  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long id;

  /**
   * @return value or {@code null} for none
   */
  public Long getId() {
    return id;
  }

  /**
   * @param id id or {@code null} for none
   */
  public ClientServing setId(Long id) {
    this.id = id;
    return this;
  }

  /**
   * portionFactor and weightOrVolume are separate keys, and either may be null. Nothing here
   * requires positive values.
   */
  @com.google.api.client.util.Key
  private Double portionFactor;

  /**
   * @return value or {@code null} for none
   */
  public Double getPortionFactor() {
    return portionFactor;
  }

  /**
   * @param portionFactor portionFactor or {@code null} for none
   */
  public ClientServing setPortionFactor(Double portionFactor) {
    this.portionFactor = portionFactor;
    return this;
  }

  @com.google.api.client.util.Key
  private Integer predefinedUnitId;

  /**
   * @return value or {@code null} for none
   */
  public Integer getPredefinedUnitId() {
    return predefinedUnitId;
  }

  /**
   * @param predefinedUnitId predefinedUnitId or {@code null} for none
   */
  public ClientServing setPredefinedUnitId(Integer predefinedUnitId) {
    this.predefinedUnitId = predefinedUnitId;
    return this;
  }

  @com.google.api.client.util.Key
  private Double weightOrVolume;

  /**
   * @return value or {@code null} for none
   */
  public Double getWeightOrVolume() {
    return weightOrVolume;
  }

  /**
   * @param weightOrVolume weightOrVolume or {@code null} for none
   */
  public ClientServing setWeightOrVolume(Double weightOrVolume) {
    this.weightOrVolume = weightOrVolume;
    return this;
  }

  /**
   * Narrows the return type for chaining. Names that match no declared field are stored as unknown
   * keys.
   */
  @Override
  public ClientServing set(String fieldName, Object value) {
    return (ClientServing) super.set(fieldName, value);
  }

  @Override
  public ClientServing clone() {
    return (ClientServing) super.clone();
  }

}
