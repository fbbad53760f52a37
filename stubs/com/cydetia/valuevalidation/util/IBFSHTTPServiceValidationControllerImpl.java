package com.cydetia.valuevalidation.util;

import com.cydetia.ibfs.services.IBFSHTTPServiceValidationController;

/**
 * Stand-in for the validation controller that the repository HTTP service calls to validate
 * its request values; the stand-in service calls on nothing of it.
 */
public class IBFSHTTPServiceValidationControllerImpl implements IBFSHTTPServiceValidationController {
}
