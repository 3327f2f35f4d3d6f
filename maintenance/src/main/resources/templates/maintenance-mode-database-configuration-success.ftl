<!DOCTYPE html>
<html>
<head><title>Maintenance mode</title><meta http-equiv="refresh" content="0; url=/maintenance-mode-workflow"></head>
<body><p><a href="/maintenance-mode-workflow">Continue</a></p></body>
</html>
