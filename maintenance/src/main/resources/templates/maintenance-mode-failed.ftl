<!DOCTYPE html>
<html>
<head><title>Maintenance mode</title></head>
<body>
<h1>Configuration failed</h1>
<p>The configuration at start did not complete. The log tells why; correct the configuration and restart.</p>
</body>
</html>
