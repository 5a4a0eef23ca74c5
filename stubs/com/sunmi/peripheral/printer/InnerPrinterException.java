// Stand-in for the built-in printer SDK of a POS terminal (a device, not served here): the error
// the SDK raises when its printer service cannot be bound.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
