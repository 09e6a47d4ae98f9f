package app.tasks.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.CancellationException;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskAwaiterTest {

    private static class Waiter implements Continuation<Object> {
        Object result;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            this.result = result;
        }

        Throwable failure() {
            return ((Result.Failure) result).exception;
        }
    }

    @Test
    public void completedTasksAnswerAtOnce() {
        assertEquals("value", TaskAwaiter.await(Tasks.forResult("value"), new Waiter()));
        IllegalStateException failure = new IllegalStateException("boom");
        try {
            TaskAwaiter.await(Tasks.forException(failure), new Waiter());
            throw new AssertionError("not thrown");
        } catch (IllegalStateException thrown) {
            assertSame(failure, thrown);
        }
        try {
            TaskAwaiter.await(Tasks.forCanceled(), new Waiter());
            throw new AssertionError("not thrown");
        } catch (CancellationException expected) {
            // cancelled
        }
    }

    @Test
    public void pendingTaskResumesWithItsValueOrException() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Waiter waiter = new Waiter();
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), TaskAwaiter.await(source.getTask(), waiter));
        assertNull(waiter.result);
        source.setResult("later");
        ShadowLooper.idleMainLooper();
        assertEquals("later", waiter.result);

        TaskCompletionSource<String> failing = new TaskCompletionSource<>();
        Waiter failed = new Waiter();
        TaskAwaiter.await(failing.getTask(), failed);
        Exception failure = new Exception("checked");
        failing.setException(failure);
        ShadowLooper.idleMainLooper();
        assertSame(failure, failed.failure());
    }

    @Test
    public void cancelledTaskCancelsTheWaiter() {
        CancellationTokenSource cancellation = new CancellationTokenSource();
        TaskCompletionSource<String> source = new TaskCompletionSource<>(cancellation.getToken());
        Waiter waiter = new Waiter();
        TaskAwaiter.await(source.getTask(), waiter);
        cancellation.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(waiter.failure() instanceof CancellationException);
    }
}
