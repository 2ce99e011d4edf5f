/*
 * JPA entity that keeps one string value per string key. dkey is the primary key, so each key has
 * at most one stored row.
 */
package com.evmero.bot.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A string value stored under a string key (table quick_save_entity).
 */
@Entity
public class QuickSaveEntity implements Serializable {

    /**
     * There is no generation strategy, so the caller must set dkey before the entity is persisted.
     */
    @Id
    private String dkey;
    private String value;

    public QuickSaveEntity() {
    }

    public String getDkey() {
        return dkey;
    }

    public String getValue() {
        return value;
    }

    public void setDkey(String dkey) {
        this.dkey = dkey;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
