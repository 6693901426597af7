/*
 * Parses a semicolon-separated list of dilutions into mass-per-volume steps, keeps one step
 * selected by index, and groups steps that describe the same concentration for display. parse
 * splits the text and hands each segment to DilutionStep.parse, which uses splitParts to reduce it
 * to a mass quantity and a volume quantity. groupSteps folds steps with equal mg and ml values
 * into DilutionGroup objects, whose format method joins their source texts. selectStep and
 * setIndex choose the step that current and toString return, and the steps and index are parcelled
 * in the same order they are read back.
 */
package at.fenlebex.ralfmuellerbooklet.dosage;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.model.Quantity;
import at.fenlebex.ralfmuellerbooklet.v2014.R;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;
import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.DecimalFormatter;
import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DilutionSeries implements Parcelable
{
    public static final Parcelable.Creator<DilutionSeries> CREATOR = ParcelUtils.creatorFor(DilutionSeries.class);

    /**
     * One concentration, held as first (mass) and second (volume) once parse recognises the units,
     * plus source, which is the parsed text after its outer parentheses are stripped and not the
     * toString form.
     */
    public static class DilutionStep implements Parcelable
    {
        /**
         * Splits on = or ~ together with the whitespace around it, so "1 ml = 20 mg" yields "1 ml"
         * and "20 mg".
         */
        private static final String SPLIT_REGEX = "\\s*([=~])\\s*";

        public static final Parcelable.Creator<DilutionStep> CREATOR = ParcelUtils.creatorFor(DilutionStep.class);

        private Quantity first;
        private Quantity second;
        private String   source;

        private DilutionStep() {}

        protected DilutionStep(Parcel in)
        {
            first  = in.readParcelable(Quantity.class.getClassLoader());
            second = in.readParcelable(Quantity.class.getClassLoader());
            source = in.readString();
        }

        public static DilutionStep parse(String text)
        {
            // Only one trailing ")" and one leading "(" are removed, so "(1 ml = 20 mg)" becomes
            // "1 ml = 20 mg" while inner parentheses stay.
            text = text.replaceFirst("\\)$", "");
            text = text.replaceFirst("^\\(", "");

            List<DilutionPart> parts = splitParts(text);

            // A supported text gives exactly two parts; an equation with three sides gives three,
            // and text with neither a slash form nor = or ~ gives none, and both end here.
            if(parts.size() != 2)
            {
                String message = "The dilution format ist not supported: " + text;

                Logger.logErrorAndThrow(message);

                throw new UnsupportedOperationException(message);
            }

            String      unit1   = parts.get(0).unit;
            String      unit2   = parts.get(1).unit;
            BigDecimal  amount1 = parts.get(0).factor;
            BigDecimal  amount2 = parts.get(1).factor;

            DilutionStep step = new DilutionStep();

            step.source = text;

            // The mass quantity becomes first and the volume second whichever order the text used:
            // for 1 ml = 20 mg, unit1 is ml and unit2 mg, so the step is 20 mg per 1 ml. If the
            // units are not one mass and one volume, neither branch runs and the step keeps null
            // quantities.
            if
            (
                StringUtils.containsString(Quantity.VOLUME_UNITS, unit1) &&
                StringUtils.containsString(Quantity.MASS_UNITS, unit2)
            )
            {
                step.setValues(amount2, unit2, amount1, unit1);
            }
            else if
            (
                StringUtils.containsString(Quantity.MASS_UNITS, unit1) &&
                StringUtils.containsString(Quantity.VOLUME_UNITS, unit2)
            )
            {
                step.setValues(amount1, unit1, amount2, unit2);
            }

            return step;
        }

        /**
         * Returns parts whose first factor is 1 and whose later factors are ratios to the first
         * one, so parse receives a proportion rather than the raw numbers; an empty list means the
         * text fit neither form.
         */
        private static List<DilutionPart> splitParts(String text)
        {
            List<DilutionPart> ret = new ArrayList<>();

            // Slash form: "5 mg/ml" gives amount 5, first mg and second ml; a number followed by
            // whitespace is required before the unit, and the match may start anywhere but must
            // run to the end of the text.
            Pattern pattern = Pattern.compile("(\\d+([\\.,]\\d+)?)\\s+(.*?)/(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher  = pattern.matcher(text);

            if(matcher.find())
            {
                String amount = matcher.group(1);
                String first  = matcher.group(3);
                String second = matcher.group(4);

                DilutionPart part = new DilutionPart();

                // The unit after the slash gets the implied factor 1 and is listed first, so 5
                // mg/ml becomes the parts 1 ml and 5 mg, which parse turns into 5 mg per 1 ml.
                part.factor = new BigDecimal(1);
                part.unit   = second;
                part.operator = "=";

                ret.add(part);

                part = new DilutionPart();

                part.factor = DecimalFormatter.parseBigDecimal(amount);
                part.unit   = first;

                ret.add(part);
            }
            else
            {
                // Equation form, tried only when the slash form did not match.
                String[] parts = text.split(SPLIT_REGEX);

                if(parts.length > 1)
                {
                    // Splits one side into optional label text before the number, the number with
                    // a dot or comma decimal, and the unit, which starts at the first non-digit
                    // after the number.
                    pattern       = Pattern.compile("([^\\d]*)(\\d+([\\.,]\\d+)?)\\s*([^\\d].*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    // The matcher is created on the first side and reset onto each later side, so
                    // one compiled pattern serves every part.
                    matcher       = pattern.matcher(parts[0]);
                    BigDecimal baseAmount = BigDecimal.ZERO;

                    for(int i = 0; i < parts.length; i++)
                    {
                        if(i > 0)
                        {
                            matcher.reset(parts[i]);
                        }

                        // A side without any digit makes the group calls below throw
                        // IllegalStateException.
                        matcher.find();

                        DilutionPart part = new DilutionPart();

                        part.label = matcher.group(1).trim();

                        String amount = matcher.group(2);

                        part.unit = matcher.group(4);

                        if(i == 0)
                        {
                            part.factor = new BigDecimal(1);
                            // The first side's number is the base that every later number is
                            // divided by.
                            baseAmount = DecimalFormatter.parseBigDecimal(amount);
                        }
                        else
                        {
                            // Ratio to the first side at 14 decimals, HALF_UP: 2 ml = 40 mg gives
                            // factors 1 and 20.00000000000000; a first side of 0 makes divide
                            // throw ArithmeticException.
                            part.factor = DecimalFormatter.parseBigDecimal(amount).divide(baseAmount, 14, RoundingMode.HALF_UP);
                        }

                        if(i < parts.length - 1)
                        {
                            // Looks up the sign that follows this side in the full text by
                            // searching for the quoted side text followed by = or ~; the last side
                            // has no following sign and keeps a null operator.
                            Pattern operatorPattern = Pattern.compile(Pattern.quote(parts[i]) + "\\s*([=~])\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                            Matcher operatorMatcher = operatorPattern.matcher(text);

                            operatorMatcher.find();

                            part.operator = operatorMatcher.group(1);
                        }

                        ret.add(part);
                    }
                }
            }

            return ret;
        }

        public Quantity getFirst()
        {
            return first;
        }

        /**
         * parse always passes the mass first and the volume second; both quantities are replaced
         * together, so they are either both set or both null.
         */
        public void setValues
        (
            BigDecimal  first,
            String      firstUnit,
            BigDecimal  second,
            String      secondUnit
        )
        {
            this.first  = new Quantity(first, firstUnit);
            this.second = new Quantity(second, secondUnit);
        }

        public Quantity getSecond()
        {
            return second;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public String toString()
        {
            // Formats the volume, then " = ", then the mass, each with the scale argument 2, and
            // stays empty while either quantity is null; selectStep matches against this string,
            // not against source.
            String ret = "";

            if(second != null && first != null)
            {
                ret =
                    DecimalFormatter.formatBigDecimal(second.getValue(),2) +
                    " " + second.getUnit() + " = " +
                    DecimalFormatter.formatBigDecimal(this.first.getValue(),2) +
                    " " + this.first.getUnit();
            }

            return ret;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            // Order first, second, source must match the Parcel constructor.
            out.writeParcelable(first, 0);
            out.writeParcelable(second, 0);
            out.writeString(source);
        }

        /**
         * Intermediate result of splitParts: label is the text before the number (null in the
         * slash form), factor the ratio to the first part, and operator the sign after this part,
         * null on the last part.
         */
        private static class DilutionPart
        {
            public String     label;
            public BigDecimal factor;
            public String     unit;
            public String     operator;
        }
    }

    /**
     * Steps with equal concentration: amount and volume come from the step that opened the group,
     * index is that step's position in the series, and steps holds the source texts.
     */
    public static class DilutionGroup
    {
        public static final int FORMAT_SPACED = 0;
        public static final int FORMAT_TIGHT = 1;
        public static final int FORMAT_WRAPPED = 2;

        private Quantity amount;
        private Quantity volume;

        public List<String> steps = new ArrayList<>();
        public int index;

        /**
         * Joins the source texts with the localised equivalence label, wrapping each text in
         * opening and closing tags when tag is non-null. FORMAT_SPACED and unknown values put
         * single spaces around the label, FORMAT_TIGHT puts separator before it, FORMAT_WRAPPED
         * puts it after, and 3 on both sides; with steps a and b, FORMAT_WRAPPED and separator
         * <br> give a, a space, the label, <br>, then b. An empty list yields an empty string.
         */
        public String format(int format, String tag, String separator)
        {
            StringBuilder sb         = null;
            String        equalsSign = PrefsApplication.getContext().getString(R.string.lbl_isequivalentto);
            int           count      = steps.size();
            String openTag  = tag == null ? "" : ("<" + tag + ">");
            String closeTag = tag == null ? "" : ("</" + tag + ">");

            if(count > 0)
            {
                sb = new StringBuilder(openTag + steps.get(0) + closeTag);

                for(int i = 1; i < count; i++)
                {
                    switch(format)
                    {
                        case FORMAT_SPACED:
                        default:
                            sb.append(" " + equalsSign + " " + openTag + steps.get(i) + closeTag);
                            break;

                        case FORMAT_TIGHT:
                            sb.append(separator + equalsSign + " " + openTag + steps.get(i) + closeTag);
                            break;

                        case FORMAT_WRAPPED:
                            sb.append(" " + equalsSign + separator + openTag + steps.get(i) + closeTag);
                            break;

                        case 3:
                            sb.append(separator + equalsSign + separator + openTag + steps.get(i) + closeTag);
                            break;
                    }
                }
            }

            return sb == null ? "" : sb.toString();
        }
    }

    /**
     * Steps in text order; index selects the one current returns and starts at 0.
     */
    private List<DilutionStep> steps = new ArrayList<>();
    private int index = 0;

    private DilutionSeries(){}

    protected DilutionSeries(Parcel in)
    {
        // Reads steps then index, the order writeToParcel writes them.
        in.readList(steps, DilutionStep.class.getClassLoader());
        index = in.readInt();
    }

    /**
     * compareTo after converting to mg and ml, so equal amounts written with different scale or
     * units match. Returns null when no group matches; a step without quantities matches none.
     */
    private DilutionGroup findGroup(List<DilutionGroup> groups, Quantity amount, Quantity volume)
    {
        DilutionGroup ret   = null;
        int           count = groups.size();

        if(amount == null)
        {
            return ret;
        }

        BigDecimal amountMg = amount.convertTo("mg");
        BigDecimal volumeMl = volume.convertTo("ml");

        // Groups are tried in list order and the first with equal values wins.
        for(int i = 0; i < count; i++)
        {
            DilutionGroup group  = groups.get(i);

            if(group.amount == null)
            {
                continue;
            }

            BigDecimal    first  = group.amount.convertTo("mg");
            BigDecimal    second = group.volume.convertTo("ml");

            if
            (
                amountMg.compareTo(first) == 0 &&
                volumeMl.compareTo(second) == 0
            )
            {
                return group;
            }
        }

        return ret;
    }

    public static DilutionSeries parse(String text)
    {
        DilutionSeries ret = new DilutionSeries();

        // Blank segments are dropped, so a trailing semicolon is ignored; a single unsupported
        // segment stops the whole parse inside DilutionStep.parse.
        String[] parts = text.split(";");
        List<String> list = new ArrayList<>();

        //
        // remove empty parts
        //
        for(int i = 0; i < parts.length; i++)
        {
            if(!StringUtils.isBlank(parts[i]))
            {
                list.add(parts[i]);
            }
        }

        //
        // parse the steps
        //
        int count = list.size();

        for(int i = 0; i < count; i++)
        {
            DilutionStep step = DilutionStep.parse(list.get(i));

            ret.steps.add(step);
        }

        // Text without any non-blank segment yields an empty series, on which current and toString
        // throw IndexOutOfBoundsException because index 0 has no step.
        return ret;
    }

    /**
     * Each step joins the first existing group with the same mg and ml values or opens a new one,
     * and groups keep the order of their first step. For 5 mg/ml; 1 ml = 5 mg; 10 mg/ml the first
     * two steps are both 5 mg per 1 ml, giving one group with two texts and index 0 and a second
     * group with index 2. Steps without quantities never match, so each forms its own group.
     */
    public List<DilutionGroup> groupSteps()
    {
        List<DilutionGroup> ret    = new ArrayList<>();
        int                 count  = this.steps.size();
        DilutionGroup       group  = null;
        DilutionStep        step   = null;

        for(int i = 0; i < count; i++)
        {
            step = steps.get(i);

            group = findGroup(ret, step.first, step.second);

            if(group == null)
            {
                group        = new DilutionGroup();
                group.steps.add(step.source);
                group.amount = step.first;
                group.volume = step.second;
                group.index  = i;

                ret.add(group);
            }
            else
            {
                group.steps.add(step.source);
            }
        }

        //
        // remove duplicates
        //
        count = ret.size();

        for(int i = 0; i < count; i++)
        {
            group = ret.get(i);

            CollectionUtils.removeDuplicates(group.steps);
        }

        return ret;
    }

    /**
     * No range check: an index outside 0 to size()-1 makes current throw
     * IndexOutOfBoundsException.
     */
    public void setIndex(int index)
    {
        this.index = index;
    }

    public int size()
    {
        return steps.size();
    }

    /**
     * Selects the first step whose toString equals source and returns true; otherwise returns
     * false and leaves the selection unchanged.
     */
    public boolean selectStep(String source)
    {
        int index = 0;

        while(index < steps.size())
        {
            DilutionStep step    = steps.get(index);
            String       current = step.toString();

            if(current.equals(source))
            {
                setIndex(index);

                return true;
            }

            index++;
        }

        return false;
    }

    public DilutionStep current()
    {
        return steps.get(index);
    }

    public int getIndex()
    {
        return index;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        // Shows the selected step, so it fails like current on an empty series.
        return current().toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeList(steps);
        out.writeInt(index);
    }
}
