/*
 * A thread that starts itself when constructed and blocks in wait() on its own monitor, printing
 * before and after; kill() stops it and then notifies that monitor.
 */
package jp.gr.java_conf.sol.basic;

class SuspendWaiter extends Thread {
    SuspendWaiter() {
        start();
    }

    public void run() {
        try {
            synchronized(this) {
                System.out.println("start SuspendWaiter wait()");
                wait();
                System.out.println("after suspend waiter wait()");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void kill() {
        stop();
        notify();
    }
}
