/*
 * Turns sampled playback positions into one-time progress events for a video ad. There are five
 * fixed marks at 0, 25, 50, 75 and 100 percent of the duration, plus caller-added offsets tied to
 * URIs. start schedules a self-repeating poll through the Dispatcher. Each poll reads the
 * VideoPlayer position, re-dispatches itself, fires all reached custom offsets as one batch and
 * fires at most one quartile. Listener callbacks always go through the Dispatcher and are never
 * run inline in the poll.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class VastProgressTracker {

    private final Listener listener;
    private final VideoPlayer videoPlayer;
    private final Dispatcher dispatcher;

    /**
     * For a non-negative duration these stay in ascending offset order and are consumed from the
     * front, so index 0 is the next mark due.
     */
    private final List<QuartileHolder> quartileList;
    private final List<CustomProgressHolder> customProgressHolderList = new ArrayList<>();

    /**
     * Set by stop and cleared by start. Both update methods check it first, so a poll already
     * queued does nothing after stop.
     */
    private boolean forceStop = false;

    VastProgressTracker(Listener listener, VideoPlayer videoPlayer, Dispatcher dispatcher, long duration) {
        this.listener = listener;
        this.videoPlayer = videoPlayer;
        this.dispatcher = dispatcher;
        quartileList = new ArrayList<>();

        quartileList.add(new QuartileHolder(0, new Runnable() {
            @Override
            public void run() {
                listener.videoViewStarted();
            }
        }));
        // Marks are truncated to whole units: for a duration of 30001 they are 7500, 15000 and
        // 22500.
        quartileList.add(new QuartileHolder((long) (duration * 0.25), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedFirstQuartile();
            }
        }));
        quartileList.add(new QuartileHolder((long) (duration * 0.5), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedMidpoint();
            }
        }));
        quartileList.add(new QuartileHolder((long) (duration * 0.75), new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedThirdQuartile();
            }
        }));
        quartileList.add(new QuartileHolder(duration, new Runnable() {
            @Override
            public void run() {
                listener.videoViewReachedComplete();
            }
        }));
    }

    /**
     * Reads the player position only while not stopped.
     */
    private void dispatcherUpdate() {
        if (forceStop) {
            return;
        }
        dispatcherUpdate(videoPlayer.getCurrentPosition());
    }

    /**
     * Removes each holder whose offset is at or below the position, so every offset fires once and
     * inclusively, unlike quartiles. All URIs reached in one poll go out in a single call, and
     * nothing is dispatched when none are reached.
     */
    private void handleCustomProgressTracking(long currentPosition) {
        ListIterator<CustomProgressHolder> listIterator = customProgressHolderList.listIterator();
        final List<String> reachedList = new ArrayList<>();
        while (listIterator.hasNext()) {
            CustomProgressHolder holder = listIterator.next();
            if (holder.offset <= currentPosition) {
                reachedList.add(holder.uri);
                listIterator.remove();
            }
        }

        if (reachedList.size() > 0) {
            dispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    listener.videoViewReachedProgressOffset(reachedList);
                }
            });
        }
    }

    /**
     * Offsets may be added in any order and at any time, since every poll scans the whole list.
     */
    void addCustomProgress(long offset, String uri) {
        customProgressHolderList.add(new CustomProgressHolder(offset, uri));
    }

    /**
     * The next poll is queued before events are handled, so polling continues while any quartile
     * remains. Once complete is removed, the following poll returns early, and custom offsets not
     * yet reached never fire.
     */
    void dispatcherUpdate(long currentPosition) {
        if (forceStop) {
            return;
        }

        if (quartileList.size() == 0) {
            return;
        }

        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                dispatcherUpdate();
            }
        });

        handleCustomProgressTracking(currentPosition);

        QuartileHolder holder = quartileList.get(0);
        // The comparison is strict, so the start callback fires only after the position exceeds 0;
        // complete, the last, also fires at the duration, which a player may report but not pass.
        // At most one quartile fires per tick, so a jump past several quartiles delivers them over
        // successive ticks.
        if (holder.offset < currentPosition || quartileList.size() == 1 && holder.offset == currentPosition) {
            quartileList.remove(0);
            dispatcher.dispatch(holder.callback);
        }
    }

    /**
     * Each call schedules its own poll chain, which re-dispatches itself until stopped or
     * finished.
     */
    void start() {
        forceStop = false;
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                dispatcherUpdate();
            }
        });
    }

    /**
     * Only sets the flag, so listener callbacks already dispatched still run.
     */
    void stop() {
        forceStop = true;
    }

    static class QuartileHolder {

        private final long offset;
        private final Runnable callback;

        public QuartileHolder(long offset, Runnable callback) {
            this.offset = offset;
            this.callback = callback;
        }
    }

    static class CustomProgressHolder {

        private final long offset;
        private final String uri;

        public CustomProgressHolder(long offset, String uri) {
            this.offset = offset;
            this.uri = uri;
        }
    }

    interface VideoPlayer {

        long getCurrentPosition();
    }

    /**
     * Receives both poll ticks and listener callbacks, so the spacing between polls is set by the
     * implementation.
     */
    interface Dispatcher {

        void dispatch(Runnable runnable);
    }

    /**
     * Each quartile method is called at most once per tracker. videoViewReachedProgressOffset gets
     * a fresh list for each batch.
     */
    interface Listener {

        void videoViewStarted();

        void videoViewReachedFirstQuartile();

        void videoViewReachedMidpoint();

        void videoViewReachedThirdQuartile();

        void videoViewReachedComplete();

        void videoViewReachedProgressOffset(List<String> uriList);
    }
}
