package com.evmero.bot;

import org.springdoc.core.GroupedOpenApi;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SwaggerConfig {

    @Bean
    public GroupedOpenApi publicApi() {
        // /api/portal also matches here, so it appears both in this group and in the portal group.
        return GroupedOpenApi.builder()
                .group("api")
                .pathsToMatch("/api/**")
                .pathsToExclude("/api/assistant/**", "/api/v2.5/**")
                .build();
    }

    @Bean
    public GroupedOpenApi adminApi() {
        // Split from v2 so each settings API version gets its own document.
        return GroupedOpenApi.builder()
                .group("settings-api")
                .pathsToMatch("/settingsapi/**")
                .pathsToExclude("/settingsapi/v2/**")
                .build();
    }

    @Bean
    public GroupedOpenApi settingsApiV2() {
        return GroupedOpenApi.builder()
                .group("settings-api-v2")
                .pathsToMatch("/settingsapi/v2/**")
                .build();
    }

    @Bean
    public GroupedOpenApi portalApi() {
        return GroupedOpenApi.builder()
                .group("portal")
                .pathsToMatch("/api/portal/**")
                .build();
    }
}
