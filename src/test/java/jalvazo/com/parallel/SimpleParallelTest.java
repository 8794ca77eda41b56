/*
 * Checks that SimpleParallel runs its function on each element across several threads and folds
 * the results with the sum rule. With the boolean AND rule, one false result makes the whole
 * result false. A second forEach on the same object shows that it can be reused.
 */
package jalvazo.com.parallel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class SimpleParallelTest {

    @Test
    void runsEveryElementOnThreadsAndFoldsWithTheRule() {
        Integer[] numbers = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // A concurrent set, because the function adds to it from several threads at once.
        Set<String> threads = ConcurrentHashMap.newKeySet();

        Parallel<Integer, Boolean> parallel = new SimpleParallel<>(numbers);
        parallel.setNumThreads(4);
        parallel.setSumRule(Parallel.booleanAndRule());
        // Only element 5 returns false, and under AND that alone makes the result false.
        assertFalse(parallel.forEach(n -> {
            threads.add(Thread.currentThread().getName());
            // The 50 ms pause keeps each call busy long enough for more than one of the 4 threads
            // to take elements.
            sleep();
            return n != 5;
        }));
        assertTrue(threads.size() > 1);
        // Every element is positive, so the fold gives true.
        assertTrue(parallel.forEach(n -> n > 0));
    }

    private static void sleep() {
        try {
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
