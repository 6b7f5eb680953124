/*
 * Presence details for one full jid. The constructor sets the text fields to empty and the
 * timestamp to a new CommonTime, so none of them start as null.
 */
package com.eldezo.android.talk;

import com.eldezo.android.xl.CommonTime;

public class StatusInfo {

    public String fulljid;
    public String statusText;
    public CommonTime timestamp;
    public int status;
    int priority;

    boolean voice;
    boolean video;
    int sortId;

    public StatusInfo() {
        statusText = "";
        fulljid = "";
        timestamp = new CommonTime();
    }
}
