package com.galrarel.firmaperu.viewer.gui;

import java.util.Timer;
import java.util.TimerTask;

import org.jpedal.FileAccess;
import org.jpedal.display.Display;

/**
 * Debounces page moves so that pages are decoded only after the user stops moving for half a
 * second.
 */
public class PageMoveTracker {

    Timer timer;
    TimerTask listener;

    /** releases any thread/object memory allocated.*/
    public void dispose() {

        if (timer != null) {
            timer.cancel();
        }

        timer = null;
    }

    /** run a TimerTask on new timer to cause updating of pages
     */
    void startTimer(final Display pages, final int pageNumber, final FileAccess fileAccess) {
        // Created lazily and again after dispose(), because a cancelled Timer cannot accept new
        // tasks.
        if (timer == null) {
            timer = new Timer();
        }

        // Dropping the pending task and purging the queue means that only the last move in any 500
        // ms window starts a decode.
        if (listener != null) {
            listener.cancel();
            timer.purge();
        }

        //wait half a second before attempting a decode in case user keeps moving
        listener = new PageListener(pages, pageNumber, fileAccess);
        timer.schedule(listener, 500);
    }

    /** if user stops multi-view long enough stops any existing threads
     * and starts decoders
     *
     */
    private class PageListener extends TimerTask {

        final Display pages;
        final FileAccess fileAccess;
        final int pageNumber;
        final int pageCount;

        private PageListener(final Display pages, final int pageNumber, final FileAccess fileAccess) {
            this.pages = pages;
            this.pageNumber = pageNumber;
            this.fileAccess = fileAccess;

            // Page count is read when the move happens, not when the task runs.
            pageCount = fileAccess.getPageCount();
        }

        //stop other threads and start decoder
        @Override
        public void run() {

            if (pages != null) {
                pages.stopGeneratingPage();

                //make sure the page number is at least 1
                if (pageNumber < 1) {
                    fileAccess.setPageNumber(1);
                }

                //decode other pages as background threads (if running)
                if (pages != null) {
                    pages.decodeOtherPages(pageNumber < 1 ? 1 : pageNumber, pageCount);
                }
            }
            // Marks this one-shot task as finished.
            cancel();
        }
    }

}
