package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferDownloadWrapper.
 * </p>
 *
 */
public final class OfflineDataTransferDownloadWrapper extends com.google.api.client.json.GenericJson {

  /**
   * Each key may be null. Null keys are omitted from the request body.
   */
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
  public OfflineDataTransferDownloadWrapper setAppPackage(String appPackage) {
    this.appPackage = appPackage;
    return this;
  }

  /**
   * Sent as a JSON string like the creationDate in OfflineDataTransferDownloadCheckResult, so a
   * value read there can be set here directly.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private Long creationDate;

  /**
   * @return value or {@code null} for none
   */
  public Long getCreationDate() {
    return creationDate;
  }

  /**
   * @param creationDate creationDate or {@code null} for none
   */
  public OfflineDataTransferDownloadWrapper setCreationDate(Long creationDate) {
    this.creationDate = creationDate;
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
  public OfflineDataTransferDownloadWrapper setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  @Override
  public OfflineDataTransferDownloadWrapper set(String fieldName, Object value) {
    return (OfflineDataTransferDownloadWrapper) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferDownloadWrapper clone() {
    return (OfflineDataTransferDownloadWrapper) super.clone();
  }

}
