/* stand-in for the jQuery library, which this checkout does not ship */ var jQuery = {fn: {jquery: "stand-in"}};
