package com.cydetia.caster.ibfsprocessor;

/**
 * Stand-in for ReportCaster's compound-report presentation: it keeps the handler that the
 * context listener sets.
 */
public final class LibraryCompoundReportPresentation {
    private static volatile LibraryCompoundReportPresentationHandler handler;

    private LibraryCompoundReportPresentation() {
    }

    public static void setHandler(LibraryCompoundReportPresentationHandler presentationHandler) {
        handler = presentationHandler;
    }

    public static LibraryCompoundReportPresentationHandler getHandler() {
        return handler;
    }
}
