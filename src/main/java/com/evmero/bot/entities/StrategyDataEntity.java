/*
 * Persistent record of one strategy condition and its live readings: a type and display name,
 * entry and current values, a decimal precision, candle options and result flags. The main
 * constructor derives the decimal precision and the strategy flag from a TradeStrategy, and a copy
 * constructor duplicates an instance through its getters. Entry and current values start as NaN
 * until set, and fixFields turns any leftover NaN into 0.0. Most numeric getters pass their value
 * through DoubleUtil.fixDoubleValue, while getRawCurrentValue does not. Fields marked @Transient,
 * among them tradeStrategy, are not stored, so an instance read back from the database has them at
 * their Java defaults.
 */
package com.evmero.bot.entities;

import com.evmero.bot.utils.DoubleUtil;
import com.evmero.bot.utils.constants.StrategyType;
import com.evmero.bot.utils.constants.TradeStrategy;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

@Entity
public class StrategyDataEntity implements Serializable
{
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;

	@Enumerated(EnumType.STRING)
	private StrategyType type;
	private String name;
	private String letter;
	private String formula;
	/**
	 * NaN marks a value not yet set; equals uses Double.compare, so two unset values count as
	 * equal, and fixFields replaces it with 0.0.
	 */
	private double entryValue = Double.NaN;
	private double entryValueLimit;
	private double currentValue = Double.NaN;
	private double currentValuePercentage;
	private int decimals;
	/**
	 * Holds the text "false" until setExtraInfo overwrites it; getDDData falls back to it when
	 * extraInfo is null, and equals and hashCode include it.
	 */
	private String positive = Boolean.toString(false);

	/**
	 * Declared as a non-null bigint column with a database default of 0.
	 */
	@Column(nullable = false, columnDefinition = "bigint default 0")
	private long orphanedDate;

	private boolean onlyClosedCandles;
	private boolean heikinAshiCandles;
	/**
	 * See setOffset: the stored value already includes the extra step added for closed candles.
	 */
	private int offset;

	@Transient
	private TradeStrategy tradeStrategy;

	@Transient
	private String tradeStrategyName;

	@Transient
	private boolean error;

	@Transient
	private boolean trailing;

	/**
	 * Set by the main constructor for any TradeStrategy other than the placeholder constants,
	 * carried over by the copy constructor, or changed through setStrategy.
	 */
	private boolean strategy;
	private boolean strategyResult;
	private String extraInfo;
	private boolean mainStrategy;
	private double triggerValue;

	public StrategyDataEntity()
	{
		// default constructor
	}

	/**
	 * With a null tradeStrategy nothing below runs: strategy stays false, decimals stays 0 and
	 * tradeStrategyName stays null, which getTradeStrategyName then reports as "".
	 */
	public StrategyDataEntity(StrategyType type, String name, TradeStrategy tradeStrategy)
	{
		this.type = type;
		this.name = name;
		this.tradeStrategy = tradeStrategy;

		if (tradeStrategy != null)
		{
			strategy = true;
			// Chooses the display precision: MACD gives 9, RSI gives 2, FUNDINGRATE gives 4, and
			// any constant not listed falls through to the default of 8.
			switch (tradeStrategy)
			{
				case SQUEEZEMOMENTUM:
				case RANGEFILTER:
					decimals = 0;
					break;
				case RSI:
				case HOLDINGTIME:
				case TIMEOFDAY:
				case WAITXCANDLES:
				case STOCH:
				case KDJ:
				case HIGHBB:
				case BBWIDTH:
				case LOWBB:
				case STOCHRSICROSS:
				case PROFITPERCENTAGE:
				case GAIN:
				case EQGAIN:
				case CHANGEPERCENTAGE:
				case LOWESTPERCENTAGE:
				case HIGHESTPERCENTAGE:
				case EMAGAIN:
				case SMAGAIN:
				case DEMAGAIN:
				case HMAGAIN:
				case BTCDOMINANCE:
				case REVERSALGAIN:
				case EMASPREAD:
				case SMASPREAD:
				case DEMASPREAD:
				case HMASPREAD:
				case EMACROSS:
				case SMACROSS:
				case DEMACROSS:
				case HMACROSS:
				case TEMAGAIN:
				case TEMASPREAD:
				case TEMACROSS:
				case WMAGAIN:
				case WMASPREAD:
				case WMACROSS:
				case VWMAGAIN:
				case VWMASPREAD:
				case VWMACROSS:
				case SMMAGAIN:
				case SMMASPREAD:
				case SMMACROSS:
				case MFI:
				case ADX:
				case CCI:
				case SMALINE:
				case EMALINE:
				case DEMALINE:
				case HMALINE:
				case TEMALINE:
				case WMALINE:
				case VWMALINE:
				case SMMALINE:
				case VOLUMEOSCILLATOR:
					decimals = 2;
					break;
				case MACD:
					decimals = 9;
					break;
				case STOCHRSIK:
				case STOCHRSID:
					decimals = 5;
					break;
				case VWAPPERCENTAGE:
				case MVWAPPERCENTAGE:
				case ATRPERCENTAGE:
				case OBV:
					decimals = 3;
					break;
				// These placeholder constants clear the strategy flag and leave decimals at 0.
				case UNKNOWN:
				case NOTSPECIFIED:
				case INCORRECT:
				case DISABLED:
					strategy = false;
					break;
				case MACDPERCENTAGE:
				case FUNDINGRATE:
					decimals = 4;
					break;
				default:
					decimals = 8;
					break;
			}

			tradeStrategyName = tradeStrategy.name();
		}
	}

	public StrategyDataEntity(StrategyType type, String name)
	{
		this(type, name, null);
	}

	/**
	 * Values are read through getters, so entryValue, entryValueLimit, currentValue and
	 * currentValuePercentage arrive already passed through DoubleUtil.fixDoubleValue, and a null
	 * tradeStrategyName arrives as "". id, positive and trailing are not copied and keep their
	 * defaults (0, "false", false).
	 */
	public StrategyDataEntity(StrategyDataEntity strategyDataEntity)
	{
		this.type = strategyDataEntity.getType();
		this.name = strategyDataEntity.getName();
		this.tradeStrategy = strategyDataEntity.getTradeStrategy();
		this.tradeStrategyName = strategyDataEntity.getTradeStrategyName();
		this.entryValue = strategyDataEntity.getEntryValue();
		this.entryValueLimit = strategyDataEntity.getEntryValueLimit();
		this.currentValue = strategyDataEntity.getCurrentValue();
		this.currentValuePercentage = strategyDataEntity.getCurrentValuePercentage();
		this.decimals = strategyDataEntity.getDecimals();
		this.onlyClosedCandles = strategyDataEntity.isOnlyClosedCandles();
		this.heikinAshiCandles = strategyDataEntity.isHeikinAshiCandles();
		this.strategy = strategyDataEntity.isStrategy();
		this.error = strategyDataEntity.isError();
		this.formula = strategyDataEntity.getFormula();
		this.strategyResult = strategyDataEntity.isStrategyResult();
		this.extraInfo = strategyDataEntity.getExtraInfo();
		this.mainStrategy = strategyDataEntity.isMainStrategy();
		this.orphanedDate = strategyDataEntity.getOrphanedDate();
		this.offset = strategyDataEntity.getOffset();
		this.letter = strategyDataEntity.getLetter();
	}

	public StrategyType getType()
	{
		return type;
	}

	public void setType(StrategyType type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * The stored field may still be NaN; the raw value goes through DoubleUtil.fixDoubleValue on
	 * every read.
	 */
	public double getEntryValue()
	{
		return DoubleUtil.fixDoubleValue(entryValue);
	}

	public void setEntryValue(double entryValue)
	{
		this.entryValue = entryValue;
	}

	public double getEntryValueLimit()
	{
		return DoubleUtil.fixDoubleValue(entryValueLimit);
	}

	/**
	 * Unlike entryValue and currentValue, this value is passed through fixDoubleValue on write as
	 * well as on read.
	 */
	public void setEntryValueLimit(double entryValueLimit)
	{
		this.entryValueLimit = DoubleUtil.fixDoubleValue(entryValueLimit);
	}

	public double getCurrentValue()
	{
		return DoubleUtil.fixDoubleValue(currentValue);
	}

	/**
	 * Returns the stored value untouched, NaN included, for callers that must tell an unset value
	 * from a set one.
	 */
	public double getRawCurrentValue()
	{
		return currentValue;
	}

	public void setCurrentValue(double currentValue)
	{
		this.currentValue = currentValue;
	}

	public double getCurrentValuePercentage()
	{
		return DoubleUtil.fixDoubleValue(currentValuePercentage);
	}

	public void setCurrentValuePercentage(double currentValuePercentage)
	{
		this.currentValuePercentage = DoubleUtil.fixDoubleValue(currentValuePercentage);
	}

	public String getFormula()
	{
		return formula;
	}

	public void setFormula(String formula)
	{
		this.formula = formula;
	}

	public int getDecimals()
	{
		return decimals;
	}

	public void setDecimals(int decimals)
	{
		this.decimals = decimals;
	}

	public int getId()
	{
		return id;
	}

	public long getOrphanedDate()
	{
		return orphanedDate;
	}

	public void setOrphanedDate(long orphanedDate)
	{
		this.orphanedDate = orphanedDate;
	}

	public String getTradeStrategyName()
	{
		return tradeStrategyName == null ? "" : tradeStrategyName;
	}

	public TradeStrategy getTradeStrategy()
	{
		return tradeStrategy;
	}

	/**
	 * Keeps the part after the first colon, trimmed: "Buy: RSI 14" gives "RSI 14" and "A:B:C"
	 * gives "B". When split yields fewer than two parts, the whole name is trimmed instead; split
	 * drops trailing empty strings, so "abc:" gives one part and is returned as "abc:".
	 */
	public String getProcessedName()
	{
		if (name == null)
		{
			return "";
		}
		else if (name.contains(":") && name.split(":").length >= 2)
		{
			return name.split(":")[1].trim();
		}
		else
		{
			return name.trim();
		}
	}

	public boolean isOnlyClosedCandles()
	{
		return onlyClosedCandles;
	}

	public void setOnlyClosedCandles(boolean onlyClosedCandles)
	{
		this.onlyClosedCandles = onlyClosedCandles;
	}

	public boolean isHeikinAshiCandles()
	{
		return heikinAshiCandles;
	}

	public void setHeikinAshiCandles(boolean heikinAshiCandles)
	{
		this.heikinAshiCandles = heikinAshiCandles;
	}

	public int getOffset()
	{
		return offset;
	}

	/**
	 * The increment depends on the current onlyClosedCandles, so setOnlyClosedCandles must run
	 * first; with it true, setOffset(3) stores 4. Passing getOffset() back in adds the step a
	 * second time.
	 */
	public void setOffset(int offset)
	{
		this.offset = offset;
		if (onlyClosedCandles)
		{
			this.offset++;
		}
	}

	public boolean isError()
	{
		return error;
	}

	public void setError(boolean error)
	{
		this.error = error;
	}

	public String getExtraInfo()
	{
		return extraInfo;
	}

	/**
	 * Falls back to positive only when extraInfo is null; since setExtraInfo writes both fields,
	 * positive holds its initial "false" only until the first call to it.
	 */
	public String getDDData()
	{
		return extraInfo == null ? positive : extraInfo;
	}

	public void setExtraInfo(String extraInfo)
	{
		this.extraInfo = extraInfo;
		// Keeps positive in step with extraInfo, which changes what equals and hashCode see.
		this.positive = extraInfo;
	}

	public String getLetter()
	{
		return letter;
	}

	public void setLetter(String letter)
	{
		this.letter = letter;
	}

	/**
	 * Compares the stored id, type, name, positive, decimals and the four raw double fields;
	 * transient fields, the other flags, formula, letter and the candle options are ignored.
	 * hashCode uses the same fields.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}
		StrategyDataEntity that = (StrategyDataEntity) o;
		return id == that.id && Double.compare(that.entryValue, entryValue) == 0 && Double.compare(that.entryValueLimit, entryValueLimit) == 0
				&& Double.compare(that.currentValue, currentValue) == 0
				&& Double.compare(that.currentValuePercentage, currentValuePercentage) == 0 && decimals == that.decimals && type == that.type
				&& Objects.equals(name, that.name) && Objects.equals(positive, that.positive);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id, type, name, entryValue, entryValueLimit, currentValue, currentValuePercentage, decimals, positive);
	}

	public boolean isStrategyResult()
	{
		return strategyResult;
	}

	public void setStrategyResult(boolean strategyResult)
	{
		this.strategyResult = strategyResult;
	}

	public boolean isStrategy()
	{
		return strategy;
	}

	public void setStrategy(boolean strategy)
	{
		this.strategy = strategy;
	}

	public boolean isMainStrategy()
	{
		return mainStrategy;
	}

	public void setMainStrategy(boolean mainStrategy)
	{
		this.mainStrategy = mainStrategy;
	}

	public boolean isTrailing()
	{
		return trailing;
	}

	public void setTrailing(boolean trailing)
	{
		this.trailing = trailing;
	}

	/**
	 * Only entryValue and currentValue start as NaN, so only they are reset to 0.0; call this
	 * before relying on plain numeric values.
	 */
	public void fixFields()
	{
		if (Double.isNaN(entryValue))
		{
			entryValue = 0.0;
		}
		if (Double.isNaN(currentValue))
		{
			currentValue = 0.0;
		}
	}
}
