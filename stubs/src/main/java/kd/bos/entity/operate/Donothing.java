/* Stand-in for the platform: the Donothing operation. */
package kd.bos.entity.operate;

public class Donothing extends DefaultEntityOperate {
}
