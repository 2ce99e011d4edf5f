/*
 * A single catch-all error endpoint for the servlet container. It reads Spring Boot's error
 * attributes for the failed request and decides which failures get logged and at which level. It
 * always answers with one fixed text, or with an empty body while the bot is stopping.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.services.EvmeRoService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.ServletWebRequest;

@Controller
@RequestMapping("/error/*")
public class AppErrorController implements ErrorController {

  private static final Logger log = LogManager.getLogger(AppErrorController.class);

  @Autowired
  private ErrorAttributes errorAttributes;

  @ResponseBody
  @RequestMapping
  public String error(HttpServletRequest request) {
    // While the bot is stopping, nothing is logged and the body is empty, so errors raised during
    // shutdown stay silent.
    if (EvmeRoService.isStoppingBot()) {
      return "";
    }
    // Each call to getErrorAttributes builds a fresh ServletWebRequest and asks ErrorAttributes
    // again, so message, path and trace are looked up separately.
    String message = (String) getErrorAttributes(request).get("message");
    String path = (String) getErrorAttributes(request).get("path");
    // An Unauthorized result on any path containing "/api" is logged as a bad api_token together
    // with the path, and no trace is logged.
    if (message.equals("Unauthorized") && StringUtils.contains(path, "/api")) {
      log.error("Invalid api_token received - No data returned");
      log.error(path);
    } else if (!StringUtils.equalsIgnoreCase(message, "Not Found") && !message.contains("failed to lazily initialize") && !message.contains("CannotAcquireLockException") && !message.contains("Service Unavailable")) {
      log.error(path + "--" + message);
      if (getErrorAttributes(request).get("trace") != null) {
        log.error(getErrorAttributes(request).get("trace"));
      }
    } else if (message.contains("CannotAcquireLockException")) {
      log.error(message);
      if (getErrorAttributes(request).get("trace") != null) {
        log.debug(getErrorAttributes(request).get("trace"));
      }
    }
    // The caller gets this same text whichever branch ran, so no error detail reaches the
    // response.
    return "Oops something went wrong, please refresh";
  }

  private Map<String, Object> getErrorAttributes(HttpServletRequest request) {
    ServletWebRequest webRequest = new ServletWebRequest(request);
    // STACK_TRACE and MESSAGE are requested explicitly because Spring Boot leaves the "trace" and
    // "message" attributes out unless asked for them.
    return errorAttributes.getErrorAttributes(webRequest, ErrorAttributeOptions.of(ErrorAttributeOptions.Include.STACK_TRACE, ErrorAttributeOptions.Include.MESSAGE));
  }
}
