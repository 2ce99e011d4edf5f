/*
 * Maintains trading statistics for the active market through three scheduled jobs that share state
 * in StaticUtil and in collections held by appPropertiesUtil. When advanced stats are enabled, the
 * fastest job tracks the lowest and highest bid seen since each sale of the last day, along with
 * the profit those bids would give. It keeps these in StaticUtil.statsASEntitiesMap, persists them
 * at most every 30 seconds, and then passes the same tickers to
 * repositoryService.updateAllStatsDD. The indexing job copies position histories into a search
 * table and folds new histories into the volume-stats list and its derived maps, tracking progress
 * with a last-processed id stored as a setting. The volume job reads that list to publish sell,
 * buy and funding-fee volume and profit figures per calendar window, so its figures are only as
 * fresh as the last indexing run.
 */
package com.evmero.bot.schedules;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyRunnerHelper;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.PositionHistorySearchEntity;
import com.evmero.bot.entities.SettingEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.stats.StatsASEntity;
import com.evmero.bot.models.VolumeStats;
import com.evmero.bot.models.stats.EQData;
import com.evmero.bot.models.stats.PnLData;
import com.evmero.bot.models.stats.PositionHistoryData;
import com.evmero.bot.models.stats.ProfitablePairsData;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.bot.utils.constants.ProfitCalculationMethod;
import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;
import com.evmero.data.dto.generic.Ticker;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Log4j2
@Component
public class StatsScheduledTasks {

    /**
     * Both indexing loops fetch again only while a batch holds at least this many rows, so a
     * shorter batch is taken as the last one and a smaller page from the repository ends the loop
     * after a single pass.
     */
    private static final int INDEX_BATCH_SIZE = 500;
    /**
     * Limit passed for each of the three history types when the newest rows are rescanned for
     * positions still missing from the stats index.
     */
    private static final int RECENT_STATS_REPAIR_LIMIT = 250;

    /**
     * Starts one minute in the past, so the 30-second check in updateStatsAS passes on the first
     * run and the cache is saved right away.
     */
    private LocalDateTime lastASUpdate = Util.getDateTime().minusMinutes(1);

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private Util util;

    /**
     * Runs 5 seconds after the previous run ends, first after about 15 seconds; exceptions are
     * logged and swallowed so the schedule keeps running.
     */
    @Scheduled(initialDelay = 15350, fixedDelay = 5_000)
    public void fetchData() {
        try {

            if (!appPropertiesUtil.isDisplayAdvancedStats()) { return; }

            // One ticker snapshot feeds both the AS update and the DD update, so both see the same
            // prices within a run.
            Map<String, Ticker> tickersMap = evmeRoService.getTickers();

            updateStatsAS(tickersMap);

            repositoryService.updateAllStatsDD(tickersMap);

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Updates the after-sale extremes of recent sells from the current highest bid, keeping the
     * shared map limited to the last 24 hours and persisting it on a slower cadence than it is
     * updated.
     */
    private void updateStatsAS(Map<String, Ticker> tickersMap) {

        // Cutoff shared by the sell filter, the cache eviction and the warm-up query; it is
        // converted to epoch seconds as UTC wherever it is compared with stored values.
        LocalDateTime oneDaysAgo = Util.getDateTime().minusDays(1);

        // Keeps only sells newer than the cutoff that have a positive sold amount and average
        // price, since the average price is the base of each profit calculation below.
        Set<PositionHistoryEntity> sellLog = repositoryService
                .getLimitedPositionsByHistoryTypeCached(PositionHistoryType.SELL_HISTORY, 300)
                .stream()
                .filter(e -> e.getSoldDate().isAfter(oneDaysAgo))
                .filter(e -> e.getSoldAmount() > 0 && e.getAvgPrice() > 0)
                .collect(Collectors.toSet());

        // Cleanup old AS Cache Entries
        new ArrayList<>(StaticUtil.statsASEntitiesMap.values()).forEach(e -> {
            // Iterating over a copy of the values lets entries be removed from the shared map
            // inside the loop; the stored sold date is epoch seconds in UTC, the same form set for
            // new entries below.
            if (e.getPositionSoldDate() < (oneDaysAgo.toEpochSecond(ZoneOffset.UTC))) {
                StaticUtil.statsASEntitiesMap.remove(e.getPositionId());
            }
        });

        // Warm up AS Cache with data from the last 24H
        repositoryService.getAllStatsASAfterDate(oneDaysAgo.toEpochSecond(ZoneOffset.UTC)).forEach(e -> {
            // Rows loaded from the repository replace any in-memory entry with the same position
            // id, so each run resumes from the persisted extremes of the last day.
            StatsASEntity entity = StaticUtil.statsASEntitiesMap.put(e.getPositionId(), e);
        });

        for (PositionHistoryEntity positionHistoryEntity : sellLog) {

            Ticker ticker = tickersMap.get(positionHistoryEntity.getCurrencyPair());

            // Pairs missing from the ticker snapshot are skipped, so their entries keep their
            // previous values until a ticker appears.
            if (ticker == null) {
                continue;
            }

            // A bid or ask that is missing or not positive gives no usable price, so the position
            // is left untouched this run.
            if ((ticker.getHighestBid() == null || ticker.getLowestAsk() == null)
                    || (ticker.getLowestAsk().doubleValue() <= 0 || ticker.getHighestBid().doubleValue() <= 0)) {
                continue;
            }

            // Id 0 is also the marker for a fresh StatsASEntity below, so a position without an id
            // could not be told apart from a new entry and is skipped.
            if (positionHistoryEntity.getId() == 0) {
                continue;
            }

            boolean isNew = false;
            // The default entity carries positionId 0, which the next check uses to detect a
            // position seen for the first time.
            StatsASEntity statsASEntity = StaticUtil.statsASEntitiesMap.getOrDefault(positionHistoryEntity.getId(), new StatsASEntity());

            // A new entry is keyed by the position id and stamped with the sold date in UTC epoch
            // seconds, which the eviction step compares against the cutoff.
            if (statsASEntity.getPositionId() == 0) {
                statsASEntity.setPositionId(positionHistoryEntity.getId());
                statsASEntity.setPositionSoldDate(positionHistoryEntity.getSoldDate().toEpochSecond(ZoneOffset.UTC));
                isNew = true;
            }

            // Baseline profit is the realised one; under automatic leverage calculation it is
            // scaled, so 1.5 at leverage 10 becomes 15.
            double currentProfit = positionHistoryEntity.getProfit();
            if (EvmeRoService.isAutoLeverageCalculation()) {
                currentProfit *= positionHistoryEntity.getLeverage().doubleValue();
            }

            // For a first sighting both extremes start at the sale price and the realised profit,
            // so the bid is measured against the price the position was sold at.
            double lowestPrice = positionHistoryEntity.getCurrentPrice();
            double highestPrice = positionHistoryEntity.getCurrentPrice();
            double lowestPercentage = currentProfit;
            double highestPercentage = currentProfit;
            // Profit the position would show if it were closed at the current highest bid, using
            // the same average price, fee, leverage and direction as the sale.
            double currentPercentage = StrategyRunnerHelper.calculateProfit(positionHistoryEntity.getAvgPrice(),
                    ticker.getHighestBid().doubleValue(), positionHistoryEntity.getFee(), positionHistoryEntity.getLeverage().doubleValue(),
                    positionHistoryEntity.getShorting(), false, 0).getValue();

            // Known entries continue from their stored extremes, so a minimum or maximum only
            // moves when the bid passes it.
            if (!isNew) {
                lowestPrice = statsASEntity.getLowestPrice();
                highestPrice = statsASEntity.getHighestPrice();
                lowestPercentage = statsASEntity.getLowestPerc();
                highestPercentage = statsASEntity.getHighestPerc();
            }

            // The highest bid is used for both extremes. If the sale was at 100 and the bid is now
            // 98, lowestPrice becomes 98 and its percentage is recomputed from 98.
            if (ticker.getHighestBid().doubleValue() < lowestPrice) {
                lowestPrice = ticker.getHighestBid().doubleValue();
                lowestPercentage = StrategyRunnerHelper.calculateProfit(positionHistoryEntity.getAvgPrice(), ticker.getHighestBid().doubleValue()
                        , positionHistoryEntity.getFee(), positionHistoryEntity.getLeverage().doubleValue(), positionHistoryEntity.getShorting(), false, 0).getValue();
            }

            // Symmetric to the minimum: a bid of 103 after a sale at 100 raises highestPrice to
            // 103 and recalculates the matching percentage.
            if (ticker.getHighestBid().doubleValue() > highestPrice) {
                highestPrice = ticker.getHighestBid().doubleValue();
                highestPercentage = StrategyRunnerHelper.calculateProfit(positionHistoryEntity.getAvgPrice(), ticker.getHighestBid().doubleValue()
                        , positionHistoryEntity.getFee(), positionHistoryEntity.getLeverage().doubleValue(), positionHistoryEntity.getShorting(), false, 0).getValue();
            }

            statsASEntity.setLowestPrice(lowestPrice);
            statsASEntity.setHighestPrice(highestPrice);
            statsASEntity.setLowestPerc(lowestPercentage);
            statsASEntity.setHighestPerc(highestPercentage);
            statsASEntity.setCurrentPerc(currentPercentage);

            // The put is needed because a new entity came from the getOrDefault fallback and is
            // not yet in the map.
            StaticUtil.statsASEntitiesMap.put(statsASEntity.getPositionId(), statsASEntity);
        }

        // Saves every cached entry, including ones not touched this run, at most once per 30
        // seconds, while the map itself changes every 5 seconds.
        if (lastASUpdate.isBefore(Util.getDateTime().minusSeconds(30))) {
            repositoryService.saveAllStatsAS(StaticUtil.statsASEntitiesMap.values());
            lastASUpdate = Util.getDateTime();
        }
    }

    /**
     * Runs every 30 seconds after the previous run and does nothing during initial setup; the
     * results replace the static volume figures only after all windows of a kind are computed.
     */
    @Scheduled(initialDelay = 30000, fixedDelay = 30000)
    private void updateVolumeStats() {
        if (StaticUtil.isInitialSetup()) { return; }
        try {

            // The offset is in seconds and sets the day boundaries; with 7200, 23:30 UTC on the
            // first of a month becomes 01:30 on the second, so that day counts as today.
            int timezoneOffset = util.getTimeZoneOffset();

            LocalDateTime currentTimeOffset = LocalDateTime.ofInstant(Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    .toInstant(), ZoneId.of("UTC"));

            OffsetDateTime time = currentTimeOffset.atOffset(ZoneOffset.UTC)
                    .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(timezoneOffset));


            // Windows are local calendar dates: week starts six days back, so it spans seven days
            // including today; thisMonth is the first day of the month; lastMonth is the first day
            // of the previous month.
            LocalDate today = time.toLocalDate();
            LocalDate yesterday = time.toLocalDate().minusDays(1);
            LocalDate week = time.toLocalDate().minusDays(6);
            LocalDate thisMonth = LocalDateTime.of(time.getYear(), time.getMonth(), 1, 0, 0).toLocalDate();
            LocalDate lastMonth = thisMonth.minusMonths(1);

            // Sell records of the active market, deduplicated by PositionHistoryData equality and
            // sorted newest first, so volumeAndProfitPerc reads its reference TCV from the oldest
            // records at the end of the list.
            List<PositionHistoryData> filteredSellMonitoringData = appPropertiesUtil.getVolumeStatsArray().stream()
                    .filter(e -> e.getHistoryType().equalsIgnoreCase(PositionHistoryType.SELL_HISTORY.name()))
                    .filter(e -> e.getBase().equals(EvmeRoService.getActiveMarket()))
                    .distinct()
                    .sorted(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            // Counts are computed separately from the volume figures and written into
            // totalRecords, using the same offset-converted sale date.
            int totalSalesToday = (int) filteredSellMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().isEqual(today)).count();

            int totalSalesYesterday = (int) filteredSellMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().isEqual(yesterday)).count();

            int totalSalesWeek = (int) filteredSellMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().compareTo(week) >= 0).count();

            int totalSalesThisMonth = (int) filteredSellMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().compareTo(thisMonth) >= 0).count();

            // Last month is half-open: from its first day inclusive up to, but not including, the
            // first day of this month.
            int totalSalesLastMonth = (int) filteredSellMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().compareTo(lastMonth) >= 0)
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().isBefore(thisMonth))
                    .count();

            // A null fromDate takes every record; a date with after false takes that single day;
            // after true takes that date onward; a toDate bounds the range from above.
            VolumeStats volumeStatsTotal = volumeAndProfitPerc(null, null, time.getOffset(), filteredSellMonitoringData, false);
            volumeStatsTotal.setTotalRecords(filteredSellMonitoringData.size());

            VolumeStats volumeStatsToday = volumeAndProfitPerc(today, null, time.getOffset(), filteredSellMonitoringData, false);
            volumeStatsToday.setTotalRecords(totalSalesToday);

            VolumeStats volumeStatsYesterday = volumeAndProfitPerc(yesterday, null, time.getOffset(), filteredSellMonitoringData, false);
            volumeStatsYesterday.setTotalRecords(totalSalesYesterday);

            VolumeStats volumeStatsWeek = volumeAndProfitPerc(week, null, time.getOffset(), filteredSellMonitoringData, true);
            volumeStatsWeek.setTotalRecords(totalSalesWeek);

            VolumeStats volumeStatsThisMonth = volumeAndProfitPerc(thisMonth, null, time.getOffset(), filteredSellMonitoringData, true);
            volumeStatsThisMonth.setTotalRecords(totalSalesThisMonth);

            VolumeStats volumeStatsLastMonth = volumeAndProfitPerc(lastMonth, thisMonth, time.getOffset(), filteredSellMonitoringData, true);
            volumeStatsLastMonth.setTotalRecords(totalSalesLastMonth);

            // All six sell results are assigned only after every one has been built, so an
            // exception above leaves the previous values in place.
            StaticUtil.volumeStatsTotal = volumeStatsTotal;
            StaticUtil.volumeStatsToday = volumeStatsToday;
            StaticUtil.volumeStatsYesterday = volumeStatsYesterday;
            StaticUtil.volumeStatsWeek = volumeStatsWeek;
            StaticUtil.volumeStatsThisMonth = volumeStatsThisMonth;
            StaticUtil.volumeStatsLastMonth = volumeStatsLastMonth;


            // Buy records are dated by their last bought date rather than the sold date, and
            // sorted newest first on that field.
            List<PositionHistoryData> filteredBuyMonitoringData = appPropertiesUtil.getVolumeStatsArray().stream()
                    .filter(e -> e.getHistoryType().equalsIgnoreCase(PositionHistoryType.BUY_HISTORY.name()))
                    .filter(e -> e.getBase().equals(EvmeRoService.getActiveMarket()))
                    .distinct()
                    .sorted(Comparator.comparing(PositionHistoryData::getLastBoughtDate, Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            int totalBuysToday = (int) filteredBuyMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getLastBoughtDate()).toLocalDate().isEqual(today)).count();

            int totalBuysYesterday = (int) filteredBuyMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getLastBoughtDate()).toLocalDate().isEqual(yesterday)).count();

            // Buy counts for the week and month take only dates strictly after the window's start
            // date.
            int totalBuysWeek = (int) filteredBuyMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getLastBoughtDate()).toLocalDate().isAfter(week)).count();

            int totalBuysMonth = (int) filteredBuyMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getLastBoughtDate()).toLocalDate().isAfter(thisMonth)).count();

            // buyVolume accepts only a start date, so no previous-month buy figure is built.
            VolumeStats buyVolumeStatsTotal = buyVolume(null, time.getOffset(), filteredBuyMonitoringData, false);
            buyVolumeStatsTotal.setTotalRecords(filteredBuyMonitoringData.size());

            VolumeStats buyVolumeStatsToday = buyVolume(today, time.getOffset(), filteredBuyMonitoringData, false);
            buyVolumeStatsToday.setTotalRecords(totalBuysToday);

            VolumeStats buyVolumeStatsYesterday = buyVolume(yesterday, time.getOffset(), filteredBuyMonitoringData, false);
            buyVolumeStatsYesterday.setTotalRecords(totalBuysYesterday);

            VolumeStats buyVolumeStatsWeek = buyVolume(week, time.getOffset(), filteredBuyMonitoringData, true);
            buyVolumeStatsWeek.setTotalRecords(totalBuysWeek);

            VolumeStats buyVolumeStatsMonth = buyVolume(thisMonth, time.getOffset(), filteredBuyMonitoringData, true);
            buyVolumeStatsMonth.setTotalRecords(totalBuysMonth);

            StaticUtil.buyVolumeStatsTotal = buyVolumeStatsTotal;
            StaticUtil.buyVolumeStatsToday = buyVolumeStatsToday;
            StaticUtil.buyVolumeStatsYesterday = buyVolumeStatsYesterday;
            StaticUtil.buyVolumeStatsWeek = buyVolumeStatsWeek;
            StaticUtil.buyVolumeStatsMonth = buyVolumeStatsMonth;

            // Funding-fee records go through the same sale-date windows and volumeAndProfitPerc as
            // sells, including the previous-month range.
            List<PositionHistoryData> filteredFundingMonitoringData = appPropertiesUtil.getVolumeStatsArray().stream()
                    .filter(e -> e.getHistoryType().equalsIgnoreCase(PositionHistoryType.FUNDING_FEE.name()))
                    .filter(e -> e.getBase().equals(EvmeRoService.getActiveMarket()))
                    .distinct()
                    .sorted(Comparator.comparing(PositionHistoryData::getSoldDate, Comparator.reverseOrder()))
                    .collect(Collectors.toList());

            int fundingTotalSalesToday = (int) filteredFundingMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().isEqual(today)).count();

            int fundingTotalSalesYesterday = (int) filteredFundingMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().isEqual(yesterday)).count();

            int fundingTotalSalesWeek = (int) filteredFundingMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().compareTo(week) >= 0).count();

            int fundingTotalSalesThisMonth = (int) filteredFundingMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().compareTo(thisMonth) >= 0).count();

            int fundingTotalSalesLastMonth = (int) filteredFundingMonitoringData.stream()
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().compareTo(lastMonth) >= 0)
                    .filter(e -> Util.getDateWithOffset(time.getOffset(), e.getSoldDate()).toLocalDate().isBefore(thisMonth))
                    .count();

            VolumeStats fundingVolumeStatsTotal = volumeAndProfitPerc(null, null, time.getOffset(), filteredFundingMonitoringData, false);
            fundingVolumeStatsTotal.setTotalRecords(filteredFundingMonitoringData.size());

            VolumeStats fundingVolumeStatsToday = volumeAndProfitPerc(today, null, time.getOffset(), filteredFundingMonitoringData, false);
            fundingVolumeStatsToday.setTotalRecords(fundingTotalSalesToday);

            VolumeStats fundingVolumeStatsYesterday = volumeAndProfitPerc(yesterday, null, time.getOffset(), filteredFundingMonitoringData, false);
            fundingVolumeStatsYesterday.setTotalRecords(fundingTotalSalesYesterday);

            VolumeStats fundingVolumeStatsWeek = volumeAndProfitPerc(week, null, time.getOffset(), filteredFundingMonitoringData, true);
            fundingVolumeStatsWeek.setTotalRecords(fundingTotalSalesWeek);

            VolumeStats fundingVolumeStatsThisMonth = volumeAndProfitPerc(thisMonth, null, time.getOffset(), filteredFundingMonitoringData, true);
            fundingVolumeStatsThisMonth.setTotalRecords(fundingTotalSalesThisMonth);

            VolumeStats fundingVolumeStatsLastMonth = volumeAndProfitPerc(lastMonth, thisMonth, time.getOffset(), filteredFundingMonitoringData, true);
            fundingVolumeStatsLastMonth.setTotalRecords(fundingTotalSalesLastMonth);

            StaticUtil.fundingVolumeStatsTotal = fundingVolumeStatsTotal;
            StaticUtil.fundingVolumeStatsToday = fundingVolumeStatsToday;
            StaticUtil.fundingVolumeStatsYesterday = fundingVolumeStatsYesterday;
            StaticUtil.fundingVolumeStatsWeek = fundingVolumeStatsWeek;
            StaticUtil.fundingVolumeStatsThisMonth = fundingVolumeStatsThisMonth;
            StaticUtil.fundingVolumeStatsLastMonth = fundingVolumeStatsLastMonth;

        } catch (Exception e) {
            log.error("Error updating volume stats", e);
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Filters the records to the window, chooses a reference total current value (TCV), then sums
     * cost volume, realised profit and EQ profit, and turns them into a rounded percentage.
     */
    private VolumeStats volumeAndProfitPerc(LocalDate fromDate, LocalDate toDate, ZoneOffset zoneOffset, List<PositionHistoryData> sellData, boolean after) {

        double tcv = 0.0;
        List<PositionHistoryData> filteredSellMonitoringData;

        if (fromDate != null) {
            // With after set and no upper bound, every record from fromDate onward is kept.
            if (after && toDate == null) {
                filteredSellMonitoringData = sellData
                        .stream()
                        .filter(e -> Util.getDateWithOffset(zoneOffset, e.getSoldDate()).toLocalDate().compareTo(fromDate) >= 0).collect(Collectors.toList());
            } else {
                // With an upper bound the range is fromDate inclusive to toDate exclusive,
                // whatever the after flag says.
                if (toDate != null) {
                    filteredSellMonitoringData = sellData
                            .stream()
                            .filter(e -> Util.getDateWithOffset(zoneOffset, e.getSoldDate()).toLocalDate().compareTo(fromDate) >= 0)
                            .filter(e -> Util.getDateWithOffset(zoneOffset, e.getSoldDate()).toLocalDate().isBefore(toDate)).collect(Collectors.toList());
                } else {
                    filteredSellMonitoringData = sellData
                            .stream()
                            .filter(e -> Util.getDateWithOffset(zoneOffset, e.getSoldDate()).toLocalDate().isEqual(fromDate)).collect(Collectors.toList());
                }
            }
        } else {
            // No start date means the whole list, copied so the input list is not shared with the
            // result.
            filteredSellMonitoringData = new ArrayList<>(sellData);
        }

        int counter = 0;

        // Walks back from the oldest record and stops at the first positive TCV, reading at most
        // six records; each pass overwrites tcv, so it ends at 0 when none of them is positive.
        for (int i = filteredSellMonitoringData.size() - 1; i >= 0; i--) {

            tcv = filteredSellMonitoringData.get(i).getTcv() > 0 ? filteredSellMonitoringData.get(i).getTcv() : 0;

            if (tcv > 0 || counter >= 5) {
                break;
            }

            counter++;
        }

        // Fallback when no record carries a TCV: the active market balance plus the value held
        // outside the balance.
        if (tcv == 0) {
            tcv = evmeRoService.getBalanceForActiveMarket() + util.getTotalCurrentValueExBalance();
        }

        long sevenDaysAgo = Util.getDateTime().minusDays(7).toEpochSecond(ZoneOffset.UTC);

        // The configured start balance is used when the TCV is still 0, or for the all-time window
        // when a start balance is set and any record is more than seven days old.
        if (tcv == 0 || (fromDate == null && appPropertiesUtil.getStartBalance() > 0 && filteredSellMonitoringData.stream().anyMatch(e -> e.getSoldDate() < sevenDaysAgo))) {
            tcv = appPropertiesUtil.getStartBalance();
        }

        // On leverage exchanges the cost is recomputed from sold amount, average price, leverage,
        // direction and conversion factor; elsewhere the stored total cost is used.
        double totalVolume = filteredSellMonitoringData.stream().mapToDouble(p -> {
            if (EvmeRoService.isLeverageExchange()) {
                return EvmeRoService.calculateCostPrice(p.getCurrencyPair(), BigDecimal.valueOf(p.getSoldAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, p.getLeverage(), p.isShorting(), p.getConversionFactor()).doubleValue();
            } else {
                return p.getTotalCost();
            }
        }).sum();

        double totalProfitVolume = filteredSellMonitoringData.stream().mapToDouble(PositionHistoryData::getProfitCurrency).sum();
        Map<String, EQData> eqDataMap = appPropertiesUtil.getEqDataMap();

        // EQ profit is looked up with the sold order number followed by the EQ order number, the
        // same key buildEQDataMap writes; a missing entry adds 0.
        double totalEQVolume = filteredSellMonitoringData.stream()
                .filter(e -> StringUtils.isNotBlank(e.getEqOrderNumber()))
                .mapToDouble(e -> {
                    EQData eqData = eqDataMap.get(e.getSoldOrderNumber() + e.getEqOrderNumber());
                    if (eqData != null) { return eqData.getEqProfitCurrency(); }
                    return 0.0;
                }).sum();

        // Default percentage is profit over volume: 5 profit on 200 volume gives 2.5. An empty
        // window divides by zero, and the NaN or Infinity result is reset to 0.
        double profit = (totalProfitVolume / totalVolume) * 100;

        if (Double.isNaN(profit) || Double.isInfinite(profit)) {
            profit = 0.0;
        }

        // Under the TCV method the percentage is taken against the reference value instead, so 5
        // profit on a TCV of 1000 gives 0.5.
        if (appPropertiesUtil.getProfitCalculationMethod().equals(ProfitCalculationMethod.TCV) && tcv > 0) {
            profit = (totalProfitVolume / tcv) * 100;
        }

        VolumeStats volumeStats = new VolumeStats(totalVolume, totalProfitVolume, Util.roundPercentage(profit).doubleValue());
        volumeStats.setEqProfitMarket(totalEQVolume);

        return volumeStats;
    }

    /**
     * Buy-side counterpart of volumeAndProfitPerc. It has no end date or EQ profit, and it derives
     * the reference value from buy records dated by last bought date.
     */
    private VolumeStats buyVolume(LocalDate date, ZoneOffset zoneOffset, List<PositionHistoryData> sellData, boolean after) {
        double tcv = 0.0;
        List<PositionHistoryData> positionHistoryEntities = new ArrayList<>(sellData);
        if (date != null) {
            if (after) {
                positionHistoryEntities = sellData
                        .stream()
                        .filter(e -> Util.getDateWithOffset(zoneOffset, e.getLastBoughtDate()).toLocalDate().compareTo(date) >= 0).collect(Collectors.toList());
            } else {
                positionHistoryEntities = sellData
                        .stream()
                        .filter(e -> Util.getDateWithOffset(zoneOffset, e.getLastBoughtDate()).toLocalDate().isEqual(date)).collect(Collectors.toList());
            }
            // Scans from the oldest record with no limit on how many it reads, using TCV minus
            // that record's profit; with a TCV of 1050 and profit 50 the reference is 1000.
            for (int i = positionHistoryEntities.size() - 1; i >= 0; i--) {
                tcv = positionHistoryEntities.get(i).getTcv() - positionHistoryEntities.get(i).getProfitCurrency();
                if (tcv > 0) {
                    break;
                }
            }

            if (tcv == 0) {
                tcv = evmeRoService.getBalanceForActiveMarket() + util.getTotalCurrentValueExBalance();
            }
        }


        // For the all-time window the search above never runs, so the reference value is always
        // the start balance there.
        if (tcv == 0) {
            tcv = appPropertiesUtil.getStartBalance();
        }

        double totalVolume = positionHistoryEntities
                .stream().mapToDouble(p -> {
                    if (EvmeRoService.isLeverageExchange()) {
                        // Buy volume is costed from the total amount instead of the sold amount
                        // used on the sell side.
                        return EvmeRoService.calculateCostPrice(p.getCurrencyPair(), BigDecimal.valueOf(p.getTotalAmount()), BigDecimal.valueOf(p.getAvgPrice()), BigDecimal.ZERO, p.getLeverage(), p.isShorting(), p.getConversionFactor()).doubleValue();
                    } else {
                        return p.getTotalCost();
                    }
                }).sum();

        double totalProfitVolume = positionHistoryEntities
                .stream().mapToDouble(PositionHistoryData::getProfitCurrency).sum();

        double profit = (totalProfitVolume / totalVolume) * 100;

        if (Double.isNaN(profit) || Double.isInfinite(profit)) {
            profit = 0.0;
        }

        if (appPropertiesUtil.getProfitCalculationMethod().equals(ProfitCalculationMethod.TCV) && tcv > 0) {
            profit = (totalProfitVolume / tcv) * 100;
        }

        return new VolumeStats(totalVolume, totalProfitVolume, Util.roundPercentage(profit).doubleValue());
    }

    /**
     * Runs every 30 seconds after the previous run and is skipped during setup or while trading is
     * blocked. Search indexing and stats indexing are in separate try blocks, so a failure in one
     * does not stop the other.
     */
    @Scheduled(initialDelay = 10_000, fixedDelay = 30_000)
    private void indexPositionHistory() {

        if (StaticUtil.isInitialSetup() || EvmeRoService.isTradingBlocked()) { return; }

        try {

            // A rebuild empties the search table, so every history shows up again as not indexed
            // and is re-added by the loop below.
            if (StaticUtil.rebuildIndex) {
                log.info("Rebuilding index.... Clearing the search history");
                repositoryService.clearPositionHistorySearch();
            }

            List<PositionHistoryEntity> positionHistoryEntities;
            // Each pass relies on the rows just saved dropping out of the next not-indexed query,
            // so the loop moves forward until a short batch arrives.
            do {
                positionHistoryEntities = repositoryService.findPositionHistoriesNotIndexedForSearch();

                if (positionHistoryEntities.isEmpty()) {
                    break;
                }

                // A HashSet collapses search entities that are equal to each other before the
                // batch is saved.
                Set<PositionHistorySearchEntity> toIndexObjects = new HashSet<>();

                for (PositionHistoryEntity positionHistoryEntity : positionHistoryEntities) {
                    toIndexObjects.add(new PositionHistorySearchEntity(positionHistoryEntity));
                }

                if (toIndexObjects.size() > 0) {
                    repositoryService.saveAllPositionHistorySearch(toIndexObjects);
                }

            } while (positionHistoryEntities.size() >= INDEX_BATCH_SIZE);
        } catch (Exception e) {
            log.error("Error indexing positions", e);
        }

        try {

            // These collections are changed in place by the helpers below and written back and
            // stored only when something was added or a rebuild happened.
            List<PositionHistoryData> volumeStatsArray = appPropertiesUtil.getVolumeStatsArray();
            Map<String, List<Integer>> salesDistributionMap = appPropertiesUtil.getSalesDistributionMap();
            Map<String, Set<ProfitablePairsData>> profitablePairsDataMap = appPropertiesUtil.getProfitablePairsDataMap();
            Map<String, PnLData> pnlDataMap = appPropertiesUtil.getPnLDataMap();
            Map<String, EQData> eqDataMap = appPropertiesUtil.getEqDataMap();
            Map<String, JsonArray> statsDDMap = appPropertiesUtil.getStatsDDMap();

            boolean somethingChanged = false;
            boolean lastProcessedIdChanged = false;

            // A rebuild clears every derived collection and restarts from id 0; marking both flags
            // makes the empty state and the reset id get saved even if no history is found.
            if (StaticUtil.rebuildIndex) {
                clearVolumeStatsIndex(volumeStatsArray, salesDistributionMap, profitablePairsDataMap, pnlDataMap, eqDataMap, statsDDMap);
                appPropertiesUtil.setVolumeStatsLastProcessedId(0);
                log.info("Rebuilding index.... Clearing the volume stats");
                somethingChanged = true;
                lastProcessedIdChanged = true;
            }

            // Consistency check: if fewer cached ids are at or below the last processed id than
            // the repository reports for that id, the cache is incomplete. For example, 400 cached
            // ids against 420 reported histories forces a rebuild from 0.
            int lastProcessedId = appPropertiesUtil.getVolumeStatsLastProcessedId();
            Set<Integer> existingIds = volumeStatsArray.stream().map(PositionHistoryData::getId).collect(Collectors.toSet());
            int processedPositionHistoryCount = repositoryService.countPositionHistoriesForStatsIndex(lastProcessedId);
            // Copied into a separate local because the lambda below needs an effectively final
            // variable, while lastProcessedId is reassigned later.
            int processedThroughId = lastProcessedId;
            long cachedProcessedStatsCount = existingIds.stream()
                    .filter(e -> e <= processedThroughId)
                    .count();

            if (!StaticUtil.rebuildIndex && cachedProcessedStatsCount < processedPositionHistoryCount) {
                clearVolumeStatsIndex(volumeStatsArray, salesDistributionMap, profitablePairsDataMap, pnlDataMap, eqDataMap, statsDDMap);
                existingIds.clear();
                lastProcessedId = 0;
                appPropertiesUtil.setVolumeStatsLastProcessedId(lastProcessedId);
                log.info("Rebuilding index.... Volume stats cache has {} processed records but history has {}", cachedProcessedStatsCount, processedPositionHistoryCount);
                somethingChanged = true;
                lastProcessedIdChanged = true;
            }

            List<PositionHistoryEntity> positionHistoryEntities;
            do {
                // Fetches histories after the last processed id in batches; the id advances to the
                // largest id in each batch and is stored after every batch, so an exception keeps
                // the progress made so far.
                positionHistoryEntities = repositoryService.findPositionHistoriesAfterId(lastProcessedId);

                if (positionHistoryEntities.isEmpty()) {
                    break;
                }

                // Pending histories and ids already in existingIds return false, so the change
                // flag is set only by records that were actually added.
                for (PositionHistoryEntity positionHistoryEntity : positionHistoryEntities) {
                    somethingChanged |= addPositionHistoryToStatsIndex(positionHistoryEntity, volumeStatsArray, salesDistributionMap,
                            profitablePairsDataMap, pnlDataMap, eqDataMap, statsDDMap, existingIds);
                }

                lastProcessedId = positionHistoryEntities.stream()
                        .mapToInt(PositionHistoryEntity::getId)
                        .max()
                        .orElse(lastProcessedId);
                appPropertiesUtil.setVolumeStatsLastProcessedId(lastProcessedId);
                lastProcessedIdChanged = true;
                log.info("Last proccess id: {}", lastProcessedId);

            } while (positionHistoryEntities.size() >= INDEX_BATCH_SIZE);

            // Also index the most recent positions of each history type that are not in the stats yet.
            somethingChanged |= repairRecentStatsIndex(volumeStatsArray, salesDistributionMap, profitablePairsDataMap,
                    pnlDataMap, eqDataMap, statsDDMap, existingIds);

            // Drops EQ entries that are not enabled or have a zero buy price; this pruning alone
            // does not mark the data as changed.
            eqDataMap.entrySet().removeIf(e -> !e.getValue().isEqEnabled() || e.getValue().getBuyPrice() == 0);

            // rebuildIndex is cleared only after a successful save, so an exception earlier leaves
            // it set and the next run rebuilds again.
            if (somethingChanged) {
                appPropertiesUtil.setVolumeStatsArray(volumeStatsArray);
                appPropertiesUtil.setSalesDistributionMap(salesDistributionMap);
                appPropertiesUtil.setProfitablePairsDataMap(profitablePairsDataMap);
                appPropertiesUtil.setStatsDDMap(statsDDMap);
                appPropertiesUtil.setPnlDataMap(pnlDataMap);
                appPropertiesUtil.setEqDataMap(eqDataMap);
                appPropertiesUtil.saveAllStorageData();
                StaticUtil.rebuildIndex = false;
            }

            // The last processed id is also stored as an application setting through the
            // repository, apart from the properties storage.
            if (lastProcessedIdChanged) {
                saveVolumeStatsLastProcessedId(appPropertiesUtil.getVolumeStatsLastProcessedId());
            }

        } catch (Exception e) {
            log.error("Error indexing volumestats", e);
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Clears the collections in place, so the references held by the caller stay valid and are the
     * ones written back later.
     */
    private void clearVolumeStatsIndex(List<PositionHistoryData> volumeStatsArray,
                                       Map<String, List<Integer>> salesDistributionMap,
                                       Map<String, Set<ProfitablePairsData>> profitablePairsDataMap,
                                       Map<String, PnLData> pnlDataMap,
                                       Map<String, EQData> eqDataMap,
                                       Map<String, JsonArray> statsDDMap) {
        volumeStatsArray.clear();
        salesDistributionMap.clear();
        profitablePairsDataMap.clear();
        statsDDMap.clear();
        pnlDataMap.clear();
        eqDataMap.clear();
    }

    /**
     * Rescans the newest rows of each tracked history type and adds any whose id is not yet
     * indexed, which covers histories with ids below the last processed id. Returns whether
     * anything was added.
     */
    private boolean repairRecentStatsIndex(List<PositionHistoryData> volumeStatsArray,
                                           Map<String, List<Integer>> salesDistributionMap,
                                           Map<String, Set<ProfitablePairsData>> profitablePairsDataMap,
                                           Map<String, PnLData> pnlDataMap,
                                           Map<String, EQData> eqDataMap,
                                           Map<String, JsonArray> statsDDMap,
                                           Set<Integer> existingIds) {
        boolean somethingChanged = false;

        for (PositionHistoryType positionHistoryType : Arrays.asList(
                PositionHistoryType.SELL_HISTORY,
                PositionHistoryType.BUY_HISTORY,
                PositionHistoryType.FUNDING_FEE
        )) {
            Set<PositionHistoryEntity> recentHistory = repositoryService.getLimitedPositionsByHistoryType(
                    positionHistoryType, RECENT_STATS_REPAIR_LIMIT, 0
            );

            for (PositionHistoryEntity positionHistoryEntity : recentHistory) {
                somethingChanged |= addPositionHistoryToStatsIndex(positionHistoryEntity, volumeStatsArray, salesDistributionMap,
                        profitablePairsDataMap, pnlDataMap, eqDataMap, statsDDMap, existingIds);
            }
        }

        return somethingChanged;
    }

    /**
     * Adds one history to every derived collection. existingIds.add both detects a duplicate and
     * records the id, so a history is counted once across the batch loop and the repair pass.
     */
    private boolean addPositionHistoryToStatsIndex(PositionHistoryEntity positionHistoryEntity,
                                                   List<PositionHistoryData> volumeStatsArray,
                                                   Map<String, List<Integer>> salesDistributionMap,
                                                   Map<String, Set<ProfitablePairsData>> profitablePairsDataMap,
                                                   Map<String, PnLData> pnlDataMap,
                                                   Map<String, EQData> eqDataMap,
                                                   Map<String, JsonArray> statsDDMap,
                                                   Set<Integer> existingIds) {
        if (positionHistoryEntity.getHistoryType().equals(PositionHistoryType.PENDING_HISTORY)) {
            return false;
        }

        if (!existingIds.add(positionHistoryEntity.getId())) {
            return false;
        }

        // Takes a fresh ticker snapshot for each history; the ticker may be null for a pair
        // missing from it and is passed to PositionHistoryData unchanged.
        Ticker ticker = evmeRoService.getTickers().get(positionHistoryEntity.getCurrencyPair());
        volumeStatsArray.add(new PositionHistoryData(positionHistoryEntity, ticker));
        buildSalesDistributionMap(positionHistoryEntity, salesDistributionMap);
        buildProfitablePairsMap(positionHistoryEntity, profitablePairsDataMap);
        buildPnlDataMap(positionHistoryEntity, pnlDataMap);
        buildEQDataMap(positionHistoryEntity, eqDataMap, pnlDataMap);
        buildStatsDDMap(positionHistoryEntity, statsDDMap);

        return true;
    }

    /**
     * Stores the id as the VOLUME_STATS_LAST_PROCESSED application setting, written as its decimal
     * string.
     */
    private void saveVolumeStatsLastProcessedId(int lastProcessedId) {
        SettingEntity settingEntity = new SettingEntity();
        settingEntity.setName(SettingName.VOLUME_STATS_LAST_PROCESSED);
        settingEntity.setValue(String.valueOf(lastProcessedId));
        repositoryService.saveOrUpdateSetting(SettingType.APPLICATION, settingEntity);
    }

    /**
     * Groups sell ids by strategy name. A main strategy whose name does not contain ACTIVE-CONFIG
     * gets the credit alone; otherwise each allowed strategy on the sell is credited once.
     */
    private void buildSalesDistributionMap(PositionHistoryEntity positionHistoryEntity, Map<String, List<Integer>> salesDistributionMap) {

        if (!positionHistoryEntity.getHistoryType().equals(PositionHistoryType.SELL_HISTORY)) {
            return;
        }

        StrategyDataEntity mainStrat = positionHistoryEntity.getSellStrategies()
                .stream()
                .filter(StrategyDataEntity::isMainStrategy)
                .filter(e -> !StringUtils.contains(e.getName(), "ACTIVE-CONFIG"))
                .findFirst()
                .orElse(null);


        if (mainStrat != null) {
            // A list created by the fallback is not in the map yet, so the put is needed; later
            // calls append to the same list object.
            List<Integer> counter = salesDistributionMap.getOrDefault(mainStrat.getProcessedName(), new CopyOnWriteArrayList<>());
            counter.add(positionHistoryEntity.getId());
            salesDistributionMap.put(mainStrat.getProcessedName(), counter);
        } else {
            List<String> processedNames = new ArrayList<>();
            for (StrategyDataEntity strategyDataEntity : positionHistoryEntity.getSellStrategies()) {
                if (StaticUtil.allowedStrategies.containsKey(strategyDataEntity.getProcessedName())) {
                    // The processedNames check stops a sell listing the same strategy twice from
                    // adding its id twice under that name.
                    if (!processedNames.contains(strategyDataEntity.getProcessedName())) {
                        List<Integer> counter = salesDistributionMap.getOrDefault(strategyDataEntity.getProcessedName(), new CopyOnWriteArrayList<>());
                        counter.add(positionHistoryEntity.getId());
                        salesDistributionMap.put(strategyDataEntity.getProcessedName(), counter);
                        processedNames.add(strategyDataEntity.getProcessedName());
                    }
                }
            }
        }
    }

    /**
     * Collects ProfitablePairsData per currency pair for sells only; duplicates are collapsed by
     * the set's equality rules.
     */
    private void buildProfitablePairsMap(PositionHistoryEntity positionHistoryEntity, Map<String, Set<ProfitablePairsData>> profitablePairsDataMap) {

        if (!positionHistoryEntity.getHistoryType().equals(PositionHistoryType.SELL_HISTORY)) {
            return;
        }

        Set<ProfitablePairsData> profitablePairsDataList = profitablePairsDataMap.getOrDefault(positionHistoryEntity.getCurrencyPair(), new CopyOnWriteArraySet<>());
        profitablePairsDataList.add(new ProfitablePairsData(positionHistoryEntity));

        profitablePairsDataMap.put(positionHistoryEntity.getCurrencyPair(), profitablePairsDataList);
    }

    /**
     * Reads the drawdown data of the STATS-DD strategy on a sell and appends a dated bottom and
     * drawdown point to that pair's JSON array.
     */
    private void buildStatsDDMap(PositionHistoryEntity positionHistoryEntity, Map<String, JsonArray> statsDDMap) {

        if (!positionHistoryEntity.getHistoryType().equals(PositionHistoryType.SELL_HISTORY)) {
            return;
        }

        StrategyDataEntity strategyDataEntity = positionHistoryEntity.getSellStrategies()
                .stream()
                .filter(e -> StringUtils.contains(e.getName(), "STATS-DD"))
                .findFirst()
                .orElse(null);

        if (strategyDataEntity == null) { return; }

        // At least two parts are required; "BOTTOM:1,5--DD:-3.2" gives bottom 1.5 and dd -3.2,
        // with commas read as decimal points and unparseable text read as 0.
        String[] values = StringUtils.splitByWholeSeparator(strategyDataEntity.getDDData(), "--");

        if (values != null && values.length > 1) {
            double bottom = 0.0;
            double dd = 0.0;

            for (String value : values) {
                if (value.contains("BOTTOM:")) {
                    bottom = NumberUtils.toDouble(value.replace("BOTTOM:", "").replace(",", ".").trim());
                }
                if (value.contains("DD:")) {
                    dd = NumberUtils.toDouble(value.replace("DD:", "").replace(",", ".").trim());
                }
            }

            JsonObject sbObject = new JsonObject();
            // The date is written as day-month-year without zero padding, so day 5 of month 3
            // starts with "5-3-".
            sbObject.addProperty("date", positionHistoryEntity.getSoldDate().getDayOfMonth() + "-" + positionHistoryEntity.getSoldDate().getMonthValue() + "-" + positionHistoryEntity.getSoldDate().getYear());
            sbObject.addProperty("bottom", bottom);
            sbObject.addProperty("dd", DoubleUtil.fixDoubleValue(dd));

            JsonArray dataArray = statsDDMap.getOrDefault(positionHistoryEntity.getCurrencyPair(), new JsonArray());
            dataArray.add(sbObject);

            statsDDMap.put(positionHistoryEntity.getCurrencyPair(), dataArray);
        }
    }

    /**
     * Adds each sell's BTC profit to an entry keyed by currency pair plus first bought time in
     * epoch seconds, so sells that share both land in one PnLData. Sells without a first bought
     * date are skipped.
     */
    private void buildPnlDataMap(PositionHistoryEntity positionHistoryEntity, Map<String, PnLData> pnlDataMap) {

        if (!positionHistoryEntity.getHistoryType().equals(PositionHistoryType.SELL_HISTORY)) {
            return;
        }

        if (positionHistoryEntity.getFirstBoughtDate() != null) {
            PnLData pnLData = pnlDataMap.getOrDefault(positionHistoryEntity.getCurrencyPair() + positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC), new PnLData(positionHistoryEntity));
            pnLData.addSPnl(positionHistoryEntity.getProfitBTC());
            pnlDataMap.put(positionHistoryEntity.getCurrencyPair() + positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC), pnLData);
        }
    }

    /**
     * Links a sell that has an EQ order to the buy position with that order number and records the
     * percentage and currency profit between that buy price and this sell price.
     */
    private void buildEQDataMap(PositionHistoryEntity positionHistoryEntity, Map<String, EQData> eqDataMap, Map<String, PnLData> pnlDataMap) {

        if (!positionHistoryEntity.getHistoryType().equals(PositionHistoryType.SELL_HISTORY)) {
            return;
        }

        if (StringUtils.isBlank(positionHistoryEntity.getEqOrder())) { return; }

        String orderNumber = positionHistoryEntity.getEqOrder();

        PositionHistoryEntity buyPosition = repositoryService.getPositionByBuyOrderNumber(orderNumber);

        if (buyPosition != null) {
            double buyPrice = buyPosition.getCurrentPrice();
            // Percentage from the linked buy price to this sell price with this sell's fee and
            // leverage; when the sell uses auto leverage it is scaled by the leverage afterwards.
            double profit = StrategyRunnerHelper.calculateProfit(buyPrice, positionHistoryEntity.getCurrentPrice(), positionHistoryEntity.getFee(), positionHistoryEntity.getLeverage().doubleValue());
            profit = DoubleUtil.fixDoubleValue(profit);

            if (positionHistoryEntity.getAutoLeverage()) {
                profit *= positionHistoryEntity.getLeverage().doubleValue();
            }

            // Value of the sold amount from the linked buy price to the sell price, compared below
            // with its cost at the buy price alone.
            double soldValue = EvmeRoService.calculateCostPrice(
                    positionHistoryEntity.getCurrencyPair(),
                    BigDecimal.valueOf(positionHistoryEntity.getSoldAmount()),
                    BigDecimal.valueOf(buyPrice),
                    BigDecimal.valueOf(positionHistoryEntity.getCurrentPrice()),
                    BigDecimal.ZERO,
                    positionHistoryEntity.getShorting(),
                    positionHistoryEntity.getConversionFactor()
            ).doubleValue();

            double totalCost = EvmeRoService.calculateCostPrice(
                    positionHistoryEntity.getCurrencyPair(),
                    BigDecimal.valueOf(positionHistoryEntity.getSoldAmount()),
                    BigDecimal.valueOf(buyPrice),
                    BigDecimal.ZERO, BigDecimal.ZERO,
                    positionHistoryEntity.getShorting(),
                    positionHistoryEntity.getConversionFactor()
            ).doubleValue();

            // Fee is a percentage taken off the sold value. With cost 100, value 110 and fee 0.1,
            // the value becomes 109.89 and the profit 9.89.
            soldValue *= (1 - (positionHistoryEntity.getFee() / 100));

            double profitCurrency = DoubleUtil.fixDoubleValue(soldValue - totalCost);

            // The key is the sold order number followed by the EQ order number, matching the
            // lookup in volumeAndProfitPerc; the buy price stored here is what the pruning step
            // checks for zero.
            EQData eqData = new EQData(positionHistoryEntity.getSoldOrderNumber() + orderNumber, buyPosition.getCurrentPrice(), true, profit, profitCurrency);

            eqDataMap.put(positionHistoryEntity.getSoldOrderNumber() + orderNumber, eqData);

            // Realised profit goes into the same pair-plus-first-buy PnLData entry that
            // buildPnlDataMap fills, creating it if that step did not.
            if (positionHistoryEntity.getFirstBoughtDate() != null) {
                PnLData pnLData = pnlDataMap.getOrDefault(positionHistoryEntity.getCurrencyPair() + positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC), new PnLData(positionHistoryEntity));
                pnLData.addRPnl(profitCurrency);
                pnlDataMap.put(positionHistoryEntity.getCurrencyPair() + positionHistoryEntity.getFirstBoughtDate().toEpochSecond(ZoneOffset.UTC), pnLData);
            }
        }
    }
}
