<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Sign-in failed</title></head>
<body>
<h1>Sign-in failed</h1>
<p>The sign-in could not be completed. <a href="<%= request.getContextPath() %>/">Back to the public page</a></p>
</body>
</html>
