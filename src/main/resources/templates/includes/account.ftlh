<!DOCTYPE html>
<html><head><title>Account</title></head><body>
<h1>Account</h1>
<#if success??><p>${success}</p></#if>
<form id="settings">
<#list settings!{} as name, value>
<label>${name} <input name="${name}" value="${value!}"></label><br>
</#list>
<button>Save</button>
</form>
<script>
// The handler reads a JSON body; only changed fields are sent.
document.getElementById("settings").onsubmit = function (e) {
  e.preventDefault();
  var data = {};
  for (var i of this.elements) if (i.name && i.value != i.defaultValue) data[i.name] = i.value;
  fetch("", {method: "POST", headers: {"Content-Type": "application/json"}, body: JSON.stringify(data)})
    .then(r => r.redirected ? location.href = r.url : r.text().then(t => { document.open(); document.write(t); document.close(); }));
};
</script>
</body></html>
