package com.zenmerel.gthx.managers;

// The S3 upload client. With the one setting (system property gthx.server) set, uploads go to that server,
// path style.

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

public enum AmazonS3Manager {

    INSTANCE;

    // The bucket behind https://s3.amazonaws.com/example-bucket/ (ProfileSettingsFragment, JourneyMediaView).
    private static final String BUCKET = "example-bucket";

    /**
     * A TransferUtility whose default bucket is the app's, for upload(key, file).
     */
    public TransferUtility getTransferUtility(Context context) {
        // The code names no credentials. Anonymous requests are also unsigned, so their bodies are the
        // plain file (signed PUTs would be aws-chunked), which the stand-in server stores as is.
        AmazonS3Client client = new AmazonS3Client(new AnonymousAWSCredentials());
        String server = System.getProperty("gthx.server");
        if (server != null && !server.isEmpty()) {
            client.setEndpoint(server);
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        return TransferUtility.builder()
                .context(context.getApplicationContext())
                .s3Client(client)
                .defaultBucket(BUCKET)
                .build();
    }
}
