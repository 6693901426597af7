/*
 * Named set of steps keyed by id, where a StyledText step names the id of its successor and a
 * TextBlock groups StyledText lines; Page flattens it into search text. Steps live in a HashMap,
 * so no insertion order survives, and the parcel stores the title, the step count and then name
 * and step pairs.
 */
package at.fenlebex.ralfmuellerbooklet.entry;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.AppException;
import com.galmerel.parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class Scenario implements Parcelable {

    public static final Creator<Scenario> CREATOR = ParcelUtils.creatorFor(Scenario.class);

    /**
     * Keys are step ids, and each id maps to one step, as addStep enforces.
     */
    Map<String, Step> steps = new HashMap<String, Step>();

    String title;

    public Scenario() {
    }

    /**
     * Rebuilds the map from the count and pairs written by writeToParcel; it calls put directly,
     * so the duplicate check in addStep is not applied here.
     */
    @SuppressWarnings("unchecked")
    public Scenario(Parcel in) {
        title = in.readString();
        int stepsSize = in.readInt();
        for (int i = 0; i < stepsSize; i++) {
            String stepName = in.readString();
            steps.put(stepName, in.readParcelable(Step.class.getClassLoader()));
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Throws AppException when the id is already present, leaving the existing step in place.
     */
    public void addStep(String name, Step step) {
        if (steps.containsKey(name)) {
            throw new AppException("Duplicate step id: " + name);
        }
        steps.put(name, step);
    }

    public Step getStep(String stepName) {
        // Returns null for an unknown id.
        return steps.get(stepName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(steps.size());
        // Each pair is written as key then step, which the reading constructor consumes in that
        // order.
        for (Map.Entry<String, Step> entry : steps.entrySet()) {
            String key = entry.getKey();
            Step value = entry.getValue();
            dest.writeString(key);
            dest.writeParcelable(value, 0);
        }
    }

    /**
     * Subclasses need a CREATOR, as TextBlock and StyledText have, because steps are written with
     * writeParcelable.
     */
    public static abstract class Step implements Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        public abstract String getText();
    }

    public static class TextBlock extends Step {

        public static final Creator<TextBlock> CREATOR = ParcelUtils.creatorFor(TextBlock.class);

        /**
         * Holds only StyledText lines; getLineText and getText read their text field directly.
         */
        List<StyledText> lines = new ArrayList<StyledText>();

        public TextBlock() {
        }

        public TextBlock(Parcel in) {
            in.readList(lines, StyledText.class.getClassLoader());
        }

        /**
         * Throws IndexOutOfBoundsException for an index outside 0 to lines.size() - 1.
         */
        public String getLineText(int i) {
            return lines.get(i).text;
        }

        public List<StyledText> getLines() {
            return lines;
        }

        @Override
        public String getText() {
            // Joins line texts with a newline between them and none at the end, e.g. "a" and "b"
            // give "a\nb"; no lines give "".
            final int lineCount = lines.size();
            String text = "";
            for (int l = 0; l < lineCount; l++) {
                text += lines.get(l).text;
                if (l < lineCount - 1) {
                    text += "\n";
                }
            }
            return text;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written with writeList; the constructor reads it back with readList into the
            // initialized lines field.
            dest.writeList(lines);
        }
    }

    /**
     * A step holding one run of text, the id of the step after it, and a color and a gravity taken
     * from the constants below.
     */
    public static class StyledText extends Step {
        public static final String WHITE = "white";
        public static final String RED = "red";
        public static final String YELLOW = "yellow";
        public static final String GREEN = "green";
        public static final String BLUE = "blue";
        public static final String GRAY = "gray";
        public static final String LEFT = "left";
        public static final String CENTER = "center";
        public static final String RIGHT = "right";

        public static final Creator<StyledText> CREATOR = ParcelUtils.creatorFor(StyledText.class);

        String text;
        /**
         * Not checked against the step ids in the scenario.
         */
        String next;
        /**
         * The constants are not enforced; any string, including null, is accepted and parceled.
         */
        String color;
        String gravity;

        /**
         * Reads text, next, color and gravity in the order writeToParcel writes them.
         */
        public StyledText(Parcel in) {
            text = in.readString();
            next = in.readString();
            color = in.readString();
            gravity = in.readString();
        }

        public StyledText(String text, String next, String color, String gravity) {
            this.next = next;
            this.text = text;
            this.color = color;
            this.gravity = gravity;
        }

        public String getNext() {
            return next;
        }

        @Override
        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }

        public String getGravity() {
            return gravity;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeString(next);
            dest.writeString(color);
            dest.writeString(gravity);
        }
    }

}
