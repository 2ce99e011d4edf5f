<!DOCTYPE html>
<html><head><title>Config</title></head><body>
<h1>Config</h1>
<#if error??><p>${error}</p></#if>
<p>Selected config: ${selectedConfig!}</p>
<form method="post">
<input type="hidden" name="tab" value="publicConfig">
<select name="publicConfig">
<#list (selectConfig![]) + (signalConfigs![]) + (publicConfigs![]) as config><option>${config}</option></#list>
</select>
<input name="publicConfigName" placeholder="Name for your copy">
<button>Use public config</button>
</form>
<form method="post">
<input type="hidden" name="tab" value="savedConfig">
<select name="existingConfig">
<#list availableConfigs![] as config><option>${config}</option></#list>
</select>
<button>Use saved config</button>
<button name="btn-back">Back</button>
</form>
</body></html>
