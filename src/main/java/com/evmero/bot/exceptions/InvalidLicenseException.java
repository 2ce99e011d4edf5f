/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package com.evmero.bot.exceptions;

public class InvalidLicenseException extends Exception {
}
