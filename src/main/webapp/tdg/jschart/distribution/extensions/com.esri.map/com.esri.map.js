/* ESRI map chart extension */ tdgchart.extensions = (tdgchart.extensions || []).concat("com.esri.map");
