// Stand-in for the commercial PDF library's checked exception (com.qoppa.android.pdf.PDFException):
// thrown by the stand-in when the underlying PDF package (pdfbox-android) fails.
package com.qoppa.android.pdf;

public class PDFException extends Exception {
    public PDFException(String message) {
        super(message);
    }

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
