/* Stand-in for the platform: a business error whose message is shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(null, new ErrorCode("KDBizException", message));
    }
}
