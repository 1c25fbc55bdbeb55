// Stand-in for TaskChain (co.aikar.taskchain): steps run in order on the main thread or the pool.
package co.aikar.taskchain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class TaskChain<T> {
    private static final Object ABORT = new Object();

    private final TaskChainFactory factory;
    private final List<Step> steps = new ArrayList<>();
    private Consumer<Boolean> doneCallback;
    private BiConsumer<Exception, TaskChainTasks.Task<?, ?>> errorHandler;

    private record Step(Consumer<Runnable> executor, TaskChainTasks.Task<Object, Object> task) {
    }

    TaskChain(TaskChainFactory factory) {
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    private <R> TaskChain<R> add(Consumer<Runnable> executor, TaskChainTasks.Task<Object, Object> task) {
        steps.add(new Step(executor, task));
        return (TaskChain<R>) this;
    }

    public <R> TaskChain<R> asyncFirst(TaskChainTasks.FirstTask<R> task) {
        return add(factory.async, input -> task.run());
    }

    @SuppressWarnings("unchecked")
    public <R> TaskChain<R> sync(TaskChainTasks.Task<R, T> task) {
        return add(factory.sync, input -> task.run((T) input));
    }

    public TaskChain<?> sync(TaskChainTasks.GenericTask task) {
        return add(factory.sync, input -> {
            task.runGeneric();
            return null;
        });
    }

    public TaskChain<?> async(TaskChainTasks.GenericTask task) {
        return add(factory.async, input -> {
            task.runGeneric();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    public TaskChain<?> syncLast(TaskChainTasks.LastTask<T> task) {
        return add(factory.sync, input -> {
            task.run((T) input);
            return null;
        });
    }

    public TaskChain<T> abortIf(T value) {
        return abortIf(value, null, null, null);
    }

    public <A1, A2, A3> TaskChain<T> abortIf(T value, TaskChainAbortAction<A1, A2, A3> action, A1 arg1, A2 arg2) {
        return add(Runnable::run, input -> {
            if (!Objects.equals(input, value)) return input;
            if (action != null) action.onAbort(this, arg1, arg2);
            return ABORT;
        });
    }

    public void execute() {
        execute((Consumer<Boolean>) null, null);
    }

    public void execute(Runnable done) {
        execute(finished -> done.run(), null);
    }

    /**
     * Unlike TaskChain, which throws when a chain is executed a second time, this stub has no such
     * guard and would rerun the steps.
     */
    public void execute(Consumer<Boolean> done, BiConsumer<Exception, TaskChainTasks.Task<?, ?>> errorHandler) {
        setErrorHandler(errorHandler);
        setDoneCallback(done);
        execute0();
    }

    void setErrorHandler(BiConsumer<Exception, TaskChainTasks.Task<?, ?>> errorHandler) {
        this.errorHandler = errorHandler;
    }

    void setDoneCallback(Consumer<Boolean> doneCallback) {
        this.doneCallback = doneCallback;
    }

    void done(boolean finished) {
        if (doneCallback != null) doneCallback.accept(finished);
    }

    void execute0() {
        run(0, null);
    }

    private void run(int index, Object input) {
        if (index == steps.size()) {
            done(true);
            return;
        }
        Step step = steps.get(index);
        step.executor().accept(() -> {
            Object result;
            try {
                result = step.task().run(input);
            } catch (Exception e) {
                if (errorHandler != null) errorHandler.accept(e, step.task());
                else e.printStackTrace();
                done(false);
                return;
            }
            if (result == ABORT) done(false);
            else run(index + 1, result);
        });
    }
}
