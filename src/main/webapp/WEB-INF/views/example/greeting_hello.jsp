<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<!DOCTYPE html>
<html>
<head><title>问候</title></head>
<body>
	<p><spring:escapeBody htmlEscape="true">${command.greeting}</spring:escapeBody></p>
	<p>用户: <spring:escapeBody htmlEscape="true">${command.username}</spring:escapeBody></p>
</body>
</html>
