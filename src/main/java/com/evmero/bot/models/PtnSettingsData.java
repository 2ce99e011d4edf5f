/*
 * Plain holder for notification settings, one list per setting for Discord and for Telegram: bot
 * tokens, channel IDs, buy and sell message texts, on/off flags for buy, sell, SOM and error
 * messages and for commands, and error-message filters. Every field is public and also has a
 * getter and a setter, so it can be read or replaced either way. Nothing is initialised, so each
 * list is null until it is set.
 */
package com.evmero.bot.models;

import java.util.List;

public class PtnSettingsData {
	
	/**
	 * Tokens and channel IDs are kept as plain strings, and no format is checked here.
	 */
	public List<String> discordBotToken;
	public List<String> telegramBotToken;
	public List<String> discordChannelID;
	public List<String> telegramChannelID;
	/**
	 * Message texts for each platform, stored as given, with no fallback to the templates in
	 * PtnMessageFormats.
	 */
	public List<String> discordBuyMessage;
	public List<String> telegramBuyMessage;
	public List<String> discordSellMessage;
	public List<String> telegramSellMessage;
	/**
	 * The element type is the wrapper Boolean, so these lists can hold null elements as well as
	 * true and false.
	 */
	public List<Boolean> discordSellMessageEnabled;
	public List<Boolean> telegramSellMessageEnabled;
	public List<Boolean> discordBuyMessageEnabled;
	public List<Boolean> telegramBuyMessageEnabled;
	/**
	 * SOM and error flags are separate lists for each platform, so one platform can be switched
	 * without touching the other.
	 */
	public List<Boolean> telegramSomMessagesEnabled;
	public List<Boolean> discordSomMessagesEnabled;
	public List<Boolean> telegramErrorMessagesEnabled;
	public List<Boolean> discordErrorMessagesEnabled;
	/**
	 * Command toggles, again one list each for Telegram and Discord.
	 */
	public List<Boolean> telegramCommandsEnabled;
	public List<Boolean> discordCommandsEnabled;
	/**
	 * String filters for error messages, one list per platform; how an entry is matched is not
	 * decided in this class.
	 */
	public List<String> telegramErrorMessagesFilter;
	public List<String> discordErrorMessagesFilter;

	/**
	 * Getters return the stored list itself, so a caller that changes it changes this object's
	 * settings.
	 */
	public List<String> getDiscordBotToken() {
		return discordBotToken;
	}

	public List<String> getTelegramBotToken() {
		return telegramBotToken;
	}

	public List<String> getDiscordChannelID() {
		return discordChannelID;
	}

	public List<String> getTelegramChannelID() {
		return telegramChannelID;
	}

	public List<String> getDiscordBuyMessage() {
		return discordBuyMessage;
	}

	public List<String> getTelegramBuyMessage() {
		return telegramBuyMessage;
	}

	public List<String> getDiscordSellMessage() {
		return discordSellMessage;
	}

	public List<String> getTelegramSellMessage() {
		return telegramSellMessage;
	}

	public List<Boolean> getDiscordSellMessageEnabled() {
		return discordSellMessageEnabled;
	}

	public List<Boolean> getTelegramSellMessageEnabled() {
		return telegramSellMessageEnabled;
	}

	public List<Boolean> getDiscordBuyMessageEnabled() {
		return discordBuyMessageEnabled;
	}

	public List<Boolean> getTelegramBuyMessageEnabled() {
		return telegramBuyMessageEnabled;
	}

	public List<Boolean> getTelegramSomMessagesEnabled() {
		return telegramSomMessagesEnabled;
	}

	public List<Boolean> getDiscordSomMessagesEnabled() {
		return discordSomMessagesEnabled;
	}

	public List<Boolean> getTelegramErrorMessagesEnabled() {
		return telegramErrorMessagesEnabled;
	}

	public List<Boolean> getDiscordErrorMessagesEnabled() {
		return discordErrorMessagesEnabled;
	}

	public List<Boolean> getTelegramCommandsEnabled() {
		return telegramCommandsEnabled;
	}

	public List<Boolean> getDiscordCommandsEnabled() {
		return discordCommandsEnabled;
	}

	public List<String> getTelegramErrorMessagesFilter() {
		return telegramErrorMessagesFilter;
	}

	public List<String> getDiscordErrorMessagesFilter() {
		return discordErrorMessagesFilter;
	}

	/**
	 * Setters store the given reference without copying and accept null, which the matching getter
	 * then returns.
	 */
	public void setDiscordBotToken(List<String> discordBotToken) {
		this.discordBotToken = discordBotToken;
	}

	public void setTelegramBotToken(List<String> telegramBotToken) {
		this.telegramBotToken = telegramBotToken;
	}

	public void setDiscordChannelID(List<String> discordChannelID) {
		this.discordChannelID = discordChannelID;
	}

	public void setTelegramChannelID(List<String> telegramChannelID) {
		this.telegramChannelID = telegramChannelID;
	}

	public void setDiscordBuyMessage(List<String> discordBuyMessage) {
		this.discordBuyMessage = discordBuyMessage;
	}

	public void setTelegramBuyMessage(List<String> telegramBuyMessage) {
		this.telegramBuyMessage = telegramBuyMessage;
	}

	public void setDiscordSellMessage(List<String> discordSellMessage) {
		this.discordSellMessage = discordSellMessage;
	}

	public void setTelegramSellMessage(List<String> telegramSellMessage) {
		this.telegramSellMessage = telegramSellMessage;
	}

	public void setDiscordSellMessageEnabled(List<Boolean> discordSellMessageEnabled) {
		this.discordSellMessageEnabled = discordSellMessageEnabled;
	}

	public void setTelegramSellMessageEnabled(List<Boolean> telegramSellMessageEnabled) {
		this.telegramSellMessageEnabled = telegramSellMessageEnabled;
	}

	public void setDiscordBuyMessageEnabled(List<Boolean> discordBuyMessageEnabled) {
		this.discordBuyMessageEnabled = discordBuyMessageEnabled;
	}

	public void setTelegramBuyMessageEnabled(List<Boolean> telegramBuyMessageEnabled) {
		this.telegramBuyMessageEnabled = telegramBuyMessageEnabled;
	}

	public void setTelegramSomMessagesEnabled(List<Boolean> telegramSomMessagesEnabled) {
		this.telegramSomMessagesEnabled = telegramSomMessagesEnabled;
	}

	public void setDiscordSomMessagesEnabled(List<Boolean> discordSomMessagesEnabled) {
		this.discordSomMessagesEnabled = discordSomMessagesEnabled;
	}

	public void setTelegramErrorMessagesEnabled(List<Boolean> telegramErrorMessagesEnabled) {
		this.telegramErrorMessagesEnabled = telegramErrorMessagesEnabled;
	}

	public void setDiscordErrorMessagesEnabled(List<Boolean> discordErrorMessagesEnabled) {
		this.discordErrorMessagesEnabled = discordErrorMessagesEnabled;
	}

	public void setTelegramCommandsEnabled(List<Boolean> telegramCommandsEnabled) {
		this.telegramCommandsEnabled = telegramCommandsEnabled;
	}

	public void setDiscordCommandsEnabled(List<Boolean> discordCommandsEnabled) {
		this.discordCommandsEnabled = discordCommandsEnabled;
	}

	public void setTelegramErrorMessagesFilter(List<String> telegramErrorMessagesFilter) {
		this.telegramErrorMessagesFilter = telegramErrorMessagesFilter;
	}

	public void setDiscordErrorMessagesFilter(List<String> discordErrorMessagesFilter) {
		this.discordErrorMessagesFilter = discordErrorMessagesFilter;
	}
}
