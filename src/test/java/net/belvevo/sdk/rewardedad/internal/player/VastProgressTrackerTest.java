/*
 * Checks when VastProgressTracker fires quartile and custom-offset callbacks and when its polling
 * stops. The player hands out positions in order and then repeats the last one, reads counts the
 * reads, and the scheduler only appends to queue, so each test sets time by how many queued
 * runnables it runs.
 */
package net.belvevo.sdk.rewardedad.internal.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class VastProgressTrackerTest {

    private static final List<String> QUARTILES =
        Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "complete");

    private final Deque<Runnable> queue = new ArrayDeque<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the value of reads at the moment of each quartile event, so a test can tell whether
     * two events came from the same poll.
     */
    private final List<Integer> readsAtEvent = new ArrayList<>();
    private final List<List<String>> offsetsReached = new ArrayList<>();
    private long[] positions;
    private int reads;

    private final VastProgressTracker tracker = new VastProgressTracker(new VastProgressTracker.Listener() {
        @Override
        public void videoViewStarted() {
            record("start");
        }

        @Override
        public void videoViewReachedFirstQuartile() {
            record("firstQuartile");
        }

        @Override
        public void videoViewReachedMidpoint() {
            record("midpoint");
        }

        @Override
        public void videoViewReachedThirdQuartile() {
            record("thirdQuartile");
        }

        @Override
        public void videoViewReachedComplete() {
            record("complete");
        }

        @Override
        public void videoViewReachedProgressOffset(List<String> uriList) {
            offsetsReached.add(uriList);
        }
    }, () -> positions[Math.min(reads++, positions.length - 1)], queue::add, 10000);

    private void record(String event) {
        events.add(event);
        readsAtEvent.add(reads);
    }

    /** Runs at most maxRuns queued runnables, in order. */
    private void runQueue(int maxRuns) {
        for (int run = 0; run < maxRuns && !queue.isEmpty(); run++) {
            queue.poll().run();
        }
    }

    private void runUntilPollingEnds() {
        runQueue(100);
        // An empty queue after 100 runs means the tracker stopped scheduling polls on its own.
        assertTrue("polling did not end", queue.isEmpty());
    }

    @Test
    public void quartilesFireInOrderAsPositionPassesThem_thenPollingEnds() {
        positions = new long[] {1, 2501, 5001, 7501, 10001};
        tracker.start();
        runUntilPollingEnds();
        assertEquals(QUARTILES, events);
    }

    @Test
    public void completeFiresWhenPositionStopsAtTheDuration() {
        // The last position equals the duration and repeats on every read, so polling can only end
        // if reaching 10000 exactly counts as complete.
        positions = new long[] {1, 2501, 5001, 7501, 10000};
        tracker.start();
        runUntilPollingEnds();
        assertEquals(QUARTILES, events);
    }

    @Test
    public void nothingFiresAtExactlyZero_andJumpDeliversOnePerTick() {
        positions = new long[] {0, 0, 10001};
        tracker.start();
        runQueue(2);
        assertEquals(2, reads);
        // Two reads of 0 produced no start event, so start needs a position above zero.
        assertTrue(events.isEmpty());

        runUntilPollingEnds();
        assertEquals(QUARTILES, events);
        // The jump to 10001 makes all five events due at once, yet they arrive on five different
        // reads.
        assertEquals("each quartile on a tick of its own", 5, new HashSet<>(readsAtEvent).size());
    }

    @Test
    public void customOffsetsAreInclusive_reportedOnce_andGroupedPerTick() {
        tracker.addCustomProgress(2000, "two");
        tracker.addCustomProgress(3000, "three");
        tracker.addCustomProgress(5000, "five");
        positions = new long[] {2000, 5000, 10001};
        tracker.start();
        runUntilPollingEnds();
        // 2000 is reported at exactly 2000, 3000 and 5000 arrive together in one list at 5000, and
        // nothing repeats at 10001.
        assertEquals(Arrays.asList(Arrays.asList("two"), Arrays.asList("three", "five")), offsetsReached);
    }

    @Test
    public void stopEndsPolling() {
        positions = new long[] {1};
        tracker.start();
        runQueue(1);
        tracker.stop();
        runUntilPollingEnds();
        // A single read shows that no runnable run after stop reads the player again.
        assertEquals(1, reads);
        assertEquals(Arrays.asList("start"), events);
    }
}
