<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Help</title></head><body><p>${param.reason}</p></body></html>
