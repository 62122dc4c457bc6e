<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Queue agent</title></head>
<body>
<ul><c:forEach var="app" items="${model.applications}"><li><a href="${app.url}">${app.name}</a></li></c:forEach></ul>
<p>${model.version} ${model.licensee}</p>
</body></html>
