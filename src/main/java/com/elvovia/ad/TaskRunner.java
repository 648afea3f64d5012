package com.elvovia.ad;

import java.util.LinkedList;

/**
 * A background queue: one worker thread over a deque. Added tasks wait for wake(); once woken,
 * the worker runs tasks until the deque is empty, including tasks re-queued meanwhile, then waits
 * for the next wake. After a failed request a task calls waitForRetry, which wakeNow ends early.
 */
final class TaskRunner {
    private final String name;
    private final long retryIntervalMs;
    private final LinkedList<Runnable> tasks = new LinkedList<>();
    private boolean started;
    private boolean awake;
    private boolean hurry;

    TaskRunner(String name, long retryIntervalMs) {
        this.name = name;
        this.retryIntervalMs = retryIntervalMs;
    }

    synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, name);
        worker.setDaemon(true);
        worker.start();
    }

    synchronized void add(Runnable task) {
        tasks.addLast(task);
    }

    synchronized void addFirst(Runnable task) {
        tasks.addFirst(task);
    }

    synchronized void wake() {
        awake = true;
        notifyAll();
    }

    /**
     * Wakes the worker and also ends a retry wait early.
     */
    synchronized void wakeNow() {
        hurry = true;
        wake();
    }

    /**
     * Called on the worker thread after a failed attempt.
     */
    synchronized void waitForRetry() throws InterruptedException {
        final long end = System.currentTimeMillis() + retryIntervalMs;
        long left = retryIntervalMs;
        while (!hurry && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        hurry = false;
    }

    private void work() {
        while (true) {
            Runnable task;
            synchronized (this) {
                while (!awake) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                awake = false;
                hurry = false;
            }
            while (true) {
                synchronized (this) {
                    task = tasks.pollFirst();
                }
                if (task == null) {
                    break;
                }
                task.run();
            }
        }
    }
}
