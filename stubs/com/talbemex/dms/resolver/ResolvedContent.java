/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a payload resolved to: a list of content items.
 */
public class ResolvedContent {

    /** One piece of content; every field may be null. */
    public static class ContentItem {
        private final String thumbnailUrl;
        private final String title;
        private final String subTitle;
        private final String content;

        ContentItem(String thumbnailUrl, String title, String subTitle, String content) {
            this.thumbnailUrl = thumbnailUrl;
            this.title = title;
            this.subTitle = subTitle;
            this.content = content;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        /** The content itself; for a link, its URI. */
        public String getContent() {
            return content;
        }
    }

    private final Payload payload;
    private final List<ContentItem> contentItems;

    ResolvedContent(Payload payload, List<ContentItem> contentItems) {
        this.payload = payload;
        this.contentItems = Collections.unmodifiableList(new ArrayList<ContentItem>(contentItems));
    }

    /** The resolved payload; never null. */
    public Payload getPayload() {
        return payload;
    }

    /** Never null. */
    public List<ContentItem> getContentItems() {
        return contentItems;
    }
}
