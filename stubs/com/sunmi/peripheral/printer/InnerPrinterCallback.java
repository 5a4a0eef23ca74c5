// Stand-in for the built-in printer SDK of a POS terminal (a device, not served here): told when
// the printer service binds or unbinds. With this stand-in it is never called, as no device
// printer exists.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
