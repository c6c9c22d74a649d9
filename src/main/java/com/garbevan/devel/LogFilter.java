/*
 * Defines the log categories, each with an on/off flag fixed when its constant is constructed and
 * read back through IsEnabled. Only WARNING and ERROR are enabled; every other category is off.
 */
package com.garbevan.devel;

public enum LogFilter {
    APPLICATION(false),
    ACHIEVEMENT(false),
    ACTIVITY(false),
    DASHBOARD(false),
    DB(false),
    ITEM(false),
    STORE(false),
    LEADERBOARDS(false),
    SESSION(false),
    SPLASH(false),
    SOCIAL(false),
    FUNNEL(false),
    WEBUI_UPDATER(false),
    HTTP_REQUEST(false),
    HTTP_RESPONSE(false),
    NOTIFICATION(false),
    WEBUI_REQUEST(false),
    UI(false),
    MASTER(false),
    NATIVE_REQUEST(false),
    GARBEVAN_CONTROLLER(false),

    // Multiplay
    TCP(false),
    UDP(false),
    BLUETOOTH(false),
    GAME_SESSION(false),
    ROOM(false),
    NAT(false),
    HEARTBEAT(false),
    LOCAL_MATCH(false),
    LOCAL_PAIRING(false),
    LOCAL_PACKET(false),
    NETWORK_MATCH(false),
    PAIRING(false),
    MATCH(false),
    MATCHSYNC(false),
    RAW_NETWORK(false),


    JUNIT(false),
    USERKEY_UTIL(false),


    MISC(false),
    WARNING(true),
    ERROR(true);

    /**
     * Assigned only by the private constructor, so each constant keeps the flag given in its
     * declaration above.
     */
    private boolean isEnabled;
    private LogFilter(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
    /**
     * Returns the constructor flag unchanged, e.g. DB.IsEnabled() is false and ERROR.IsEnabled()
     * is true.
     */
    public boolean IsEnabled() {
        return isEnabled;
    }

}
