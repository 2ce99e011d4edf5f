/*
 * Holds one persisted trade signal and keeps its options and status diagnostics inside a JSON text
 * column, extraData. The transient extraDataObject caches the parsed form. getLeverage, getCost,
 * getInvalidateSignalLabel and getOrCreateExtraDataObject parse extraData on first use while the
 * cache is null, and setExtraData clears the cache so the next read parses again.
 * recordSignalStatus writes status, reason and time into that JSON and re-serializes extraData.
 * refreshSignalDiagnostics reads them back into the transient signalStatus, signalReason and
 * signalStatusTime fields. The copy constructor yields an unprocessed duplicate marked RECEIVED in
 * memory.
 */
package com.evmero.bot.entities;

import com.google.gson.JsonObject;
import com.evmero.bot.bot.strategy.helper.StrategyReader;
import com.evmero.bot.models.configs.CostConfig;
import com.evmero.bot.utils.Util;
import com.evmero.bot.utils.constants.SignalMode;
import com.evmero.bot.utils.constants.SignalType;
import com.evmero.data.utils.GsonHolder;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Transient;

@Entity
public class TradeSignalEntity {

    /**
     * Status values recorded through recordSignalStatus and compared by isSignalStatus; this class
     * itself assigns only RECEIVED and EXECUTED, the latter as the default when processed is true
     * and the JSON holds no status.
     */
    public static final String STATUS_RECEIVED = "RECEIVED";
    public static final String STATUS_EXECUTED = "EXECUTED";
    public static final String STATUS_EXPIRED = "EXPIRED";
    public static final String STATUS_INVALIDATED = "INVALIDATED";

    @Id
    private String id;
    private String clientName;
    private String currencyPair;
    private double amount;
    private String label;
    private double price;
    private SignalType type;
    private SignalMode mode;
    private long creationTime;
    private long validUntil;
    private boolean processed;
    private boolean serverInformed;
    private String exchange;
    private boolean skipNotification;
    /**
     * JSON text persisted with the signal; the keys read here are leverage, cost,
     * invalidatesignal, signalStatus, signalReason and signalStatusTime.
     */
    private String extraData;
    /**
     * Parsed cache of extraData, not persisted; null means not yet parsed, or a parse in
     * getLeverage, getCost or getInvalidateSignalLabel threw, so the next read tries again.
     */
    @Transient
    private JsonObject extraDataObject;
    /**
     * In-memory mirror of the status stored in extraData; refreshSignalDiagnostics overwrites it
     * from the JSON.
     */
    @Transient
    private String signalStatus;
    @Transient
    private String signalReason;
    @Transient
    private long signalStatusTime;

    public TradeSignalEntity() {
    }

    /**
     * Copies every persisted column except processed, which is reset to false, so the copy is
     * handled as a not yet processed signal.
     */
    public TradeSignalEntity(TradeSignalEntity tradeSignalEntity) {
        this.id = tradeSignalEntity.getId();
        this.clientName = tradeSignalEntity.getClientName();
        this.currencyPair = tradeSignalEntity.getCurrencyPair();
        this.amount = tradeSignalEntity.getAmount();
        this.label = tradeSignalEntity.getLabel();
        this.price = tradeSignalEntity.getPrice();
        this.type = tradeSignalEntity.getType();
        this.mode = tradeSignalEntity.getMode();
        this.creationTime = tradeSignalEntity.getCreationTime();
        this.validUntil = tradeSignalEntity.getValidUntil();
        this.processed = false;
        this.serverInformed = tradeSignalEntity.isServerInformed();
        this.exchange = tradeSignalEntity.getExchange();
        this.skipNotification = tradeSignalEntity.isSkipNotification();
        this.extraData = tradeSignalEntity.getExtraData();
        // This fills extraDataObject from the copied JSON, and the next three assignments replace
        // its status only in memory. extraData still carries any status the source recorded, and a
        // later refreshSignalDiagnostics, for example inside isSignalStatus, reads that status
        // back.
        refreshSignalDiagnostics();
        this.signalStatus = STATUS_RECEIVED;
        this.signalReason = "";
        this.signalStatusTime = 0L;

        // Parses the copied text once more into a fresh object; if this throws, the object built
        // by refreshSignalDiagnostics stays in place.
        try {
            this.extraDataObject = GsonHolder.gson().fromJson(this.extraData, JsonObject.class);
        } catch (Exception ignore) {
        }
    }

    public String getCurrencyPair() {
        // Rebuilds the pair from the base and quote currencies that Util extracts from the stored
        // text; getRawCurrencyPair returns the stored text unchanged.
        return Util.createCurrencyPair(Util.getSignalBaseCurrency(currencyPair), Util.getSignalCurrency(currencyPair));
    }

    /**
     * Returns the leverage key as an int, or 0 when the key is absent or the text fails to parse;
     * for {"leverage":5} it returns 5.
     */
    public int getLeverage() {
        if (extraDataObject == null) {
            try {
                this.extraDataObject = GsonHolder.gson().fromJson(this.extraData, JsonObject.class);
            } catch (Exception ignore) {
                return 0;
            }
        }

        if (extraDataObject != null && extraDataObject.has("leverage")) {
            return extraDataObject.get("leverage").getAsInt();
        }

        return 0;
    }

    /**
     * Builds a CostConfig from the cost key, defaulting to value 0 and non-percentage. A trailing
     * percent sign marks a percentage and is stripped before conversion: "1.5%" gives 1.5 with
     * percentage true, and "0.2" gives 0.2 with percentage false.
     */
    public CostConfig getCost() {
        boolean percentage = false;
        CostConfig cost = new CostConfig(0, percentage, "");
        if (extraDataObject == null) {
            try {
                this.extraDataObject = GsonHolder.gson().fromJson(this.extraData, JsonObject.class);
            } catch (Exception ignore) {
                return cost;
            }
        }
        if (extraDataObject != null && extraDataObject.has("cost")) {
            String signalCost = extraDataObject.get("cost").getAsString();
            if (signalCost != null && signalCost.endsWith("%")) {
                // replace removes every percent sign in the text, not only the trailing one.
                signalCost = signalCost.replace("%", "");
                percentage = true;
            }
            cost = new CostConfig(StrategyReader.convertToDouble(signalCost), percentage, "");
        }
        return cost;
    }

    /**
     * Returns the invalidatesignal key as a string, or null when the key is absent or the JSON
     * fails to parse.
     */
    public String getInvalidateSignalLabel() {
        if (extraDataObject == null) {
            try {
                this.extraDataObject = GsonHolder.gson().fromJson(this.extraData, JsonObject.class);
            } catch (Exception ignore) {
                return null;
            }
        }

        if (extraDataObject != null && extraDataObject.has("invalidatesignal")) {
            return extraDataObject.get("invalidatesignal").getAsString();
        }

        return null;
    }

    /**
     * Loads the status, reason and time from extraData. A missing status falls back to one derived
     * from processed, a missing reason to an empty string and a missing time to 0.
     */
    public void refreshSignalDiagnostics() {
        JsonObject jsonObject = getOrCreateExtraDataObject();
        signalStatus = jsonObject.has("signalStatus") ? jsonObject.get("signalStatus").getAsString() : getDefaultSignalStatus();
        signalReason = jsonObject.has("signalReason") ? jsonObject.get("signalReason").getAsString() : "";
        signalStatusTime = jsonObject.has("signalStatusTime") ? jsonObject.get("signalStatusTime").getAsLong() : 0L;
    }

    /**
     * Stores the status in both the JSON and the transient fields, and re-serializes extraData so
     * the change persists with the entity; the reason is cut to 160 characters and null becomes
     * empty.
     */
    public void recordSignalStatus(String status, String reason, long statusTime) {
        JsonObject jsonObject = getOrCreateExtraDataObject();
        String safeReason = limitReason(reason);
        jsonObject.addProperty("signalStatus", status);
        jsonObject.addProperty("signalReason", safeReason);
        jsonObject.addProperty("signalStatusTime", statusTime);
        extraData = jsonObject.toString();
        signalStatus = status;
        signalReason = safeReason;
        signalStatusTime = statusTime;
    }

    /**
     * Re-reads the JSON first, so a direct change to extraData is seen; the match ignores case, so
     * "executed" matches STATUS_EXECUTED.
     */
    public boolean isSignalStatus(String status) {
        refreshSignalDiagnostics();
        return signalStatus != null && signalStatus.equalsIgnoreCase(status);
    }

    /**
     * A validUntil of 0 or below means the signal never expires; otherwise it expires at that
     * exact time, so validUntil 1000 is expired at currentTime 1000 but not at 999.
     */
    public boolean isExpired(long currentTime) {
        return validUntil > 0 && validUntil <= currentTime;
    }

    private String getDefaultSignalStatus() {
        if (processed) {
            return STATUS_EXECUTED;
        }
        return STATUS_RECEIVED;
    }

    /**
     * Unlike the public readers, this caches an empty JsonObject when parsing throws or yields
     * null, so it never returns null. recordSignalStatus then serializes only that object,
     * replacing the unparsed text.
     */
    private JsonObject getOrCreateExtraDataObject() {
        if (extraDataObject == null) {
            try {
                this.extraDataObject = GsonHolder.gson().fromJson(this.extraData, JsonObject.class);
            } catch (Exception ignore) {
                this.extraDataObject = new JsonObject();
            }
        }

        if (extraDataObject == null) {
            this.extraDataObject = new JsonObject();
        }
        return extraDataObject;
    }

    private String limitReason(String reason) {
        if (reason == null) {
            return "";
        }
        return reason.length() > 160 ? reason.substring(0, 160) : reason;
    }

    public String getRawCurrencyPair() {
        return currencyPair;
    }

    public String getId() {
        return id;
    }

    public String getClientName() {
        return clientName;
    }

    public double getAmount() {
        return amount;
    }

    public String getLabel() {
        return label;
    }

    public double getPrice() {
        return price;
    }

    public SignalType getType() {
        return type;
    }

    public SignalMode getMode() {
        return mode;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public boolean isProcessed() {
        return processed;
    }

    public boolean isServerInformed() {
        return serverInformed;
    }

    public String getExchange() {
        return exchange;
    }

    public boolean isSkipNotification() {
        return skipNotification;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * Returns the cache as is, which stays null until a reader has parsed extraData.
     */
    public JsonObject getExtraDataObject() {
        return extraDataObject;
    }

    public String getSignalStatus() {
        return signalStatus;
    }

    public String getSignalReason() {
        return signalReason;
    }

    public long getSignalStatusTime() {
        return signalStatusTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setCurrencyPair(String currencyPair) {
        this.currencyPair = currencyPair;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setType(SignalType type) {
        this.type = type;
    }

    public void setMode(SignalMode mode) {
        this.mode = mode;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setServerInformed(boolean serverInformed) {
        this.serverInformed = serverInformed;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setSkipNotification(boolean skipNotification) {
        this.skipNotification = skipNotification;
    }

    /**
     * Clearing the cache makes the next reader parse the new text.
     */
    public void setExtraData(String extraData) {
        this.extraData = extraData;
        this.extraDataObject = null;
    }

    /**
     * Replaces only the cache; extraData is rewritten from it only when recordSignalStatus
     * serializes it.
     */
    public void setExtraDataObject(JsonObject extraDataObject) {
        this.extraDataObject = extraDataObject;
    }

    /**
     * Memory only; the next refreshSignalDiagnostics replaces this value with the one in
     * extraData.
     */
    public void setSignalStatus(String signalStatus) {
        this.signalStatus = signalStatus;
    }

    public void setSignalReason(String signalReason) {
        this.signalReason = signalReason;
    }

    public void setSignalStatusTime(long signalStatusTime) {
        this.signalStatusTime = signalStatusTime;
    }
}
