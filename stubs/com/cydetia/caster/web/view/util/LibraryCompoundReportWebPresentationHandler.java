package com.cydetia.caster.web.view.util;

import com.cydetia.caster.ibfsprocessor.LibraryCompoundReportPresentationHandler;

/**
 * Stand-in for ReportCaster's web presentation of compound reports of the library.
 */
public class LibraryCompoundReportWebPresentationHandler implements LibraryCompoundReportPresentationHandler {
}
