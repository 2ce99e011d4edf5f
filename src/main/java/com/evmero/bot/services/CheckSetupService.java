/*
 * Checks a set of exchange credentials by choosing a probe market for the exchange, building a
 * TradingAPIClient with the given keys and asking it for open orders. The result of that call is
 * ignored; only a thrown exception counts, and its message becomes the returned error text. An
 * empty Optional means the keys worked or the check was skipped in test mode. The shorter overload
 * runs the same check with test mode off.
 */
package com.evmero.bot.services;

import com.evmero.data.core.Exchanges;
import com.evmero.data.core.TradingAPIClient;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class CheckSetupService {
    private static final Logger log = LogManager.getLogger(CheckSetupService.class);

    /**
     * Same check with testMode false, so the open-orders request is always attempted once the
     * blank-key check passes.
     */
    public Optional<String> checkApiKeysForMarket(Exchanges exchange, String apiKey, String apiSecret, String passphrase, String account, boolean useTestNet, boolean marginTrading) {
        return checkApiKeysForMarket(exchange, apiKey, apiSecret, passphrase, account, useTestNet, marginTrading, false);
    }

    public Optional<String> checkApiKeysForMarket(Exchanges exchange, String apiKey, String apiSecret, String passphrase, String account, boolean useTestNet, boolean marginTrading, boolean testMode) {
        // These names only appear in the message for missing keys; they are not used to look
        // anything up.
        String keyName = "default_api_key";
        String secretName = "default_api_secret";

        String currencyPair1;
        // Picks the market passed to returnOpenOrders. Grouped cases fall through to one value,
        // e.g. BYBITSPOT shares BINANCEFUTURES' "BTCUSDT". KUCOIN and every unlisted exchange get
        // "ALL".
        switch (exchange) {
            case BINANCE : currencyPair1 = "ETHBTC"; break;
            case BINANCEUS : currencyPair1 = "BTCUSD"; break;
            case BYBITSPOT:
            case BINANCEFUTURES: currencyPair1 = "BTCUSDT"; break;
            case BINANCEFUTURESCOIN: currencyPair1 = "BTCUSD_PERP"; break;
            case KUCOIN: currencyPair1 = "ALL"; break;
            case HUOBI: case HUOBIUS: currencyPair1 = "ETHBTC"; break;
            case HUOBIFUTURES: case HUOBIFUTURESISOLATED:
            case BLOFINSPOTCOPY: case BLOFINFUTURES: case BLOFINFUTURESCOPY: currencyPair1 = "BTC-USDT"; break;
            case HUOBIFUTURESCOIN: currencyPair1 = "BTC-USD"; break;
            case BITMEX: currencyPair1 = "XBTUSD"; break;
            case BITPANDA: currencyPair1 = "BTC_EUR"; break;
            case BYBIT: currencyPair1 = "BTCUSD"; break;
            case BYBITFUTURES: currencyPair1 = "BTCUSDT"; break;
            case COINBASEPRO: currencyPair1 = "BTC-USD"; break;
            case OANDA: currencyPair1 = "EUR_USD"; break;
            case KUCOINFUTURES: currencyPair1 = "XBTUSDM"; break;
            case KRAKENSPOT: currencyPair1 = "XBTUSDT"; break;
            case KRAKENFUTURES: currencyPair1 = "PF_XBTUSD"; break;
            case KRAKENFUTURESCOIN: currencyPair1 = "PI_XBTUSD"; break;
            case BITHUMB: currencyPair1 = "ETH_KRW"; break;
            default: currencyPair1 = "ALL"; break;
        }

        try {
            // Test mode returns before the blank-key check, so even empty keys pass.
            if (testMode){
                log.info("Skipping private API key validation for {} because test mode is enabled.", exchange);
                return Optional.empty();
            }

            // A blank key or secret is rejected without a network call, except for BITPANDA, which
            // goes on to the client with whatever was supplied.
            if ((StringUtils.isBlank(apiKey) || StringUtils.isBlank(apiSecret)) && !exchange.equals(Exchanges.BITPANDA)) {
                return Optional.of(String.format(Locale.US, "Please setup %s and %s", keyName, secretName));
            }

            TradingAPIClient defaultAPIClient = new TradingAPIClient(exchange, apiKey, apiSecret, passphrase, account, marginTrading, useTestNet, true);
            // Only whether this throws matters; any failure, including a bad key, surfaces through
            // the catch below.
            defaultAPIClient.returnOpenOrders(currencyPair1);
        } catch (Exception e) {
            String message = e.getMessage();
            // Optional.of rejects null, so an exception without a message is given fixed text
            // instead.
            if (e.getMessage() == null) {
                message = "No value was returned.";
            }
            return Optional.of(message);
        }
        return Optional.empty();
    }
}
