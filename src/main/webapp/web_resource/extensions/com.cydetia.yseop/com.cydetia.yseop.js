/* Yseop text generation chart extension */ tdgchart.extensions = (tdgchart.extensions || []).concat("com.cydetia.yseop");
