/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.internal.threading.ThreadManager;
import com.talbemex.dms.payload.Payload;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * Resolves payloads to content, offline: a payload with a GTIN-14 resolves to its GS1 Digital
 * Link URI (https://id.gs1.org/01/&lt;GTIN&gt;, plus /21/&lt;serial&gt; for a serialised
 * payload). Answers arrive asynchronously through the ResolveListener; before start() or after
 * stop() every request is answered with ResolveError.NotStarted.
 */
public class Resolver {

    /** Title of the content item that holds the GS1 Digital Link. */
    static final String TITLE_DIGITAL_LINK = "GS1 Digital Link";
    private static final String DIGITAL_LINK_BASE = "https://id.gs1.org";

    public enum ResolveError {
        /** resolve() was called before start() or after stop(). */
        NotStarted,
        /** The payload carries nothing this resolver can resolve (no GTIN). */
        UnsupportedSymbology
    }

    public static class Builder {
        private ResolveListener listener;

        public Builder() {
        }

        public Builder setResultListener(ResolveListener listener) {
            this.listener = listener;
            return this;
        }

        public Resolver build() {
            return new Resolver(listener);
        }
    }

    private final ResolveListener listener;
    private volatile boolean started;

    private Resolver(ResolveListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Stops the resolver; it holds no other resources. */
    public void release() {
        started = false;
    }

    /** Resolves the payload; the answer goes to the listener on a background thread. */
    public void resolve(final Payload payload) {
        final boolean isStarted = started;
        final ResolveListener target = listener;
        if (target == null) {
            return;
        }
        ThreadManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!isStarted) {
                    target.onError(payload, ResolveError.NotStarted);
                    return;
                }
                String link = (payload == null) ? null : digitalLink(payload);
                if (link == null) {
                    target.onError(payload, ResolveError.UnsupportedSymbology);
                    return;
                }
                String gtin = (String) payload.getRepresentation(Payload.BasicRepresentation.GTIN_14);
                String serial = serial(payload);
                String subTitle = "GTIN " + gtin + ((serial != null) ? ", serial " + serial : "");
                ResolvedContent.ContentItem item =
                        new ResolvedContent.ContentItem(null, TITLE_DIGITAL_LINK, subTitle, link);
                target.onPayloadResolved(new ResolvedContent(payload, Collections.singletonList(item)));
            }
        });
    }

    /** The GS1 Digital Link URI of the payload, or null without a GTIN-14. */
    static String digitalLink(Payload payload) {
        Object gtin = payload.getRepresentation(Payload.BasicRepresentation.GTIN_14);
        if (!(gtin instanceof String)) {
            return null;
        }
        StringBuilder uri = new StringBuilder(DIGITAL_LINK_BASE).append("/01/").append(gtin);
        String serial = serial(payload);
        if (serial != null) {
            uri.append("/21/").append(percentEncode(serial));
        }
        return uri.toString();
    }

    /** Serial number of a serialised payload (SGTIN serial, or GS1 AI 21), or null. */
    private static String serial(Payload payload) {
        Object serial = payload.getRepresentation(Payload.Sgtin96Representation.SGTIN96_SerialNumber);
        if (serial instanceof String) {
            return (String) serial;
        }
        Map<String, String> gs1 = payload.getGS1Data();
        return gs1.get("21");
    }

    /** Percent-encodes everything but the RFC 3986 unreserved characters. */
    private static String percentEncode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append((char) c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return out.toString();
    }
}
