package com.cydetia.ibt;

/**
 * Stand-in for the licence server's list of licensable components.
 */
public enum WFComponent {
    WFEXPRESS, DB2WEBQUERY, WFLICENSE, WFAPPSEDITION, WFINFODIS, INFOASSIST, LEGACYTOOLS, REPORTBROKER, DASHBOARD
}
