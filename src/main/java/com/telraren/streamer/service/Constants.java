package com.telraren.streamer.service;

/*
 * Defines application-wide constants
 */
public final class Constants {

    /*
     * Status values for broadcast intents
     */

    /* Defines the "action" for the broadcast Intent that is sent
     * when a streamer host has been resolved.
     */
    public static final String BROADCAST_ACTION =
            "com.telraren.ifistreamer." + "BROADCAST";

    // Defines the key for the status "extra" in a broadcast Intent
    public static final String EXTENDED_DATA_STATUS = "com.telraren.ifistreamer.STATUS";

}
