/*
 * Sends bot notices to Discord through JDA bot clients and through configured webhook URLs. setup
 * builds one client for each configured bot; when that client is ready, it adds the matching text
 * channels to a shared channel list and records the signal channel. The post methods build
 * plain-text buy, sell and signal notices and pass them to sendMessageAsync. That method drops
 * unforced messages during initial setup, and otherwise sends either to the signal channel or to
 * every channel and webhook. addListeners uses the clients that setup stored in dispatcherMap, so
 * it only reaches bots that setup has already built.
 */
package com.evmero.bot.services.social;

import com.google.gson.JsonObject;
import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.StrategyDataEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.listeners.DiscordListener;
import com.evmero.bot.models.MessagingBot;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.data.generic.HTTPClientManager;
import com.evmero.data.utils.GsonHolder;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Channel;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.hooks.EventListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class DiscordService
{
    private static final Logger log = LogManager.getLogger(DiscordService.class);

    /**
     * Filled later, on JDA event threads, by each client's ready handler, so it can be empty or
     * partial right after setup returns. A channel's position in this list is the index used to
     * pick its custom message in sendSpecificDiscord.
     */
    private List<Channel> discordChannels = new ArrayList<>();
    /**
     * Kept so that a repeated setup can shut down the previous clients before it builds new ones.
     */
    private List<JDA> discordClients = new ArrayList<>();
    /**
     * If several ready events see a matching channel, the last one to run wins. Stays null when no
     * signal channel is configured or none matches.
     */
    private Channel discordSignalChannel;

    // Keyed by "token;chatName"
    private Map<String, JDA> dispatcherMap = new ConcurrentHashMap<>();


    @Autowired
    private Util util;
    @Autowired
    private AppPropertiesUtil appPropertiesUtil;


    @PostConstruct
    public void setup()
    {
        // dispatcherMap is not cleared here, so a rerun overwrites entries with the same token and
        // chat name and keeps the others.
        discordChannels.clear();

        for(JDA client : discordClients)
            client.shutdownNow();

        discordClients.clear();

        // Read once before the loop and captured by every client's ready handler.
        String signalChannel = appPropertiesUtil.getDiscordSignalNotificationChannel();

        for(MessagingBot discordBot : appPropertiesUtil.getDiscordBots().values())
        {
            String botToken = discordBot.getToken();
            String chatName = discordBot.getChatId();

            // A bot with a blank token or chat name gets no client and no dispatcherMap entry.
            if(!StringUtils.isBlank(botToken) && !StringUtils.isBlank(chatName))
            {
                try
                {
                    // Channels can only be resolved once the client is ready
                    JDA client = JDABuilder.createDefault(botToken)
                            .addEventListeners((EventListener) genericEvent -> {
                                if (genericEvent instanceof ReadyEvent)
                                {
                                    List<TextChannel> channels = genericEvent.getJDA().getTextChannels();
                                    for(Channel channel : channels)
                                    {
                                        // The configured name is trimmed, but the match is exact
                                        // and case-sensitive. Every matching channel a client can
                                        // see is added, so two bots in the same server each add
                                        // their own copy.
                                        if (StringUtils.trim(chatName).equals(channel.getName()))
                                            discordChannels.add(channel);

                                        // Runs for every bot, not only the one whose chat name
                                        // matched, so any client that sees the signal channel can
                                        // set it.
                                        if (StringUtils.isNotBlank(signalChannel) && StringUtils.trim(signalChannel).equals(channel.getName()))
                                            discordSignalChannel = channel;
                                    }
                                }
                            })
                            .build();

                    // Reached only if build did not throw; a bot that fails is logged and the loop
                    // moves on to the next.
                    discordClients.add(client);
                    dispatcherMap.put(botToken + ";" + chatName, client);
                }
                catch(Exception e)
                {
                    log.error(e);
                    log.error("An error occured while initializing Discord");
                }
            }
        }
    }

    /**
     * Each listener gets the map key, the "token;chatName" string, which identifies its bot.
     */
    public void addListeners(MessagingService messagingService, PtnService ptnService)
    {
        for(Map.Entry<String, JDA> entry : dispatcherMap.entrySet())
        {
            if(entry.getValue() != null)
            {
                entry.getValue().addEventListener(new DiscordListener(entry.getKey(), messagingService, ptnService, appPropertiesUtil));

                try
                {
                    // Pauses one second after each listener is attached. An interrupt is swallowed
                    // and the loop goes on.
                    Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                }
            }
        }
    }


    /**
     * Goes to every bot channel and webhook, never to the signal channel. force lets the message
     * through during initial setup.
     */
    public void sendMessage(String text, boolean force)
    {
        sendMessageAsync(text, force, false);
    }

    public void sendMessageToChannel(String text, String channelName)
    {
        // Unlike the match in setup, this lookup ignores case; the first channel in list order
        // wins.
        Channel discordChannel = discordChannels.stream().filter(e-> e.getName().equalsIgnoreCase(channelName)).findFirst().orElse(null);

        // A match is sent through the channel's own client, with no test-mode prefix and no code
        // block.
        if(discordChannel != null)
            ((TextChannel)discordChannel).sendMessage(text).queue();
        else if(!EvmeRoService.isStoppingBot())
            throw new RuntimeException("Error sending your Discord message");
    }

    /**
     * The channel must be a TextChannel; the cast fails for any other kind.
     */
    public void sendMessageToChannel(String text, Channel discordChannel)
    {
        ((TextChannel)discordChannel).sendMessage(text).queue();
    }

    /**
     * Bot channels are served before webhooks. Within each helper, a failure for one target is
     * logged and the rest still get the message.
     */
    private void sendDiscord(String text, String... customMessages)
    {
        sendSpecificDiscord(text, customMessages);
        sendSpecificDiscordWebhook(text, customMessages);
    }

    private void sendSpecificDiscord(String text, String... customMessages)
    {
        for (int i  = 0; i < discordChannels.size(); i++)
        {
            Channel discordChannel = discordChannels.get(i);

            try
            {
                String updatedText = text;

                // Custom message i belongs to channel i. It is sent as given, apart from the
                // test-mode prefix, while channels without one get the shared text.
                if(customMessages != null && customMessages.length > 0 && customMessages[i] != null)
                {
                    updatedText = customMessages[i];

                    if (EvmeRoService.isTestMode())
                    {
                        String testMode = "**TEST MODE** \n";
                        updatedText = testMode + updatedText;
                    }

                    ((TextChannel) discordChannel).sendMessage(updatedText).queue();
                }
                else
                {
                    // Wraps the text in a code block. For example, "Rate: 1" becomes "```\nRate:
                    // 1```\n", and in test mode the prefix makes it "**TEST MODE** \n```\nRate:
                    // 1```\n".
                    updatedText = "```\n" + updatedText + "```\n";

                    if (EvmeRoService.isTestMode())
                    {
                        String testMode = "**TEST MODE** \n";
                        updatedText = testMode + updatedText;
                    }

                    ((TextChannel) discordChannel).sendMessage(updatedText).queue();
                }
            }
            catch(Exception e)
            {
                log.error("Unknown Discord error, message: {}", e.getMessage());
            }
        }
    }

    private void sendSpecificDiscordWebhook(String text, String... customMessages)
    {
        // The webhook list is fetched again on every pass. Custom message i pairs with webhook i,
        // the same index rule as for channels.
        for (int i = 0; i < appPropertiesUtil.getDiscordWebhooks().size(); i++)
        {
            String webhookUrl = appPropertiesUtil.getDiscordWebhooks().get(i);

            try
            {
                String updatedText = text;

                if (customMessages != null && customMessages.length > 0 && customMessages[i] != null)
                {
                    updatedText = customMessages[i];

                    if (EvmeRoService.isTestMode())
                    {
                        String testMode = "**TEST MODE** \n";
                        updatedText = testMode + updatedText;
                    }

                    // sendWebhookMessage reports HTTP and request errors in its returned Optional
                    // rather than by throwing, and this loop does not read that value.
                    sendWebhookMessage(webhookUrl, updatedText);
                }
                else
                {
                    updatedText = "```\n" + updatedText + "```\n";

                    if (EvmeRoService.isTestMode())
                    {
                        String testMode = "**TEST MODE** \n";
                        updatedText = testMode + updatedText;
                    }

                    sendWebhookMessage(webhookUrl, updatedText);
                }
            }
            catch (Exception e)
            {
                log.error("Unknown Discord error, message: {}", e.getMessage());
            }
        }
    }

    private void sendSignalMessage(String text)
    {
        // Does nothing when no signal channel was resolved. postNewSignal only routes here when
        // one was.
        if(discordSignalChannel != null)
        {
            try
            {
                text = "```\n" + text + "```\n";

                if(EvmeRoService.isTestMode())
                {
                    String testMode = "**TEST MODE** \n";
                    text = testMode + text;
                }

                ((TextChannel) discordSignalChannel).sendMessage(text).queue();
            }
            catch(Exception e)
            {
                log.error("Unknown Discord error, message: {}", e.getMessage());
            }
        }
    }

    private void sendMessageAsync(String text, boolean force, boolean signal)
    {
        // Every post method passes force as false, so notices raised during initial setup are
        // dropped.
        if (StaticUtil.isInitialSetup() && !force)
            return;

        if(signal)
            sendSignalMessage(text);
        else
            sendDiscord(text);
    }

    public void postBuyOrder(String currencyPair, double cost, double rate, double avgPrice, int boughtTimes)
    {
        String bought = String.format(Locale.US, "Just bought: %s", currencyPair);
        // For example, a second buy of ABC reads "Just bought: ABC (2)".
        if(boughtTimes > 0)
            bought = String.format(Locale.US, "%s (%s)", bought, boughtTimes);

        String builder = getSender(false) + "\n" +
                          bought + "\n" +
                          String.format(Locale.US, "Cost: %.8f \n", cost) +
                          String.format(Locale.US, "Rate: %.8f\n", rate);
        // The new average appears only for a repeat buy with a positive average price.
        if(avgPrice > 0 && boughtTimes > 0)
            builder += String.format(Locale.US, "New AVG: %.8f\n", avgPrice);

        sendMessageAsync(builder, false, false);
    }

    public void postSellOrder(PositionHistoryEntity soldPosition)
    {
        String activeMarket = EvmeRoService.getActiveMarket();

        // Cost is computed by EvmeRoService from the sold amount, average price and current price,
        // not read from the entity.
        double cost = EvmeRoService.calculateCostPrice(soldPosition.getCurrencyPair(), BigDecimal.valueOf(soldPosition.getSoldAmount()), BigDecimal.valueOf(soldPosition.getAvgPrice()), BigDecimal.valueOf(soldPosition.getCurrentPrice()), BigDecimal.ZERO, soldPosition.getConversionFactor()).doubleValue();
        String costString = String.format(Locale.US, "Cost: %.8f", cost);

        if(soldPosition.getBoughtTimes() > 0)
            costString = String.format(Locale.US, "Cost: %.8f (%d)", cost, soldPosition.getBoughtTimes());


        // Checked before filtering, so a main strategy whose name is excluded below still
        // restricts the list to main strategies.
        boolean hasMainStrategy = soldPosition.getSellStrategies().stream().anyMatch(StrategyDataEntity::isMainStrategy);

        // Names containing any of these four markers are never listed.
        Stream<StrategyDataEntity> stream = soldPosition.getSellStrategies().stream()
                .filter(e -> !e.getName().contains("FORMULA"))
                .filter(e -> !e.getName().contains("STATS"))
                .filter(e -> !e.getName().contains("DYN-"))
                .filter(e -> !e.getName().contains("ACTIVE-CONFIG"));

        if(hasMainStrategy)
            stream = stream.filter(StrategyDataEntity::isMainStrategy);

        String eqLevel = "";
        if(soldPosition.getEqLevel() > 0)
            eqLevel = "(EQ " + soldPosition.getEqLevel() + ")";

        String builder = getSender(false) + "\n" +
                String.format(Locale.US,"Just sold: %s %s \n", soldPosition.getCurrencyPair(), eqLevel) +
                String.format(Locale.US, "Sell strat: %s", GsonHolder.gson().toJson(stream.map(StrategyDataEntity::getName).collect(Collectors.toList()))).replace("[", "").replace("]", "").replace("\"", "") + "\n" +
                String.format(Locale.US,"%s \n", costString) +
                String.format(Locale.US,"Rate: %.8f \n", soldPosition.getCurrentPrice()) +
                String.format(Locale.US, "Profit: %.2f%% \n", soldPosition.getProfit()) +
                String.format(Locale.US,"Profit %s: %.8f \n", activeMarket, soldPosition.getProfitBTC());

        sendMessageAsync(builder, false, false);
    }

    public void postNewSignal(TradeSignalEntity tradeSignal)
    {
        // Epoch seconds are read as UTC and moved to the configured offset, given in seconds. With
        // 3600, 12:00 UTC prints as 13:00 at +01:00.
        OffsetDateTime creationDate = LocalDateTime.ofEpochSecond(tradeSignal.getCreationTime(),0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));
        OffsetDateTime validUntil = LocalDateTime.ofEpochSecond(tradeSignal.getValidUntil(),0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(util.getTimeZoneOffset()));

        String builder = getSender(false) + "\n" +
                String.format(Locale.US,"New signal from: %s",  (StringUtils.isNotBlank(tradeSignal.getClientName()) ? tradeSignal.getClientName() : tradeSignal.getId().split("-")[0])) + "\n";

        // A label of "-" is treated as absent.
        if(tradeSignal.getLabel() != null && !tradeSignal.getLabel().equals("-"))
            builder += String.format(Locale.US,"Label: %s", tradeSignal.getLabel().toUpperCase(Locale.ROOT)) + "\n";

        builder += String.format(Locale.US,"Currency pair: %s", tradeSignal.getCurrencyPair()) + "\n" +
                String.format(Locale.US,"Type: %s", tradeSignal.getType().name()) + "\n" +
                String.format(Locale.US,"Mode: %s", tradeSignal.getMode().name()) + "\n" +
                String.format(Locale.US,"Exchange: %s", tradeSignal.getExchange()) + "\n";

        // Amount, price, leverage and cost each appear only when positive.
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

        // Signals go to the signal channel when one was resolved, otherwise to all channels and
        // webhooks like other notices.
        boolean signalChannel = false;

        if(discordSignalChannel != null)
            signalChannel = true;

        sendMessageAsync(builder, false, signalChannel);
    }


    /**
     * The site name is used unless it is null or "-". In that case, outside initial setup or when
     * forced, it becomes the exchange followed by the market, with an "INVALID" market shown as
     * empty. During initial setup, without force, the null or "-" is returned as it is.
     */
    private String getSender(boolean force)
    {
        String siteName = appPropertiesUtil.getSitename();

        String sender = siteName;

        if((!StaticUtil.isInitialSetup() || force) && (siteName == null || siteName.equals("-")))
        {
            String activeMarket = EvmeRoService.getActiveMarket();

            if(activeMarket.equalsIgnoreCase("INVALID"))
                activeMarket = "";

            sender = EvmeRoService.getActiveExchange() + " " + activeMarket;
        }

        return sender;
    }

    /**
     * Returns the live list, so callers also see channels that ready handlers add later.
     */
    public List<Channel> getDiscordChannels()
    {
        return discordChannels;
    }

    /**
     * A new client is built for each test and shut down once it is ready. The empty result only means the
     * client was built; whether the channel was found and the message delivered is not reported.
     */
    public Optional<String> sendTestMessage(String text, String token, String channelName)
    {
        try
        {
            JDABuilder.createDefault(token)
                    .addEventListeners((EventListener) genericEvent -> {
                        if (genericEvent instanceof ReadyEvent)
                        {
                            List<TextChannel> channels = genericEvent.getJDA().getTextChannels();
                            for(Channel channel : channels)
                            {
                                if (StringUtils.trim(channelName).equals(channel.getName()))
                                    ((TextChannel)channel).sendMessage(text).queue();
                            }

                            // Requests already queued still go out before the client closes
                            genericEvent.getJDA().shutdown();
                        }
                    })
                    .build();
        }
        catch(Exception e)
        {
            return Optional.of(e.getMessage());
        }

        return Optional.empty();
    }

    public Optional<String> sendWebhookMessage(String webhookUrl, String message)
    {
        try
        {
            List<NameValuePair> headers = new ArrayList<>();
            // Discord webhooks accept a JSON body whose "content" field holds the message text.
            headers.add(new BasicNameValuePair("Content-type", "application/json"));

            JsonObject object = new JsonObject();
            object.addProperty("content", message);

            HTTPClientManager.ResponseHolder result = HTTPClientManager.postHttpWithResponseJson(webhookUrl, object, headers);

            // Only codes above 300 count as errors, so 300 itself and every 2xx are treated as
            // success.
            if(result.getResponse().getStatusLine().getStatusCode() > 300)
                return Optional.of("There was an error sending the message. Try again. Code: " + result.getResponse().getStatusLine().getStatusCode());
        }
        catch(Exception e)
        {
            // Any exception during the request is reported as its message rather than thrown.
            return Optional.of(e.getMessage());
        }

        return Optional.empty();
    }
}
