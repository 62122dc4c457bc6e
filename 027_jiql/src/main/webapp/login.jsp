<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Queue agent</title></head>
<body>
<p>${param.failMessage}</p>
<p><a href="home">Applications</a></p>
</body></html>
