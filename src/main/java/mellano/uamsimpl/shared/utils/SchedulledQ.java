/*
 * Delivers queued objects to consumer threads, each object possibly several times. push stores an
 * entry with a delivery count, a re-delivery delay and an optional due time. pop blocks until the
 * head entry is due, removes it and, while deliveries remain, puts it back due delay milliseconds
 * later. Immediate entries go to the front and scheduled ones stay in due-time order. Threads
 * blocked in pop register in freeThreadsV (nothing to consider) or waitingThreadsV (sleeping until
 * an entry is due), and put uses those vectors as monitors to wake them. main is a standalone load
 * test that writes per-message delivery times to files.
 */
package mellano.uamsimpl.shared.utils;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SchedulledQ {

  /**
   * With these defaults each pushed object is returned by pop once, with no delay.
   */
  final static public short DEFAULT_REENTRIES = 1;
  final static public long DEFAULT_DELAY = 0;
  protected int defReentr;
  protected long defDelay;
  
  protected Vector queueVec = null,
  				   freeThreadsV = null,
  				   waitingThreadsV = null;

  /**
   * One queued item: its data, the deliveries left, the gap between deliveries and its due time in
   * milliseconds, where -1 means due immediately.
   */
  class TableEntry {
    int  reentries;
    long delay;
    long schedule = -1;
    Object data;

    TableEntry(Object i_dat) {
      this(i_dat, DEFAULT_REENTRIES, -1);
    }

    TableEntry(Object i_dat, int i_reentr, long i_delay) {
      data = i_dat;
      reentries = i_reentr;
      delay = i_delay;
    }

    TableEntry(Object i_dat, int i_reentr, long i_delay, long i_sched) {
      data = i_dat;
      reentries = i_reentr;
      delay = i_delay;
      schedule = i_sched;
    }


    /**
     * An entry scheduled -1 is always timed out, because -1 is below any current time; so is any
     * due time already past.
     */
    final boolean isTimedOut() {
      return (schedule < System.currentTimeMillis());
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
      return new StringBuffer(
        "MSG: ").append(data.toString()).
        append("  reent: ").append(reentries).
        append(" delay: ").append(delay).
        append(" chedul :").append(schedule).toString();
    }
  }

  public SchedulledQ() {
    this(DEFAULT_REENTRIES, DEFAULT_DELAY);
  }

  public SchedulledQ(int repeats, long delay) {
    super();

    freeThreadsV    = new Vector(10);
    waitingThreadsV = new Vector(10);

    queueVec        = new Vector(100, 20);

    defReentr       = repeats;
    defDelay        = delay;
  }

  public void push(Object obj) {
    push(obj, defReentr, defDelay);
  }

  public void push(Object obj, int reentr, long delay) {
    push(obj, reentr, delay, -1);
  }

  public void push(Object obj, int reentr, long delay, long sched_time) {
    TableEntry entry = new TableEntry(obj, reentr, delay, sched_time);
    put(entry);
  }

  protected void put(TableEntry i_entry) {

    Thread.currentThread().getName();

    // Unscheduled entries skip ordering and go ahead of every scheduled one. A free thread is
    // woken if one is registered, otherwise a waiting thread.
    if (i_entry.schedule == -1) {
      queueVec.insertElementAt(i_entry, 0);

      if ( !(freeThreadsV.size() > 0) ) {
        synchronized (waitingThreadsV) {
          waitingThreadsV.notify();
        }
      } else {
        synchronized (freeThreadsV) {
          freeThreadsV.notify();
        }
      }
      return;
    }

    // Keep the queue ordered by schedule time
    synchronized (queueVec) {
      boolean found = false;

      // From the last to first
      int len = queueVec.size();
      // Scans backward and inserts right after the last entry due strictly earlier, so equal due
      // times go in front of existing ones. Example: due times [-1, 500, 900] plus a new 700 gives
      // [-1, 500, 700, 900]; if nothing is earlier the entry becomes the head.
      for ( int i = len; i != 0; i--) {

        TableEntry ent = (TableEntry)queueVec.elementAt(i-1);

        if (ent.schedule  < i_entry.schedule) {
          queueVec.insertElementAt(i_entry, i);
          found = true;
          break;
        }
      }
      if ( !found ) {
        queueVec.insertElementAt(i_entry, 0);
      }
    }

    // There are need in threads to wake up
    if ( freeThreadsV.size() > 0 ) {
      // Wake up one.
      synchronized (freeThreadsV) {
        freeThreadsV.notify();
      }
    }
    // Every waiting thread is woken because the new entry may be due before whatever each one is
    // sleeping for.
    synchronized (waitingThreadsV) {
      waitingThreadsV.notifyAll();
    }
  }

  /**
   * The whole search runs under the queue's own monitor, so pop calls go through it one at a time.
   */
  public Object pop() {

    // 1st operation - is to detect what to do now
    Thread currThread = Thread.currentThread();
    currThread.getName();

    TableEntry ent = null;
    synchronized (this) {
      // Loop to provide guaranty that existing message
      // will be processed.
      // Why it is possible that message exists now, but it
      // won't by the time the thread gets into the next sequence
      // of syncronized block? Because it might be get by another thread
      // in "meanwhile"
      boolean doneFlag = false;
      boolean interrupted = false;
      do {
        // Threads already sleeping on the first threadNum entries are counted, so this thread
        // looks at the entry just beyond them.
        int threadNum = waitingThreadsV.size();
        if ( queueVec.size() > threadNum ) {
          // There are more or other messages than there
          // are threads that are already in the waiting state.
          // So, this thread can become in waiting state.
          ent = (TableEntry)queueVec.elementAt(threadNum);
          // For an entry scheduled -1 or overdue the difference is zero or negative and no wait
          // happens; otherwise the thread sleeps until the due time or until put notifies it.
          long timeTosleep = (ent.schedule - System.currentTimeMillis());
          if ( timeTosleep > 0 ) {
            waitingThreadsV.addElement(currThread);

            synchronized (waitingThreadsV) {
              try {
                waitingThreadsV.wait(timeTosleep);
              }
              catch (InterruptedException ie) {
              }
            }

            waitingThreadsV.removeElement(currThread);
          }
        } else {
          // No entry beyond the watched ones: register as free and wait without timeout until put
          // notifies. Rechecking the size under the lock skips the wait if an entry arrived in the
          // meantime.
          freeThreadsV.addElement(currThread);

          synchronized (freeThreadsV) {
            try {
              if (queueVec.size() <= threadNum) {
                freeThreadsV.wait();
              }
            }
            catch (InterruptedException ie) {
              // An interrupt while idle is remembered and set again on the thread after the loop,
              // so a message is still returned first.
              interrupted = true;
            }
              freeThreadsV.removeElement(currThread);
          }
        }

        // Only the head is taken, and only when due; otherwise the loop repeats and recomputes
        // what to wait for.
        ent = queueVec.isEmpty() ? null : (TableEntry)queueVec.elementAt(0);
        if (ent != null && ent.isTimedOut()) {
          queueVec.removeElementAt(0);
          doneFlag = true;
        }
        // If not - just go and check again
      } while (!doneFlag);
      if (interrupted) {
        currThread.interrupt();
      }
    } // synchronized

    // It's the only thread that got message,
    // so no need in synchronisation.
    if (ent.reentries > 1) {
      // With SchedulledQ(3, 1000) an entry is returned at once, put back due now+1000 with 2 left,
      // returned again, put back with 1 left, and returned a last time: three deliveries.
      ent.reentries--;
      ent.schedule = System.currentTimeMillis() + ent.delay;

      put(ent);
    }

    return ent.data;
  }

  public final boolean isEmpty() {
    return queueVec.isEmpty();
  }

  /**
   * Needs six integer args: producer pause ms, producer lifetime s, consumer pause ms, consumer
   * count, deliveries per message and re-delivery delay ms.
   */
  public static void main(String[] args) throws Exception {

    /*** Parameters ***/
    String FORMAT = "main prodSleep prodLife<secs> consSleep consNum msgResent msgFelay";
    long COOLDOWN_DELAY = 60 * 1000; 	// 60 sec
    String REPORT_FILE = "SchedulledQ.dat";
    String STATISTICS_FILE = "SchedulledQ.stat";

    if ((args == null) || (args.length < 6)) {
      System.out.println("Format: " + FORMAT);
      System.exit(0);
    }

    int prodSleep = Integer.parseInt(args[0]);
    int prodLife = Integer.parseInt(args[1]) * 1000;

    int consSleep = Integer.parseInt(args[2]);
    int consNum = Integer.parseInt(args[3]);
    int msgResent = Integer.parseInt(args[4]);
    int msgDelay = Integer.parseInt(args[5]);

    // <String, Vector(Long)>
    // Vector(Long).firstelement): the time when it was issued to Q.
    // Vector(.elem[1..])        : time of notification the msg is been processed.
    Hashtable tab = new Hashtable();

    SchedulledQ q = new SchedulledQ(msgResent, msgDelay);

    for (int i = 0; i < consNum; i++) {

      class Consumer implements Runnable {

        long delay;
        SchedulledQ sourceQ = null;
        Hashtable entriesTab;

        public Consumer(SchedulledQ i_q, long i_delay, Hashtable i_tab) {
          delay = i_delay;
          sourceQ = i_q;
          entriesTab = i_tab;
        }

        public void run() {
          String tn = Thread.currentThread().getName();
          // Endless loop: take messages and record when they were processed
          while (true) {
            Object o = sourceQ.pop();
            Vector v = (Vector)entriesTab.get(o);
            System.out.println(tn + " :: MGS: " + o);
            v.addElement(new Long(System.currentTimeMillis()));
            try {
              Thread.sleep(delay);
            }
            catch (Exception ie) {
            }
          }
        }
      }

      Thread th = new Thread(new Consumer(q, consSleep, tab));
      th.setDaemon(true);
      th.start();
    }

    // Producer

    int counter = 0;
    // Stopper only sleeps for the producer lifetime; the producer loop ends once that thread has
    // died.
    class Stopper extends Thread {
      long delay;
      Stopper(long i_delay) {
        delay = i_delay;
      }
      public void run() {
        try {
          Thread.sleep(delay);
        }
        catch (Exception ie) {
        }
      }
      public final boolean isExpired() {
        return !isAlive();
      }
    }

    Stopper stopper = new Stopper(prodLife);
    stopper.start();

    while (!stopper.isExpired()) {
      counter ++;
      String s = Integer.toString(counter);
      System.out.println("Producing: " + s);

      Vector v = new Vector();
      v.addElement(new Long(System.currentTimeMillis()));
      tab.put(s, v);
      q.push(s);
      try {
        Thread.sleep(prodSleep);
      }
      catch (Exception ie) {
      }
    }

    System.out.println("Waiting " + (COOLDOWN_DELAY / 1000) + " sec. to collect all msgs..");

    try {
       Thread.sleep(COOLDOWN_DELAY);
    }
    catch (Exception ie) {
    }

    // Outputting.
    System.out.println("Now it's empty: " + q.isEmpty());

    // The data file gets each message's raw timestamps as a row; the statistics file gets the gaps
    // between consecutive ones, so [1000, 1005, 2010] yields 5 and 1005.
    PrintWriter dataPW = new PrintWriter(new FileOutputStream(REPORT_FILE));
    PrintWriter statPW = new PrintWriter(new FileOutputStream(STATISTICS_FILE));

    Enumeration elements = tab.elements();
    while (elements.hasMoreElements()){
      Vector v = (Vector)elements.nextElement();
      int len = v.size();
      for (int i = 0; i < len; i ++) {
        dataPW.print(((Long)v.elementAt(i)).toString() + "\t");
      }
      dataPW.println("");

      long prev = ((Long)v.elementAt(0)).longValue();
      for (int i = 1; i < len; i ++) {
        long curr = ((Long)v.elementAt(i)).longValue();
        statPW.print("" + (curr - prev) + "\t");
        System.out.print("\t" + (curr - prev) + "\t");
        prev = curr;
      }
      statPW.println("");
      System.out.println("");
    }
    dataPW.close();
    statPW.close();

    System.exit(0);
  }
}
