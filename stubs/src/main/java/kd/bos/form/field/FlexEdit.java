/*
 * Stand-in for the platform: a field control.
 */
package kd.bos.form.field;

public class FlexEdit extends FieldEdit {
    public FlexEdit(String key) {
        super(key);
    }
}
