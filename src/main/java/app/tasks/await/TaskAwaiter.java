package app.tasks.await;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Suspends a coroutine until a task finishes, turning failure or cancellation into exceptions.
 */
public abstract class TaskAwaiter {

    public static final Object await(Task task, Continuation continuation) {
        return TaskAwaiter.awaitInternal(task, null, continuation);
    }

    private static final Object awaitInternal(final Task task, CancellationTokenSource tokenSource, Continuation continuation) {
        // A task that has already finished is answered at once without suspending.
        if (task.isComplete()) {
            Exception exception;
            if ((exception = task.getException()) != null) {
                // Rethrows the task's exception unchanged, even if it is checked.
                throw TaskAwaiter.<RuntimeException>sneakyThrow(exception);
            }
            if (!task.isCanceled()) {
                return task.getResult();
            }
            throw new CancellationException("Task " + task + " was cancelled normally.");
        }
        // Cancellable continuation in mode 1; the listener below resumes it exactly once.
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellable.initCancellability();
        task.addOnCompleteListener(MoreExecutors.directExecutor(), new OnCompleteListener() {

            @Override
            public final void onComplete(Task completedTask) {
                Exception exception;
                if ((exception = completedTask.getException()) == null) {
                    if (completedTask.isCanceled()) {
                        // A cancelled task cancels the waiting coroutine.
                        cancellable.cancel(null);
                        return;
                    }
                    cancellable.resumeWith(completedTask.getResult());
                    return;
                }
                cancellable.resumeWith(ResultKt.createFailure(exception));
            }
        });
        Object object = cancellable.getResult();
        // Only when actually suspended is the frame reported for debug probes.
        if (object == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return object;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
