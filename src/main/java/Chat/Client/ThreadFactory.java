/*
 * Runs tasks on pooled threads. run reuses an idle Runner or starts a new one, then hands it the
 * task. Each Runner waits for a task, runs it at maximum priority, prints any Throwable, and then
 * returns itself to the pool.
 */
package Chat.Client;

import java.util.Vector;

public final class ThreadFactory {

  static Vector threads=new Vector();

  private static synchronized void addThread(Runner r) {
    threads.addElement(r);
  }

  public static void run(Runnable r) {
    Runner runner;
    synchronized(ThreadFactory.class) {
      if ( threads.size()!=0 ) {
        runner=(Runner)threads.elementAt(0);
        threads.removeElementAt(0);
      } else {
        runner=new Runner();
      }
    }
    runner.setRunnable(r);
  }

  private static class Runner extends Thread {

    private Runnable r;

    Runner() { start(); }

    public void run() {
      setPriority(MAX_PRIORITY);
      while ( true ) {
        synchronized(this) {
          // Waiting in a loop copes with setRunnable arriving either before or after this point.
          while ( r==null ) {
	    try { wait(); }
  	    catch ( InterruptedException ie) { }
	  }
	}
	try { r.run(); } catch ( Throwable t ) { t.printStackTrace(); }
        r=null;
        ThreadFactory.addThread(this);
      }
    }

    synchronized void setRunnable(Runnable runnable) {
      if ( r!=null ) System.err.println("ThreadFactory.Runner.r!=null");
      r=runnable;
      notify();
    }

  }

}
