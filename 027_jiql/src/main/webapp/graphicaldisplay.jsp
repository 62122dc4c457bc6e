<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Graphical display</title></head><body></body></html>
