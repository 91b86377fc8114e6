/* Stand-in for the platform: the Save operation. */
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
