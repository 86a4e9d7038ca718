package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The portal's full-screen ad: its background images, its logo, how long it shows, whether it
 * may be skipped and where a tap on it leads. A flag of 1 turns its feature on.
 */
public class AdInfo implements Serializable {

    public String bgUrl;

    public String bgLandUrl;

    /** 1: the ad carries a logo (logoUrl, or the app's own logo when empty). */
    public int logoState;

    public String logoUrl;

    /** Seconds the ad shows. */
    public long showTime;

    public int skipState;

    public int linkState;

    public String linkUrl;

    public boolean hasLogo() {
        return logoState == 1;
    }

    public boolean isSkipEnabled() {
        return skipState == 1;
    }

    public boolean isLinkEnabled() {
        return linkState == 1;
    }
}
