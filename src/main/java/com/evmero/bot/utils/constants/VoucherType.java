/*
 * Four voucher kinds as plain constants, carrying no fields or methods.
 */
package com.evmero.bot.utils.constants;

public enum VoucherType {
	LICENSE_UPGRADE,
	APISLOT,
	CONFIG,
	SIGNAL
}
