/*
 * A messaging platform: TELEGRAM, DISCORD, or the separate ALL constant.
 */
package com.evmero.bot.utils.constants;

public enum MessagingPlatform {

    TELEGRAM,

    DISCORD,

    ALL;

}
