/* tdg chart library, distribution build */ var tdgchart = {build: "distribution"};
