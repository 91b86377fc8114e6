/* Stand-in for the platform: the UnAudit operation. */
package kd.bos.entity.operate;

public class UnAudit extends DefaultEntityOperate {
}
