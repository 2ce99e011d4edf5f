// Stand-in for the absent CoinGecko Java client (com.litesoftwares.coingecko): only the global
// market data call the bot uses.
package com.litesoftwares.coingecko;

import com.litesoftwares.coingecko.domain.Global;

public interface CoinGeckoApiClient {
    Global getGlobal();
}
