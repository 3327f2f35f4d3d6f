<!DOCTYPE html>
<html>
<head><title>Maintenance mode</title></head>
<body>
<h1>Configuration complete</h1>
<p>The database is ready. Restart the program to start it.</p>
</body>
</html>
