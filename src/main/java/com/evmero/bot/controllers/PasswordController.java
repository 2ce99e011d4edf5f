/*
 * Serves the login-area password pages: resetting the admin password with the license key, and
 * changing the admin or monitor password from an admin session. A reset checks the license against
 * the configured one, counts failures in static fields shared by every request, and locks further
 * attempts for a growing time. When the configured API base URL contains "admin", the password is
 * reset through ConfigApi on the remote account. Otherwise the value from util.encrypt is saved
 * into the single GeneralDataEntity through RepositoryService. The change endpoints report their
 * outcome through sendError status codes instead of a view.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SessionType;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/login/*")
public class PasswordController {
    /**
     * Static, so the count is shared by all requests and sessions. The shown code does not reset
     * it on a successful reset.
     */
    private static int failedResetPasswordAttempts = 0;
    /**
     * Starts at the class-load time, so isAfter(now) is false at first and no lockout applies.
     */
    private static LocalDateTime resetPasswordTimeout = Util.getDateTime();
    private final RepositoryService repositoryService;
    private final Util util;
    private final PermissionsUtil permissionsUtil;
    private final AppPropertiesUtil appPropertiesUtil;
    private final ConfigApi configApi;

    @Autowired
    public PasswordController(RepositoryService repositoryService, ConfigApi configApi, AppPropertiesUtil appPropertiesUtil, PermissionsUtil permissionsUtil, Util util) {
        this.repositoryService = repositoryService;
        this.configApi = configApi;
        this.util = util;
        this.permissionsUtil = permissionsUtil;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    @RequestMapping(path = {"/setPassword", "/forgotPassword"}, method = RequestMethod.GET)
    public String showFormSetPassword(HttpServletRequest request, ModelMap modelMap) {
        // The same license page is used for both paths, and this flag switches it into reset mode.
        modelMap.addAttribute("resetPassword", true);
        return "setup/license";
    }

    @RequestMapping(path = {"/setPassword", "/forgotPassword"}, method = RequestMethod.POST)
    public String postSetPassword(HttpServletRequest request,
                                  @RequestParam String password,
                                  @RequestParam String passwordConfirm,
                                  @RequestParam String license,
                                  ModelMap modelMap) throws NoSuchAlgorithmException {
        // Keeps only printable ASCII characters (space to tilde) of the configured license, so
        // stray control characters or line breaks in the stored value do not break the comparison.
        String cleanLicense = RegExUtils.removeAll(appPropertiesUtil.getLicense(), "[^ -~]");

        modelMap.addAttribute("resetPassword", true);

        // The lockout is checked before the license, so even a correct key is refused until the
        // timeout passes.
        if(resetPasswordTimeout.isAfter(Util.getDateTime())) {
            String formatedTime = resetPasswordTimeout.format(Util.getDateFormatter());
            modelMap.put("error", String.format(Locale.US, "You have been locked out until %s", formatedTime));

            return "setup/license";
        }

        // The license comparison ignores case.
        if (!StringUtils.equalsIgnoreCase(cleanLicense, license)) {
            failedResetPasswordAttempts++;
            // Every third failure extends the lockout by 5 minutes per completed group of three:
            // failure 3 locks for 5 minutes, failure 6 for 10, failure 9 for 15. Failures in
            // between only increase the count.
            if (failedResetPasswordAttempts % 3 == 0) {
                resetPasswordTimeout = Util.getDateTime().plusMinutes((failedResetPasswordAttempts / 3) * 5);
            }
            modelMap.put("error", "License key mismatch");
        }
        else if (StringUtils.isBlank(password)) {
            modelMap.put("error", "Set a password");
        }
        else if (!password.equals(passwordConfirm)) {
            modelMap.put("error", "Passwords do not match");
        }
        else {
            // A base URL containing "admin" sends the reset to the remote account, keyed by the
            // license the user entered. The user is then redirected to the account login with
            // resetPassword=true.
            if (configApi.getApiBaseUrl().contains("admin")) {
                configApi.resetExchangeAccountPassword(license, util.encrypt(password));
                return "redirect:" + util.redirectUrl(request, "/setup/account/login?resetPassword=true");
            }
            else {
                GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
                generalDataEntity.setPassword(util.encrypt(password));
                repositoryService.saveGeneralData(generalDataEntity);
                // After a local reset, the shared login failure counter and timeout in StaticUtil
                // are cleared so the new password can be used at once.
                StaticUtil.failedAttempts = 0;
                StaticUtil.timeout = Util.getDateTime();
                return "redirect:" + util.redirectUrl(request, "/");
            }
        }

        // Reached for every validation error. The page is shown again with the error and with
        // resetPassword still set.
        return "setup/license";
    }

    @RequestMapping(path = "/changePassword", method = RequestMethod.GET)
    public String showFormChangePassword(HttpServletRequest request, ModelMap modelMap) {
        SessionType sessionType = StaticUtil.getSessionType(request);
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

        // Non-admins, and setups with no admin password stored yet, are redirected to the root
        // instead of seeing the form.
        if (!permissionsUtil.isAdmin(sessionType) || StringUtils.isBlank(generalDataEntity.getPassword())) {
            return "redirect:" + util.redirectUrl(request, "/");
        } else {
            String passwordHashMonitor = generalDataEntity.getMonitorPassword();
            // The monitor button label is set only when a monitor password already exists.
            if (StringUtils.isNotBlank(passwordHashMonitor)) {
                modelMap.put("buttonLabelMonitor", " Change Password for Monitor ");
            }

            return "changePassword";
        }

    }

    @ResponseBody
    @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = {"saveAdmin"})
    public void postChangePassAdmin(HttpServletResponse response,
                                    HttpServletRequest request,
                                    @RequestParam(defaultValue = "") String password,
                                    @RequestParam(defaultValue = "") String passwordConfirm,
                                    @RequestParam(defaultValue = "") String passwordOld) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);

        if(!permissionsUtil.isAdmin(sessionType)) {
            // Refusals and validation errors are all sent as status 304 with the message.
            response.sendError(304, "You are not allowed to change this password");
            return;
        }

        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        String passwordHash = generalDataEntity.getPassword();

        if (StringUtils.isBlank(password)) {
            String error = "Please enter a password";
            response.sendError(304, error);
        } else if (!password.equals(passwordConfirm)) {
            String error = "Entered passwords do not match";
            response.sendError(304, error);
        } else if (!util.encrypt(passwordOld).equals(passwordHash)) {
            String error = "Old password mismatch";
            response.sendError(304, error);
        } else if (StringUtils.isBlank(passwordHash)) {
            String error = "What you trying to do? Stop that!";
            response.sendError(304, error);
        } else if (configApi.getApiBaseUrl().contains("admin")) {
            String error = "You are not allowed to change password like this. Logout and click forgot password!";
            response.sendError(304, error);
        } else {

            generalDataEntity.setPassword(util.encrypt(password));
            repositoryService.saveGeneralData(generalDataEntity);
            String info = "New Admin Password Set!";
            // Success is signalled by sendError with 204 and the info text, and the caller has to
            // treat that code as success.
            response.sendError(204, info);
        }
    }

    @ResponseBody
    @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = {"saveMonitor"})
    public void postChangePassMon(HttpServletResponse response,
                                  HttpServletRequest request,
                                  @RequestParam(defaultValue = "") String password,
                                  @RequestParam(defaultValue = "") String passwordConfirm) throws Exception {
        SessionType sessionType = StaticUtil.getSessionType(request);

        if(!permissionsUtil.isAdmin(sessionType)) {
            response.sendError(304, "You are not allowed to change this password");
            return;
        }

        // The monitor password needs no old-password check, only an admin session and two
        // matching, non-blank entries.
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

        if (StringUtils.isBlank(password)) {
            String error = "Please enter a password";
            response.sendError(304, error);
        } else if (!password.equals(passwordConfirm)) {
            String error = "Entered passwords do not match";
            response.sendError(304, error);
        } else {

            generalDataEntity.setMonitorPassword(util.encrypt(password));
            repositoryService.saveGeneralData(generalDataEntity);
            String info = "New Monitor Password Set!";
            response.sendError(204, info);
        }
    }
}
