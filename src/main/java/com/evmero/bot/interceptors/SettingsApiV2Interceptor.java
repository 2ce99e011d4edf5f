/*
 * Authorizes settings API v2 calls, first returning 503 while the bot stops or setup is pending.
 * An Authorization header must be present. The request passes when that header equals "Bearer "
 * plus the configured token, or when the "portalToken" parameter equals the manager token.
 */
package com.evmero.bot.interceptors;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.PermissionsUtil;
import com.evmero.bot.utils.PropertyService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.TokenService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class SettingsApiV2Interceptor implements HandlerInterceptor {

    private final PropertyService propertyService;
    private final TokenService service;
    private final PermissionsUtil permissionsUtil;

    public SettingsApiV2Interceptor(PropertyService propertyService, TokenService service, PermissionsUtil permissionsUtil) {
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
            String token = StringUtils.trim(request.getParameter("portalToken"));
            String authorization = StringUtils.trim(request.getHeader("Authorization"));
            // token was not provided
            if (StringUtils.isBlank(authorization)) {
                // service unavailable
                response.setStatus(503);
                response.setContentType("application/json");
                return false;
            }
            String permanentToken = StringUtils.trim(propertyService.getToken());
            // check if token matches
            if ((StringUtils.isBlank(permanentToken) || !StringUtils.equals(authorization, "Bearer " + permanentToken))
                    && (StringUtils.isBlank(token) || !StringUtils.equals(token, StaticUtil.managerToken))) {
                response.setStatus(401);
                response.setContentType("application/json");
                return false;
            } else {
                return true;
            }
        }
    }

}
