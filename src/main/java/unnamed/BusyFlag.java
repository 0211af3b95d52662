/*
 * Lets an object act as a busy/free gate around a one-element boolean array. markBusy sets the
 * flag, waiters block on the implementing object's own monitor, and markFree clears the flag and
 * wakes one waiter. Every party must share both the same array and the same object.
 */
package unnamed;

public interface BusyFlag
{
    default void markBusy(boolean[] flag)
    {
        flag[0] = true;
    }

    default void waitWhileBusy(boolean[] flag)
    {
        synchronized (this)
        {
            while (flag[0])
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    default void waitWhileBusyTimeout(boolean[] flag, int timeout)
    {
        synchronized (this)
        {
            while (flag[0])
            {
                try
                {
                    long t = System.currentTimeMillis();
                    wait(timeout);
                    // A timeout of 0 skips this branch, because wait(0) waits until notified. With
                    // 500 ms and a wake-up after 200 ms, 300 ms remain for the next wait.
                    if (timeout > 0)
                    {
                        timeout -= (System.currentTimeMillis() - t);
                        if (timeout <= 0)
                            break;
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    default void markFree(boolean[] flag)
    {
        synchronized (this)
        {
            flag[0] = false;
            notify();
        }
    }
}
