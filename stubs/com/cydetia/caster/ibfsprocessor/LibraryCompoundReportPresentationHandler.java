package com.cydetia.caster.ibfsprocessor;

/**
 * Stand-in for ReportCaster's hook interface that presents compound reports of the library.
 */
public interface LibraryCompoundReportPresentationHandler {
}
