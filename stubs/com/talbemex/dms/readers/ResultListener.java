/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

/**
 * Receives a reader's results and errors, on the reader's worker thread.
 */
public interface ResultListener {

    void onReaderResult(ReaderResult readerResult, BaseReader.ResultType resultType);

    void onError(BaseReader.ReaderError error, BaseReader.ResultType resultType);
}
