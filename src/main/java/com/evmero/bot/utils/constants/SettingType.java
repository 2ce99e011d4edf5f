/*
 * Four groups a setting can belong to, declared on one line.
 */
package com.evmero.bot.utils.constants;

public enum SettingType {

    APPLICATION, NOTIFICATIONS, TRACKER, STORAGE;

}
