/*
 * Handles exceptions in one place: optimistic-locking failures are dropped, lock-acquisition
 * failures are logged briefly at info level, and anything else is logged as an error unless the
 * bot is stopping.
 */
package com.evmero.bot.utils;

import com.evmero.bot.services.EvmeRoService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

public class ExceptionsUtil {
	
	private static final Logger log = LogManager.getLogger(ExceptionsUtil.class);
	
	public static void handleGlobalExceptions(Exception e) {
		
		if (e instanceof ObjectOptimisticLockingFailureException) {
			// ignore
			return;
		}
		
		if (e instanceof CannotAcquireLockException) {
			// log only the message of the deepest cause that has one

			String errorMessage = e.getMessage();

			Throwable cause = e;
			while (cause.getCause() != null) {
				cause = cause.getCause();
				if (cause.getMessage() != null) {
					errorMessage = cause.getMessage();
				}
			}

			log.info(errorMessage);
			log.debug(e);
			return;
		}
		
		if (!EvmeRoService.isStoppingBot()) {

			log.error("An error occured", e);
			log.error(ExceptionUtils.getStackTrace(e));
			
			if (e instanceof java.lang.NullPointerException) {
			}
			
		}
	}
}
