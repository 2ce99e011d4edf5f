/*
 * Ends a login by invalidating the HTTP session when it holds a session type, then redirects to
 * the root path through util.redirectUrl.
 */
package com.evmero.bot.controllers;

import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SessionType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(path = {"/logout", "/logout/"})
public class LogoutController {

  @Autowired
  private Util util;

  @RequestMapping(method = RequestMethod.GET)
  public String logout(HttpServletRequest request) {
    SessionType sessionType = StaticUtil.getSessionType(request);
    // getSession() creates a session if none exists, so an anonymous request may get a new session
    // that is left valid.
    HttpSession session = request.getSession();
    // Only sessions with a role are invalidated; the redirect to the root happens either way.
    if (sessionType != null) {
      session.invalidate();
    }
    return "redirect:" + util.redirectUrl(request, "/");
  }
}
