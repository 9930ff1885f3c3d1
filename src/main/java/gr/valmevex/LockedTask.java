/*
 * Wraps task execution in an optional shared ReentrantLock, acquired in onBeforeExecute and
 * released in onAfterExecute; with no lock set, both hooks do nothing.
 */
package gr.valmevex;

import java.util.concurrent.locks.ReentrantLock;

public abstract class LockedTask<T> extends AsyncTaskBase<T> {
    private ReentrantLock lock;

    /**
     * Returns this cast to whatever type the caller expects, so it can be chained; the cast is
     * unchecked.
     */
    public <I extends AsyncTaskBase> I setLock(ReentrantLock lock) {
        this.lock = lock;
        return (I)this;
    }

    @Override
    protected void onAfterExecute(AsyncTaskBase.TaskState state) {
        if (lock != null) {
            lock.unlock();
        }
    }

    @Override
    protected void onBeforeExecute() {
        if (lock != null) {
            lock.lock();
        }
    }
}
