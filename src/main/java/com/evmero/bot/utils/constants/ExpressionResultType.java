/*
 * Lists the five result kinds an expression can be tagged with.
 */
package com.evmero.bot.utils.constants;

public enum ExpressionResultType {

    BOOLEAN,

    DOUBLE,

    STRING,

    NOTHING,

    GOOD;

}
