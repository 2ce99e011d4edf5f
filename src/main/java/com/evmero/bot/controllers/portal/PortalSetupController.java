/*
 * Serves the JSON endpoints of a stepwise first-run setup: accepting terms, entering a license and
 * admin password, choosing exchange credentials, and picking a trading config. The steps talk to
 * each other through static state on StaticUtil (licenseInfo and the doLicenseSetup,
 * doExchangeSetup, doConfigSetup and invalidAccount flags). A POST handler clears the flag for its
 * own step and raises the one for the next, and the GET handlers for exchange and config redirect
 * back while an earlier step is still pending. Settings are staged through AppPropertiesUtil
 * setters and written by saveAllData once a step's checks pass. Failures come back as 406 bodies
 * and step changes as 307 redirects.
 */
package com.evmero.bot.controllers.portal;

import com.google.gson.JsonObject;
import com.evmero.bot.entities.GeneralDataEntity;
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
import com.evmero.data.core.Exchanges;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mapped under /api/portal/setup; every handler returns the String body built by StaticUtil rather
 * than a view name.
 */
@RestController
@RequestMapping("/api/portal/setup")
public class PortalSetupController {

    private static final Logger log = LogManager.getLogger(PortalSetupController.class);
    /**
     * Shared message for every permission refusal below.
     */
    private static String requestNotAllowed = "You are not allowed to do this request";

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
	 * Returns the literal text terms as the body, since a RestController writes the returned
	 * String directly.
	 */
	@GetMapping("/terms")
    public String terms() {
	    return "terms";
    }

    /**
     * A missing acceptTerms parameter binds to false for a primitive boolean, so it is refused the
     * same way as an explicit false.
     */
    @PostMapping("/terms")
    public String termsAccept(HttpServletResponse response,
                              @RequestParam(required = false) boolean acceptTerms) {
	    if(!acceptTerms) {
            return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "You need to accept terms in order to use the software");
        }

        // Records the current terms version, which the saveAllData call that follows persists.
        appPropertiesUtil.setTermsVersion(StaticUtil.TERMS_VERSION);
	    appPropertiesUtil.saveAllData();

        // Acceptance clears the static system-change flag for the whole application, not just this
        // session.
        StaticUtil.doSystemChange = false;

	    return StaticUtil.buildSuccessResponse();
    }

	/**
	 * Only checks that the caller is an admin; a success body carries no data and just lets the
	 * license step proceed.
	 */
	@RequestMapping(path = "/license", method = RequestMethod.GET)
	public String step1(HttpServletRequest request, HttpServletResponse response) {

		SessionType sessionType = StaticUtil.getSessionType(request);
		if (!permissionsUtil.isAdmin(sessionType)) {
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, requestNotAllowed);
		}

		return StaticUtil.buildSuccessResponse();
	}

	@RequestMapping(path = "/exchange", method = RequestMethod.GET)
	public String step2(HttpServletRequest request, HttpServletResponse response) {

		JsonObject jsonObject = new JsonObject();

		SessionType sessionType = StaticUtil.getSessionType(request);
		if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, requestNotAllowed);
		}

		// With no license loaded yet, the exchange step cannot be built, so license setup is
		// flagged and the caller is redirected to it.
		if(StaticUtil.licenseInfo == null) {
			StaticUtil.doLicenseSetup = true;
			return StaticUtil.buildRedirectResponse(response, 307, "/setup/license");
		}

		List<JsonObject> exchangesData = new ArrayList<>();

		// MULTIEXCHANGE is matched case-sensitively and lists every exchange except EMPTY; any
		// other license lists its own exchange plus companion markets, matched case-insensitively,
		// so a BINANCE license yields BINANCE, BINANCEFUTURES and BINANCEFUTURESCOIN.
		if (StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
			for (Exchanges exchange : Exchanges.values()) {
				if (!exchange.equals(Exchanges.EMPTY)) {
					exchangesData.add(StaticUtil.createExchangeData(exchange));
				}
			}
		} else {
			exchangesData.add(StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));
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

		// Sorts by each entry's name field so the order does not depend on enum order; an entry
		// lacking that field would throw here.
		exchangesData.sort(Comparator.comparing(e -> e.get("name").getAsString()));

		jsonObject.add("exchanges", GsonHolder.gson().toJsonTree(exchangesData));
		jsonObject.addProperty("isTestMode", appPropertiesUtil.isTestMode());
		jsonObject.addProperty("isTestNet", appPropertiesUtil.isTestNet());

		// Hints about stored credentials appear only when a non-blank API key is stored, which is
		// why apiKey needs no null check while the secret and passphrase do.
		if (StringUtils.isNotBlank(appPropertiesUtil.getApiKey())) {
			String apiKey = appPropertiesUtil.getApiKey();
			String apiSecret = appPropertiesUtil.getApiSecret();
			String passphrase = appPropertiesUtil.getPassphrase();
			String account = appPropertiesUtil.getAccount();

			jsonObject.addProperty("currentExchange", appPropertiesUtil.getExchange());
			jsonObject.addProperty("currentAccount", account);

			if (apiKey.length() > 5) {
				// Masks all but the first and last five characters, for example ABCDEFGHIJKL
				// becomes ABCDE***HIJKL; values of five characters or fewer get no hint. The hint
				// text contains the word current, which setupExchange detects to reuse the stored
				// value.
				jsonObject.addProperty("currentApiKey", String.format(Locale.US, "Use current API key (%s***%s)", apiKey.substring(0, 5), apiKey.substring(apiKey.length() - 5)));
			}
			if (apiSecret != null && apiSecret.length() > 5) {
				jsonObject.addProperty("currentApiSecret", String.format(Locale.US, "Use current API secret (%s***%s)", apiSecret.substring(0, 5), apiSecret.substring(apiSecret.length() - 5)));
			}
			if (passphrase != null && passphrase.length() > 5) {
				jsonObject.addProperty("currentApiPassphrase", String.format(Locale.US, "Use current API passphrase (%s***%s)", passphrase.substring(0, 5), passphrase.substring(passphrase.length() - 5)));
			}
		}

		return StaticUtil.buildSuccessResponse(jsonObject);
	}

	@RequestMapping(path = "/config", method = RequestMethod.GET)
	public String step3(HttpServletRequest request, HttpServletResponse response) {

		JsonObject jsonObject = new JsonObject();

		// Unlike the other handlers, a non-admin, non-support caller is redirected to monitoring
		// instead of receiving an error.
		SessionType sessionType = StaticUtil.getSessionType(request);
		if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
			return StaticUtil.buildRedirectResponse(response, 307, "/monitoring");
		}

		// Config choices depend on a configured exchange, so a pending exchange step sends the
		// caller back there.
		if(StaticUtil.doExchangeSetup) {
			return StaticUtil.buildRedirectResponse(response, 307, "/setup/exchange");
		}

		// Re-authenticates while no public configs are loaded, making at most five calls (the
		// counter reaches 5 and breaks); the lists are used afterwards even if still empty.
		int i = 0;
		while(ConfigApi.getPublicConfigs().size() == 0) {
			i++;
			configApi.authenticate(false);
			if(i >= 5) break;
		}

		// Sorted alphabetically with the placeholder inserted at index 0; doSavedConfigs refuses
		// that exact placeholder text.
		List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs())
				.stream()
				.sorted()
				.collect(Collectors.toList());
		availableConfigs.add(0, "-Select existing setting-");
		jsonObject.add("availableConfigs", GsonHolder.gson().toJsonTree(availableConfigs));

		// Keeps names not starting with public-EvmeRo, plus those that do and contain
		// signals_template in any case; so myconfig and public-EvmeRo_Signals_Template are kept
		// while public-EvmeRo_Default is not.
		List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
				.stream()
				.filter(e -> !e.startsWith("public-EvmeRo") || e.toLowerCase(Locale.ROOT).contains("signals_template"))
				.sorted(Comparator.comparing(n -> n))
				.collect(Collectors.toList());

		// The default public list is the complement of the signal list and stays empty for a
		// SIGNAL license, so those users are offered only signal configs.
		List<String> publicConfigs = new ArrayList<>();
		if(!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
			publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs())
					.stream()
					.filter(e -> !signalConfigs.contains(e))
					.sorted(Comparator.comparing(n -> n))
					.collect(Collectors.toList());
		}

		// The placeholder is sent as a one-item list, so the client can handle it like the other
		// config lists.
		jsonObject.add("selectConfig", GsonHolder.gson().toJsonTree(Collections.singletonList("-Select a default or signal config-")));
		jsonObject.add("publicConfigs", GsonHolder.gson().toJsonTree(publicConfigs));
		jsonObject.add("signalConfigs", GsonHolder.gson().toJsonTree(signalConfigs));
		jsonObject.addProperty("selectedConfig", ConfigApi.getSelectedConfig());

		return StaticUtil.buildSuccessResponse(jsonObject);
	}

	@RequestMapping(path = "/license", method = RequestMethod.POST)
	public String setupLicense(HttpServletRequest request, HttpServletResponse response,
	                           @RequestParam String password,
	                           @RequestParam String passwordConfirm,
	                           @RequestParam String license) throws NoSuchAlgorithmException {

		// The cleaned license is both verified and stored, so the saved value matches what was
		// checked.
		String cleanLicense = Util.cleanValue(license);

		// The license is checked remotely before the password rules below, so a license error is
		// reported first even when the password is blank or mismatched.
		LicenseInfo licenseInfo = ptAssistantApi.list(cleanLicense, password);
		if (StringUtils.isNotBlank(licenseInfo.getError())) {
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, licenseInfo.getError());
		}

		if (StringUtils.isBlank(password)) {
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "Set a password");
		}

		if (!password.equals(passwordConfirm)) {
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, "Passwords do not match");
		}

		GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
		// Only the encrypted form of the password is stored in the general data record.
		generalDataEntity.setPassword(util.encrypt(password));
		repositoryService.saveGeneralData(generalDataEntity);

		// The detected port is applied only when it is positive and either no port is stored yet
		// or a manager token is set; for example, a detected 8080 with a stored 9000 and no token
		// keeps 9000.
		if (StaticUtil.port > 0) {
			if (appPropertiesUtil.getPort() == 0 || StringUtils.isNotBlank(StaticUtil.managerToken)) {
				appPropertiesUtil.setPort(StaticUtil.port);
			}
		}
		appPropertiesUtil.setLicense(cleanLicense);
		appPropertiesUtil.saveAllData();

		// Hands off to the exchange step: licenseInfo is what the exchange handlers read to build
		// their lists.
		StaticUtil.doLicenseSetup = false;
		StaticUtil.licenseInfo = licenseInfo;
		StaticUtil.doExchangeSetup = true;

		// Marks the session as admin so the admin-only exchange and config POSTs that follow are
		// accepted.
		request.getSession().setAttribute("sessionType", SessionType.ADMIN);

		return StaticUtil.buildRedirectResponse(response, 307, "/setup/exchange");
	}

	@RequestMapping(path = "/exchange", method = RequestMethod.POST)
	public String setupExchange(HttpServletRequest request, HttpServletResponse response,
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
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, requestNotAllowed);
		}

		// Evaluated before anything changes: true when no API key is stored yet or the last
		// attempt left an invalid account, and it decides whether authentication runs below.
		boolean newBot = StringUtils.isBlank(appPropertiesUtil.getApiKey()) || StaticUtil.invalidAccount;

		apiKey = Util.cleanValueApiKeySecret(apiKey);
		// The secret is cleaned with one of two cleaners depending on isApiSecretPassphrase;
		// passphrase and account are only trimmed.
		apiSecret = (EvmeRoService.isApiSecretPassphrase()) ? Util.cleanValueDEX(apiSecret) : Util.cleanValueApiKeySecret(apiSecret);
		passphrase = passphrase.trim();
		account = account.trim();

		// A submitted masked hint from the exchange GET contains current, so it is swapped for the
		// stored value instead of being saved as a key. The account has no such substitution.
		if (apiKey.contains("current")) {
			apiKey = appPropertiesUtil.getApiKey();
		}
		if (apiSecret.contains("current")) {
			apiSecret = appPropertiesUtil.getApiSecret();
		}
		if (passphrase.contains("current")) {
			passphrase = appPropertiesUtil.getPassphrase();
		}

		List<JsonObject> exchangesData = new ArrayList<>();
		if (StaticUtil.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
			for (Exchanges exchange : Exchanges.values()) {
				if (!exchange.equals(Exchanges.EMPTY)) {
					exchangesData.add(StaticUtil.createExchangeData(exchange));
				}
			}
		} else {
			exchangesData.add(StaticUtil.createExchangeData(Exchanges.getEnum(StaticUtil.licenseInfo.getExchange())));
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

		// An Optional holding a message means the credentials were rejected; nothing has been
		// staged at that point.
		Optional<String> result = checkSetupService.checkApiKeysForMarket(selectedExchange, apiKey, apiSecret, passphrase, account, testNet, marginTrading, testMode);

		if(result.isPresent()) {
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, result.get());
		}

		// Values are staged before the new-bot authentication but saved only after it succeeds.
		appPropertiesUtil.setExchange(selectedExchange.name());
		appPropertiesUtil.setApiKey(apiKey);
		appPropertiesUtil.setApiSecret(apiSecret);
		appPropertiesUtil.setPassphrase(passphrase);
		appPropertiesUtil.setAccount(account);
		appPropertiesUtil.setTestNet(testNet);
		appPropertiesUtil.setTestMode(testMode);
		appPropertiesUtil.setMarginTrading(marginTrading);

		if (newBot) {
			// For a new bot, user qualifications are reset and the account is authenticated with
			// the staged values before anything is saved.
			evmeRoService.resetUserQualifies();
			Optional<String> errors = configApi.authenticate(false);
			if (errors.isPresent()) {
				// The refused key stays entered, so the next submit asks again
				StaticUtil.invalidAccount = true;
				return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, errors.get());
			}
		}

		appPropertiesUtil.saveAllData();

		// The runtime exchange is switched only after saving, then the service is re-initialised
		// and its cached currency pairs cleared.
		StaticUtil.exchange = selectedExchange;

		evmeRoService.initService(true);
		evmeRoService.clearCurrencyPairs();

		// Closes the exchange and API key steps, clears the invalid credential and account
		// markers, and opens the config step.
		StaticUtil.doApiKeySetup = false;
		StaticUtil.doExchangeSetup = false;
		StaticUtil.invalidApiCredentials = false;
		StaticUtil.doConfigSetup = true;
		StaticUtil.invalidAccount = false;

		return StaticUtil.buildRedirectResponse(response, 307, "/setup/config");
	}

	@RequestMapping(path = "/config", method = RequestMethod.POST)
	public String setupConfig(HttpServletRequest request, HttpServletResponse response,
	                          @RequestParam String tab,
	                          @RequestParam(required = false) String publicConfig,
	                          @RequestParam(required = false) String publicConfigName,
	                          @RequestParam(required = false) String existingConfig,
							  @RequestParam Map<String, String> reqParam) throws IOException {

		SessionType sessionType = StaticUtil.getSessionType(request);
		// A request carrying btn-back is refused like a non-admin, since reqParam holds every
		// submitted parameter.
		if (!permissionsUtil.isAdmin(sessionType) || reqParam.containsKey("btn-back")) {
			return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, requestNotAllowed);
		}

		switch (tab) {
			case "publicConfig" -> {
				// The name is cleaned before doPublicConfigs checks it for uniqueness.
				publicConfigName = Util.cleanValue(publicConfigName);
				Optional<String> returnValue = doPublicConfigs(publicConfig, publicConfigName);
				if (returnValue.isPresent()) {
					return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, returnValue.get());
				}
			}
			case "savedConfig" -> {
				Optional<String> returnValue = doSavedConfigs(existingConfig);
				if (returnValue.isPresent()) {
					return StaticUtil.buildErrorResponse(response, HttpServletResponse.SC_NOT_ACCEPTABLE, returnValue.get());
				}
			}
		}

		// A tab matching neither case skips both branches and still ends config setup.
		StaticUtil.doConfigSetup = false;

		return StaticUtil.buildRedirectResponse(response, 307, "/monitoring");
	}

	private Optional<String> doSavedConfigs(String existingConfig) {
		// Refuses the placeholder from the GET list, then requires a case-insensitive match among
		// available configs.
		if (existingConfig.equalsIgnoreCase("-Select existing setting-")) {
			return Optional.of("Please select a config to continue");
		}

		boolean existingConfigExists = ConfigApi.getAvailableConfigs().stream().anyMatch(e -> e.equalsIgnoreCase(existingConfig));

		if (!existingConfigExists) {
			return Optional.of(String.format(Locale.US, "Setting %s does not exist", existingConfig));
		}

		// Switches the active config only during initial setup; otherwise success just means the
		// name exists.
		if(StaticUtil.isInitialSetup()) {
			ApiUtil.switchConfig(existingConfig);
		}

		return Optional.empty();
	}

	private Optional<String> doPublicConfigs(String selectedPublicConfig, String publicConfigName) throws IOException {
		// A null name matches nothing here, since equalsIgnoreCase returns false for null, and is
		// then caught by the isBlank check.
		boolean exists = ConfigApi.getAvailableConfigs().stream().anyMatch(e -> e.equalsIgnoreCase(publicConfigName));

		if (selectedPublicConfig.equalsIgnoreCase("-Select existing setting-")) {
			return Optional.of("Please select a config to continue");
		}

		if (StringUtils.isBlank(publicConfigName) || exists) {
			return Optional.of("Please choose a unique name for the public config");
		}

		// Refused once the count reaches the limit, for example 10 available configs with a
		// maximum of 10.
		if (ConfigApi.getAvailableConfigs().size() >= ConfigApi.getMaxConfigsAllowed()) {
			return Optional.of(String.format(Locale.US, "You have reached the maximum number (%s) of allowed configurations. Use a saved config", ConfigApi.getMaxConfigsAllowed()));
		}

		boolean selectedPublicConfigExists = ConfigApi.getPublicConfigs().stream().anyMatch(e -> e.equalsIgnoreCase(selectedPublicConfig));
		if (!selectedPublicConfigExists) {
			return Optional.of(String.format(Locale.US, "Setting %s does not exist", selectedPublicConfig));
		}

		String config = publicConfigName;
		// An empty result from copyConfig means success; any message it returns is replaced by the
		// generic one below.
		Optional<String> result = ApiUtil.copyConfig(selectedPublicConfig, config);

		if (!result.isPresent()) {
			if(StaticUtil.isInitialSetup()) {
				ApiUtil.switchConfig(config);
			}
			return Optional.empty();
		}

		return Optional.of(String.format(Locale.US, "Public setting %s could not be copied", selectedPublicConfig));
	}
}
