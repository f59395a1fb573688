<html>
<head><title>UAMS change password</title></head>
<body>
<form method="post" action="/uams/app/">
<input type="hidden" name="APP_ID" value="APP1">
User name: <input type="text" name="USERNAME"><br>
Old password: <input type="password" name="PASSWORD"><br>
New password: <input type="password" name="NEW_PASSWORD"><br>
<input type="submit" value="Change">
</form>
</body>
</html>
