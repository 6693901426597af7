/*
 * Turns a parsed Dosage into an absolute dose and, through the selected step of a DilutionSeries,
 * into a volume. The dosage, dilutions and amount must be set before calculating. The dose is
 * divided by the time denominator, multiplied by the Amount's first quantity in kg when the dosage
 * is per kg, and capped at maxAmount.
 */
package at.fenlebex.ralfmuellerbooklet.dosage;

import at.fenlebex.ralfmuellerbooklet.model.Quantity;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DosageCalculator
{
    private Dosage dosage;
    private DilutionSeries dilutions;
    private Amount amount;

    /**
     * Divides by the time denominator expressed in unit, at 13 decimals: 10 mg per 2 h with unit h
     * gives 5.
     */
    private BigDecimal divideByTimeDenominator(BigDecimal value, String unit)
    {
        if(dosage.hasUnitDenominator())
        {
            return value.divide(dosage
                    .getUnitDenominator()
                    .convertTo(unit), 13, RoundingMode.HALF_UP);
        }

        return value;
    }

    /**
     * Per-kg dosages scale by the Amount's first quantity over the denominator, both in kg: 5
     * mg/kg with 20 kg gives 100, which a maxAmount of 80 caps at 80; a null maxAmount means no
     * cap.
     */
    private BigDecimal limitAmount(BigDecimal value, BigDecimal maxAmount)
    {
        BigDecimal ret = value;

        if(dosage.hasWeightDenominator())
        {
            BigDecimal weight = dosage
                        .getWeightDenominator()
                        .convertTo("kg");

            ret = value
                        .multiply(amount.getFirst().convertTo("kg"))
                        .divide(weight, 20, RoundingMode.HALF_UP);
        }

        if(maxAmount == null || ret.compareTo(maxAmount) <= 0)
        {
            return ret;
        }

        return maxAmount;
    }

    public Dosage getDosage()
    {
        return dosage;
    }

    /**
     * Works in the dose's own unit and per one unit of its own time denominator, so maxAmount must
     * be given in that unit.
     */
    public BigDecimal calculateDose(BigDecimal maxAmount)
    {
        String        unit   = dosage.getDose().getUnit();
        BigDecimal    dose   = dosage.getDose().convertTo(unit);

        if(dosage.hasUnitDenominator())
        {
            dose = divideByTimeDenominator(dose, dosage.getUnitDenominator().getUnit());
        }

        return limitAmount(dose, maxAmount);
    }

    public void setAmount(Amount amount)
    {
        this.amount = amount;
    }

    public void setDilutions(DilutionSeries dilutions)
    {
        this.dilutions = dilutions;
    }

    public void setDosage(Dosage dosage)
    {
        this.dosage = dosage;
    }

    public DilutionSeries getDilutions()
    {
        return dilutions;
    }

    /**
     * Multiplies the dose in mg, per hour for a timed dosage, by the ml per mg of the selected
     * dilution: 100 mg with 20 mg in 1 ml gives 100 × 0.05 = 5 ml. maxAmount is compared in mg
     * here, and any exception, such as unset dilutions or a step without quantities, makes it
     * return null.
     */
    public BigDecimal calculateVolume(BigDecimal maxAmount)
    {
        BigDecimal ret = null;

        try
        {
            Quantity amountMg       = dilutions.current().getFirst();
            Quantity volumeMl       = dilutions.current().getSecond();
            BigDecimal amount       = amountMg.convertTo("mg");
            BigDecimal volume       = volumeMl.convertTo("ml");
            BigDecimal dose         = dosage.getDose().convertTo("mg");

            dose   = divideByTimeDenominator(dose, "h");
            dose   = limitAmount(dose, maxAmount);
            volume = volume.divide(amount, 14, RoundingMode.HALF_UP);

            ret = dose.multiply(volume);
        }
        catch(Exception e)
        {
        }

        return ret;
    }

    public Amount getAmount()
    {
        return amount;
    }
}
