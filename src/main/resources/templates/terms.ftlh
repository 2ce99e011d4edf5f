<!DOCTYPE html>
<html><head><title>Terms</title></head><body>
<h1>Terms of use</h1>
<#if error??><p>${error}</p></#if>
<form method="post">
<label><input type="checkbox" name="acceptTerms" value="true"> I accept the terms of use</label>
<button>Continue</button>
</form>
</body></html>
