package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferCheckUploadWrapper.
 * </p>
 *
 */
public final class OfflineDataTransferCheckUploadWrapper extends com.google.api.client.json.GenericJson {

  @com.google.api.client.util.Key
  private String appPackage;

  /**
   * @return value or {@code null} for none
   */
  public String getAppPackage() {
    return appPackage;
  }

  /**
   * @param appPackage appPackage or {@code null} for none
   */
  public OfflineDataTransferCheckUploadWrapper setAppPackage(String appPackage) {
    this.appPackage = appPackage;
    return this;
  }

  /**
   * An unset value stays null and is left out of the JSON rather than being sent as false.
   */
  @com.google.api.client.util.Key
  private Boolean isPaidVersion;

  /**
   * @return value or {@code null} for none
   */
  public Boolean getIsPaidVersion() {
    return isPaidVersion;
  }

  /**
   * @param isPaidVersion isPaidVersion or {@code null} for none
   */
  public OfflineDataTransferCheckUploadWrapper setIsPaidVersion(Boolean isPaidVersion) {
    this.isPaidVersion = isPaidVersion;
    return this;
  }

  /**
   * userId is a String here, while ids in the food classes are Longs sent as strings. Do not mix
   * the two.
   */
  @com.google.api.client.util.Key
  private String userId;

  /**
   * @return value or {@code null} for none
   */
  public String getUserId() {
    return userId;
  }

  /**
   * @param userId userId or {@code null} for none
   */
  public OfflineDataTransferCheckUploadWrapper setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  @Override
  public OfflineDataTransferCheckUploadWrapper set(String fieldName, Object value) {
    return (OfflineDataTransferCheckUploadWrapper) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferCheckUploadWrapper clone() {
    return (OfflineDataTransferCheckUploadWrapper) super.clone();
  }

}
