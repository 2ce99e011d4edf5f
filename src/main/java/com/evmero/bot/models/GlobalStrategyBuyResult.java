/*
 * Carries the trade signals chosen by a global buy strategy together with a flag named
 * usingDisabled. The constructor stores the given list reference as it is, so later changes to
 * that list show through getSignals.
 */
package com.evmero.bot.models;

import com.evmero.bot.entities.TradeSignalEntity;

import java.util.List;

public class GlobalStrategyBuyResult {
        private List<TradeSignalEntity> signals;
        private boolean usingDisabled;

    public GlobalStrategyBuyResult(List<TradeSignalEntity> signals, boolean usingDisabled) {
        this.signals = signals;
        this.usingDisabled = usingDisabled;
    }

    public List<TradeSignalEntity> getSignals() {
        return signals;
    }

    public boolean isUsingDisabled() {
        return usingDisabled;
    }

    public void setSignals(List<TradeSignalEntity> signals) {
        this.signals = signals;
    }

    public void setUsingDisabled(boolean usingDisabled) {
        this.usingDisabled = usingDisabled;
    }
}
