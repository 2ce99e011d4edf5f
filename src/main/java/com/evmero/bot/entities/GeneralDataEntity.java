/*
 * Plain data holder with a getter and setter for each of its six fields; equality and hashing
 * compare all of them, id included.
 */
package com.evmero.bot.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Holds general settings in the evmero schema under a string id assigned by the caller.
 */
@Entity
@Table(schema = "evmero")
public class GeneralDataEntity implements Serializable {

    @Id
    private String id;
    private String lastVersion;
    private String selectedConfig;
    /**
     * The password fields hold whatever string the caller sets; this class does no hashing or
     * encoding of them.
     */
    private String password;
    private String monitorPassword;
    /**
     * Boxed, so null can mark a row whose migration version was never set, as distinct from 0.
     */
    private Integer migrationVersion;

    public GeneralDataEntity() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GeneralDataEntity that = (GeneralDataEntity) o;
        // Objects.equals lets two null fields match, so two instances that share an id and have
        // every other field null are equal.
        return Objects.equals(id, that.id) && Objects.equals(lastVersion, that.lastVersion) && Objects.equals(selectedConfig, that.selectedConfig) && Objects.equals(password, that.password) && Objects.equals(monitorPassword, that.monitorPassword) && Objects.equals(migrationVersion, that.migrationVersion);
    }

    @Override
    public int hashCode() {
        // Any setter changes the hash, so an instance must not be modified while stored in a
        // hash-based collection.
        return Objects.hash(id, lastVersion, selectedConfig, password, monitorPassword, migrationVersion);
    }

    public String getId() {
        return id;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public String getSelectedConfig() {
        return selectedConfig;
    }

    public String getPassword() {
        return password;
    }

    public String getMonitorPassword() {
        return monitorPassword;
    }

    public Integer getMigrationVersion() {
        return migrationVersion;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public void setSelectedConfig(String selectedConfig) {
        this.selectedConfig = selectedConfig;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMonitorPassword(String monitorPassword) {
        this.monitorPassword = monitorPassword;
    }

    public void setMigrationVersion(Integer migrationVersion) {
        this.migrationVersion = migrationVersion;
    }
}
