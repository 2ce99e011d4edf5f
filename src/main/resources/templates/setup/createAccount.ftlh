<!DOCTYPE html>
<html><head><title>Create account</title></head><body>
<h1>Create account</h1>
<#if error??><p>${error}</p></#if>
<form method="post">
<input type="email" name="email" placeholder="Email">
<input type="password" name="password" placeholder="Password">
<input type="password" name="passwordConfirm" placeholder="Confirm password">
<button>Create</button>
</form>
<a href="login">Log in to an existing account</a>
</body></html>
