<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html>
<head><title>TED</title></head>
<body>
<h1>TED - text editor</h1>
<textarea id="wf_ace_editor" rows="30" cols="100"></textarea>
</body>
</html>
