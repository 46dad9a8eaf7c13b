package window.util

import java.math.BigInteger
import java.util.regex.Pattern

/** Representation of a semantic version string. */
class SemanticVersion private constructor(
    /** The major version number of this semantic version. */
    val major: Int,
    /** The minor version number of this semantic version. */
    val minor: Int,
    /** The patch version number of this semantic version. */
    val patch: Int,
    /** The description of this semantic version. */
    private val description: String
) : Comparable<SemanticVersion> {

    /**
     * Each part gets its own 32-bit field, so one comparison orders by major, then minor, then
     * patch. For example, 1.2.3 becomes 2^64 + 2·2^32 + 3. Parts are never negative, so the fields
     * cannot overlap.
     */
    private val bigInteger: BigInteger by lazy {
        BigInteger.valueOf(major.toLong())
            .shiftLeft(32)
            .or(BigInteger.valueOf(minor.toLong()))
            .shiftLeft(32)
            .or(BigInteger.valueOf(patch.toLong()))
    }

    /**
     * The description is ignored, as in equals, so 1.0.0-a and 1.0.0-b compare as 0.
     */
    override fun compareTo(other: SemanticVersion): Int {
        return bigInteger.compareTo(other.bigInteger)
    }

    /** Equality based on version numbers, not on description. */
    override fun equals(other: Any?): Boolean {
        if (other !is SemanticVersion) return false
        return major == other.major && minor == other.minor && patch == other.patch
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    override fun toString(): String {
        // A blank description is left out, so there is no trailing hyphen.
        val descriptionStr = if (description.isNotBlank()) "-$description" else ""
        return "$major.$minor.$patch$descriptionStr"
    }

    companion object {
        private val ZERO = SemanticVersion(0, 0, 0, "")
        val minorVersion = SemanticVersion(0, 1, 0, "")
        private val MAJOR_VERSION = SemanticVersion(1, 0, 0, "")
        private val DEFAULT_VERSION = MAJOR_VERSION

        /**
         * Parses input string looking for major, minor and patch version numbers and an
         * optional description. Returns *null* if the input is null or blank, does not match
         * or lacks one of the version numbers.
         */
        fun parse(input: String?): SemanticVersion? {
            if (input.isNullOrBlank()) return null

            // matches() must cover the whole input, so "1.2" and " 1.2.3" both give null.
            // Everything after the hyphen that follows the patch becomes the description.
            val pattern =
                Pattern.compile(
                    "(\\d+)" + "(?:\\.(\\d+))" + "(?:\\.(\\d+))" + "(?:-(.+))?"
                )
            pattern.matcher(input).let {
                return if (it.matches()) {
                    // A digit group beyond Int range makes toInt throw NumberFormatException
                    // rather than return null.
                    SemanticVersion(
                        major = (it.group(1) ?: return null).toInt(),
                        minor = (it.group(2) ?: return null).toInt(),
                        patch = (it.group(3) ?: return null).toInt(),
                        description = it.group(4) ?: ""
                    )
                } else {
                    null
                }
            }
        }
    }
}
