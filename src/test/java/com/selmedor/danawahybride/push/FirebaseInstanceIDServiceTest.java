package com.selmedor.danawahybride.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;

import com.selmedor.stubs.ShopServer;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Checks that each token refresh ends with the new token registered on the local ShopServer. An
 * instance-id event intent starts FirebaseInstanceIDService, which leaves a job pending, and the
 * test then runs that job on FcmRegistrationJobIntentService itself with one work item. Refreshing
 * twice checks that both tokens arrive in order.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseInstanceIDServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShopServer server;

    @Test
    public void tokenRefreshRegistersTheNewToken() throws Exception {
        server = new ShopServer(new File("none"));
        System.setProperty("shop.server.url", server.url());
        try {
            // Two random tokens, refreshed in turn; the server must list both in the same order.
            String first = UUID.randomUUID() + "", second = UUID.randomUUID() + "";
            refresh(first);
            refresh(second);
            assertEquals(Arrays.asList(first, second), server.registeredTokens());
        } finally {
            System.clearProperty("shop.server.url");
            server.stop();
        }
    }

    private void refresh(String token) throws Exception {
        // setPackage limits resolution to this app, and resolveService checks that the manifest
        // routes the event to FirebaseInstanceIDService.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT")
                .setPackage(app.getPackageName()).putExtra("token", token);
        assertEquals(FirebaseInstanceIDService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // startCommand with flags 0 and start id 1 delivers the event, which leaves a job pending
        // in JobScheduler.
        Robolectric.buildService(FirebaseInstanceIDService.class, event).create().startCommand(0, 1);

        // The host's part: start the pending job on its service (Robolectric drops the work item).
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Taking the first pending job and cancelling it empties the list, so the next refresh
        // again finds only its own job at index 0.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        scheduler.cancel(job.getId());
        assertEquals(FcmRegistrationJobIntentService.class.getName(), job.getService().getClassName());
        // One work item naming the job's service; dequeueWork hands it out once and null after,
        // and completeWork does nothing.
        final ConcurrentLinkedQueue<JobWorkItem> work = new ConcurrentLinkedQueue<>(
                Arrays.asList(new JobWorkItem(new Intent().setComponent(job.getService()))));
        JobParameters params = new JobParameters(null, null, job.getId(), null, null, null,
                0, false, false, false, null, null, null) {
            @Override
            public JobWorkItem dequeueWork() {
                return work.poll();
            }

            @Override
            public void completeWork(JobWorkItem item) {
            }
        };
        // The job service's binder is used as the system would use it, starting the job with these
        // parameters.
        IJobService.Stub.asInterface(Robolectric.buildService(FcmRegistrationJobIntentService.class)
                .create().get().onBind(null)).startJob(params);
        // Waits up to 500 rounds of 10 ms, idling the main looper, until the server holds one more
        // token; on timeout it returns quietly and the caller's list check fails.
        int before = server.registeredTokens().size();
        for (int i = 0; i < 500 && server.registeredTokens().size() == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
