<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Touch application</title></head><body></body></html>
