package com.inet.viewer;

/**
 * Convenience class. When used with Swing on a new thread it loads one single page within the passed
 * scroll view.
 *
 */
public class LoadSinglePageRunnable implements Runnable {

    SwingPageView page;
    SwingReportScrollView scrollView;

    /**
     * Creates a new LoadSinglePageRunnable for the given page of the scroll view
     */
    LoadSinglePageRunnable(SwingReportScrollView scrollView, SwingPageView page) {
        this.scrollView = scrollView;
        this.page = page;
    }

    /**
     * Loads the configured page
     */
    public void run() {
        // Once any page load has failed, later queued loads are skipped rather than retried.
        if(!scrollView.wasLoadError())
            page.load(false); // only load if no load error occurred before
    }
}
