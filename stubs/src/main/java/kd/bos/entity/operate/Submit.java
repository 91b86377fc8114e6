/* Stand-in for the platform: the Submit operation. */
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
