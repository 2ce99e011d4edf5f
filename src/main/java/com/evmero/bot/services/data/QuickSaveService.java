/*
 * Reads and writes QuickSaveEntity rows through CacheRepository and keeps found rows in an
 * in-memory map by key. Saves and deletes go to the repository first and then drop the map entry,
 * so the next read reloads from the database.
 */
package com.evmero.bot.services.data;

import com.evmero.bot.entities.QuickSaveEntity;
import com.evmero.bot.repositories.CacheRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;

@Component
public class QuickSaveService {
    private final CacheRepository cacheRepository;

    private Map<String, QuickSaveEntity> quickSaveEntitiesMap = new ConcurrentHashMap<>();

    @Autowired
    public QuickSaveService(CacheRepository cacheRepository) {
        this.cacheRepository = cacheRepository;
    }

    /**
     * A missing row is ignored. The finally block drops the map entry even when the delete throws
     * some other exception.
     */
    public void deleteData(String dkey) {
        try {
            cacheRepository.deleteById(dkey);
        } catch (EmptyResultDataAccessException e) {
            // Nothing stored under this key, nothing to delete
        } finally {
            quickSaveEntitiesMap.remove(dkey);
        }
    }

    public void saveData(QuickSaveEntity quickSaveEntity) {
        cacheRepository.save(quickSaveEntity);
        // The entry is dropped rather than replaced, so the next lookup reads the stored row.
        quickSaveEntitiesMap.remove(quickSaveEntity.getDkey());
    }

    public QuickSaveEntity findByNameAndKey(String key) {
        if (quickSaveEntitiesMap.containsKey(key)) {
            return quickSaveEntitiesMap.get(key);
        }

        QuickSaveEntity quickSaveEntity = cacheRepository.findByNameAndKey(key);
        // A null result is not cached, so lookups for a missing key query the repository every
        // time.
        if (quickSaveEntity != null) {
            quickSaveEntitiesMap.put(key, quickSaveEntity);
        }

        return quickSaveEntity;
    }

}
