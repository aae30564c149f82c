package app.helpers;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * LoopingTask -- base class for a Runnable that calls {@link #doWork()} until a stop is requested.
 * Subclasses implement {@link #doWork()}.
 */
public abstract class LoopingTask implements Runnable
{
  private static final String TAG = LoopingTask.class.getSimpleName(  );

  /**
   * Set once a stop has been requested; volatile so that other threads see the change.
   */
  private volatile boolean stopRequested = false;

  /**
   * Changes the value of the <b>stopRequested</b> field, if it differs.
   * @param newValue The new value
   */
  private void setStopRequested( boolean newValue )
  {
    if ( stopRequested != newValue ) {
      stopRequested = newValue;
    }
  }

  /**
   * log a message to indicate that the run loop has ended
   */
  protected void onRunEnded(  )
  {
    // Uses the current thread's name, so it names whichever thread ran run().
    CLogger.logUnconditional( TAG, Log.DEBUG, Thread.currentThread(  ).getName(  ) + " -- run()/main() has stopped");
  }

  public boolean isStopRequested(  )
  {
    return stopRequested;
  }

  public boolean shouldKeepRunning(  )
  {
    return ( ! isStopRequested(  ) );
  }

  /**
   * Request the loop to stop running; the loop checks this before each call to doWork().
   */
  public void requestStop(  )
  {
    setStopRequested( true );
  }

  /**
   * The stop flag is checked before each doWork() call, and onRunEnded() follows when the loop
   * exits. An Error from doWork() is not caught and skips onRunEnded().
   */
  public void run(  )
  {
    while ( shouldKeepRunning(  ) ) {
      try {
        doWork(  );
      } catch ( InterruptedException ie ) {
        // interruptions are ignored
      } catch ( Exception ex ) {
        // Other exceptions are logged rather than rethrown, so they never end the thread.
        CLogger.logUnconditionalWithPriority( TAG, Log.VERBOSE, "problem in main", ex );
      }

      requestStop(  );
    }

    onRunEnded(  );
  }

  /**
   * abstract method that subclasses must implement
   * @throws InterruptedException if the work is interrupted
   */
  protected abstract void doWork(  ) throws InterruptedException;
}
