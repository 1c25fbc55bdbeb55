// Stand-in for TaskChain (co.aikar.taskchain): the kinds of steps a chain runs.
package co.aikar.taskchain;

public interface TaskChainTasks {
    interface Task<R, A> {
        R run(A input);
    }

    interface FirstTask<R> {
        R run();
    }

    interface LastTask<A> {
        void run(A input);
    }

    interface GenericTask {
        void runGeneric();
    }
}
