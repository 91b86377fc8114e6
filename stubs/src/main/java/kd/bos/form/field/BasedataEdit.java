/* Stand-in for the platform: the edit control of a base data field. */
package kd.bos.form.field;

public class BasedataEdit extends FieldEdit {
}
