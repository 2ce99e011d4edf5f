/*
 * Answers role and password questions: the three session checks compare the enum by identity, and
 * the password checks treat null, empty or whitespace-only values as unset.
 */
package com.evmero.bot.utils;

import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.utils.constants.SessionType;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PermissionsUtil {

    public boolean isMonitor(SessionType sessionType) {
        return sessionType == SessionType.MONITOR;
    }

    public boolean isAdmin(SessionType sessionType) {
        return sessionType == SessionType.ADMIN;
    }

    public boolean isSupport(SessionType sessionType) {
        return sessionType == SessionType.SUPPORT;
    }

    public boolean isAdminPasswordSet(GeneralDataEntity generalDataEntity) {
        return StringUtils.isNotBlank(generalDataEntity.getPassword());
    }

    public boolean isMonitorPasswordSet(GeneralDataEntity generalDataEntity) {
        return StringUtils.isNotBlank(generalDataEntity.getMonitorPassword());
    }

    /**
     * True when either the admin or the monitor password is set; the entity passed in must not be
     * null.
     */
    public boolean isPasswordSet(GeneralDataEntity generalDataEntity) {
        return isAdminPasswordSet(generalDataEntity) || isMonitorPasswordSet(generalDataEntity);
    }
}
