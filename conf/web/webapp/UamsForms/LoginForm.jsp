<html>
<head><title>UAMS login</title></head>
<body>
<form method="post" action="/uams/app/">
User name: <input type="text" name="USERNAME"><br>
Password: <input type="password" name="PASSWORD"><br>
<input type="submit" value="Login">
</form>
</body>
</html>
