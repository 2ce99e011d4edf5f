/*
 * Sends bot messages and formatted trade notices to the Telegram chats set in the application
 * properties, and hands incoming updates to a listener. setup builds one client per distinct
 * token. addListeners stores the messaging and PtnService services and attaches a listener to each
 * client. Every outgoing message goes through send, which looks up the client by token and fires
 * the request asynchronously. The post methods build plain-text summaries and wrap them as
 * HTML-escaped preformatted blocks. Only sendTestMessage uses a temporary client and waits for the
 * answer.
 */
package com.evmero.bot.services.social;

import com.pengrad.telegrambot.Callback;
import com.pengrad.telegrambot.TelegramBot;
import com.pengrad.telegrambot.model.request.Keyboard;
import com.pengrad.telegrambot.model.request.ParseMode;
import com.pengrad.telegrambot.model.request.ReplyKeyboardMarkup;
import com.pengrad.telegrambot.request.SendMessage;
import com.pengrad.telegrambot.response.SendResponse;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.listeners.TelegramListener;
import com.evmero.bot.models.MessagingBot;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.LogUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class TelegramService
{
    private static final Logger log = LogManager.getLogger(TelegramService.class);

    // One client per token: a token serving two chats must poll its updates only once
    private Map<String, TelegramBot> telegramClients = new ConcurrentHashMap<>();

    /**
     * Both fields keep the services from the last addListeners call so that setup can attach
     * listeners again after rebuilding the clients. They stay null until that first call.
     */
    private MessagingService messagingService;
    private PtnService ptnService;

    @Autowired
    private Util util;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;


    /**
     * Runs after injection and can run again to reload. It first detaches and shuts down the
     * existing clients so no old client keeps polling, then rebuilds the clients from the current
     * properties.
     */
    @PostConstruct
    public void setup()
    {
        for(TelegramBot client : telegramClients.values())
        {
            client.removeGetUpdatesListener();
            client.shutdown();
        }

        // Cleared so that a token removed from the settings leaves no client behind.
        telegramClients.clear();

        for(MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values())
        {
            try
            {
                // A client is created only for the first bot with a given token; later bots
                // sharing that token reuse it.
                telegramClients.computeIfAbsent(telegramBot.getToken(), TelegramBot::new);
            }
            catch(Exception e)
            {
                // A failing token is logged and skipped while the other bots are still set up.
                // Later sends to that token find no client.
                log.error(e);
                log.error("An error occured while initializing Telegram");
            }
        }

        // After a reload the new clients get their listeners again
        if(messagingService != null)
            addListeners(messagingService, ptnService);
    }

    /**
     * Attaches a TelegramListener to every current client, passing the token that client belongs
     * to. The services are stored first so that a later setup can repeat this step.
     */
    public void addListeners(MessagingService messagingService, PtnService ptnService)
    {
        this.messagingService = messagingService;
        this.ptnService = ptnService;

        for(Map.Entry<String, TelegramBot> entry : telegramClients.entrySet())
        {
            // Errors while fetching updates are logged through cachedLog under a fixed key instead
            // of being thrown.
            entry.getValue().setUpdatesListener(new TelegramListener(entry.getKey(), messagingService, ptnService, appPropertiesUtil),
                    e -> LogUtil.cachedLog("TELEGRAM-UPDATES", "Telegram updates failed: " + e.getMessage(), 5, log));
        }
    }

    /**
     * Broadcasts the text to every configured bot's chat. It goes out in HTML parse mode, so
     * callers must escape raw markup themselves, as sendPost does.
     */
    public void sendMessage(String text, boolean force)
    {
        // As on Discord, only forced messages go out during the initial setup
        if(StaticUtil.isInitialSetup() && !force)
            return;

        // The prefix is added once, before the loop, so every chat gets the same marked text.
        if(EvmeRoService.isTestMode())
            text = "<b>TEST MODE</b>\n" + text;

        // Two bots with the same token but different chats share one client, and each chat gets a
        // copy.
        for(MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values())
            send(telegramBot.getToken(), telegramBot.getChatId(), text, null);
    }

    /**
     * Sends to one given token and chat directly, with neither the test-mode prefix nor the
     * initial-setup check.
     */
    public void sendMessageToChannel(String token, String chatId, String text)
    {
        // A blank text (e.g. a command answered with options) sends nothing
        if(StringUtils.isNotBlank(text))
            send(token, chatId, text, null);
    }

    /**
     * Each option is trimmed, and the keyboard hides after one use and resizes to fit its buttons.
     * Every configured chat gets the same prompt.
     */
    public void sendTelegramOptionsMessage(String[][] options)
    {
        String[][] buttons = Arrays.stream(options).map(row -> Arrays.stream(row).map(String::trim).toArray(String[]::new)).toArray(String[][]::new);
        Keyboard keyboard = new ReplyKeyboardMarkup(buttons).oneTimeKeyboard(true).resizeKeyboard(true);

        for(MessagingBot telegramBot : appPropertiesUtil.getTelegramBots().values())
            send(telegramBot.getToken(), telegramBot.getChatId(), "Choose an option", keyboard);
    }

    /**
     * Sends without waiting; a failure is only logged, like a queued Discord message.
     */
    private void send(String token, String chatId, String text, Keyboard keyboard)
    {
        // The client must come from setup. A token that is not configured, or that failed at
        // startup, has no client, so the message is dropped and logged.
        TelegramBot client = telegramClients.get(token);

        if(client == null)
        {
            log.error("Error sending your Telegram message: no bot for chat {}", chatId);
            return;
        }

        try
        {
            // Because of HTML parse mode, an unescaped < or & in the text can make Telegram reject
            // the message, which is then reported in onResponse.
            SendMessage request = new SendMessage(chatId, text).parseMode(ParseMode.HTML);

            if(keyboard != null)
                request.replyMarkup(keyboard);

            // The callback runs after the request completes, by which time this method has already
            // returned.
            client.execute(request, new Callback<SendMessage, SendResponse>()
            {
                @Override
                public void onResponse(SendMessage request, SendResponse response)
                {
                    // A rejected message, such as one sent to an unknown chat, is only logged.
                    if(!response.isOk())
                        log.error("Telegram error, message: {}", response.description());
                }

                @Override
                public void onFailure(SendMessage request, IOException e)
                {
                    log.error("Unknown Telegram error, message: {}", e.getMessage());
                }
            });
        }
        catch(Exception e)
        {
            // Errors while building or queueing the request are caught here, so a broken message
            // never reaches the caller.
            log.error("Unknown Telegram error, message: {}", e.getMessage());
        }
    }

    // Fixed-width block, as Discord's code fence
    private void sendPost(String text)
    {
        // The & is replaced first; otherwise the entities added for < and > would be escaped
        // again. For example, "a<b" becomes "<pre>a&lt;b</pre>". The message is not forced, so it
        // is skipped during the initial setup.
        sendMessage("<pre>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>", false);
    }

    /**
     * The repeat count is appended only when boughtTimes is positive, as in "Just bought: X (2)".
     * The new average line appears only when both avgPrice and boughtTimes are positive.
     */
    public void postBuyOrder(String currencyPair, double cost, double rate, double avgPrice, int boughtTimes)
    {
        String bought = String.format(Locale.US, "Just bought: %s", currencyPair);
        if(boughtTimes > 0)
            bought = String.format(Locale.US, "%s (%s)", bought, boughtTimes);

        String builder = getSender() + "\n" +
                          bought + "\n" +
                          String.format(Locale.US, "Cost: %.8f \n", cost) +
                          String.format(Locale.US, "Rate: %.8f\n", rate);
        if(avgPrice > 0 && boughtTimes > 0)
            builder += String.format(Locale.US, "New AVG: %.8f\n", avgPrice);

        sendPost(builder);
    }

    public void postSellOrder(PositionHistoryEntity soldPosition)
    {
        // The cost is recomputed through EvmeRoService from the position's amount, average price,
        // current price and conversion factor, rather than read from the position.
        double cost = EvmeRoService.calculateCostPrice(soldPosition.getCurrencyPair(), BigDecimal.valueOf(soldPosition.getSoldAmount()), BigDecimal.valueOf(soldPosition.getAvgPrice()), BigDecimal.valueOf(soldPosition.getCurrentPrice()), BigDecimal.ZERO, soldPosition.getConversionFactor()).doubleValue();
        String costString = String.format(Locale.US, "Cost: %.8f", cost);

        if(soldPosition.getBoughtTimes() > 0)
            costString = String.format(Locale.US, "Cost: %.8f (%d)", cost, soldPosition.getBoughtTimes());

        // Same strategy list as the Discord message
        boolean hasMainStrategy = soldPosition.getSellStrategies().stream().anyMatch(StrategyDataEntity::isMainStrategy);

        Stream<StrategyDataEntity> stream = soldPosition.getSellStrategies().stream()
                .filter(e -> !e.getName().contains("FORMULA"))
                .filter(e -> !e.getName().contains("STATS"))
                .filter(e -> !e.getName().contains("DYN-"))
                .filter(e -> !e.getName().contains("ACTIVE-CONFIG"));

        // When any sell strategy is marked main, only main strategies are listed; otherwise all
        // remaining ones are. Names containing FORMULA, STATS, DYN- or ACTIVE-CONFIG are always
        // left out.
        if(hasMainStrategy)
            stream = stream.filter(StrategyDataEntity::isMainStrategy);

        // The EQ level is shown only when it is positive.
        String eqLevel = "";
        if(soldPosition.getEqLevel() > 0)
            eqLevel = "(EQ " + soldPosition.getEqLevel() + ")";

        // The profit line uses the active market as its unit label. %.2f%% prints the percentage
        // with two decimals and a literal percent sign.
        String builder = getSender() + "\n" +
                String.format(Locale.US,"Just sold: %s %s \n", soldPosition.getCurrencyPair(), eqLevel) +
                "Sell strat: " + stream.map(StrategyDataEntity::getName).collect(Collectors.joining(",")) + "\n" +
                String.format(Locale.US,"%s \n", costString) +
                String.format(Locale.US,"Rate: %.8f \n", soldPosition.getCurrentPrice()) +
                String.format(Locale.US, "Profit: %.2f%% \n", soldPosition.getProfit()) +
                String.format(Locale.US,"Profit %s: %.8f \n", EvmeRoService.getActiveMarket(), soldPosition.getProfitBTC());

        sendPost(builder);
    }

    public void postNewSignal(TradeSignalEntity tradeSignal)
    {
        // Creation and expiry times are epoch seconds in UTC, shifted by the configured offset in
        // seconds. For example, an offset of 3600 shows 10:00 UTC as 11:00 +01:00.
        OffsetDateTime creationDate = LocalDateTime.ofEpochSecond(tradeSignal.getCreationTime(),0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));
        OffsetDateTime validUntil = LocalDateTime.ofEpochSecond(tradeSignal.getValidUntil(),0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));

        String builder = getSender() + "\n" +
                String.format(Locale.US,"New signal from: %s",  (StringUtils.isNotBlank(tradeSignal.getClientName()) ? tradeSignal.getClientName() : tradeSignal.getId().split("-")[0])) + "\n";

        // A label of "-" counts as no label.
        if(tradeSignal.getLabel() != null && !tradeSignal.getLabel().equals("-"))
            builder += String.format(Locale.US,"Label: %s", tradeSignal.getLabel().toUpperCase(Locale.ROOT)) + "\n";

        builder += String.format(Locale.US,"Currency pair: %s", tradeSignal.getCurrencyPair()) + "\n" +
                String.format(Locale.US,"Type: %s", tradeSignal.getType().name()) + "\n" +
                String.format(Locale.US,"Mode: %s", tradeSignal.getMode().name()) + "\n" +
                String.format(Locale.US,"Exchange: %s", tradeSignal.getExchange()) + "\n";

        // The amount, price, leverage and cost lines appear only when positive, so zero values are
        // left out.
        if(tradeSignal.getAmount() > 0)
            builder += String.format(Locale.US,"Amount: %.8f", tradeSignal.getAmount()) + "\n";

        if(tradeSignal.getPrice() > 0)
            builder += String.format(Locale.US,"Price: %.8f", tradeSignal.getPrice()) + "\n";

        if(tradeSignal.getLeverage() > 0)
            builder += String.format(Locale.US,"Leverage: %s", tradeSignal.getLeverage()) + "\n";

        if(tradeSignal.getCost().getValue() > 0)
            builder += String.format(Locale.US,"Cost: %.8f", tradeSignal.getCost().getValue()) + "\n";

        builder += String.format(Locale.US,"Created: %s", creationDate.format(Util.getDateFormatter())) + "\n" +
                String.format(Locale.US,"Valid until: %s", validUntil.format(Util.getDateFormatter()));

        sendPost(builder);
    }

    /**
     * Uses the configured site name unless it is missing or "-", in which case it uses the
     * exchange and market, with an INVALID market shown blank. During the initial setup the site
     * name is returned unchanged.
     */
    private String getSender()
    {
        String siteName = appPropertiesUtil.getSitename();

        if(!StaticUtil.isInitialSetup() && (siteName == null || siteName.equals("-")))
        {
            String activeMarket = EvmeRoService.getActiveMarket();

            if(activeMarket.equalsIgnoreCase("INVALID"))
                activeMarket = "";

            return EvmeRoService.getActiveExchange() + " " + activeMarket;
        }

        return siteName;
    }

    /**
     * Sends with a one-off client and waits, so the settings page learns whether token and chat
     * work. The error text is returned, never thrown.
     */
    public Optional<String> sendTestMessage(String text, String token, String chatId)
    {
        TelegramBot client = null;

        try
        {
            // A new client for each call keeps test messages apart from the configured clients and
            // their listeners. execute without a callback blocks until Telegram answers.
            client = new TelegramBot(token);
            SendResponse response = client.execute(new SendMessage(chatId, text));

            if(!response.isOk())
                return Optional.of(response.description());
        }
        catch(Exception e)
        {
            // String.valueOf turns a null message into the text "null", so a failure always yields
            // a non-empty result.
            return Optional.of(String.valueOf(e.getMessage()));
        }
        finally
        {
            // Shut down in finally so the temporary client is released whether the send succeeded,
            // was rejected or threw.
            if(client != null)
                client.shutdown();
        }

        // An empty result means Telegram accepted the message.
        return Optional.empty();
    }
}
