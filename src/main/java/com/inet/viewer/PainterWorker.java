package com.inet.viewer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

/**
 * The thread that renders the pages of a report view: it runs the queued tasks one after the other
 * (for example {@link PageView.RenderRunnable}) and waits while the queue is empty, until it is
 * canceled.
 */
class PainterWorker extends Progress {

    /**
     * The component the worker renders for; a new worker for the same view takes it over.
     */
    final JComponent host;

    /**
     * The task that runs at the moment, or null.
     */
    volatile Runnable current;

    /**
     * Guarded by its own monitor, which is also the one run waits on; every access must
     * synchronize on it.
     */
    private final List queue = new ArrayList();

    private String name = "Painter";

    private volatile boolean canceled;

    /**
     * Creates a worker; it starts with {@link #startProgress()}.
     * @param view the report view
     * @param host the component the worker renders for
     * @param type the type of the progress, 4 for painting
     */
    PainterWorker( ReportView view, JComponent host, int type ) {
        super( view, type );
        this.host = host;
    }

    /**
     * @param name the name of the worker and its thread
     */
    void setWorkerName( String name ) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Queues a task; it runs after the tasks queued before it.
     * @param task the task
     */
    void addTask( Runnable task ) {
        synchronized( queue ) {
            queue.add( task );
            // Wakes the worker if it waits in run on an empty queue.
            queue.notifyAll();
        }
    }

    /**
     * Returns the queue of the tasks that wait; synchronize on it to change it.
     * @return the waiting tasks
     */
    List getQueue() {
        return queue;
    }

    /**
     * Removes all waiting tasks.
     */
    void clearTasks() {
        synchronized( queue ) {
            queue.clear();
        }
    }

    /**
     * Removes the waiting tasks of the given class.
     * @param taskClass the class of the tasks to remove
     */
    void removeTasks( Class taskClass ) {
        synchronized( queue ) {
            for( Iterator it = queue.iterator(); it.hasNext(); ) {
                if( it.next().getClass() == taskClass ) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Runs the queued tasks until the worker is canceled. While the queue is empty the status is
     * idle (5), so that the progress panel drops the worker. An error of a task is logged and does
     * not end the worker.
     */
    @Override
    public void run() {
        while( !canceled ) {
            Runnable task;
            synchronized( queue ) {
                while( queue.isEmpty() && !canceled ) {
                    if( getStatus() != 5 ) {
                        setStatus( 5 );
                    }
                    try {
                        queue.wait();
                    } catch( InterruptedException e ) {
                        // An interrupt ends the worker like cancel, but the waiting tasks stay in
                        // the queue.
                        canceled = true;
                    }
                }
                if( canceled ) {
                    break;
                }
                // Tasks run in the order they were queued.
                task = (Runnable)queue.remove( 0 );
                // Set while the lock is still held, so a thread that synchronizes on the queue
                // finds a task either still queued or as current.
                current = task;
            }
            if( getStatus() != 1 ) {
                setStatus( 1 );
            }
            try {
                // Runs outside the lock, so addTask, clearTasks and removeTasks do not wait for a
                // running task.
                task.run();
            } catch( Throwable t ) {
                // Throwable also catches errors, so one failing task does not stop the tasks
                // queued after it.
                ViewerUtils.printStackTrace( t );
            }
            current = null;
        }
        if( getStatus() != 3 ) {
            setStatus( 3 );
        }
    }

    /**
     * Ends the worker; waiting tasks are dropped, a running task ends normally.
     */
    @Override
    public void cancel() {
        // Set before the notify, so the waiting loop sees it when it wakes and leaves without
        // taking a task.
        canceled = true;
        clearTasks();
        synchronized( queue ) {
            queue.notifyAll();
        }
        setStatus( 3 );
    }
}
