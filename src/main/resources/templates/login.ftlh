<!DOCTYPE html>
<html><head><title>Login</title></head><body>
<h1>Login</h1>
<#if error??><p>${error}</p></#if>
<form method="post">
<input type="password" name="password" placeholder="Password">
<button>Login</button>
</form>
<a href="login/forgotPassword">Forgot password</a>
</body></html>
