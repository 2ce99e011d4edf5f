<!DOCTYPE html>
<html><head><title>License</title></head><body>
<h1><#if resetPassword!false>Reset password<#else>License</#if></h1>
<#if error??><p>${error}</p></#if>
<form method="post">
<input name="license" placeholder="License">
<input type="password" name="password" placeholder="Password">
<input type="password" name="passwordConfirm" placeholder="Confirm password">
<button>Continue</button>
</form>
</body></html>
