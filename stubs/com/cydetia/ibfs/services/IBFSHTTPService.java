package com.cydetia.ibfs.services;

/**
 * Stand-in for the repository service's HTTP entry; it keeps the validation controller
 * that the context listener sets.
 */
public final class IBFSHTTPService {
    private static volatile IBFSHTTPServiceValidationController validationController;

    private IBFSHTTPService() {
    }

    public static void setValidationController(IBFSHTTPServiceValidationController controller) {
        validationController = controller;
    }

    public static IBFSHTTPServiceValidationController getValidationController() {
        return validationController;
    }
}
