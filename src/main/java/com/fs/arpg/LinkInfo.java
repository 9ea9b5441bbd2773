package com.fs.arpg;

/**
 * The desktop link that the title menu offers as its extra option: a name and a URL handed to the
 * game by its JAD (properties Desktop-Link-Name and Desktop-Link). Without a URL there is none.
 */
public final class LinkInfo {

    /**
     * A link exists only if the Desktop-Link property is present and non-empty.
     */
    public final boolean isDesktopLink() {
        String url = desktopLink();
        // An empty URL counts as no link, the same as an absent one.
        return url != null && url.length() > 0;
    }

    public final String desktopLinkName() {
        return Game.midlet.getAppProperty("Desktop-Link-Name");
    }

    public final String desktopLink() {
        return Game.midlet.getAppProperty("Desktop-Link");
    }
}
