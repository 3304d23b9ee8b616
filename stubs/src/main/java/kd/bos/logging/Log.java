/* Stand-in for the host platform: a logger handed on to java.util.logging; {} placeholders take the arguments in turn. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        write(Level.INFO, message, args);
    }

    /**
     * Logs at WARNING here, as java.util.logging has no error level, while the host logger records
     * it as an error.
     */
    public void error(String message, Object... args) {
        write(Level.WARNING, message, args);
    }

    private void write(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        Throwable thrown = null;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                if (arg instanceof Throwable) {
                    thrown = (Throwable) arg;
                }
                continue;
            }
            sb.append(message, from, at).append(arg instanceof Object[] ? java.util.Arrays.toString((Object[]) arg) : arg);
            from = at + 2;
        }
        sb.append(message.substring(from));
        logger.log(level, sb.toString(), thrown);
    }
}
