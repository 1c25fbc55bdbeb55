// Stand-in for TaskChain (co.aikar.taskchain): creates chains and holds the queues of shared chains.
package co.aikar.taskchain;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

public class TaskChainFactory {
    private final Map<String, Queue<SharedTaskChain>> sharedChains = new HashMap<>();
    final Consumer<Runnable> sync;
    final Consumer<Runnable> async;

    TaskChainFactory(Consumer<Runnable> sync, Consumer<Runnable> async) {
        this.sync = sync;
        this.async = async;
    }

    public <T> TaskChain<T> newChain() {
        return new TaskChain<>(this);
    }

    public <T> TaskChain<T> newSharedChain(String name) {
        return new SharedTaskChain<>(name, this);
    }

    Map<String, Queue<SharedTaskChain>> getSharedChains() {
        return sharedChains;
    }
}
