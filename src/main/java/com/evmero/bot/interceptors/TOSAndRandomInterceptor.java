/*
 * Runs on each matched request. Browsers whose User-Agent contains "msie" or "Trident/7.0" are
 * sent to an unsupported-browser page. Other requests get a fresh 10-character alphanumeric
 * "random" value and the GUI version stored in the session. They pass only when the stored terms
 * version equals StaticUtil.TERMS_VERSION.
 */
package com.evmero.bot.interceptors;

import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class TOSAndRandomInterceptor implements HandlerInterceptor {
    private Util util;
    private final AppPropertiesUtil appPropertiesUtil;

    public TOSAndRandomInterceptor(Util util, AppPropertiesUtil appPropertiesUtil) {
        this.appPropertiesUtil = appPropertiesUtil;
        this.util = util;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws IOException {
        String userAgent = request.getHeader("User-Agent");

        // A missing User-Agent header counts as supported, since containsIgnoreCase returns false
        // for null.
        if (!StringUtils.containsIgnoreCase(userAgent, "msie") && !StringUtils.containsIgnoreCase(userAgent, "Trident/7.0")) {
            request.getSession().setAttribute("random", RandomStringUtils.randomAlphanumeric(10));
            request.getSession().setAttribute("guiVersion", StaticUtil.guiVersion);

            Integer termsVersion = appPropertiesUtil.getTermsVersion();
            // A null stored version, or any version other than the current one, redirects to
            // /terms. Integer.equals compares values, not boxed object identity.
            if (termsVersion != null && termsVersion.equals(StaticUtil.TERMS_VERSION)) {
                return true;
            }

            response.sendRedirect(util.redirectUrl(request, "/terms"));
            return false;
        }

        response.sendRedirect(util.redirectUrl(request, "/browser/unsupported"));
        return false;
    }
}
