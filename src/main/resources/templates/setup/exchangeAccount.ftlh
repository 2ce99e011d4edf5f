<!DOCTYPE html>
<html><head><title>Exchange account</title></head><body>
<h1>Exchange account</h1>
<#if error??><p>${error}</p></#if>
<form method="post">
<select name="selectedExchange">
<#list exchanges![] as exchange><#assign name = exchange.get("name").asString>
<option<#if name == (currentExchange!"")> selected</#if>>${name}</option>
</#list>
</select>
<select name="selectedAccount">
<#list accounts![] as account>
<option<#if account == (currentAccount!"")> selected</#if>>${account}</option>
</#list>
</select>
<label><input type="checkbox" name="testMode" value="true"<#if isTestMode!false> checked</#if>> Test mode</label>
<button>Save</button>
</form>
</body></html>
