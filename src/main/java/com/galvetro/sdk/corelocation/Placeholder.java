/*
 * Declares an empty final class with no members.
 */
package com.galvetro.sdk.corelocation;

public final class Placeholder {
}
