/*
 * Runs scripted library calls in a separate JVM and reports each result as one line on standard
 * output. This lets tests check start-up before init and what earlier processes left on disk. run
 * builds and starts the child command, main dispatches on the first argument, and print turns each
 * answer or runtime exception into a line. The tests call cleanUp in their own process.
 */
package com.naver.kaleido;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A new process that asks the library what a test left on disk. The parent reads its standard
 * output, one answer a line.
 */
public class LocalJobProcess {

    /**
     * Runs main in a new JVM with kaleido_conf set to conf, and returns its output.
     */
    static String run(String conf, String... args) throws Exception {
        // Uses the parent's java binary and class path, passes kaleido_conf as a system property,
        // and puts main's arguments after the class name.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Dkaleido_conf=" + conf,
                LocalJobProcess.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is discarded, so only print's lines reach the output the parent reads.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // Reads all output before waitFor, so the child cannot block on a full output pipe.
            in.transferTo(out);
        }
        process.waitFor();
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Removes the clients still active in the workspaces that start with prefix, then their files.
     */
    static void cleanUp(String prefix) {
        // Iterates over a copy, so removing clients cannot disturb the walk over activeClients.
        for (KaleidoClientImpl client : new ArrayList<>(KaleidoManagerImpl.activeClients.values())) {
            if (client.getWorkspaceKey().startsWith(prefix)) {
                KaleidoManager.removeClient(client);
            }
        }
        // Matches every file in the working directory whose name starts with the prefix and
        // contains .db, such as the .db and .db-wal files.
        File[] files = new File(".").listFiles((dir, name) -> name.startsWith(prefix) && name.contains(".db"));
        for (File file : files) {
            file.delete();
        }
    }

    public static void main(String[] args) {
        try {
            // start calls getClient before init, so that line shows the exception; it then runs
            // init with this class's context and prints the environment.
            if (args[0].equals("start")) {
                print(() -> KaleidoManager.getClient(new MasterAuth("m"), "LocalJobNoInit", "c"));
                print(() -> {
                    KaleidoManager.init(new JavaContext(LocalJobProcess.class));
                    return KaleidoConfig.getEnvironment();
                });
                return;
            }
            // The other commands take a workspace and a client key as the second and third
            // arguments.
            KaleidoManager.init(new JavaContext());
            String workspace = args[1];
            String clientKey = args[2];
            print(() -> KaleidoManager.getLocalClientList(workspace).size());
            if (args[0].equals("read")) {
                // This call is expected to throw, so its line is the exception name.
                print(() -> KaleidoManager.getClient(new NaverOauth("token"), workspace, clientKey));
                KaleidoClient client = KaleidoManager.getClient(new MasterAuth("m"), workspace, clientKey);
                print(() -> KaleidoIntCnt.attach(client, "count").get());
                print(() -> KaleidoManager.removeClient(client));
            } else {
                print(() -> KaleidoManager.deleteLocalClient(workspace, clientKey));
                print(() -> KaleidoManager.getLocalClientList(workspace).size());
                print(() -> KaleidoManager.deleteLocalWorkspace(workspace));
            }
        } finally {
            // Exits in finally, so the child ends even when a call throws outside print.
            System.exit(0);
        }
    }

    private interface Answer {
        Object get();
    }

    /**
     * Prints the answer, or the simple name of the exception it throws.
     */
    private static void print(Answer answer) {
        Object value;
        try {
            value = answer.get();
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here; any other throwable ends main through the exit
            // in finally.
            value = e.getClass().getSimpleName();
        }
        System.out.println(value);
    }
}
