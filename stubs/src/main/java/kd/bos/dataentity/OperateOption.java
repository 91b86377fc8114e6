/* Stand-in for the platform: the options of an operation a service helper runs (the stand-in's operations take none). */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
