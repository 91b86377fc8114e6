/* Stand-in for the platform: the Delete operation. */
package kd.bos.entity.operate;

public class Delete extends DefaultEntityOperate {
}
