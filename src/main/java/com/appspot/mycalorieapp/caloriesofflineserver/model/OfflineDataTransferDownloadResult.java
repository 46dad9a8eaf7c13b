package com.appspot.mycalorieapp.caloriesofflineserver.model;

/** 
 * 
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the OfflineDataTransferDownloadResult.
 * </p>
 *
 */
public final class OfflineDataTransferDownloadResult extends com.google.api.client.json.GenericJson {

  /**
   * The content stays a Base64 string, and nothing here decodes it. Null means no content key was
   * sent.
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
  public OfflineDataTransferDownloadResult setContentBase64(String contentBase64) {
    this.contentBase64 = contentBase64;
    return this;
  }

  /**
   * No named values are defined for state here. Read it before relying on contentBase64.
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
  public OfflineDataTransferDownloadResult setState(Integer state) {
    this.state = state;
    return this;
  }

  @Override
  public OfflineDataTransferDownloadResult set(String fieldName, Object value) {
    return (OfflineDataTransferDownloadResult) super.set(fieldName, value);
  }

  @Override
  public OfflineDataTransferDownloadResult clone() {
    return (OfflineDataTransferDownloadResult) super.clone();
  }

}
