/*
 * Keeps account-wide figures such as margin, balances, costs, current values, tcv and ttp, plus
 * two time-keyed history maps and a short rolling history of tcv values. setTcv always stores the
 * latest tcv, but it prepends that value to tcvList and trims the list to ten entries only when
 * LogUtil.delayedAction returns true for the TCVCache key. getTcv1 and getTcv5 then read older
 * samples back from that list.
 */
package com.evmero.bot.models;

import com.evmero.bot.models.stats.StoredHistoryData;
import com.evmero.bot.models.stats.TCVHistoryData;
import com.evmero.bot.utils.LogUtil;

import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class GlobalDataHolder {
    /**
     * The newest value sits at index 0. setTcv replaces this reference with a freshly trimmed
     * list, so a list obtained earlier from getTcvList stops receiving new entries.
     */
    private List<Double> tcvList = new CopyOnWriteArrayList<>();
    double margin;
    double balance;
    double pairsBalance;
    double dcaBalance;
    double pairsCost;
    double pairsCurrentValue;
    double dcaCost;
    double dcaCurrentValue;
    double tcv;
    double ttp;
    int timeOffset;
    /**
     * A TreeMap keeps its entries sorted by their Long key, so the first and last entries hold the
     * smallest and largest keys.
     */
    TreeMap<Long, TCVHistoryData> tcvHistoryDataMap = new TreeMap<>();
    TreeMap<Long, StoredHistoryData> accLevStoredHistoryDataMap = new TreeMap<>();

    public void setTcv(double tcv) {
        this.tcv = tcv;

        // Periodically prepend the value and keep only the newest ten entries
        if (LogUtil.delayedAction("TCVCache", 30)) {
            tcvList.add(0, tcv);
            // Rebuilding through a stream gives a new CopyOnWriteArrayList that holds at most the
            // first ten entries; with eleven entries after the insert, the oldest one is dropped.
            tcvList = tcvList.stream()
                    .limit(10)
                    .collect(Collectors.toCollection(CopyOnWriteArrayList::new));
        }
    }

    /**
     * With an empty list this falls back to the current tcv. With one entry it returns index 0;
     * otherwise it returns index 1, the second newest sample, because min(2, size) - 1 is 1.
     */
    public double getTcv1() {
        if (tcvList.size() == 0) {
            return tcv;
        }
        int index = Math.min(2, tcvList.size());
        return tcvList.get(index - 1);
    }

    /**
     * Returns the oldest kept sample, for example index 9 once ten entries exist, or the current
     * tcv when the list is empty.
     */
    public double getTcv5() {
        if (tcvList.size() == 0) {
            return tcv;
        }
        return tcvList.get(tcvList.size() - 1);
    }

    public List<Double> getTcvList() {
        return tcvList;
    }

    public double getMargin() {
        return margin;
    }

    public double getBalance() {
        return balance;
    }

    public double getPairsBalance() {
        return pairsBalance;
    }

    public double getDcaBalance() {
        return dcaBalance;
    }

    public double getPairsCost() {
        return pairsCost;
    }

    public double getPairsCurrentValue() {
        return pairsCurrentValue;
    }

    public double getDcaCost() {
        return dcaCost;
    }

    public double getDcaCurrentValue() {
        return dcaCurrentValue;
    }

    public double getTcv() {
        return tcv;
    }

    public double getTtp() {
        return ttp;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    public TreeMap<Long, TCVHistoryData> getTcvHistoryDataMap() {
        return tcvHistoryDataMap;
    }

    public TreeMap<Long, StoredHistoryData> getAccLevStoredHistoryDataMap() {
        return accLevStoredHistoryDataMap;
    }

    public void setTcvList(List<Double> tcvList) {
        this.tcvList = tcvList;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setPairsBalance(double pairsBalance) {
        this.pairsBalance = pairsBalance;
    }

    public void setDcaBalance(double dcaBalance) {
        this.dcaBalance = dcaBalance;
    }

    public void setPairsCost(double pairsCost) {
        this.pairsCost = pairsCost;
    }

    public void setPairsCurrentValue(double pairsCurrentValue) {
        this.pairsCurrentValue = pairsCurrentValue;
    }

    public void setDcaCost(double dcaCost) {
        this.dcaCost = dcaCost;
    }

    public void setDcaCurrentValue(double dcaCurrentValue) {
        this.dcaCurrentValue = dcaCurrentValue;
    }

    public void setTtp(double ttp) {
        this.ttp = ttp;
    }

    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setTcvHistoryDataMap(TreeMap<Long, TCVHistoryData> tcvHistoryDataMap) {
        this.tcvHistoryDataMap = tcvHistoryDataMap;
    }

    public void setAccLevStoredHistoryDataMap(TreeMap<Long, StoredHistoryData> accLevStoredHistoryDataMap) {
        this.accLevStoredHistoryDataMap = accLevStoredHistoryDataMap;
    }
}
