/* library shared by the chart extensions */ var tdgExtensionLib = {};
