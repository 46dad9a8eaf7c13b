/*
 * Holds a mutable step counter status that starts as OFF.
 */
package org.calnenia.ccnf.common.io.prefs

class StepCounterConfig {

    var status: StepCounterStatus = StepCounterStatus.OFF

}
