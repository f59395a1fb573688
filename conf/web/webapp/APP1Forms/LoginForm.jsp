<html>
<head><title>UAMS login: APP1</title></head>
<body>
<form method="post" action="/uams/app/">
<input type="hidden" name="APP_ID" value="APP1">
User name: <input type="text" name="USERNAME"><br>
Password: <input type="password" name="PASSWORD"><br>
<input type="submit" value="Login">
</form>
</body>
</html>
