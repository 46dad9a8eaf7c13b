package com.appspot.mycalorieapp.caloriesofflineserver;

import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientFood;
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientFoodCollection;
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientPurineFood;
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientUser;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineClientAuthAndUserData;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferAppPackage;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferCheckDownloadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferCheckUploadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadCheckResult;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadResult;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferUploadResult;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferUploadWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodGetForBarcodeWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodGetWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodInsertBarcodeWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodInsertServingWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodInsertWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineFoodUpdateWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineInvalidLicenseAddTokenWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflinePurineFoodInsertServingWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflinePurineFoodInsertWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflinePurineFoodUpdateWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineUserAuthenticateAndGetDataWrapper;
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedBoolean;
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedInteger;
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedLong;
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedString;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

/**
 * Service definition for Caloriesofflineserver (v1).
 *
 * <p>
 * This service uses {@link CaloriesofflineserverRequestInitializer} to
 * initialize global parameters via its {@link Builder}.
 * </p>
 */
public class Caloriesofflineserver extends AbstractGoogleJsonClient {

  static {
    // This check runs once, when the class is first loaded, before any client or request can
    // exist. It passes only when the library's major version is 1 and its minor version is at
    // least 15. For example, 1.15 and 1.25 pass, while 1.14 and 2.0 fail. On failure it throws
    // IllegalStateException with the running version string filled into the message, so a wrong
    // library surfaces as a class initialization error the first time this type is touched.
    com.google.api.client.util.Preconditions.checkState(
        com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1 &&
        com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.25.0 of the caloriesofflineserver library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://mycalorieapp.appspot.com/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "caloriesofflineserver/v1/";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * The default encoded batch path of the service.
   */
  public static final String DEFAULT_BATCH_PATH = "batch";

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional
   * parameters.
   * </p>
   *
   * @param transport HTTP transport
   * @param jsonFactory JSON factory
   * @param httpRequestInitializer HTTP request initializer
   */
  public Caloriesofflineserver(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
      com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
    // This goes through a Builder that starts from DEFAULT_ROOT_URL, DEFAULT_SERVICE_PATH and
    // DEFAULT_BATCH_PATH. A client made here is configured the same as new Builder(...).build()
    // with no optional setters called.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  Caloriesofflineserver(Builder builder) {
    // This constructor is package-private. Outside code obtains instances through the public
    // constructor or Builder.build(), both of which supply a builder already holding the URLs.
    super(builder);
  }

  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    // This applies the request initializer held by the client, if one was given to the Builder, to
    // the request passed in. Every factory method below calls this immediately after constructing
    // its request. That makes this the single place where client-wide per-request setup reaches
    // all calls.
    super.initialize(httpClientRequest);
  }

  /**
   * Create a request for the method "dataTransferCreateUserId".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link DataTransferCreateUserId#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineDataTransferAppPackage}
   * @return the request
   */
  public DataTransferCreateUserId dataTransferCreateUserId(String apikey, OfflineDataTransferAppPackage content) throws java.io.IOException {
    // The request is initialized before it is returned, so callers never see an instance that
    // skipped the client's request initializer. A null apikey throws here, inside the constructor.
    DataTransferCreateUserId result = new DataTransferCreateUserId(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "dataTransferCreateUserId". It takes an OfflineDataTransferAppPackage
   * body and yields a WrappedString. The request is built only through the factory above, which
   * initializes it before returning.
   */
  public class DataTransferCreateUserId extends CaloriesofflineserverRequest<WrappedString> {

    private static final String REST_PATH = "dataTransferCreateUserId";

    /**
     * Create a request for the method "dataTransferCreateUserId".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link DataTransferCreateUserId#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineDataTransferAppPackage}
     */
    protected DataTransferCreateUserId(String apikey, OfflineDataTransferAppPackage content) {
      // Every call in this client is a POST whose content object is serialized as the JSON body.
      // This includes calls named get or isAvailable, because each one carries a wrapper object.
      // Here the response body is parsed into WrappedString.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedString.class);
      // This throws NullPointerException with the given message when apikey is null, so no request
      // with a missing key is handed back. The same rule and message appear in every request
      // constructor in this class.
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    /**
     * The overrides in this block only narrow the return type so chained calls keep the concrete
     * request type. The casts hold because the superclass setters return the same object they were
     * called on.
     */
    @Override
    public DataTransferCreateUserId setAlt(String alt) {
      return (DataTransferCreateUserId) super.setAlt(alt);
    }

    @Override
    public DataTransferCreateUserId setFields(String fields) {
      return (DataTransferCreateUserId) super.setFields(fields);
    }

    @Override
    public DataTransferCreateUserId setKey(String key) {
      return (DataTransferCreateUserId) super.setKey(key);
    }

    @Override
    public DataTransferCreateUserId setOauthToken(String oauthToken) {
      return (DataTransferCreateUserId) super.setOauthToken(oauthToken);
    }

    @Override
    public DataTransferCreateUserId setPrettyPrint(Boolean prettyPrint) {
      return (DataTransferCreateUserId) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public DataTransferCreateUserId setQuotaUser(String quotaUser) {
      return (DataTransferCreateUserId) super.setQuotaUser(quotaUser);
    }

    @Override
    public DataTransferCreateUserId setUserIp(String userIp) {
      return (DataTransferCreateUserId) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public DataTransferCreateUserId setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public DataTransferCreateUserId set(String parameterName, Object value) {
      return (DataTransferCreateUserId) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "dataTransferDownload".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link DataTransferDownload#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineDataTransferDownloadWrapper}
   * @return the request
   */
  public DataTransferDownload dataTransferDownload(String apikey, OfflineDataTransferDownloadWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as every factory in this class. The
    // constructor rejects a null apikey before initialize runs.
    DataTransferDownload result = new DataTransferDownload(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "dataTransferDownload". It takes an OfflineDataTransferDownloadWrapper
   * body and parses the reply into OfflineDataTransferDownloadResult.
   */
  public class DataTransferDownload extends CaloriesofflineserverRequest<OfflineDataTransferDownloadResult> {

    private static final String REST_PATH = "dataTransferDownload";

    /**
     * Create a request for the method "dataTransferDownload".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link DataTransferDownload#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineDataTransferDownloadWrapper}
     */
    protected DataTransferDownload(String apikey, OfflineDataTransferDownloadWrapper content) {
      // The body is the download wrapper, and the reply is read as
      // OfflineDataTransferDownloadResult.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, OfflineDataTransferDownloadResult.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public DataTransferDownload setAlt(String alt) {
      return (DataTransferDownload) super.setAlt(alt);
    }

    @Override
    public DataTransferDownload setFields(String fields) {
      return (DataTransferDownload) super.setFields(fields);
    }

    @Override
    public DataTransferDownload setKey(String key) {
      return (DataTransferDownload) super.setKey(key);
    }

    @Override
    public DataTransferDownload setOauthToken(String oauthToken) {
      return (DataTransferDownload) super.setOauthToken(oauthToken);
    }

    @Override
    public DataTransferDownload setPrettyPrint(Boolean prettyPrint) {
      return (DataTransferDownload) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public DataTransferDownload setQuotaUser(String quotaUser) {
      return (DataTransferDownload) super.setQuotaUser(quotaUser);
    }

    @Override
    public DataTransferDownload setUserIp(String userIp) {
      return (DataTransferDownload) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public DataTransferDownload setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public DataTransferDownload set(String parameterName, Object value) {
      return (DataTransferDownload) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "dataTransferIsDownloadAvailable1".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link DataTransferIsDownloadAvailable1#execute()} method to invoke the
   * remote operation.
   *
   * @param content the {@link OfflineDataTransferCheckDownloadWrapper}
   * @return the request
   */
  public DataTransferIsDownloadAvailable1 dataTransferIsDownloadAvailable1(String apikey, OfflineDataTransferCheckDownloadWrapper content) throws java.io.IOException {
    // The request is constructed and then initialized, in that order, before the caller can set
    // optional parameters.
    DataTransferIsDownloadAvailable1 result = new DataTransferIsDownloadAvailable1(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "dataTransferIsDownloadAvailable1". Its body type and result type are
   * identical to those of dataTransferIsDownloadAvailable2. The two differ only in REST_PATH, so
   * switching between them changes only the endpoint called.
   */
  public class DataTransferIsDownloadAvailable1 extends CaloriesofflineserverRequest<OfflineDataTransferDownloadCheckResult> {

    private static final String REST_PATH = "dataTransferIsDownloadAvailable1";

    /**
     * Create a request for the method "dataTransferIsDownloadAvailable1".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link DataTransferIsDownloadAvailable1#execute()} method to
     * invoke the remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineDataTransferCheckDownloadWrapper}
     */
    protected DataTransferIsDownloadAvailable1(String apikey, OfflineDataTransferCheckDownloadWrapper content) {
      // The body is OfflineDataTransferCheckDownloadWrapper, and the reply is parsed into
      // OfflineDataTransferDownloadCheckResult.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, OfflineDataTransferDownloadCheckResult.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public DataTransferIsDownloadAvailable1 setAlt(String alt) {
      return (DataTransferIsDownloadAvailable1) super.setAlt(alt);
    }

    @Override
    public DataTransferIsDownloadAvailable1 setFields(String fields) {
      return (DataTransferIsDownloadAvailable1) super.setFields(fields);
    }

    @Override
    public DataTransferIsDownloadAvailable1 setKey(String key) {
      return (DataTransferIsDownloadAvailable1) super.setKey(key);
    }

    @Override
    public DataTransferIsDownloadAvailable1 setOauthToken(String oauthToken) {
      return (DataTransferIsDownloadAvailable1) super.setOauthToken(oauthToken);
    }

    @Override
    public DataTransferIsDownloadAvailable1 setPrettyPrint(Boolean prettyPrint) {
      return (DataTransferIsDownloadAvailable1) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public DataTransferIsDownloadAvailable1 setQuotaUser(String quotaUser) {
      return (DataTransferIsDownloadAvailable1) super.setQuotaUser(quotaUser);
    }

    @Override
    public DataTransferIsDownloadAvailable1 setUserIp(String userIp) {
      return (DataTransferIsDownloadAvailable1) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public DataTransferIsDownloadAvailable1 setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public DataTransferIsDownloadAvailable1 set(String parameterName, Object value) {
      return (DataTransferIsDownloadAvailable1) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "dataTransferIsDownloadAvailable2".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link DataTransferIsDownloadAvailable2#execute()} method to invoke the
   * remote operation.
   *
   * @param content the {@link OfflineDataTransferCheckDownloadWrapper}
   * @return the request
   */
  public DataTransferIsDownloadAvailable2 dataTransferIsDownloadAvailable2(String apikey, OfflineDataTransferCheckDownloadWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories. A null apikey
    // fails inside the constructor.
    DataTransferIsDownloadAvailable2 result = new DataTransferIsDownloadAvailable2(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "dataTransferIsDownloadAvailable2". It uses the same body and result
   * types as the "1" variant, and only the path segment differs.
   */
  public class DataTransferIsDownloadAvailable2 extends CaloriesofflineserverRequest<OfflineDataTransferDownloadCheckResult> {

    private static final String REST_PATH = "dataTransferIsDownloadAvailable2";

    /**
     * Create a request for the method "dataTransferIsDownloadAvailable2".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link DataTransferIsDownloadAvailable2#execute()} method to
     * invoke the remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineDataTransferCheckDownloadWrapper}
     */
    protected DataTransferIsDownloadAvailable2(String apikey, OfflineDataTransferCheckDownloadWrapper content) {
      // The wrapper is sent as the JSON body, and the reply is parsed into
      // OfflineDataTransferDownloadCheckResult.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, OfflineDataTransferDownloadCheckResult.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public DataTransferIsDownloadAvailable2 setAlt(String alt) {
      return (DataTransferIsDownloadAvailable2) super.setAlt(alt);
    }

    @Override
    public DataTransferIsDownloadAvailable2 setFields(String fields) {
      return (DataTransferIsDownloadAvailable2) super.setFields(fields);
    }

    @Override
    public DataTransferIsDownloadAvailable2 setKey(String key) {
      return (DataTransferIsDownloadAvailable2) super.setKey(key);
    }

    @Override
    public DataTransferIsDownloadAvailable2 setOauthToken(String oauthToken) {
      return (DataTransferIsDownloadAvailable2) super.setOauthToken(oauthToken);
    }

    @Override
    public DataTransferIsDownloadAvailable2 setPrettyPrint(Boolean prettyPrint) {
      return (DataTransferIsDownloadAvailable2) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public DataTransferIsDownloadAvailable2 setQuotaUser(String quotaUser) {
      return (DataTransferIsDownloadAvailable2) super.setQuotaUser(quotaUser);
    }

    @Override
    public DataTransferIsDownloadAvailable2 setUserIp(String userIp) {
      return (DataTransferIsDownloadAvailable2) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public DataTransferIsDownloadAvailable2 setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public DataTransferIsDownloadAvailable2 set(String parameterName, Object value) {
      return (DataTransferIsDownloadAvailable2) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "dataTransferIsUploadAvailable".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link DataTransferIsUploadAvailable#execute()} method to invoke the
   * remote operation.
   *
   * @param content the {@link OfflineDataTransferCheckUploadWrapper}
   * @return the request
   */
  public DataTransferIsUploadAvailable dataTransferIsUploadAvailable(String apikey, OfflineDataTransferCheckUploadWrapper content) throws java.io.IOException {
    // The request is initialized before return, so the client's request initializer applies to it.
    DataTransferIsUploadAvailable result = new DataTransferIsUploadAvailable(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "dataTransferIsUploadAvailable". It takes an
   * OfflineDataTransferCheckUploadWrapper body and answers with a WrappedInteger, not a boolean.
   * Callers therefore read a number from the result.
   */
  public class DataTransferIsUploadAvailable extends CaloriesofflineserverRequest<WrappedInteger> {

    private static final String REST_PATH = "dataTransferIsUploadAvailable";

    /**
     * Create a request for the method "dataTransferIsUploadAvailable".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link DataTransferIsUploadAvailable#execute()} method to invoke
     * the remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineDataTransferCheckUploadWrapper}
     */
    protected DataTransferIsUploadAvailable(String apikey, OfflineDataTransferCheckUploadWrapper content) {
      // The reply is parsed into WrappedInteger.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedInteger.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public DataTransferIsUploadAvailable setAlt(String alt) {
      return (DataTransferIsUploadAvailable) super.setAlt(alt);
    }

    @Override
    public DataTransferIsUploadAvailable setFields(String fields) {
      return (DataTransferIsUploadAvailable) super.setFields(fields);
    }

    @Override
    public DataTransferIsUploadAvailable setKey(String key) {
      return (DataTransferIsUploadAvailable) super.setKey(key);
    }

    @Override
    public DataTransferIsUploadAvailable setOauthToken(String oauthToken) {
      return (DataTransferIsUploadAvailable) super.setOauthToken(oauthToken);
    }

    @Override
    public DataTransferIsUploadAvailable setPrettyPrint(Boolean prettyPrint) {
      return (DataTransferIsUploadAvailable) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public DataTransferIsUploadAvailable setQuotaUser(String quotaUser) {
      return (DataTransferIsUploadAvailable) super.setQuotaUser(quotaUser);
    }

    @Override
    public DataTransferIsUploadAvailable setUserIp(String userIp) {
      return (DataTransferIsUploadAvailable) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public DataTransferIsUploadAvailable setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public DataTransferIsUploadAvailable set(String parameterName, Object value) {
      return (DataTransferIsUploadAvailable) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "dataTransferUpload".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link DataTransferUpload#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineDataTransferUploadWrapper}
   * @return the request
   */
  public DataTransferUpload dataTransferUpload(String apikey, OfflineDataTransferUploadWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    DataTransferUpload result = new DataTransferUpload(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "dataTransferUpload". It takes an OfflineDataTransferUploadWrapper body
   * and parses the reply into OfflineDataTransferUploadResult.
   */
  public class DataTransferUpload extends CaloriesofflineserverRequest<OfflineDataTransferUploadResult> {

    private static final String REST_PATH = "dataTransferUpload";

    /**
     * Create a request for the method "dataTransferUpload".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link DataTransferUpload#execute()} method to invoke the remote
     * operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineDataTransferUploadWrapper}
     */
    protected DataTransferUpload(String apikey, OfflineDataTransferUploadWrapper content) {
      // The upload wrapper is serialized as the JSON body of a POST.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, OfflineDataTransferUploadResult.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public DataTransferUpload setAlt(String alt) {
      return (DataTransferUpload) super.setAlt(alt);
    }

    @Override
    public DataTransferUpload setFields(String fields) {
      return (DataTransferUpload) super.setFields(fields);
    }

    @Override
    public DataTransferUpload setKey(String key) {
      return (DataTransferUpload) super.setKey(key);
    }

    @Override
    public DataTransferUpload setOauthToken(String oauthToken) {
      return (DataTransferUpload) super.setOauthToken(oauthToken);
    }

    @Override
    public DataTransferUpload setPrettyPrint(Boolean prettyPrint) {
      return (DataTransferUpload) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public DataTransferUpload setQuotaUser(String quotaUser) {
      return (DataTransferUpload) super.setQuotaUser(quotaUser);
    }

    @Override
    public DataTransferUpload setUserIp(String userIp) {
      return (DataTransferUpload) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public DataTransferUpload setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public DataTransferUpload set(String parameterName, Object value) {
      return (DataTransferUpload) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineFoodGet".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineFoodGet#execute()} method to invoke the remote operation.
   *
   * @param content the {@link OfflineFoodGetWrapper}
   * @return the request
   */
  public OfflineFoodGet offlineFoodGet(String apikey, OfflineFoodGetWrapper content) throws java.io.IOException {
    // The request is initialized before it is returned. A null apikey throws from the constructor
    // first.
    OfflineFoodGet result = new OfflineFoodGet(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineFoodGet". It takes an OfflineFoodGetWrapper body and returns a
   * single ClientFood. The same body type also drives offlinePurineFoodGet, which returns a
   * ClientPurineFood instead.
   */
  public class OfflineFoodGet extends CaloriesofflineserverRequest<ClientFood> {

    private static final String REST_PATH = "offlineFoodGet";

    /**
     * Create a request for the method "offlineFoodGet".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineFoodGet#execute()} method to invoke the remote
     * operation. <p> {@link Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineFoodGetWrapper}
     */
    protected OfflineFoodGet(String apikey, OfflineFoodGetWrapper content) {
      // The reply is parsed into one ClientFood, not a collection.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, ClientFood.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineFoodGet setAlt(String alt) {
      return (OfflineFoodGet) super.setAlt(alt);
    }

    @Override
    public OfflineFoodGet setFields(String fields) {
      return (OfflineFoodGet) super.setFields(fields);
    }

    @Override
    public OfflineFoodGet setKey(String key) {
      return (OfflineFoodGet) super.setKey(key);
    }

    @Override
    public OfflineFoodGet setOauthToken(String oauthToken) {
      return (OfflineFoodGet) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineFoodGet setPrettyPrint(Boolean prettyPrint) {
      return (OfflineFoodGet) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineFoodGet setQuotaUser(String quotaUser) {
      return (OfflineFoodGet) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineFoodGet setUserIp(String userIp) {
      return (OfflineFoodGet) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineFoodGet setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineFoodGet set(String parameterName, Object value) {
      return (OfflineFoodGet) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineFoodGetForBarcode".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineFoodGetForBarcode#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineFoodGetForBarcodeWrapper}
   * @return the request
   */
  public OfflineFoodGetForBarcode offlineFoodGetForBarcode(String apikey, OfflineFoodGetForBarcodeWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    OfflineFoodGetForBarcode result = new OfflineFoodGetForBarcode(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineFoodGetForBarcode". It takes an OfflineFoodGetForBarcodeWrapper
   * body and returns a ClientFoodCollection, so one barcode lookup can yield several foods.
   */
  public class OfflineFoodGetForBarcode extends CaloriesofflineserverRequest<ClientFoodCollection> {

    private static final String REST_PATH = "offlineFoodGetForBarcode";

    /**
     * Create a request for the method "offlineFoodGetForBarcode".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineFoodGetForBarcode#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineFoodGetForBarcodeWrapper}
     */
    protected OfflineFoodGetForBarcode(String apikey, OfflineFoodGetForBarcodeWrapper content) {
      // The reply is parsed into ClientFoodCollection.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, ClientFoodCollection.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineFoodGetForBarcode setAlt(String alt) {
      return (OfflineFoodGetForBarcode) super.setAlt(alt);
    }

    @Override
    public OfflineFoodGetForBarcode setFields(String fields) {
      return (OfflineFoodGetForBarcode) super.setFields(fields);
    }

    @Override
    public OfflineFoodGetForBarcode setKey(String key) {
      return (OfflineFoodGetForBarcode) super.setKey(key);
    }

    @Override
    public OfflineFoodGetForBarcode setOauthToken(String oauthToken) {
      return (OfflineFoodGetForBarcode) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineFoodGetForBarcode setPrettyPrint(Boolean prettyPrint) {
      return (OfflineFoodGetForBarcode) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineFoodGetForBarcode setQuotaUser(String quotaUser) {
      return (OfflineFoodGetForBarcode) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineFoodGetForBarcode setUserIp(String userIp) {
      return (OfflineFoodGetForBarcode) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineFoodGetForBarcode setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineFoodGetForBarcode set(String parameterName, Object value) {
      return (OfflineFoodGetForBarcode) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineFoodInsert".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineFoodInsert#execute()} method to invoke the remote operation.
   *
   * @param content the {@link OfflineFoodInsertWrapper}
   * @return the request
   */
  public OfflineFoodInsert offlineFoodInsert(String apikey, OfflineFoodInsertWrapper content) throws java.io.IOException {
    // The request is initialized before return, so the client's request initializer applies to it.
    OfflineFoodInsert result = new OfflineFoodInsert(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineFoodInsert". It takes an OfflineFoodInsertWrapper body and
   * answers with a WrappedLong. The related barcode, serving and update calls answer with
   * WrappedBoolean instead.
   */
  public class OfflineFoodInsert extends CaloriesofflineserverRequest<WrappedLong> {

    private static final String REST_PATH = "offlineFoodInsert";

    /**
     * Create a request for the method "offlineFoodInsert".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineFoodInsert#execute()} method to invoke the remote
     * operation. <p> {@link Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineFoodInsertWrapper}
     */
    protected OfflineFoodInsert(String apikey, OfflineFoodInsertWrapper content) {
      // The reply is parsed into WrappedLong.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedLong.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineFoodInsert setAlt(String alt) {
      return (OfflineFoodInsert) super.setAlt(alt);
    }

    @Override
    public OfflineFoodInsert setFields(String fields) {
      return (OfflineFoodInsert) super.setFields(fields);
    }

    @Override
    public OfflineFoodInsert setKey(String key) {
      return (OfflineFoodInsert) super.setKey(key);
    }

    @Override
    public OfflineFoodInsert setOauthToken(String oauthToken) {
      return (OfflineFoodInsert) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineFoodInsert setPrettyPrint(Boolean prettyPrint) {
      return (OfflineFoodInsert) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineFoodInsert setQuotaUser(String quotaUser) {
      return (OfflineFoodInsert) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineFoodInsert setUserIp(String userIp) {
      return (OfflineFoodInsert) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineFoodInsert setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineFoodInsert set(String parameterName, Object value) {
      return (OfflineFoodInsert) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineFoodInsertBarcode".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineFoodInsertBarcode#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineFoodInsertBarcodeWrapper}
   * @return the request
   */
  public OfflineFoodInsertBarcode offlineFoodInsertBarcode(String apikey, OfflineFoodInsertBarcodeWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    OfflineFoodInsertBarcode result = new OfflineFoodInsertBarcode(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineFoodInsertBarcode". It takes an OfflineFoodInsertBarcodeWrapper
   * body and answers with a WrappedBoolean.
   */
  public class OfflineFoodInsertBarcode extends CaloriesofflineserverRequest<WrappedBoolean> {

    private static final String REST_PATH = "offlineFoodInsertBarcode";

    /**
     * Create a request for the method "offlineFoodInsertBarcode".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineFoodInsertBarcode#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineFoodInsertBarcodeWrapper}
     */
    protected OfflineFoodInsertBarcode(String apikey, OfflineFoodInsertBarcodeWrapper content) {
      // The reply is parsed into WrappedBoolean.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedBoolean.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineFoodInsertBarcode setAlt(String alt) {
      return (OfflineFoodInsertBarcode) super.setAlt(alt);
    }

    @Override
    public OfflineFoodInsertBarcode setFields(String fields) {
      return (OfflineFoodInsertBarcode) super.setFields(fields);
    }

    @Override
    public OfflineFoodInsertBarcode setKey(String key) {
      return (OfflineFoodInsertBarcode) super.setKey(key);
    }

    @Override
    public OfflineFoodInsertBarcode setOauthToken(String oauthToken) {
      return (OfflineFoodInsertBarcode) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineFoodInsertBarcode setPrettyPrint(Boolean prettyPrint) {
      return (OfflineFoodInsertBarcode) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineFoodInsertBarcode setQuotaUser(String quotaUser) {
      return (OfflineFoodInsertBarcode) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineFoodInsertBarcode setUserIp(String userIp) {
      return (OfflineFoodInsertBarcode) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineFoodInsertBarcode setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineFoodInsertBarcode set(String parameterName, Object value) {
      return (OfflineFoodInsertBarcode) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineFoodInsertServing".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineFoodInsertServing#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineFoodInsertServingWrapper}
   * @return the request
   */
  public OfflineFoodInsertServing offlineFoodInsertServing(String apikey, OfflineFoodInsertServingWrapper content) throws java.io.IOException {
    // The request is initialized before it is returned to the caller.
    OfflineFoodInsertServing result = new OfflineFoodInsertServing(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineFoodInsertServing". It takes an OfflineFoodInsertServingWrapper
   * body and answers with a WrappedBoolean.
   */
  public class OfflineFoodInsertServing extends CaloriesofflineserverRequest<WrappedBoolean> {

    private static final String REST_PATH = "offlineFoodInsertServing";

    /**
     * Create a request for the method "offlineFoodInsertServing".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineFoodInsertServing#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineFoodInsertServingWrapper}
     */
    protected OfflineFoodInsertServing(String apikey, OfflineFoodInsertServingWrapper content) {
      // The reply is parsed into WrappedBoolean.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedBoolean.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineFoodInsertServing setAlt(String alt) {
      return (OfflineFoodInsertServing) super.setAlt(alt);
    }

    @Override
    public OfflineFoodInsertServing setFields(String fields) {
      return (OfflineFoodInsertServing) super.setFields(fields);
    }

    @Override
    public OfflineFoodInsertServing setKey(String key) {
      return (OfflineFoodInsertServing) super.setKey(key);
    }

    @Override
    public OfflineFoodInsertServing setOauthToken(String oauthToken) {
      return (OfflineFoodInsertServing) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineFoodInsertServing setPrettyPrint(Boolean prettyPrint) {
      return (OfflineFoodInsertServing) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineFoodInsertServing setQuotaUser(String quotaUser) {
      return (OfflineFoodInsertServing) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineFoodInsertServing setUserIp(String userIp) {
      return (OfflineFoodInsertServing) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineFoodInsertServing setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineFoodInsertServing set(String parameterName, Object value) {
      return (OfflineFoodInsertServing) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineFoodUpdate".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineFoodUpdate#execute()} method to invoke the remote operation.
   *
   * @param content the {@link OfflineFoodUpdateWrapper}
   * @return the request
   */
  public OfflineFoodUpdate offlineFoodUpdate(String apikey, OfflineFoodUpdateWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    OfflineFoodUpdate result = new OfflineFoodUpdate(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineFoodUpdate". It takes an OfflineFoodUpdateWrapper body and
   * answers with a WrappedBoolean.
   */
  public class OfflineFoodUpdate extends CaloriesofflineserverRequest<WrappedBoolean> {

    private static final String REST_PATH = "offlineFoodUpdate";

    /**
     * Create a request for the method "offlineFoodUpdate".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineFoodUpdate#execute()} method to invoke the remote
     * operation. <p> {@link Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineFoodUpdateWrapper}
     */
    protected OfflineFoodUpdate(String apikey, OfflineFoodUpdateWrapper content) {
      // The update wrapper is sent as the JSON body of a POST.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedBoolean.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineFoodUpdate setAlt(String alt) {
      return (OfflineFoodUpdate) super.setAlt(alt);
    }

    @Override
    public OfflineFoodUpdate setFields(String fields) {
      return (OfflineFoodUpdate) super.setFields(fields);
    }

    @Override
    public OfflineFoodUpdate setKey(String key) {
      return (OfflineFoodUpdate) super.setKey(key);
    }

    @Override
    public OfflineFoodUpdate setOauthToken(String oauthToken) {
      return (OfflineFoodUpdate) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineFoodUpdate setPrettyPrint(Boolean prettyPrint) {
      return (OfflineFoodUpdate) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineFoodUpdate setQuotaUser(String quotaUser) {
      return (OfflineFoodUpdate) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineFoodUpdate setUserIp(String userIp) {
      return (OfflineFoodUpdate) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineFoodUpdate setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineFoodUpdate set(String parameterName, Object value) {
      return (OfflineFoodUpdate) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineInvalidLicenseAddToken".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineInvalidLicenseAddToken#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineInvalidLicenseAddTokenWrapper}
   * @return the request
   */
  public OfflineInvalidLicenseAddToken offlineInvalidLicenseAddToken(String apikey, OfflineInvalidLicenseAddTokenWrapper content) throws java.io.IOException {
    // The request is initialized before return. A null apikey throws from the constructor.
    OfflineInvalidLicenseAddToken result = new OfflineInvalidLicenseAddToken(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineInvalidLicenseAddToken". It takes an
   * OfflineInvalidLicenseAddTokenWrapper body and answers with a WrappedBoolean.
   */
  public class OfflineInvalidLicenseAddToken extends CaloriesofflineserverRequest<WrappedBoolean> {

    private static final String REST_PATH = "offlineInvalidLicenseAddToken";

    /**
     * Create a request for the method "offlineInvalidLicenseAddToken".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineInvalidLicenseAddToken#execute()} method to invoke
     * the remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineInvalidLicenseAddTokenWrapper}
     */
    protected OfflineInvalidLicenseAddToken(String apikey, OfflineInvalidLicenseAddTokenWrapper content) {
      // The reply is parsed into WrappedBoolean.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedBoolean.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineInvalidLicenseAddToken setAlt(String alt) {
      return (OfflineInvalidLicenseAddToken) super.setAlt(alt);
    }

    @Override
    public OfflineInvalidLicenseAddToken setFields(String fields) {
      return (OfflineInvalidLicenseAddToken) super.setFields(fields);
    }

    @Override
    public OfflineInvalidLicenseAddToken setKey(String key) {
      return (OfflineInvalidLicenseAddToken) super.setKey(key);
    }

    @Override
    public OfflineInvalidLicenseAddToken setOauthToken(String oauthToken) {
      return (OfflineInvalidLicenseAddToken) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineInvalidLicenseAddToken setPrettyPrint(Boolean prettyPrint) {
      return (OfflineInvalidLicenseAddToken) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineInvalidLicenseAddToken setQuotaUser(String quotaUser) {
      return (OfflineInvalidLicenseAddToken) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineInvalidLicenseAddToken setUserIp(String userIp) {
      return (OfflineInvalidLicenseAddToken) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineInvalidLicenseAddToken setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineInvalidLicenseAddToken set(String parameterName, Object value) {
      return (OfflineInvalidLicenseAddToken) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlinePurineFoodGet".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflinePurineFoodGet#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflineFoodGetWrapper}
   * @return the request
   */
  public OfflinePurineFoodGet offlinePurineFoodGet(String apikey, OfflineFoodGetWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    OfflinePurineFoodGet result = new OfflinePurineFoodGet(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlinePurineFoodGet". It reuses OfflineFoodGetWrapper as its body, so a
   * wrapper built for offlineFoodGet can be passed here unchanged. The reply type is
   * ClientPurineFood.
   */
  public class OfflinePurineFoodGet extends CaloriesofflineserverRequest<ClientPurineFood> {

    private static final String REST_PATH = "offlinePurineFoodGet";

    /**
     * Create a request for the method "offlinePurineFoodGet".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflinePurineFoodGet#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineFoodGetWrapper}
     */
    protected OfflinePurineFoodGet(String apikey, OfflineFoodGetWrapper content) {
      // The body is OfflineFoodGetWrapper, and the reply is parsed into ClientPurineFood.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, ClientPurineFood.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflinePurineFoodGet setAlt(String alt) {
      return (OfflinePurineFoodGet) super.setAlt(alt);
    }

    @Override
    public OfflinePurineFoodGet setFields(String fields) {
      return (OfflinePurineFoodGet) super.setFields(fields);
    }

    @Override
    public OfflinePurineFoodGet setKey(String key) {
      return (OfflinePurineFoodGet) super.setKey(key);
    }

    @Override
    public OfflinePurineFoodGet setOauthToken(String oauthToken) {
      return (OfflinePurineFoodGet) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflinePurineFoodGet setPrettyPrint(Boolean prettyPrint) {
      return (OfflinePurineFoodGet) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflinePurineFoodGet setQuotaUser(String quotaUser) {
      return (OfflinePurineFoodGet) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflinePurineFoodGet setUserIp(String userIp) {
      return (OfflinePurineFoodGet) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflinePurineFoodGet setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflinePurineFoodGet set(String parameterName, Object value) {
      return (OfflinePurineFoodGet) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlinePurineFoodInsert".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflinePurineFoodInsert#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflinePurineFoodInsertWrapper}
   * @return the request
   */
  public OfflinePurineFoodInsert offlinePurineFoodInsert(String apikey, OfflinePurineFoodInsertWrapper content) throws java.io.IOException {
    // The request is initialized before it is returned to the caller.
    OfflinePurineFoodInsert result = new OfflinePurineFoodInsert(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlinePurineFoodInsert". It takes an OfflinePurineFoodInsertWrapper
   * body and answers with a WrappedLong, matching offlineFoodInsert.
   */
  public class OfflinePurineFoodInsert extends CaloriesofflineserverRequest<WrappedLong> {

    private static final String REST_PATH = "offlinePurineFoodInsert";

    /**
     * Create a request for the method "offlinePurineFoodInsert".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflinePurineFoodInsert#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflinePurineFoodInsertWrapper}
     */
    protected OfflinePurineFoodInsert(String apikey, OfflinePurineFoodInsertWrapper content) {
      // The reply is parsed into WrappedLong.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedLong.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflinePurineFoodInsert setAlt(String alt) {
      return (OfflinePurineFoodInsert) super.setAlt(alt);
    }

    @Override
    public OfflinePurineFoodInsert setFields(String fields) {
      return (OfflinePurineFoodInsert) super.setFields(fields);
    }

    @Override
    public OfflinePurineFoodInsert setKey(String key) {
      return (OfflinePurineFoodInsert) super.setKey(key);
    }

    @Override
    public OfflinePurineFoodInsert setOauthToken(String oauthToken) {
      return (OfflinePurineFoodInsert) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflinePurineFoodInsert setPrettyPrint(Boolean prettyPrint) {
      return (OfflinePurineFoodInsert) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflinePurineFoodInsert setQuotaUser(String quotaUser) {
      return (OfflinePurineFoodInsert) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflinePurineFoodInsert setUserIp(String userIp) {
      return (OfflinePurineFoodInsert) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflinePurineFoodInsert setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflinePurineFoodInsert set(String parameterName, Object value) {
      return (OfflinePurineFoodInsert) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlinePurineFoodInsertServing".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflinePurineFoodInsertServing#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflinePurineFoodInsertServingWrapper}
   * @return the request
   */
  public OfflinePurineFoodInsertServing offlinePurineFoodInsertServing(String apikey, OfflinePurineFoodInsertServingWrapper content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    OfflinePurineFoodInsertServing result = new OfflinePurineFoodInsertServing(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlinePurineFoodInsertServing". It takes an
   * OfflinePurineFoodInsertServingWrapper body and answers with a WrappedBoolean.
   */
  public class OfflinePurineFoodInsertServing extends CaloriesofflineserverRequest<WrappedBoolean> {

    private static final String REST_PATH = "offlinePurineFoodInsertServing";

    /**
     * Create a request for the method "offlinePurineFoodInsertServing".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflinePurineFoodInsertServing#execute()} method to invoke
     * the remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflinePurineFoodInsertServingWrapper}
     */
    protected OfflinePurineFoodInsertServing(String apikey, OfflinePurineFoodInsertServingWrapper content) {
      // The reply is parsed into WrappedBoolean.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedBoolean.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflinePurineFoodInsertServing setAlt(String alt) {
      return (OfflinePurineFoodInsertServing) super.setAlt(alt);
    }

    @Override
    public OfflinePurineFoodInsertServing setFields(String fields) {
      return (OfflinePurineFoodInsertServing) super.setFields(fields);
    }

    @Override
    public OfflinePurineFoodInsertServing setKey(String key) {
      return (OfflinePurineFoodInsertServing) super.setKey(key);
    }

    @Override
    public OfflinePurineFoodInsertServing setOauthToken(String oauthToken) {
      return (OfflinePurineFoodInsertServing) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflinePurineFoodInsertServing setPrettyPrint(Boolean prettyPrint) {
      return (OfflinePurineFoodInsertServing) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflinePurineFoodInsertServing setQuotaUser(String quotaUser) {
      return (OfflinePurineFoodInsertServing) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflinePurineFoodInsertServing setUserIp(String userIp) {
      return (OfflinePurineFoodInsertServing) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflinePurineFoodInsertServing setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflinePurineFoodInsertServing set(String parameterName, Object value) {
      return (OfflinePurineFoodInsertServing) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlinePurineFoodUpdate".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflinePurineFoodUpdate#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link OfflinePurineFoodUpdateWrapper}
   * @return the request
   */
  public OfflinePurineFoodUpdate offlinePurineFoodUpdate(String apikey, OfflinePurineFoodUpdateWrapper content) throws java.io.IOException {
    // The request is initialized before return, so the client's request initializer applies to it.
    OfflinePurineFoodUpdate result = new OfflinePurineFoodUpdate(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlinePurineFoodUpdate". It takes an OfflinePurineFoodUpdateWrapper
   * body and answers with a WrappedBoolean.
   */
  public class OfflinePurineFoodUpdate extends CaloriesofflineserverRequest<WrappedBoolean> {

    private static final String REST_PATH = "offlinePurineFoodUpdate";

    /**
     * Create a request for the method "offlinePurineFoodUpdate".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflinePurineFoodUpdate#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflinePurineFoodUpdateWrapper}
     */
    protected OfflinePurineFoodUpdate(String apikey, OfflinePurineFoodUpdateWrapper content) {
      // The purine update wrapper is sent as the JSON body of a POST.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedBoolean.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflinePurineFoodUpdate setAlt(String alt) {
      return (OfflinePurineFoodUpdate) super.setAlt(alt);
    }

    @Override
    public OfflinePurineFoodUpdate setFields(String fields) {
      return (OfflinePurineFoodUpdate) super.setFields(fields);
    }

    @Override
    public OfflinePurineFoodUpdate setKey(String key) {
      return (OfflinePurineFoodUpdate) super.setKey(key);
    }

    @Override
    public OfflinePurineFoodUpdate setOauthToken(String oauthToken) {
      return (OfflinePurineFoodUpdate) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflinePurineFoodUpdate setPrettyPrint(Boolean prettyPrint) {
      return (OfflinePurineFoodUpdate) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflinePurineFoodUpdate setQuotaUser(String quotaUser) {
      return (OfflinePurineFoodUpdate) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflinePurineFoodUpdate setUserIp(String userIp) {
      return (OfflinePurineFoodUpdate) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflinePurineFoodUpdate setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflinePurineFoodUpdate set(String parameterName, Object value) {
      return (OfflinePurineFoodUpdate) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineUserAuthenticate".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineUserAuthenticate#execute()} method to invoke the remote
   * operation.
   *
   * @param content the {@link ClientUser}
   * @return the request
   */
  public OfflineUserAuthenticate offlineUserAuthenticate(String apikey, ClientUser content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    OfflineUserAuthenticate result = new OfflineUserAuthenticate(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineUserAuthenticate". It takes a ClientUser body, the same type that
   * offlineUserDelete takes, and answers with a WrappedInteger.
   */
  public class OfflineUserAuthenticate extends CaloriesofflineserverRequest<WrappedInteger> {

    private static final String REST_PATH = "offlineUserAuthenticate";

    /**
     * Create a request for the method "offlineUserAuthenticate".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineUserAuthenticate#execute()} method to invoke the
     * remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link ClientUser}
     */
    protected OfflineUserAuthenticate(String apikey, ClientUser content) {
      // The reply is parsed into WrappedInteger.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedInteger.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineUserAuthenticate setAlt(String alt) {
      return (OfflineUserAuthenticate) super.setAlt(alt);
    }

    @Override
    public OfflineUserAuthenticate setFields(String fields) {
      return (OfflineUserAuthenticate) super.setFields(fields);
    }

    @Override
    public OfflineUserAuthenticate setKey(String key) {
      return (OfflineUserAuthenticate) super.setKey(key);
    }

    @Override
    public OfflineUserAuthenticate setOauthToken(String oauthToken) {
      return (OfflineUserAuthenticate) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineUserAuthenticate setPrettyPrint(Boolean prettyPrint) {
      return (OfflineUserAuthenticate) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineUserAuthenticate setQuotaUser(String quotaUser) {
      return (OfflineUserAuthenticate) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineUserAuthenticate setUserIp(String userIp) {
      return (OfflineUserAuthenticate) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineUserAuthenticate setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineUserAuthenticate set(String parameterName, Object value) {
      return (OfflineUserAuthenticate) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineUserAuthenticateAndGetData".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineUserAuthenticateAndGetData#execute()} method to invoke the
   * remote operation.
   *
   * @param content the {@link OfflineUserAuthenticateAndGetDataWrapper}
   * @return the request
   */
  public OfflineUserAuthenticateAndGetData offlineUserAuthenticateAndGetData(String apikey, OfflineUserAuthenticateAndGetDataWrapper content) throws java.io.IOException {
    // The request is initialized before it is returned. A null apikey throws from the constructor
    // first.
    OfflineUserAuthenticateAndGetData result = new OfflineUserAuthenticateAndGetData(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineUserAuthenticateAndGetData". It takes an
   * OfflineUserAuthenticateAndGetDataWrapper body and parses the reply into
   * OfflineClientAuthAndUserData.
   */
  public class OfflineUserAuthenticateAndGetData extends CaloriesofflineserverRequest<OfflineClientAuthAndUserData> {

    private static final String REST_PATH = "offlineUserAuthenticateAndGetData";

    /**
     * Create a request for the method "offlineUserAuthenticateAndGetData".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineUserAuthenticateAndGetData#execute()} method to
     * invoke the remote operation. <p> {@link
     * Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link OfflineUserAuthenticateAndGetDataWrapper}
     */
    protected OfflineUserAuthenticateAndGetData(String apikey, OfflineUserAuthenticateAndGetDataWrapper content) {
      // The reply is parsed into OfflineClientAuthAndUserData.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, OfflineClientAuthAndUserData.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineUserAuthenticateAndGetData setAlt(String alt) {
      return (OfflineUserAuthenticateAndGetData) super.setAlt(alt);
    }

    @Override
    public OfflineUserAuthenticateAndGetData setFields(String fields) {
      return (OfflineUserAuthenticateAndGetData) super.setFields(fields);
    }

    @Override
    public OfflineUserAuthenticateAndGetData setKey(String key) {
      return (OfflineUserAuthenticateAndGetData) super.setKey(key);
    }

    @Override
    public OfflineUserAuthenticateAndGetData setOauthToken(String oauthToken) {
      return (OfflineUserAuthenticateAndGetData) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineUserAuthenticateAndGetData setPrettyPrint(Boolean prettyPrint) {
      return (OfflineUserAuthenticateAndGetData) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineUserAuthenticateAndGetData setQuotaUser(String quotaUser) {
      return (OfflineUserAuthenticateAndGetData) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineUserAuthenticateAndGetData setUserIp(String userIp) {
      return (OfflineUserAuthenticateAndGetData) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineUserAuthenticateAndGetData setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineUserAuthenticateAndGetData set(String parameterName, Object value) {
      return (OfflineUserAuthenticateAndGetData) super.set(parameterName, value);
    }
  }

  /**
   * Create a request for the method "offlineUserDelete".
   *
   * This request holds the parameters needed by the caloriesofflineserver server.  After setting any optional
   * parameters, call the {@link OfflineUserDelete#execute()} method to invoke the remote operation.
   *
   * @param content the {@link ClientUser}
   * @return the request
   */
  public OfflineUserDelete offlineUserDelete(String apikey, ClientUser content) throws java.io.IOException {
    // This uses the same construct-then-initialize order as the other factories.
    OfflineUserDelete result = new OfflineUserDelete(apikey, content);
    initialize(result);
    return result;
  }

  /**
   * This is a request to "offlineUserDelete". It takes a ClientUser body, the same type as
   * offlineUserAuthenticate, so the same object can be passed to either call. It answers with a
   * WrappedBoolean.
   */
  public class OfflineUserDelete extends CaloriesofflineserverRequest<WrappedBoolean> {

    private static final String REST_PATH = "offlineUserDelete";

    /**
     * Create a request for the method "offlineUserDelete".
     *
     * This request holds the parameters needed by the caloriesofflineserver server.  After setting any
     * optional parameters, call the {@link OfflineUserDelete#execute()} method to invoke the remote
     * operation. <p> {@link Caloriesofflineserver#initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest)}
     * must be called to initialize this instance immediately after invoking the constructor. </p>
     *
     * @param content the {@link ClientUser}
     */
    protected OfflineUserDelete(String apikey, ClientUser content) {
      // The reply is parsed into WrappedBoolean.
      super(Caloriesofflineserver.this, "POST", REST_PATH, content, WrappedBoolean.class);
      this.apikey = com.google.api.client.util.Preconditions.checkNotNull(apikey, "Required parameter apikey must be specified.");
    }

    @Override
    public OfflineUserDelete setAlt(String alt) {
      return (OfflineUserDelete) super.setAlt(alt);
    }

    @Override
    public OfflineUserDelete setFields(String fields) {
      return (OfflineUserDelete) super.setFields(fields);
    }

    @Override
    public OfflineUserDelete setKey(String key) {
      return (OfflineUserDelete) super.setKey(key);
    }

    @Override
    public OfflineUserDelete setOauthToken(String oauthToken) {
      return (OfflineUserDelete) super.setOauthToken(oauthToken);
    }

    @Override
    public OfflineUserDelete setPrettyPrint(Boolean prettyPrint) {
      return (OfflineUserDelete) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public OfflineUserDelete setQuotaUser(String quotaUser) {
      return (OfflineUserDelete) super.setQuotaUser(quotaUser);
    }

    @Override
    public OfflineUserDelete setUserIp(String userIp) {
      return (OfflineUserDelete) super.setUserIp(userIp);
    }

    @com.google.api.client.util.Key
    private String apikey;

    public String getApikey() {
      return apikey;
    }

    public OfflineUserDelete setApikey(String apikey) {
      this.apikey = apikey;
      return this;
    }

    @Override
    public OfflineUserDelete set(String parameterName, Object value) {
      return (OfflineUserDelete) super.set(parameterName, value);
    }
  }

  /**
   * Builder for {@link Caloriesofflineserver}.
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory,
        com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // The final false turns off the JSON client's legacy data wrapper, so request and response
      // bodies are bare JSON objects rather than ones nested inside an outer "data" member. The
      // root URL ends with a slash and the service path has no leading slash, so joining them
      // gives exactly one separator. Each request's REST_PATH is then appended after the service
      // path, for example DEFAULT_ROOT_URL + "caloriesofflineserver/v1/" + "offlineFoodGet".
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
      // Batch calls go to the root URL plus "batch", not to a path under the service path. Setting
      // it here means a builder that never calls setBatchPath still has a batch endpoint.
      setBatchPath(DEFAULT_BATCH_PATH);
    }

    /** Builds a new instance of {@link Caloriesofflineserver}. */
    @Override
    public Caloriesofflineserver build() {
      // This hands the builder to the package-private constructor, which is the only path from a
      // Builder to a client.
      return new Caloriesofflineserver(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // Changing the root URL moves every request and the batch endpoint. The new value needs a
      // trailing slash for the service path to join cleanly.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      // The service path is placed between the root URL and each REST_PATH. Keep it without a
      // leading slash and with a trailing one, as in DEFAULT_SERVICE_PATH.
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setBatchPath(String batchPath) {
      // This replaces the default "batch" set in the constructor.
      return (Builder) super.setBatchPath(batchPath);
    }

    @Override
    public Builder setHttpRequestInitializer(com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    /**
     * The suppress flags are read by the base client. The apikey null checks in the request
     * constructors above are unconditional calls, so they still throw even with all checks
     * suppressed.
     */
    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link CaloriesofflineserverRequestInitializer}.
     */
    public Builder setCaloriesofflineserverRequestInitializer(
        CaloriesofflineserverRequestInitializer caloriesofflineserverRequestInitializer) {
      // This fills the same slot as setGoogleClientRequestInitializer, so whichever of the two is
      // called last is the one applied by initialize. The typed parameter only narrows what may be
      // passed.
      return (Builder) super.setGoogleClientRequestInitializer(caloriesofflineserverRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      // This fills the same slot as setCaloriesofflineserverRequestInitializer, so the last of the
      // two calls wins.
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
