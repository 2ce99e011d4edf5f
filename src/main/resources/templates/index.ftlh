<!DOCTYPE html>
<html><head><title>Dashboard</title></head><body>
<h1>Dashboard</h1>
<#if error??><p>${error}</p></#if>
<#if info??><p>${info}</p></#if>
<p>Active config: ${activeConfig!}<#if testMode!false> (test mode)</#if></p>
<p>Profit calculation: ${calcMethod!}</p>
<p>Saved configs: ${(availableConfigs![])?join(", ")}</p>
<p>Public configs: ${(publicConfigs![])?join(", ")}</p>
<p>Signal configs: ${(signalConfigs![])?join(", ")}</p>
<p>Time zones: <select><#list timezones!{} as id, zone><option value="${id}">${zone}</option></#list></select></p>
<p>Data:
<#list ["sales", "buys", "funding", "signals", "position/count", "pairs", "dca", "pending", "pbl", "watchmode", "dust", "reserved", "reversal",
  "notification", "heartbeats", "misc", "stats", "properties", "exchanges", "timezones", "configs", "config/property/list"] as data>
<a href="${baseUrl!}/api/v2/data/${data}">${data}</a>
</#list>
<a href="${baseUrl!}/api/v2/errors/log">log</a>
</p>
<p><a href="${baseUrl!}/setup/config">Config</a> <a href="${baseUrl!}/user/my-account">Account</a>
<a href="${baseUrl!}/login/changePassword">Change password</a> <a href="${baseUrl!}/logout">Logout</a></p>
</body></html>
