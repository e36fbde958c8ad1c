/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers.image;

import android.graphics.Point;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ReaderResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of one frame of a VideoCaptureReader. Immutable.
 */
final class FrameResult implements ReaderResult {

    private final int frameNumber;
    private final ImageFrame imageFrame;
    private final int symbologies;
    private final List<Payload> payloads;
    private final List<Payload> newPayloads;
    private final Map<Payload, List<DataDictionary>> metadata;

    FrameResult(int frameNumber, ImageFrame imageFrame, int symbologies,
                Map<Payload, List<DataDictionary>> metadata, List<Payload> newPayloads) {
        this.frameNumber = frameNumber;
        this.imageFrame = imageFrame;
        this.symbologies = symbologies;
        Map<Payload, List<DataDictionary>> copy = new LinkedHashMap<Payload, List<DataDictionary>>();
        for (Map.Entry<Payload, List<DataDictionary>> entry : metadata.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<DataDictionary>(entry.getValue())));
        }
        this.metadata = Collections.unmodifiableMap(copy);
        this.payloads = Collections.unmodifiableList(new ArrayList<Payload>(copy.keySet()));
        this.newPayloads = Collections.unmodifiableList(new ArrayList<Payload>(newPayloads));
    }

    @Override
    public int getFrameNumber() {
        return frameNumber;
    }

    @Override
    public ImageFrame getImageFrame() {
        return imageFrame;
    }

    @Override
    public int getSymbologiesProcessed() {
        return symbologies;
    }

    @Override
    public List<Payload> getPayloads() {
        return payloads;
    }

    @Override
    public Point getImageSize() {
        return new Point(imageFrame.getImageWidth(), imageFrame.getImageHeight());
    }

    @Override
    public List<Payload> getNewPayloads() {
        return newPayloads;
    }

    @Override
    public List<DataDictionary> getMetadata(Payload payload) {
        return metadata.get(payload);
    }

    @Override
    public Map<Payload, List<DataDictionary>> getMetadataForAllPayloads() {
        return metadata;
    }
}
