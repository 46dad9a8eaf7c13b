package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineFoodGetForBarcodeWrapper.
 * </p>
 *
 */
public final class OfflineFoodGetForBarcodeWrapper extends com.google.api.client.json.GenericJson {

  /**
   * A String keeps leading zeros, so "00123" stays "00123", where a numeric type would give 123.
   * Length and check digit are not validated here.
   */
  @com.google.api.client.util.Key
  private String ean;

  /**
   * @return value or {@code null} for none
   */
  public String getEan() {
    return ean;
  }

  /**
   * @param ean ean or {@code null} for none
   */
  public OfflineFoodGetForBarcodeWrapper setEan(String ean) {
    this.ean = ean;
    return this;
  }

  /**
   * A free-form String that is not validated here.
   */
  @com.google.api.client.util.Key
  private String locale;

  /**
   * @return value or {@code null} for none
   */
  public String getLocale() {
    return locale;
  }

  /**
   * @param locale locale or {@code null} for none
   */
  public OfflineFoodGetForBarcodeWrapper setLocale(String locale) {
    this.locale = locale;
    return this;
  }

  /**
   * Null is omitted from the JSON rather than being sent as false.
   */
  @com.google.api.client.util.Key
  private Boolean reviewedFoodsOnly;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getReviewedFoodsOnly() {
    return reviewedFoodsOnly;
  }

  /**
   * @param reviewedFoodsOnly reviewedFoodsOnly or {@code null} for none
   */
  public OfflineFoodGetForBarcodeWrapper setReviewedFoodsOnly(Boolean reviewedFoodsOnly) {
    this.reviewedFoodsOnly = reviewedFoodsOnly;
    return this;
  }

  @Override
  public OfflineFoodGetForBarcodeWrapper set(String fieldName, Object value) {
    return (OfflineFoodGetForBarcodeWrapper) super.set(fieldName, value);
  }

  @Override
  public OfflineFoodGetForBarcodeWrapper clone() {
    return (OfflineFoodGetForBarcodeWrapper) super.clone();
  }

}
