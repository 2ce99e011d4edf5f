/*
 * Maps one cached entry to a database row: a string value held under a name and key, with an
 * expiration time. The class only carries data through getters and setters, and equality and
 * hashing cover all five fields, id included.
 */
package com.evmero.bot.entities;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Rows live in the evmero schema; the pair of name and ckey must be unique, so a second
 * entry with the same name and key is rejected by the database instead of creating a duplicate.
 */
@Entity
@Table(schema = "evmero", uniqueConstraints = {
        @UniqueConstraint(name = "name_key", columnNames = {"name", "ckey"})
})
public class CacheEntity implements Serializable {

    // No generator is declared, so the caller must set a distinct id before persisting; a new
    // instance starts at 0.
    @Id
    private int id;

    private String name;

    @Column(name = "ckey")
    private String cacheKey;

    // Stored as given; nothing in this class compares it with the current time.
    private LocalDateTime expirationTime;

    // Mapped as a large object column, so the value may be longer than an ordinary string column
    // allows.
    @Lob
    private String value;


    public CacheEntity() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CacheEntity that = (CacheEntity) o;
        return id == that.id && Objects.equals(name, that.name) && Objects.equals(cacheKey, that.cacheKey) && Objects.equals(expirationTime, that.expirationTime) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // The hash changes whenever a setter changes any field, so an instance must not be
        // modified while it sits in a hash-based collection.
        return Objects.hash(id, name, cacheKey, expirationTime, value);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public LocalDateTime getExpirationTime() {
        return expirationTime;
    }

    public String getValue() {
        return value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setExpirationTime(LocalDateTime expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
