/*
 * Five position log kinds: two backups, two processing states, and RESERVED.
 */
package com.evmero.bot.utils.constants;

public enum PositionLogType {

    DCABACKUP,

    PAIRSBACKUP,

    BUYPROCESSING,

    SELLPROCESSING,

    RESERVED;

}
