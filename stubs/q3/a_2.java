package q3;

import java.util.concurrent.Executor;

/**
 * Stand-in for the coroutines library's direct executor, which it does not make public: runs each
 * task at once on the calling thread.
 */
public final class a_2 implements Executor {
    public static final a_2 a = new a_2();

    private a_2() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
