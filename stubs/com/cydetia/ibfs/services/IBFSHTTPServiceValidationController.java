package com.cydetia.ibfs.services;

/**
 * Stand-in for the repository HTTP service's hook that validates the values of its requests.
 */
public interface IBFSHTTPServiceValidationController {
}
