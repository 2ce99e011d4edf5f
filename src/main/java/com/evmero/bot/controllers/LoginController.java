/*
 * Serves the login form and checks posted passwords. Each outcome stores an admin, monitor or
 * support SessionType in the session. Repeated failures cause timed lockouts and a message on
 * every messaging platform. Login state is shared through static fields in StaticUtil: the lockout
 * time, the failed-attempt count, the cached license info, the support access code and the
 * doSystemChange flag. The first admin login while that flag is set also rewrites the unique
 * version setting and the app properties.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.PTAssistantApi;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.SettingName;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LoginController {

  private final MessagingService messagingService;
  private final RepositoryService repositoryService;
  private final Util util;
  private final PermissionsUtil permissionsUtil;
  private final AppPropertiesUtil appPropertiesUtil;
  private PTAssistantApi ptAssistantApi;

  /**
   * All collaborators arrive through this constructor and are kept for the controller's lifetime.
   */
  @Autowired
  public LoginController(MessagingService messagingService, RepositoryService repositoryService, PTAssistantApi ptAssistantApi, AppPropertiesUtil appPropertiesUtil, PermissionsUtil permissionsUtil, Util util) {
    this.messagingService = messagingService;
    this.repositoryService = repositoryService;
    this.ptAssistantApi = ptAssistantApi;
    this.appPropertiesUtil = appPropertiesUtil;
    this.permissionsUtil = permissionsUtil;
    this.util = util;
  }

  @RequestMapping(path = "/login", method = RequestMethod.GET)
  public String showForm(HttpServletRequest request, @RequestParam Optional<String> info, ModelMap modelMap) {
    SessionType sessionType = StaticUtil.getSessionType(request);
    // An info request parameter is shown on the form as an error message.
    info.ifPresent(s -> modelMap.put("error", s));
    GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
    // While no admin password is stored, every visit to /login redirects to password setup before
    // any session check.
    if (StringUtils.isBlank(generalDataEntity.getPassword())) {
      return "redirect:" + util.redirectUrl(request, "/login/setPassword");
    }
    // A session already holding any of the three roles skips the form and goes to monitoring.
    if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isMonitor(sessionType) && !permissionsUtil.isSupport(sessionType)) {
      return "login";
    }
    return "redirect:" + util.redirectUrl(request, "/monitoring");
  }

  @RequestMapping(path = "/login", method = RequestMethod.POST)
  public String login(@RequestParam String password, ModelMap modelMap, HttpServletRequest request) throws NoSuchAlgorithmException {
    if (StringUtils.isBlank(password)) {
      modelMap.put("error", "Please provide a password");
      return "login";
    }
    // Any attempt during a lockout is rejected before the password is checked, and it does not add
    // to the failed count.
    if (StaticUtil.timeout.isAfter(Util.getDateTime())) {
      String formatedTime = StaticUtil.timeout.format(Util.getDateFormatter());
      modelMap.put("error", String.format(Locale.US, "You have been locked out until %s", formatedTime));
      return "login";
    }
    LicenseInfo licenseInfo = StaticUtil.licenseInfo;
    GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

    // License info is fetched once and cached in StaticUtil only when it has no error, so a failed
    // lookup is retried on the next login.
    if (licenseInfo == null) {
      licenseInfo = ptAssistantApi.list(appPropertiesUtil.getLicense(), generalDataEntity.getPassword());
      if (StringUtils.isBlank(licenseInfo.getError())) {
        StaticUtil.licenseInfo = licenseInfo;
      }
    }

    String serverPasswordAdmin = generalDataEntity.getPassword();
    String serverPasswordMonitor = generalDataEntity.getMonitorPassword();
    // Support access needs three things: an unexpired code, a non-blank key, and the typed
    // password equal to that key ignoring case.
    boolean supportAccess = StaticUtil.supportAccessCode.getValue().isAfter(Util.getDateTime()) && StringUtils.isNotBlank(StaticUtil.supportAccessCode.getKey()) && StaticUtil.supportAccessCode.getKey().equalsIgnoreCase(password);
    if (Util.getVersion().equals("0.0.0") || StringUtils.equals(serverPasswordAdmin, util.encrypt(password))) {
      doSystemChange();
      request.getSession(true).setAttribute("sessionType", SessionType.ADMIN);
      // changeSessionId gives the logged-in session a new id while keeping the sessionType
      // attribute set just before.
      request.changeSessionId();
      return "redirect:" + util.redirectUrl(request, "/");
    } else if (StringUtils.equals(serverPasswordMonitor, util.encrypt(password))) {
      request.getSession(true).setAttribute("sessionType", SessionType.MONITOR);
      request.changeSessionId();
      return "redirect:" + util.redirectUrl(request, "/");
    } else if (supportAccess) {
      request.getSession(true).setAttribute("sessionType", SessionType.SUPPORT);
      request.changeSessionId();
      return "redirect:" + util.redirectUrl(request, "/");
    }
    // Every third failure sets a lockout that grows by five minutes each time: the 3rd failure
    // locks for 5 minutes, the 6th for 10 and the 9th for 15. The division is an int division done
    // before the long multiplication.
    StaticUtil.failedAttempts++;
    if (StaticUtil.failedAttempts % 3 == 0) {
      StaticUtil.timeout = Util.getDateTime().plusMinutes(StaticUtil.failedAttempts / 3 * 5L);
      // The notice goes to every platform and is sent once per lockout, not on each failed
      // attempt.
      messagingService.sendMessage(MessagingPlatform.ALL, "Did you forget your password? We have received multiple failed login attempts.", false);
    }
    modelMap.put("error", "Incorrect password");
    return "login";
  }

  /**
   * Runs its body only while StaticUtil.doSystemChange is set and clears the flag at the end, so
   * the rewrite happens on the first admin login after the flag is raised. The license, API key,
   * secret and passphrase are read before the unique version changes and are set back after it.
   * All of them are then saved together in saveAllData.
   */
  private void doSystemChange() {
    if (StaticUtil.doSystemChange) {
      String license = appPropertiesUtil.getLicense();
      String apiKey = appPropertiesUtil.getApiKey();
      String apiSecret = appPropertiesUtil.getApiSecret();
      String passphrase = appPropertiesUtil.getPassphrase();
      List<SettingEntity> toUpdate = new ArrayList<>();
      SettingEntity setting = repositoryService.getSettingByName(SettingName.UNIQUE_VERSION);
      // The database setting and the app properties both get StaticUtil.getId() as the unique
      // version.
      setting.setValue(StaticUtil.getId());
      toUpdate.add(setting);
      repositoryService.saveAllSettings(toUpdate);
      appPropertiesUtil.setUniqueVersion(StaticUtil.getId());
      appPropertiesUtil.setLicense(license);
      appPropertiesUtil.setApiKey(apiKey);
      appPropertiesUtil.setApiSecret(apiSecret);
      appPropertiesUtil.setPassphrase(passphrase);
      appPropertiesUtil.saveAllData();
      StaticUtil.doSystemChange = false;
    }
  }
}
