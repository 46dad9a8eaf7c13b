/*
 * Predicate that accepts only Consumption instances; null and anything else give false.
 */
package app.export

import org.calnenia.ccnf.common.io.data.Consumption

val ConsumptionFilter: (Any?) -> Boolean = { it is Consumption }
