/*
 * Read-only access to credentials: the password hash comes from the repository's general data
 * record, while the token and license are forwarded from AppPropertiesUtil.
 */
package com.evmero.bot.utils;

import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.services.data.RepositoryService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PropertyService {
    private final RepositoryService repositoryService;
    private final AppPropertiesUtil appPropertiesUtil;

    @Autowired
    public PropertyService(
            RepositoryService repositoryService,
            AppPropertiesUtil appPropertiesUtil) {
        this.repositoryService = repositoryService;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    public String loadPasswordHash() {
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

        // With no general data record stored, an empty string is returned instead of null;
        // otherwise the stored value is passed through unchanged.
        if (generalDataEntity == null) {
            return StringUtils.EMPTY;
        }
        return generalDataEntity.getPassword();
    }

    public String getToken() {
        return appPropertiesUtil.getToken();
    }

    public String getLicense() {
        return appPropertiesUtil.getLicense();
    }
}
