/*
 * Fills in default settings for keys missing from the input's namelist, changing that namelist in
 * place. Each key is looked up, and a "key = default" line is passed to setValue only when the key
 * is absent. nphMethod is the one derived setting. When it is absent, it is set from the
 * aprioriNPH flag: nonzero gives apriori and otherwise none. When it is present, aprioriNPH is
 * removed. A null namelist leaves nothing to correct.
 */
package jalvazo.input.slhmc.corrector;

import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.slhmc.HMCInput;

public final class HMCInputCorrector {

    /**
     * The input whose namelist is corrected; it is fixed at construction and is never null.
     */
    private HMCInput input;

    public HMCInputCorrector(HMCInput input) {
        if (input == null) {
            throw new IllegalArgumentException("input is null.");
        }

        this.input = input;
    }

    public void correctInput() {
        QENamelist namelist = this.input.getNamelist();
        if (namelist == null) {
            return;
        }

        QEValue value = null;

        // A key that is already present is never overwritten, whatever its value.
        value = namelist.getValue("restart");
        if (value == null) {
            namelist.setValue("restart = 1");
        }

        value = namelist.getValue("initialTrain");
        if (value == null) {
            namelist.setValue("initialTrain = 200");
        }

        value = namelist.getValue("refreshTrain");
        if (value == null) {
            namelist.setValue("refreshTrain = 1");
        }

        value = namelist.getValue("acceptedOnly");
        if (value == null) {
            namelist.setValue("acceptedOnly = 0");
        }

        value = namelist.getValue("nnpSteps");
        if (value == null) {
            namelist.setValue("nnpSteps = 10");
        }

        value = namelist.getValue("nnpStepsAuto");
        if (value == null) {
            namelist.setValue("nnpStepsAuto = 1");
        }

        value = namelist.getValue("dftSteps");
        if (value == null) {
            namelist.setValue("dftSteps = 100");
        }

        value = namelist.getValue("trainSteps");
        if (value == null) {
            namelist.setValue("trainSteps = 50");
        }

        value = namelist.getValue("timeStep");
        if (value == null) {
            namelist.setValue("timeStep = 0.25");
        }

        value = namelist.getValue("temperature");
        if (value == null) {
            namelist.setValue("temperature = 300.0");
        }

        value = namelist.getValue("nphMethod");
        if (value == null) {
            QEValue aprioriNPH = namelist.getValue("aprioriNPH");

            // A missing aprioriNPH counts the same as zero. For example, aprioriNPH = 1 with no
            // nphMethod gives "nphMethod = apriori", while an absent or 0 flag gives "nphMethod =
            // none".
            if (aprioriNPH != null && aprioriNPH.getIntegerValue() != 0) {
                namelist.setValue("nphMethod = apriori");
            } else {
                namelist.setValue("nphMethod = none");
            }
        } else {
            // An explicit nphMethod takes precedence, and the aprioriNPH flag is dropped so that
            // only one of the two settings remains.
            namelist.removeValue("aprioriNPH");
        }

        value = namelist.getValue("nphBoxType");
        if (value == null) {
            namelist.setValue("nphBoxType = tri");
        }

        value = namelist.getValue("nphPressure");
        if (value == null) {
            namelist.setValue("nphPressure = 1.0");
        }

        value = namelist.getValue("nphPresDamp");
        if (value == null) {
            namelist.setValue("nphPresDamp = 250.0");
        }
    }

}
