package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferUploadWrapper.
 * </p>
 *
 */
public final class OfflineDataTransferUploadWrapper extends com.google.api.client.json.GenericJson {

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
  public OfflineDataTransferUploadWrapper setAppPackage(String appPackage) {
    this.appPackage = appPackage;
    return this;
  }

  /**
   * The caller must encode the bytes to Base64 before setting this. The value is stored as given.
   */
  @com.google.api.client.util.Key
  private String contentBase64;

  /**
   * @return value or {@code null} for none
   */
  public String getContentBase64() {
    return contentBase64;
  }

  /**
   * @param contentBase64 contentBase64 or {@code null} for none
   */
  public OfflineDataTransferUploadWrapper setContentBase64(String contentBase64) {
    this.contentBase64 = contentBase64;
    return this;
  }

  /**
   * Null is left out of the JSON rather than being sent as false.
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
  public OfflineDataTransferUploadWrapper setIsPaidVersion(Boolean isPaidVersion) {
    this.isPaidVersion = isPaidVersion;
    return this;
  }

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
  public OfflineDataTransferUploadWrapper setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  /**
   * Narrows the return type for chaining. Unknown names are kept as extra keys.
   */
  @Override
  public OfflineDataTransferUploadWrapper set(String fieldName, Object value) {
    return (OfflineDataTransferUploadWrapper) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferUploadWrapper clone() {
    return (OfflineDataTransferUploadWrapper) super.clone();
  }

}
