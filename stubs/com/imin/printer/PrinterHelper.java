// Stand-in for the built-in printer SDK of a handheld POS device (a device, not served here).
// This device has no built-in printer: the printer never connects, style and feed calls have no
// effect, and every print call reports an exception to its callback.
package com.imin.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class PrinterHelper {
    private static final PrinterHelper INSTANCE = new PrinterHelper();
    private static final int NO_PRINTER = -1;
    private static final String NO_PRINTER_MESSAGE = "No built-in printer on this device";

    private PrinterHelper() {
    }

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    public void initPrinterService(Context context) {
    }

    public void deInitPrinterService(Context context) {
    }

    public boolean getConnectInternalPrinter() {
        return false;
    }

    public void setTextBitmapStyle(int style) {
    }

    public void setTextBitmapSize(int size) {
    }

    public void setTextBitmapLineSpacing(float spacing) {
    }

    public void setTextBitmapTypeface(String typeface) {
    }

    public void printAndFeedPaper(int distance) {
    }

    public void printTextBitmapWithAli(String text, int align, INeoPrinterCallback callback) {
        reportNoPrinter(callback);
    }

    public void printMultiBitmapWithAlign(List<Bitmap> bitmaps, int align, INeoPrinterCallback callback) {
        reportNoPrinter(callback);
    }

    private static void reportNoPrinter(INeoPrinterCallback callback) {
        if (callback != null) {
            callback.onRaiseException(NO_PRINTER, NO_PRINTER_MESSAGE);
        }
    }
}
