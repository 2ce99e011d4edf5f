/*
 * Backs up the application's database, first five minutes after startup and then five minutes
 * after each run ends. It passes "backup" and 20 to the backup helper, and skips the run while
 * trading is blocked.
 */
package com.evmero.bot.schedules;

import com.evmero.bot.Application;
import com.evmero.bot.services.EvmeRoService;
import com.evmero.bot.utils.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class BackupScheduledTasks {

	private final static Logger log = LogManager.getLogger(BackupScheduledTasks.class);

	@Scheduled(initialDelay = 300 * 1000, fixedDelay = 300 * 1000)
	public void fetchData() {
		// A blocked state skips only this run; the next one still fires after the fixed delay.
		if (EvmeRoService.isTradingBlocked()) {
			return;
		}
		Util.backupDatabase(Application.getDbName(), "backup", 20);
	}

}
