/* Stand-in for the platform: the UnSubmit operation. */
package kd.bos.entity.operate;

public class UnSubmit extends DefaultEntityOperate {
}
