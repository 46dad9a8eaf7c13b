/*
 * Enumerates seven named continents, plus UNKNOWN declared last with ordinal 7.
 */
package org.calnenia.android.common.util;

public enum Continent {
    
    EUROPE, 
    ASIA, 
    AFRICA, 
    AUSTRALIA, 
    NORTH_AMERICA, 
    SOUTH_AMERICA, 
    ANTARCTICA, 
    UNKNOWN;

}
