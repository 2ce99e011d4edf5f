/*
 * Wraps an expression's result with a type tag: STRING, DOUBLE or BOOLEAN.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.constants.ExpressionResultType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ExpressionResult {
    private ExpressionResultType type;
    private Object result;

    public ExpressionResult(Class<?> type, Object result) {
        // The String test runs as type.isAssignableFrom(String.class), so Object and CharSequence
        // also map to STRING. A class that matches none of the three tests leaves type null.
        if (type.isAssignableFrom(String.class)) {
            this.type = ExpressionResultType.STRING;
        } else if (Number.class.isAssignableFrom(type)){
            this.type = ExpressionResultType.DOUBLE;
        } else if (type.isAssignableFrom(Boolean.class)){
            this.type = ExpressionResultType.BOOLEAN;
        }

        this.result = result;
    }

    public ExpressionResult(ExpressionResultType type, Object result) {
        this.type = type;
        this.result = result;
    }
}
