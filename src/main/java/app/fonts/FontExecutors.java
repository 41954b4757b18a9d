/*
 * Runs font work off the calling thread. newThreadPool builds a one-worker executor whose threads
 * come from PriorityThreadFactory. executeAsync wraps a task in CallbackRunnable, which runs it on
 * that executor and posts the result through the handler from MainThreadHandler.getHandler().
 * awaitResult instead blocks the caller until the task ends or times out. PriorityThread sets its
 * priority inside run, so the setting applies to the worker thread itself and not to the thread
 * that created it.
 */
package app.fonts;

import android.os.Handler;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FontExecutors
{
    /**
     * Core size 0, maximum 1 and an unbounded queue mean tasks queue up and run one at a time on a
     * single thread that starts on demand. allowCoreThreadTimeOut(true) throws
     * IllegalArgumentException unless keepAlive, in milliseconds, is above 0; FontLoader passes
     * 10000.
     */
    public static ThreadPoolExecutor newThreadPool(String tag, int priority, int keepAlive)
    {
        ThreadFactory threadFactory = new PriorityThreadFactory(tag, priority);
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(0, 1, keepAlive, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), threadFactory);
        tpe.allowCoreThreadTimeOut(true);
        return tpe;
    }

    /**
     * Returns at once; the reply always arrives through handler.post and never runs on the
     * caller's stack.
     */
    public static <T> void executeAsync(Executor executor, Callable<T> task, Consumer<T> reply)
    {
        Handler handler = MainThreadHandler.getHandler();
        CallbackRunnable cbr = new CallbackRunnable(handler, task, reply);
        executor.execute(cbr);
    }

    /**
     * A timeout surfaces as InterruptedException("timeout") and a failing task as a
     * RuntimeException wrapping the ExecutionException. The future is not cancelled, so a
     * timed-out task keeps running.
     */
    public static <T> T awaitResult(ExecutorService executor, Callable<T> task, int timeoutMs) throws InterruptedException
    {
        Future future = executor.submit(task);

        try
        {
            return (T)future.get(timeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (ExecutionException e)
        {
            throw new RuntimeException(e);
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        catch (TimeoutException e)
        {
            throw new InterruptedException("timeout");
        }
    }

    public static class CallbackRunnable<T> implements Runnable
    {
        public Callable<T> callable;
        public Consumer<T> replyCallback;
        public Handler handler;

        public CallbackRunnable(Handler handler, Callable<T> callable, Consumer<T> replyCallback)
        {
            this.callable = callable;
            this.replyCallback = replyCallback;
            this.handler = handler;
        }

        public void run()
        {
            // An exception from the callable is swallowed, and the reply then receives null.
            T result = null;

            try
            {
                result = callable.call();
            }
            catch (Exception ex)
            {
            }

            final T value = result;
            final Consumer<T> reply = replyCallback;
            handler.post(new Runnable()
            {
                public void run()
                {
                    reply.accept(value);
                }
            });
        }
    }

    public static class PriorityThreadFactory implements ThreadFactory
    {
        public String name;
        public int priority;

        public PriorityThreadFactory(String name, int priority)
        {
            this.name = name;
            this.priority = priority;
        }

        public Thread newThread(Runnable r)
        {
            return new PriorityThreadFactory.PriorityThread(r, name, priority);
        }

        public static class PriorityThread extends Thread
        {
            public final int priority;

            public PriorityThread(Runnable target, String name, int priority)
            {
                super(target, name);
                this.priority = priority;
            }

            public void run()
            {
                android.os.Process.setThreadPriority(this.priority);
                super.run();
            }
        }
    }
}
