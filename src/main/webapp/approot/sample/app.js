// sample application script; app.js_closure.gz beside it is its pre-compressed form
function sampleApp() { return "sample"; }
