/*
 * Runs chains that share a name one after another, in the order they were created. Each
 * constructor appends the chain to a per-name queue kept in the factory's shared map. Every
 * lookup, head check and removal holds the map's lock. execute starts a chain only when it is at
 * the head, and its wrapped done callback drops it and starts the next chain that has already
 * asked to run.
 */
package co.aikar.taskchain;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

class SharedTaskChain<R> extends TaskChain<R> {
    private final String name;
    private final Map<String, Queue<SharedTaskChain>> sharedChains;
    private       Queue<SharedTaskChain>              queue;
    private volatile boolean isPending;
    private volatile boolean canExecute = true;

    SharedTaskChain(String name, TaskChainFactory factory) {
        super(factory);
        this.sharedChains = factory.getSharedChains();
        this.name = name;
        synchronized (this.sharedChains) {
            this.queue = this.sharedChains.get(this.name);
            if (this.queue == null) {
                this.queue = new ConcurrentLinkedQueue<>();
                this.sharedChains.put(this.name, this.queue);
            }
            queue.add(this);
        }
    }

    @Override public void execute(Consumer<Boolean> done, BiConsumer<Exception, TaskChainTasks.Task<?, ?>> errorHandler) {
        this.setErrorHandler(errorHandler);

        // Restores the caller's callback before done(finished), so the caller is told first and
        // only then does the turn pass on.
        this.setDoneCallback((finished) -> {
            this.setDoneCallback(done);
            this.done(finished);
            processQueue();
        });

        boolean runNow;
        synchronized (this.sharedChains) {
            this.isPending = this.queue.peek() != this;
            runNow = !this.isPending && this.canExecute;
            if (runNow) {
                this.canExecute = false;
            }
        }
        if (runNow) {
            this.execute0();
        }
    }

    private void processQueue() {
        this.queue.poll();
        SharedTaskChain chain;
        synchronized (this.sharedChains) {
            chain = this.queue.peek();
            if (chain == null) {
                this.sharedChains.remove(this.name);
                return;
            }
            // A next chain whose execute has not run yet is left alone; its own execute will later
            // find it at the head and start it.
            if (!chain.isPending) {
                return;
            }
            this.canExecute = false;
        }
        chain.execute0();
    }
}
