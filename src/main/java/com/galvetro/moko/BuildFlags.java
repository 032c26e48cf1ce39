/*
 * Holds the DEBUG switch, which is set to false here.
 */
package com.galvetro.moko;

public class BuildFlags {
    public static final boolean DEBUG = false;
}
