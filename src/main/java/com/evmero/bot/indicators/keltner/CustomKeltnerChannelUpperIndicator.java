/*
 * Places a band above the middle-line indicator. It adds ratio times an ATR that is built over the
 * same time series with the given xmaType and bar count, and the base class caches each result by
 * index.
 */
package com.evmero.bot.indicators.keltner;

import com.evmero.bot.indicators.CustomATRIndicator;

import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.num.Num;

/**
 * Keltner Channel upper line indicator.
 * <p>
 * Formula:</br>
 * Upper line = Middle line + ratio * ATR
 */
public class CustomKeltnerChannelUpperIndicator extends CachedIndicator<Num> {

   private final Num ratio;

   private final CustomKeltnerChannelMiddleIndicator keltnerMiddleIndicator;
   private final CustomATRIndicator averageTrueRangeIndicator;

   public CustomKeltnerChannelUpperIndicator(CustomKeltnerChannelMiddleIndicator keltnerMiddleIndicator, String xmaType, double ratio, int barCountATR) {
       super(keltnerMiddleIndicator);
      this.ratio = numOf(ratio);
      this.keltnerMiddleIndicator = keltnerMiddleIndicator;
      // Each upper line builds its own ATR, so one made with the same arguments as a lower line
      // works out the same values separately.
      this.averageTrueRangeIndicator = new CustomATRIndicator(xmaType, keltnerMiddleIndicator.getTimeSeries(), barCountATR);
   }

   @Override
   protected Num calculate(int index) {
      // Example: middle 100, ratio 2 and ATR 1.5 give 100 + 3 = 103.
      return keltnerMiddleIndicator.getValue(index).plus(ratio.multipliedBy(averageTrueRangeIndicator.getValue((index))));
   }
}
