/*
 * While initial setup is pending, blocks every request and redirects according to the setup flags;
 * once setup is done, requests pass through. Flags are checked in order: license, then API key or
 * exchange, then config. preHandle returns false, so the original handler does not run.
 */
package com.evmero.bot.interceptors;

import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class SetupInterceptor implements HandlerInterceptor {

    @Autowired
    private Util util;
    @Autowired
    private ConfigApi configApi;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!StaticUtil.isInitialSetup()) {
            return true;
        }

        if (StaticUtil.doLicenseSetup) {
            // An API base URL containing "admin" switches license setup to the account creation
            // page.
            if (configApi.getApiBaseUrl().contains("admin")) {
                response.sendRedirect(util.redirectUrl(request, "/setup/account/create"));
            } else {
                response.sendRedirect(util.redirectUrl(request, "/setup/license"));
            }
        }
        if (StaticUtil.doApiKeySetup || StaticUtil.doExchangeSetup) {
            // Accounts already listed in the license info lead to account selection; a null or
            // empty list leads to exchange setup.
            if (StaticUtil.licenseInfo.getAccounts() != null && StaticUtil.licenseInfo.getAccounts().size() > 0) {
                response.sendRedirect(util.redirectUrl(request, "/setup/account/select"));
            } else {
                response.sendRedirect(util.redirectUrl(request, "/setup/exchange"));
            }
        }

        if (StaticUtil.doConfigSetup) {
            response.sendRedirect(util.redirectUrl(request, "/setup/config"));
        }

        return false;
    }

}
