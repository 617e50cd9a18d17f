package kd.bos.mc.example;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * The example's start: boots the host, then runs the job named by the first argument. A job word "upload" runs
 * the class UploadJob of this package (its static beforeStart, if any, before the node's starters); the remaining
 * arguments go to its run method.
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: Example <job> [args...]   (jobs: see README.md)");
            return;
        }
        String word = args[0];
        String name = Character.toUpperCase(word.charAt(0)) + word.substring(1) + "Job";
        Class<?> job = Class.forName(Example.class.getPackage().getName() + "." + name);
        try {
            Host.boot(job);
            job.getMethod("run", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        } finally {
            System.out.flush();
        }
        System.exit(0);
    }
}
