/*
 * Guards pages behind a login. Everything passes while license setup is pending, and a one-time
 * "sso" token logs the user in as admin. With no stored password hash the user is sent to password
 * setup; otherwise a session type must be present. Redirect targets are built by Util.redirectUrl.
 */
package com.evmero.bot.interceptors;

import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.PropertyService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SessionType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class LoginInterceptor implements HandlerInterceptor {

    private final PropertyService propertyService;
    private final ConfigApi configApi;
    private final Util util;

    public LoginInterceptor(PropertyService propertyService,
                            ConfigApi configApi,
                            Util util) {
        this.propertyService = propertyService;
        this.configApi = configApi;
        this.util = util;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (StaticUtil.doLicenseSetup) {
            return true;
        }

        SessionType sessionType = (SessionType) request.getSession().getAttribute("sessionType");
        // While StaticUtil.doSystemChange is set, any existing login is dropped, so the user must
        // sign in again.
        if(StaticUtil.doSystemChange && sessionType != null) {
            request.getSession().removeAttribute("sessionType");
            sessionType = null;
        }

        String token = StringUtils.trim(request.getParameter("sso"));
        // The sso token counts only while a manager token is set. The session id is changed after
        // granting ADMIN, so the pre-login id does not carry the role. The token is then removed
        // from the shared list, ignoring case, so it works once.
        if (StringUtils.isNotBlank(StaticUtil.managerToken) && StaticUtil.ssoTokenList.contains(token)) {
            request.getSession(true).setAttribute("sessionType", SessionType.ADMIN);
            request.changeSessionId();
            response.sendRedirect(util.redirectUrl(request, "/"));
            StaticUtil.ssoTokenList.removeIf(token::equalsIgnoreCase);
            return true;
        }

        String hashedPassowrd = propertyService.loadPasswordHash();
        if (StringUtils.isBlank(hashedPassowrd)) {
            if(configApi.getApiBaseUrl().contains("admin")) {
                response.sendRedirect(util.redirectUrl(request, "/setup/account/login"));
            } else {
                response.sendRedirect(util.redirectUrl(request, "/login/setPassword"));
            }
            return false;
        }

        if (sessionType == null) {
            response.sendRedirect(util.redirectUrl(request, "/login"));
            return false;
        }

        return true;
    }

}
