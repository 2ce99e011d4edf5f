/*
 * Lists each trade strategy that can be configured and gives it a default buy and sell
 * StrategyDirection, which the two getters read back. getEnum turns a configured string into a
 * constant. It upper-cases the text, looks it up by name and, under a SIGNAL license, keeps the
 * result only if it is on a short allowed list. An unknown, blank or refused name comes back as
 * INCORRECT after being logged through LogUtil.cachedLog. When that call returns true, the same
 * text is also added as a notification through EvmeRoService.
 */
package com.evmero.bot.utils.constants;

import com.evmero.bot.models.LicenseType;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.ConfigApi;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.Strings;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each constant passes its default buy direction first and its default sell direction second. For
 * example, LOWBB is DOWN for buy and UP for sell, HIGHBB swaps these to UP and DOWN, and LIQPRICE
 * uses DOWN for both.
 */
public enum TradeStrategy {
	GAIN(StrategyDirection.DEFAULT, StrategyDirection.UP, false),
	EQGAIN(StrategyDirection.DEFAULT, StrategyDirection.UP, false),
	CHANGEPERCENTAGE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PROFITPERCENTAGE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	LOWESTPERCENTAGE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	HIGHESTPERCENTAGE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	FIXEDPRICE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	LOWBB(StrategyDirection.DOWN, StrategyDirection.UP, false),
	HIGHBB(StrategyDirection.UP, StrategyDirection.DOWN, true),
	BBWIDTH(StrategyDirection.DOWN, StrategyDirection.UP, false),
	SMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	EMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	EMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	EMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	EMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	DEMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	DEMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	DEMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	DEMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	HMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	HMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	HMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	HMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	TEMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	TEMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	TEMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	TEMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	WMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	WMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	WMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	WMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	VWMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	VWMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	VWMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	VWMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SMMALINE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SMMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SMMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SMMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	COMBIMAGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	COMBIMASPREAD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	COMBIMACROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	MVWAPPERCENTAGE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	VWAPPERCENTAGE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	ATRPERCENTAGE(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	LOWATRBAND(StrategyDirection.DOWN, StrategyDirection.UP, false),
	HIGHATRBAND(StrategyDirection.DOWN, StrategyDirection.UP, true),
	LOWKELTNERCHANNEL(StrategyDirection.DOWN, StrategyDirection.UP, false),
	HIGHKELTNERCHANNEL(StrategyDirection.DOWN, StrategyDirection.UP, true),
	RSI(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	STOCH(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	KDJ(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	CANDLE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	MFI(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	ADX(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	STOCHRSIK(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	STOCHRSID(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	VOLUMEOSCILLATOR(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	LASTDCABUY(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	LASTSELL(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	LASTPENDING(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	LIQPRICE(StrategyDirection.DOWN, StrategyDirection.DOWN, false),
	LINEARREGRESSION(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	RANGEFILTER(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	MACD(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	MACDPERCENTAGE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	OBV(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PDHIGH(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PDCLOSE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PDOPEN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PDLOW(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	FUNDINGRATE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PARABOLICSAR(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	CCI(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	CIPHERTWISTER(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SQUEEZEMOMENTUM(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	DEMARKREVERSAL(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PIVOTPOINT(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	FIBONACCIREVERSAL(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	STOCHRSICROSS(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	HOLDINGTIME(StrategyDirection.UP, StrategyDirection.DEFAULT, false),
	WAITXCANDLES(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	TIMEOFDAY(StrategyDirection.UP, StrategyDirection.UP, false),
	SIGNAL(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	FIXED(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PENDING(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PANICSELL(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	SELLBEFORESWITCH(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	UNKNOWN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	NOTSPECIFIED(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	INCORRECT(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	DISABLED(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	CROSSOVER(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	CROSSUNDER(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	REVERSALGAIN(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PTADXTREND(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	PT24HTREND(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false),
	BTCDOMINANCE(StrategyDirection.DOWN, StrategyDirection.DEFAULT, false),
	PLVARIABLE(StrategyDirection.DEFAULT, StrategyDirection.DEFAULT, false);

	/**
	 * Used by both failure paths of getEnum, which pass it to LogUtil.cachedLog.
	 */
	private static final Logger log = LogManager.getLogger(TradeStrategy.class);

	/**
	 * Both direction fields are final and set once per constant at construction, so a constant's
	 * defaults cannot change afterwards.
	 */
	private final StrategyDirection defaultBuyDirection;
	private final StrategyDirection defaultSellDirection;

	/**
	 * Stores only the two directions, taken in the same order as in the constant list.
	 */
	TradeStrategy(StrategyDirection defaultBuyDirection, StrategyDirection defaultSellDirection, Boolean isHighBand) {
		this.defaultBuyDirection = defaultBuyDirection;
		this.defaultSellDirection = defaultSellDirection;
	}

	/**
	 * Falls back to INCORRECT instead of throwing for an unknown, blank or refused name; the type
	 * argument only labels the error message. Example: under a non-SIGNAL license "lowbb" becomes
	 * LOWBB, while under a SIGNAL license "rsi" resolves to RSI but is refused and returns
	 * INCORRECT.
	 */
	public static TradeStrategy getEnum(String type, String value) {
		// Any exception inside this block, including one from the license lookup, ends in the
		// catch below and yields INCORRECT.
		try {
			// Locale.ROOT keeps upper-casing independent of the JVM default locale, so "rsi" still
			// maps to "RSI" under a Turkish locale, where the default rules would give a dotted
			// capital I. A null value throws here and is reported as blank below, and a name
			// matching no constant makes valueOf throw IllegalArgumentException.
			TradeStrategy tradeStrategy = TradeStrategy.valueOf(value.toUpperCase(Locale.ROOT));

			// a signal license only allows a limited set of strategies
			if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
				// Exactly six constants pass: GAIN, DISABLED, SIGNAL, PROFITPERCENTAGE, PT24HTREND
				// and PTADXTREND; every other valid name is turned away.
				if (tradeStrategy.equals(TradeStrategy.GAIN) || tradeStrategy.equals(DISABLED) || tradeStrategy.equals(SIGNAL) || tradeStrategy.equals(PROFITPERCENTAGE) || tradeStrategy.equals(PT24HTREND) || tradeStrategy.equals(PTADXTREND)) {
					return tradeStrategy;
				} else {
					// The notification is sent only when cachedLog returns true, and this path
					// uses the same INVALIDENUM key as the unknown-name path below.
					if (LogUtil.cachedLog("INVALIDENUM", Strings.getInvalidStrategySignalLicense(), 5, log)) {
						EvmeRoService.addNotification(Strings.getInvalidStrategySignalLicense());
					}
					// A refused strategy returns the same INCORRECT constant as a name that cannot
					// be parsed, so callers cannot tell the two cases apart from the return value.
					return TradeStrategy.INCORRECT;
				}
			}

			// Reached for every license other than SIGNAL, and returns the looked-up constant
			// unchanged.
			return tradeStrategy;
		} catch (Exception ignore) {
			// StringUtils.isBlank treats null, empty and whitespace-only text as blank, so null,
			// "" and "  " all read "cannot be blank", while "foo" becomes "foo is not valid".
			value = StringUtils.isBlank(value) ? "cannot be blank" : value + " is not valid";
			// With type X and value "foo" the message reads "<selected config> - X strategy foo is
			// not valid, using INCORRECT instead"; Locale.US fixes how the string is formatted.
			String message = String.format(Locale.US, "%s - %s strategy %s, using INCORRECT instead", ConfigApi.getSelectedConfig(), type, value);
			if (LogUtil.cachedLog("INVALIDENUM", message, 5, log)) {
				EvmeRoService.addNotification(message);
			}
			return TradeStrategy.INCORRECT;
		}
	}

	/**
	 * Returns the first direction given for this constant, for example DOWN for RSI.
	 */
	public StrategyDirection getDefaultBuyDirection() {
		return defaultBuyDirection;
	}

	/**
	 * Returns the second direction given for this constant, for example UP for GAIN.
	 */
	public StrategyDirection getDefaultSellDirection() {
		return defaultSellDirection;
	}
}
