/*
 * Loads and saves the general data entity, which holds values such as the migration version read
 * by DatabaseMigrationService, by passing each call straight to its repository.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.GeneralDataEntity;
import com.evmero.bot.repositories.GeneralDataRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GeneralDataService
{
	private final GeneralDataRepository generalDataRepository;

	@Autowired
	public GeneralDataService(final GeneralDataRepository generalDataRepository)
	{
		this.generalDataRepository = generalDataRepository;
	}

	public void saveGeneralData(final GeneralDataEntity generalDataEntity)
	{
		this.generalDataRepository.save(generalDataEntity);
	}

	public GeneralDataEntity getGeneralData(final String id)
    {
        // Returns null rather than an Optional when no row has this id, so callers must check for
        // null.
        return this.generalDataRepository.findById(id).orElse(null);
    }
}
