/*
 * Stores a formula along with a display version, and puts spaces around "<" and ">" in the formula
 * first.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.LogUtil;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Getter
@Setter
public class FormattedFormulas {
    private static final Logger log = LogManager.getLogger(FormattedFormulas.class);

    private String originalformula;
    private String formulaNice;

    public FormattedFormulas(String originalformula, String formulaNice) {
        try {
            // Adds spaces only where a comparison sign sits directly between letters or digits,
            // e.g. "rsi<30" becomes "rsi < 30". "rsi <30" is left as it is.
            originalformula = originalformula.replaceAll("([a-zA-Z0-9])<([a-zA-Z0-9])", "$1 < $2");
            originalformula = originalformula.replaceAll("([a-zA-Z0-9])>([a-zA-Z0-9])", "$1 > $2");
        } catch (Exception e) {
            LogUtil.cachedLog("FORMATTEDFORMULAERROR", e.getMessage(), 1, log);
        }

        this.originalformula = originalformula;
        this.formulaNice = formulaNice;
    }
}
