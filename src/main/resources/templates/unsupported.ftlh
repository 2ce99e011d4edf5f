<!DOCTYPE html>
<html><head><title>Unsupported browser</title></head><body>
<h1>Unsupported browser</h1>
<p>This browser is not supported, please use another one.</p>
<p>${guiVersion!}</p>
</body></html>
