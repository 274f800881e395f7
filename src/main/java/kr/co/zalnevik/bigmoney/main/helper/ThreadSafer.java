/*
 * Sleeps that report an interrupt through their return value instead of throwing, and a bounded
 * shutdown of an ExecutorService.
 */
package kr.co.zalnevik.bigmoney.main.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kr.co.zalnevik.bigmoney.main.webview.SB_DLog;

public class ThreadSafer{
        /*
        Thread.sleep() 호출시 InterruptedException이 발생하면 ‘Thread.currentThread().interrupt()’ 를
        호출하여 스레드의 인터럽트 상태를 복원한다.
        */
     public static boolean relaxThread() {
        try {
            Thread.sleep(1);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return false;
     }

     /**
      * Like relaxThread but for term milliseconds; false means the sleep ended early on an
      * interrupt.
      */
     public static boolean sleep(long term) {
        try {
            Thread.sleep(term);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops new tasks and waits up to millis for running ones; the finally block then always calls
     * shutdownNow, even after an interrupted wait. The awaitTermination result is unused, and
     * isTerminated shows whether the wait ran out.
     */
    public static void terminateExecutorService(String tag, ExecutorService executorService, long millis){
        try {
            SB_DLog.d(tag, "---- release executor execute ----");
            executorService.shutdown();
            executorService.awaitTermination(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            SB_DLog.d(tag, "release executor interrupted");
            Thread.currentThread().interrupt();
        } finally {
            if (!executorService.isTerminated()) {
                SB_DLog.d(tag, "release executor wait Over");
            }
            executorService.shutdownNow();
            SB_DLog.d(tag, "--- release executor finish ---");
        }
    }
}
