package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferCheckDownloadWrapper.
 * </p>
 *
 */
public final class OfflineDataTransferCheckDownloadWrapper extends com.google.api.client.json.GenericJson {

  /**
   * All three keys are optional at this level. Nothing checks that they are set before
   * serialization.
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
  public OfflineDataTransferCheckDownloadWrapper setAppPackage(String appPackage) {
    this.appPackage = appPackage;
    return this;
  }

  /**
   * Has the same key and String type as downloadCode in OfflineDataTransferUploadResult, so that
   * value can be copied across unchanged.
   */
  @com.google.api.client.util.Key
  private String downloadCode;

  /**
   * @return value or {@code null} for none
   */
  public String getDownloadCode() {
    return downloadCode;
  }

  /**
   * @param downloadCode downloadCode or {@code null} for none
   */
  public OfflineDataTransferCheckDownloadWrapper setDownloadCode(String downloadCode) {
    this.downloadCode = downloadCode;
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
  public OfflineDataTransferCheckDownloadWrapper setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  /**
   * Narrows the return type for chaining. Unknown names are stored as extra keys.
   */
  @Override
  public OfflineDataTransferCheckDownloadWrapper set(String fieldName, Object value) {
    return (OfflineDataTransferCheckDownloadWrapper) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferCheckDownloadWrapper clone() {
    return (OfflineDataTransferCheckDownloadWrapper) super.clone();
  }

}
