/*
 * Uploads the file named by the first argument to the upload session URL given as the second, as
 * application/octet-stream. It uses a retryer that retries on any exception and stops after five
 * attempts, prints each progress report, and finally prints the response code.
 */
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.google.common.io.Files;
import com.obmevan.google_uploader.ResumableUpload;
import com.obmevan.oauth.clients.Client;

import java.io.File;
import java.util.logging.Logger;

public class Upload {
    public static void main(String[] args) throws Exception {
        final ResumableUpload upload = new ResumableUpload(new Client(), args[1], "application/octet-stream",
                Files.asByteSource(new File(args[0])), Logger.getLogger("Upload"), RetryerBuilder.newBuilder()
                        .retryIfException()
                        .withStopStrategy(StopStrategies.stopAfterAttempt(5))
                        .build());
        upload.onProgress(progress -> System.out.println(progress.progress() + " (" + progress.numBytesUploaded() + " bytes)"));
        System.out.println("Response code: " + upload.call().code());
    }
}
