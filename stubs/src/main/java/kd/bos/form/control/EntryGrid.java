/* Stand-in for the platform: the grid showing an entry entity's rows. */
package kd.bos.form.control;

public class EntryGrid extends Control {
}
