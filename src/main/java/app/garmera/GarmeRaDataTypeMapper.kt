/*
 * Converts Health Connect read responses into the app's Training and BodyWeight objects.
 * toTrainings first indexes active-calorie and distance records by source package and start time.
 * It then builds one Training per exercise session, joined to those values. Next,
 * deduplicateTrainings merges sessions that share a start time or overlap, across or within
 * sources: preferFirstTraining picks the winner and mergeTrainingInto fills its gaps.
 * toBodyWeights indexes body fat by the same key type used for weights and attaches it to them.
 * Records with a non-positive time or value are logged to the optional BufferLog and skipped, and
 * null or empty responses give empty results.
 */
package app.garmera

import java.time.Instant
import java.time.ZoneOffset
import java.util.Date

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse

import org.calnenia.android.common.util.DateNoMilliseconds
import org.calnenia.android.common.util.DateNoTime
import org.calnenia.android.common.util.DateUtil
import org.calnenia.android.common.util.bufferlog.BufferLog
import org.calnenia.ccnf.common.context.ICcnfAppContext
import org.calnenia.ccnf.common.io.data.BodyWeight
import org.calnenia.ccnf.common.io.data.SecondaryServerSource
import org.calnenia.ccnf.common.io.data.SecondaryServerStatus
import org.calnenia.ccnf.common.io.data.Training

internal object GarmeRaDataTypeMapper {

    /**
     * Both branches hand DateNoMilliseconds the instant's epoch milliseconds; the offset branch
     * gets them by way of an OffsetDateTime.
     */
    private fun Instant.toDateNoMilliseconds(fixedZoneOffset: ZoneOffset?): DateNoMilliseconds =
        if (fixedZoneOffset == null)
            DateNoMilliseconds(this.toEpochMilli())
        else {
            val dateTime = this.atOffset(fixedZoneOffset)
            DateNoMilliseconds(dateTime.toInstant().toEpochMilli())
        }

    /**
     * Same conversion as toDateNoMilliseconds but wrapped in DateNoTime. mapBodyFat and
     * toBodyWeights use its getTime() as the map key, so a weight and a body fat value match only
     * when those keys are equal.
     */
    private fun Instant.toDateNoTime(fixedZoneOffset: ZoneOffset?): DateNoTime =
        DateNoTime(
            (if (fixedZoneOffset == null)
                this.toEpochMilli()
            else
                this.atOffset(fixedZoneOffset).toInstant().toEpochMilli()
                    )
        )

    /**
     * Groups values by the origin string from metadata.dataOrigin.packageName, then by start time. Records with time
     * <= 0 or a value <= 0.0 are dropped. For a repeated source and start time the first record is
     * kept and later ones are only logged. A null or empty response yields an empty map, never
     * null.
     */
    private fun mapActiveCalories(
        activeCaloriesBurnedRecordsResponse: ReadRecordsResponse<ActiveCaloriesBurnedRecord>?,
        log: BufferLog?
    ): Map<String, MutableMap<Long, Double>> {

        val data = mutableMapOf<String, MutableMap<Long, Double>>()

        // Elvis binds tighter than ==, so this reads (size ?: 0) == 0. It is true for a null
        // response, null records or an empty list.
        if (activeCaloriesBurnedRecordsResponse?.records?.size ?: 0 == 0) {
            log?.log("GarmeRaDataTypeMapper: no active calories burned values found")
            return data
        }

        // The early return above guarantees that the response is non-null here.
        val activeCaloriesBurnedRecords = activeCaloriesBurnedRecordsResponse!!.records

        for (activeCaloriesBurnedRecord in activeCaloriesBurnedRecords) {
            val entryTime = activeCaloriesBurnedRecord.startTime
            val entryTimezoneOffset = activeCaloriesBurnedRecord.startZoneOffset
            val entryActiveCaloriesBurned = activeCaloriesBurnedRecord.energy
            val entrySource: String = activeCaloriesBurnedRecord.metadata.dataOrigin.packageName
            val entryStartDate = entryTime.toDateNoMilliseconds(entryTimezoneOffset)
            val energyKcal =
                entryActiveCaloriesBurned.inKilocalories
            if (entryStartDate.getTime() <= 0L || energyKcal <= 0.0) {
                log?.log("GarmeRaDataTypeMapper: ActiveCaloriesBurnedRecord, date = $entryStartDate, time = ${entryStartDate.getTime()}")
                log?.log("  energyKcal = $energyKcal, dataOrigin = $entrySource")
                log?.log("  excluded, entryStartDate.getTime() <= 0 || energyKcal <= 0.0")
                continue
            }
            // A source gets a map only once one of its records passes the filter, so toTrainings'
            // lookup by source can return null.
            val dataForSource = data.computeIfAbsent(entrySource) { _ -> mutableMapOf() }
            if (dataForSource.containsKey(entryStartDate.getTime())) {
                log?.log("GarmeRaDataTypeMapper: ActiveCaloriesBurnedRecord, date = $entryStartDate, time = ${entryStartDate.getTime()}")
                log?.log("  energyKcal = $energyKcal, dataOrigin = $entrySource")
                log?.log("  collision on time, ignoring entry")
            } else
                dataForSource[entryStartDate.getTime()] = energyKcal
        }

        return data
    }

    /**
     * Indexes body fat percentages by each record's DateNoTime key, ignoring the source. A record
     * is skipped when its key is non-positive, its percentage is non-positive, or an earlier
     * record already holds the key, so the first value per key wins. For example, two records with
     * the same key holding 20.1 then 19.8 keep 20.1. Null or empty input gives an empty map.
     */
    private fun mapBodyFat(
        bodyFatRecordsResponse: ReadRecordsResponse<BodyFatRecord>?,
        log: BufferLog?
    ): Map<Long, Double> {
        val data = mutableMapOf<Long, Double>()

        if (bodyFatRecordsResponse?.records?.size ?: 0 == 0) {
            log?.log("GarmeRaDataTypeMapper: no body fat values found")
            return data
        }

        val bodyFatRecords = bodyFatRecordsResponse!!.records

        for (bodyFatRecord in bodyFatRecords) {
            val entryTime = bodyFatRecord.time
            val entryTimezoneOffset = bodyFatRecord.zoneOffset
            val entryBodyFat = bodyFatRecord.percentage
            val entryDate = entryTime.toDateNoTime(entryTimezoneOffset)
            val bodyFat = entryBodyFat.value
            if (entryDate.getTime() <= 0L || bodyFat <= 0.0 || data.containsKey(entryDate.getTime())) {
                log?.log("GarmeRaDataTypeMapper: BodyFatRecord, date = $entryDate, time = ${entryDate.getTime()}, bodyFat = $bodyFat")
                log?.log("  collision on time, ignoring entry")
                continue
            }
            data[entryDate.getTime()] = bodyFat
        }

        return data
    }

    /**
     * Same grouping and filtering as mapActiveCalories, but for DistanceRecord values in
     * kilometres: grouped per source package, keyed by start-time milliseconds, keeping the first
     * record per key and dropping non-positive times or distances.
     */
    private fun mapDistances(
        distanceRecordsResponse: ReadRecordsResponse<DistanceRecord>?,
        log: BufferLog?
    ): Map<String, MutableMap<Long, Double>> {

        val data = mutableMapOf<String, MutableMap<Long, Double>>()

        if (distanceRecordsResponse?.records?.size ?: 0 == 0) {
            log?.log("GarmeRaDataTypeMapper: no distance values found")
            return data
        }

        val distanceRecords = distanceRecordsResponse!!.records

        for (distanceRecord in distanceRecords) {
            val entryTime = distanceRecord.startTime
            val entryTimezoneOffset = distanceRecord.startZoneOffset
            val entryDistance = distanceRecord.distance
            val entrySource: String = distanceRecord.metadata.dataOrigin.packageName
            val entryStartDate = entryTime.toDateNoMilliseconds(entryTimezoneOffset)
            val distanceKm =
                entryDistance.inKilometers
            if (entryStartDate.getTime() <= 0L || distanceKm <= 0.0) {
                log?.log("GarmeRaDataTypeMapper: DistanceRecord, date = $entryStartDate, time = ${entryStartDate.getTime()}")
                log?.log("  distanceKm = $distanceKm, dataOrigin = $entrySource")
                log?.log("  excluded, entryStartDate.getTime() <= 0 || distanceKm <= 0.0")
                continue
            }
            val dataForSource = data.computeIfAbsent(entrySource) { _ -> mutableMapOf() }
            if (dataForSource.containsKey(entryStartDate.getTime())) {
                log?.log("GarmeRaDataTypeMapper: DistanceRecord, date = $entryStartDate, time = ${entryStartDate.getTime()}")
                log?.log("  distanceKm = $distanceKm, dataOrigin = $entrySource")
                log?.log("  collision on time, ignoring entry")
            } else
                dataForSource[entryStartDate.getTime()] = distanceKm
        }

        return data
    }

    /**
     * Searches every source, in map iteration order, for the first training that
     * DateUtil.isOverlapping reports as overlapping the given start and duration. The duration is
     * in minutes, as toTrainings sets Training.duration. It removes that training from its source
     * map and returns it with its source; Pair(null, null) means no overlapping training is left.
     */
    private fun findOverlappingTraining(
        dataSet: MutableMap<String, MutableMap<Long, Training>>,
        entryStartDate: Long,
        duration: Int
    ): Pair<String?, Training?> {
        for ((source, dataForSource) in dataSet) {
            for ((date, training) in dataForSource) {
                if (DateUtil.isOverlapping(
                        Date(entryStartDate),
                        duration,
                        Date(date),
                        training.duration
                    )
                ) {
                    // Removing inside the loop works only because the function returns right away;
                    // continuing to iterate the LinkedHashMap from mutableMapOf after a removal
                    // would throw ConcurrentModificationException.
                    dataForSource.remove(date)
                    return Pair(source, training)
                }
            }
        }
        return Pair(null, null)
    }

    /**
     * Looks in every source for a training with exactly the same start-time key, removes the first
     * match and returns it with its source, or Pair(null, null) if there is none.
     */
    private fun findDuplicateTraining(
        dataSet: MutableMap<String, MutableMap<Long, Training>>,
        entryStartDate: Long
    ): Pair<String?, Training?> {
        for ((source, dataForSource) in dataSet) {
            val duplicateTraining = dataForSource.remove(entryStartDate)
            if (duplicateTraining != null)
                return Pair(source, duplicateTraining)
        }
        return Pair(null, null)
    }

    /**
     * Only this exact package string counts; preferFirstTraining ranks trainings from it below
     * those from any other source.
     */
    private fun isGoogleFitApp(source: String) = "com.google.android.apps.fitness" == source

    /**
     * Copies into targetTraining only what improves it: a positive distance or kcal larger than
     * the target's, and a non-blank comment when the target's is null or blank. sourceTraining is
     * left unchanged. Example: target distance 0.0 and kcal 250 with source distance 5.2 and kcal
     * 200 give a target of distance 5.2 and kcal 250.
     */
    private fun mergeTrainingInto(
        targetTraining: Training,
        sourceTraining: Training,
        log: BufferLog?
    ) {
        if (sourceTraining.distance > 0.0
            && sourceTraining.distance > targetTraining.distance
        ) {
            log?.log("  overwriting distance ${targetTraining.distance} with ${sourceTraining.distance}")
            targetTraining.distance = sourceTraining.distance
        }
        if (sourceTraining.individualKcal > 0.0
            && sourceTraining.individualKcal > targetTraining.individualKcal
        ) {
            log?.log("  overwriting individualKcal ${targetTraining.individualKcal} with ${sourceTraining.individualKcal}")
            targetTraining.individualKcal = sourceTraining.individualKcal
        }
        if (!sourceTraining.comment.isNullOrBlank() && targetTraining.comment.isNullOrBlank()) {
            log?.log("  overwriting comment ${targetTraining.comment} with ${sourceTraining.comment}")
            targetTraining.comment = sourceTraining.comment
        }
    }

    /**
     * Returns true if the first training should survive, testing rules in order: a non-Google Fit
     * source beats Google Fit, then the longer duration wins, then the larger distance if both are
     * positive and differ, then the larger kcal under the same condition, and finally the earlier
     * or equal date. Example: both from other apps, durations 40 and 40, distances 5.0 and 6.0
     * gives false, so the second wins.
     */
    private fun preferFirstTraining(
        firstSource: String,
        firstTraining: Training,
        secondSource: String,
        secondTraining: Training
    ): Boolean {
        when {
            !isGoogleFitApp(firstSource) && isGoogleFitApp(secondSource) -> return true
            isGoogleFitApp(firstSource) && !isGoogleFitApp(secondSource) -> return false
            firstTraining.duration != secondTraining.duration -> return (firstTraining.duration > secondTraining.duration)
            firstTraining.distance > 0.0 && secondTraining.distance > 0.0 && (firstTraining.distance != secondTraining.distance) -> return (firstTraining.distance > secondTraining.distance)
            firstTraining.individualKcal > 0.0 && secondTraining.individualKcal > 0.0 && (firstTraining.individualKcal != secondTraining.individualKcal) -> return (firstTraining.individualKcal > secondTraining.individualKcal)
            else -> {
                // otherwise the earlier (or equally early) training wins
                return firstTraining.date.getTime() <= secondTraining.date.getTime()
            }
        }
    }

    /**
     * Drains the source-keyed maps into a flat list, consuming dataSet. It takes the first
     * remaining training of the first source and removes it. It then absorbs every training with
     * the same start key and after that every overlapping one, keeping one winner per clash and
     * merging the loser's extra data into it. Each pass removes at least one entry and empty
     * source maps are dropped, so the loops end. The result follows source insertion order, then
     * insertion order within each source map.
     */
    private fun deduplicateTrainings(
        dataSet: MutableMap<String, MutableMap<Long, Training>>,
        log: BufferLog?
    ): List<Training> {
        val result = mutableListOf<Training>()
        while (!dataSet.isEmpty()) {
            val firstEntry = dataSet.entries.first()
            val source = firstEntry.key
            val dataForSource = firstEntry.value
            // A source is removed only once its map is empty, so its remaining trainings stay
            // visible to the duplicate and overlap searches while it is being drained.
            if (dataForSource.isEmpty()) {
                dataSet.remove(source)
                continue
            }
            while (dataForSource.isNotEmpty()) {
                val firstTrainingEntry = dataForSource.entries.first()
                val entryStartDate = firstTrainingEntry.key
                var trainingToProcess = firstTrainingEntry.value
                // Removed before searching because findDuplicateTraining and
                // findOverlappingTraining also scan this source's map and must not return the
                // training being processed.
                dataForSource.remove(entryStartDate)
                log?.log("GarmeRaDataTypeMapper: Checking training for duplicates: sportId = ${trainingToProcess.sportId}")
                log?.log("  duration = ${trainingToProcess.duration}, individualKcal = ${trainingToProcess.individualKcal}")
                log?.log("  distance = ${trainingToProcess.distance}, date = ${trainingToProcess.date}")
                log?.log("  comment = ${trainingToProcess.comment}, secServerSource = ${trainingToProcess.secondaryServerSource}")
                // Exact-start duplicates are resolved before overlaps. Each round removes the
                // found training from dataSet, so the loop stops once no source holds the key.
                while (true) {
                    val (otherSource, otherTraining) = findDuplicateTraining(dataSet, entryStartDate)
                    if (otherSource == null || otherTraining == null)
                        break

                    log?.log("GarmeRaDataTypeMapper: Found duplicate training: sportId = ${otherTraining.sportId}")
                    log?.log("  duration = ${otherTraining.duration}, individualKcal = ${otherTraining.individualKcal}")
                    log?.log("  distance = ${otherTraining.distance}, date = ${otherTraining.date}")
                    log?.log("  comment = ${otherTraining.comment}, secServerSource = ${otherTraining.secondaryServerSource}")

                    val preferFirst = preferFirstTraining(
                        source, trainingToProcess,
                        otherSource, otherTraining
                    )
                    if (preferFirst) {
                        log?.log("  prefer first training, dropping second training")
                        mergeTrainingInto(trainingToProcess, otherTraining, log)
                        // keep the original trainingToProcess
                    } else {
                        log?.log("  prefer second training, dropping first training")
                        mergeTrainingInto(otherTraining, trainingToProcess, log)
                        // The winner becomes the training compared against any further match and
                        // the one added to the result.
                        trainingToProcess = otherTraining
                    }
                }
                // The overlap search uses the original start key with the current winner's
                // duration, so replacing trainingToProcess can change the window checked.
                while (true) {
                    val (otherSource, otherTraining) = findOverlappingTraining(
                        dataSet, entryStartDate, trainingToProcess.duration
                    )
                    if (otherSource == null || otherTraining == null)
                        break

                    log?.log("GarmeRaDataTypeMapper: Found overlapping training: sportId = ${otherTraining.sportId}")
                    log?.log("  duration = ${otherTraining.duration}, individualKcal = ${otherTraining.individualKcal}")
                    log?.log("  distance = ${otherTraining.distance}, date = ${otherTraining.date}")
                    log?.log("  comment = ${otherTraining.comment}, secServerSource = ${otherTraining.secondaryServerSource}")

                    val preferFirst = preferFirstTraining(
                        source, trainingToProcess,
                        otherSource, otherTraining
                    )
                    if (preferFirst) {
                        log?.log("  prefer first training, dropping second training")
                        mergeTrainingInto(trainingToProcess, otherTraining, log)
                        // keep the original trainingToProcess
                    } else {
                        log?.log("  prefer second training, dropping first training")
                        mergeTrainingInto(otherTraining, trainingToProcess, log)
                        trainingToProcess = otherTraining
                    }
                }
                // Only the winner reaches the result; every absorbed training has already been
                // removed from dataSet.
                result.add(trainingToProcess)
            }
        }
        return result
    }

    /**
     * Builds deduplicated Training objects from exercise sessions. Calories and distance are
     * attached only from records of the same source package whose start time in milliseconds
     * equals the session start. ignoreTrainingsWithoutEnergy drops sessions left without usable
     * calories. subtractBasalKcal, together with a positive basalKcalPerHour, removes the basal
     * share for the session's minutes from its calories.
     */
    @Suppress("NAME_SHADOWING")
    fun toTrainings(
        appContext: ICcnfAppContext,
        readResult: GarmeRaTrainingsReadRecordsResponses,
        ignoreTrainingsWithoutEnergy: Boolean,
        subtractBasalKcal: Boolean, basalKcalPerHour: Double,
        log: BufferLog?
    ): List<Training> {
        // Without sessions there is nothing to attach calories or distance to, so those responses
        // are not even mapped.
        if (readResult.exerciseSessionRecords?.records?.size ?: 0 == 0) {
            log?.log("GarmeRaDataTypeMapper: no exercise session records found")
            return listOf<Training>()
        }

        val activeCaloriesBurnedRecordsMap = mapActiveCalories(
            readResult.activeCaloriesBurnedRecords,
            log
        )
        val distanceRecordsMap = mapDistances(
            readResult.distanceRecords,
            log
        )

        val result = mutableMapOf<String, MutableMap<Long, Training>>()

        val exerciseSessionRecords = readResult.exerciseSessionRecords!!.records

        for (exerciseSessionRecord in exerciseSessionRecords) {
            val entryStartTime = exerciseSessionRecord.startTime
            val entryStartTimezoneOffset = exerciseSessionRecord.startZoneOffset
            val entryEndTime = exerciseSessionRecord.endTime
            val entryEndTimezoneOffset = exerciseSessionRecord.endZoneOffset
            val entryExerciseType = exerciseSessionRecord.exerciseType
            var entryTitle: String? = exerciseSessionRecord.title
            val entrySource: String = exerciseSessionRecord.metadata.dataOrigin.packageName

            val entryStartDate = entryStartTime.toDateNoMilliseconds(entryStartTimezoneOffset)
            val entryEndDate = entryEndTime.toDateNoMilliseconds(entryEndTimezoneOffset)

            // Whole minutes, truncated: 89 seconds gives 1, and anything under 60 seconds gives 0,
            // which is excluded below.
            val durationMinutes = ((entryEndDate.getTime() - entryStartDate.getTime()) / 60000L).toInt()
            val internalSportId = SportMapper.mapSportType(appContext, entryExerciseType)

            val activeCaloriesBurnedMapForCurrentSource =
                activeCaloriesBurnedRecordsMap[entrySource]
            // Null when this source has no calorie record starting at exactly this millisecond.
            var caloriesKcal: Double? =
                activeCaloriesBurnedMapForCurrentSource?.get(entryStartDate.getTime())
            val distanceRecordsMapForCurrentSource =
                distanceRecordsMap[entrySource]
            val distanceKm: Double? =
                distanceRecordsMapForCurrentSource?.get(entryStartDate.getTime())

            log?.log("GarmeRaDataTypeMapper: ExerciseSessionRecord, startDate = $entryStartDate, time = ${entryStartDate.getTime()}")
            log?.log("  durationMinutes = $durationMinutes, exerciseType = $entryExerciseType, title = $entryTitle")
            log?.log("  dataOrigin = $entrySource, internalSportId = $internalSportId, ")
            log?.log("  activeCaloriesKcal = $caloriesKcal, distanceKm = $distanceKm")

            // Values of 0.5 kcal or less count as missing. Example: 300 kcal over 45 minutes with
            // 60 kcal per hour basal gives 300 - 45 = 255; a result of 0.5 or less becomes null.
            if (caloriesKcal != null && caloriesKcal > 0.5) {
                if (subtractBasalKcal && basalKcalPerHour > 0.0) {
                    val basalKcalForPeriod = (basalKcalPerHour * durationMinutes / 60.0)
                    val corrected = caloriesKcal - basalKcalForPeriod
                    caloriesKcal = if (corrected > 0.5) corrected else null
                }
            } else {
                caloriesKcal = null
            }

            log?.log("  calculated: caloriesKcal = $caloriesKcal")

            // Sessions with a non-positive start, zero or negative minutes, or no usable calories
            // when ignoreTrainingsWithoutEnergy is set are skipped before any Training is built.
            if (entryStartDate.getTime() <= 0L || durationMinutes <= 0 || (caloriesKcal == null && ignoreTrainingsWithoutEnergy)) {
                log?.log("  excluded, entryStartDate.getTime() <= 0 || durationMinutes <= 0 || (caloriesKcal == null && ignoreTrainingsWithoutEnergy)")
                continue
            }

            val newTraining = Training()
            newTraining.setDate(entryStartDate)
            newTraining.sportId = internalSportId
            newTraining.sport = null
            newTraining.duration = durationMinutes
            caloriesKcal?.let { newTraining.individualKcal = it }
            distanceKm?.let { newTraining.distance = it }
            // A null title becomes an empty comment, which mergeTrainingInto treats as blank and
            // may fill from a clashing training.
            if (entryTitle == null)
                entryTitle = ""
            newTraining.comment = entryTitle
            newTraining.secondaryServerStatus = SecondaryServerStatus.GOOGLE_HEALTH_SYNCED
            newTraining.secondaryServerSource = SecondaryServerSource.UNKNOWN

            val dataForSource = result.computeIfAbsent(entrySource) { _ -> mutableMapOf() }

            // Unlike the record mappers, this keeps the last session: a later session from the
            // same source with the same start overwrites the earlier one.
            dataForSource[entryStartDate.getTime()] = newTraining
        }

        return deduplicateTrainings(result, log)
    }

    /**
     * Builds at most one BodyWeight per DateNoTime key from weight records. It attaches the body
     * fat percentage stored under the same key, whichever source recorded it. Null or empty weight
     * input gives an empty list even when body fat exists.
     */
    fun toBodyWeights(
        readResult: Pair<ReadRecordsResponse<WeightRecord>?, ReadRecordsResponse<BodyFatRecord>?>,
        ownSource: SecondaryServerSource,
        log: BufferLog?
    ): List<BodyWeight> {
        if (readResult.first?.records?.size ?: 0 == 0) {
            log?.log("GarmeRaDataTypeMapper: no weight values found")
            return listOf()
        }

        val bodyFatByDate = mapBodyFat(
            readResult.second,
            log
        )

        val result = mutableMapOf<Long, BodyWeight>()

        val weightRecords = readResult.first!!.records

        for (weightRecord in weightRecords) {
            val entryTime = weightRecord.time
            val entryTimezoneOffset = weightRecord.zoneOffset
            val entryWeight = weightRecord.weight
            val entrySource = weightRecord.metadata.dataOrigin.packageName
            val entryDate = entryTime.toDateNoTime(entryTimezoneOffset)
            val weight = entryWeight.inKilograms
            val bodyFat = bodyFatByDate[entryDate.getTime()]
            if (entryDate.getTime() <= 0L || weight <= 0.0) {
                log?.log("GarmeRaDataTypeMapper: WeightRecord, date = $entryDate, time = ${entryDate.getTime()}")
                log?.log("  weight = $weight, packageName = $entrySource")
                log?.log("  excluded, entryDate.getTime() <= 0 || weight <= 0.0")
                continue
            }
            val source = SecondaryServerSource.getSourceForPackageName(entrySource)
            val existingEntry = result[entryDate.getTime()]
            val existingSource: SecondaryServerSource? = existingEntry?.secondaryServerSource
            // A later record for a taken key is skipped when the kept entry's source equals
            // ownSource or the new record's source; otherwise it replaces the kept entry. Example:
            // a key first filled from source A, then a record from B, ends with B's weight unless
            // A is ownSource.
            if (existingEntry != null && (existingSource == ownSource || existingSource == source)) {
                log?.log("GarmeRaDataTypeMapper: WeightRecord, date = $entryDate, time = ${entryDate.getTime()}")
                log?.log("  weight = $weight, packageName = $entrySource, source = ${source.name}")
                log?.log("  collision on time, existingSource == ownSource || existingSource == source")
                continue
            }
            val newBodyWeight = BodyWeight()
            newBodyWeight.setDate(entryDate)
            newBodyWeight.weightKg = weight
            bodyFat?.let { newBodyWeight.bodyFatPercentage = it }
            newBodyWeight.comment = ""
            newBodyWeight.secondaryServerStatus = SecondaryServerStatus.GOOGLE_HEALTH_SYNCED
            newBodyWeight.secondaryServerSource = source
            result[entryDate.getTime()] = newBodyWeight
        }

        // Values keep the order in which each key was first inserted, since replacing a value in
        // the LinkedHashMap from mutableMapOf does not move its key.
        return result.values.toList()
    }
}
