package com.bravano.vvportal.entity;

/**
 * The portal's switches for the title bars' right-hand buttons. A switch of exactly 1 shows its
 * button; any other value (0 until the app's settings arrive) hides it.
 */
public class AppSetting {

    /** The message button and its unread dot. */
    public int is_message_button_sw;

    /** The scan (QR code) button. */
    public int is_scan_button_sw;
}
