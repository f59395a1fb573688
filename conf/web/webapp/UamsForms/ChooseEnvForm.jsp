<html>
<head><title>UAMS login: choose the environment</title></head>
<body>
<form method="post" action="/uams/app/">
Environment (one of envs= in the address, e.g. LE_Test): <input type="text" name="env"><br>
<input type="submit" value="Choose">
</form>
</body>
</html>
