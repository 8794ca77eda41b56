/*
 * Submits one task per array element to a fixed pool and folds the results in array order, not in
 * the order the tasks finish. Without setters the pool has one thread and there is no sum rule.
 */
package jalvazo.com.parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BinaryOperator;
import java.util.function.Function;

/**
 * Parallel over an array, on a fixed pool of threads.
 */
public class SimpleParallel<T, R> implements Parallel<T, R> {

    private final T[] elements;

    private int numThreads;

    private BinaryOperator<R> sumRule;

    public SimpleParallel(T[] elements) {
        this.elements = elements;
        this.numThreads = 1;
        this.sumRule = null;
    }

    @Override
    public void setNumThreads(int numThreads) {
        // Values below 1 are clamped to 1.
        this.numThreads = Math.max(1, numThreads);
    }

    @Override
    public void setSumRule(BinaryOperator<R> sumRule) {
        this.sumRule = sumRule;
    }

    @Override
    public R forEach(Function<T, R> function) {
        if (function == null || this.elements == null || this.elements.length < 1) {
            return null;
        }

        // The pool is never larger than the element count. For example, 8 threads over 3 elements
        // makes 3.
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(this.numThreads, this.elements.length));
        try {
            List<Future<R>> futures = new ArrayList<>();
            for (T element : this.elements) {
                futures.add(executor.submit(() -> function.apply(element)));
            }

            R sum = null;
            // Futures are awaited in submission order and the first result seeds the sum. With
            // three results a, b, c and rule f, the outcome is f(f(a, b), c).
            for (int i = 0; i < futures.size(); i++) {
                R result;
                try {
                    result = futures.get(i).get();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed task adds null to the fold, so the sum rule receives null.
                    // booleanAndRule turns any null into false.
                    result = null;
                }
                if (i == 0) {
                    sum = result;
                } else if (this.sumRule != null) {
                    // Without a sum rule, the results after the first are dropped and the first is
                    // returned.
                    sum = this.sumRule.apply(sum, result);
                }
            }

            return sum;

        } finally {
            // shutdown lets the pool threads end. On the normal path every future has already been
            // awaited.
            executor.shutdown();
        }
    }
}
