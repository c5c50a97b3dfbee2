package com.google.android.gms.safetynet;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stands in for Google Play services' reCAPTCHA service behind SafetyNetClient.verifyWithRecaptcha:
 * each call is answered on the main thread through the returned Task, with a token made from the
 * site key, the app's package and a call count, or with the status code a test asked for.
 */
@Implements(SafetyNetClient.class)
public class ShadowSafetyNetClient {

    private static Integer failureStatusCode;
    private static int calls;

    /** Tests only: the status code every later call fails with, until set back to null. */
    public static void setFailureStatusCode(Integer statusCode) {
        failureStatusCode = statusCode;
    }

    @Implementation
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(final String siteKey) {
        final TaskCompletionSource<SafetyNetApi.RecaptchaTokenResponse> source = new TaskCompletionSource<>();
        final Integer statusCode = failureStatusCode;
        // The token is a hash of the site key, package and call count, unlike the real service,
        // whose tokens come from Google's reCAPTCHA servers.
        final String token = token(siteKey + "|" + RuntimeEnvironment.getApplication().getPackageName() + "|" + (++calls));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (statusCode != null) {
                    source.setException(new ApiException(new Status(statusCode)));
                    return;
                }
                SafetyNetApi.RecaptchaTokenResponse response = new SafetyNetApi.RecaptchaTokenResponse();
                response.setResult(new SafetyNetApi.RecaptchaTokenResult() {
                    @Override
                    public String getTokenResult() {
                        return token;
                    }

                    @Override
                    public Status getStatus() {
                        return Status.RESULT_SUCCESS;
                    }
                });
                source.setResult(response);
            }
        });
        return source.getTask();
    }

    private static String token(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
