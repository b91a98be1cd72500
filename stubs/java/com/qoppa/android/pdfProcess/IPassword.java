// Stand-in for the commercial PDF library's password source (type only: the app always passes null).
package com.qoppa.android.pdfProcess;

public interface IPassword {
}
