/*
 * Routes each web request through a chain of interceptors chosen by URL pattern, so browser pages,
 * versioned APIs, settings APIs and portal APIs each get their own checks. Interceptors run in the
 * order they are registered in addInterceptors. A path runs through every interceptor whose
 * include patterns match and whose exclude patterns do not.
 */
package com.evmero.bot;

import com.evmero.bot.interceptors.ApiLicenseInterceptor;
import com.evmero.bot.interceptors.ApiV2Interceptor;
import com.evmero.bot.interceptors.LoginInterceptor;
import com.evmero.bot.interceptors.PortalApiInterceptor;
import com.evmero.bot.interceptors.SetupInterceptor;
import com.evmero.bot.interceptors.TOSAndRandomInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class InterceptorConfig implements WebMvcConfigurer {
    @Autowired
    @Order(0)
    TOSAndRandomInterceptor tosAndRandomInterceptor;

    @Autowired
    @Order(1)
    LoginInterceptor loginInterceptor;

    @Autowired
    @Order(2)
    ApiV2Interceptor apiV2Interceptor;

    @Autowired
    @Order(0)
    PortalApiInterceptor portalApiInterceptor;

    @Autowired
    @Order(2)
    ApiLicenseInterceptor apiLicenseInterceptor;

    @Autowired
    @Order(3)
    SetupInterceptor setupInterceptor;

    public void addInterceptors(InterceptorRegistry registry) {
        // Applies to almost every page; error, API, private, static asset, unsupported-browser and
        // terms paths are left out so they load without this check.
        registry.addInterceptor(tosAndRandomInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns("/error/**", "/api/portal/**", "/api/v2/**", "/api/v2.5/**", "/settingsapi/v2/**",
                        "/private/**", "/css/**","/js/**","/images/**","/fonts","/browser/unsupported", "/terms");

        registry.addInterceptor(loginInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns("/login/**", "/setup/account/login/**", "/error/**", "/api/portal/**", "/api/v2/**", "/api/v2.5/**", "/settingsapi/v2/**",
                        "/private/**", "/settingsapi/**", "/css/**","/js/**","/images/**","/fonts","/browser/unsupported", "/terms");

        // Covers the versioned API and private paths that the page-level interceptors above skip.
        registry.addInterceptor(apiV2Interceptor)
                .addPathPatterns("/api/v2/**", "/api/v2.5/**", "/private/**", "/settingsapi/v2/**");

        registry.addInterceptor(apiLicenseInterceptor)
                .addPathPatterns("/settingsapi/**")
                .excludePathPatterns("/settingsapi/v2/**");

        registry.addInterceptor(setupInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns("/setup/**", "/login/**", "/error/**", "/api/**", "/private/**", "/css/**","/js/**","/images/**","/fonts","/browser/unsupported", "/terms");

        registry.addInterceptor(portalApiInterceptor)
                .addPathPatterns("/api/portal/**");
    }
}
