package com.talbemex.Verifier.data.db.legacy;

/**
 * Data from the resolve service.
 */
public interface IResolveData {

    /**
     * ResolveData supplies its service URL as the content.
     */
    String getContent();

    String getSubtitle();

    String getThumbnailUrl();

    String getTitle();
}
