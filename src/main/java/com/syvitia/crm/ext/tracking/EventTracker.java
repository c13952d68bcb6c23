/*
 * Turns each page action into a named in-app event and uploads it. Every public method passes its
 * fixed event name to track. track wraps the name in an AppEvent, which stamps the current time in
 * seconds, and sends it with a new uploader. The outcome is only logged: track neither retries a
 * failed send nor tells the caller.
 */
package com.syvitia.crm.ext.tracking;

import com.syvitia.crm.common.utils.IGGLogUtils;
import com.syvitia.crm.model.appevent.bean.AppEvent;
import com.syvitia.crm.model.appevent.callback.AppEventCallback;
import com.syvitia.crm.model.appevent.upload.AppEventUploader;

/**
 * Reports what the player does on the CRM pages to the CRM server as in-app events.
 */
public class EventTracker {

    public static void trackFaqOpen() {
        track("faq_open");
    }

    public static void trackTicketOpen() {
        track("ticket_open");
    }

    public static void trackCreateQuestion() {
        track("create_question");
    }

    public static void trackContactUs() {
        track("contact_us");
    }

    public static void onTicketCommitted() {
        track("ticket_committed");
    }

    /**
     * event is final so the anonymous callback can put it in the log line; a new AppEventUploader
     * is made for each event, so no uploader is shared between calls.
     */
    private static void track(final String event) {
        new AppEventUploader().uploadEvent(new AppEvent(event), new AppEventCallback() {
            @Override
            public void onSuccess() {
                IGGLogUtils.printInfo("event sent: " + event);
            }

            @Override
            public void onError(Exception exception) {
                IGGLogUtils.printInfo("event not sent: " + event + " " + exception);
            }
        });
    }
}
