// Stand-in for TaskChain (co.aikar.taskchain): what runs when abortIf stops a chain.
package co.aikar.taskchain;

public interface TaskChainAbortAction<A1, A2, A3> {
    void onAbort(TaskChain<?> chain, A1 arg1, A2 arg2);
}
