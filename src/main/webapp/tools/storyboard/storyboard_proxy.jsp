<%@ page import="java.io.InputStream,java.net.HttpURLConnection,java.net.URL" %><%--
  Fetches the resource at the parameter url (a map tile that GetTileServlet forwards here)
  and sends it back with its status and content type.
--%><%
    String target = request.getParameter("url");
    if (target == null || !(target.startsWith("http://") || target.startsWith("https://"))) {
        response.sendError(404);
        return;
    }
    HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
    int status = c.getResponseCode();
    if (status >= 400) {
        response.sendError(status);
        return;
    }
    response.setStatus(status);
    response.setContentType(c.getContentType());
    try (InputStream in = c.getInputStream()) {
        in.transferTo(response.getOutputStream());
    }
%>