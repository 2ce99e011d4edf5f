/*
 * Lets admins view and update the application-type settings on the account page. Both handlers
 * redirect non-admin sessions to monitoring, then fill the model's "settings" map from the name
 * and value of each APPLICATION setting in the repository and render includes/account. The POST
 * handler first turns a JSON body into SettingEntity rows and saves them. It then calls
 * AppPropertiesUtil.loadAllDataFromDB before reading the settings again, so the page shows the
 * stored values.
 */
package com.evmero.bot.controllers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.data.utils.GsonHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/user/*")
public class UserController {

    private static final Logger log = LogManager.getLogger(UserController.class);

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private Util util;
    @Autowired
    private PermissionsUtil permissionsUtil;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    /**
     * Renders the account page with the current application settings keyed by name.
     */
    @RequestMapping(path = "/my-account", method = RequestMethod.GET)
    public String account(ModelMap modelMap, HttpServletRequest request) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.redirectUrl(request, "/monitoring");
        }

        List<SettingEntity> allSettings = repositoryService.getSettingsByType(SettingType.APPLICATION);
        Map<String, String> settingEntityMap = new HashMap<>();
        // An exception for one entity is swallowed, so that setting is left out of the map and the
        // page still renders.
        allSettings.forEach(e -> {
            try {
                settingEntityMap.put(e.getName(), e.getValue());
            } catch (Exception ignore) {
            }
        });

        modelMap.put("settings", settingEntityMap);
        return "includes/account";
    }

    @RequestMapping(path = "/my-account", method = RequestMethod.POST)
    public String account(ModelMap modelMap,
                          @RequestBody(required = false) String data,
                          HttpServletRequest request) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.redirectUrl(request, "/monitoring");
        }

        // The body is a JSON object keyed by SettingName constant names. Keys matching no constant
        // are ignored, and a constant missing from the body is not added to the save list.
        JsonObject jsonResponse = GsonHolder.gson().fromJson(data, JsonObject.class);
        List<SettingEntity> toSaveSettings = new ArrayList<>();
        for (SettingName settingName : SettingName.values()) {
            if (jsonResponse.has(settingName.name())) {
                JsonElement element = jsonResponse.get(settingName.name());

                SettingEntity settingEntity = new SettingEntity();
                settingEntity.setName(settingName);
                settingEntity.setType(SettingType.APPLICATION);
                // A JSON null is saved as an empty string, so a key sent as null stores "" rather
                // than being skipped; other values are taken with getAsString.
                if (!element.isJsonNull()) {
                    settingEntity.setValue(element.getAsString());
                } else {
                    settingEntity.setValue("");
                }

                toSaveSettings.add(settingEntity);
            }
        }

        // Saving comes before the AppPropertiesUtil reload and the settings are read back only
        // after both, so the map and the loaded properties reflect this request's writes.
        repositoryService.saveAllSettings(toSaveSettings);
        appPropertiesUtil.loadAllDataFromDB();

        List<SettingEntity> allSettings = repositoryService.getSettingsByType(SettingType.APPLICATION);
        Map<String, String> settingEntityMap = new HashMap<>();
        allSettings.forEach(e -> {
            try {
                settingEntityMap.put(e.getName(), e.getValue());
            } catch (Exception ignore) {
            }
        });

        modelMap.put("settings", settingEntityMap);
        // The success message is added whenever the save and reload return without throwing.
        modelMap.put("success", "Data saved succesfully");

        return "includes/account";
    }
}
