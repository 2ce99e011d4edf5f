/*
 * Turns trading events and bot state into chat messages for the Discord and Telegram bots
 * configured in appPropertiesUtil. A scheduled check reads the error log JSON, takes only the
 * newest error line after the last "PT INFO" line, and skips it if it matches the last error sent
 * or one of the last four recorded. It then posts the error to each bot that has error messages
 * enabled and does not filter it out. sendBuyMessage and sendSellMessage fill a placeholder map
 * and render each bot's template through replaceVars, then turn commas into line breaks and "#"
 * back into commas. processCommand routes chat commands to statsUpdate, getListUpdate or
 * getOptions, and loadSettings builds the snapshot that getSettings returns.
 */
package com.evmero.bot.services.social;

import com.google.gson.reflect.TypeToken;
import com.evmero.bot.entities.PositionEntity;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.models.DataServiceData;
import com.evmero.bot.models.MessagingBot;
import com.evmero.bot.models.PtnMessageFormats;
import com.evmero.bot.models.PtnSettingsData;
import com.evmero.bot.models.StatsData;
import com.evmero.bot.models.stats.EQData;
import com.evmero.bot.services.DataService;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.services.data.RepositoryService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MemoryPositionLogType;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.bot.utils.constants.PositionHistoryType;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.GsonHolder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.dv8tion.jda.api.entities.Channel;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring singleton that keeps the error dedup state (errorHash, tempErrorFifo) across scheduled
 * runs and the settings snapshot built at startup; the static formatters fix the number and date
 * text used in the messages.
 */
@SuppressWarnings("UnstableApiUsage")
@Component
public class PtnService {

    private static final Logger log = LogManager.getLogger(PtnService.class);

    /**
     * Supplies the conversion ticker for the active market, which getActiveMarketPrice uses for
     * every fiat figure.
     */
    private EvmeRoService evmeRoService;
    /**
     * Source of the in-memory DCA and pairs positions and of recent sell history for the list
     * commands.
     */
    private RepositoryService repositoryService;

    /**
     * Injected lazily, so Spring supplies a proxy that resolves the real DataService on first call
     * rather than at construction; the scheduled error check and the stats commands are its first
     * users.
     */
    @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
    @Autowired
    @Lazy
    private DataService dataService;

    @Autowired
    private MessagingService messagingService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private Util util;

    private DateFormat dateFormat;
    /**
     * Hash of the text after "ERROR " in the last error handled; it starts at 0 and stops the same
     * latest error from being sent again on the next run.
     */
    private int errorHash;
    private Date currentDateTime;
    /**
     * The last four error texts taken after "ERROR "; the circular queue drops its oldest entry on
     * a fifth add, so an error that comes back after four newer ones have been recorded can be
     * sent again.
     */
    private Queue<String> tempErrorFifo;
    /**
     * Snapshot built by loadSettings; bot changes made later show up only after loadSettings is
     * called again.
     */
    private PtnSettingsData settings;
    /**
     * Up to eight decimals, no grouping and always a dot as separator; for example 0.000123456789
     * prints as "0.00012346" and 2.5 as "2.5".
     */
    private static DecimalFormat normalNotation = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Always two decimals with a dot, e.g. 3.14159 becomes "3.14" and 5 becomes "5.00"; used for
     * percentages and fiat amounts.
     */
    private static DecimalFormat smallNotation = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Layout for the bought date in sell messages, applied after the date has been moved into the
     * configured offset.
     */
    private static DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    /**
     * Chat platform a command came from; statsUpdate uses it to pick the Discord or Telegram
     * template, and getOptions uses it to choose between a button keyboard and a plain channel
     * message.
     */
    public enum ChatService {
        TELEGRAM,
        DISCORD
    }

    /**
     * Only the ticker and repository services come in through the constructor; the field-injected
     * beans are still null at this point, so reading the bots has to wait for postConstruct.
     */
    @Autowired
    public PtnService(EvmeRoService evmeRoService, RepositoryService repositoryService) {
        this.evmeRoService = evmeRoService;
        this.repositoryService = repositoryService;

        this.dateFormat = new SimpleDateFormat("y-M-d HH:mm:ss");
        this.dateFormat.setTimeZone(TimeZone.getDefault());
        this.tempErrorFifo = new CircularFifoQueue<>(4);
        this.currentDateTime = Calendar.getInstance().getTime();
    }

    /**
     * Runs after field injection, so appPropertiesUtil already holds the configured bots that
     * loadSettings reads.
     */
    @PostConstruct
    public void postConstruct() {
        loadSettings();
    }

    /**
     * First run 15 seconds after startup, then 60 seconds after each run finishes, so a slow log
     * read does not overlap the next run of this schedule.
     */
    @Scheduled(initialDelay = 15000, fixedDelay = 60000)
    private void scheduledChecks() {
        // With advanced notifications off, nothing is read or sent on this run.
        if (!appPropertiesUtil.isEnableAdvancedNotifications()) {
            return;
        }

        // Error forwarding is skipped entirely when the reported version is "0.0.0".
        if (!Util.getVersion().equals("0.0.0")) {
            //check if there any new errors in the errlog, if there are try to send out
            checkForErrors();
        }
    }

    /**
     * Sends at most one error per run: the newest line that contains " ERROR" and comes after the
     * last "PT INFO" line. Its text after "ERROR " must differ from errorHash and from the entries
     * in tempErrorFifo. It is then queued for every Discord and Telegram bot that has error
     * messages enabled and whose filter does not match. The dedup state is updated even if no bot
     * takes it.
     */
    private void checkForErrors() {
        List<String> errorList = new ArrayList<>();

        // On a read failure the list stays empty, the loop does nothing and no message is sent on
        // this run.
        try {
            errorList = GsonHolder.gson().fromJson(dataService.getErrorLog(), new TypeToken<List<String>>() {}.getType());
        } catch (IOException e) {
            log.error("Problem reading log file", e);
        }

        List<String> errorsToSendDiscord = new ArrayList<>();
        List<String> errorsToSendTelegram = new ArrayList<>();
        List<MessagingBot> discordBotsToSend = new ArrayList<>();
        List<MessagingBot> telegramBotsToSend = new ArrayList<>();

        // Walks from the last entry backwards. Example: for ["PT INFO start", "a ERROR disk full",
        // "b WARN slow"], "b WARN slow" is skipped, "a ERROR disk full" is handled with the key
        // "disk full", and the loop stops.
        for (int i=errorList.size()-1; i>=0; i--) {
            String error = errorList.get(i);

            // An INFO line ends the search, so an error older than the latest "PT INFO" line is
            // never sent.
            if (error.contains("PT INFO")) {
                break; //break if it hits INFO messages
            }

            if (!error.contains(" ERROR")) { //do nothing if it's not an error
                continue;
            }

            try {
                // A line that has " ERROR" but no "ERROR " after it, such as one ending in "
                // ERROR", has no index 1 and throws; the catch below logs it and the break still
                // ends the loop.
                if (error.split("ERROR ")[1].hashCode() != errorHash) {
                    if(!tempErrorFifo.contains(error.split("ERROR ")[1])){

                        for (MessagingBot discordBot : appPropertiesUtil.getDiscordBots().values()) {
                            if (discordBot.isErrorMessagesEnabled() && !stringContainsItemFromList(error, discordBot.getErrorMessagesFilter())) {
                                errorsToSendDiscord.add(error);
                                discordBotsToSend.add(discordBot);
                            }
                        }

                        for (MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values()) {
                            if (telegramBot.isErrorMessagesEnabled() && !stringContainsItemFromList(error, telegramBot.getErrorMessagesFilter())) {
                                errorsToSendTelegram.add(error);
                                telegramBotsToSend.add(telegramBot);
                            }
                        }

                        // Recorded after both bot loops whether or not any bot accepted the error,
                        // so a filtered error is not reconsidered on later runs.
                        tempErrorFifo.add(error.split("ERROR ")[1]);
                        errorHash = error.split("ERROR ")[1].hashCode();
                    }
                }
            } catch (Exception e) {
                // Failures are logged through LogUtil.cachedLog under a fixed key instead of
                // escaping the scheduled task.
                LogUtil.cachedLog("PTNERRORPROCESS", "Problem processing log file"+ExceptionUtils.getStackTrace(e), 5, log);
            }

            // Reached after the first ERROR line whether or not it was sent, so older errors are
            // never examined.
            break; //only read the latest error
        }

        // Send discord errors
        if (errorsToSendDiscord.size() > 0) {
            // The header is inserted once before the loop, so every listed bot gets the same text
            // with one header line.
            errorsToSendDiscord.add(0, "Latest errors:");

            for (MessagingBot discordBot : discordBotsToSend) {
                String theMessage = String.join("\n", errorsToSendDiscord);

                // Only Discord bots that have error messages turned on and do not filter this
                // error get the combined list.
                messagingService.sendMessageToChannel(MessagingPlatform.DISCORD, discordBot.getToken(), discordBot.getChatId(), theMessage, true);
            }
        }

        // Send telegram errors
        if (errorsToSendTelegram.size() > 0) {
            // Same header and newline joining as the Discord block, built from the Telegram list.
            errorsToSendTelegram.add(0, "Latest errors:");

            for (MessagingBot telegramBot : telegramBotsToSend) {
                String theMessage = String.join("\n", errorsToSendTelegram);

                messagingService.sendMessageToChannel(MessagingPlatform.TELEGRAM, telegramBot.getToken(), telegramBot.getChatId(), theMessage, true);
            }
        }
    }

    /**
     * Returns true when the error contains any comma-separated entry of the bot's filter. Entries
     * are matched as written with no trimming, so in "timeout, disk" the second entry is " disk"
     * with its space. Example: the filter "timeout,,disk full" becomes ["timeout", "disk full"],
     * "x ERROR disk full" returns true, and that bot skips the error. An empty filter yields no
     * entries and never matches.
     */
    private boolean stringContainsItemFromList(String inputStr, String errorMessagesFilter) {
        ArrayList<String> filter = new ArrayList<>(Arrays.asList(errorMessagesFilter.split(",")));
        // Drops the empty entries that come from doubled commas or an empty filter, because
        // contains("") is true for every string and would filter every error.
        filter.removeAll(Arrays.asList("", null));
        return filter.parallelStream().anyMatch(inputStr::contains);
    }

    /**
     * Builds one placeholder map from a closed position and sends the rendered sell template to
     * each bot that has a non-blank sell template and sell messages enabled. Discord text gets
     * "&lt;" and "&gt;" turned back into "<" and ">", while Telegram text keeps the entity form.
     */
    public void sendSellMessage(PositionHistoryEntity sellMonitoringData) {
        StringBuilder sellStrategies = new StringBuilder("[");
        // Formula-type strategies (names containing FORMULA, STATS, DYN- or ACTIVE-CONFIG) list
        // their formula followed by ", ", so each one gets its own line once commas become
        // newlines; a blank formula adds nothing. Other names end with "# ", which later turns
        // back into ", " and keeps plain names on one line.
        for(StrategyDataEntity strategy : sellMonitoringData.getSellStrategies()) {
            if(strategy.getName().contains("FORMULA") || strategy.getName().contains("STATS") ||
                    strategy.getName().contains("DYN-") || strategy.getName().contains("ACTIVE-CONFIG")) {
                if(StringUtils.isNotBlank(strategy.getFormula())) {
                    // Angle brackets are escaped here, and only the Discord path below restores
                    // them.
                    String formula = strategy.getFormula().replace("<", "&lt;").replace(">", "&gt;");
                    sellStrategies.append("FORMULA - ").append(formula).append(", ");
                }
            } else {
                sellStrategies.append(strategy.getName()).append("# ");
            }
        }

        // Drops the last two-character separator and closes the list. Names A and B give "[A# B#
        // ", then "[A# B]", shown as "[A, B]". With nothing appended the builder is just "[" and
        // becomes "[]".
        if (sellStrategies.length() > 2){
            sellStrategies = new StringBuilder(sellStrategies.substring(0, sellStrategies.length() - 2) + "]");
        } else {
            sellStrategies.append("]");
        }

        Map<String,String> map = new HashMap<>();

        map.put("market", sellMonitoringData.getCurrencyPair());

        // An empty dcaCount lets the final "()" removal drop the parentheses when a template wraps
        // this placeholder in them.
        if(sellMonitoringData.getBoughtTimes() == 0) {
            map.put("dcaCount", "");
        } else {
            map.put("dcaCount", Integer.toString(sellMonitoringData.getBoughtTimes()));
        }

        map.put("instanceName", appPropertiesUtil.getSitename());

        map.put("strategies", sellStrategies.toString());

        // The first bought date is read as UTC and shifted by util.getTimeZoneOffset() seconds;
        // with an offset of 7200, 10:00:00 UTC prints as 12:00:00.
        OffsetDateTime timeWithOffset = sellMonitoringData.getFirstBoughtDate().atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));

        map.put("boughtDate", timeWithOffset.format(timeFormat));

        // Double.toString, unlike normalNotation, can print small amounts in exponent form, e.g.
        // 0.0001 as "1.0E-4".
        map.put("quantity", Double.toString(sellMonitoringData.getSoldAmount()));
        map.put("rate", normalNotation.format(sellMonitoringData.getCurrentPrice()) + " " + sellMonitoringData.getBase());
        map.put("total", normalNotation.format(sellMonitoringData.getTotalCost()) +  " " + sellMonitoringData.getBase());
        map.put("avgCost", normalNotation.format(sellMonitoringData.getAvgPrice()) + " " + sellMonitoringData.getBase());
        // Base profit times the conversion price times StaticUtil.fiatExchangeRate, with two
        // decimals: a profit of 0.001 at price 30000 and rate 1 gives "30.00" after the currency
        // code. The dollar and fiat keys hold the same text. When no ticker is found the price is
        // 1.
        map.put("dollar", appPropertiesUtil.getCurrency() + " " + smallNotation.format(sellMonitoringData.getProfitBTC() * getActiveMarketPrice() * StaticUtil.fiatExchangeRate));
        map.put("fiat", appPropertiesUtil.getCurrency() + " " + smallNotation.format(sellMonitoringData.getProfitBTC() * getActiveMarketPrice() * StaticUtil.fiatExchangeRate));
        map.put("profit", normalNotation.format(sellMonitoringData.getProfitBTC()) + " " + sellMonitoringData.getBase());

        // Defaults to "0" with no base suffix; it is replaced only when the position has an EQ
        // order and eqDataMap holds the key formed by joining the sold order number and that EQ
        // order.
        map.put("EQProfit", normalNotation.format(0));
        if(StringUtils.isNotBlank(sellMonitoringData.getEqOrder())) {
            Map<String, EQData> eqDataMap = appPropertiesUtil.getEqDataMap();
            EQData eqData = eqDataMap.get(sellMonitoringData.getSoldOrderNumber() + sellMonitoringData.getEqOrder());
            if(eqData != null) {
                map.put("EQProfit", normalNotation.format(eqData.getEqProfitCurrency()) + " " + sellMonitoringData.getBase());
            }
        }

        map.put("EQLevel", Integer.toString(sellMonitoringData.getEqLevel()));
        // The order book profit is preferred; a value of exactly 0 falls back to the plain profit
        // figure.
        map.put("percentage", smallNotation.format((sellMonitoringData.getOrderbookProfit() != 0) ? sellMonitoringData.getOrderbookProfit() : sellMonitoringData.getProfit()) + "%");

        // A blank template is skipped here and is not replaced by the default format as it is in
        // loadSettings, so that bot gets no sell message. Otherwise the template is filled, and it
        // is sent only when sell messages are enabled.
        for (MessagingBot discordBot : appPropertiesUtil.getDiscordBots().values()) {
            if (StringUtils.isBlank(discordBot.getSellMessage())) {
                continue;
            }

            // Order matters: commas become newlines before "#" becomes a comma, so only the
            // strategy separators survive as commas, and any comma in another value, such as
            // inside a formula, also becomes a line break.
            String discordMessage = replaceVars(discordBot.getSellMessage(), map)
                    .replace(",", "\n").replace("()", "");
            discordMessage = discordMessage.replace("#", ",");
            // Restores the brackets escaped in formulas; the Telegram block below leaves them
            // escaped.
            discordMessage = discordMessage.replace("&gt;", ">").replace("&lt;", "<");
            if (discordBot.isSellMessageEnabled()) {
                messagingService.sendMessageToChannel(MessagingPlatform.DISCORD, discordBot.getToken(), discordBot.getChatId(), discordMessage);
            }
        }

        for (MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values()) {
            if (StringUtils.isBlank(telegramBot.getSellMessage())) {
                continue;
            }

            String telegramMessage = replaceVars(telegramBot.getSellMessage(), map)
                    .replace(",", "\n").replace("()", "");
            // Same rendering as the Discord block, except the escaped brackets stay as entities.
            telegramMessage = telegramMessage.replace("#", ",");
            if (telegramBot.isSellMessageEnabled()) {
                messagingService.sendMessageToChannel(MessagingPlatform.TELEGRAM, telegramBot.getToken(), telegramBot.getChatId(), telegramMessage);
            }
        }
    }

    /**
     * Same flow as sendSellMessage for a buy: fill the map, render each bot's buy template, and
     * send it when buy messages are enabled. Plain strategy names end with ", " here, so each one
     * goes on its own line after rendering, and ACTIVE-CONFIG names are not treated as formulas.
     */
    public void sendBuyMessage(PositionHistoryEntity monitoringData) {
        Map<String,String> map = new HashMap<>();
        StringBuilder buyStrategies = new StringBuilder("[");
        for(StrategyDataEntity strategy : monitoringData.getBuyStrategies()) {
            if(strategy.getName().contains("FORMULA") || strategy.getName().contains("STATS") ||
                    strategy.getName().contains("DYN-")) {
                if(StringUtils.isNotBlank(strategy.getFormula())) {
                    String formula = strategy.getFormula().replace("<", "&lt;").replace(">", "&gt;");
                    buyStrategies.append("FORMULA - ").append(formula).append(", ");
                }
            } else {
                buyStrategies.append(strategy.getName()).append(", ");
            }
        }

        if (buyStrategies.length() > 2){
            buyStrategies = new StringBuilder(buyStrategies.substring(0, buyStrategies.length() - 2) + "]");
        } else {
            buyStrategies.append("]");
        }

        map.put("market", monitoringData.getCurrencyPair());

        // With boughtTimes 0 the DCA count is empty and the average cost shown is the current
        // price; otherwise the count and avgPrice are used.
        if(monitoringData.getBoughtTimes() == 0) {
            map.put("dcaCount", "");
            map.put("avgCost", normalNotation.format(monitoringData.getCurrentPrice()) + " " + monitoringData.getBase());
        } else {
            map.put("dcaCount", Integer.toString(monitoringData.getBoughtTimes()));
            map.put("avgCost", normalNotation.format(monitoringData.getAvgPrice()) + " " + monitoringData.getBase());
        }

        map.put("instanceName", appPropertiesUtil.getSitename());
        map.put("strategies", buyStrategies.toString());

        // Total amount held, printed with Double.toString.
        map.put("quantity", Double.toString(monitoringData.getTotalAmount()));
        map.put("rate", normalNotation.format(monitoringData.getCurrentPrice()) + " " + monitoringData.getBase());
        map.put("total", normalNotation.format(monitoringData.getTotalCost()) + " " + monitoringData.getBase());

        // The type check ignores case, so "initial" or "INITIAL" also gets the not-applicable text
        // instead of a profit percentage.
        if(StringUtils.equalsIgnoreCase(monitoringData.getType(), "Initial")) {
            map.put("percentage", "Not Applicable / Initial buy");
        } else {
            map.put("percentage", smallNotation.format(monitoringData.getProfit()) + "%");
        }

        for (MessagingBot discordBot : appPropertiesUtil.getDiscordBots().values()) {
            if (StringUtils.isBlank(discordBot.getBuyMessage())) {
                continue;
            }

            String discordMessage = replaceVars(discordBot.getBuyMessage(), map)
                    .replace(",", "\n")
                    .replace("()", "");
            // Turns any "#" in the values or the template back into commas; buy strategies are
            // separated by ", ", so they are not affected.
            discordMessage = discordMessage.replace("#", ",");
            discordMessage = discordMessage.replace("&gt;", ">").replace("&lt;", "<");
            if (discordBot.isBuyMessageEnabled()) {
                messagingService.sendMessageToChannel(MessagingPlatform.DISCORD, discordBot.getToken(), discordBot.getChatId(), discordMessage);
            }
        }

        for (MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values()) {
            if (StringUtils.isBlank(telegramBot.getBuyMessage())) {
                continue;
            }

            String telegramMessage = replaceVars(telegramBot.getBuyMessage(), map)
                    .replace(",", "\n")
                    .replace("()", "");
            telegramMessage = telegramMessage.replace("#", ",");
            if (telegramBot.isBuyMessageEnabled()) {
                messagingService.sendMessageToChannel(MessagingPlatform.TELEGRAM, telegramBot.getToken(), telegramBot.getChatId(), telegramMessage);
            }
        }
    }

    /**
     * Replaces each "{name}" in text with the value stored for name, scanning left to right with a
     * non-greedy match, so "{a}{b}" yields two keys. A placeholder with no entry or a null value
     * stays in the output as written, because the text up to the next replacement, or the tail, is
     * copied unchanged. Example: "{market} ({dcaCount})" with market "ETH-BTC" and dcaCount ""
     * gives "ETH-BTC ()". The method is static and reads no instance state.
     */
    public static String replaceVars(String text, Map<String,String> replacements) {
        text = text.replace("$", "\\$").replace("\\","\\\\");
        Pattern pattern = Pattern.compile("\\{(.+?)\\}");
        Matcher matcher = pattern.matcher(text);
        StringBuffer buffer = new StringBuffer();
        if (matcher.groupCount() > 0) {
            while (matcher.find()) {
                String replacement = replacements.get(matcher.group(1));
                if (replacement != null) {
                    // Map values are quoted before appendReplacement, so a "$" or "\" in a
                    // value is copied as written.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
                }
            }
            matcher.appendTail(buffer);
        }
        return buffer.toString();
    }

    /**
     * Builds the stats reply for "today", "yesterday" or "week" from the misc data JSON and the
     * "basic" stats JSON. period must not be empty: its first letter is capitalized and "'s" is
     * added, so "week" becomes "Week's". Any other period leaves the profit, percentage and sales
     * placeholders unfilled.
     */
    public String statsUpdate(String period, ChatService chatService) {
        Map<String,String> map = new HashMap<>();
        DataServiceData dataServiceData = GsonHolder.gson().fromJson(dataService.getMiscData(), DataServiceData.class);

        StatsData stats = GsonHolder.gson().fromJson(dataService.getStats().get("basic"), StatsData.class);

        map.put("period", period.substring(0, 1).toUpperCase() + period.substring(1) + "'s");
        map.put("instanceName", appPropertiesUtil.getSitename());
        // Commas are turned into dots because the final step turns every comma into a line break;
        // Locale.US already gives a dot, e.g. 0.5 prints as "0.50000000" followed by the market.
        map.put("balance", String.format(Locale.US, "%.8f %s", dataServiceData.getRealBalance(), dataServiceData.getMarket()).replace(",", "."));
        // Total current value is the real balance plus util's total current value excluding the
        // balance, in the same market unit.
        map.put("tcv", String.format(Locale.US, "%.8f %s", (dataServiceData.getRealBalance() + util.getTotalCurrentValueExBalance()), dataServiceData.getMarket()).replace(",", "."));

        String som = "DISABLED";
        if(appPropertiesUtil.isGlobalSOM()) {
            som = "ENABLED";
        }
        map.put("som", som);

        // Matches the exact lowercase strings that processCommand passes in.
        switch (period) {
            case "today":
                // Each case fills the same four keys from the matching stats fields; profit_valuta
                // is the base profit times the conversion price with a literal "$" prefix, and no
                // fiat exchange rate is applied.
                map.put("profit_base", String.format(Locale.US, "%.8f %s", stats.getTotalProfitToday(), dataServiceData.getMarket()).replace(",", "."));
                // The dollar sign is copied as written when replaceVars calls
                // appendReplacement.
                map.put("profit_valuta", ("$" + String.format(Locale.US, "%.2f", (stats.getTotalProfitToday() * getActiveMarketPrice()))).replace(",", "."));
                map.put("percentage", String.format(Locale.US, "%.2f%%", stats.getTotalProfitPercToday()).replace(",", "."));
                map.put("sales_count", ""+stats.getTotalSalesToday());
                break;

            case "yesterday":
                map.put("profit_base", String.format(Locale.US, "%.8f %s", stats.getTotalProfitYesterday(), dataServiceData.getMarket()).replace(",", "."));
                map.put("profit_valuta", ("$" + String.format(Locale.US, "%.2f", (stats.getTotalProfitYesterday() * getActiveMarketPrice()))).replace(",", "."));
                map.put("percentage", String.format(Locale.US, "%.2f%%", stats.getTotalProfitPercYesterday()).replace(",", "."));
                map.put("sales_count", ""+stats.getTotalSalesYesterday());
                break;

            case "week":
                map.put("profit_base", String.format(Locale.US, "%.8f %s", stats.getTotalProfitWeek(), dataServiceData.getMarket()).replace(",", "."));
                map.put("profit_valuta", ("$" + String.format(Locale.US, "%.2f", (stats.getTotalProfitWeek() * getActiveMarketPrice()))).replace(",", "."));
                map.put("percentage", String.format(Locale.US, "%.2f%%", stats.getTotalProfitPercWeek()).replace(",", "."));
                map.put("sales_count", ""+stats.getTotalSalesWeek());
                break;
        }

        // The Telegram format is the default, so a null chatService also gets it.
        String messageFormat = PtnMessageFormats.telegramUpdateMessageFormat;
        if(chatService == ChatService.DISCORD) {
            messageFormat = PtnMessageFormats.discordUpdateMessageFormat;
        }

        // Unlike the buy and sell messages, "#" is not turned back into commas here.
        return replaceVars(messageFormat, map)
                .replace(",", "\n")
                .replace("()", "");
    }

    /**
     * Returns a plain text list for "dca", "pairs" or "last", matched case-insensitively, with
     * each line ending in "\n". An unknown command or an empty result gives "No data was found.".
     */
    public String getListUpdate(String command, ChatService chatService) {
        StringBuilder response = new StringBuilder();

        switch (command.toLowerCase()) {
            case "dca":
                List<PositionEntity> dcaMemoryData = new ArrayList<>(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.DCA));
                for (PositionEntity data : dcaMemoryData) {
                    // Example: a pair bought 3 times with a profit of -2.5 prints "ETH-BTC (3)  -
                    // [-2.5%]".
                    response.append(data.getCurrencyPair()).append(" (").append(data.getBoughtTimes()).append(")").append("  - ").append("[").append(data.getProfit()).append("%]\n");
                }
                break;

            case "pairs":
                List<PositionEntity> pairsMemoryData = new ArrayList<>(repositoryService.getAllMemoryPositionsByLogType(MemoryPositionLogType.PAIRS));
                for (PositionEntity data : pairsMemoryData) {
                    response.append(data.getCurrencyPair()).append("  - ").append("[").append(data.getProfit()).append("%]\n");
                }
                break;

            case "last":
                // Only the first five positions the repository returns are listed, in the order it
                // returns them.
                List<PositionHistoryEntity> sellArr = repositoryService.getRecentPositionsByHistoryType(PositionHistoryType.SELL_HISTORY).stream()
                        .limit(5)
                        .collect(Collectors.toList());
                for (PositionHistoryEntity sell : sellArr) {
                    // The figure here is the base profit times the conversion price with a "$"
                    // suffix; no fiat exchange rate is applied.
                    response.append(sell.getCurrencyPair()).append(" (").append(sell.getBoughtTimes()).append(")").append("  - ").append("[").append(sell.getProfit()).append("%] - ").append(smallNotation.format(sell.getProfitBTC() * getActiveMarketPrice())).append("$\n");
                }
                break;
        }

        if (response.length() == 0) {
            response = new StringBuilder("No data was found.");
        }

        return response.toString();
    }

    /**
     * Last price of the conversion ticker for the active market, or 1 when none is found, in which
     * case callers multiply by 1 and show the base amount unconverted.
     */
    private Double getActiveMarketPrice() {
        double lastTickerPrice = 1;

        Ticker ticker = evmeRoService.getConversionMarket(EvmeRoService.getActiveMarket());

        if(ticker != null) {
            lastTickerPrice = ticker.getLast().doubleValue();
        }

        return lastTickerPrice;
    }

    /**
     * Sends the sub-command menu for /update or /settings. Telegram gets the comma-separated items
     * as a keyboard with two items per row; Discord gets the whole text as one message to the
     * given channel.
     */
    private void getOptions(String command, ChatService chatService, Channel channel) {
        String response = "";
        switch (command) {
            case "/update":
                response += "/today, /yesterday, " + "\n";
                response += "/dca, /pairs, /last, " + "\n";
                response += "/cancel";
                break;

            case "/settings":
                response += "/enable_som, /disable_som, " + "\n";
                response += "/cancel";
                break;

            default:
                response = "Command not supported";
                break;
        }

        // Items are split on commas and keep the spaces and line breaks that follow them; for
        // /update the six items give three rows: [/today, /yesterday], [/dca, /pairs] and [/last,
        // /cancel], each with its leading whitespace.
        if (chatService == ChatService.TELEGRAM) {
            String[] responseArray = response.split(",");
            List<String[]> optionsArray = new ArrayList<>();
            List<String> row = new ArrayList<>();
            int index = 0;
            for (String commandString : responseArray) {
                row.add(commandString);
                index++;
                if (index == 2) {
                    String[] rowArr = new String[row.size()];
                    rowArr = row.toArray(rowArr);
                    optionsArray.add(rowArr);
                    row.clear();
                    index = 0;
                }
            }
            String[][] stockArr = new String[optionsArray.size()][];
            stockArr = optionsArray.toArray(stockArr);

            messagingService.sendOptionsMessage(MessagingPlatform.TELEGRAM, stockArr);
        } else if (chatService == ChatService.DISCORD) {
            messagingService.sendMessageToChannel(MessagingPlatform.DISCORD, response, channel);
        }
    }

    /**
     * Entry point for a chat command: null becomes "", matching ignores case, and the returned
     * text is the reply. Menu commands return "" because getOptions sends its own message, and
     * unknown commands get the help hint.
     */
    public String processCommand(String command, ChatService chatService, Channel channel) {
        if(command == null) {
            command = "";
        }

        String response = "That command is not supported type /help to get a list of available commands";
        switch (command.toLowerCase()) {

            case "/update": //show the inline options instead of a text response
            case "/settings":
                getOptions(command, chatService, channel);
                return "";

            case "/help":
                response = "Available commands are: /update, /today, /yesterday, /week, /dca, /pairs, /last, /settings /enable_som, /disable_som";
                break;

            case "/today":
                response = statsUpdate("today", chatService);
                break;
            case "/yesterday":
                response = statsUpdate("yesterday", chatService);
                break;
            case "/week":
                response = statsUpdate("week", chatService);
                break;
            case "/dca":
                response = getListUpdate("dca", chatService);
                break;
            case "/pairs":
                response = getListUpdate("pairs", chatService);
                break;
            case "/last":
                response = getListUpdate("last", chatService);
                break;
            // Sets the global SOM flag and saves all storage data before replying, so the reply
            // reports a state that has already been stored.
            case "/enable_som":
                appPropertiesUtil.setGlobalSOM(true);
                appPropertiesUtil.saveAllStorageData();
                response = "Global SOM is now enabled for " + appPropertiesUtil.getSitename();
                break;
            case "/disable_som":
                appPropertiesUtil.setGlobalSOM(false);
                appPropertiesUtil.saveAllStorageData();
                response = "Global SOM now disabled for " + appPropertiesUtil.getSitename();
                break;
        }

        return response;
    }

    /**
     * Returns the snapshot from the last loadSettings call; postConstruct builds the first one.
     */
    public PtnSettingsData getSettings() {
        return settings;
    }

    /**
     * Builds a settings snapshot with one entry per configured bot in each list, keeping Discord
     * and Telegram separate. Index i of every Discord list describes the same bot because all of
     * them are filled in one pass over the same map, and the same holds for Telegram. Blank buy or
     * sell templates are shown as the default formats from PtnMessageFormats. Token and channel ID
     * lists are set empty, so the snapshot carries no credentials or chat IDs.
     */
    public void loadSettings() {
        PtnSettingsData settingsData = new PtnSettingsData();
        List<String> discordSellMessageFormat = new ArrayList<>();
        List<String> discordBuyMessageFormat = new ArrayList<>();
        List<String> telegramSellMessageFormat = new ArrayList<>();
        List<String> telegramBuyMessageFormat = new ArrayList<>();
        List<Boolean> telegramSellMessageEnabled = new ArrayList<>();
        List<Boolean> telegramBuyMessageEnabled = new ArrayList<>();
        List<Boolean> discordSellMessageEnabled = new ArrayList<>();
        List<Boolean> discordBuyMessageEnabled = new ArrayList<>();
        List<Boolean> discordErrorMessagesEnabled = new ArrayList<>();
        List<Boolean> telegramErrorMessagesEnabled = new ArrayList<>();
        List<Boolean> discordCommandsEnabled = new ArrayList<>();
        List<Boolean> telegramCommandsEnabled = new ArrayList<>();
        List<String> discordErrorMessagesFilter = new ArrayList<>();
        List<String> telegramErrorMessagesFilter = new ArrayList<>();

        for (MessagingBot discordBot : appPropertiesUtil.getDiscordBots().values()) {
            String buyMessageFormat = StringUtils.isBlank(discordBot.getBuyMessage())
                    ? PtnMessageFormats.discordBuyMessageFormat : discordBot.getBuyMessage();
            String sellMessageFormat = StringUtils.isBlank(discordBot.getSellMessage())
                    ? PtnMessageFormats.discordSellMessageFormat : discordBot.getSellMessage();
            discordSellMessageFormat.add(sellMessageFormat);
            discordBuyMessageFormat.add(buyMessageFormat);
            discordSellMessageEnabled.add(discordBot.isSellMessageEnabled());
            discordBuyMessageEnabled.add(discordBot.isBuyMessageEnabled());
            discordErrorMessagesEnabled.add(discordBot.isErrorMessagesEnabled());
            discordCommandsEnabled.add(discordBot.isCommandsEnabled());
            discordErrorMessagesFilter.add(discordBot.getErrorMessagesFilter());
        }

        for (MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values()) {
            String buyMessageFormat = StringUtils.isBlank(telegramBot.getBuyMessage())
                    ? PtnMessageFormats.telegramBuyMessageFormat : telegramBot.getBuyMessage();
            String sellMessageFormat = StringUtils.isBlank(telegramBot.getSellMessage())
                    ? PtnMessageFormats.telegramSellMessageFormat : telegramBot.getSellMessage();
            telegramSellMessageFormat.add(sellMessageFormat);
            telegramBuyMessageFormat.add(buyMessageFormat);
            telegramSellMessageEnabled.add(telegramBot.isSellMessageEnabled());
            telegramBuyMessageEnabled.add(telegramBot.isBuyMessageEnabled());
            telegramErrorMessagesEnabled.add(telegramBot.isErrorMessagesEnabled());
            telegramCommandsEnabled.add(telegramBot.isCommandsEnabled());
            telegramErrorMessagesFilter.add(telegramBot.getErrorMessagesFilter());
        }

        settingsData.setDiscordBotToken(Collections.emptyList());
        settingsData.setTelegramBotToken(Collections.emptyList());
        settingsData.setDiscordChannelID(Collections.emptyList());
        settingsData.setTelegramChannelID(Collections.emptyList());
        settingsData.setDiscordSellMessage(discordSellMessageFormat);
        settingsData.setDiscordBuyMessage(discordBuyMessageFormat);
        settingsData.setTelegramSellMessage(telegramSellMessageFormat);
        settingsData.setTelegramBuyMessage(telegramBuyMessageFormat);
        settingsData.setDiscordSellMessageEnabled(discordSellMessageEnabled);
        settingsData.setDiscordBuyMessageEnabled(discordBuyMessageEnabled);
        settingsData.setTelegramSellMessageEnabled(telegramSellMessageEnabled);
        settingsData.setTelegramBuyMessageEnabled(telegramBuyMessageEnabled);
        settingsData.setDiscordErrorMessagesEnabled(discordErrorMessagesEnabled);
        settingsData.setTelegramErrorMessagesEnabled(telegramErrorMessagesEnabled);
        settingsData.setDiscordCommandsEnabled(discordCommandsEnabled);
        settingsData.setTelegramCommandsEnabled(telegramCommandsEnabled);
        settingsData.setDiscordErrorMessagesFilter(discordErrorMessagesFilter);
        settingsData.setTelegramErrorMessagesFilter(telegramErrorMessagesFilter);

        this.settings = settingsData;
    }

    /**
     * Exposes the ticker service passed to the constructor.
     */
    public EvmeRoService getEvmeRoService() {
        return evmeRoService;
    }
}
