/*
 * Builds the model for the single monitoring page, which serves every path under /monitoring. It
 * copies the error and info parameters into the model and splits the public configs into signal
 * and regular lists. It adds the available and selected configs, the time zones, the profit
 * calculation method and the test-mode flag, then renders the "index" view.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.models.LicenseType;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/monitoring/**")
public class MonitoringController {

  private static final Logger log = LogManager.getLogger(MonitoringController.class);

  @Autowired
  private AppPropertiesUtil appPropertiesUtil;

  @Autowired
  private Util util;

  @RequestMapping
  public String monitoring(ModelMap modelMap, HttpServletRequest request) throws MalformedURLException {
    // Blank parameters are left out of the model, so the view sees them as absent.
    String error = request.getParameter("error");
    if (StringUtils.isNotBlank(error)) {
      modelMap.addAttribute("error", error);
    }
    String info = request.getParameter("info");
    if (StringUtils.isNotBlank(info)) {
      modelMap.addAttribute("info", info);
    }
    //Public configs not named public-EvmeRo, plus the EvmeRo signal templates
    List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(e -> !e.startsWith("public-EvmeRo") || e.toLowerCase(Locale.ROOT).contains("signals_template")).sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
    List<String> publicConfigs = new ArrayList<>();
    // With a SIGNAL license the regular public list stays empty. Otherwise it holds every public
    // config not in the signal list, so each config shows in exactly one list. For example,
    // "public-EvmeRo_x" goes to the regular list, while "public-EvmeRo_signals_template" and
    // "other" go to the signal list.
    if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
      publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(e -> !signalConfigs.contains(e)).sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
    }
    modelMap.addAttribute("baseUrl", util.getBaseUrl(request));
    // Available configs are sorted in natural string order before they reach the view.
    modelMap.addAttribute("availableConfigs", ConfigApi.getAvailableConfigs().stream().sorted().collect(Collectors.toList()));
    modelMap.addAttribute("publicConfigs", publicConfigs);
    modelMap.addAttribute("signalConfigs", signalConfigs);
    modelMap.addAttribute("activeConfig", ConfigApi.getSelectedConfig());
    modelMap.addAttribute("timezones", StaticUtil.timeZones);
    // The view receives the enum constant's name as a string, not the enum itself.
    modelMap.addAttribute("calcMethod", appPropertiesUtil.getProfitCalculationMethod().name());
    // Test mode is read from a static flag on EvmeRoService, not from an injected bean.
    modelMap.addAttribute("testMode", EvmeRoService.isTestMode());
    return "index";
  }
}
