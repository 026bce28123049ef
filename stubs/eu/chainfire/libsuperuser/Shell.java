/*
 * Stand-in for libsuperuser's Shell (eu.chainfire:libsuperuser), which no registry here serves.
 * The app only calls Shell.SU.run("reboot") after an install. On a device that reboots it as root;
 * here the command is recorded and never run, as su on the build machine would really run it.
 */
package eu.chainfire.libsuperuser;

import java.util.ArrayList;
import java.util.List;

public class Shell {
    public static class SU {
        /** Commands the app asked to run as root, in order. */
        public static final List<String> commands = new ArrayList<>();

        public static synchronized List<String> run(String command) {
            commands.add(command);
            return null;
        }
    }
}
