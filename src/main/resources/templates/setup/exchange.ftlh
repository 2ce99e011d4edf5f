<!DOCTYPE html>
<html><head><title>Exchange</title></head><body>
<h1>Exchange</h1>
<#if error??><p>${error}</p></#if>
<form method="post">
<select name="selectedExchange">
<#list exchanges![] as exchange><#assign name = exchange.get("name").asString>
<option<#if name == (currentExchange!"")> selected</#if>>${name}</option>
</#list>
</select>
<input name="apiKey" value="${currentApiKey!}" placeholder="API key">
<input name="apiSecret" value="${currentApiSecret!}" placeholder="API secret">
<input name="passphrase" value="${currentApiPassphrase!}" placeholder="Passphrase">
<input name="account" value="${currentAccount!}" placeholder="Account">
<label><input type="checkbox" name="testNet" value="true"<#if isTestNet!false> checked</#if>> Test net</label>
<label><input type="checkbox" name="testMode" value="true"<#if isTestMode!false> checked</#if>> Test mode</label>
<label><input type="checkbox" name="marginTrading" value="true"<#if isMargin!false> checked</#if>> Margin trading</label>
<button>Save</button>
</form>
</body></html>
