/* global helpers of the ibi html pages */ var ibigbl = {};
