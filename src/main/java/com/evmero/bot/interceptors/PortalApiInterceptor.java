/*
 * Admits portal API calls only when the "portalToken" parameter passes
 * StaticUtil.isValidPortalToken. The caller's "portalSessionType" is handed to handlers as a
 * SessionType request attribute.
 */
package com.evmero.bot.interceptors;

import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.constants.SessionType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class PortalApiInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (EvmeRoService.isStoppingBot()) {
            // service unavailable
            response.setStatus(503);
            response.setContentType("application/json");
            return false;
        } else {
            String token = StringUtils.trim(request.getParameter("portalToken"));
            String sessionType = StringUtils.trim(request.getParameter("portalSessionType"));
            // token missing or invalid
            if (!StaticUtil.isValidPortalToken(token)) {
                // send not authorized
                response.setStatus(401);
                // The 503 branch above writes no body; this one writes the error text built by
                // StaticUtil.buildErrorResponse.
                response.getWriter().write(StaticUtil.buildErrorResponse(response, 401, "Your are not authorized to perform this action"));
                response.setContentType("application/json");
                return false;
            } else {
                // A missing portalSessionType makes valueOf throw NullPointerException, and an
                // unknown name throws IllegalArgumentException. A valid token with a bad type
                // therefore ends in an exception rather than a status.
                request.setAttribute("sessionType", SessionType.valueOf(sessionType));
                return true;
            }
        }
    }

}
