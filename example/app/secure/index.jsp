<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Protected page</title></head>
<body>
<h1>Protected page</h1>
<p>Signed in as: <%= request.getUserPrincipal() == null ? "nobody" : request.getUserPrincipal().getName() %></p>
<ul>
<% for (String role : new String[] {"user", "admin"}) { %>
<li>in role <%= role %>: <%= request.isUserInRole(role) %></li>
<% } %>
</ul>
</body>
</html>
