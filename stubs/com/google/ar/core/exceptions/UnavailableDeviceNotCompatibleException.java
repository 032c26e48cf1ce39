// Stand-in for ARCore (com.google.ar:core): thrown when the device cannot run ARCore.
package com.google.ar.core.exceptions;

public class UnavailableDeviceNotCompatibleException extends Exception {

    public UnavailableDeviceNotCompatibleException() {
        super("ARCore is not supported on this device");
    }
}
