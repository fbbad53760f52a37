/* tdg chart library, debuggable source */ var tdgchart = {build: "source"};
