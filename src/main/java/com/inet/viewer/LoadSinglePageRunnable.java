package com.inet.viewer;

/**
 * Convenience class. When used with Swing on a new thread it loads one single page within the passed
 * scroll view.
 *
 */
public class LoadSinglePageRunnable implements Runnable {

    PageView page;
    ReportScrollPane scrollView;

    /**
     * Creates a new LoadSinglePageRunnable for the given page of the scroll view
     */
    LoadSinglePageRunnable(ReportScrollPane scrollView, PageView page) {
        this.scrollView = scrollView;
        this.page = page;
    }

    /**
     * Loads the configured page
     */
    public void run() {
        // Once any page load has failed, later queued loads are skipped rather than retried.
        if(!scrollView.isRenderCancelled())
            page.load(false); // only load if no load error occurred before
    }
}
