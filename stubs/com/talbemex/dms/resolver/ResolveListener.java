/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.payload.Payload;

/**
 * Receives a resolver's answers, on a background thread.
 */
public interface ResolveListener {

    void onPayloadResolved(ResolvedContent resolvedContent);

    void onError(Payload payload, Resolver.ResolveError error);
}
