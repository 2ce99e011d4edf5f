/*
 * Three session roles: ADMIN, MONITOR and SUPPORT.
 */
package com.evmero.bot.utils.constants;

public enum SessionType {

    ADMIN,

    MONITOR,

    SUPPORT;

}
