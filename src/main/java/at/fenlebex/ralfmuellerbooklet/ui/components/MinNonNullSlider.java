/*
 * A SeekBar that maps its integer progress onto a BigDecimal range. Progress counts thousandths
 * above the minimum, and the seek bar is its own change listener, so every change is forwarded as
 * a BigDecimal value. setRange has to be called before values mean anything. Example: with a range
 * of 1.5 to 3, max is 1500 and progress 250 reads as 1.75.
 */
package at.fenlebex.ralfmuellerbooklet.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The android default slider uses Integer values. We want to make it
 * more generic so that also BigDecimals can be used.
 * We define the used value range, meaning a minimum value and
 * a maximum.
 * The progress has a resolution of 1/1000 (=> 3 decimal places).
 */
public class MinNonNullSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private static final int PRECISION = 1000;
    private ValueChangedListener valueListener;
    private BigDecimal minValue;
    private BigDecimal maxValue;

    public MinNonNullSlider(Context context) {
        super(context);
        this.setOnSeekBarChangeListener(this);
    }

    public MinNonNullSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnSeekBarChangeListener(this);
    }

    public MinNonNullSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnSeekBarChangeListener(this);
    }

    private BigDecimal progressToValue(int progress) {
        // progress / 1000, kept at 15 decimal places and rounded half up, plus the minimum. Before
        // setRange it returns null.
        return minValue == null ? null : new BigDecimal(progress).divide(new BigDecimal(PRECISION),15, RoundingMode.HALF_UP).add(this.minValue);
    }

    /**
     * Sets the value range
     */
    public void setRange(BigDecimal minValue, BigDecimal maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Requires both bounds to be non-null. Digits past the third decimal of the span are
        // truncated by intValue.
        setMax(this.maxValue.subtract(minValue).multiply(new BigDecimal(PRECISION)).intValue());
    }

    public BigDecimal getValue() {
        return this.progressToValue(getProgress());
    }

    public void setValue(BigDecimal value) {
        if (minValue != null && maxValue != null) {
            if (value.compareTo(minValue) < 0 || value.compareTo(maxValue) > 0) {
                // A value outside the range resets the slider to the minimum instead of clamping
                // to the nearest end.
                value = minValue;
            }
            // For example, 2.0 in the range 1.5 to 3 gives progress 500, and 1.5004 gives 0,
            // because intValue truncates.
            setProgress(value.subtract(minValue).multiply(new BigDecimal(PRECISION)).intValue());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A change made by setValue comes through here as well. The value is null while no range
        // has been set.
        if (valueListener != null) valueListener.onValueChanged(progressToValue(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Pushes the current value to the listener on demand. It does nothing while the value is null.
     */
    public void notifyValueChanged() {
        BigDecimal value = this.getValue();
        if (valueListener != null && value != null) valueListener.onValueChanged(value);
    }

    public interface ValueChangedListener {
        void onValueChanged(BigDecimal newValue);
    }

    public void setOnValueChangedListener(ValueChangedListener newListener) {
        this.valueListener = newListener;
    }
}
