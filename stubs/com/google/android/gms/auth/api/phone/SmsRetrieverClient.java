/*
 * Stand-in for SmsRetrieverClient of Play services (play-services-auth-api-phone, not served
 * here): the request succeeds at once with a real Task and starts no SMS listening of its own.
 */
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
        return Tasks.forResult(null);
    }
}
