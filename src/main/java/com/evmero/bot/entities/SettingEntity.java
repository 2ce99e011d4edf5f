/*
 * Maps one setting row: the name is the primary key, the value is text of up to 1280 characters,
 * and the type is stored as its enum constant name.
 */
package com.evmero.bot.entities;

import com.evmero.bot.utils.constants.SettingName;
import com.evmero.bot.utils.constants.SettingType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One stored setting, keyed by its name, in the evmero schema.
 */
@Entity
@Table(schema = "evmero")
public class SettingEntity implements Serializable {
	@Id
	private String name;
	@Column(length = 1280)
	private String value;

	@Enumerated(EnumType.STRING)
	private SettingType type;

	/**
	 * Stores the enum constant's name, so setNameByString with the same text addresses the same
	 * row. That method also accepts names SettingName does not define.
	 */
	public void setName(SettingName settingName) {
		this.name = settingName.name();
	}

	public void setNameByString(String settingName) {
		this.name = settingName;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public SettingType getType() {
		return type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setType(SettingType type) {
		this.type = type;
	}
}
