<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head><title>Database configuration</title></head>
<body>
<h1>Database configuration</h1>
<p>Configuration file: ${database.configurationFile!}</p>
<#list generalMessages as message><p class="error">${message}</p></#list>
<form method="post" action="/maintenance-mode-database-configuration">
  <#macro field name label value type="text">
    <p><label>${label} <input type="${type}" name="${name}" value="${value}"></label>
    <#list fieldMessages[name]![] as message><span class="error">${message}</span></#list></p>
  </#macro>
  <p><label>Database type <select name="database.dbType">
    <option value="postgresql" <#if (database.dbType!"") == "postgresql">selected</#if>>PostgreSQL</option>
    <option value="mysql" <#if (database.dbType!"") == "mysql">selected</#if>>MySQL</option>
  </select></label>
    <#list fieldMessages["database.dbType"]![] as message><span class="error">${message}</span></#list></p>
  <@field name="database.host" label="Host" value=database.host!"localhost"/>
  <@field name="database.port" label="Port" value=(database.port?c)!""/>
  <@field name="database.database" label="Database" value=database.database!""/>
  <@field name="database.username" label="Username" value=database.username!""/>
  <@field name="database.password" label="Password" value=database.password!""/>
  <p><label><input type="checkbox" name="database.ssl" value="true" <#if database.ssl>checked</#if>> Use SSL (MySQL)</label></p>
  <h2>Superuser (to create the database and its user)</h2>
  <@field name="rootUsername" label="Username" value=rootUsername!""/>
  <@field name="rootPassword" label="Password" value=rootPassword!"" type="password"/>
  <p><button type="submit">Submit</button></p>
</form>
</body>
</html>
