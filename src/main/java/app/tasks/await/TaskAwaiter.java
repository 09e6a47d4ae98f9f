package app.tasks.await;

import T2.d_2;

import V2.h_2;

import java.util.concurrent.CancellationException;

import l3.m_2;
import l3.n_2;

import z1.e_2;
import z1.j_2;

/**
 * Suspends a coroutine until a task finishes, turning failure or cancellation into exceptions.
 */
public abstract class TaskAwaiter {

    public static final Object await(j_2 task, d_2 continuation) {
        return TaskAwaiter.awaitInternal(task, null, continuation);
    }

    private static final Object awaitInternal(final j_2 task, z1.a_2 tokenSource, d_2 continuation) {
        // A task that has already finished is answered at once without suspending.
        if (task.n()) {
            Exception exception;
            if ((exception = task.j()) != null) {
                // Rethrows the task's exception unchanged, even if it is checked.
                throw TaskAwaiter.<RuntimeException>sneakyThrow(exception);
            }
            if (!task.m()) {
                return task.k();
            }
            throw new CancellationException("Task " + task + " was cancelled normally.");
        }
        // Cancellable continuation in mode 1; the listener below resumes it exactly once.
        n_2 cancellable = new n_2(U2.b_2.b(continuation), 1);
        final m_2 resumable = cancellable;
        cancellable.A();
        task.c(q3.a_2.a, new e_2() {

            @Override
            public final void a(j_2 completedTask) {
                Exception exception;
                if ((exception = completedTask.j()) == null) {
                    if (completedTask.m()) {
                        // A cancelled task cancels the waiting coroutine.
                        m_2.a_2.a(resumable, null, 1, null);
                        return;
                    }
                    d_2 waiting = resumable;
                    P2.m_2.a_2 object = P2.m_2.a;
                    waiting.l(P2.m_2.a(completedTask.k()));
                    return;
                }
                d_2 waiting = resumable;
                P2.m_2.a_2 object = P2.m_2.a;
                waiting.l(P2.m_2.a(P2.n_2.a(exception)));
            }
        });
        Object object = cancellable.x();
        // Only when actually suspended is the frame reported for debug probes.
        if (object == U2.b_2.c()) {
            h_2.c(continuation);
        }
        return object;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
