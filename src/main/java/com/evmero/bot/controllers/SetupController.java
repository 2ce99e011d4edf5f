/*
 * Spring MVC controller for the setup wizard: signing in with a license or account, choosing
 * exchange credentials, picking a trading config and editing application settings. A license or
 * account login stores the encrypted password and license, caches the license lookup in
 * StaticUtil.licenseInfo, marks the session ADMIN and redirects to the exchange step or the
 * account step. The exchange steps check the keys with checkSetupService, write them to
 * appPropertiesUtil, authenticate through configApi when needed, restart the service and set
 * StaticUtil.doConfigSetup. The config step copies a public config or picks a saved one, then
 * clears that flag. Progress between requests lives in static StaticUtil fields, so the exchange
 * and account pages need a prior license or login step to have filled licenseInfo.
 */
package com.evmero.bot.controllers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.models.LicenseType;
import com.evmero.bot.models.PTAssistant.LicenseInfo;
import com.evmero.bot.services.CheckSetupService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.PTAssistantApi;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SessionType;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.data.core.Exchanges;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every handler returns either a view name or "redirect:" plus util.redirectUrl(...). Validation
 * failures put a message under the model key "error" and render the same view again, so the page's
 * other model entries must be filled first.
 */
@Controller
@RequestMapping("/setup/*")
public class SetupController {

  private static final Logger log = LogManager.getLogger(SetupController.class);

  /**
   * Injected collaborators. Handlers write license, port, exchange and credential values through
   * appPropertiesUtil setters and then call saveAllData. The config lists are read through
   * ConfigApi's static accessors.
   */
  @Autowired
  private ConfigApi configApi;
  @Autowired
  private PTAssistantApi ptAssistantApi;
  @Autowired
  private RepositoryService repositoryService;
  @Autowired
  private PermissionsUtil permissionsUtil;
  @Autowired
  private Util util;
  @Autowired
  private AppPropertiesUtil appPropertiesUtil;
  @Autowired
  private CheckSetupService checkSetupService;
  @Autowired
  private EvmeRoService evmeRoService;

  /**
   * A session that already counts as admin goes back to the root page. Every other session gets
   * the sign-up form.
   */
  @RequestMapping(path = "/account/create", method = RequestMethod.GET)
  public String getCreateAccount(HttpServletRequest request) {
    SessionType sessionType = StaticUtil.getSessionType(request);
    if (permissionsUtil.isAdmin(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/");
    }

    return "setup/createAccount";
  }

  /**
   * Checks run in a fixed order: blank password, then mismatch, then the remote call. The remote
   * call receives util.encrypt(password), not the plain text. A successful call redirects to the
   * login page with newAccount=true, which makes that page show the verify-email notice.
   */
  @RequestMapping(path = "/account/create", method = RequestMethod.POST)
  public String postCreateExchangeAccount(HttpServletRequest request,
      @RequestParam String email,
      @RequestParam String password,
      @RequestParam String passwordConfirm,
      ModelMap modelMap) throws NoSuchAlgorithmException {
    // The blank check comes before the equality check, so two empty fields are rejected here
    // rather than passing as a match.
    if (StringUtils.isBlank(password)) {
      modelMap.put("error", "Set a password");
      return "setup/createAccount";
    }

    if (!password.equals(passwordConfirm)) {
      modelMap.put("error", "Passwords do not match");
      return "setup/createAccount";
    }

    // A present Optional means the remote service refused the account. Its text goes to the user
    // unchanged.
    Optional<String> errors = configApi.createExchangeAccount(email, util.encrypt(password));
    if (errors.isPresent()) {
      modelMap.put("error", errors.get());
      return "setup/createAccount";
    } else {

      return "redirect:" + util.redirectUrl(request, "/setup/account/login?newAccount=true");
    }

  }

  /**
   * Both flags come from redirects and write the same "error" key. When both are true, the reset
   * message is written second and is the one shown.
   */
  @RequestMapping(path = "/account/login", method = RequestMethod.GET)
  public String getLoginExchangeAccount(@RequestParam(defaultValue = "false") boolean newAccount,
      @RequestParam(defaultValue = "false") boolean resetPassword,
      ModelMap modelMap) {

    if (newAccount) {
      modelMap.addAttribute("error",
          "Check your email inbox to verify your email address");
    }
    if (resetPassword) {
      modelMap.addAttribute("error", "Check your email inbox to finish password reset");
    }

    return "setup/loginAccount";
  }

  /**
   * Account login. The email is trimmed before the lookup and before it is stored as the license.
   * The lookup gets the encrypted password. After it succeeds, the same persistence as the license
   * step runs, but the redirect goes to account selection.
   */
  @RequestMapping(path = "/account/login", method = RequestMethod.POST)
  public String postLoginExchangeAccount(HttpServletRequest request,
      @RequestParam String email,
      @RequestParam String password,
      ModelMap modelMap) throws NoSuchAlgorithmException {


    String cleanEmail = StringUtils.trim(email);
    LicenseInfo licenseInfo = ptAssistantApi.list(cleanEmail, util.encrypt(password));
    // An error reported by the lookup is checked before the account count and takes priority over
    // it.
    if (StringUtils.isNotBlank(licenseInfo.getError())) {
      modelMap.put("error", licenseInfo.getError());
      return "setup/loginAccount";
    }
    // With zero accounts the selection page would have nothing to offer, so setup stops here.
    if (licenseInfo.getAccounts().size() == 0) {
      modelMap.put("error", "You do not have any active accounts");
      return "setup/loginAccount";
    }

    // The stored password is the encrypted form, the same value sent to the lookup.
    GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
    generalDataEntity.setPassword(util.encrypt(password));
    repositoryService.saveGeneralData(generalDataEntity);

    // The startup port is copied only when it is positive and either no port is saved yet (0) or a
    // manager token is set. Example: StaticUtil.port 8080 and saved port 9000 with a blank token
    // keeps 9000. With a token set, it becomes 8080.
    if (StaticUtil.port > 0
        && (appPropertiesUtil.getPort() == 0 || StringUtils.isNotBlank(StaticUtil.managerToken))) {
      appPropertiesUtil.setPort(StaticUtil.port);
    }

    appPropertiesUtil.setLicense(cleanEmail);
    appPropertiesUtil.saveAllData();

    // licenseInfo is cached for the whole process because later requests read it: the exchange
    // list and, on the account page, the account ids and encrypted keys. doExchangeSetup marks the
    // next wizard step as pending.
    StaticUtil.doLicenseSetup = false;
    StaticUtil.licenseInfo = licenseInfo;
    StaticUtil.doExchangeSetup = true;

    // The session is promoted to ADMIN so that the admin check on the next page passes.
    request.getSession().setAttribute("sessionType", SessionType.ADMIN);
    return "redirect:" + util.redirectUrl(request, "/setup/account/select");
  }

  /**
   * Monitor sessions are sent to the root page. Everyone else gets the license form.
   */
  @RequestMapping(path = "/license", method = RequestMethod.GET)
  public String step1(HttpServletRequest request) {
    SessionType sessionType = StaticUtil.getSessionType(request);
    if (permissionsUtil.isMonitor(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/");
    }

    return "setup/license";
  }

  /**
   * License sign-up. The license is cleaned once and that same cleaned value is used for the
   * lookup and stored. The lookup runs before the password checks, so an invalid license is
   * reported even when the passwords are also wrong.
   */
  @RequestMapping(path = "/license", method = RequestMethod.POST)
  public String postStep1(HttpServletRequest request,
      @RequestParam String password,
      @RequestParam String passwordConfirm,
      @RequestParam String license,
      ModelMap modelMap) throws NoSuchAlgorithmException {

    String cleanLicense = Util.cleanValue(license);
    LicenseInfo licenseInfo = ptAssistantApi.list(cleanLicense, password);
    if (StringUtils.isNotBlank(licenseInfo.getError())) {
      modelMap.put("error", licenseInfo.getError());
      return "setup/license";
    }

    if (StringUtils.isBlank(password)) {
      modelMap.put("error", "Set a password");
      return "setup/license";
    }

    if (!password.equals(passwordConfirm)) {
      modelMap.put("error", "Passwords do not match");
      return "setup/license";
    }

    // From here the flow matches the account login: encrypted password saved, port rule, license
    // saved, static flags set and session made ADMIN.
    GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
    generalDataEntity.setPassword(util.encrypt(password));
    repositoryService.saveGeneralData(generalDataEntity);

    if (StaticUtil.port > 0
        && (appPropertiesUtil.getPort() == 0 || StringUtils.isNotBlank(StaticUtil.managerToken))) {
      appPropertiesUtil.setPort(StaticUtil.port);
    }

    appPropertiesUtil.setLicense(cleanLicense);
    appPropertiesUtil.saveAllData();

    StaticUtil.doLicenseSetup = false;
    StaticUtil.licenseInfo = licenseInfo;
    StaticUtil.doExchangeSetup = true;

    request.getSession().setAttribute("sessionType", SessionType.ADMIN);
    // This path redirects to manual key entry, not to account selection.
    return "redirect:" + util.redirectUrl(request, "/setup/exchange");
  }


  /**
   * Shows the credential form to admin or support sessions. It needs StaticUtil.licenseInfo to
   * build the list of exchanges the license allows.
   */
  @RequestMapping(path = "/exchange", method = RequestMethod.GET)
  public String step2(HttpServletRequest request, ModelMap modelMap) {
    SessionType sessionType = StaticUtil.getSessionType(request);

    if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/");
    }

    // Without cached license info, the license step is flagged as pending and the user is sent to
    // the root page.
    if (StaticUtil.licenseInfo == null) {
      StaticUtil.doLicenseSetup = true;
      return "redirect:" + util.redirectUrl(request, "/");
    }

    // A license exchange exactly equal to "MULTIEXCHANGE" lists every Exchanges value except
    // EMPTY. Otherwise the license's own exchange is listed, plus the related markets that the
    // case-insensitive checks below add for a few exchange names.
    List<JsonObject> exchangesData = new ArrayList<>();
    if (StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
      for (Exchanges exchange : Exchanges.values()) {
        if (!exchange.equals(Exchanges.EMPTY)) {
          exchangesData.add(StaticUtil.createExchangeData(exchange));
        }
      }
    } else {
      exchangesData.add(
          StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));

      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURESCOIN));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BYBITFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BYBITSPOT));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("KUCOIN")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KUCOINFUTURES));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("KRAKENSPOT")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KRAKENFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KRAKENFUTURESCOIN));
      }
    }

    // Entries are ordered by their JSON "name" property, not by enum order, so every entry from
    // createExchangeData must carry "name".
    exchangesData.sort(Comparator.comparing(e -> e.get("name").getAsString()));
    modelMap.put("exchanges", exchangesData);
    modelMap.put("isTestMode", appPropertiesUtil.isTestMode());
    modelMap.put("isTestNet", appPropertiesUtil.isTestNet());

    if (StringUtils.isNotBlank(appPropertiesUtil.getApiKey())) {

      // Offer the stored credentials in masked form
      String apiKey = appPropertiesUtil.getApiKey();
      String apiSecret = appPropertiesUtil.getApiSecret();
      String passphrase = appPropertiesUtil.getPassphrase();
      String account = appPropertiesUtil.getAccount();
      modelMap.put("currentExchange", appPropertiesUtil.getExchange());
      modelMap.put("currentAccount", account);
      // The label shows the first five and last five characters. Example: stored key
      // "ABCDEFGHIJKL" gives "Use current API key (ABCDE***HIJKL)". A key of five characters or
      // fewer gets no label, so there is no reuse option for it.
      if (apiKey.length() > 5) {
        modelMap.put("currentApiKey",
            String.format(Locale.US, "Use current API key (%s***%s)", apiKey.substring(0, 5),
                apiKey.substring(apiKey.length() - 5)));
      }
      // The secret and the passphrase are checked for null before length, unlike the key, which
      // was already known to be non-blank.
      if (apiSecret != null && apiSecret.length() > 5) {
        modelMap.put("currentApiSecret",
            String.format(Locale.US, "Use current API secret (%s***%s)", apiSecret.substring(0, 5),
                apiSecret.substring(apiSecret.length() - 5)));
      }
      if (passphrase != null && passphrase.length() > 5) {
        modelMap.put("currentApiPassphrase",
            String.format(Locale.US, "Use current API passphrase (%s***%s)",
                passphrase.substring(0, 5), passphrase.substring(passphrase.length() - 5)));
      }
    }

    return "setup/exchange";
  }

  /**
   * Saves credentials that were typed in by hand. Only admin sessions may submit; support sessions
   * can view the form but are redirected here.
   */
  @RequestMapping(path = "/exchange", method = RequestMethod.POST)
  public String postStep2(ModelMap modelMap, HttpServletRequest request,
      @RequestParam Exchanges selectedExchange,
      @RequestParam String apiKey,
      @RequestParam(required = false) String apiSecret,
      @RequestParam(defaultValue = "") String passphrase,
      @RequestParam(defaultValue = "") String account,
      @RequestParam(defaultValue = "false") boolean testNet,
      @RequestParam(defaultValue = "false") boolean testMode,
      @RequestParam(defaultValue = "false") boolean marginTrading) {
    SessionType sessionType = StaticUtil.getSessionType(request);

    if (!permissionsUtil.isAdmin(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/");
    }

    // This is computed before any setter runs. It is true when no key is stored yet or when the
    // last authentication attempt failed (invalidAccount), and it decides whether
    // configApi.authenticate runs.
    boolean newBot = StringUtils.isBlank(appPropertiesUtil.getApiKey()) || StaticUtil.invalidAccount;

    // The secret is cleaned by a different routine when the service's static
    // isApiSecretPassphrase() returns true. The key always uses the API key/secret cleaner.
    apiKey = Util.cleanValueApiKeySecret(apiKey);
    apiSecret = EvmeRoService.isApiSecretPassphrase() ? Util.cleanValueDEX(apiSecret)
        : Util.cleanValueApiKeySecret(apiSecret);
    // The passphrase and account default to "" when they are missing, so trimming them cannot meet
    // a null.
    passphrase = passphrase.trim();
    account = account.trim();

    // The masked "Use current ..." choice keeps the stored value
    if (apiKey.contains("current")) {
      apiKey = appPropertiesUtil.getApiKey();
    }

    // The match is on a substring, so any submitted secret containing "current" is replaced by the
    // stored one, just like the key and the passphrase.
    if (apiSecret.contains("current")) {
      apiSecret = appPropertiesUtil.getApiSecret();
    }

    if (passphrase.contains("current")) {
      passphrase = appPropertiesUtil.getPassphrase();
    }


    // The exchange list is rebuilt only so that the error paths below can render the form again.
    List<JsonObject> exchangesData = new ArrayList<>();
    if (StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
      for (Exchanges exchange : Exchanges.values()) {
        if (!exchange.equals(Exchanges.EMPTY)) {
          exchangesData.add(StaticUtil.createExchangeData(exchange));
        }
      }
    } else {
      exchangesData.add(
          StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));

      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURESCOIN));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BYBITFUTURES));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("KUCOIN")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KUCOINFUTURES));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("KRAKENSPOT")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KRAKENFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KRAKENFUTURESCOIN));
      }
    }

    exchangesData.sort(Comparator.comparing(e -> e.get("name").getAsString()));
    // The toggles placed in the model are the stored ones, not the submitted ones, so an error
    // page shows the saved settings.
    modelMap.put("isTestMode", appPropertiesUtil.isTestMode());
    modelMap.put("isTestNet", appPropertiesUtil.isTestNet());
    modelMap.put("isMargin", appPropertiesUtil.isMarginTrading());

    // Checks the submitted credentials against the chosen market. Nothing has been written to
    // appPropertiesUtil yet, so a rejection leaves the stored values untouched.
    Optional<String> result = checkSetupService.checkApiKeysForMarket(selectedExchange, apiKey,
        apiSecret, passphrase, account, testNet, marginTrading, testMode);
    if (result.isPresent()) {

      modelMap.put("exchanges", exchangesData);
      modelMap.put("error", result.get());
      // The masked "use current" labels are rebuilt from the stored values, so the user can fall
      // back to the credentials that already worked.
      if (StringUtils.isNotBlank(appPropertiesUtil.getApiKey())) {

        apiKey = appPropertiesUtil.getApiKey();
        apiSecret = appPropertiesUtil.getApiSecret();
        passphrase = appPropertiesUtil.getPassphrase();
        modelMap.put("currentExchange", appPropertiesUtil.getExchange());
        if (apiKey.length() > 5) {
          modelMap.put("currentApiKey",
              String.format(Locale.US, "Use current API key (%s***%s)", apiKey.substring(0, 5),
                  apiKey.substring(apiKey.length() - 5)));
        }
        if (apiSecret != null && apiSecret.length() > 5) {
          modelMap.put("currentApiSecret",
              String.format(Locale.US, "Use current API secret (%s***%s)",
                  apiSecret.substring(0, 5), apiSecret.substring(apiSecret.length() - 5)));
        }
        if (passphrase != null && passphrase.length() > 5) {
          modelMap.put("currentApiPassphrase",
              String.format(Locale.US, "Use current API passphrase (%s***%s)",
                  passphrase.substring(0, 5), passphrase.substring(passphrase.length() - 5)));
        }
      }

      return "setup/exchange";
    }

    // The new values are set before authenticate runs. saveAllData is reached only after
    // authentication passes or is skipped.
    appPropertiesUtil.setExchange(selectedExchange.name());
    appPropertiesUtil.setApiKey(apiKey);
    appPropertiesUtil.setApiSecret(apiSecret);
    appPropertiesUtil.setPassphrase(passphrase);
    appPropertiesUtil.setAccount(account);
    appPropertiesUtil.setTestNet(testNet);
    appPropertiesUtil.setTestMode(testMode);
    appPropertiesUtil.setMarginTrading(marginTrading);

    // Authentication runs only for a new bot. resetUserQualifies is called first, each time this
    // branch runs.
    if (newBot) {

      evmeRoService.resetUserQualifies();
      Optional<String> errors = configApi.authenticate(false);
      if (errors.isPresent()) {
        // The refused key stays entered, so the next submit asks again
        StaticUtil.invalidAccount = true;

        // The setters have already run, so these masked labels show the values just submitted.
        // Because newBot includes invalidAccount, the next submit authenticates again even though
        // a key is now stored. saveAllData is not called on this path.
        apiKey = appPropertiesUtil.getApiKey();
        apiSecret = appPropertiesUtil.getApiSecret();
        passphrase = appPropertiesUtil.getPassphrase();
        modelMap.put("currentExchange", appPropertiesUtil.getExchange());
        modelMap.put("currentAccount", appPropertiesUtil.getAccount());
        if (apiKey.length() > 5) {
          modelMap.put("currentApiKey",
              String.format(Locale.US, "Use current API key (%s***%s)", apiKey.substring(0, 5),
                  apiKey.substring(apiKey.length() - 5)));
        }
        if (apiSecret != null && apiSecret.length() > 5) {
          modelMap.put("currentApiSecret",
              String.format(Locale.US, "Use current API secret (%s***%s)",
                  apiSecret.substring(0, 5), apiSecret.substring(apiSecret.length() - 5)));
        }
        if (passphrase != null && passphrase.length() > 5) {
          modelMap.put("currentApiPassphrase",
              String.format(Locale.US, "Use current API passphrase (%s***%s)",
                  passphrase.substring(0, 5), passphrase.substring(passphrase.length() - 5)));
        }

        modelMap.put("exchanges", exchangesData);
        modelMap.put("error", errors.get());
        return "setup/exchange";
      }
    }

    // Order after saving: the static exchange is set, the service is restarted with
    // initService(true) and cached currency pairs are cleared. Then the exchange and key flags are
    // cleared, the config step is flagged, and invalidAccount is reset so that a later submit with
    // the same stored key does not count as a new bot.
    appPropertiesUtil.saveAllData();

    StaticUtil.exchange = selectedExchange;
    evmeRoService.initService(true);
    evmeRoService.clearCurrencyPairs();

    StaticUtil.doApiKeySetup = false;
    StaticUtil.doExchangeSetup = false;
    StaticUtil.invalidApiCredentials = false;
    StaticUtil.doConfigSetup = true;
    StaticUtil.invalidAccount = false;
    return "redirect:" + util.redirectUrl(request, "/");
  }

  /**
   * Because && binds tighter than ||, this redirects when the session is neither admin nor
   * support, or when no license info is cached. Example: an admin with no cached license is
   * redirected with doLicenseSetup set.
   */
  @RequestMapping(path = "/account/select", method = RequestMethod.GET)
  public String stepExchangeAccount(HttpServletRequest request, ModelMap modelMap) {
    SessionType sessionType = StaticUtil.getSessionType(request);

    if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)
        || StaticUtil.licenseInfo == null) {
      StaticUtil.doLicenseSetup = true;
      return "redirect:" + util.redirectUrl(request, "/");
    }

    // For a multi-exchange license this list adds every Exchanges value without filtering any out.
    List<JsonObject> exchangesData = new ArrayList<>();
    if (StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
      for (Exchanges exchange : Exchanges.values()) {
        exchangesData.add(StaticUtil.createExchangeData(exchange));
      }
    } else {
      exchangesData.add(
          StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));

      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURESCOIN));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BYBITFUTURES));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("KUCOIN")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KUCOINFUTURES));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("KRAKENSPOT")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KRAKENFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.KRAKENFUTURESCOIN));
      }
    }

    exchangesData.sort(Comparator.comparing(e -> e.get("name").getAsString()));
    modelMap.put("exchanges", exchangesData);
    modelMap.put("isTestMode", appPropertiesUtil.isTestMode());
    modelMap.put("currentExchange", appPropertiesUtil.getExchange());
    modelMap.put("currentAccount", appPropertiesUtil.getAccount());

    // The choices are the "i" field of each license account. The POST handler matches the
    // submitted value against the same field.
    List<String> accounts = new ArrayList<>();
    StaticUtil.licenseInfo.getAccounts()
        .forEach(e -> accounts.add(e.getAsJsonObject().get("i").getAsString()));
    modelMap.put("accounts", accounts);

    return "setup/exchangeAccount";
  }

  /**
   * Applies one of the license's prepared accounts. newBot here depends only on whether a key is
   * stored; invalidAccount plays no part.
   */
  @RequestMapping(path = "/account/select", method = RequestMethod.POST)
  public String postStepExchangeAccount(ModelMap modelMap,
      HttpServletRequest request,
      @RequestParam Exchanges selectedExchange,
      @RequestParam String selectedAccount,
      @RequestParam(defaultValue = "false") boolean testMode) {
    SessionType sessionType = StaticUtil.getSessionType(request);
    if (!permissionsUtil.isAdmin(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/");
    }

    boolean newBot = StringUtils.isBlank(appPropertiesUtil.getApiKey());

    // Account credentials come encrypted with the license
    String apiKey = "";
    String apiSecret = "";
    // Takes the first account whose "i" matches, ignoring case, and decrypts its "a" and "s"
    // fields with the stored license. If no account matches, the key and secret stay "" and are
    // still passed to the check below.
    for (JsonElement element : StaticUtil.licenseInfo.getAccounts()) {
      JsonObject object = element.getAsJsonObject();
      if (object.get("i").getAsString().equalsIgnoreCase(selectedAccount)) {
        apiKey = StaticUtil.decryptWithLicense(object.get("a").getAsString(),
            appPropertiesUtil.getLicense());
        apiSecret = StaticUtil.decryptWithLicense(object.get("s").getAsString(),
            appPropertiesUtil.getLicense());
        break;
      }
    }

    apiKey = Util.cleanValue(apiKey);
    apiSecret = Util.cleanValue(apiSecret);
    // The same "current" substitution as the manual form, by substring match.
    if (apiKey.contains("current")) {
      apiKey = appPropertiesUtil.getApiKey();
    }

    if (apiSecret.contains("current")) {
      apiSecret = appPropertiesUtil.getApiSecret();
    }

    List<JsonObject> exchangesData = new ArrayList<>();
    if (StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
      for (Exchanges exchange : Exchanges.values()) {
        exchangesData.add(StaticUtil.createExchangeData(exchange));
      }
    } else {
      exchangesData.add(
          StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));

      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURES));
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BINANCEFUTURESCOIN));
      }
      if (StaticUtil.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")) {
        exchangesData.add(StaticUtil.createExchangeData(Exchanges.BYBITFUTURES));
      }
    }

    exchangesData.sort(Comparator.comparing(e -> e.get("name").getAsString()));
    modelMap.put("isTestMode", appPropertiesUtil.isTestMode());

    List<String> accounts = new ArrayList<>();
    StaticUtil.licenseInfo.getAccounts()
        .forEach(e -> accounts.add(e.getAsJsonObject().get("i").getAsString()));

    // Prepared accounts are checked with no passphrase or account, and with testnet and margin
    // trading off. Only testMode comes from the form.
    Optional<String> result = checkSetupService.checkApiKeysForMarket(selectedExchange, apiKey,
        apiSecret, null,
        null, false, false, testMode);
    if (result.isPresent()) {

      modelMap.put("exchanges", exchangesData);
      modelMap.put("currentExchange", appPropertiesUtil.getExchange());
      modelMap.put("currentAccount", appPropertiesUtil.getAccount());
      modelMap.put("accounts", accounts);
      modelMap.put("error", result.get());
      return "setup/exchangeAccount";
    }

    appPropertiesUtil.setExchange(selectedExchange.name());
    appPropertiesUtil.setAccount(selectedAccount);
    appPropertiesUtil.setApiKey(apiKey);
    appPropertiesUtil.setApiSecret(apiSecret);
    appPropertiesUtil.setTestMode(testMode);
    // Authentication also runs when no public configs are loaded, even if a key is already stored.
    if (newBot || ConfigApi.getPublicConfigs().size() == 0) {

      Optional<String> errors = configApi.authenticate(false);
      if (errors.isPresent()) {
        // On failure the key and secret are blanked, so the next submit counts as a new bot.
        // saveAllData also persists the exchange, account and testMode set just above.
        appPropertiesUtil.setApiKey("");
        appPropertiesUtil.setApiSecret("");
        appPropertiesUtil.saveAllData();
        modelMap.put("exchanges", exchangesData);
        modelMap.put("currentExchange", appPropertiesUtil.getExchange());
        modelMap.put("currentAccount", appPropertiesUtil.getAccount());
        modelMap.put("accounts", accounts);
        modelMap.put("error", errors.get());
        return "setup/exchangeAccount";
      }

    }

    // Same finish as the manual form, except that currency pairs are not cleared and
    // invalidAccount is not reset.
    appPropertiesUtil.saveAllData();

    StaticUtil.exchange = selectedExchange;
    evmeRoService.initService(true);

    StaticUtil.doApiKeySetup = false;
    StaticUtil.doExchangeSetup = false;
    StaticUtil.invalidApiCredentials = false;
    StaticUtil.doConfigSetup = true;
    return "redirect:" + util.redirectUrl(request, "/");
  }

  /**
   * Config picker for admin or support. A pending exchange step takes priority and redirects
   * there.
   */
  @RequestMapping(path = "/config", method = RequestMethod.GET)
  public String showForm(ModelMap modelMap, HttpServletRequest request) {
    SessionType sessionType = StaticUtil.getSessionType(request);

    if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/monitoring");
    }

    if (StaticUtil.doExchangeSetup) {
      return "redirect:" + util.redirectUrl(request, "/setup/exchange");
    }

    // Retry authentication a few times until public configs are available
    int i = 0;
    while (ConfigApi.getPublicConfigs().size() == 0) {
      i++;
      configApi.authenticate(false);
      if (i >= 5) {
        break;
      }
    }

    // The placeholder is inserted at index 0 after sorting. doSavedConfigs and doPublicConfigs
    // reject a submission that equals this text.
    List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs()).stream()
        .sorted().collect(Collectors.toList());
    availableConfigs.add(0, "-Select existing setting-");
    modelMap.put("availableConfigs", availableConfigs);

    // A public config goes to the signal list when its name lacks the fixed public prefix or
    // contains "signals_template", ignoring case. The remaining ones form the default list, which
    // stays empty for SIGNAL licenses.
    List<String> signalConfigs =
        new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
            .filter(e -> !e.startsWith("public-EvmeRo")
                || e.toLowerCase(Locale.ROOT).contains("signals_template"))
            .sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());

    List<String> publicConfigs = new ArrayList<>();
    if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
      publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
          .filter(e -> !signalConfigs.contains(e))
          .sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
    }

    modelMap.put("selectConfig",
        Collections.singletonList("-Select a default or signal config-"));
    modelMap.put("publicConfigs", publicConfigs);
    modelMap.put("signalConfigs", signalConfigs);
    modelMap.put("selectedConfig", ConfigApi.getSelectedConfig());

    return "setup/config";
  }


  /**
   * Applies the chosen config. Non-admin sessions and any request carrying a "btn-back" parameter
   * go straight to monitoring without changes. The lists are rebuilt first because every error
   * path renders setup/config again.
   */
  @RequestMapping(path = "/config", method = RequestMethod.POST)
  public String postConfig(HttpServletRequest request,
      @RequestParam String tab,
      @RequestParam(required = false) String publicConfig,
      @RequestParam(required = false) String publicConfigName,
      @RequestParam(required = false) String existingConfig,
      @RequestParam Map<String, String> reqParam,
      ModelMap modelMap) throws IOException {

    SessionType sessionType = StaticUtil.getSessionType(request);

    if ((!permissionsUtil.isAdmin(sessionType)) || reqParam.keySet().contains("btn-back")) {

      return "redirect:" + util.redirectUrl(request, "/monitoring");
    }

    List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs()).stream()
        .sorted().collect(Collectors.toList());
    availableConfigs.add(0, "-Select existing setting-");
    modelMap.put("availableConfigs", availableConfigs);

    List<String> signalConfigs =
        new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
            .filter(e -> !e.startsWith("public-EvmeRo")
                || e.toLowerCase(Locale.ROOT).contains("signals_template"))
            .sorted().collect(Collectors.toList());

    List<String> publicConfigs = new ArrayList<>();
    if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
      publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
          .filter(e -> !signalConfigs.contains(e)).collect(Collectors.toList());
    }

    modelMap.put("selectConfig",
        Collections.singletonList("-Select a default or signal config-"));
    modelMap.put("publicConfigs", publicConfigs);
    modelMap.put("signalConfigs", signalConfigs);
    modelMap.put("selectedConfig", ConfigApi.getSelectedConfig());

    // A present Optional carries the view to render on error. A tab value other than these two
    // skips both branches and still completes the step.
    switch (tab) {
      case "publicConfig":
        publicConfigName = Util.cleanValue(publicConfigName);
        Optional<String> returnValue = doPublicConfigs(modelMap, publicConfig, publicConfigName);
        if (returnValue.isPresent()) {
          return returnValue.get();
        }
        break;
      case "savedConfig":
        returnValue = doSavedConfigs(modelMap, existingConfig);
        if (returnValue.isPresent()) {
          return returnValue.get();
        }
        break;
    }

    // Reached only when the chosen branch succeeded or no branch ran, so the config step is no
    // longer pending.
    StaticUtil.doConfigSetup = false;

    return "redirect:" + util.redirectUrl(request, "/monitoring");
  }

  /**
   * Builds a name-to-value map of the APPLICATION settings for the form. An entry whose getters
   * throw is skipped. A repeated name keeps the later value, since HashMap.put overwrites.
   */
  @RequestMapping(path = "/account", method = RequestMethod.GET)
  public String account(ModelMap modelMap, HttpServletRequest request) {
    SessionType sessionType = StaticUtil.getSessionType(request);

    if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/monitoring");
    }

    List<SettingEntity> allSettings = repositoryService.getSettingsByType(SettingType.APPLICATION);
    Map<String, String> settingEntityMap = new HashMap<>();
    allSettings.forEach(e -> {
      try {
        settingEntityMap.put(e.getName(), e.getValue());
      } catch (Exception ignored) {
      }
    });

    modelMap.put("settings", settingEntityMap);
    return "setup/account";
  }

  /**
   * Reads a JSON body and keeps only keys that equal a SettingName constant name. Other keys are
   * ignored. A JSON null is stored as "", so {"NAME": null} for a valid name saves an empty value.
   * After saving, properties are reloaded from the database so the in-memory values match.
   */
  @RequestMapping(path = "/account", method = RequestMethod.POST)
  public String account(ModelMap modelMap,
      @RequestBody(required = false) String data,
      HttpServletRequest request) {
    SessionType sessionType = StaticUtil.getSessionType(request);

    if (!permissionsUtil.isAdmin(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/monitoring");
    }

    JsonObject jsonResponse = GsonHolder.gson().fromJson(data, JsonObject.class);
    List<SettingEntity> toSaveSettings = new ArrayList<>();
    for (SettingName settingName : SettingName.values()) {
      // Only names present in the body are added to the list, so a setting missing from the body
      // is not in the list passed to saveAllSettings.
      if (jsonResponse.has(settingName.name())) {
        JsonElement element = jsonResponse.get(settingName.name());

        SettingEntity settingEntity = new SettingEntity();
        settingEntity.setName(settingName);
        settingEntity.setType(SettingType.APPLICATION);
        if (!element.isJsonNull()) {
          settingEntity.setValue(element.getAsString());
        } else {
          settingEntity.setValue("");
        }

        toSaveSettings.add(settingEntity);
      }
    }

    repositoryService.saveAllSettings(toSaveSettings);
    appPropertiesUtil.loadAllDataFromDB();

    return "redirect:" + util.redirectUrl(request, "/monitoring");
  }

  /**
   * Returns a view name on error and empty on success. The placeholder is rejected, then the name
   * must match an available config ignoring case. The config is switched only during initial
   * setup.
   */
  private Optional<String> doSavedConfigs(ModelMap modelMap, String existingConfig) {
    if (existingConfig.equalsIgnoreCase("-Select existing setting-")) {
      modelMap.put("error", "Please select a config to continue");
      return Optional.of("setup/config");
    }

    boolean existingConfigExists = ConfigApi.getAvailableConfigs().stream()
        .anyMatch(e -> e.equalsIgnoreCase(existingConfig));
    if (!existingConfigExists) {
      modelMap.put("error",
          String.format(Locale.US, "Setting %s does not exist", existingConfig));
      return Optional.of("setup/config");
    }

    if (StaticUtil.isInitialSetup()) {
      ApiUtil.switchConfig(existingConfig);
    }

    return Optional.empty();
  }


  /**
   * Checks run in this order: placeholder, then the new name being blank or already used (ignoring
   * case), then the quota, then the source being one of the public configs, and finally the copy.
   * Any failure returns setup/config with a message.
   */
  private Optional<String> doPublicConfigs(ModelMap modelMap, String selectedPublicConfig,
      String publicConfigName) throws IOException {
    boolean exists = ConfigApi.getAvailableConfigs().stream()
        .anyMatch(e -> e.equalsIgnoreCase(publicConfigName));

    if (selectedPublicConfig.equalsIgnoreCase("-Select existing setting-")) {
      modelMap.put("error", "Please select a config to continue");
      return Optional.of("setup/config");
    }
    if (StringUtils.isBlank(publicConfigName) || exists) {
      modelMap.put("error", "Please choose a unique name for the public config");
      return Optional.of("setup/config");
    }

    // The limit is inclusive. Example: a maximum of 3 with 3 configs available is rejected,
    // because copying would make a fourth.
    if (ConfigApi.getAvailableConfigs().size() >= ConfigApi.getMaxConfigsAllowed()) {
      modelMap.put("error",
          String.format(Locale.US,
              "You have reached the maximum number (%s) of allowed "
                  + "configurations. Use a saved config",
              ConfigApi.getMaxConfigsAllowed()));
      return Optional.of("setup/config");
    }

    boolean selectedPublicConfigExists =
        ConfigApi.getPublicConfigs().stream()
            .anyMatch(e -> e.equalsIgnoreCase(selectedPublicConfig));
    if (!selectedPublicConfigExists) {
      modelMap.put("error",
          String.format(Locale.US, "Setting %s does not exist", selectedPublicConfig));
      return Optional.of("setup/config");
    }

    // A present result means the copy failed. The user sees a generic message, not the returned
    // text.
    Optional<String> result = ApiUtil.copyConfig(selectedPublicConfig, publicConfigName);
    if (result.isPresent()) {
      modelMap.put("error",
          String.format(Locale.US, "Public setting %s could not be copied", selectedPublicConfig));
      return Optional.of("setup/config");
    }

    String config = publicConfigName;
    // The new copy becomes the active config only during initial setup. Otherwise it is only added
    // to the available configs.
    if (StaticUtil.isInitialSetup()) {
      ApiUtil.switchConfig(config);
    }
    return Optional.empty();
  }
}
