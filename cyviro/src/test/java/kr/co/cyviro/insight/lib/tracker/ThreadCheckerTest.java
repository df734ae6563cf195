/*
 * Checks that ThreadChecker's counters for one document stay consistent under concurrency. The
 * main count is raised once for every planned task. Four threads, released together, each add
 * 20000 sub counts. Once all of them have joined, checkThreadFinished must report the document
 * finished.
 */
package kr.co.cyviro.insight.lib.tracker;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ThreadCheckerTest {

    @Test
    public void subMarkersFromThreadsFinishingTogetherAreAllCounted() throws Exception {
        // The nanoTime suffix gives an id no other test uses, so counts that ThreadChecker kept
        // from other runs do not mix in.
        final String documentId = "doc-" + System.nanoTime();
        final int threads = 4;
        final int tasks = 20000;
        for (int i = 0; i < threads * tasks; i++) {
            // 4 threads times 20000 tasks is 80000 main counts, the same as the sub counts added
            // below.
            ThreadChecker.incrementMainCount(documentId, 1);
        }
        // The latch holds every worker until all have started, so their increments overlap instead
        // of running one thread after another.
        final CountDownLatch start = new CountDownLatch(1);
        Thread[] workers = new Thread[threads];
        for (int t = 0; t < threads; t++) {
            workers[t] = new Thread(new Runnable() {
                public void run() {
                    try {
                        start.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (int i = 0; i < tasks; i++) {
                        ThreadChecker.incrementSubCount(documentId);
                    }
                }
            });
            workers[t].start();
        }
        start.countDown();
        for (Thread worker : workers) {
            worker.join();
        }
        // Every started task has finished, well inside the 30 second window.
        assertTrue(ThreadChecker.checkThreadFinished(documentId));
    }
}
