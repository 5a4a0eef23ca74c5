// Stand-in for the built-in printer SDK of a handheld POS device (a device, not served here):
// receives the outcome of a print call.
package com.imin.printer;

public abstract class INeoPrinterCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
