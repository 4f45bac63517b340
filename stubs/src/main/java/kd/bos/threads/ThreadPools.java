/*
 * Host stand-in (SDK): runs background work; the stand-in runs it at once, on the caller's thread.
 */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
