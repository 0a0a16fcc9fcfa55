package com.inet.viewer;

import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The worker of a {@link ReportScrollPane} that runs its loading tasks (the first page, the page
 * count, page preparation, search highlighting, keep-alive) one after the other in its own thread.
 * Once canceled it runs no more tasks; the pane then creates a new worker for the same host.
 */
class RenderWorker extends Progress {

    /**
     * The component the worker works for.
     */
    final JComponent host;

    /**
     * The task that runs at the moment, null between tasks.
     */
    volatile Runnable currentTask;

    private final ReportScrollPane pane;

    /**
     * A Vector; adding, waiting and waking all go through its monitor. Callers of getQueue that
     * iterate must hold that monitor too.
     */
    private final List queue = new Vector();

    /**
     * Guards the status, so that a worker that was canceled never shows as running again.
     */
    private final Object statusLock = new Object();

    /**
     * Written only under statusLock and never reset, so a canceled worker stays canceled.
     */
    private boolean canceled;

    /**
     * Creates the worker; {@link #startProgress()} starts it.
     * @param pane the scroll pane whose tasks it runs, errors of the tasks are shown there
     * @param host the component the worker works for
     */
    RenderWorker( ReportScrollPane pane, JComponent host ) {
        super( pane.getView(), 5 );
        this.pane = pane;
        this.host = host;
    }

    /**
     * Adds a task to the end of the queue.
     * @param task the task
     */
    void addTask( Runnable task ) {
        synchronized( queue ) {
            queue.add( task );
            queue.notifyAll();
        }
    }

    /**
     * @return the queue of the tasks that wait to run
     */
    List getQueue() {
        return queue;
    }

    /**
     * Removes the waiting tasks of the given class.
     * @param taskClass the class of the tasks
     */
    void removeTasks( Class taskClass ) {
        synchronized( queue ) {
            for( int i = queue.size() - 1; i >= 0; i-- ) {
                if( taskClass.isInstance( queue.get( i ) ) ) {
                    queue.remove( i );
                }
            }
        }
    }

    /**
     * Removes all waiting tasks.
     */
    void clearTasks() {
        // Vector.clear takes the queue's monitor itself. No wake-up is needed, since an empty
        // queue only makes the worker wait.
        queue.clear();
    }

    /**
     * Stops the worker: the waiting tasks are dropped and the running one is interrupted.
     */
    @Override
    public void cancel() {
        synchronized( statusLock ) {
            // Set before the queue is cleared and notified, so the woken worker sees it in the
            // wait loop and returns instead of idling.
            canceled = true;
            setStatus( 3 );
        }
        synchronized( queue ) {
            queue.clear();
            queue.notifyAll();
        }
        // Also ends a task that is running now; a queue.wait is ended this way too.
        if( currentThread != null ) {
            currentThread.interrupt();
        }
    }

    @Override
    public String getName() {
        return "Worker - Render";
    }

    /**
     * Runs the tasks in the order they were added. Between tasks the worker is idle (status 5). An
     * error of a task is shown in the pane; the worker goes on with the next task.
     */
    @Override
    public void run() {
        while( true ) {
            Runnable task;
            try {
                synchronized( queue ) {
                    // Loops rather than waits once, because a wake-up can come with the queue
                    // still empty and not canceled.
                    while( queue.isEmpty() && !canceled ) {
                        setWorkerStatus( 5 );
                        queue.wait();
                    }
                    if( canceled ) {
                        return;
                    }
                    // Takes the head, so tasks run in the order addTask added them.
                    task = (Runnable)queue.remove( 0 );
                    currentTask = task;
                }
            } catch( InterruptedException e ) {
                // only a cancel interrupts; the loop ends at the check above
                continue;
            }
            setWorkerStatus( 1 );
            try {
                task.run();
            } catch( Throwable t ) {
                // Errors thrown after a cancel, such as those caused by the interrupt, are dropped
                // rather than shown in the pane.
                if( !canceled ) {
                    ViewerUtils.printStackTrace( t );
                    pane.handleError( t );
                }
            } finally {
                currentTask = null;
            }
        }
    }

    /**
     * Sets the status unless the worker was canceled.
     * @param status 1 running, 5 idle
     */
    private void setWorkerStatus( int status ) {
        // Check and set under one lock, so a late running or idle status can never overwrite the 3
        // that cancel set.
        synchronized( statusLock ) {
            if( !canceled ) {
                setStatus( status );
            }
        }
    }
}
