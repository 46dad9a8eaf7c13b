package com.appspot.mycalorieapp.caloriesofflineserver;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;

/**
 * Caloriesofflineserver request base class.
 */
public abstract class CaloriesofflineserverRequest<T>
    extends AbstractGoogleJsonClientRequest<T> {

  /** Data format for response. */
  @com.google.api.client.util.Key
  private java.lang.String alt;

  /** Data format for response. */
  public java.lang.String getAlt() {
    return alt;
  }

  /** Data format for response. */
  public CaloriesofflineserverRequest<T> setAlt(java.lang.String alt) {
    // Each setter stores the value and returns this request for chaining. Passing null clears the
    // stored value.
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  @com.google.api.client.util.Key
  private java.lang.String fields;

  /** Selector specifying which fields to include in a partial response. */
  public java.lang.String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public CaloriesofflineserverRequest<T> setFields(java.lang.String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. */
  @com.google.api.client.util.Key
  private java.lang.String key;

  /** API key. */
  public java.lang.String getKey() {
    return key;
  }

  /** API key. */
  public CaloriesofflineserverRequest<T> setKey(java.lang.String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  @com.google.api.client.util.Key("oauth_token")
  private java.lang.String oauthToken;

  /** OAuth 2.0 token for the current user. */
  public java.lang.String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public CaloriesofflineserverRequest<T> setOauthToken(java.lang.String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  @com.google.api.client.util.Key
  private java.lang.Boolean prettyPrint;

  /** Returns response with indentations and line breaks. */
  public java.lang.Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public CaloriesofflineserverRequest<T> setPrettyPrint(java.lang.Boolean prettyPrint) {
    // Held as a Boolean so that null stays distinct from an explicit false.
    this.prettyPrint = prettyPrint;
    return this;
  }

  /**
   * Available to use for quota purposes for server-side applications. Can be any arbitrary string
   * assigned to a user.
   */
  @com.google.api.client.util.Key
  private java.lang.String quotaUser;

  /**
   * Available to use for quota purposes for server-side applications. Can be any arbitrary string
   * assigned to a user.
   */
  public java.lang.String getQuotaUser() {
    return quotaUser;
  }

  /**
   * Available to use for quota purposes for server-side applications. Can be any arbitrary string
   * assigned to a user.
   */
  public CaloriesofflineserverRequest<T> setQuotaUser(java.lang.String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  @com.google.api.client.util.Key
  private java.lang.String userIp;

  public java.lang.String getUserIp() {
    return userIp;
  }

  public CaloriesofflineserverRequest<T> setUserIp(java.lang.String userIp) {
    this.userIp = userIp;
    return this;
  }

  /**
   * The constructor only accepts a Caloriesofflineserver, so this narrowing cast matches what was
   * passed in. It is final so subclasses cannot return another client.
   */
  @Override
  public final Caloriesofflineserver getAbstractGoogleClient() {
    return (Caloriesofflineserver) super.getAbstractGoogleClient();
  }

  /**
   * Overridden only to narrow the return type, so call chains keep this request type instead of
   * dropping to the library base class.
   */
  @Override
  public CaloriesofflineserverRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (CaloriesofflineserverRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  /**
   * Same narrowing as setDisableGZipContent, so header setup can be chained with the parameter
   * setters.
   */
  @Override
  public CaloriesofflineserverRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (CaloriesofflineserverRequest<T>) super.setRequestHeaders(headers);
  }

  /**
   * Sets a parameter that has no declared field here. It returns this request type so chaining
   * continues.
   */
  @Override
  public CaloriesofflineserverRequest<T> set(String parameterName, Object value) {
    return (CaloriesofflineserverRequest<T>) super.set(parameterName, value);
  }

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public CaloriesofflineserverRequest(Caloriesofflineserver client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    // content may be null for methods that send no body. responseClass decides what the reply is
    // parsed into.
    super(client, method, uriTemplate, content, responseClass);
  }
}
