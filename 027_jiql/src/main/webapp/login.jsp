<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The agent's form login (shiro.ini: authc): the fields username and password, posted to this page; a failure comes
     back as failMessage, a text key of /lang (jiqlMessages) or the realm's message. --%>
<html><head><title>Queue agent</title><script src="lang"></script></head>
<body>
<form method="post" action="login.jsp">
<p><label>User name <input type="text" name="username"></label></p>
<p><label>Password <input type="password" name="password"></label></p>
<p><input type="submit" value="Log in"></p>
</form>
<p id="failMessage"><c:out value="${empty failMessage ? param.failMessage : failMessage}"/></p>
<script>
var fail = document.getElementById("failMessage"), text = module_language[fail.textContent.split(":")[0]];
if (text) fail.textContent = text;
</script>
<p><a href="home">Applications</a></p>
</body></html>
