package com.cydetia.ibfs.services;

/**
 * Stand-in for the repository service's placeholder response, handed where a response is
 * wanted and none is written to. Nothing calls on it.
 */
public class DummyHttpServletResponse {
}
