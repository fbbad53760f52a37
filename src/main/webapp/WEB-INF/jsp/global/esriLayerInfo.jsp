<%@ page contentType="text/javascript; charset=UTF-8" %>/* the ESRI map extension's layers: none are configured beyond its base maps */
var esriLayerInfo = {"layers": []};
