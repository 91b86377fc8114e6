/* Stand-in for the platform: a user's options of a list (the stand-in keeps none of its own: a list takes one as given). */
package kd.bos.entity.list.option;

public class ListUserOption {
}
