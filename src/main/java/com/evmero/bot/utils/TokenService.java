/*
 * Keeps one API token at a time: generateToken builds a random alphanumeric string with
 * SecureRandom and stores it, replacing the previous one, and isValid accepts only that latest
 * token.
 */
package com.evmero.bot.utils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TokenService {
    private final char[] symbols;
    private final Random random;
    private final AtomicReference<String> holder;
    private final int length;

    private static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String lower = upper.toLowerCase(Locale.ROOT);
    private static final String digits = "0123456789";
    private static final String alphanum = upper + lower + digits;

    /**
     * Length defaults to 40, each character drawn from 62 symbols; a length of 0 yields an empty
     * token, which isValid rejects.
     */
    public TokenService(@Value("${api.token.length:40}") int length) {
        this.length = length;
        this.symbols = alphanum.toCharArray();
        this.random = new SecureRandom();
        holder = new AtomicReference<>();
    }

    public String generateToken() {
        char[] buf = new char[length];

        for (int idx = 0; idx < buf.length; ++idx) {
            buf[idx] = symbols[random.nextInt(symbols.length)];
        }
        final String newToken = new String(buf);
        // The atomic set means a concurrent isValid sees either the old or the new token in full.
        return holder.updateAndGet(s -> newToken);
    }

    /**
     * Before the first generateToken the holder is null, so every token is rejected.
     */
    public boolean isValid(String token) {
        return StringUtils.isNotBlank(token) && token.equals(holder.get());
    }

}
