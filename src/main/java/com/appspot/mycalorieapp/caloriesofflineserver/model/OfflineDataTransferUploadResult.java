package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferUploadResult.
 * </p>
 *
 */
public final class OfflineDataTransferUploadResult extends com.google.api.client.json.GenericJson {

  /**
   * The code is kept exactly as received. Null means the key was absent.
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
  public OfflineDataTransferUploadResult setDownloadCode(String downloadCode) {
    this.downloadCode = downloadCode;
    return this;
  }

  /**
   * No named values are defined for state here. Null means absent, not 0.
   */
  @com.google.api.client.util.Key
  private Integer state;

  /**
   * @return value or {@code null} for none
   */
  public Integer getState() {
    return state;
  }

  /**
   * @param state state or {@code null} for none
   */
  public OfflineDataTransferUploadResult setState(Integer state) {
    this.state = state;
    return this;
  }

  @Override
  public OfflineDataTransferUploadResult set(String fieldName, Object value) {
    return (OfflineDataTransferUploadResult) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferUploadResult clone() {
    return (OfflineDataTransferUploadResult) super.clone();
  }

}
