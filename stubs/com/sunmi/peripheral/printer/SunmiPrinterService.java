// Stand-in for the built-in printer SDK of a POS terminal (a device, not served here): the bound
// printer service. Only obtainable from InnerPrinterManager, which finds no printer here. The
// callback arguments are result callbacks of the device; this app passes null.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

public interface SunmiPrinterService {
    void sendRAWData(byte[] data, Object callback) throws RemoteException;

    void setPrinterStyle(int key, int value) throws RemoteException;

    void printTextWithFont(String text, String typeface, float fontSize, Object callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, Object callback) throws RemoteException;

    void lineWrap(int lines, Object callback) throws RemoteException;
}
