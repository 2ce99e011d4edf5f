/*
 * Gates license-protected endpoints: a request passes only if its "license" parameter equals the
 * configured license, ignoring case, and the bot is neither stopping nor trading-blocked. Each
 * refusal sets a status and a JSON content type, writes no body and returns false, so the handler
 * is skipped.
 */
package com.evmero.bot.interceptors;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.PropertyService;
import com.evmero.bot.utils.TokenService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ApiLicenseInterceptor implements HandlerInterceptor {

    private final PropertyService propertyService;

    public ApiLicenseInterceptor(PropertyService propertyService, TokenService service) {
        this.propertyService = propertyService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String license = request.getParameter("license");
        if (license != null && license.equalsIgnoreCase(propertyService.getLicense())) {
            if (EvmeRoService.isStoppingBot() || EvmeRoService.isTradingBlocked()) {
                // service unavailable
                response.setStatus(503);
                response.setContentType("application/json");
                return false;
            } else {
                return true;
            }
        }

        // Reached when the parameter is missing or differs from the configured license.
        response.setStatus(401);
        response.setContentType("application/json");
        return false;
    }

}
