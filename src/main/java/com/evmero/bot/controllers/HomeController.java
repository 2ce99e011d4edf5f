/*
 * Handles small page routes. The root and a fixed set of page paths redirect to the monitoring
 * page, with the latter forwarding any error and info parameters. An admin-only stop route exits
 * the process, and the unsupported-browser page is shown with the GUI version. The terms page is
 * shown and, on acceptance, records the terms version, saves the properties and clears
 * StaticUtil.doSystemChange.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SessionType;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class HomeController {

  private static final Logger log = LogManager.getLogger(HomeController.class);

  @Autowired
  private Util util;

  @Autowired
  private PermissionsUtil permissionsUtil;

  @Autowired
  private AppPropertiesUtil appPropertiesUtil;

  @RequestMapping(value = "/", method = RequestMethod.GET)
  public String home(HttpServletRequest request) {
    // All URLs here go through util.redirectUrl, so the root always ends up at the monitoring
    // page.
    return "redirect:" + util.redirectUrl(request, "/monitoring");
  }

  /**
   * Every listed path redirects to the monitoring page rather than rendering its own view.
   */
  @RequestMapping(value = {"possible-buys-log", "pairs-log", "dca-log", "pending-log", "buy-log", "api-logs", "sales-log", "misc-log", "config", "active-config", "other-configs", "public-configs", "news", "ptn-settings", "stats", "dca-calculator", "account", "user/account", "hot-config", "change-password", "ptfeeder", "dashboard/*"}, method = RequestMethod.GET)
  public String pages(HttpServletRequest request) {
    String error = request.getParameter("error");
    String info = request.getParameter("info");
    String url = "redirect:" + util.redirectUrl(request, "/monitoring");
    // Only non-blank values are forwarded, e.g. error=x and info=y give "?error=x&info=y", while
    // info alone gives "?info=y".
    if (StringUtils.isNotBlank(error)) {
      url += "?error=" + error;
    }
    if (StringUtils.isNotBlank(info)) {
      url += (StringUtils.isNotBlank(error) ? "&" : "?") + "info=" + info;
    }
    return url;
  }

  @RequestMapping("stop")
  public String stop(HttpServletRequest request) {
    SessionType sessionType = StaticUtil.getSessionType(request);
    // Non-admin sessions, including those with no session type, are sent back to monitoring and
    // the process keeps running.
    if (!permissionsUtil.isAdmin(sessionType)) {
      return "redirect:" + util.redirectUrl(request, "/monitoring");
    }
    log.info("Shutdown button clicked");
    // System.exit ends the JVM here. The return below is only there because the compiler requires
    // the method to return a value.
    System.exit(0);

    return "redirect:" + util.redirectUrl(request, "/monitoring");
  }

  @RequestMapping("/browser/unsupported")
  public String unsupportedBrowser(ModelMap modelMap) {
    modelMap.addAttribute("guiVersion", StaticUtil.guiVersion);
    return "unsupported";
  }

  @GetMapping("/terms")
  public String terms(HttpServletRequest request) {
    // The terms page is served only to a session that already carries a guiVersion attribute; any
    // other request is redirected to monitoring.
    if (request.getSession().getAttribute("guiVersion") == null) {
      return "redirect:" + util.redirectUrl(request, "/monitoring");
    }
    return "terms";
  }

  @PostMapping("/terms")
  public String termsAccept(HttpServletRequest request, ModelMap modelMap, @RequestParam(required = false) boolean acceptTerms) {
    // acceptTerms is optional, so a form posted without the checkbox binds false and the terms
    // page is shown again with an error.
    if (!acceptTerms) {
      modelMap.put("error", "You need to accept terms in order to use the software");
      return "terms";
    }
    // The accepted terms version is saved to the app properties before doSystemChange is cleared,
    // and the later system change is skipped for this run.
    appPropertiesUtil.setTermsVersion(StaticUtil.TERMS_VERSION);
    appPropertiesUtil.saveAllData();
    StaticUtil.doSystemChange = false;
    return "redirect:" + util.redirectUrl(request, "/monitoring");
  }
}
