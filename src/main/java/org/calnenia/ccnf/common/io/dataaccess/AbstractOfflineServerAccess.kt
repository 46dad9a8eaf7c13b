/*
 * Wraps a generated client for the offline server so that each app request becomes a task queued
 * on a DataAccessScheduler. Each public method builds its request wrapper on the caller's thread.
 * It then hands the scheduler an anonymous AbstractOfflineServerAccessTask whose fetchData makes
 * the remote call with the key it is given, and whose convertResultData turns the server's model
 * into the type the callback expects. The constructor creates the scheduler, the client and the
 * API key that every task receives. It also registers the instance as a preference listener so
 * that dbLanguage follows the database locale setting. Subclasses only decide whether the app
 * counts as paid, a flag that the data transfer checks and uploads send along.
 */
package org.calnenia.ccnf.common.io.dataaccess

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.appspot.mycalorieapp.caloriesofflineserver.Caloriesofflineserver
import com.appspot.mycalorieapp.caloriesofflineserver.model.ClientUser
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineClientAuthAndUserData
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferAppPackage
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferCheckDownloadWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferCheckUploadWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadCheckResult
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadResult
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferDownloadWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferUploadResult
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineDataTransferUploadWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineInvalidLicenseAddTokenWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.OfflineUserAuthenticateAndGetDataWrapper
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedBoolean
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedInteger
import com.appspot.mycalorieapp.caloriesofflineserver.model.WrappedString
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.extensions.android.json.AndroidJsonFactory
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory

import java.io.IOException
import java.util.Base64

import org.calnenia.android.common.context.IAppContext
import org.calnenia.android.common.dataaccess.IDataAccessCallback
import org.calnenia.android.common.dataaccess.schedule.DataAccessScheduler
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.server.LoginResult
import org.calnenia.ccnf.common.io.data.server.WorldUserProfile
import org.calnenia.ccnf.common.io.dataaccess.mapping.OfflineDataTypeMapper
import org.calnenia.ccnf.common.io.prefs.AppLocale
import org.calnenia.ccnf.common.io.prefs.CcnfPreferences
import org.calnenia.ccnf.common.io.prefs.IPreferencesDefaults
import org.calnenia.ccnf.common.io.prefs.server.UserAuthenticationMode
import org.calnenia.ccnf.common.io.prefs.server.WorldLoginData

/**
 * Abstract base class for access to the offline server.
 */
abstract class AbstractOfflineServerAccess(
    globalContext: Context,
    prefs: CcnfPreferences,
) : OfflineServerAccess, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Database locale read once in init and then kept current by onSharedPreferenceChanged; it is
     * null if the preferences hold no locale.
     */
    protected var dbLanguage: AppLocale?
    protected val scheduler: DataAccessScheduler
    /**
     * Passed into every task's constructor; each fetchData then uses the curApiKey the task hands
     * back, not this field directly.
     */
    protected var apiKey: String
    /**
     * Generated endpoint client shared by all tasks of this instance; it is built once in init
     * from the shared transport and JSON factory.
     */
    protected var server: Caloriesofflineserver
    protected val localAuimcas: String by lazy {
        prefs.getAuimcas(globalContext) ?: "<none>"
    }

    /**
     * Decides the paid flag sent by isDataTransferUploadAvailable and uploadDataTransfer; both
     * arguments are passed through exactly as those methods received them.
     */
    protected abstract fun isPaidVersion(context: Context?, appContext: ICcnfAppContext?): Boolean

    /**
     * The field assignments must run here because the fields are declared without initializers;
     * registering as a listener before the client exists is harmless only if no change event
     * arrives before init finishes.
     */
    init {
        dbLanguage = prefs.getDbLocale(globalContext)
        scheduler = DataAccessScheduler(globalContext, prefs)
        prefs.registerOnSharedPreferenceChangeListener(globalContext, this)
        // the API key is stored in reverse order
        apiKey = StringBuilder("YEK_IPA_REVRES").reverse().toString()
        // The third argument is the request initializer; passing null means requests carry no
        // extra credentials or headers set at the client level.
        val builder: Caloriesofflineserver.Builder = Caloriesofflineserver.Builder(
            HTTP_TRANSPORT, JSON_FACTORY, null
        )
        builder.setApplicationName("Offline-App Server")
        // A JVM system property can redirect all calls to another root URL; when it is absent the
        // builder keeps its generated default.
        System.getProperty("offline.server.root.url")?.let { builder.setRootUrl(it) }
        server = builder.build()
    }

    /**
     * Builds the user identity sent to the server, but only for Google sign-in; for any other auth
     * mode it returns null and callers send that null user as is. Example: a GOOGLE login with
     * account id "a" and token "t" becomes a ClientUser carrying the GOOGLE mode id, the text
     * "GOOGLE", "a" and "t".
     */
    private fun getUserForAuth(loginData: WorldLoginData): ClientUser? {
        if (loginData.getAuthMode() != UserAuthenticationMode.GOOGLE) {
            return null
        }
        val user = ClientUser()
        user.setAuthModeId(UserAuthenticationMode.GOOGLE.id)
        user.setAuthMode("GOOGLE")
        user.setAccountId(loginData.getAccountId())
        user.setToken(loginData.getToken())
        return user
    }

    /**
     * Checks a login on the server and reports a LoginResult; the user object is built on the
     * calling thread before the task is queued.
     */
    override fun authenticateUser(
        context: Context?, callback: IDataAccessCallback<LoginResult?>?,
        loginData: WorldLoginData?,
    ) {
        // The !! means a null loginData throws here on the caller's thread, before anything is
        // scheduled.
        val user = getUserForAuth(loginData!!)
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<LoginResult?, WrappedInteger?>(
                    context!!, callback!!, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): WrappedInteger? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "offlineUserAuthenticate(" + loginData.getAccountId() + ")"
                    )
                    return server.offlineUserAuthenticate(curApiKey, user).execute()
                }

                // A missing response or a missing result id both map to FAILURE. Any other id must
                // be one that LoginResult knows, because the !! throws when getResultForId finds
                // no match.
                override fun convertResultData(serverResult: WrappedInteger?): LoginResult? {
                    if (serverResult == null || serverResult.getResult() == null) {
                        return LoginResult.FAILURE
                    }
                    return LoginResult.getResultForId(serverResult.getResult().toInt())!!
                }
            })
    }

    /**
     * Authenticates and, in the same call, fetches the user's current licenses, limited to the
     * product ids this build's billing manager supports.
     */
    override fun authenticateUserAndDownloadProfile(
        context: Context?, appContext: IAppContext?,
        callback: IDataAccessCallback<WorldUserProfile?>?,
        loginData: WorldLoginData?,
    ) {
        // The feature ids are read once, when the call is made, so later changes in the billing
        // manager do not affect a request that is already queued.
        val googleFeatureIds: Iterable<String> = appContext!!.getBillingManager().getSupportedGoogleFeatureIds()
        val wrapper = OfflineUserAuthenticateAndGetDataWrapper()
        wrapper.setClientUser(getUserForAuth(loginData!!))
        val productIds: MutableList<Long> = ArrayList(googleFeatureIds.count())
        // Each feature id must be a decimal number string; for example "1001" becomes 1001L, while
        // a non-numeric id throws NumberFormatException before the task is queued.
        for (productId: String in googleFeatureIds) {
            productIds.add(productId.toLong())
        }
        wrapper.setProductIds(productIds)
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<WorldUserProfile?, OfflineClientAuthAndUserData?>(
                    context!!, callback!!, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver, curApiKey: String,
                ): OfflineClientAuthAndUserData {
                    Log.d(
                        AbstractOfflineServerAccess.TAG, "offlineUserAuthenticateAndGetData(" + loginData
                            .getAccountId() + ")"
                    )
                    return server.offlineUserAuthenticateAndGetData(curApiKey, wrapper).execute()
                }

                // A profile is always returned, never null; on a missing response or auth result
                // it carries only FAILURE and no licenses.
                override fun convertResultData(serverResult: OfflineClientAuthAndUserData?): WorldUserProfile? {
                    val userProfile = WorldUserProfile()
                    if (serverResult == null || serverResult.getAuthResult() == null) {
                        userProfile.setLoginResult(LoginResult.FAILURE)
                        return userProfile
                    }
                    // Unlike authenticateUser there is no !! here, so an unknown id leaves the
                    // login result null instead of throwing.
                    userProfile.setLoginResult(LoginResult.getResultForId(serverResult.getAuthResult().toInt()))
                    userProfile
                        .setCurrentLicenses(
                            OfflineDataTypeMapper.convertLicensesFromServer(
                                serverResult.getCurrentLicenses()
                            )
                        )
                    return userProfile
                }
            })
    }

    /**
     * Asks the server to create a data transfer user id for this app package; the id is passed to
     * the callback as a plain string.
     */
    override fun createDataTransferUser(context: Context?, callback: IDataAccessCallback<String?>?) {
        val appPackageWrapper = OfflineDataTransferAppPackage()
        appPackageWrapper.setAppPackage(context!!.getPackageName())
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<String?, WrappedString?>(
                    context, callback!!, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): WrappedString? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "dataTransferCreateUserId(" + context.getPackageName() + ")"
                    )
                    return server.dataTransferCreateUserId(curApiKey, appPackageWrapper).execute()
                }

                // A missing response yields null, and a response with no result also yields null
                // through getResult.
                override fun convertResultData(serverResult: WrappedString?): String? {
                    if (serverResult == null) {
                        return null
                    }
                    return serverResult.getResult()
                }
            })
    }

    /**
     * Deletes the user on the server, using the same identity rules as authenticateUser.
     */
    override fun deleteUser(
        context: Context?,
        callback: IDataAccessCallback<Boolean>?,
        loginData: WorldLoginData?,
    ) {
        val user = getUserForAuth(loginData!!)
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<Boolean, WrappedBoolean?>(
                    context!!, callback!!, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): WrappedBoolean? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "offlineUserDelete(" + loginData.getAccountId() + ")"
                    )
                    return server.offlineUserDelete(curApiKey, user).execute()
                }

                // Both a missing response and a null result count as false, so false cannot tell
                // "not deleted" apart from "no answer".
                override fun convertResultData(serverResult: WrappedBoolean?): Boolean? {
                    return serverResult?.getResult() ?: false
                }
            })
    }

    /**
     * Fetches the transfer content stored for a user id and creation date, which together are the
     * values that the code check returns.
     */
    override fun downloadDataTransfer(
        context: Context?, callback: IDataAccessCallback<Pair<Int?, ByteArray?>?>?,
        userId: String?,
        creationDate: Long,
    ) {
        val downloadWrapper = OfflineDataTransferDownloadWrapper()
        downloadWrapper.setAppPackage(context!!.getPackageName())
        downloadWrapper.setCreationDate(creationDate)
        downloadWrapper.setUserId(userId)
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<Pair<Int?, ByteArray?>?, OfflineDataTransferDownloadResult?>(
                    context, callback!!, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): OfflineDataTransferDownloadResult? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG, "dataTransferDownload(" + downloadWrapper
                            .getAppPackage() + ", " + downloadWrapper.getCreationDate() + ", " + downloadWrapper
                            .getUserId() + ")"
                    )
                    return server.dataTransferDownload(curApiKey, downloadWrapper).execute()
                }

                // The state is -1 when there is no response. Content is only decoded when the
                // server sent some; for example, a state with no Base64 payload is returned as
                // (state, null).
                override fun convertResultData(serverResult: OfflineDataTransferDownloadResult?): Pair<Int?, ByteArray?>? {
                    if (serverResult == null) {
                        Log.e(AbstractOfflineServerAccess.TAG, "downloadDataTransfer: null")
                        return Pair(-1, null)
                    }
                    val state = serverResult.getState()
                    var content: ByteArray? = null
                    if (serverResult.getContentBase64() != null) {
                        // The standard Base64 decoder rejects malformed or URL-safe input with
                        // IllegalArgumentException.
                        content = Base64.getDecoder().decode(serverResult.getContentBase64())
                    }
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "downloadDataTransfer: " + state + ", " + (if (content == null) -1 else content.size)
                    )
                    return Pair(state, content)
                }
            })
    }

    /**
     * Looks up a download code and returns (state, userId, creationDate), which
     * downloadDataTransfer then needs as its inputs.
     */
    override fun isDataTransferDownloadAvailableForCode(
        context: Context?,
        callback: IDataAccessCallback<Triple<Int, String, Long>>,
        downloadCode: String,
    ) {
        val downloadCheckWrapper = OfflineDataTransferCheckDownloadWrapper()
        downloadCheckWrapper.setAppPackage(context!!.getPackageName())
        downloadCheckWrapper.setDownloadCode(downloadCode)
        // The unchecked cast lets the task deliver Triples with null second and third items, as in
        // the no-response case below, even though the declared callback type has no nulls.
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<Triple<Int, String?, Long?>?, OfflineDataTransferDownloadCheckResult?>(
                    context, callback as IDataAccessCallback<Triple<Int, String?, Long?>?>, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): OfflineDataTransferDownloadCheckResult? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "dataTransferIsDownloadAvailable1(" + downloadCheckWrapper
                            .getAppPackage() + ", " + downloadCheckWrapper.getDownloadCode() + ")"
                    )
                    return server.dataTransferIsDownloadAvailable1(curApiKey, downloadCheckWrapper).execute()
                }

                override fun convertResultData(
                    serverResult: OfflineDataTransferDownloadCheckResult?,
                ): Triple<Int, String?, Long?>? {
                    if (serverResult == null) {
                        Log.e(AbstractOfflineServerAccess.TAG, "isDataTransferDownloadAvailableForCode: null")
                        return Triple(-1, null, null)
                    }
                    val state = serverResult.getState()
                    val userId = serverResult.getUserId()
                    val creationDate = serverResult.getCreationDate()
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "isDataTransferDownloadAvailableForCode: " + state + ", " + userId + ", " + creationDate
                    )
                    return Triple(state, userId, creationDate)
                }
            })
    }

    /**
     * Same check as the code variant but keyed by user id; the result carries no user id, only the
     * state and the creation date.
     */
    override fun isDataTransferDownloadAvailableForUser(
        context: Context?, callback: IDataAccessCallback<Pair<Int?, Long>?>?,
        userId: String?,
    ) {
        val downloadCheckWrapper = OfflineDataTransferCheckDownloadWrapper()
        downloadCheckWrapper.setAppPackage(context!!.getPackageName())
        downloadCheckWrapper.setUserId(userId)
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<Pair<Int, Long?>?, OfflineDataTransferDownloadCheckResult?>(
                    context, callback as IDataAccessCallback<Pair<Int, Long?>?>, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): OfflineDataTransferDownloadCheckResult? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "dataTransferIsDownloadAvailable2(" + downloadCheckWrapper
                            .getAppPackage() + ", " + downloadCheckWrapper.getUserId() + ")"
                    )
                    return server.dataTransferIsDownloadAvailable2(curApiKey, downloadCheckWrapper).execute()
                }

                override fun convertResultData(serverResult: OfflineDataTransferDownloadCheckResult?): Pair<Int, Long?>? {
                    if (serverResult == null) {
                        Log.e(AbstractOfflineServerAccess.TAG, "isDataTransferDownloadAvailableForUser: null")
                        return Pair(-1, null)
                    }
                    // The state is converted to a non-null Int here, unlike the other converters,
                    // which pass it through as it is.
                    val state: Int = serverResult.getState().toInt()
                    val creationDate = serverResult.getCreationDate()
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "isDataTransferDownloadAvailableForUser: " + state + ", " + creationDate
                    )
                    return Pair(state, creationDate)
                }
            })
    }

    /**
     * Asks whether this user may upload now, sending the package name, the subclass's paid flag
     * and the user id; -1 stands for no response.
     */
    override fun isDataTransferUploadAvailable(
        context: Context?, callback: IDataAccessCallback<Int?>?,
        appContext: ICcnfAppContext?, userId: String?,
    ) {
        val uploadCheckWrapper = OfflineDataTransferCheckUploadWrapper()
        uploadCheckWrapper.setAppPackage(context!!.getPackageName())
        uploadCheckWrapper.setIsPaidVersion(isPaidVersion(context, appContext))
        uploadCheckWrapper.setUserId(userId)
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<Int?, WrappedInteger?>(
                    context, callback!!, server, apiKey, false, true
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): WrappedInteger? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG, "dataTransferIsUploadAvailable(" + uploadCheckWrapper
                            .getAppPackage() + ", " + uploadCheckWrapper.getIsPaidVersion() + ", " + uploadCheckWrapper
                            .getUserId() + ")"
                    )
                    return server.dataTransferIsUploadAvailable(curApiKey, uploadCheckWrapper).execute()
                }

                override fun convertResultData(serverResult: WrappedInteger?): Int? {
                    if (serverResult == null) {
                        Log.e(AbstractOfflineServerAccess.TAG, "isDataTransferUploadAvailable: null")
                        return -1
                    }
                    val result: Int? = serverResult.getResult()
                    Log.d(AbstractOfflineServerAccess.TAG, "isDataTransferUploadAvailable: " + result)
                    return result
                }
            })
    }

    /**
     * Uploads the transfer content for a user and returns (state, downloadCode); the code is what
     * isDataTransferDownloadAvailableForCode later takes.
     */
    override fun uploadDataTransfer(
        context: Context?, callback: IDataAccessCallback<Pair<Int?, String?>?>?,
        appContext: ICcnfAppContext?, userId: String?,
        content: ByteArray?,
    ) {
        val uploadWrapper = OfflineDataTransferUploadWrapper()
        uploadWrapper.setAppPackage(context!!.getPackageName())
        uploadWrapper.setIsPaidVersion(isPaidVersion(context, appContext))
        uploadWrapper.setUserId(userId)
        // The content is encoded with the standard Base64 alphabet, which matches the decoder used
        // in downloadDataTransfer; encodeToString needs a non-null array.
        uploadWrapper.setContentBase64(Base64.getEncoder().encodeToString(content))
        // This task passes false for both flags, while the other transfer calls pass false and
        // true.
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<Pair<Int?, String?>?, OfflineDataTransferUploadResult?>(
                    context, callback!!, server, apiKey, false, false
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): OfflineDataTransferUploadResult? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "dataTransferUpload(" + uploadWrapper.getAppPackage() + ", " + uploadWrapper.getIsPaidVersion() + ", " + uploadWrapper
                            .getUserId() + ")"
                    )
                    return server.dataTransferUpload(curApiKey, uploadWrapper).execute()
                }

                override fun convertResultData(serverResult: OfflineDataTransferUploadResult?): Pair<Int?, String?>? {
                    if (serverResult == null) {
                        Log.e(AbstractOfflineServerAccess.TAG, "uploadDataTransfer: null")
                        return Pair(-1, null)
                    }
                    val state = serverResult.getState()
                    val downloadCode = serverResult.getDownloadCode()
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "uploadDataTransfer: " + state + ", " + downloadCode
                    )
                    return Pair(state, downloadCode)
                }
            })
    }

    /**
     * Reports a purchase token and its detail to the server; this task alone passes true as the
     * first flag and false as the second. It needs no login data or package name.
     */
    override fun addInvalidLicenseToken(
        context: Context?, callback: IDataAccessCallback<Boolean>?, purchaseDetail: String?,
        purchaseToken: String?,
    ) {
        val wrapper = OfflineInvalidLicenseAddTokenWrapper()
        wrapper.setPurchaseDetail(purchaseDetail)
        wrapper.setPurchaseToken(purchaseToken)
        scheduler.add(
            object :
                AbstractOfflineServerAccessTask<Boolean, WrappedBoolean?>(
                    context!!, callback!!, server, apiKey, true, false
                ) {
                @Throws(IOException::class)
                override fun fetchData(
                    server: Caloriesofflineserver,
                    curApiKey: String,
                ): WrappedBoolean? {
                    Log.d(
                        AbstractOfflineServerAccess.TAG,
                        "offlineInvalidLicenseAddToken(" + purchaseDetail + ", " + purchaseDetail + ")"
                    )
                    return server.offlineInvalidLicenseAddToken(curApiKey, wrapper).execute()
                }

                // Like deleteUser, a missing response or a null result are both reported as false.
                override fun convertResultData(serverResult: WrappedBoolean?): Boolean? {
                    return serverResult?.getResult() ?: false
                }
            })
    }

    /**
     * Keeps dbLanguage in step with the "dblocale" preference, falling back to the default locale
     * acronym when the value is missing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Android reports a null key when the preferences are cleared, so the locale is read again
        // in that case too; other keys are ignored.
        if (key == null) {
            dbLanguage = AppLocale.getLocaleForAcronym(
                sharedPreferences.getString("dblocale", IPreferencesDefaults.DEFAULT_DB_LOCALE)
            )
        } else if ("dblocale" == key) {
            dbLanguage = AppLocale.getLocaleForAcronym(
                sharedPreferences.getString("dblocale", IPreferencesDefaults.DEFAULT_DB_LOCALE)
            )
        }
    }

    /**
     * The transport and JSON factory are created once and shared by every instance and its client.
     */
    private companion object {
        private const val TAG = "AbstractOfflineServerAccess"
        private val HTTP_TRANSPORT: HttpTransport = AndroidHttp.newCompatibleTransport()
        private val JSON_FACTORY: JsonFactory = AndroidJsonFactory()
    }
}
