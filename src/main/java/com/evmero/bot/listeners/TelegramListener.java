/*
 * Receives batches of Telegram updates and answers each command whose chat is set up for commands.
 * For every update it finds the bot settings by the token plus the chat id. If advanced
 * notifications are on and commands are enabled, it sends the reply from PtnService.processCommand
 * back to that chat. Each update is handled on its own, and the whole batch is always reported as
 * processed.
 */
package com.evmero.bot.listeners;

import com.pengrad.telegrambot.UpdatesListener;
import com.pengrad.telegrambot.model.Update;
import com.evmero.bot.models.MessagingBot;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.services.social.PtnService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.constants.MessagingPlatform;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelegramListener implements UpdatesListener {
    private static final Logger log = LogManager.getLogger(TelegramListener.class);

    private String token;
    private MessagingService messagingService;
    private PtnService ptnService;
    private AppPropertiesUtil appPropertiesUtil;

    public TelegramListener(String key, MessagingService messagingService, PtnService ptnService, AppPropertiesUtil appPropertiesUtil) {
        // Only the part before the first ";" is kept. It is used both as the send token and as the
        // prefix of the settings lookup key.
        this.token = key.split(";")[0];
        this.messagingService = messagingService;
        this.ptnService = ptnService;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    @Override
    public int process(List<Update> updates) {
        for(Update updateObject : updates) {
            // A failure for one update, e.g. an update with no message or chat, is caught and
            // logged so the other updates in the batch are still handled.
            try {
                String upChatId = String.valueOf(updateObject.message().chat().id());
                // Bots are keyed by token plus chat id, e.g. token "T" and chat id 42 give the key
                // "T42".
                MessagingBot messagingBot = appPropertiesUtil.getTelegramBots().get(token + upChatId);

                if (appPropertiesUtil.isEnableAdvancedNotifications() && messagingBot != null && messagingBot.isCommandsEnabled()) {
                    messagingService.sendMessageToChannel(
                            MessagingPlatform.TELEGRAM,
                            token,
                            upChatId,
                            ptnService.processCommand(
                                    updateObject.message().text(),
                                    PtnService.ChatService.TELEGRAM,
                                    null),
                            true
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.error("Something went wrong when trying to send telegram message");
            }
        }
        // Confirms every update, including failed ones, so Telegram does not deliver them again.
        return UpdatesListener.CONFIRMED_UPDATES_ALL;
    }
}
