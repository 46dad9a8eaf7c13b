/*
 * Maps numeric HTTP status codes, including a few nonstandard ones in the 900s, to fixed error
 * descriptors. Each descriptor holds a resolve strategy, a localized description resource and the
 * REMOTE_DB category. Callers turn a received code into an IHttpReturnCode through getEnumForCode.
 * That method fills a static lookup map from the constants on its first call and then answers from
 * the map. A code with no constant comes back as a fresh UnknownHttpReturnCode, so callers always
 * get a non-null result of the same interface, and the constructor rejects any code outside 100 to
 * 999 while the enum loads.
 */
package org.calnenia.android.common.dataaccess.error;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.calnenia.android.common.R;

/**
 * All currently known HTTP return codes.
 * <p>
 * Each code carries a resolve strategy and a description resource.
 * </p>
 * 
 */
public enum KnownHttpReturnCodes implements IHttpReturnCode {

    /**
     * Informational codes take NONE as resolve strategy, like the 2xx codes below, so callers that
     * branch on the strategy find nothing to resolve for them.
     */
    CODE100_CONTINUE(
            100,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_100),
    CODE101_SWITCHING_PROTOCOLS(
            101,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_101),
    CODE102_PROCESSING(
            102,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_102),

    /**
     * Success codes still have their own description resources read through getDescription like
     * any error code, and getCategory still reports REMOTE_DB for them.
     */
    CODE200_OK(
            200,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_200),
    CODE201_CREATED(
            201,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_201),
    CODE202_ACCEPTED(
            202,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_202),
    CODE203_NONAUTHORITATIVE_INFORMATION(
            203,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_203),
    CODE204_NO_CONTENT(
            204,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_204),
    CODE205_RESET_CONTENT(
            205,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_205),
    CODE206_PARTIAL_CONTENT(
            206,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_206),
    CODE207_MULTI_STATUS(
            207,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_207),
    CODE208_ALREADY_REPORTED(
            208,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_208),
    CODE226_IM_USED(
            226,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_226),

    /**
     * Redirect codes send the user to the remote server's support; 304 below is the only exception
     * in this group.
     */
    CODE300_MULTIPLE_CHOICES(
            300,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_300),
    CODE301_MOVED_PERMANENTLY(
            301,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_301),
    CODE302_FOUND(
            302,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_302),
    CODE303_SEE_OTHER(
            303,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_303),
    /**
     * 304 takes NONE instead of the redirect group's strategy, so a not-modified answer carries
     * nothing to resolve.
     */
    CODE304_NOT_MODIFIED(
            304,
            DataAccessErrorResolveStrategy.NONE,
            R.string.dataaccess_error_http_304),
    CODE305_USE_PROXY(
            305,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_305),
    CODE306_SWITCH_PROXY(
            306,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_306),
    CODE307_TEMPORARY_REDIRECT(
            307,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_307),
    CODE308_PERMANENT_REDIRECT(
            308,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_308),

    /**
     * 400 is the only constant routed to app support; the other client errors, apart from 401 and
     * 407, go to remote server support.
     */
    CODE400_BAD_REQUEST(
            400,
            DataAccessErrorResolveStrategy.CONTACT_APP_SUPPORT,
            R.string.dataaccess_error_http_400),
    /**
     * 401 shares CHECK_CREDENTIALS with 511 further down; these two are the only constants with
     * that strategy.
     */
    CODE401_UNAUTHORIZED(
            401,
            DataAccessErrorResolveStrategy.CHECK_CREDENTIALS,
            R.string.dataaccess_error_http_401),
    CODE402_PAYMENT_REQUIRED(
            402,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_402),
    CODE403_FORBIDDEN(
            403,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_403),
    CODE404_NOT_FOUND(
            404,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_404),
    CODE405_METHOD_NOT_ALLOWED(
            405,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_405),
    CODE406_NOT_ACCEPTABLE(
            406,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_406),
    /**
     * 407 is the only constant that uses CONTACT_CARRIER_SUPPORT.
     */
    CODE407_PROXY_AUTHENTICATION_REQUIRED(
            407,
            DataAccessErrorResolveStrategy.CONTACT_CARRIER_SUPPORT,
            R.string.dataaccess_error_http_407),
    CODE408_REQUEST_TIMEOUT(
            408,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_408),
    CODE409_CONFLICT(
            409,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_409),
    CODE410_GONE(
            410,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_410),
    CODE411_LENGTH_REQUIRED(
            411,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_411),
    CODE412_PRECONDITION_FAILED(
            412,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_412),
    CODE413_REQUEST_ENTITY_TOO_LARGE(
            413,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_413),
    CODE414_REQUEST_URL_TOO_LONG(
            414,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_414),
    CODE415_UNSUPPORTED_MEDIA_TYPE(
            415,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_415),
    CODE416_REQUESTED_RANGE_NOT_SATISFIABLE(
            416,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_416),
    CODE417_EXPECTATION_FAILED(
            417,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_417),
    CODE418_I_AM_A_TEAPOT(
            418,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_418),
    CODE419_AUTHENTICATION_TIMEOUT(
            419,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_419),
    CODE420_POLICY_NOT_FULFILLED(
            420,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_420),
    CODE421_THERE_ARE_TOO_MANY_CONNECTIONS_FROM_YOUR_INTERNET_ADDRESS(
            421,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_421),
    CODE422_UNPROCESSABLE_ENTITY(
            422,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_422),
    CODE423_LOCKED(
            423,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_423),
    CODE424_FAILED_DEPENDENCY(
            424,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_424),
    CODE425_UNORDERED_COLLECTION(
            425,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_425),
    CODE426_UPGRADE_REQUIRED(
            426,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_426),
    CODE428_PRECONDITION_REQUIRED(
            428,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_428),
    CODE429_TOO_MANY_REQUESTS(
            429,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_429),
    CODE431_REQUEST_HEADER_FIELDS_TOO_LARGE(
            431,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_431),
    CODE440_LOGIN_TIMEOUT(
            440,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_440),
    CODE444_NO_RESPONSE(
            444,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_444),
    CODE449_RETRY_WITH(
            449,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_449),
    CODE450_BLOCKED_BY_WINDOWS_PARENTAL_CONTROLS(
            450,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_450),
    CODE451_UNAVAILABLE_FOR_LEGAL_REASONS(
            451,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_451),
    /**
     * Nonstandard codes such as 494 to 499 are valid constants as long as they fall inside the 100
     * to 999 range the constructor checks.
     */
    CODE494_REQUEST_HEADER_TOO_LARGE(
            494,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_494),
    CODE495_CERT_ERROR(
            495,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_495),
    CODE496_NO_CERT(
            496,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_496),
    CODE497_HTTP_TO_HTTPS(
            497,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_497),
    CODE498_TOKEN_EXPIRED_OR_INVALID(
            498,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_498),
    CODE499_CLIENT_CLOSED_REQUEST(
            499,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_499),

    /**
     * Server errors from 500 to 599 all use CONTACT_REMOTE_SERVER_SUPPORT except 511.
     */
    CODE500_INTERNAL_SERVER_ERROR(
            500,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_500),
    CODE501_NOT_IMPLEMENTED(
            501,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_501),
    CODE502_BAD_GATEWAY(
            502,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_502),
    CODE503_SERVICE_UNAVAILABLE(
            503,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_503),
    CODE504_GATEWAY_TIMEOUT(
            504,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_504),
    CODE505_HTTP_VERSION_NOT_SUPPORTED(
            505,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_505),
    CODE506_VARIANT_ALSO_NEGOTIATES(
            506,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_506),
    CODE507_INSUFFICIENT_STORAGE(
            507,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_507),
    CODE508_LOOP_DETECTED(
            508,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_508),
    CODE509_BANDWIDTH_LIMIT_EXCEEDED(
            509,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_509),
    CODE510_NOT_EXTENDED(
            510,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_510),
    /**
     * 511 breaks the server-error pattern and shares CHECK_CREDENTIALS with 401.
     */
    CODE511_NETWORK_AUTHENTICATION_REQUIRED(
            511,
            DataAccessErrorResolveStrategy.CHECK_CREDENTIALS,
            R.string.dataaccess_error_http_511),
    CODE520_ORIGIN_ERROR(
            520,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_520),
    CODE521_WEB_SERVER_IS_DOWN(
            521,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_521),
    CODE522_CONNECTION_TIMED_OUT(
            522,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_522),
    CODE523_PROXY_DECLINED_REQUEST(
            523,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_523),
    CODE524_A_TIMEOUT_OCCURRED(
            524,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_524),
    CODE598_NETWORK_READ_TIMEOUT_ERROR(
            598,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_598),
    CODE599_NETWORK_CONNECT_TIMEOUT_ERROR(
            599,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_599),

    /**
     * Codes from 900 upward lie outside the standard HTTP classes. They still pass the
     * constructor's check because it allows up to 999, and they use the same strategy as server
     * errors.
     */
    CODE900_REQUEST_RECEIVE_ERROR(
            900,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_900),
    CODE901_REQUEST_RECEIVE_ERROR(
            901,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_901),
    CODE902_REQUEST_RECEIVE_ERROR(
            902,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_902),
    CODE903_REQUEST_RECEIVE_ERROR(
            903,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_903),
    CODE904_REQUEST_RECEIVE_ERROR(
            904,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_904),
    CODE905_REQUEST_RECEIVE_ERROR(
            905,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_905),
    CODE906_REQUEST_TRANSMISSION_ERROR(
            906,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_906),
    CODE907_REQUEST_RECEIVE_ERROR(
            907,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_907),

    /**
     * The semicolon ends the constant list. A new constant goes before it and needs its own
     * distinct code, because the lookup map keeps only one constant per code.
     */
    CODE950_INVALID_ADMIN_REQUEST(
            950,
            DataAccessErrorResolveStrategy.CONTACT_REMOTE_SERVER_SUPPORT,
            R.string.dataaccess_error_http_950);

    /**
     * The lint suppression silences Android's advice to use SparseArray for Integer keys. The
     * initial capacity 95 is only a sizing hint and is above the number of constants declared
     * here. The map stays empty until the first getEnumForCode call.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, KnownHttpReturnCodes> MAP = new ConcurrentHashMap<Integer, KnownHttpReturnCodes>(95);

    /**
     * The numeric status code, kept within 100 to 999 by the constructor. getEnumForCode uses it
     * as the map key.
     */
    private final int code;

    /**
     * Returned unchanged by getResolveStrategy; callers branch on it to decide how a failure is
     * handled.
     */
    private final DataAccessErrorResolveStrategy resolveStrategy;

    /**
     * Android string resource id for the description. It is resolved only when getDescription
     * runs, so the text follows the Context's current resources.
     */
    private final int descResId;

    /**
     * Enum constructors run once per constant during class initialization. A constant with an
     * out-of-range code therefore makes loading the enum fail with an ExceptionInInitializerError
     * instead of producing a bad value.
     */
    private KnownHttpReturnCodes(
            final int code,
            final DataAccessErrorResolveStrategy resolveStrategy,
            final int descResId) {
        // Both ends are inclusive: 100 and 999 are accepted, while 99 and 1000 throw.
        if ((code >= 100) && (code <= 999)) {
            this.code = code;
        } else {
            throw new IllegalArgumentException("Invalid code range");
        }
        // Strategy and resource id are stored without any checks.
        this.resolveStrategy = resolveStrategy;
        this.descResId = descResId;
    }

    /**
     * Returns the constant whose code equals the argument, or an UnknownHttpReturnCode for
     * anything else, including negative or out-of-range values. For example, 404 yields
     * CODE404_NOT_FOUND. 427 has no constant, so it yields a new UnknownHttpReturnCode(427), whose
     * description is the generic unknown text prefixed with "HTTP 427: ".
     */
    public static IHttpReturnCode getEnumForCode(final int code) {
        // The lock is held across the empty check, the fill and the read. Without it, a second
        // thread could see a partly filled map, skip the fill because the map is no longer empty,
        // and report a known code as unknown.
        synchronized (MAP) {
            // lazily fill the lookup map on first use
            if (MAP.isEmpty()) {
                // values() returns the constants in declaration order, so if two constants ever
                // shared a code, put would keep the later one.
                for (KnownHttpReturnCodes type : KnownHttpReturnCodes.values()) {
                    MAP.put(Integer.valueOf(type.getCode()), type);
                }
            }
            // Integer.valueOf boxes the argument so it matches the Integer keys put in above. A
            // miss returns null because the map holds no null values.
            final KnownHttpReturnCodes result = MAP.get(Integer.valueOf(code));
            // Unknown codes get a new object on every call, so results must be compared by
            // getCode, not by identity.
            return ((result == null) ? new UnknownHttpReturnCode(code) : result);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @return {@link DataAccessErrorCategories#REMOTE_DB}
     */
    @Override
    public DataAccessErrorCategories getCategory() {
        // Every constant reports REMOTE_DB, whatever its code class, including the informational
        // and success codes.
        return DataAccessErrorCategories.REMOTE_DB;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCode() {
        // The same value serves as the lookup key in getEnumForCode.
        return this.code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription(final Context context) {
        // A null Context is rejected with IllegalArgumentException before any resource lookup is
        // tried.
        if (context == null) {
            throw new IllegalArgumentException("context was null");
        }
        // The text comes from the app's string resources, so it follows whatever locale the
        // Context is configured for.
        return (context.getString(this.descResId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataAccessErrorResolveStrategy getResolveStrategy() {
        return this.resolveStrategy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returning name() fixes the text to the constant identifier, such as CODE404_NOT_FOUND.
        // UnknownHttpReturnCode mirrors this with its CODE<n>_UNKNOWN form.
        return this.name();
    }

}
