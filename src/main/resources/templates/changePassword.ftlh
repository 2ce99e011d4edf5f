<!DOCTYPE html>
<html><head><title>Change password</title></head><body>
<h1>Change password</h1>
<form method="post">
<input type="password" name="passwordOld" placeholder="Old password">
<input type="password" name="password" placeholder="New password">
<input type="password" name="passwordConfirm" placeholder="Confirm password">
<button name="saveAdmin">Change Password for Admin</button>
</form>
<form method="post">
<input type="password" name="password" placeholder="New password">
<input type="password" name="passwordConfirm" placeholder="Confirm password">
<button name="saveMonitor">${buttonLabelMonitor!"Set Password for Monitor"}</button>
</form>
</body></html>
