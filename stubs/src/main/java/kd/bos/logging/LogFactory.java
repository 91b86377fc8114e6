/* Stand-in for the platform: hands out loggers that write to standard error while the system property ids.log is true. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[0]);
            }

            private void write(String level, String msg, Object[] args) {
                if (!Boolean.getBoolean("ids.log")) {
                    return;
                }
                StringBuilder sb = new StringBuilder(String.valueOf(msg));
                for (Object arg : args) {
                    int i = sb.indexOf("{}");
                    if (i < 0) {
                        sb.append(' ').append(arg);
                    } else {
                        sb.replace(i, i + 2, String.valueOf(arg));
                    }
                }
                System.err.println(level + " " + name + ": " + sb);
            }
        };
    }
}
