/*
 * Wraps Health Connect for the app: it checks that the SDK is usable, obtains a client, makes sure
 * read permissions for five record types are granted, and then reads training records and weight
 * and body-fat records over a date range. connect() decides availability on the caller's thread.
 * It then fetches the granted permissions in a process-wide IO coroutine and reports through a
 * ConnectionCallback. When permissions are incomplete and the context is an
 * AbstractDbAccessingActivity, it hands the request to that activity and expects
 * onPermissionsResult to be called afterwards. The client, the granted set and any pending
 * callback are shared singleton state. The read methods only work once connect has stored a
 * client.
 */
package app.garmera

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.calnenia.android.common.R
import org.calnenia.android.common.context.IAppContext
import org.calnenia.android.common.util.DateNoMilliseconds
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.gui.util.AbstractDbAccessingActivity
import org.calnenia.ccnf.common.io.data.SecondaryServerSource

/**
 * Singleton, so every caller shares one client, one granted-permission set and at most one pending
 * callback.
 */
object GarmeRaClient {

    private const val TAG = "GarmeRaClient"

    /**
     * Set only inside connect's coroutine, and only when at least part of the permission check
     * passed. reset() clears it, and so does onPermissionsResult when nothing was granted. The
     * read methods return null while it is null.
     */
    private var healthConnectClient: HealthConnectClient? = null
    /**
     * Read-only access to exercise sessions, active calories, distance, weight and body fat. It is
     * compared with containsAll against the granted set, subtracted from it to report what is
     * missing, and passed to the activity's permission launcher.
     */
    private val requiredPermissions = setOf(
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(BodyFatRecord::class),
    )

    /**
     * Null means not yet fetched, or cleared by connect or reset. An empty set means the fetch
     * threw. isConnected treats null and empty alike.
     */
    private var grantedPermissions: Set<String>? = null
    /**
     * Holds the caller's callback only while a permission request launched by connect is pending.
     * onPermissionsResult fires it once and clears it.
     */
    private var connectionCallback: ConnectionCallback? = null

    /**
     * Both branches yield the instant's epoch milliseconds. Converting to an OffsetDateTime with
     * an offset and back to an Instant denotes the same moment, so the offset does not shift the
     * value.
     */
    private fun Instant.toDateNoMilliseconds(zoneOffset: ZoneOffset?): DateNoMilliseconds {
        val epochMillis = if (zoneOffset == null) this.toEpochMilli() else OffsetDateTime.ofInstant(this, zoneOffset).toInstant().toEpochMilli()
        return (DateNoMilliseconds(epochMillis))
    }

    /**
     * Same conversion as toDateNoMilliseconds, but the epoch milliseconds are wrapped in a
     * DateNoTime.
     */
    private fun Instant.toDateNoTime(zoneOffset: ZoneOffset?): DateNoTime {
        val epochMillis = if (zoneOffset == null) this.toEpochMilli() else OffsetDateTime.ofInstant(this, zoneOffset).toInstant().toEpochMilli()
        return (DateNoTime(epochMillis))
    }

    /**
     * Posts a tappable notification that opens the Health Connect page in the Play Store. Request
     * code 4 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
     * Notification id 4 makes repeated calls replace the earlier notification, and
     * setOnlyAlertOnce stops the replacement from sounding again.
     */
    private fun showInstallNotification(context: Context, appContext: IAppContext) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Restricting the intent to the Play Store package keeps the market URI from being
            // offered to other handlers.
            setPackage("com.android.vending")
            data = Uri.parse("market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding")
            putExtra("overlay", true)
            putExtra("callerId",  context.applicationContext.packageName)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val installIntent = PendingIntent.getActivity(context, 4, intent, flags)
        val builder = NotificationCompat.Builder(context, "CompatIssues")
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(context.getString(R.string.install_health_connect_regular_title, appContext.getAppName(context, true)))
            .setContentText(context.getString(R.string.install_health_connect_regular_text))
            .setContentIntent(installIntent)
            .setSmallIcon(appContext.notificationIconId)
            .setTicker(context.getString(R.string.install_health_connect_regular_ticker))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_RECOMMENDATION)
            .setOnlyAlertOnce(true)
        // Wrapping the builder in InboxStyle makes the expanded view show two extra lines and a
        // summary. build() on the style yields the builder's notification with that layout
        // applied.
        val finalBuilder = NotificationCompat.InboxStyle(
            builder
        ).addLine(context.getString(R.string.install_health_connect_big_line1))
            .addLine(context.getString(R.string.install_health_connect_big_line2))
            .setSummaryText(context.getString(R.string.install_health_connect_big_summary))
        // Only SecurityException is caught. In that case the notification is not shown and only a
        // logcat entry remains; other exceptions propagate to connect's caller.
        try {
            val notification = finalBuilder.build()
            if (notification != null) {
                val notificationManager = NotificationManagerCompat.from(context)
                notificationManager.notify(4, notification)
            }
        } catch (se: SecurityException) {
            Log.e(TAG, "Failed to send notification. This is a known Android bug, sigh.", se)
        }
    }

    /**
     * Writes two lines per record, dated by the record's end time and with energy in kilocalories
     * and the writing app's package. An empty response produces a single notice instead.
     */
    private fun logActiveCaloriesBurned(response: ReadRecordsResponse<ActiveCaloriesBurnedRecord>, log: BufferLog) {
        if (response.records.isEmpty()) {
            log.log("$TAG: No active calories burned records found.")
            return
        }
        for (record in response.records) {
            val endTime = record.endTime
            val endZoneOffset = record.endZoneOffset
            val energy = record.energy
            val dataOrigin = record.metadata.dataOrigin.packageName
            val date = endTime.toDateNoMilliseconds(endZoneOffset)
            val energyKcal = energy.inKilocalories
            log.log("ActiveCaloriesBurnedRecord, date = $date, time = ${date.getTime()}")
            log.log("  energyKcal = $energyKcal, dataOrigin = $dataOrigin")
        }

    }

    /**
     * Writes one line per record, dated via toDateNoTime from the record's single timestamp, with
     * the body-fat percentage value.
     */
    private fun logBodyFat(response: ReadRecordsResponse<BodyFatRecord>, log: BufferLog) {
        if (response.records.isEmpty()) {
            log.log("$TAG: No body fat records found.")
            return
        }
        for (record in response.records) {
            val time  = record.time
            val zoneOffset = record.zoneOffset
            val bodyFat = record.percentage
            val date = time.toDateNoTime(zoneOffset)
            val bodyFatPercent = bodyFat.value
            log.log("BodyFatRecord, date = $date, time = ${date.getTime()}, bodyFat = $bodyFatPercent")
        }

    }

    /**
     * Writes two lines per record, dated by the end time, with distance in kilometres and the
     * writing app's package.
     */
    private fun logDistance(response: ReadRecordsResponse<DistanceRecord>, log: BufferLog) {
        if (response.records.isEmpty()) {
            log.log("$TAG: No distance records found.")
            return
        }
        for (record in response.records) {
            val endTime = record.endTime
            val endZoneOffset = record.endZoneOffset
            val distance = record.distance
            val dataOrigin = record.metadata.dataOrigin.packageName
            val date = endTime.toDateNoMilliseconds(endZoneOffset)
            val distanceKm = distance.inKilometers
            log.log("DistanceRecord, date = $date, time = ${date.getTime()}")
            log.log("  distanceKm = $distanceKm, dataOrigin = $dataOrigin")
        }

    }

    /**
     * Logs each session's start, length in minutes, type, title and source package. The length is
     * derived from the start and end timestamps rather than read from the record.
     */
    private fun logExercise(response: ReadRecordsResponse<ExerciseSessionRecord>, log: BufferLog) {
        if (response.records.isEmpty()) {
            log.log("$TAG: No exercise session records found.")
            return
        }
        for (record in response.records) {
            val startTime = record.startTime
            val startZoneOffset = record.startZoneOffset
            val endTime = record.endTime
            val endZoneOffset = record.endZoneOffset
            val exerciseType = record.exerciseType
            val title = record.title
            val dataOrigin = record.metadata.dataOrigin.packageName
            val date = startTime.toDateNoMilliseconds(startZoneOffset)
            val endDate = endTime.toDateNoMilliseconds(endZoneOffset)
            // The difference in milliseconds is divided as a Long and truncated before toInt. For
            // example, a session of 45 min 59 s (2,759,000 ms) is logged as 45 minutes.
            val durationMinutes = ((endDate.getTime() - date.getTime()) / 60000).toInt()
            log.log("ExerciseSessionRecord, startDate = $date, time = ${date.getTime()}")
            log.log("  durationMinutes = $durationMinutes, exerciseType = $exerciseType, title = $title")
            log.log("  dataOrigin = $dataOrigin")
        }

    }

    /**
     * Besides the weight in kilograms, it maps the writing app's package name to a
     * SecondaryServerSource and logs that source's name.
     */
    private fun logWeight(response: ReadRecordsResponse<WeightRecord>, log: BufferLog) {
        if (response.records.isEmpty()) {
            log.log("$TAG: No weight records found.")
            return
        }
        for (record in response.records) {
            val time  = record.time
            val zoneOffset = record.zoneOffset
            val weight = record.weight
            val packageName = record.metadata.dataOrigin.packageName
            val date = time.toDateNoTime(zoneOffset)
            val weightKg = weight.inKilograms
            val source = SecondaryServerSource.getSourceForPackageName(packageName)
            log.log("WeightRecord, date = $date, time = ${date.getTime()}")
            log.log("  weight = $weightKg, packageName = $packageName, source = ${source.name}")
        }

    }

    /**
     * Used only for log text. Any status outside the three named constants is shown as "UNKNOWN".
     */
    private fun sdkStatusToString(status: Int): String {
        return when(status) {
            HealthConnectClient.SDK_AVAILABLE -> "SDK_AVAILABLE"
            HealthConnectClient.SDK_UNAVAILABLE -> "SDK_UNAVAILABLE"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED"
            else -> "UNKNOWN"
        }
    }

    /**
     * If already connected, it reports success at once without rechecking the SDK. Otherwise
     * failures for an unusable SDK are reported synchronously, while every other outcome is
     * reported later from the IO coroutine. Callbacks may therefore run on a background thread
     * after connect has returned.
     */
    fun connect(context: Context, appContext: IAppContext, connectionCallback: ConnectionCallback?, log: BufferLog?) {
        if (isConnected()) { // Already connected
            connectionCallback?.connectionSuccessful()
            return
        }
        // This drops any callback left from an earlier pending permission request, so that
        // callback is never invoked. With grantedPermissions null, isConnected stays false until
        // the coroutine stores a new set.
        GarmeRaClient.connectionCallback = null
        grantedPermissions = null
        val status = HealthConnectClient.getSdkStatus(context)
        log?.log("$TAG: HealthConnectClient.getSdkStatus() = ${sdkStatusToString(status)}")
        // The SDK cannot be used on this device, so it fails without offering an install.
        if (status == HealthConnectClient.SDK_UNAVAILABLE) {
            Log.e(TAG, "HealthConnectClient.SDK_UNAVAILABLE")
            connectionCallback?.connectionFailed()
            return
        }
        // The Health Connect provider needs installing or updating, so it offers the Play Store
        // notification before failing. Any other status, normally SDK_AVAILABLE, falls through to
        // creating the client.
        if (status == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
            Log.e(TAG, "HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED")
            showInstallNotification(context, appContext)
            connectionCallback?.connectionFailed()
            return
        }
        val appCtx = context.applicationContext
        // The application context is used so the client does not keep the caller's activity
        // reachable.
        val client = HealthConnectClient.getOrCreate(appCtx)
        // The process lifecycle scope outlives any single activity, so the permission check
        // finishes even if the calling screen goes away.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            try {
                val permissions = client.permissionController.getGrantedPermissions()
                grantedPermissions = permissions
                // A full grant stores the client and reports success directly; no request is
                // shown.
                if (permissions.containsAll(requiredPermissions)) {
                    Log.i(TAG, "Connection to HealthConnectClient successful.")
                    Log.i(TAG, "All Health permissions are granted. (1)")
                    log?.log("$TAG: Connection to HealthConnectClient successful.")
                    log?.log("$TAG: All Health permissions are granted. (1)")
                    healthConnectClient = client
                    connectionCallback?.connectionSuccessful()
                } else {
                    // Client and callback are stored before launching the request, so
                    // onPermissionsResult can find both. The launcher is invoked from this IO
                    // coroutine.
                    if (context is AbstractDbAccessingActivity) {
                        Log.i(TAG, "Connection to HealthConnectClient successful.")
                        Log.i(TAG, "Requesting Health permissions...")
                        log?.log("$TAG: Connection to HealthConnectClient successful.")
                        log?.log("$TAG: Requesting Health permissions...")
                        healthConnectClient = client
                        GarmeRaClient.connectionCallback = connectionCallback
                        context.launchGarmeRaPermissionLauncher(requiredPermissions, log)
                    } else {
                        // Without an activity to ask, a partial grant still counts as connected.
                        // For example, if only weight and body fat are granted, the missing set
                        // lists the other three read permissions.
                        if (permissions.isNotEmpty()) {
                            Log.i(TAG, "Connection to HealthConnectClient successful.")
                            log?.log("$TAG: Connection to HealthConnectClient successful.")
                            healthConnectClient = client
                            val missingPermissions = requiredPermissions - permissions
                            Log.i(TAG, "Granted Health permissions: $permissions")
                            Log.i(TAG, "Missing Health permissions: $missingPermissions")
                            log?.log("$TAG: Granted Health permissions: $permissions")
                            log?.log("$TAG: Missing Health permissions: $missingPermissions")
                            connectionCallback?.connectionSuccessful()
                        } else {
                            Log.e(TAG, "No AbstractDbAccessingActivity, no Health permissions granted. (1)")
                            log?.log("$TAG: No AbstractDbAccessingActivity, no Health permissions granted. (1)")
                            connectionCallback?.connectionFailed()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get granted permissions from HealthConnect", e)
                log?.log("$TAG: Failed to get granted permissions: ${e.message}")
                // An empty set rather than null marks that the check ran and failed. isConnected
                // returns false in both cases.
                grantedPermissions = setOf()
                connectionCallback?.connectionFailed()
                return@launch
            }
        }
    }

    /**
     * Clears all shared state. A pending permission callback is discarded without being invoked,
     * so a later onPermissionsResult only updates the permission set.
     */
    fun reset() {
        connectionCallback = null
        healthConnectClient = null
        grantedPermissions = null
    }

    /**
     * Needs a stored client and at least one granted permission. A partial grant therefore counts
     * as connected.
     */
    fun isConnected(): Boolean {
        return healthConnectClient != null && !grantedPermissions.isNullOrEmpty()
    }

    /**
     * Only SDK_AVAILABLE counts, so a device that needs a provider update reports false here.
     */
    fun isHealthConnectAvailable(context: Context): Boolean {
        val status = HealthConnectClient.getSdkStatus(context)
        return (status == HealthConnectClient.SDK_AVAILABLE)
    }

    /**
     * Expected to receive the activity's permission result after connect stored a callback. Any
     * non-empty grant, even a partial one, keeps the client and reports success. A null or empty
     * grant clears the client and reports failure. In both cases the callback is cleared, so it
     * fires at most once.
     */
    fun onPermissionsResult(permissions: Set<String>?, log: BufferLog?) {
        grantedPermissions = permissions
        if (!permissions.isNullOrEmpty()) {
            if (permissions.containsAll(requiredPermissions)) {
                Log.i(TAG, "All Health permissions are granted. (2)")
                log?.log("$TAG: All Health permissions are granted. (2)")
            } else {
                val missingPermissions = requiredPermissions - permissions
                Log.i(TAG, "Granted Health permissions: $permissions")
                Log.i(TAG, "Missing Health permissions: $missingPermissions")
                log?.log("$TAG: Granted Health permissions: $permissions")
                log?.log("$TAG: Missing Health permissions: $missingPermissions")
            }
            connectionCallback?.connectionSuccessful()
            connectionCallback = null
        } else {
            Log.e(TAG, "No Health permissions granted. (2)")
            log?.log("$TAG: No Health permissions granted. (2)")
            healthConnectClient = null
            connectionCallback?.connectionFailed()
            connectionCallback = null
        }
    }

    /**
     * Reads three record types one after another over the same range. Each read is caught
     * separately, so one failure leaves only that slot null. The method returns null only when no
     * client is stored; the permission set is not checked here.
     */
    internal suspend fun readActivityData(start: DateNoTime, end: DateNoTime, log: BufferLog?): GarmeRaTrainingsReadRecordsResponses? {
        val client = healthConnectClient
        if (client == null) {
            Log.e(TAG, "Not connected, client is null.")
            log?.log("$TAG: Trainings, not connected, client is null.")
            return null
        }
        log?.log("Start date: $start, end date: $end")
        // The range is built with the default time zone. The start keeps start.toDate() as given,
        // and the end is pushed to 23:59:59.999 on end's day, so records on the last day are
        // included. For example, an end day D becomes D 23:59:59.999 local time.
        val calendar = Calendar.getInstance()
        calendar.time = start.toDate()
        val startInstant = calendar.time.toInstant()
        calendar.time = end.toDate()
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        val endInstant = calendar.time.toInstant()
        // A failed exercise read is logged and becomes null instead of aborting the other reads.
        val exerciseResponse: ReadRecordsResponse<ExerciseSessionRecord>? = try {
            client.readRecords<ExerciseSessionRecord>(
                ReadRecordsRequest(
                    ExerciseSessionRecord::class,
                    TimeRangeFilter.between(
                        startInstant,
                        endInstant
                    )
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Reading exercise session values failed", e)
            log?.log("$TAG: Reading exercise session values failed, ${e.message}")
            null
        }
        if (exerciseResponse == null) {
            log?.log("$TAG: exerciseResponse = null")
        } else {
            // Records are only logged when a BufferLog is given; the response is returned either
            // way.
            log?.let { logExercise(exerciseResponse, it) }
        }
        // Active calories use the same range and the same catch-and-null handling as exercise
        // sessions.
        val activeCaloriesBurnedResponse: ReadRecordsResponse<ActiveCaloriesBurnedRecord>? = try {
            client.readRecords(
                ReadRecordsRequest(
                    ActiveCaloriesBurnedRecord::class,
                    TimeRangeFilter.between(
                        startInstant,
                        endInstant
                    )
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Reading active calories burned values failed", e)
            log?.log("$TAG: Reading active calories burned values failed, ${e.message}")
            null
        }
        if (activeCaloriesBurnedResponse == null) {
            log?.log("$TAG: activeCaloriesResponse = null")
        } else {
            log?.let { logActiveCaloriesBurned(activeCaloriesBurnedResponse, it) }
        }
        // Distance uses the same range and handling; it is the last of the three reads.
        val distanceResponse: ReadRecordsResponse<DistanceRecord>? = try {
            client.readRecords(
                ReadRecordsRequest(
                    DistanceRecord::class,
                    TimeRangeFilter.between(
                        startInstant,
                        endInstant
                    )
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Reading distance values failed", e)
            log?.log("$TAG: Reading distance values failed, ${e.message}")
            null
        }
        if (distanceResponse == null) {
            log?.log("$TAG: distanceResponse = null")
        } else {
            log?.let { logDistance(distanceResponse, it) }
        }
        // All three responses are passed on as they are, and any of them may be null.
        return GarmeRaTrainingsReadRecordsResponses(
            exerciseResponse,
            activeCaloriesBurnedResponse,
            distanceResponse
        )
    }

    /**
     * Same flow as readActivityData for weight and body fat. The outer null means no client is
     * stored, and an inner null means that type's read threw.
     */
    suspend fun readWeightAndBodyFat(start: DateNoTime, end: DateNoTime, log: BufferLog?): Pair<ReadRecordsResponse<WeightRecord>?, ReadRecordsResponse<BodyFatRecord>?>? {
        val client = healthConnectClient
        if (client == null) {
            Log.e(TAG, "Not connected, client is null.")
            log?.log("$TAG: Weights, not connected, client is null.")
            return null
        }
        log?.log("Start date: $start, end date: $end")
        // The same end-of-day range in the default time zone as in readActivityData.
        val calendar = Calendar.getInstance()
        calendar.time = start.toDate()
        val startInstant = calendar.time.toInstant()
        calendar.time = end.toDate()
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 59
        calendar[Calendar.MILLISECOND] = 999
        val endInstant = calendar.time.toInstant()
        val weightResponse: ReadRecordsResponse<WeightRecord>? = try {
            client.readRecords<WeightRecord>(
                ReadRecordsRequest(
                    WeightRecord::class,
                    TimeRangeFilter.between(
                        startInstant,
                        endInstant
                    )
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Reading weight values failed", e)
            log?.log("$TAG: Reading weight values failed, ${e.message}")
            null
        }
        if (weightResponse == null) {
            log?.log("$TAG: weightResponse = null")
        } else {
            log?.let { logWeight(weightResponse, it) }
        }
        // A failed weight read does not stop the body-fat read.
        val bodyFatResponse: ReadRecordsResponse<BodyFatRecord>? = try {
            client.readRecords<BodyFatRecord>(
                ReadRecordsRequest(
                    BodyFatRecord::class,
                    TimeRangeFilter.between(
                        startInstant,
                        endInstant
                    )
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Reading body fat values failed", e)
            log?.log("$TAG: Reading body fat values failed, ${e.message}")
            null
        }
        if (bodyFatResponse == null) {
            log?.log("$TAG: bodyFatResponse = null")
        } else {
            log?.let { logBodyFat(bodyFatResponse, it) }
        }
        // The first element is weight and the second is body fat. Either may be null
        // independently.
        return Pair(weightResponse, bodyFatResponse)
    }

}
