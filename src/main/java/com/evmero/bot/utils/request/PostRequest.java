/*
 * Sends form-encoded POST requests and returns the reply as a string. The three perform overloads
 * chain down to the last one, which turns decryption on by default and uses a shared client from
 * HTTPClientManager. The last overload adds a random query value to the URL, posts the params and
 * reads the whole body. It then branches on the status code. A 401 returns the body as is, or
 * throws for maintenance. Other non-200 codes and any exception become a small JSON error object.
 * A 200 body is decrypted with the license when asked.
 */
package com.evmero.bot.utils.request;

import com.google.gson.JsonObject;
import com.evmero.bot.utils.ApiUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.GsonHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostRequest {

    private static final Logger log = LogManager.getLogger(PostRequest.class);

    public static String perform(String license, String url, List<NameValuePair> params) {
        return perform(license, url, params, true);
    }

    public static String perform(String license, String url, List<NameValuePair> params, boolean isDecrypt) {
        return perform(license, url, params, isDecrypt, HTTPClientManager.getHttpClientInstance());
    }

    public static String perform(String license, String url, List<NameValuePair> params, boolean isDecrypt, HttpClient client) {
        StringBuilder stringBuilder = new StringBuilder();
        JsonObject returnJson = new JsonObject();
        url = String.format(Locale.US, "%s?random=%s", url, RandomStringUtils.randomAlphanumeric(10));

        HttpPost httpPost = new HttpPost(url);
        try {

            httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse response = client.execute(httpPost);

            // Every line gets a trailing "\n", so a non-empty result always ends with a newline;
            // bytes are decoded with the platform default charset.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), Charset.defaultCharset()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            }

            if (response.getStatusLine().getStatusCode() == 401) {
                // authentication error
                String content = stringBuilder.toString();
                // Only a body that is exactly "maintenance" after trimming raises the maintenance
                // message; any other 401 body is returned undecrypted.
                if (content.trim().equals("maintenance")) {
                    throw new PTHandledException(ApiUtil.getMaintenanceMessage());
                }
                return content;
            } else if (response.getStatusLine().getStatusCode() != 200) {
                // all other error codes
                returnJson.addProperty("error", response.getStatusLine().getStatusCode());
                return GsonHolder.gson().toJson(returnJson);
            }

        } catch (Exception e) {
            // Both keys carry the same exception message.
            returnJson.addProperty("message", e.getMessage());
            returnJson.addProperty("error", e.getMessage());
            LogUtil.debugLog(log, "connection error {}", e);
            return GsonHolder.gson().toJson(returnJson);
        }

        // Only a 200 reply gets here, and decryption sees the body with its added newlines.
        if (isDecrypt) {
            return StaticUtil.decryptWithLicense(stringBuilder.toString(), license);
        }
        return stringBuilder.toString();
    }

}
