/*
 * Holds the settings of one messaging bot: its token and chat id, the buy and sell message texts,
 * an error-message filter and four on/off switches, all exposed through getters and setters.
 */
package com.evmero.bot.models;

public class MessagingBot {
    private String token;
    private String chatId;
    /**
     * Both message texts stay null until their setters run, so readers must handle a missing text.
     */
    private String sellMessage;
    private String buyMessage;
    private String errorMessagesFilter;
    private boolean buyMessageEnabled;
    private boolean sellMessageEnabled;
    private boolean errorMessagesEnabled;
    private boolean commandsEnabled;

    /**
     * Only the token and chat id are required. Buy and sell messages start enabled, error messages
     * and commands start disabled through the boolean defaults, and the filter starts as an empty
     * string rather than null.
     */
    public MessagingBot(String token, String chatId) {
        this.token = token;
        this.chatId = chatId;
        this.buyMessageEnabled = true;
        this.sellMessageEnabled = true;
        this.errorMessagesFilter = "";
    }

    public String getToken() {
        return token;
    }

    public String getChatId() {
        return chatId;
    }

    public String getSellMessage() {
        return sellMessage;
    }

    public String getBuyMessage() {
        return buyMessage;
    }

    public String getErrorMessagesFilter() {
        return errorMessagesFilter;
    }

    public boolean isBuyMessageEnabled() {
        return buyMessageEnabled;
    }

    public boolean isSellMessageEnabled() {
        return sellMessageEnabled;
    }

    public boolean isErrorMessagesEnabled() {
        return errorMessagesEnabled;
    }

    public boolean isCommandsEnabled() {
        return commandsEnabled;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setSellMessage(String sellMessage) {
        this.sellMessage = sellMessage;
    }

    public void setBuyMessage(String buyMessage) {
        this.buyMessage = buyMessage;
    }

    /**
     * A null passed here replaces the non-null default that the constructor set.
     */
    public void setErrorMessagesFilter(String errorMessagesFilter) {
        this.errorMessagesFilter = errorMessagesFilter;
    }

    public void setBuyMessageEnabled(boolean buyMessageEnabled) {
        this.buyMessageEnabled = buyMessageEnabled;
    }

    public void setSellMessageEnabled(boolean sellMessageEnabled) {
        this.sellMessageEnabled = sellMessageEnabled;
    }

    public void setErrorMessagesEnabled(boolean errorMessagesEnabled) {
        this.errorMessagesEnabled = errorMessagesEnabled;
    }

    public void setCommandsEnabled(boolean commandsEnabled) {
        this.commandsEnabled = commandsEnabled;
    }
}
