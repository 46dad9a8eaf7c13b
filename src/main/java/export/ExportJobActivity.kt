/*
 * Represents one job activity entry for export: a display date string, the date, a rate id, a mood
 * id and an optional comment. One factory fills it with the NONE rate, the UNKNOWN mood and no
 * comment, and the other copies a stored JobActivity. Value equality and hashing cover all five
 * fields.
 */
package export

import java.util.Date
import org.calnenia.ccnf.common.io.data.JobActivity
import org.calnenia.ccnf.common.io.data.JobActivityRate
import org.calnenia.ccnf.common.io.data.Moods

class ExportJobActivity(
    val dateString: String, override val date: Date?, val jobActivityRateId: Long,
    val moodId: Int,
    val comment: String?
) : DatedEntry {

    override fun getId(): Long = 0

    /**
     * All five fields take part; a null date or comment matches only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ExportJobActivity) {
            return false
        }
        val that: ExportJobActivity = other
        if (this.dateString != that.dateString) {
            return false
        }
        if (this.date != null) {
            if (this.date != that.date) {
                return false
            }
        } else {
            if (that.date != null) {
                return false
            }
        }
        if (this.jobActivityRateId != that.jobActivityRateId) {
            return false
        }
        if (this.moodId != that.moodId) {
            return false
        }
        if (this.comment != null) {
            return this.comment == that.comment
        } else {
            return that.comment == null
        }
    }

    /**
     * Hashes the same five fields as equals, with a null date or comment contributing 0.
     */
    override fun hashCode(): Int {
        var result: Int = this.dateString.hashCode()
        result = 31 * result + (if (this.date != null) this.date.hashCode() else 0)
        result = 31 * result + this.jobActivityRateId.hashCode()
        result = 31 * result + this.moodId.hashCode()
        result = 31 * result + (if (this.comment != null) this.comment.hashCode() else 0)
        return result
    }

    override fun toString(): String {
        return ("ExportJobActivity("
                + "dateString=" + dateString
                + ", date=" + date
                + ", jobActivityRateId=" + jobActivityRateId
                + ", moodId=" + moodId
                + ", comment=" + comment
                + ")")
    }

    companion object FACTORY {

        /**
         * The date string is stored as given and is not derived from date.
         */
        fun createEmpty(date: Date, dateString: String): ExportJobActivity {
            return ExportJobActivity(
                dateString, date,
                JobActivityRate.NONE.getId(),
                Moods.UNKNOWN.getId(), null
            )
        }

        /**
         * The date comes from the JobActivity's own date, while the display string comes from the
         * caller.
         */
        fun createFromJobActivity(
            jobActivity: JobActivity,
            dateString: String
        ): ExportJobActivity {
            return ExportJobActivity(
                dateString, jobActivity.date.toDate(), jobActivity.getJobActivityRateId(),
                jobActivity.getMoodId(), jobActivity.getComment()
            )
        }

    }

}
