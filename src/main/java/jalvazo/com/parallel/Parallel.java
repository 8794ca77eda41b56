package jalvazo.com.parallel;

import java.util.function.BinaryOperator;
import java.util.function.Function;

/**
 * Runs a function on every element on some threads and folds the results with a sum rule.
 */
public interface Parallel<T, R> {

    static BinaryOperator<Boolean> booleanAndRule() {
        return (b1, b2) -> b1 != null && b2 != null && b1.booleanValue() && b2.booleanValue();
    }

    void setNumThreads(int numThreads);

    void setSumRule(BinaryOperator<R> sumRule);

    /**
     * Returns the results folded by the sum rule (the first result without a rule; null for no
     * element).
     */
    R forEach(Function<T, R> function);
}
