/*
 * Records, for one time point, the lowest TCV seen, the first TCV in maxTCV, and the highest
 * account leverage with the time it was reached. Gson writes minTCV as "trough" and maxTCV as
 * "peak", and also accepts the field names on input.
 */
package com.evmero.bot.models.stats;

import com.google.gson.annotations.SerializedName;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.Util;

import java.io.Serializable;

public class TCVHistoryData implements Serializable {
    private long dateTime;
    @SerializedName(value = "trough", alternate = "minTCV")
    private double minTCV;
    @SerializedName(value = "peak", alternate = "maxTCV")
    private double maxTCV;
    private double accLev;
    private long accLevDate;

    /**
     * A zero in any tracked field counts as unset. With accLev stored at 2, a call with 3 stores
     * the fixed 3 and stamps the current time, while a call with 1.5 changes nothing. maxTCV takes
     * only the first nonzero TCV.
     */
    public void setTCV(double tcv, double accLev) {
        if (this.minTCV == 0 || tcv < this.minTCV)
            this.minTCV = tcv;

        if (this.accLev == 0 || accLev > DoubleUtil.fixDoubleValue(this.accLev)) {
            this.accLev = DoubleUtil.fixDoubleValue(accLev);
            this.accLevDate = Util.getDateTimeSeconds();
        }

        if (this.maxTCV == 0) {
            this.maxTCV = tcv;
        }
    }

    /**
     * setAccLev and Gson input store leverage unfixed; this applies DoubleUtil.fixDoubleValue to
     * the stored value afterwards.
     */
    public void fixAccLevData() {
        this.accLev = DoubleUtil.fixDoubleValue(this.accLev);
    }

    public long getDateTime() {
        return dateTime;
    }

    public double getMinTCV() {
        return minTCV;
    }

    public double getMaxTCV() {
        return maxTCV;
    }

    public double getAccLev() {
        return accLev;
    }

    public long getAccLevDate() {
        return accLevDate;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public void setMinTCV(double minTCV) {
        this.minTCV = minTCV;
    }

    public void setMaxTCV(double maxTCV) {
        this.maxTCV = maxTCV;
    }

    public void setAccLev(double accLev) {
        this.accLev = accLev;
    }

    public void setAccLevDate(long accLevDate) {
        this.accLevDate = accLevDate;
    }

}
