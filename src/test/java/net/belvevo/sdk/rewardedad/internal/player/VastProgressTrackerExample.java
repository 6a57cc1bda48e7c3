/*
 * Runs a VastProgressTracker over a simulated 10-second video and prints each listener event with
 * the position at which it arrived. The tracker schedules its polls through queue::add, and the
 * loop drains the queue in order, so the run ends once the tracker stops re-queuing. Two custom
 * offsets, at 3 and 6 seconds, are registered before start.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;

/**
 * Plays the tracker's caller: a queue that runs runnables in order, as a main-thread handler
 * would, and a player that moves forward on each read. Run with:
 * mvn -B test -Dtest=VastProgressTrackerExample
 */
public class VastProgressTrackerExample {

    private static final long DURATION = 10000;
    private static final long STEP = 1500;

    private final List<String> fired = new ArrayList<>();
    private long position;

    @Test
    public void run() {
        Deque<Runnable> queue = new ArrayDeque<>();
        // Each read advances 1500 ms, giving 1500, 3000 and so on up to 10500. The position then
        // holds at 10500 once it is past DURATION, so later reads repeat the same value.
        VastProgressTracker.VideoPlayer player = () -> position <= DURATION ? (position += STEP) : position;
        VastProgressTracker tracker = new VastProgressTracker(new VastProgressTracker.Listener() {
            @Override
            public void videoViewStarted() {
                print("start");
            }

            @Override
            public void videoViewReachedFirstQuartile() {
                print("first quartile");
            }

            @Override
            public void videoViewReachedMidpoint() {
                print("midpoint");
            }

            @Override
            public void videoViewReachedThirdQuartile() {
                print("third quartile");
            }

            @Override
            public void videoViewReachedComplete() {
                print("complete");
            }

            @Override
            public void videoViewReachedProgressOffset(List<String> uriList) {
                print("progress offset " + uriList);
            }
        }, player, queue::add, DURATION);

        tracker.addCustomProgress(3000, "https://example.invalid/progress-3s");
        tracker.addCustomProgress(6000, "https://example.invalid/progress-6s");
        tracker.start();
        while (!queue.isEmpty()) {
            queue.poll().run();
        }
        System.out.println("Fired: " + fired);
    }

    private void print(String event) {
        // position is the value after the most recent read, so it shows the read that triggered
        // the event.
        System.out.println(event + " at position " + position);
        fired.add(event);
    }
}
