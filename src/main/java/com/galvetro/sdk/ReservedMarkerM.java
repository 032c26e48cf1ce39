/*
 * Empty public final class with no fields, methods or constructors declared.
 */
package com.galvetro.sdk;

public final class ReservedMarkerM {
}
