/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

import android.graphics.Point;

import com.talbemex.dms.payload.Payload;

import java.util.List;
import java.util.Map;

/**
 * What a reader found in one frame.
 */
public interface ReaderResult {

    /** Number of the frame among those the reader received. */
    int getFrameNumber();

    /** The frame (an NV21 copy), or null. */
    ImageFrame getImageFrame();

    /** Mask of the symbologies the frame was searched for. */
    int getSymbologiesProcessed();

    /** Every payload found in the frame, each once. */
    List<Payload> getPayloads();

    /** Frame size in pixels. */
    Point getImageSize();

    /** The payloads not reported before since the reader's cache was last cleared. */
    List<Payload> getNewPayloads();

    /** One dictionary per detection of the payload, or null when it is not in this result. */
    List<DataDictionary> getMetadata(Payload payload);

    /** Every payload of the frame with its detections' dictionaries. */
    Map<Payload, List<DataDictionary>> getMetadataForAllPayloads();
}
