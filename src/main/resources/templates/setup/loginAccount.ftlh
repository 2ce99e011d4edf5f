<!DOCTYPE html>
<html><head><title>Log in</title></head><body>
<h1>Log in to your account</h1>
<#if error??><p>${error}</p></#if>
<form method="post">
<input type="email" name="email" placeholder="Email">
<input type="password" name="password" placeholder="Password">
<button>Log in</button>
</form>
<a href="create">Create an account</a>
</body></html>
