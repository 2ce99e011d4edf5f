/*
 * Exposes GET /testapi/health, which does no session check and always answers with the literal
 * body true, declared as JSON, so a caller can confirm the web layer responds.
 */
package com.evmero.bot.controllers;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/testapi")
public class TestApiController {

    @CrossOrigin
    @ResponseBody
    @GetMapping(value = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
    public String healthCheck() throws IOException {
        return "true";
    }

}
