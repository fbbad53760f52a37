function ibxSample() { return "ibx sample"; }
