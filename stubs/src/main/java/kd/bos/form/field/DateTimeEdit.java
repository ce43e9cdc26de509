/*
 * Stand-in for the platform: a field control.
 */
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
    public DateTimeEdit(String key) {
        super(key);
    }
}
