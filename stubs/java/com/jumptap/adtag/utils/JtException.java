/*
 * Stand-in for the Jumptap SDK, which no registry serves.
 */
package com.jumptap.adtag.utils;

public class JtException extends Exception {
}
