/*
 * Holds the negative long ids that tag guided actions across the menus, grouped as main, settings
 * and submenu ids. Screens match clicks by id, so every value must stay unique. All values lie
 * from -11 down, which keeps them clear of the -1 to -9 ids Leanback uses for its own standard
 * actions.
 */
package com.dalnebex.androidtv.penkitvinput.rich;

import androidx.leanback.widget.GuidedAction;

public class PenkiTvAction extends GuidedAction {
    // MAIN ACTIONS
    public static final long ACTION_ID_WATCHTV = -40L;
    public static final long ACTION_ID_RECORDS = -70L;
    public static final long ACTION_ID_FAVORITES = -80L;
    public static final long ACTION_ID_SETTINGS = -30L;
    public static final long ACTION_ID_SERVICES = -20L;
    public static final long ACTION_ID_ACCOUNT = -50L;
    public static final long ACTION_ID_ADDCHANNELS = -11L;
    public static final long ACTION_ID_ACCOUNT_LOGIN = -51L;
    public static final long ACTION_ID_ACCOUNT_INVOICES = -52L;


    /**
     * Settings ids share the -3x range with ACTION_ID_SETTINGS (-30), and account ids share the
     * -5x range with ACTION_ID_ACCOUNT (-50), even though the declarations here are interleaved.
     */
    public static final long ACTION_ID_SETTINGS_PINCHANGE = -32L;
    public static final long ACTION_ID_SETTINGS_MAC = -38L;

    public static final long ACTION_ID_ACCOUNT_MESSAGES = -53L;
    public static final long ACTION_ID_SETTINGS_CLEARWATCHNEXT = -36L;

    public static final long ACTION_ID_PENKITV = -60L;

    // SETTINGS
    public static final long ACTION_ID_SETTINGS_ADDCHANNELS = -31L;
    public static final long ACTION_ID_SETTINGS_CLIENTNO = -35L;
    public static final long ACTION_ID_SETTINGS_VERSION = -34L;
    public static final long ACTION_ID_SETTINGS_CHOISE_TV_APP = -37L;
    public static final long ACTION_ID_SETTINGS_STARTONBOOT = -33L;

    //SUBMENU ACTIONS
    public static final long SUBACTION_ID_ORDERGROUP = -22L;
    public static final long SUBACTION_ID_BACK = -23L;
    public static final long SUBACTION_ID_PIN = -24L;
    public static final long SUBACTION_ID_LIVE_CHANNELS = -25L;
    public static final long SUBACTION_ID_PENKI_TV = -26L;

}
