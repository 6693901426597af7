/*
 * Direct calls check the parsing and arithmetic the calculators use: Dosage texts, DilutionSeries
 * grouping, DosageCalculator rates, FormulaEvaluator brackets and conditions, FormulaFactory and
 * the gestation day count. One test starts the dosage calculator through the driver. BigDecimal
 * results are compared with compareTo, so 3 and 3.00 count as equal. Text results carry the comma
 * decimal sign the app shows.
 */
package at.fenlebex.ralfmuellerbooklet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import at.fenlebex.ralfmuellerbooklet.core.logic.FormulaFactory;
import at.fenlebex.ralfmuellerbooklet.dosage.Amount;
import at.fenlebex.ralfmuellerbooklet.dosage.DilutionSeries;
import at.fenlebex.ralfmuellerbooklet.dosage.Dosage;
import at.fenlebex.ralfmuellerbooklet.dosage.DosageCalculator;
import at.fenlebex.ralfmuellerbooklet.model.FormulaEvaluator;
import at.fenlebex.ralfmuellerbooklet.ui.activities.DosageCalcActivity;
import at.fenlebex.ralfmuellerbooklet.ui.activities.listdetailbase.SceneLauncher;
import at.fenlebex.ralfmuellerbooklet.ui.entityfragments.CustomGestationCalcFragment;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the calculators rest on: dose texts, dilutions and rates, formulas, the gestation day count. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorRulesTest {
    @Test
    public void dosesDilutionsAndRates() {
        Dosage range = Dosage.parse("0,05-0,2 mg/kg/h");             // Midazolam perfusor: middle is the dose
        assertTrue(range.hasMinAndMax() && range.hasWeightDenominator() && range.hasUnitDenominator());
        // For a range, the text shows its middle: (0,05 + 0,2) / 2 = 0,125.
        assertEquals("0,125 mg/kg/h", range.toString());
        Dosage three = Dosage.parse("3-6-10 mg");
        // Of three values the middle one, 6, is shown, while the lowest stays the minimum.
        assertEquals("6 mg", three.toString());
        assertEquals(0, three.getMinAmount().getValue().compareTo(new BigDecimal(3)));
        assertFalse(three.hasWeightDenominator());

        List<DilutionSeries.DilutionGroup> groups = DilutionSeries.parse("1 mg/ml;1 mg = 1 ml;1 mg = 10 ml;(0,1 mg = 1 ml)").groupSteps();
        assertEquals(2, groups.size());                               // equal steps share a button
        // Both steps hold 0,1 mg per ml and share a group. The brackets around the last step are
        // gone from its text, and the group's index 2 matches its first step's place in the
        // series.
        assertEquals("[1 mg = 10 ml, 0,1 mg = 1 ml]", groups.get(1).steps.toString());
        assertEquals(2, groups.get(1).index);

        // 0,125 mg/kg/h x 70 kg = 8,75 mg/h of 5 mg in 5 ml
        assertEquals("8.75", rate("0,05-0,2 mg/kg/h", "5 mg = 5 ml", 70));
        // 0,1 µg/kg/min x 70 kg = 7 µg/min = 0,42 mg/h of 1 mg in 50 ml = 21 ml/h
        assertEquals("21.00", rate("0,1 \u00b5g/kg/min", "1 mg = 50 ml", 70));
    }

    private static String rate(String dose, String dilution, int kg) {
        DosageCalculator c = new DosageCalculator();
        c.setDosage(Dosage.parse(dose));
        c.setDilutions(DilutionSeries.parse(dilution));
        c.setAmount(new Amount());
        c.getAmount().setFirst(new BigDecimal(kg), "kg");
        // calculateVolume gives the volume rate for the weight held as the first amount. Rounding
        // HALF_UP to two places, then toPlainString, gives texts such as 8.75 and 21.00.
        return c.calculateVolume(null).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    @Test
    public void formulas() {
        Map<String, BigDecimal> v = new HashMap<>();
        v.put("age", BigDecimal.ZERO);
        v.put("weight", new BigDecimal("0.5"));
        String adrenalin = "[{0.01}$weight*0.01{1}/2\\] mg";           // child table row, limited to 0,01-1 mg
        // 0,5 kg x 0,01 = 0,005 mg is below the lower limit, so the row shows 0,01 mg. At 150 kg,
        // 1,5 mg is cut to 1 mg.
        assertEquals("0,01 mg", FormulaEvaluator.evaluateBrackets(adrenalin, v));
        v.put("weight", new BigDecimal(150));
        assertEquals("1 mg", FormulaEvaluator.evaluateBrackets(adrenalin, v));
        String tube = "[/$age lt 1\\\"3,0\"|\"3,5\"] mm";
        assertEquals("3,0 mm", FormulaEvaluator.evaluateBrackets(tube, v));
        v.put("age", BigDecimal.ONE);
        assertEquals("3,5 mm", FormulaEvaluator.evaluateBrackets(tube, v));
        // With the condition false and no text after |, the result is ?.
        assertEquals("?", FormulaEvaluator.evaluateBrackets("[/$age lt 1\\\"x\"]", v));
        // * and ^ bind before + and -, and equal operators go left to right: 10-2-3 is 5, and
        // 2^3*2 is 16.
        assertEquals("14 5 16 -2", FormulaEvaluator.evaluateBrackets("[2+3*4] [10-2-3] [2^3*2] [2-5+1]", v));
        assertTrue(FormulaEvaluator.isConditionMet(null, v) && FormulaEvaluator.isConditionMet("$age lt 2", v));
        // age 1 ge 1 holds but weight 150 lt 20 does not, so the and fails. A null condition
        // counts as met.
        assertFalse(FormulaEvaluator.isConditionMet("$age ge 1 and $weight lt 20", v));

        assertEquals(0, FormulaFactory.create("0.2*x").compute(new BigDecimal("32.5")).compareTo(new BigDecimal("6.5")));
        assertEquals(0, FormulaFactory.create("heparin_70max4000").compute(BigDecimal.ONE, new BigDecimal(80)).compareTo(new BigDecimal(4000)));
        try {
            // A formula over w is refused with an AppException. If create returns, the test fails.
            FormulaFactory.create("0.2*w");
            throw new AssertionError("unknown formula accepted");
        } catch (AppException expected) {
        }
    }

    /** The day count behind the gestation week, with the times of day two Calendar.getInstance() calls give. */
    @Test
    public void gestationDaysAcrossSummerTime() {
        TimeZone zone = TimeZone.getDefault();
        // The zone is fixed so that the clock changes fall where the assertions expect. The
        // finally block restores it for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        try {
            // Calendar months count from 0, so 2 to 3 is March to April: 31 days, though the
            // spring clock change shortens one of them by an hour.
            assertEquals(31, CustomGestationCalcFragment.daysBetween(at(2026, 2, 1, 0), at(2026, 3, 1, 0)));
            // Counting from May back to March gives a negative count, -61, even with the end a few
            // milliseconds later in its day.
            assertEquals(-61, CustomGestationCalcFragment.daysBetween(at(2026, 4, 1, 0), at(2026, 2, 1, 3)));
            assertEquals(-10, CustomGestationCalcFragment.daysBetween(at(2026, 10, 20, 0), at(2026, 10, 10, 3)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * set with six fields leaves MILLISECOND as getInstance found it, so it is set too, giving
     * 10:00 plus the given milliseconds.
     */
    private static Calendar at(int year, int month, int day, int millis) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 10, 0, 0);
        c.set(Calendar.MILLISECOND, millis);
        return c;
    }

    /** A dose without dilutions: the calculator reports it and closes instead of crashing. */
    @Test
    public void dosageCalcWithoutDilutionsReportsError() {
        AppDriver app = new AppDriver();
        Activity drug = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty dilution text gives the calculator no steps to offer.
        SceneLauncher.displayDosageCalc(drug, "", "Kinder: ", "0,01 mg/kg", "", null, null, null, null, null, null, null);
        Activity calc = app.launch(shadowOf(drug).getNextStartedActivity());
        // The calculator finishes itself and leaves an alert that gives the reason.
        assertTrue(calc instanceof DosageCalcActivity && calc.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Es sind keine Informationen zu möglichen Verdünnungen vorhanden. Der Rechner kann nicht angezeigt werden.",
                shadowOf(dialog).getMessage().toString());
    }

    /** A step that is not one mass and one volume keeps a button of its own; the other steps still group. */
    @Test
    public void dilutionStepWithoutMassAndVolume() {
        // 2 mg = 1 mg has two masses and forms a group alone, while the two steps of 1 mg per ml
        // group together.
        List<DilutionSeries.DilutionGroup> groups = DilutionSeries.parse("2 mg = 1 mg;1 mg/ml;1 mg = 1 ml").groupSteps();
        assertEquals(2, groups.size());
        assertEquals("[1 mg/ml, 1 mg = 1 ml]", groups.get(1).steps.toString());
    }

    /** Each subtraction changes only its own place, and a variable is not read as a shorter one's name. */
    @Test
    public void formulaOperandsAndVariablesStayApart() {
        Map<String, BigDecimal> v = new LinkedHashMap<>();
        // w is put before weight in this ordered map, so a substitution that walks the names in
        // order would meet w first.
        v.put("w", BigDecimal.ONE);
        v.put("weight", new BigDecimal(20));
        // Left to right: 3-5 = -2, +13 = 11, -5 = 6.
        assertEquals("6", FormulaEvaluator.evaluateBrackets("[3-5+13-5]", v));
        // 20 x 2 + 1 = 41, so $weight is not read as $w.
        assertEquals("41", FormulaEvaluator.evaluateBrackets("[$weight*2+$w]", v));
    }
}
