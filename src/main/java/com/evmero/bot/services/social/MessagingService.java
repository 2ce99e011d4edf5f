/*
 * Routes bot notifications to Discord and Telegram, or to the advanced-notification service, based
 * on a MessagingPlatform value and per-platform switches read from application properties. Every
 * public method wraps its sends in a try/catch that only logs the exception message, so an
 * exception thrown by the Discord send also skips the Telegram send in that call. Most outgoing
 * text is prefixed with the header from getSender. setup registers listeners on both platform
 * services once after injection, and reloadService re-runs their setup.
 */
package com.evmero.bot.services.social;

import com.evmero.bot.entities.PositionHistoryEntity;
import com.evmero.bot.entities.TradeSignalEntity;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.StaticUtil;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.MessagingPlatform;
import com.evmero.data.core.Exchanges;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.PostConstruct;

import net.dv8tion.jda.api.entities.Channel;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MessagingService {
  private static final Logger log = LogManager.getLogger(MessagingService.class);

  @Autowired
  private DiscordService discordService;

  @Autowired
  private TelegramService telegramService;

  @Autowired
  private PtnService ptnService;

  @Autowired
  private AppPropertiesUtil appPropertiesUtil;

  /**
   * Passes this service and ptnService to both platform services as listeners; Spring calls this
   * once, after the autowired fields are set.
   */
  @PostConstruct
  public void setup() {
    telegramService.addListeners(this, ptnService);
    discordService.addListeners(this, ptnService);
  }

  /**
   * Re-runs only each platform service's own setup, not the listener registration done in setup.
   */
  public void reloadService() {
    telegramService.setup();
    discordService.setup();
  }

  /**
   * ALL satisfies both branches, but each platform still needs its own signal-notification switch
   * to be on.
   */
  public void postNewSignal(MessagingPlatform platform, TradeSignalEntity tradeSignal) {
    try {
      if ((platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) && appPropertiesUtil.isDiscordSignalNotification()) {
        discordService.postNewSignal(tradeSignal);
      }

      if ((platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) && appPropertiesUtil.isTelegramSignalNotification()) {
        telegramService.postNewSignal(tradeSignal);
      }

    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }
  }

  /**
   * Profit values are scaled by leverage only while the notification is built. The finally block
   * divides them back even when sending fails, so the caller's entity ends with its original
   * values. For example, profit 2.0 with leverage 5 is sent as 10.0 and then reset to 2.0.
   */
  public void postSellOrder(MessagingPlatform platform, PositionHistoryEntity soldPosition) {
    try {
      if (soldPosition.getAutoLeverage()) {
        soldPosition.setProfit(soldPosition.getProfit() * soldPosition.getLeverage().doubleValue());
        soldPosition.setOrderbookProfit(soldPosition.getOrderbookProfit() * soldPosition.getLeverage().doubleValue());
      }
      // With advanced notifications on, the platform argument is ignored and only ptnService
      // receives the position.
      if (appPropertiesUtil.isEnableAdvancedNotifications()) {
        ptnService.sendSellMessage(soldPosition);
      } else {
        if (platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) {
          discordService.postSellOrder(soldPosition);
        }

        if (platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) {
          telegramService.postSellOrder(soldPosition);
        }
      }
    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    } finally {
      if (soldPosition.getAutoLeverage()) {
        soldPosition.setProfit(soldPosition.getProfit() / soldPosition.getLeverage().doubleValue());
        soldPosition.setOrderbookProfit(soldPosition.getOrderbookProfit() / soldPosition.getLeverage().doubleValue());
      }
    }
  }

  /**
   * Uses the same temporary leverage scaling and restore as postSellOrder.
   */
  public void postBuyOrder(MessagingPlatform platform, PositionHistoryEntity bp) {
    try {
      if (bp.getAutoLeverage()) {
        bp.setProfit(bp.getProfit() * bp.getLeverage().doubleValue());
        bp.setOrderbookProfit(bp.getOrderbookProfit() * bp.getLeverage().doubleValue());
      }
      if (appPropertiesUtil.isEnableAdvancedNotifications()) {
        ptnService.sendBuyMessage(bp);
      } else {
        // The platform services receive individual fields here rather than the whole position
        // entity.
        if (platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) {
          discordService.postBuyOrder(bp.getCurrencyPair(), bp.getTotalCost(), bp.getCurrentPrice(), bp.getAvgPrice(), bp.getBoughtTimes());
        }
        if (platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) {
          telegramService.postBuyOrder(bp.getCurrencyPair(), bp.getTotalCost(), bp.getCurrentPrice(), bp.getAvgPrice(), bp.getBoughtTimes());
        }
      }
    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    } finally {
      if (bp.getAutoLeverage()) {
        bp.setProfit(bp.getProfit() / bp.getLeverage().doubleValue());
        bp.setOrderbookProfit(bp.getOrderbookProfit() / bp.getLeverage().doubleValue());
      }
    }
  }

  /**
   * Discord-only overload: a TELEGRAM platform value sends nothing.
   */
  public void sendMessageToChannel(MessagingPlatform platform, String text, Channel discordChannel) {
    try {
      if (platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) {
        discordService.sendMessageToChannel(text, discordChannel);
      }
    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }
  }

  public void sendMessageToChannel(MessagingPlatform platform, String token, String chatId, String text) {
    sendMessageToChannel(platform, token, chatId, text, false);
  }

  /**
   * Unlike most methods here, only exact DISCORD or TELEGRAM values match, so ALL sends nothing.
   * For Discord, chatId is used as the channel identifier and token is unused.
   */
  public void sendMessageToChannel(MessagingPlatform platform, String token, String chatId, String text, boolean includeSiteName) {
    try {
      // The header is added only to non-blank text, so an empty message is never turned into a
      // header-only message.
      if(includeSiteName && StringUtils.isNotBlank(text)) {
        text = getSender(false) + "\n" +text;
      }
      if (platform.equals(MessagingPlatform.DISCORD)) {
        discordService.sendMessageToChannel(text, chatId);
      }
      if (platform.equals(MessagingPlatform.TELEGRAM)) {
        telegramService.sendMessageToChannel(token, chatId, text);
      }
    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }
  }

  /**
   * Only Telegram supports option messages. DISCORD sends nothing.
   */
  public void sendOptionsMessage(MessagingPlatform platform, String[][] options) {
    try {
      if (platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) {
        telegramService.sendTelegramOptionsMessage(options);
      }
    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }
  }

  public void sendMessage(MessagingPlatform platform, String text, boolean force) {
    try {
      // This check runs before the force flag is read, so force cannot override it.
      if (Util.getVersion().equals("0.0.0")) {
        return;
      }
      String message = getSender(false) + "\n" + text;
      if (platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) {
        discordService.sendMessage(message, force);
      }
      if (platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) {
        telegramService.sendMessage(message, force);
      }
    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }
  }

  public void sendStartupMessage(MessagingPlatform platform) {
    try {
      // The message is built with Telegram-style HTML bold tags. The Discord branch below rewrites
      // those tags for its own format.
      String startupMessage = getSender(false) + "\n" + String.format(Locale.US, "EvmeRo Bot v%s started!", Util.getVersion());
      // Both notices can be appended. Each goes on its own line after the version line.
      if (StaticUtil.isInitialSetup()) {
        startupMessage = startupMessage + "\r\n<b>Bot needs your attention - open the Web UI to complete setup</b>";
      }
      if (StaticUtil.doSystemChange) {
        startupMessage = startupMessage + "\r\n<b>Bot needs your attention - login to approve system change</b>";
      }

      if ((platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) && appPropertiesUtil.isDiscordStartupNotification()) {
        // Each opening bold tag becomes a double asterisk and each closing tag is removed.
        // Telegram receives the HTML text unchanged.
        discordService.sendMessage(startupMessage.replace("<b>", "**").replace("</b>", ""), true);
      }

      if ((platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) && appPropertiesUtil.isTelegramStartupNotification()) {
        telegramService.sendMessage(startupMessage, true);
      }

    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }
  }

  public void sendShutdownMessage(MessagingPlatform platform) {
    try {
      String text = getSender(false) + "\n" + String.format(Locale.US, "EvmeRo Bot v%s shutting down!", Util.getVersion());

      if ((platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) && appPropertiesUtil.isDiscordShutdownNotification()) {
        discordService.sendMessage(text, true);
      }

      if ((platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) && appPropertiesUtil.isTelegramShutdownNotification()) {
        telegramService.sendMessage(text, true);
      }

    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }
  }

  /**
   * The Discord branch is checked first, so ALL sends only the Discord test. The platform
   * service's Optional result is returned directly.
   */
  public Optional<String> sendTestMessage(MessagingPlatform platform, String token, String chatId, String webhookUrl) {
    try {
      if (platform.equals(MessagingPlatform.DISCORD) || platform.equals(MessagingPlatform.ALL)) {
        // A non-blank webhook URL takes precedence over token and chatId.
        if (StringUtils.isNotBlank(webhookUrl)) {
          return discordService.sendWebhookMessage(webhookUrl, getSender(false) + "\nYour webhook url is setup correctly");
        }
        return discordService.sendTestMessage(getSender(false) + "\nYour discord is setup correctly", token, chatId);
      } else if (platform.equals(MessagingPlatform.TELEGRAM) || platform.equals(MessagingPlatform.ALL)) {
        return telegramService.sendTestMessage(getSender(false) + "\nYour telegram is setup correctly", token, chatId);
      }
    } catch (Exception ex) {
      log.error("Messaging service exception {}", ex.getMessage());
    }

    // Reached when the platform is neither Discord nor Telegram, and also after any caught
    // exception. In both cases the same text is returned.
    return Optional.of("Incorrect platform");
  }

  /**
   * Returns the configured site name unless it is null or "-". In that case, once initial setup is
   * finished or when force is true, it returns the active exchange name followed by a space and
   * the active market. Every caller in this class passes false, so during initial setup the raw
   * site name is returned.
   */
  private String getSender(boolean force) {
    String siteName = appPropertiesUtil.getSitename();
    String sender = siteName;
    if ((!StaticUtil.isInitialSetup() || force) && (siteName == null || siteName.equals("-"))) {
      String activeMarket = EvmeRoService.getActiveMarket();
      // A market reported as INVALID is blanked. For example, exchange X with an INVALID market
      // yields the header "X " with a trailing space.
      if (activeMarket.equalsIgnoreCase("INVALID")) {
        activeMarket = "";
      }
      // An EMPTY exchange yields an empty header, whatever the market is.
      sender = EvmeRoService.getActiveExchange().equals(Exchanges.EMPTY) ? "" : EvmeRoService.getActiveExchange().name() + " " + activeMarket;
    }
    return sender;
  }
}
