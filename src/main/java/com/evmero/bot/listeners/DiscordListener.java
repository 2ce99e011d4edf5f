/*
 * Answers chat commands typed in a Discord channel. It passes each qualifying message to
 * PtnService.processCommand and posts any non-empty reply back to the same channel through
 * MessagingService. The key given at construction selects the bot settings and, when it holds a
 * second ";"-separated part, the only channel it listens to.
 */
package com.evmero.bot.listeners;

import com.evmero.bot.models.MessagingBot;
import com.evmero.bot.services.social.MessagingService;
import com.evmero.bot.services.social.PtnService;
import com.evmero.bot.utils.AppPropertiesUtil;
import com.evmero.bot.utils.constants.MessagingPlatform;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscordListener extends ListenerAdapter {
    private static final Logger log = LogManager.getLogger(DiscordListener.class);

    /**
     * Holds a bot identifier, optionally followed by ";" and a channel name.
     */
    private String key;
    private MessagingService messagingService;
    private PtnService ptnService;
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    public DiscordListener(String key, MessagingService messagingService, PtnService ptnService, AppPropertiesUtil appPropertiesUtil) {
        this.key = key;
        this.messagingService = messagingService;
        this.ptnService = ptnService;
        this.appPropertiesUtil = appPropertiesUtil;
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        User author = event.getAuthor();
        Message message = event.getMessage();
        MessageChannel channel = event.getChannel();
        String msg = message.getContentStripped();
        boolean bot = author.isBot();

        // Skips messages when advanced notifications are off, when the author is a bot, or when
        // the text is empty or has no "/". The bot check keeps the listener from answering its own
        // replies.
        if (appPropertiesUtil.isEnableAdvancedNotifications() && !bot && msg.length() > 0 && msg.contains("/")) {
            // The channel filter applies only when the key has a second part, e.g. "abc;trades"
            // accepts messages only from a channel named "trades" (any case). A key with no ";"
            // accepts every channel.
            if (key.split(";").length > 1) {
                String channelName = key.split(";")[1];
                if (!channel.getName().equalsIgnoreCase(channelName)) {
                    return;
                }
            }

            // The settings lookup key is the whole key with every ";" removed, e.g. "abc;trades"
            // becomes "abctrades".
            MessagingBot messagingBot = appPropertiesUtil.getDiscordBots().get(key.replace(";", ""));
            if (messagingBot != null && messagingBot.isCommandsEnabled()) {
                String messageString = ptnService.processCommand(msg, PtnService.ChatService.DISCORD, channel);

                // An empty reply string means there is nothing to post, so no message is sent.
                if (messageString.length() > 0) {
                    messagingService.sendMessageToChannel(MessagingPlatform.DISCORD, messageString, channel);
                }
            }
        }
    }
}
