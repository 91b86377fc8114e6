/* Stand-in for the platform: the Audit operation. */
package kd.bos.entity.operate;

public class Audit extends DefaultEntityOperate {
}
