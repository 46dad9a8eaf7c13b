package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferDownloadCheckResult.
 * </p>
 *
 */
public final class OfflineDataTransferDownloadCheckResult extends com.google.api.client.json.GenericJson {

  /**
   * This Long is sent as a JSON string, e.g. 42 is written as "42", and no unit is fixed here. It
   * has the same type as creationDate in OfflineDataTransferDownloadWrapper, so it can be passed
   * over unchanged.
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
  public OfflineDataTransferDownloadCheckResult setCreationDate(Long creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  /**
   * state has no named values here. Null means the key was absent, not 0.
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
  public OfflineDataTransferDownloadCheckResult setState(Integer state) {
    this.state = state;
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
  public OfflineDataTransferDownloadCheckResult setUserId(String userId) {
    this.userId = userId;
    return this;
  }

  @Override
  public OfflineDataTransferDownloadCheckResult set(String fieldName, Object value) {
    return (OfflineDataTransferDownloadCheckResult) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferDownloadCheckResult clone() {
    return (OfflineDataTransferDownloadCheckResult) super.clone();
  }

}
