/*
 * Two run kinds, Training and Testing, with no further state.
 */
package jalvazo.run.nnp.type;

public enum NNPRunningType {
    Training,
    Testing
}
