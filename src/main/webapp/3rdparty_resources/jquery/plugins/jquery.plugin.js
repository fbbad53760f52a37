/* stand-in for a jQuery plugin, which this checkout does not ship */ jQuery.fn.plugin = {};
