/*
 * Subclasses IBIGenInfo with no members of its own, under this package.
 */
package com.cydetia.webutil;

import ibi.gen.IBIGenInfo;

@SuppressWarnings("ucd")
public class GenInfo extends IBIGenInfo {

}
