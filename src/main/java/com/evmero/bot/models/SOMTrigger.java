/*
 * Serializable, mutable trigger settings: a market name, an enabled flag, numeric entry and exit
 * values with matching formula strings, an enable timestamp and an action. Every field starts with
 * a non-null value and has a plain getter and setter.
 */
package com.evmero.bot.models;

import com.evmero.bot.utils.constants.SOMTriggerAction;

import java.io.Serializable;

public class SOMTrigger implements Serializable {

    private String triggerMarket = "";
    private boolean enabled = false;
    private double entry = 0.0;
    private double exit = 0.0;
    private String entryFormula = "";
    private String exitFormula = "";
    /**
     * Set to 0 by the constructor, which is the same value a long field has by default.
     */
    private long enabledTime;
    /**
     * Defaults to SOMTriggerAction.SOM; setAction accepts null and stores it.
     */
    private SOMTriggerAction action = SOMTriggerAction.SOM;

    public SOMTrigger(){
        enabledTime = 0L;
    }

    public String getTriggerMarket(){
        return this.triggerMarket;
    }

    public boolean isEnabled(){
        return this.enabled;
    }

    public double getEntry(){
        return this.entry;
    }

    public double getExit(){
        return this.exit;
    }

    public String getEntryFormula(){
        return this.entryFormula;
    }

    public String getExitFormula(){
        return this.exitFormula;
    }

    public long getEnabledTime(){
        return this.enabledTime;
    }

    public SOMTriggerAction getAction(){
        return this.action;
    }

    /**
     * Setters do no validation, so a null string or a negative entry is stored as given.
     */
    public void setTriggerMarket(String market){
        this.triggerMarket = market;
    }

    public void setEnabled(boolean value){
        this.enabled = value;
    }

    public void setEntry(double entry){
        this.entry = entry;
    }

    public void setExit(double exit){
        this.exit = exit;
    }

    public void setEntryFormula(String entry){
        this.entryFormula = entry;
    }

    public void setExitFormula(String exit){
        this.exitFormula = exit;
    }

    public void setEnabledTime(long enabledTime){
        this.enabledTime = enabledTime;
    }

    public void setAction(SOMTriggerAction action){
        this.action = action;
    }
}
