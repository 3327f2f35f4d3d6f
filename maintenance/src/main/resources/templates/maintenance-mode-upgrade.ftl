<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head><title>Database upgrade</title></head>
<body>
<h1>Database upgrade</h1>
<#list generalMessages as message><p class="error">${message}</p></#list>
<p>The database is at version ${databaseVersion!}; this release needs version ${latestVersion!}.</p>
<form method="post" action="/maintenance-mode-upgrade"><button type="submit">Upgrade</button></form>
</body>
</html>
