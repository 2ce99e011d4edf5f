/*
 * The two directions, ascending or descending, for sorting positions.
 */
package com.evmero.bot.utils.constants;

public enum PositionSortDirection {

    ASCENDING,

    DESCENDING;

}
