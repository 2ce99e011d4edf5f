/*
 * Rate-limits actions, logs and notifications per string key through one shared map in
 * EvmeRoService, where each value is the next time that key may fire. The rate-limit methods are
 * synchronized on the class, so a key's check and update never interleave. Keys share one
 * namespace across all methods. cachedAction, cachedNotification and cachedLog fire at once and
 * then wait; delayedAction waits first and fires once afterwards.
 */
package com.evmero.bot.utils;

import com.evmero.bot.services.EvmeRoService;

import java.time.LocalDateTime;

import org.apache.logging.log4j.Logger;

public class LogUtil {

	/**
	 * With delay 10: at t=0 there is no entry, so 10 is stored and false returned; at t=5 false;
	 * at t=11 the deadline has passed, so it is removed and true returned; a deadline older than
	 * now minus the delay, e.g. 10 first checked at t=25, is treated as stale and replaced by 35.
	 */
	public static synchronized boolean delayedAction(String key, int delayInSecods) {
		LocalDateTime lastDisplayDate = EvmeRoService.getLastDisplayedDate().get(key);

		// a pending timestamp that has just been reached triggers the action once
		if(lastDisplayDate != null && !lastDisplayDate.isBefore(Util.getDateTime().minusSeconds(delayInSecods))) {

			if(lastDisplayDate.isBefore(Util.getDateTime())) {
				EvmeRoService.getLastDisplayedDate().remove(key);
				return true;
			}

			return false;
		}

		EvmeRoService.getLastDisplayedDate().put(key, Util.getDateTime().plusSeconds(delayInSecods));
		return false;
	}

	public static synchronized boolean cachedAction(String key, int delayInSecods) {
		final LocalDateTime lastDisplayDate = EvmeRoService.getLastDisplayedDate().get(key);

		// if no timestamp exists, or it is before the current time
		if (lastDisplayDate == null || lastDisplayDate.isBefore(Util.getDateTime())) {
			// The deadline moves to now plus the delay only when the action fires.
			EvmeRoService.getLastDisplayedDate().put(key, Util.getDateTime().plusSeconds(delayInSecods));
			return true;
		}

		return false;
	}

	public static synchronized boolean cachedNotification(String key, String error, int delayInSecods) {
		final LocalDateTime lastDisplayDate = EvmeRoService.getLastDisplayedDate().get(key);

		// if no timestamp exists, or it is before the current time
		if (lastDisplayDate == null || lastDisplayDate.isBefore(Util.getDateTime())) {
			EvmeRoService.addNotification(error);
			EvmeRoService.getLastDisplayedDate().put(key, Util.getDateTime().plusSeconds(delayInSecods));
			return true;
		}

		return false;
	}

	public static synchronized boolean cachedLog(String key, String error, int delayInMinutes, Logger logger) {
		return cachedLog(key, error, delayInMinutes, logger, false);
	}

	public static synchronized boolean cachedLog(String key, String error, int delayInMinutes, Logger logger, boolean hideMessage) {

		final LocalDateTime lastDisplayDate = EvmeRoService.getLastDisplayedDate().get(key);

		// if no timestamp exists, or it is before the current time
		if (lastDisplayDate == null || lastDisplayDate.isBefore(Util.getDateTime())) {
			if(!hideMessage){
				logger.info(error);
			}
			// The delay is in minutes here, unlike the seconds used by the other methods; a hidden
			// message still advances the deadline.
			EvmeRoService.getLastDisplayedDate().put(key, Util.getDateTime().plusMinutes(delayInMinutes));
			return true;
		}

		return false;
	}

	public static void debugLog(Logger logger, String message, Object... params) {
		// Skips the debug call entirely when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug(message, params);
	}

	public static void debugLog(Logger logger, Throwable e, String message) {
		if (logger.isDebugEnabled())
			logger.debug(message, e);
	}

	public static void debugLog(Logger logger, Throwable e) {
		if (logger.isDebugEnabled())
			logger.debug(e);
	}
	
}
