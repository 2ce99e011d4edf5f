/*
 * Authorizes v2 API calls in a fixed order. The call gets a 503 while the bot stops or setup is
 * pending. It then passes for session roles PermissionsUtil treats as admin, or as support or
 * monitor on GET, and otherwise falls to token checks. The permanent or manager token, a valid
 * portal token, a Bearer header carrying the permanent token, or a token TokenService accepts each
 * let it through.
 */
package com.evmero.bot.interceptors;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.PropertyService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.TokenService;
import com.evmero.bot.utils.constants.SessionType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ApiV2Interceptor implements HandlerInterceptor {

    private final PropertyService propertyService;
    private final TokenService service;
    private final PermissionsUtil permissionsUtil;

    public ApiV2Interceptor(PropertyService propertyService, TokenService service, PermissionsUtil permissionsUtil) {
        this.propertyService = propertyService;
        this.service = service;
        this.permissionsUtil = permissionsUtil;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (EvmeRoService.isStoppingBot() || StaticUtil.isInitialSetup()) {
            // service unavailable
            response.setStatus(503);
            response.setContentType("application/json");
            return false;
        } else {
            // getSession() creates a session if none exists, and a new one has no type. The role
            // checks below then fail and the token checks decide.
            SessionType sessionType = (SessionType) request.getSession().getAttribute("sessionType");
            String token = StringUtils.trim(request.getParameter("token"));
            String authorization = StringUtils.trim(request.getHeader("Authorization"));
            String portalToken = StringUtils.trim(request.getParameter("portalToken"));
            String portalSessionType = StringUtils.trim(request.getParameter("portalSessionType"));
            boolean readOnlyUser = permissionsUtil.isSupport(sessionType) || permissionsUtil.isMonitor(sessionType);
            // admins pass always, read-only users only on GET requests
            if (permissionsUtil.isAdmin(sessionType) || (readOnlyUser && "GET".equalsIgnoreCase(request.getMethod()))) {
                return true;
            }
            // token was not provided
            if (StringUtils.isBlank(token) && StringUtils.isBlank(authorization) && StringUtils.isBlank(portalToken)) {
                // service unavailable
                response.setStatus(503);
                response.setContentType("application/json");
                return false;
            } else if (!StaticUtil.isValidPortalToken(portalToken) && request.getRequestURI().contains("assistant")) {
                // send not allowed
                response.setStatus(405);
                response.setContentType("application/json");
                return false;
            }
            String permanentToken = StringUtils.trim(propertyService.getToken());
            // check if token matches
            if (!(StringUtils.isNotBlank(token) && StringUtils.equalsAny(token, permanentToken, StaticUtil.managerToken)) && !StaticUtil.isValidPortalToken(portalToken) && !(StringUtils.isNotBlank(permanentToken) && StringUtils.equals(authorization, "Bearer " + permanentToken)) && !service.isValid(token)) {
                response.setStatus(401);
                response.setContentType("application/json");
                return false;
            } else {
                if (StringUtils.isNotBlank(portalSessionType) && StaticUtil.isValidPortalToken(portalToken)) {
                    // SessionType.valueOf throws IllegalArgumentException for a name that is not
                    // an enum constant. An unknown portalSessionType therefore ends in an
                    // exception instead of a status.
                    request.setAttribute("sessionType", SessionType.valueOf(portalSessionType));
                }
                return true;
            }
        }
    }

}
