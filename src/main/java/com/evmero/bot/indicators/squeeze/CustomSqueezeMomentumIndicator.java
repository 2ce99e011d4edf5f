/*
 * Builds Bollinger Bands and Keltner Channels over the source and, depending on the returnValue
 * string, either classifies the squeeze state or returns a momentum value. All sub-indicators are
 * built once in the constructor, and calculate only reads them at the requested index. The
 * Bollinger bands use an SMA and a standard deviation over bbLength, scaled by bbSTD, and the
 * Keltner bands come from the custom middle, lower and upper classes using xmaType, kcMul and
 * kcLength. The momentum is a linear regression over kcLength bars of
 * CustomSqueezeMomentumHistogramIndicator.
 */
package com.evmero.bot.indicators.squeeze;

import com.evmero.bot.indicators.keltner.CustomKeltnerChannelLowerIndicator;
import com.evmero.bot.indicators.keltner.CustomKeltnerChannelMiddleIndicator;
import com.evmero.bot.indicators.keltner.CustomKeltnerChannelUpperIndicator;

import org.ta4j.core.Indicator;
import org.ta4j.core.indicators.CachedIndicator;
import org.ta4j.core.indicators.SMAIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsLowerIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsMiddleIndicator;
import org.ta4j.core.indicators.bollinger.BollingerBandsUpperIndicator;
import org.ta4j.core.indicators.statistics.SimpleLinearRegressionIndicator;
import org.ta4j.core.indicators.statistics.StandardDeviationIndicator;
import org.ta4j.core.num.NaN;
import org.ta4j.core.num.Num;

public class CustomSqueezeMomentumIndicator extends CachedIndicator<Num> {


    private final Indicator<Num> lowBBIndicator;
    private final Indicator<Num> highBBIndicator;
    private final Indicator<Num> lowKCIndicator;
    private final Indicator<Num> highKCIndicator;
    private final Indicator<Num> linearRegressionIndicator;
    /**
     * Compared ignoring case against SQUEEZE and HISTOGRAM; any other text makes every value the
     * library NaN.
     */
    private final String returnValue;

    public CustomSqueezeMomentumIndicator(Indicator<Num> sourceIndicator, int bbLength, double bbSTD, int kcLength, double kcMul, String xmaType, String returnValue) {
        super(sourceIndicator.getTimeSeries());

        // Both are taken over bbLength bars of the source indicator itself, so the Bollinger bands
        // follow whatever the source holds.
        StandardDeviationIndicator SD = new StandardDeviationIndicator(sourceIndicator,bbLength);
        Indicator<Num> SMA = new SMAIndicator(sourceIndicator,bbLength);

        BollingerBandsMiddleIndicator midBB = new BollingerBandsMiddleIndicator(SMA);
        this.lowBBIndicator = new BollingerBandsLowerIndicator(midBB, SD,sourceIndicator.numOf(bbSTD));
        this.highBBIndicator = new BollingerBandsUpperIndicator(midBB, SD,sourceIndicator.numOf(bbSTD));

        CustomKeltnerChannelMiddleIndicator kcMid = new CustomKeltnerChannelMiddleIndicator(sourceIndicator,xmaType,kcLength);
        this.lowKCIndicator = new CustomKeltnerChannelLowerIndicator(kcMid,xmaType,kcMul,kcLength);
        this.highKCIndicator = new CustomKeltnerChannelUpperIndicator(kcMid,xmaType,kcMul,kcLength);

        // The histogram reads the source's time series, so its input is close, max and min prices
        // regardless of the source's values.
        this.linearRegressionIndicator = new SimpleLinearRegressionIndicator(new CustomSqueezeMomentumHistogramIndicator(sourceIndicator,kcLength),kcLength);

        this.returnValue = returnValue;
    }

    //SqzOn  = (lowerBB > lowerKC) and (upperBB < upperKC)
    //SqzOff = (lowerBB < lowerKC) and (upperBB > upperKC)
    //noSqz  = (SqzOn == false) and (SqzOff == false)
    //SQUEEZE returns 0 for noSqz, -1 for SqzOn, 1 for SqzOff
    @Override
    protected Num calculate(int index) {

        if(this.returnValue.equalsIgnoreCase("SQUEEZE")){

            // Uses strict comparisons, so a bar where a Bollinger band equals its Keltner band is
            // neither on nor off and yields 0.
            boolean sqzOn = lowBBIndicator.getValue(index).isGreaterThan(lowKCIndicator.getValue(index))
                    && highBBIndicator.getValue(index).isLessThan(highKCIndicator.getValue(index));
            boolean sqzOff = lowBBIndicator.getValue(index).isLessThan(lowKCIndicator.getValue(index))
                    && highBBIndicator.getValue(index).isGreaterThan(highKCIndicator.getValue(index));
            boolean noSqz = !sqzOn && !sqzOff;

            return noSqz ? numOf(0) : sqzOn ? numOf(-1) : numOf(1);



        }else if(this.returnValue.equalsIgnoreCase("HISTOGRAM")){

            // The linear regression indicator's value at index, fitted over the last kcLength
            // histogram values.
            return linearRegressionIndicator.getValue(index);

        } else {

            return NaN.NaN;

        }
    }

}
